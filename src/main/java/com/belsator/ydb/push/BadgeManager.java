/*
 * Keeps an unread count for the launcher icon badge and pushes it to brand-specific launcher APIs
 * on the few brands the static check accepts. The count lives in a private SharedPreferences file
 * together with a sync timestamp. SyncBadgeDelegate clears the count and stamps that time when the
 * app comes to the foreground. When the app goes to the background it stamps the time again and
 * schedules SyncBadgeWork, which periodically recounts active notifications posted after the
 * stamp. A failing launcher call turns off the static support flag, which makes the worker cancel
 * itself.
 */
package com.belsator.ydb.push;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * 桌面角标数字管理
 * <ul>
 *     <li>部分国产机型有桌面角标的概念，即在桌面图标上用一个小圆点及数字标记出未读信息数
 *     <li>当用户进入App后此小圆点即消失
 * </ul>
 */
public class BadgeManager {

    private static final String APP_BADGE_PREFERENCE_NAME = "com.belsator.ydb.badge";
    private static final String APP_BADGE_COUNT_PREFERENCE_KEY = "badge_count";
    private static final String APP_BADGE_SYNC_NOTIFICATION_TIME = "sync_time";

    /**
     * Decided once per process from Build.BRAND, upper-cased so the case of the brand string does
     * not matter. setBadgeNum sets it to false when a launcher call throws, and nothing sets it
     * back to true.
     */
    private static boolean mIsSupportSetBadge;
    static {
        switch (Build.BRAND.toUpperCase()) {
            case "VIVO":
                mIsSupportSetBadge = true;
                break;
            case "HUAWEI":
                mIsSupportSetBadge = true;
                break;   
            case "HONOR":
                mIsSupportSetBadge = true;
                break;
            default:
                mIsSupportSetBadge = false;
                break;
        }
    }

    /**
     * Used for system services and broadcasts; preferences are opened through its application
     * context.
     */
    private final Context mContext;
    private SharedPreferences mPreferences;

    /**
     * Returns a new instance on every call, so instances share state only through the preferences
     * file and the static support flag.
     */
    public static BadgeManager getInstance(Context context) {
        return new BadgeManager(context);
    }

    private BadgeManager(Context context) {
        this.mContext = context;
    }

    public void clear() {
        setBadgeNum(0);
    }

    /**
     * Reads the stored count with 0 as the default, so the first increase on a fresh install
     * stores 1.
     */
    public void increase() {
        int current = getPreferences().getInt(APP_BADGE_COUNT_PREFERENCE_KEY, 0);
        setBadgeNum(current + 1);
    }

    /**
     * 将通知中心未读消息数同步到App的桌面角标中
     */
    public void syncNotificationCount() {
        // Counts only active notifications posted after the stored timestamp; with no timestamp
        // yet the default 0 counts all of them. Example: a stamp of 1000 and notifications posted
        // at 900 and 1500 give a badge of 1.
        long notificationSyncTime = getPreferences().getLong(APP_BADGE_SYNC_NOTIFICATION_TIME, 0);
        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        int notificationCount = 0;
        for (StatusBarNotification barNotification : activeNotifications) {
            if (barNotification.getPostTime() > notificationSyncTime) {
                notificationCount += 1;
            }
        }
        // Overwrites the stored count rather than adding to it, so notifications the user has
        // dismissed drop off the badge on the next sync.
        setBadgeNum(notificationCount);
    }

    public void syncNotificationTime() {
        // Wall-clock milliseconds, the same time base as StatusBarNotification.getPostTime, which
        // syncNotificationCount compares against this value.
        getPreferences().edit().putLong(APP_BADGE_SYNC_NOTIFICATION_TIME, System.currentTimeMillis()).apply();
    }

    private SharedPreferences getPreferences() {
        // Opened lazily and cached per instance.
        if (mPreferences == null) {
            mPreferences = mContext.getApplicationContext().getSharedPreferences(APP_BADGE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public static boolean isSetBadgeSupported() {
        return mIsSupportSetBadge;
    }

    private void setBadgeNum(int num) {
        //将消息数存储到SharedPreferences
        getPreferences().edit().putInt(APP_BADGE_COUNT_PREFERENCE_KEY, num).apply();
        // The count is stored before this check, so increase and syncNotificationCount keep a
        // correct count on unsupported devices; only the launcher update is skipped.
        if (!mIsSupportSetBadge) {
            return;
        }

        // vivo 手机角标设置
        if (Build.BRAND.equalsIgnoreCase("vivo")) {
            // Sends the count to the launcher as a broadcast naming this app's package and
            // activity; any exception disables further badge updates for the process.
            try {
                Intent intent = new Intent();
                intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                intent.putExtra("packageName", "com.belsator.ydb");
                intent.putExtra("className", "com.belsator.ydb.SetupActivity");

                intent.putExtra("notificationNum", num);
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
                mIsSupportSetBadge = false;
            }
            return;
        } else if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            // 华为、荣耀手机角标设置
            try {
                // Passes the count through the launcher's content provider call; the package and
                // class extras name the icon whose badge changes.
                Bundle extras = new Bundle();
                extras.putString("package", "com.belsator.ydb");
                extras.putString("class", "com.belsator.ydb.SetupActivity");
                extras.putInt("badgenumber", num);
                ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();
                Uri uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
                //调用系统功能设置桌面图标未读气泡
                contentResolver.call(uri, "change_badge", null, extras);
            } catch (Exception e) {
                e.printStackTrace();
                mIsSupportSetBadge = false;
            }
            return;
        }

        mIsSupportSetBadge = false;
    }

    /**
     * 在后台周期性地将通知中心未读消息数同步到App的桌面角标中
     */
    public static class SyncBadgeWork extends Worker {

        public SyncBadgeWork(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Runs the sync first, so a launcher failure during it is already visible in the flag
         * checked right after. In that case the periodic work cancels itself by its own id and
         * reports failure.
         */
        @Override
        public Result doWork() {
            BadgeManager badgeManager = BadgeManager.getInstance(getApplicationContext());
            badgeManager.syncNotificationCount();
            if (!BadgeManager.isSetBadgeSupported()) {
                //当前机型无法设置角标，取消此周期任务
                WorkManager.getInstance(getApplicationContext()).cancelWorkById(getId());
                return Result.failure();
            }
            return Result.success();
        }
    }

    public static class SyncBadgeDelegate {

        /**
         * Shared by enqueue and cancel so at most one periodic sync is registered under this name.
         */
        private static final String UNIQUE_WORK_NAME = "SyncNotificationBadge";

        private final BadgeManager mBadgeManager;
        private final WorkManager mWorkManager;

        public SyncBadgeDelegate(Context context) {
            mBadgeManager = BadgeManager.getInstance(context);
            mWorkManager = WorkManager.getInstance(context);
        }

        /**
         * App回到前台时清除角标计数，记录当前时间并取消后台同步任务
         */
        public void onStart() {
            //用户已回到App，清除角标计数
            mBadgeManager.clear();
            //记录当前时间，此后到达的通知才会被 {@link SyncBadgeWork} 计数
            mBadgeManager.syncNotificationTime();
            //处于前台时不需要后台同步
            mWorkManager.cancelUniqueWork(UNIQUE_WORK_NAME);
        }

        /**
         * Stores the stamp even on unsupported devices, but schedules work only where badges are
         * supported. REPLACE means each call restarts the schedule with a fresh 10-minute initial
         * delay.
         */
        public void onStop() {
            //App退出到后台前，记录通知已查看，此后的通知由后台任务计数
            mBadgeManager.syncNotificationTime();
            if (BadgeManager.isSetBadgeSupported()) {
                //每30分钟同步一次，首次延迟10分钟
                PeriodicWorkRequest syncBadgeRequest = new PeriodicWorkRequest.Builder(SyncBadgeWork.class,
                        30, TimeUnit.MINUTES)
                        .setInitialDelay(10, TimeUnit.MINUTES)
                        .build();
                mWorkManager.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, syncBadgeRequest);
            }
        }
    }
}
