/*
 * Exposes app version checking and in-app update downloads to React Native JavaScript. check asks
 * an HTTP service for the published files and resolves with the highest version. update hands that
 * file's URL to the system DownloadManager, and getStatus reports that download's status and
 * progress. VersionPreferences remembers the version, file and download id started last, so
 * repeated update calls reuse a running or finished download. The inner receiver installs the
 * package once its download succeeds or its notification is tapped.
 */
package com.belsator.ydb.version;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.belsator.ydb.R;
import com.belsator.ydb.utils.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Version extends ReactContextBaseJavaModule {

  private VersionPreferences preferences;
  private OkHttpClient client;
  private final VersionBroadcast receiver = new VersionBroadcast();

  public Version(ReactApplicationContext reactContext) {
    super(reactContext);

    preferences = new VersionPreferences(reactContext);

    // Listens both for a finished download and for a tap on its notification; the receiver ignores
    // ids other than the stored last one.
    IntentFilter filter = new IntentFilter();
    filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
    // The download manager's broadcasts come from another app, so the receiver is exported.
    ContextCompat.registerReceiver(reactContext, receiver, filter,
      Context.RECEIVER_EXPORTED);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Undoes the registration made in the constructor, so this receiver stops getting download
    // broadcasts once the React instance is torn down.
    getReactApplicationContext().unregisterReceiver(receiver);
  }

  /**
   * Builds the shared client on first use under a lock, checking twice so later calls skip the
   * lock. Connecting times out after 15 seconds, while read and write timeouts of 0 mean OkHttp
   * never times out those phases.
   */
  private OkHttpClient getHttpClient() {
    if (this.client == null) {
      synchronized (this) {
        if (this.client == null) {
          this.client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .build();
        }
      }
    }
    return this.client;
  }

  @Override
  public String getName() {
    return "VersionAndroid";
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // The DownloadManager status and pause-reason codes are exported so JavaScript can compare
    // them with the status and reason numbers that getStatus and update resolve with.
    Map<String, Object> constants = MapBuilder.newHashMap();
    constants.put("STATUS_FAILED", DownloadManager.STATUS_FAILED);
    constants.put("STATUS_PAUSED", DownloadManager.STATUS_PAUSED);
    constants.put("STATUS_PENDING", DownloadManager.STATUS_PENDING);
    constants.put("STATUS_RUNNING", DownloadManager.STATUS_RUNNING);
    constants.put("STATUS_SUCCESSFUL", DownloadManager.STATUS_SUCCESSFUL);

    constants.put("PAUSED_QUEUED_FOR_WIFI", DownloadManager.PAUSED_QUEUED_FOR_WIFI);
    constants.put("PAUSED_WAITING_FOR_NETWORK", DownloadManager.PAUSED_WAITING_FOR_NETWORK);
    constants.put("PAUSED_WAITING_TO_RETRY", DownloadManager.PAUSED_WAITING_TO_RETRY);

    // If the package lookup fails, VERSION_CODE and VERSION_NAME are just left out; the status
    // codes are still returned.
    try {
      Context ctx = getReactApplicationContext();
      PackageManager manager = ctx.getPackageManager();
      PackageInfo info = manager.getPackageInfo(
        ctx.getPackageName(), 0);
      constants.put("VERSION_CODE", info.versionCode);
      constants.put("VERSION_NAME", info.versionName);
    } catch (Exception e) {
      // ignore

    }
    return constants;
  }

  @ReactMethod
  public void current(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      PackageManager manager = ctx.getPackageManager();
      PackageInfo info = manager.getPackageInfo(
        ctx.getPackageName(), 0);
      WritableMap versionMap = Arguments.createMap();
      // The version code goes out as a double, since bridge maps carry numbers as doubles; a
      // failed package lookup rejects the promise with that exception.
      versionMap.putDouble("versionCode", info.versionCode);
      versionMap.putString("versionName", info.versionName);
      promise.resolve(versionMap);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void check(String api, String token, final Promise promise) {
    // Posts one form field naming the app, with the service name and the caller's token carried in
    // headers; the api URL comes straight from JavaScript.
    RequestBody formBody = new FormBody.Builder()
      .add("AppCode", "YDB")
      .build();
    Request request = new Request.Builder()
      .url(api)
      .addHeader("ServiceName", "Inner_QueryAppFiles")
      .addHeader("SerialNumber", token)
      .post(formBody)
      .build();
    // The call runs on an OkHttp worker thread, and the promise is settled from these callbacks
    // rather than from this method.
    getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
        promise.reject(e);
      }

      @Override
      public void onResponse(@NonNull okhttp3.Call call,
                             @NonNull final okhttp3.Response response) throws IOException {
        // Success is signalled by the ReplyCode header equal to "0000", not by the HTTP status; a
        // missing header counts as a failure.
        final String replyCode = response.header("ReplyCode");
        if (TextUtils.equals(replyCode, "0000")) {
          List<FileInfo> files = FileInfo.parseFromReader(response.body().charStream());
          if (files == null || files.isEmpty()) {
            // An empty file list rejects with an empty error code and a fixed message.
            promise.reject("", "未查询到版本信息");
          } else {
            FileInfo[] infos = files.toArray(new FileInfo[files.size()]);
            // Sorts by version in descending order, with null versions and null entries last.
            // compare(3, 5) returns 1 because the right value is larger, so 5 comes first.
            // compare(null, 4) also returns 1, so the null sinks behind 4, and two nulls compare
            // equal.
            Arrays.sort(infos, new Comparator<FileInfo>() {
              @Override
              public int compare(FileInfo o1, FileInfo o2) {
                Integer leftVersion = o1 == null ? null : o1.version;
                Integer rightVersion = o2 == null ? null : o2.version;
                return rightVersion != null && (leftVersion == null || rightVersion > leftVersion) ? 1
                  : Objects.equals(leftVersion, rightVersion) ? 0
                  : -1;
              }
            });
            // Only the first entry after sorting, the highest version, is returned; the other
            // files are dropped.
            promise.resolve(infos[0].toWritableMap());
          }
        } else {
          // Any other reply code rejects with that code as the error code and the raw body text as
          // the message.
          String errorMsg = response.body().string();
          promise.reject(replyCode, errorMsg);
        }
      }
    });
  }

  @ReactMethod
  public void getStatus(ReadableMap versionInfo, Promise promise) {
    // fileId and createTime are read as doubles and cast, since JavaScript numbers reach the
    // bridge as doubles; the cast drops any fractional part.
    int versionCode = versionInfo.getInt("versionCode");
    long fileId = (long) versionInfo.getDouble("fileId");
    long createTime = (long) versionInfo.getDouble("createTime");

    Context ctx = getReactApplicationContext();
    DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context
      .DOWNLOAD_SERVICE);

    // start stays false unless the stored last download belongs to this exact version and
    // DownloadManager still has a row for it.
    WritableMap result = Arguments.createMap();
    try {
      result.putBoolean("start", false);
      // Version code, file id and create time must all match what update stored. A different
      // version reports start false even when an older download exists.
      if (preferences.isVersionTheLast(versionCode, fileId, createTime)) {
        long lastDownloadId = preferences.getLastDownloadId();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lastDownloadId);
        Cursor cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
          int bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
          int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
          int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
          int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

          int status = cursor.getInt(statusIdx);
          int reason = cursor.getInt(reasonIdx);
          long bytes = cursor.getLong(bytesIdx);
          long total = cursor.getLong(totalIdx);

          result.putBoolean("start", true);
          result.putInt("status", status);
          result.putInt("reason", reason);
          // Progress is a fraction from 0 to 1, added only when both counts are positive: 512 of
          // 2048 bytes gives 0.25. A total that is still unknown, reported as -1, keeps it out.
          if (total > 0 && bytes > 0) {
            result.putDouble("progress", (double) bytes / total);
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      }
      // A failing query rejects with the exception, while a missing row still resolves with start
      // false.
      promise.resolve(result);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void update(ReadableMap versionInfo, String url, Promise promise) {
    int versionCode = versionInfo.getInt("versionCode");
    long fileId = (long) versionInfo.getDouble("fileId");
    // An empty or null fileName falls back to update.apk as the downloaded file's name.
    String fileName = versionInfo.getString("fileName");
    long createTime = (long) versionInfo.getDouble("createTime");

    Context ctx = getReactApplicationContext();
    DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context
      .DOWNLOAD_SERVICE);

    // A download already started for the same version is looked up first, so repeated calls reuse
    // it instead of fetching the same package again.
    if (preferences.isVersionTheLast(versionCode, fileId, createTime)) {
      long lastDownloadId = preferences.getLastDownloadId();
      Cursor cursor = null;
      try {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lastDownloadId);
        cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
          int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
          int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

          int status = cursor.getInt(statusIdx);
          int reason = cursor.getInt(reasonIdx);
          // A pending, running, paused or finished download is reported instead of starting a new one
          if (status == DownloadManager.STATUS_PENDING ||
            status == DownloadManager.STATUS_RUNNING ||
            status == DownloadManager.STATUS_PAUSED ||
            status == DownloadManager.STATUS_SUCCESSFUL) {
            // A finished download opens the installer right away; the promise then resolves with
            // status and reason but without a start flag.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
              installDownloadApk(lastDownloadId);
            }
            WritableMap result = Arguments.createMap();
            result.putInt("status", status);
            result.putInt("reason", reason);
            promise.resolve(result);
            return;
          }
        }
      } catch (Exception e) {
        // A failed lookup is only logged. Like a failed or missing download row, it falls through
        // to starting a fresh download.
        e.printStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    Uri uri = Uri.parse(url);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setTitle(getReactApplicationContext().getString(R.string.APP_DISPLAY_NAME));
    request.setDescription("新版本下载");
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(true);
    request.setMimeType("application/vnd.android.package-archive");
    // Each download gets a random UUID subdirectory under the app's external Downloads directory,
    // so the new file cannot collide with an earlier one of the same name.
    request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS,
      UUID.randomUUID() + "/" + (TextUtils.isEmpty(fileName) ? "update.apk" : fileName));

    // The previous id is read after the new download is enqueued but before setLastVersion
    // overwrites it. Reading it after the write would remove the new download instead of the old
    // one.
    long id = downloadManager.enqueue(request);
    Long last = preferences.getLastDownloadId();
    if (last != null) {
      // DownloadManager.remove also deletes the replaced download's file, partial or complete.
      downloadManager.remove(last);
    }
    preferences.setLastVersion(versionCode, fileId, createTime, id);

    WritableMap result = Arguments.createMap();
    // Resolves as soon as the download is queued; completion arrives through the broadcast
    // receiver, and progress through getStatus.
    result.putBoolean("start", true);

    promise.resolve(result);
  }

  /**
   * Hands a finished download to the package installer. The download's local URI must use the file
   * scheme. Its path is wrapped into a content URI through FileProvider with the authority from
   * ConfigUtils, and the installer is given read permission on it. FLAG_ACTIVITY_NEW_TASK is
   * needed because the activity starts from an application context rather than an activity.
   */
  private void installDownloadApk(long lastDownloadId) {
    Context ctx = getReactApplicationContext();
    Cursor cursor = null;
    try {
      DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context
        .DOWNLOAD_SERVICE);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(lastDownloadId);
      cursor = downloadManager.query(query);

      if (cursor != null && cursor.moveToFirst()) {
        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        Uri uri = Uri.parse(localUri);
        if (!TextUtils.equals(uri.getScheme(), "file")) {
          // Any other scheme throws here, which lands in the catch below and shows the
          // manual-install toast.
          throw new IllegalStateException(String.format(Locale.CHINA,
            "download manager local uri not file scheme; v=%s localUri=%s", Build.VERSION
              .SDK_INT, localUri));
        }

        Uri contentUri = FileProvider.getUriForFile(ctx, ConfigUtils.FileProviderAuthority, new
          File(uri.getPath()));

        intent.setDataAndType(contentUri,
          "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
      } else {
        throw new IllegalStateException("query downloaded file " + lastDownloadId + " fail");
      }
    } catch (Exception e) {
      // Every failure, including both states thrown above, is logged and answered with a short
      // toast naming the app's external Downloads directory for installing by hand.
      e.printStackTrace();
      Toast.makeText(ctx, "尝试安装失败，请打开" +
          ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "手动安装",
        Toast.LENGTH_SHORT).show();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Acts only on broadcasts for the download id stored as the last one. A tapped notification
   * opens the installer when that download has succeeded. A completed download shows a toast on
   * failure or success and starts the installer on success; other statuses are ignored.
   */
  class VersionBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() == null) return;
      Cursor cursor = null;
      switch (intent.getAction()) {
        case DownloadManager.ACTION_NOTIFICATION_CLICKED:
          // -1 is the fallback when the intent carries no download id.
          long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
          if (id == preferences.getLastDownloadId()) {
            try {
              DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context
                .DOWNLOAD_SERVICE);
              DownloadManager.Query query = new DownloadManager.Query();
              query.setFilterById(id);
              cursor = downloadManager.query(query);

              if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIdx);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                  installDownloadApk(id);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              if (cursor != null) {
                cursor.close();
              }
            }
          }
          break;
        case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
          // id was declared in the first case and is reused here, since both cases share one
          // switch scope.
          id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
          if (id == preferences.getLastDownloadId()) {
            try {
              DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context
                .DOWNLOAD_SERVICE);
              DownloadManager.Query query = new DownloadManager.Query();
              query.setFilterById(id);
              cursor = downloadManager.query(query);

              if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIdx);
                if (status == DownloadManager.STATUS_FAILED) {
                  Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                  Toast.makeText(context, "下载完成，准备安装", Toast.LENGTH_SHORT).show();
                  installDownloadApk(id);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              if (cursor != null) {
                cursor.close();
              }
            }
          }
          break;
      }
    }
  }

  /**
   * Removes the last recorded download together with its file, then wipes all stored version data;
   * it needs only a Context, so it runs without a module instance.
   */
  public static void clear(Context context) {
    VersionPreferences preferences = new VersionPreferences(context);
    Long id = preferences.getLastDownloadId();
    if (id != null) {
      DownloadManager downloadManager = (DownloadManager) context
        .getSystemService(Context.DOWNLOAD_SERVICE);
      downloadManager.remove(id);
    }
    preferences.clear();
  }
}
