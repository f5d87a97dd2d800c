/*
 * Tests the orientation module in two ways. The first locks and unlocks the requested orientation
 * of a running MainActivity. The module must remember the orientation from before the first lock,
 * so unlock restores it even after a second lock. The second registers a shadow accelerometer,
 * sends gravity vectors through ShadowSensorManager, and checks both the
 * deviceOrientationDidChange events and what getDeviceOrientation reports. Once the activity
 * pauses, further readings emit nothing.
 */
package com.belsator.ydb.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OrientationModuleTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, events);

    @Test
    public void lockToSetsTheActivitysOrientationAndUnlockRestoresTheOneBeforeTheFirstLock() {
        OrientationModule module = ReactTestSupport.module(context, "Orientation");
        MainActivity activity = ReactTestSupport.startMainActivity(context, contextThread).get();
        // A known starting value, UNSPECIFIED, that unlock must bring back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Lock values come from the module's own constants, so the test follows whatever numbers
        // it exports; LANDSCAPE_LEFT must map to SCREEN_ORIENTATION_LANDSCAPE.
        module.lockTo((Integer) module.getConstants().get("LANDSCAPE_LEFT"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        module.lockTo((Integer) module.getConstants().get("PORTRAIT"));   // a second lock keeps the first origin
        module.unlock();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void sensorReadingsBecomeEventsWhileTheHostIsInFront() {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Only listeners registered with this manager receive sendSensorEventToListeners, so the
        // accelerometer is added before the module and activity start listening.
        sensors.addSensor(accelerometer);
        OrientationModule module = ReactTestSupport.module(context, "Orientation");
        ActivityController<MainActivity> controller = ReactTestSupport.startMainActivity(context, contextThread);
        TestPromise before = new TestPromise();
        module.getDeviceOrientation(before);
        // No reading has arrived yet, so there is no orientation to report.
        assertNull(before.value);

        // top up, then top to the right
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).build());
        assertEquals(2, events.bodies("deviceOrientationDidChange").size());
        // The second slot of each recorded event holds its body map.
        assertEquals("PORTRAIT_UPSIDE", ((ReadableMap) events.get(0)[1]).getString("orientation"));
        assertEquals("LANDSCAPE_RIGHT", ((ReadableMap) events.get(1)[1]).getString("orientation"));
        TestPromise now = new TestPromise();
        module.getDeviceOrientation(now);
        // getDeviceOrientation answers with the last orientation as a plain string, the name the
        // latest event carried.
        assertEquals("LANDSCAPE_RIGHT", now.value);

        // After pause, a third reading leaves the total at two. events.size() counts events of
        // every name, so no other event appeared either.
        controller.pause();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        assertEquals(2, events.size());
    }
}
