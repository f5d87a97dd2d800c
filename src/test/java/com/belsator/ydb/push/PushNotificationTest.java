/*
 * Robolectric tests drive PushNotificationModule through its promise methods, through push SDK
 * broadcasts and through NoticeService, then check which events reach JS and what the shadow
 * NotificationManager holds. Each test builds a React context whose emitted events are recorded in
 * `events`, and gets the module from that context by the name "PushNotification". Work that
 * JobIntentService would hand to NoticeService is held by ShadowJobWork and is handled only when
 * ShadowJobWork.runNoticeService is called. After each broadcast, enqueue or tap, a test therefore
 * idles the main looper and then runs the service before it asserts anything.
 */
package com.belsator.ydb.push;

import static org.junit.Assert.*;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWork.class)
public class PushNotificationTest {
    /**
     * The same rule object is passed to startMainActivity, which starts MainActivity on the
     * context thread this rule manages.
     */
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    /**
     * Every event the module emits through this context is recorded in `events` and read back by
     * name with bodies(name).
     */
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, events);
    /**
     * The module is looked up by its registered name, and the generic return type gives the cast
     * to PushNotificationModule.
     */
    private final PushNotificationModule module = ReactTestSupport.module(context, "PushNotification");

    /**
     * Assumes the notice was resolved or emitted as a ReadableMap; any other type fails with
     * ClassCastException.
     */
    private static String title(Object notice) {
        return ((ReadableMap) notice).getString("title");
    }

    @Test
    public void theChannelRegistersAndAnswersAsPromises() {
        // Clearing deviceId on the shared cloud push service makes it look unregistered. So
        // getDeviceId resolves null and bindAccount rejects with NOT_REGISTERED instead of
        // binding.
        ReflectionHelpers.setField(PushServiceFactory.getCloudPushService(), "deviceId", null);   // a new process
        TestPromise none = new TestPromise();
        module.getDeviceId(none);
        assertNull(none.value);
        TestPromise early = new TestPromise();
        module.bindAccount("user-1", early);
        assertEquals("NOT_REGISTERED", early.rejectCode);

        TestPromise registered = new TestPromise();
        // Once register resolves, a device id exists. Two separate getDeviceId calls must resolve
        // the same non-null value, so the id stays fixed between calls.
        module.register(registered);
        assertTrue(registered.resolved);
        TestPromise first = new TestPromise();
        TestPromise second = new TestPromise();
        module.getDeviceId(first);
        module.getDeviceId(second);
        assertNotNull(first.value);
        assertEquals(first.value, second.value);

        TestPromise empty = new TestPromise();
        // The empty account is rejected as ACCOUNT_EMPTY even after registering. A valid bind
        // resolves with the account name itself.
        module.bindAccount("", empty);
        assertEquals("ACCOUNT_EMPTY", empty.rejectCode);
        TestPromise bound = new TestPromise();
        module.bindAccount("user-1", bound);
        assertEquals("user-1", bound.value);
        TestPromise unbound = new TestPromise();
        module.unbindAccount(unbound);
        TestPromise off = new TestPromise();
        module.turnOff(off);
        TestPromise on = new TestPromise();
        module.turnOn(on);
        // These three are checked only for resolving, not for the values they resolve with.
        assertTrue(unbound.resolved && off.resolved && on.resolved);
    }

    @Test
    public void getInitialNotificationReadsTheLaunchIntent() {
        // getInitialNotification reads the intent of the running MainActivity, so each case
        // replaces that activity's intent before asking.
        MainActivity activity = ReactTestSupport.startMainActivity(context, contextThread).get();
        Intent injected = new Intent();
        // The first launch carries the notice in Notice.inject's own form. The second uses the
        // push SDK's raw extras, with extraMap given as a JSON string.
        new Notice.Builder("Injected", "body").putAll(Map.of("k", "v")).build().inject(injected);
        Intent raw = new Intent().putExtra("title", "Raw").putExtra("summary", "s").putExtra("notificationId", 3)
                .putExtra("extraMap", "{\"n\":1}");
        Object[] answers = new Object[3];
        Intent[] launches = {injected, raw, new Intent()};
        // Each launch intent is set and queried in turn. The third is an empty intent, so its
        // answer must be null.
        for (int i = 0; i < 3; i++) {
            activity.setIntent(launches[i]);
            TestPromise promise = new TestPromise();
            module.getInitialNotification(promise);
            answers[i] = promise.value;
        }
        assertEquals("Injected", title(answers[0]));
        assertEquals("v", ((ReadableMap) answers[0]).getMap("extra").getString("k"));
        // The raw intent's JSON number 1 comes back in the extra map as the string "1".
        assertEquals("1", ((ReadableMap) answers[1]).getMap("extra").getString("n"));
        assertNull(answers[2]);
    }

    @Test
    public void channelMessagesAndInAppNotificationsReachJs() throws Exception {
        // The package is set so the broadcast reaches the app's receiver. Delivery happens on the
        // main looper, which is why it is idled before the event is read.
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("title", "Message").putExtra("content", "text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message", title(events.bodies("remoteMessageReceived").get(0)));

        // in the background: the event, and a notification on the _channel's channel that opens the app
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION).setPackage(app.getPackageName())
                .putExtra("title", "Later").putExtra("summary", "s").putExtra("openType", 1)
                .putExtra("extraMap", "{\"_channel\":\"orders\"}"));
        // The broadcast only enqueues work for NoticeService. The event and the notification
        // appear after the looper is idled and the enqueued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobWork.runNoticeService();
        assertEquals("Later", title(events.bodies("remoteNotificationReceived").get(0)));
        // The "_channel" key inside extraMap chooses the notification channel, so "orders" becomes
        // the channel id.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("orders", notification.getChannelId());
        assertEquals("Later", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the contentIntent stands for a tap. It goes through NoticeService again, which
        // starts MainActivity carrying the notice and emits remoteNotificationOpened.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobWork.runNoticeService();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Later", Notice.from(opened).toWritableMap().getString("title"));
        assertEquals("Later", title(events.bodies("remoteNotificationOpened").get(0)));

        // in front: only the event
        ReactTestSupport.startMainActivity(context, contextThread);
        // While MainActivity is in front, only the in-app event is emitted. The notification count
        // stays at 1, the "Later" one from before.
        NoticeService.enqueueNotificationReceivedInApp(app, "Now", "s", Map.of(), 1, null, null);
        ShadowJobWork.runNoticeService();
        assertEquals("Now", title(events.bodies("remoteNotificationReceivedInApp").get(0)));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // when() works here only because getCatalystInstance returns a Mockito mock. After
        // onCatalystInstanceDestroy, the module's receiver must be gone from
        // LocalBroadcastManager.
        when(context.getCatalystInstance().isDestroyed()).thenReturn(true);   // a reload marks it first
        module.onCatalystInstanceDestroy();
        // mReceivers is keyed by registered receiver, so the module's mReceiver field is checked
        // as a key.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        assertFalse(receivers.containsKey(ReflectionHelpers.getField(module, "mReceiver")));
    }

    /**
     * Sends the contentIntent of every posted notification whose title matches. If none matches,
     * nothing is sent and no activity is started.
     */
    private void tap(String title) throws Exception {
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(posted.extras.getString(Notification.EXTRA_TITLE))) posted.contentIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobWork.runNoticeService();
    }

    @Test
    public void aClickOnEachNotificationOpensTheNamedActivityOrTheUrl() throws Exception {
        // Both notices are enqueued before the service runs. One names an activity class and has
        // id 2; the other carries a URL and has id 3.
        NoticeService.enqueueNotificationReceivedInApp(app, "A", "s", Map.of(), 2, "rct.amap.RouteNaviActivity", null);
        NoticeService.enqueueNotificationReceivedInApp(app, "U", "s", Map.of(), 3, null, "https://example.com/news/1");
        ShadowJobWork.runNoticeService();
        tap("A");   // the older one
        // Tapping "A" starts the named activity by class name. Tapping "U" starts a browsable
        // intent whose data is the URL. Each tap emits remoteNotificationOpened, which makes two
        // in all.
        assertEquals("rct.amap.RouteNaviActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap("U");
        Intent url = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/news/1", url.getDataString());
        assertTrue(url.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(2, events.bodies("remoteNotificationOpened").size());
    }

    @Test
    public void aTappedVendorNotificationOpensMainActivityWithTheNotice() {
        // A vendor notification tap reaches NoticePopupActivity with the push SDK's raw extras.
        // Calling create() alone is enough to forward it.
        Intent tapped = new Intent(app, NoticePopupActivity.class).putExtra("title", "Vendor")
                .putExtra("summary", "s").putExtra("extraMap", "{\"id\":\"9\"}");
        NoticePopupActivity popup = Robolectric.buildActivity(NoticePopupActivity.class, tapped).create().get();
        Intent launch = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("9", Notice.from(launch).toWritableMap().getMap("extra").getString("id"));
        assertEquals("Vendor", title(events.bodies("remoteNotificationOpened").get(0)));
        // After forwarding the notice to MainActivity and emitting the opened event, the popup
        // finishes itself.
        assertTrue(popup.isFinishing());
    }
}
