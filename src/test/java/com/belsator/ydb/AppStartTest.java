/*
 * Checks one app start from end to end. ShadowSoLoader's flag shows that onCreate reached
 * SoLoader.init, the host lists MainReactPackage first, and the app's packages yield exactly the
 * expected module names in order. WorkManager starts from the application's configuration.
 * Launching MainActivity both begins React context creation and runs the badge delegate. The
 * ReactContextThread rule catches the background context thread, which is expected to die of a
 * LinkageError because no native React library exists on the JVM.
 */
package com.belsator.ydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.work.WorkManager;
import com.facebook.react.ReactNativeHostAccess;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The rule installs a default uncaught-exception handler before the test, then waits for the
     * thread and restores the previous handler after it.
     */
    @Rule public final ReactContextThread contextThread = new ReactContextThread();

    @Test
    public void theAppStartsAndItsPackagesCreateEveryModule() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(ShadowSoLoader.initCalled);
        List<ReactPackage> packages = ReactNativeHostAccess.getPackages(app.getReactNativeHost());
        // The host lists MainReactPackage first, which appPackages below relies on when it skips
        // it.
        assertTrue(packages.get(0) instanceof MainReactPackage);

        // Events are not inspected here. A context is needed only to create modules.
        ReactApplicationContext context = ReactTestSupport.reactContext(app, new ReactTestSupport.Events());
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : ReactTestSupport.appPackages(app)) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                names.add(module.getName());
            }
        }
        // "Nls" comes from NlsPackage, the third package. The rest follow AppPackage's list order.
        assertEquals(Arrays.asList("Agreement", "Alipay", "Asset", "Audio", "Crypto", "NFC", "Orientation", "Power",
                "NotificationManager", "PushNotification", "SettingAndroid", "Track", "VersionAndroid", "WeChat",
                "Nls"), names);
        // WorkManager takes its configuration from the application
        WorkManager.getInstance(app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the activity has already started building the React context on its background
        // thread.
        assertTrue(app.getReactNativeHost().getReactInstanceManager().hasStartedCreatingInitialContext());
        // the badge delegate ran: onStart cleared the count and noted the time
        assertTrue(app.getSharedPreferences("com.belsator.ydb.badge", Context.MODE_PRIVATE).contains("sync_time"));
        // Tears the activity down so onStop also runs the badge delegate.
        controller.pause().stop().destroy();
        // ShadowSoLoader's UnsatisfiedLinkError is a LinkageError. await joins the thread first,
        // so the error has been recorded.
        assertTrue(contextThread.await() instanceof LinkageError);
    }
}
