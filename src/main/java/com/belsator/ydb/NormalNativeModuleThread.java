package com.belsator.ydb;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background thread that native modules share for their own work.
 */
public class NormalNativeModuleThread {

  private static HandlerThread sThread;

  public static synchronized Looper getLooper() {
    if (sThread == null) {
      sThread = new HandlerThread("normal-native-module");
      sThread.start();
    }
    return sThread.getLooper();
  }
}
