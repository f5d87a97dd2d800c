/*
 * Sets up the process. The React Native host runs JS module "index" on Hermes under the old
 * architecture, with MainReactPackage, AppPackage and NlsPackage. onCreate prepares native-library
 * loading and the "normal" notification channel, and WorkManager gets a default configuration from
 * the application.
 */
package com.belsator.ydb;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

import rct.nls.NlsPackage;

public class MainApplication extends Application implements ReactApplication, Configuration.Provider {

  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support follows the build's DEBUG flag, false in this BuildConfig.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new AppPackage(), new NlsPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected boolean isNewArchEnabled() {
      return false;
    }

    @Override
    protected Boolean isHermesEnabled() {
      return true;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader must be ready before React Native loads any native library. The false argument
    // turns off native exopackage loading.
    SoLoader.init(this, false);
    // NotificationManagerModule and NoticeService post to the "normal" channel by default
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist only from API 26. Creating one again with the same id on a
      // later start does not duplicate it.
      NotificationChannel channel = new NotificationChannel("normal",
          getString(R.string.notification_channel_normal), NotificationManager.IMPORTANCE_HIGH);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  @NonNull
  @Override
  public Configuration getWorkManagerConfiguration() {
    // WorkManager.getInstance(app) takes this configuration from the application, as AppStartTest
    // exercises.
    return new Configuration.Builder().build();
  }
}
