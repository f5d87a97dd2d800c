/*
 * Stores the version code, file id, create time and download id of the last started update
 * download in a private SharedPreferences file. Getters give null for a key never written, and
 * isVersionTheLast compares a candidate version with the stored one. setLastVersion writes all
 * four keys in one edit. Writes use apply, so later reads in the process see them at once while
 * the disk write happens in the background.
 */
package com.belsator.ydb.version;

import android.content.Context;
import android.content.SharedPreferences;

class VersionPreferences {

  private SharedPreferences preferences;
  private static final String KEY_LAST_DOWNLOAD_ID = "lastDownloadId";
  private static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
  private static final String KEY_LAST_FILE_ID = "lastFileId";
  private static final String KEY_LAST_CREATE_TIME = "lastCreateTime";

  VersionPreferences(Context context) {
    preferences = context.getSharedPreferences("YDB.version", Context.MODE_PRIVATE);
  }

  Integer getLastVersionCode() {
    // Each getter checks contains first, so the default passed to the get call is never returned
    // and an unset key reads as null.
    return preferences.contains(KEY_LAST_VERSION_CODE) ? preferences.getInt(KEY_LAST_VERSION_CODE,
      1) : null;
  }

  Long getLastFileId() {
    return preferences.contains(KEY_LAST_FILE_ID) ? preferences.getLong(KEY_LAST_FILE_ID, -1L) :
      null;
  }

  Long getLastDownloadId() {
    return preferences.contains(KEY_LAST_DOWNLOAD_ID) ? preferences.getLong(KEY_LAST_DOWNLOAD_ID,
      -1L) : null;
  }

  Long getLastCreateTime() {
    return preferences.contains(KEY_LAST_CREATE_TIME) ? preferences.getLong(KEY_LAST_CREATE_TIME,
      0L) : null;
  }

  /**
   * Only the version code key decides whether anything is stored; file id and create time then
   * fall back to -1 and 0 if absent. With 7, 42 and 1000 stored, a candidate of 7, 42 and 1001
   * returns false.
   */
  boolean isVersionTheLast(long versionCode, long fileId, long createTime) {
    return preferences.contains(KEY_LAST_VERSION_CODE) &&
      (versionCode == preferences.getInt(KEY_LAST_VERSION_CODE, 1) &&
        fileId == preferences.getLong(KEY_LAST_FILE_ID, -1L) &&
        createTime == preferences.getLong(KEY_LAST_CREATE_TIME, 0L));
  }

  /**
   * Each single-key setter returns the value it replaces, or null if that key was unset.
   */
  Integer setLastVersionCode(int versionCode) {
    Integer last = getLastVersionCode();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(KEY_LAST_VERSION_CODE, versionCode);
    editor.apply();
    return last;
  }

  Long setLastFileId(long fileId) {
    Long last = getLastFileId();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(KEY_LAST_FILE_ID, fileId);
    editor.apply();
    return last;
  }

  Long setLastDownloadId(long downloadId) {
    Long last = getLastDownloadId();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(KEY_LAST_DOWNLOAD_ID, downloadId);
    editor.apply();
    return last;
  }

  Long setLastCreateTime(long createTime) {
    Long last = getLastCreateTime();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(KEY_LAST_CREATE_TIME, createTime);
    editor.apply();
    return last;
  }

  void setLastVersion(int versionCode, long fileId,
                      long createTime, long downloadId) {
    // All four keys go through one editor, so they change together in a single apply.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(KEY_LAST_VERSION_CODE, versionCode);
    editor.putLong(KEY_LAST_FILE_ID, fileId);
    editor.putLong(KEY_LAST_CREATE_TIME, createTime);
    editor.putLong(KEY_LAST_DOWNLOAD_ID, downloadId);
    editor.apply();
  }

  void clear() {
    // Removes every key in this preferences file, so isVersionTheLast returns false until
    // setLastVersion runs again.
    preferences.edit().clear().apply();
  }
}
