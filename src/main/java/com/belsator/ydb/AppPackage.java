/*
 * Supplies React Native with the app's own native modules and no view managers. Each call builds a
 * new instance of every module around the given context. MainApplication's host lists this package
 * after MainReactPackage and before NlsPackage.
 */
package com.belsator.ydb;

import com.belsator.ydb.agreement.AgreementModule;
import com.belsator.ydb.alipay.AlipayModule;
import com.belsator.ydb.asset.AssetModule;
import com.belsator.ydb.audio.AudioModule;
import com.belsator.ydb.crypto.CryptoModule;
import com.belsator.ydb.nfc.NFCModule;
import com.belsator.ydb.orientation.OrientationModule;
import com.belsator.ydb.power.PowerModule;
import com.belsator.ydb.push.NotificationManagerModule;
import com.belsator.ydb.push.PushNotificationModule;
import com.belsator.ydb.setting.Setting;
import com.belsator.ydb.track.TrackModule;
import com.belsator.ydb.version.Version;
import com.belsator.ydb.wxapi.WeChatModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules.
 */
public class AppPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // AppStartTest expects module names in exactly this order, with Nls from its own package last,
    // so reordering, adding or removing a module here also means changing that test.
    return Arrays.<NativeModule>asList(
        new AgreementModule(reactContext),
        new AlipayModule(reactContext),
        new AssetModule(reactContext),
        new AudioModule(reactContext),
        new CryptoModule(reactContext),
        new NFCModule(reactContext),
        new OrientationModule(reactContext),
        new PowerModule(reactContext),
        new NotificationManagerModule(reactContext),
        new PushNotificationModule(reactContext),
        new Setting(reactContext),
        new TrackModule(reactContext),
        new Version(reactContext),
        new WeChatModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The app registers no native views, so an empty list is enough.
    return Collections.emptyList();
  }
}
