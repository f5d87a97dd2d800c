/*
 * React Native module named NotificationManager that posts and cancels local notifications and
 * reports taps on them. notify turns a JS map into a notification whose tap opens MainActivity;
 * the launch intent carries a category marker and the full map plus a resolved id as extras.
 * getInitialNotification reads those extras from the current activity's intent. While the app
 * runs, onNewIntent emits them as LocalNotificationClicked. The module registers as an activity
 * event listener in initialize and unregisters when the instance is destroyed, so onNewIntent only
 * fires in between.
 */
package com.belsator.ydb.push;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.R;

public class NotificationManagerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "RCTNotificationManager";

    /**
     * Added to launch intents by notify and checked to tell notification taps from other intents.
     */
    private static final String CATEGORY_NOTIFICATION = "com.belsator.ydb.category.notification";

    public NotificationManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext().addActivityEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        getReactApplicationContext().removeActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "NotificationManager";
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getInitialNotification(Promise promise) {
        //读取启动意图中的本地推送消息
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        // Resolves null when there is no current activity, when the intent lacks the category, or
        // when its extras have no id.
        if (currentActivity != null) {
            Intent intent = currentActivity.getIntent();
            if (intent.hasCategory(CATEGORY_NOTIFICATION)) {
                Bundle extras = intent.getExtras();
                if (!isValidNotificationBundle(extras)) {
                    Log.e(TAG, "notification content intent with invalid extras "
                            + (extras == null ? "[null]" : extras.toString()));
                } else {
                    promise.resolve(Arguments.fromBundle(extras));
                    return;
                }
            }
        }

        promise.resolve(null);
    }

    /**
     * 显示本地推送消息
     * @param notification 通知内容
     */
    @SuppressWarnings("unused")
    @ReactMethod
    public void notify(ReadableMap notification, Promise promise) {
        // toBundle turns JS numbers into doubles, which is why id is read with getDouble below.
        Bundle extras = Arguments.toBundle(notification);
        String channel = extras.getString("channel", "normal");
        String tag = extras.getString("tag");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getReactApplicationContext(), channel)
                .setContentTitle(extras.getString("title"))
                .setContentText(extras.getString("text"))
                .setTicker(extras.getString("ticker"))
                .setAutoCancel(extras.getBoolean("autoCancel", true))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        //调整默认配置项
        int defaultConfig = 0;
        if (extras.getBoolean("sound", false)) {
            defaultConfig |= NotificationCompat.DEFAULT_SOUND;
        }
        if (extras.getBoolean("vibrate", false)) {
            defaultConfig |= NotificationCompat.DEFAULT_VIBRATE;
        }
        if (extras.getBoolean("lights", false)) {
            defaultConfig |= NotificationCompat.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaultConfig);

        // Without a given id the builder's hashCode is used; a given 42.0 becomes 42, and any
        // fraction is truncated. The id is written back as an int so the launch extras always pass
        // isValidNotificationBundle.
        int id = (int) extras.getDouble("id", builder.hashCode());
        extras.putInt("id", id);

        //注册 Pending Intent
        Intent launchIntent = new Intent(getReactApplicationContext(), MainActivity.class);
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.addCategory(CATEGORY_NOTIFICATION);
        // setFlags replaces all flags with SINGLE_TOP, so a MainActivity already on top receives
        // the tap through onNewIntent.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtras(extras);
        // Using id as the request code gives each id its own PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes the extras when the same id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getReactApplicationContext(),
                id,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(pendingIntent);

        Notification notificationInstance = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getReactApplicationContext());
        // Tag and id together identify the notification, so posting the same pair replaces the
        // earlier one.
        notificationManager.notify(tag, id, notificationInstance);
        WritableMap result = Arguments.createMap();
        result.putInt("id", id);
        // Resolves with the id so JS can pass it to cancel later.
        promise.resolve(result);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void cancel(ReadableMap notification) {
        // The tag must match the one used in notify; without a tag only an untagged notification
        // with this id is cancelled.
        int id = notification.getInt("id");
        String tag = null;
        if (notification.hasKey("tag")) {
            tag = notification.getString("tag");
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getReactApplicationContext());
        notificationManager.cancel(tag, id);
    }

    private void sendEvent(String eventName, Object params) {
        ReactContext reactContext = getReactApplicationContext();
        // Events are dropped while there is no active instance.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * 判断一个推送消息是否有效
     * @param bundle 本地推送消息的有效载荷
     *
     * @return true 有效 false 无效
     */
    private boolean isValidNotificationBundle(Bundle bundle) {
        // Only the presence of id is checked; notify always writes one.
        return bundle != null && bundle.containsKey("id");
    }

    /**
     * 处理应用运行时点击本地推送通知产生的意图
     * <ul>
     *     <li>{@link NotificationManagerModule#getInitialNotification(Promise)} 只处理拉起应用时的本地推送消息
     *     <li>此方法在应用运行时将点击的本地推送消息以 LocalNotificationClicked 事件发送给JS
     * </ul>
     * @param intent Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Intents without the notification category are ignored.
        if (intent.hasCategory(CATEGORY_NOTIFICATION)) {
            Bundle extras = intent.getExtras();
            if (!isValidNotificationBundle(extras)) {
                Log.e(TAG, "notification content intent with invalid extras "
                        + (extras == null ? "[null]" : extras.toString()));
                return;
            }
            sendEvent("LocalNotificationClicked", Arguments.fromBundle(extras));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }
}
