/*
 * Robolectric tests for TrackModule and TrackService cover finding or creating terminals, starting
 * and stopping a track, and recording simulated GPS fixes. They also cover answering history,
 * track and latest-point queries from those fixes, and taking and releasing the wake lock on
 * screen events. TrackModule.start only asks for the service, so the tests build TrackService from
 * the intent the shadow application recorded and deliver start commands themselves. TrackService
 * works on its own task thread, which waits on the main looper, so state checks go through until,
 * and it keeps idling that looper. Each test instance uses a terminal name made unique with
 * System.nanoTime.
 */
package com.belsator.ydb.track;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.belsator.ydb.TransportHeadlessJsTaskService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, events);
    private final TrackModule module = ReactTestSupport.module(context, "Track");
    private final String terminal = "car-" + System.nanoTime();

    /** Runs the main looper until the condition holds; TrackService's task thread waits for it. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 1000 rounds with a 10 ms sleep each, at least ten seconds. The final
        // assert turns a timeout into a test failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private TestPromise call(java.util.function.Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        // Resolving a promise can be posted to the main looper, so the looper is idled before the
        // promise is returned to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    private String status() {
        ReadableMap status = (ReadableMap) call(module::getTrackStatus).value;
        // Joins the two states with a slash, for example "STARTED/STARTED", so a single string
        // comparison checks both.
        return status.getString("trackStatus") + "/" + status.getString("gatherStatus");
    }

    /**
     * The answer is cast to Double. Callers use create true, or a terminal they have already
     * created, so the value is never null here.
     */
    private double terminalId(boolean create) {
        return (Double) call(p -> module.getTerminalId(JavaOnlyMap.of("serviceId", 1000.0, "terminal", terminal,
                "createWhenNotExist", create), p)).value;
    }

    /**
     * The time field, set in ms, is the point time that queries read back. This test uses 1000,
     * 2000 and 3000.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private ServiceController<TrackService> startService(JavaOnlyMap options) {
        module.start(options);
        shadowOf(Looper.getMainLooper()).idle();
        // module.start sends the start intent. The service is built from the intent recorded by
        // the shadow application, created, and given start id 1.
        return Robolectric.buildService(TrackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void terminalsAreFoundCreatedOrRejected() {
        // Without createWhenNotExist, an unknown terminal resolves null. With serviceId 999 the
        // call is rejected with code "20001".
        assertNull(call(p -> module.getTerminalId(JavaOnlyMap.of("serviceId", 1000.0, "terminal", terminal), p)).value);
        double id = terminalId(true);
        // The same id comes back once the terminal exists, with a delta of 0.
        assertEquals(id, terminalId(false), 0);
        assertEquals("20001", call(p -> module.getTerminalId(JavaOnlyMap.of("serviceId", 999.0, "terminal", terminal), p)).rejectCode);
    }

    @Test
    public void recordsWhatLocationsArriveAndAnswersQueriesFromThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        double tid = terminalId(true);
        ServiceController<TrackService> service = startService(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", tid, "gatherInterval", 1));
        until(() -> status().equals("STARTED/STARTED"));
        // The first status event already reports STARTING, before the service reaches STARTED.
        assertEquals("STARTING", ((ReadableMap) events.bodies("trackStatusDidChange").get(0)).getString("trackStatus"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("轨迹记录中", notification.extras.getString(Notification.EXTRA_TEXT));
        // The foreground notification's first action wraps the close intent. filterEquals compares
        // action, data, type, class and categories, but not extras.
        Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(TransportHeadlessJsTaskService.obtainCloseTrackIntent(app).filterEquals(close), true);

        LocationManager locations = app.getSystemService(LocationManager.class);
        // The three fixes are at 1000, 2000 and 3000 ms, at latitudes 30.000, 30.001 and 30.002.
        // After each one the looper runs for one second, matching the gather interval of 1.
        for (int i = 0; i < 3; i++) {   // one fix a gather interval
            shadowOf(locations).simulateLocation(fix(30.0 + i * 0.001, 120.0, 1000 * (i + 1)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // endTime 2500 covers only the fixes at 1000 and 2000, so count is 2. Their 0.001 degree
        // of latitude is about 111 m, checked within 1 m.
        JavaOnlyMap range = JavaOnlyMap.of("serviceId", 1000.0, "terminalId", tid, "trackId", 0.0, "startTime", 0.0,
                "endTime", 2500.0, "order", 1, "page", 1, "pageSize", 10);
        ReadableMap history = (ReadableMap) call(p -> module.queryHistory(range, p)).value;
        assertEquals(2, history.getInt("count"));
        assertEquals(111, history.getDouble("distance"), 1);   // 0.001 degree of latitude
        assertEquals(30.0, history.getMap("startPoint").getDouble("latitude"), 0);
        // With order 1, the first entry in points is the 2000 fix, while startPoint is still the
        // 1000 fix.
        assertEquals(2000, history.getArray("points").getMap(0).getDouble("time"), 0);
        ReadableArray tracks = (ReadableArray) call(p -> module.queryTrack(range, p)).value;
        assertEquals(1, tracks.size());
        assertEquals(2, tracks.getMap(0).getArray("points").size());
        // The lasting time is 2000 - 1000 = 1000 ms over the two points in range.
        assertEquals(1000, tracks.getMap(0).getDouble("lastingTime"), 0);
        ReadableMap latest = (ReadableMap) call(p -> module.queryLatestPoint(range, p)).value;
        assertEquals(terminal, latest.getString("terminal"));
        // The latest point ignores endTime. It is the 3000 fix at 30.002, which lies outside the
        // queried range.
        assertEquals(30.002, latest.getMap("latestPoint").getDouble("latitude"), 0);
        // An unknown terminal id is rejected with code "20002", and the message names both the
        // terminal and the service.
        TestPromise unknown = call(p -> module.queryLatestPoint(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", -5.0), p));
        assertEquals("20002", unknown.rejectCode);
        assertEquals("no terminal -5 in service 1000", unknown.rejectMessage);

        // Turning the screen off makes the service take a wake lock, and ACTION_USER_PRESENT
        // releases that same lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wakeLock.isHeld());

        // stop sends another intent to the service. It is delivered here with start id 2, after
        // which both states must read STOPPED and the service must have stopped itself.
        module.stop();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        until(() -> status().equals("STOPPED/STOPPED") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsItself() throws Exception {
        // Without fine location permission, the service must stop itself, and status must report
        // STOPPED for both states.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<TrackService> service = startService(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", terminalId(true)));
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("STOPPED/STOPPED", status());
    }

    @Test
    public void destroyingTheServiceStopsTheRunningTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        double tid = terminalId(true);
        ServiceController<TrackService> service = startService(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", tid));
        until(() -> status().equals("STARTED/STARTED"));
        // The screen-off broadcast makes the service hold a wake lock, so destroy has to release
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNoPointAfterDestroy(service, tid);
    }

    @Test
    public void destroyingTheServiceWhileTheTrackStartsEndsTheStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        double tid = terminalId(true);
        module.start(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", tid));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create();
        // onStartCommand is called directly on the test thread. The loop below spins until
        // trackStatus is STARTING and the task thread is WAITING, so destroy comes while the start
        // is still in progress.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);   // the main looper waits
        Thread task = ((Looper) ReflectionHelpers.getField(service.get(), "taskLooper")).getThread();
        while (ReflectionHelpers.getField(service.get(), "trackStatus") != Status.STARTING
                || task.getState() != Thread.State.WAITING) Thread.sleep(10);   // the task waits for the start
        service.destroy();
        assertNoPointAfterDestroy(service, tid);
    }

    private void assertNoPointAfterDestroy(ServiceController<TrackService> service, double tid) throws Exception {
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        // No fixes were simulated before destroy, so a fix sent afterwards would be the terminal's
        // only point. The query must instead reject with a message ending "has no points".
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(30.0, 120.0, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        TestPromise latest = call(p -> module.queryLatestPoint(JavaOnlyMap.of("serviceId", 1000.0, "terminalId", tid), p));
        assertTrue(latest.rejectMessage.endsWith("has no points"));
    }

    @Test
    public void theCloseActionHandsTheRequestToJs() throws Exception {
        // The close intent starts the headless task service, which asks the ReactInstanceManager
        // for a context. Loading JS fails with a LinkageError, which contextThread.await returns,
        // and setupReactContext then supplies the test's context.
        Intent close = TransportHeadlessJsTaskService.obtainCloseTrackIntent(app);
        Robolectric.buildService(TransportHeadlessJsTaskService.class, close).create().startCommand(0, 1);
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        assertTrue(contextThread.await() instanceof LinkageError);   // JS can't load here: the test gives the context
        ReactTestSupport.setupReactContext(manager, context);
        shadowOf(Looper.getMainLooper()).idle();
        ArgumentCaptor<WritableMap> data = ArgumentCaptor.forClass(WritableMap.class);
        // verify works on getJSModule's result only because it is a Mockito mock. The headless
        // task "Transport" must start with id 1 and action closeTrack.
        verify(context.getJSModule(AppRegistry.class)).startHeadlessTask(eq(1), eq("Transport"), data.capture());
        assertEquals("closeTrack", data.getValue().getString("action"));
    }
}
