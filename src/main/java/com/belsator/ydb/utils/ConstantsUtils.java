/*
 * Hands out request codes that count up from one, one per call.
 */
package com.belsator.ydb.utils;

public class ConstantsUtils {

  private static int mainActivityRequestCode = 0;

  public static int getMainActivityRequestCode(){
    return ++mainActivityRequestCode;
  }
}
