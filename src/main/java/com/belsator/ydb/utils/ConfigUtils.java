/*
 * Reads a public static field of the generated BuildConfig class by name through reflection. It
 * returns the value cast to the caller's type, or null when the field is absent or not public
 * static.
 */
package com.belsator.ydb.utils;

import com.belsator.ydb.BuildConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConfigUtils {

  /**
   * Authority passed to FileProvider.getUriForFile when Version hands a downloaded package to the
   * installer.
   */
  public final static String FileProviderAuthority = "com.belsator.ydb.fileprovider";

  public static <T>T getConfigValue(String name){
    Field field = null;
    try {
      field = BuildConfig.class.getField(name);
      field.setAccessible(true);

      if( (Modifier.isStatic(field.getModifiers())
        && Modifier.isPublic(field.getModifiers()))) {
        return (T) field.get(BuildConfig.class);
      }
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    return null;
  }
}
