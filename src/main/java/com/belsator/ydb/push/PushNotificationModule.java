/*
 * Bridges a cloud push service to React Native JavaScript as the module "PushNotification".
 * Promise-returning methods call the push service and settle the promise from its callback, mostly
 * through PromiseCallBack. Incoming notices travel the other way: sendNoticeBroadcast packs a
 * Notice into a local broadcast, and InnerMessageReceiver parses it back and turns its action into
 * a JavaScript event. The receiver is registered in initialize and removed in
 * onCatalystInstanceDestroy, so broadcasts sent outside that window reach no JavaScript listener.
 */
package com.belsator.ydb.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = "PushNotification")
public class PushNotificationModule extends ReactContextBaseJavaModule {

  /**
   * These four action strings are the contract with callers of sendNoticeBroadcast;
   * InnerMessageReceiver maps each one to a single JavaScript event name, for example onMessage
   * becomes remoteMessageReceived.
   */
  static final String ACTION_NOTIFICATION_IN_APP = "push.ACTION.NOTIFICATION_IN_APP";
  static final String ACTION_ON_MESSAGE = "onMessage";
  static final String ACTION_ON_NOTIFICATION = "onNotification";
  static final String ACTION_ON_NOTIFICATION_OPENED = "onNotificationOpened";
  private static final String TAG = PushNotificationModule.class.getSimpleName();
  /**
   * One receiver is created with the module and is not reassigned in this class, which matters
   * because unregistering needs the same object that was registered.
   */
  private BroadcastReceiver mReceiver = new InnerMessageReceiver();

  public PushNotificationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void initialize() {
    super.initialize();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_ON_NOTIFICATION);
    intentFilter.addAction(ACTION_NOTIFICATION_IN_APP);
    intentFilter.addAction(ACTION_ON_MESSAGE);
    intentFilter.addAction(ACTION_ON_NOTIFICATION_OPENED);
    // LocalBroadcastManager keeps these actions inside the app process; only intents sent through
    // the same manager, such as those from sendNoticeBroadcast, arrive here.
    LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(mReceiver, intentFilter);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // The instance is already marked destroyed here, so the context is taken whether active or not.
    LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(mReceiver);
  }

  @Override
  public String getName() {
    return "PushNotification";
  }

  @ReactMethod
  public void register(Promise promise) {
    // On success the promise resolves with null rather than the response text; on failure it
    // rejects with the service's error code and message, and both outcomes are logged.
    Context applicationContext = getReactApplicationContext().getApplicationContext();
    final CloudPushService pushService = PushServiceFactory.getCloudPushService();
    pushService.register(applicationContext, new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        Log.i(TAG, "init cloudchannel success:" + response);
        Log.i(TAG, "init cloudchannel deviceId:" + pushService.getDeviceId());
        promise.resolve(null);
      }

      @Override
      public void onFailed(String errorCode, String errorMsg) {
        Log.e(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMsg);
        promise.reject(errorCode, errorMsg);
      }
    });
  }

  @ReactMethod
  public void getDeviceId(Promise promise) {
    // The id is read directly, with no callback; it is the same value that is logged when register
    // succeeds.
    promise.resolve(PushServiceFactory.getCloudPushService().getDeviceId());
  }

  @ReactMethod
  public void bindAccount(String account, Promise promise) {
    // PromiseCallBack passes the service's response string through unchanged, so it becomes the
    // resolved value.
    PushServiceFactory.getCloudPushService().bindAccount(account, new PromiseCallBack(promise));
  }

  @ReactMethod
  public void unbindAccount(Promise promise) {
    PushServiceFactory.getCloudPushService().unbindAccount(new PromiseCallBack(promise));
  }

  @ReactMethod
  public void getInitialNotification(Promise promise) {
    // The notice is read from the intent that launched the current activity; with no activity, or
    // no notice in that intent, the promise resolves with null instead of rejecting.
    Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity != null) {
      Intent intent = activity.getIntent();
      Notice notice = Notice.from(intent);
      if (notice != null) {
        promise.resolve(notice.toWritableMap());
        return;
      }
    }
    promise.resolve(null);
  }

  @ReactMethod
  public void turnOff(Promise promise) {
    PushServiceFactory.getCloudPushService().turnOffPushChannel(new PromiseCallBack(promise));
  }

  @ReactMethod
  public void turnOn(Promise promise) {
    PushServiceFactory.getCloudPushService().turnOnPushChannel(new PromiseCallBack(promise));
  }


  private void onNotification(Notice notice) {
    sendEvent("remoteNotificationReceived", notice.toWritableMap());
  }

  private void onNotificationReceivedInApp(Notice notice) {
    sendEvent("remoteNotificationReceivedInApp", notice.toWritableMap());
  }

  private void onMessage(Notice notice) {
    sendEvent("remoteMessageReceived", notice.toWritableMap());
  }

  private void onNotificationOpened(Notice notice) {
    sendEvent("remoteNotificationOpened", notice.toWritableMap());
  }

  /**
   * Events are dropped silently when no JavaScript instance is active, so notices that arrive
   * before startup or after teardown are lost rather than queued; getInitialNotification reads a
   * launch notice from the activity intent instead.
   */
  private void sendEvent(String eventName, Object params) {
    ReactContext context = getReactApplicationContext();
    if (context.hasActiveCatalystInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  }

  /**
   * Delivery is synchronous: the receiver's onReceive runs, and the JavaScript event is emitted,
   * on the caller's thread before this method returns. Notice.inject writes the notice into the
   * intent and Notice.from reads it back in the receiver, so those two must agree.
   */
  static void sendNoticeBroadcast(Context context, String action, Notice notice) {
    Intent intent = new Intent(action);
    notice.inject(intent);
    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
  }

  class InnerMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Intents with no action, or whose contents Notice.from cannot turn into a notice, are
      // ignored.
      if (action == null) return;
      Notice notice = Notice.from(intent);
      if (notice == null) return;
      // Only the four registered actions reach this switch; it has no default, so any other action
      // would do nothing.
      switch (action) {
        case ACTION_ON_MESSAGE:
          onMessage(notice);
          break;
        case ACTION_ON_NOTIFICATION:
          onNotification(notice);
          break;
        case ACTION_NOTIFICATION_IN_APP:
          onNotificationReceivedInApp(notice);
          break;
        case ACTION_ON_NOTIFICATION_OPENED:
          onNotificationOpened(notice);
          break;

      }
    }
  }

  /**
   * Adapts a push-service callback to a promise: success resolves with the response string, and
   * failure rejects with the error code as the promise code. Each call creates its own instance
   * because a promise settles only once.
   */
  static class PromiseCallBack implements CommonCallback {
    Promise promise;

    PromiseCallBack(Promise promise) {
      this.promise = promise;
    }

    @Override
    public void onSuccess(String response) {
      promise.resolve(response);
    }

    @Override
    public void onFailed(String errorCode, String errorMsg) {
      promise.reject(errorCode, errorMsg);
    }
  }

}
