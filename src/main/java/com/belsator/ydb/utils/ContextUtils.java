/*
 * Reads values from the application's manifest meta-data and picks a cache directory. Each
 * meta-data getter loads the whole meta-data Bundle through getMetaData and returns null when that
 * Bundle could not be read. The cache lookup chooses between the external and internal cache
 * directories by free space.
 */
package com.belsator.ydb.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public class ContextUtils {

  private final static String AliAppMetaName = "com.alibaba.app.appkey";
  private final static String XiaoMiAppIdMetaName = "com.xiaomi.push.appid";
  private final static String XiaoMiAppKeyMetaName = "com.xiaomi.push.appkey";
  private final static String WeChatAppIdMetaName = "com.tencent.wechat.appid";

  /**
   * Switches to the application context first, so any Context passed in reads the same package's
   * meta-data; a package lookup failure is logged and gives null.
   */
  public static Bundle getMetaData(Context context){
    context = context.getApplicationContext();
    Bundle metaData = null;
    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
        PackageManager.GET_META_DATA);
      metaData = applicationInfo.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return metaData;
  }

  public static Integer getAliAppKey(Context context){
    Bundle data  = getMetaData(context);
    // Bundle.getInt yields 0 rather than null when the key is absent, so only an unreadable
    // meta-data Bundle gives null here.
    return data == null ? null : data.getInt(AliAppMetaName);
  }

  public static String getXiaoMiAppId(Context context){
    Bundle data  = getMetaData(context);
    return data == null ? null : data.getString(XiaoMiAppIdMetaName);
  }

  public static String getXiaoMiAppKey(Context context){
    Bundle data  = getMetaData(context);
    return data == null ? null : data.getString(XiaoMiAppKeyMetaName);
  }

  public static String getWeChatAppId(Context context){
    Bundle data  = getMetaData(context);
    return data == null ? null : data.getString(WeChatAppIdMetaName);
  }

  public static File getCacheDir(final Context context) throws IOException {

    final File extCacheDir = context.getExternalCacheDir();
    final File intCacheDir = context.getCacheDir();

    final File cacheDir;
    if (null == extCacheDir && null == intCacheDir) {
      throw new IOException("No cache directory available");
    }
    if (null == extCacheDir) {
      cacheDir = intCacheDir;
    } else {
      if (null == intCacheDir) {
        cacheDir = extCacheDir;
      } else {
        // Whichever directory has more free bytes wins, and a tie goes to the internal one: 300 MB
        // free on both returns the internal directory.
        cacheDir = extCacheDir.getFreeSpace() > intCacheDir.getFreeSpace() ?
          extCacheDir : intCacheDir;
      }
    }
    return cacheDir;
  }
}
