/*
 * Turns a data: URI string into the bytes it carries. The first comma splits header from payload,
 * and every decoding failure, IllegalArgumentException included, reaches the caller as
 * IOException.
 */
package com.belsator.ydb.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UriUtils {

  /**
   * The payload of a data: URI ("data:[mime][;base64],payload"): base64 or percent-encoded. A
   * malformed one is an IOException, as for any other source that cannot be read.
   */
  public static byte[] getData(String dataUri) throws IOException {
    int comma = dataUri.indexOf(',');
    // For example, "data:,a%41" has its comma at index 5, an empty header and the payload "a%41".
    if (!dataUri.startsWith("data:") || comma < 0) {
      throw new IOException("not a data uri: " + dataUri);
    }
    String payload = dataUri.substring(comma + 1);
    try {
      if (dataUri.substring(0, comma).endsWith(";base64")) {
        // Base64.decode throws IllegalArgumentException on bad input, which the catch below turns
        // into IOException.
        return Base64.decode(payload, Base64.DEFAULT);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < payload.length(); i++) {
        char c = payload.charAt(i);
        // An escape needs two characters after the '%'. A '%' nearer the end is copied as is, so
        // "a%4" gives the bytes a, %, 4.
        if (c == '%' && i + 2 < payload.length()) {
          // Non-hex digits such as "%zz" throw NumberFormatException, an IllegalArgumentException
          // caught below. "%41" writes the byte 0x41.
          out.write(Integer.parseInt(payload.substring(i + 1, i + 3), 16));
          i += 2;
        } else {
          // Any other character is written as its UTF-8 bytes, so 'é' becomes two bytes.
          byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
          out.write(bytes, 0, bytes.length);
        }
      }
      return out.toByteArray();
    } catch (IllegalArgumentException e) {
      throw new IOException("malformed data uri payload", e);
    }
  }
}
