/*
 * Static byte helpers: the MD5 digest of an array, and the full contents of a stream read into one
 * array.
 */
package com.belsator.ydb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {

  public static byte[] calculateMD5(byte[] data) {
    try {
      return MessageDigest.getInstance("MD5").digest(data);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this only turns a checked exception that should
      // not occur into an unchecked one.
      throw new IllegalStateException(e);
    }
  }

  public static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    // Reads until read returns -1, meaning end of stream. The stream stays open for the caller to
    // close.
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
