/*
 * Checks requestIgnoreBatteryOptimizations from both sides. When the app is not exempt, the module
 * opens the system request screen for this package and leaves the promise pending until the
 * activity result comes back. It then resolves with the exemption state. When the app is already
 * exempt, it resolves true without starting any screen.
 */
package com.belsator.ydb.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerModuleTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, new ReactTestSupport.Events());

    @Test
    public void resolvesAtOnceWhenExemptElseWhenTheRequestScreenReturns() {
        PowerModule module = ReactTestSupport.module(context, "Power");
        MainActivity activity = ReactTestSupport.startMainActivity(context, contextThread).get();
        PowerManager powerManager = app.getSystemService(PowerManager.class);

        // Not exempt at first, so the module has to ask.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        TestPromise asked = new TestPromise();
        module.requestIgnoreBatteryOptimizations(asked);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request targets this app through a package: URI built from its application id.
        assertEquals("package:com.belsator.ydb", request.getDataString());
        // Still pending: the answer waits for the screen's result.
        assertFalse(asked.resolved);
        // The exemption turns on before the result is delivered, and the promise then gets true,
        // matching the state at return time.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(true, asked.value);

        TestPromise exempt = new TestPromise();
        module.requestIgnoreBatteryOptimizations(exempt);
        assertEquals(true, exempt.value);
        // Already exempt, so no screen is started.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
