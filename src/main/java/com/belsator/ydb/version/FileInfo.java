/*
 * Turns the update server's JSON reply into a list of file records, and turns one record back into
 * a React Native map. parseFromReader expects a top-level array of objects and fills the fields
 * whose keys it knows. toWritableMap exposes those fields under shorter names so a promise can
 * carry them.
 */
package com.belsator.ydb.version;

import android.os.Bundle;
import android.util.JsonReader;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

class FileInfo {

  /**
   * Every field is a boxed or reference type, so a key the reply omits leaves that field null.
   */
  Long id;
  Integer version;
  String path;
  String type;
  String name;
  String shortcutName;
  String shortcutFlag;


  static List<FileInfo> parseFromReader(Reader reader) throws IOException {
    List<FileInfo> files = new ArrayList<>();

    JsonReader jsonReader = new JsonReader(reader);
    jsonReader.beginArray();

    while (jsonReader.hasNext()) {
      jsonReader.beginObject();
      FileInfo info = new FileInfo();

      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        switch (name){
          case "FileId":
            info.id = jsonReader.nextLong();
            break;
          case "FileVersion":
            info.version = jsonReader.nextInt();
            break;
          case "FilePath":
            info.path = jsonReader.nextString();
            break;
          case "FileType":
            info.type = jsonReader.nextString();
            break;
          case "FileName":
            info.name = jsonReader.nextString();
            break;
          case "ShortcutName":
            info.shortcutName = jsonReader.nextString();
            break;
          case "ShortcutFlag":
            info.shortcutFlag = jsonReader.nextString();
            break;
          default:
            // Unknown keys are skipped together with their whole value, nested or not, so extra
            // server fields do not stop parsing.
            jsonReader.skipValue();
        }
      }

      jsonReader.endObject();
      // Each object becomes one record, even an empty one, so the list has one entry per array
      // element.
      files.add(info);
    }
    jsonReader.endArray();
    return files;
  }

  /**
   * A promise carries maps, not objects: the fields under their own names.
   */
  WritableMap toWritableMap() {
    // id and version go in as boxed numbers through putSerializable, so a value missing from the
    // reply stays null in the map.
    Bundle bundle = new Bundle();
    bundle.putSerializable("id", id);
    bundle.putSerializable("version", version);
    bundle.putString("path", path);
    bundle.putString("type", type);
    bundle.putString("name", name);
    bundle.putString("shortcutName", shortcutName);
    bundle.putString("shortcutFlag", shortcutFlag);
    return Arguments.fromBundle(bundle);
  }

}
