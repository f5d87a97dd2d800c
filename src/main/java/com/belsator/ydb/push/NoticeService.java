/*
 * Background job that handles push messages queued by enqueueNotificationReceivedInApp and taps on
 * the notifications it posts. On receipt it builds a Notice and broadcasts it through
 * PushNotificationModule. When React is not resumed, it also posts a system notification whose tap
 * goes to TransmitReceiver, which queues the same extras back here as a click. The click path
 * opens MainActivity, a named activity or a URL according to openType, then broadcasts the opened
 * event. Both paths read the extras keys that enqueueNotificationReceivedInApp writes.
 */
package com.belsator.ydb.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.R;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * 处理推送消息的后台任务
 * <ul>
 *     <li>收到消息时：
 *     <ul>
 *         <li>如果App在前台，直接将消息递交React
 *         <li>否则递交消息的同时为其补充一条系统通知
 *     </ul>
 *     <li>通知被点击时：按 openType 打开对应界面并递交消息
 * </ul>
 */
public class NoticeService extends JobIntentService {

    public static final String ACTION_NOTIFICATION_RECEIVED_IN_APP = "com.belsator.ydb.push.action.NOTIFICATION_RECEIVED_IN_APP";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.belsator.ydb.push.action.NOTIFICATION_CLICKED";

    /**
     * These keys are written by enqueueNotificationReceivedInApp and read on both paths; the click
     * intent is a copy of the receive intent, so it carries them unchanged.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_EXTRA_MAP = "extraMap";
    public static final String EXTRA_OPEN_TYPE = "openType";
    public static final String EXTRA_OPEN_ACTIVITY = "openActivity";
    public static final String EXTRA_OPEN_URL = "openUrl";

    private static final String TAG = NoticeService.class.getSimpleName();

    /**
     * One job id for all work of this service, as JobIntentService expects for a given class.
     */
    private static final int JOB_ID = 122;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "handle work " + intent + " extras: " + intent.getExtras());
        // Intents without an action are dropped; an unknown action matches no case and does
        // nothing.
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_NOTIFICATION_RECEIVED_IN_APP:
                handleNotificationReceivedInApp(intent);
                break;
            case ACTION_NOTIFICATION_CLICKED:
                handleNotificationClicked(intent);
                break;
        }
    }

    /**
     * App在前台时直接递交消息，否则递交消息并弹出系统通知
     * @param intent 通道消息
     */
    private void handleNotificationReceivedInApp(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String summary = intent.getStringExtra(EXTRA_SUMMARY);
        Bundle extraMap = intent.getBundleExtra(EXTRA_EXTRA_MAP);
        Notice.Builder builder = new Notice.Builder(title, summary).putAll(extraMap);
        ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        // APP处于前台直接递交通知结果
        if (reactContext != null && reactContext.getLifecycleState() == LifecycleState.RESUMED) {
            PushNotificationModule.sendNoticeBroadcast(this, PushNotificationModule.ACTION_NOTIFICATION_IN_APP, builder.build());
        } else {
            // The two actions let receivers tell the foreground case apart from the one that also
            // shows a system notification.
            PushNotificationModule.sendNoticeBroadcast(this, PushNotificationModule.ACTION_ON_NOTIFICATION, builder.build());
            // 从 Android 8.0 开始，每一个通知必须关联专门的通道，否则不会向用户弹出且在相关系统组件默认隐藏。
            String channelId = "normal";
            if (extraMap != null) {
                // The channel comes from the "_channel" extra and falls back to "normal" when that
                // extra or the whole bundle is missing.
                channelId = extraMap.getString("_channel", "normal");
            }
            // 构造可转发的广播意图，在用户点击系统通知时接受到回调
            Intent transmitIntent = new Intent(intent);
            transmitIntent.setAction(ACTION_NOTIFICATION_CLICKED);
            transmitIntent.setClass(this, TransmitReceiver.class);
            // The request code from the intent's hashCode keeps different messages in separate
            // PendingIntents; FLAG_CANCEL_CURRENT replaces any matching earlier one.
            PendingIntent broadcastIntent = PendingIntent.getBroadcast(this, transmitIntent.hashCode(), transmitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 点击通知时经 TransmitReceiver 转交给本服务处理
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(summary)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(broadcastIntent)
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // 发出通知
            notificationManager.notify(notification.hashCode(), notification);
        }
    }

    private void handleNotificationClicked(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String summary = intent.getStringExtra(EXTRA_SUMMARY);
        Bundle extraMap = intent.getBundleExtra(EXTRA_EXTRA_MAP);
        // openType defaults to 0, which matches no case below, so only the broadcast at the end is
        // sent.
        int openType = intent.getIntExtra(EXTRA_OPEN_TYPE, 0);
        String openActivity = intent.getStringExtra(EXTRA_OPEN_ACTIVITY);
        String openUrl = intent.getStringExtra(EXTRA_OPEN_URL);
        Notice notice = new Notice.Builder(title, summary).putAll(extraMap).build();

        switch (openType) {
            case 1: //Application
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                notice.inject(launchIntent);
                startActivity(launchIntent);
                break;
            case 2: //Activity
                if (!TextUtils.isEmpty(openActivity)) {
                    Intent newLaunchIntent = new Intent();
                    // setClassName with this context resolves the class name inside this app's
                    // package.
                    newLaunchIntent.setClassName(this, openActivity);
                    newLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notice.inject(newLaunchIntent);
                    startActivity(newLaunchIntent);
                } else {
                    Log.w(TAG, "handle notification openType of 2 but got empty openActivity");
                }
                break;
            case 3: //URL
                try {
                    // A syntax error in openUrl is only logged and nothing opens, but the opened
                    // broadcast below is still sent.
                    Intent urlLaunchIntent = Intent.parseUri(openUrl, 0);
                    // URL 只交由可被浏览器调起的外部页面处理
                    urlLaunchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    urlLaunchIntent.setComponent(null);
                    urlLaunchIntent.setSelector(null);
                    urlLaunchIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    urlLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notice.inject(urlLaunchIntent);
                    startActivity(urlLaunchIntent);
                } catch (URISyntaxException e) {
                    Log.e(TAG, "notification invalid openUrl:" + openUrl, e);
                }
                break;
        }

        // 递交消息至JS核心，由相关模块负责通知接收
        PushNotificationModule.sendNoticeBroadcast(this, PushNotificationModule.ACTION_ON_NOTIFICATION_OPENED, notice);
    }

    private ReactNativeHost getReactNativeHost() {
        // Requires the Application to implement ReactApplication; any other Application fails this
        // cast.
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, NoticeService.class, JOB_ID, intent);
    }

    public static void enqueueNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Intent intent = new Intent(context, NoticeService.class);
        intent.setAction(ACTION_NOTIFICATION_RECEIVED_IN_APP);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUMMARY, summary);
        Bundle extraBundle = new Bundle();
        // extraMap must be non-null; each entry becomes a String in the Bundle that the receive
        // path reads back with getBundleExtra.
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {
            extraBundle.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtra(EXTRA_EXTRA_MAP, extraBundle);
        intent.putExtra(EXTRA_OPEN_TYPE, openType);
        intent.putExtra(EXTRA_OPEN_ACTIVITY, openActivity);
        intent.putExtra(EXTRA_OPEN_URL, openUrl);
        enqueueWork(context, intent);
    }

    public static class TransmitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the click intent with all its extras and retargets it at the service, keeping
            // the NOTIFICATION_CLICKED action.
            Intent transmitIntent = new Intent(intent);
            transmitIntent.setClass(context, NoticeService.class);
            enqueueWork(context, transmitIntent);
        }
    }
}
