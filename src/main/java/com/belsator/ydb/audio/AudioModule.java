/*
 * Exposes to JavaScript, under the module name "Audio", one call that looks up the device's
 * default notification sound and plays it once. Nothing is returned to the caller, so starting
 * playback is fire-and-forget.
 */
package com.belsator.ydb.audio;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AudioModule extends ReactContextBaseJavaModule {
  static final String NAME = "Audio";

  public AudioModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * 播放系统通知声音
   */
  @ReactMethod
  public void playSystemNotificationSound() {
    // The URI names whatever sound is set as the default notification sound, not a fixed file.
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Context applicationContext = this.getReactApplicationContext();
    RingtoneManager.getRingtone(applicationContext, notification).play();
  }
}
