/*
 * Covers local notifications and launcher badges. The notify test posts through the module on the
 * normal channel, replays the tap intent into MainActivity to check the click event and the
 * initial-notification lookup, then cancels by id and tag. The badge tests set Build.BRAND and
 * BadgeManager's private static support flag by reflection, and the @After method clears the flag
 * again. Badge counts go out as broadcasts. Stopping MainActivity enqueues the unique
 * SyncNotificationBadge work, and starting it again cancels that work.
 */
package com.belsator.ydb.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndBadgeTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactTestSupport.Events events = new ReactTestSupport.Events();
    private final ReactApplicationContext context = ReactTestSupport.reactContext(app, events);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void unsupportedBrandAgain() {
        // Static fields outlive each test instance, so the support flag is reset after every test.
        ReflectionHelpers.setStaticField(BadgeManager.class, "mIsSupportSetBadge", false);
    }

    private static void vivo() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "vivo");
        ReflectionHelpers.setStaticField(BadgeManager.class, "mIsSupportSetBadge", true);
    }

    @Test
    public void notifyPostsOnTheNormalChannelAndTapsOnEachComeBackToJs() {
        NotificationManagerModule module = ReactTestSupport.module(context, "NotificationManager");
        ActivityController<MainActivity> controller = ReactTestSupport.startMainActivity(context, contextThread);
        TestPromise initial = new TestPromise();
        module.getInitialNotification(initial);
        assertNull(initial.value);

        TestPromise posted = new TestPromise();
        // The id 4711 is used as given, and the tag t is what the lookup and cancel below address.
        module.notify(JavaOnlyMap.of("id", 4711, "title", "Hi", "text", "there", "tag", "t"), posted);
        int id = ((ReadableMap) posted.value).getInt("id");
        assertEquals(4711, id);
        // A second notification with the same tag but no id is posted separately: the (t, 4711)
        // lookup still shows the first text, and one notification is left after cancel.
        module.notify(JavaOnlyMap.of("title", "Newer", "tag", "t"), new TestPromise());
        Notification notification = shadowOf(notifications).getNotification("t", id);
        // The module creates the channel named normal before posting.
        assertNotNull(notifications.getNotificationChannel("normal"));
        assertEquals("normal", notification.getChannelId());
        assertEquals("there", notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent of the PendingIntent is what a tap would deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Delivering the tap to the running activity emits LocalNotificationClicked with the same
        // id.
        controller.newIntent(tap);
        assertEquals(id, ((ReadableMap) events.bodies("LocalNotificationClicked").get(0)).getInt("id"));
        controller.get().setIntent(tap);   // as if the tap had launched the app
        TestPromise launched = new TestPromise();
        module.getInitialNotification(launched);
        assertEquals("Hi", ((ReadableMap) launched.value).getString("title"));

        // Cancels only the first notification, by its id and tag pair.
        module.cancel(JavaOnlyMap.of("id", id, "tag", "t"));
        assertNull(shadowOf(notifications).getNotification("t", id));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void badgesCountClearAndSyncOnASupportedBrandOnly() {
        // The count advances even before the brand is supported, with no broadcast: the next
        // increase reports 2.
        BadgeManager badges = BadgeManager.getInstance(app);
        badges.increase();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        vivo();
        badges.increase();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each change broadcasts the new count in notificationNum: 2, then 0 after clear, then the
        // synced count.
        assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", sent.get(0).getAction());
        assertEquals(2, sent.get(0).getIntExtra("notificationNum", -1));
        badges.clear();
        assertEquals(0, sent.get(1).getIntExtra("notificationNum", -1));
        // Three notifications, ids 0 to 2, posted straight to the manager on the normal channel.
        for (int i = 0; i < 3; i++) {
            notifications.notify(i, new Notification.Builder(app, "normal").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        // The counter was cleared to 0, yet sync reports 3, so the count comes from the
        // notifications currently shown.
        badges.syncNotificationCount();
        assertEquals(3, sent.get(2).getIntExtra("notificationNum", -1));
    }

    @Test
    public void mainActivityInTheBackgroundSchedulesTheSyncWork() throws Exception {
        vivo();
        ActivityController<MainActivity> controller = ReactTestSupport.startMainActivity(context, contextThread);
        WorkManager workManager = WorkManager.getInstance(app);
        // Stopping the activity enqueues the unique work; starting it again cancels that same
        // entry.
        controller.pause().stop();
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("SyncNotificationBadge").get().get(0).getState());
        controller.start();
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("SyncNotificationBadge").get().get(0).getState());

        // The worker is built directly, so doWork runs on the test thread without WorkManager
        // scheduling it.
        BadgeManager.SyncBadgeWork work = TestWorkerBuilder.from(app, BadgeManager.SyncBadgeWork.class,
                Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), work.doWork());
        // Clearing the support flag mid-test makes the same worker report failure.
        unsupportedBrandAgain();
        assertEquals(ListenableWorker.Result.failure(), work.doWork());
    }
}
