/*
 * A foreground service that starts and stops trajectory tracking and point gathering through an
 * AMapTrackClient, and reports progress in its notification and in a status broadcast. Each
 * accepted START_GATHER or STOP command becomes a task on one background handler thread. The new
 * task drops queued tasks and makes any running task stale by replacing latestStartId. A task
 * posts client calls to the main thread and blocks in Task.await until the matching listener calls
 * wake(), so stopping, starting the track and starting gathering happen in that order. The
 * service's own listener callbacks turn result codes into Status values through updateStatus.
 */
package com.belsator.ydb.track;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.TrackParam;
import com.belsator.ydb.MainActivity;
import com.belsator.ydb.R;
import com.belsator.ydb.TransportHeadlessJsTaskService;

/**
 * Clients only start it with intents, since onBind returns null. Track and gather states are kept
 * apart, and gather is only acted on once the track has STARTED.
 */
public class TrackService extends Service implements OnTrackLifecycleListener {
  public static final String ACTION_STOP = "STOP";

  public static final String ACTION_START_GATHER = "START_GATHER";

  /**
   * Extra keys read by StartTask to build the TrackParam and the client's location mode and
   * intervals.
   */
  public static final String EXTRA_SERVICE_ID = "SERVICE_ID";

  public static final String EXTRA_TERMINAL_ID = "TERMINAL_ID";

  public static final String EXTRA_TRACK_ID = "TRACK_ID";

  public static final String EXTRA_LOCATION_MODE = "LOCATION_MODE";

  public static final String EXTRA_GATHER_INTERVAL = "GATHER_INTERVAL";

  public static final String EXTRA_PACK_INTERVAL = "PACK_INTERVAL";

  /**
   * Broadcast action sent on every status change, carrying both Status names as strings under the
   * two keys below.
   */
  public static final String ACTION_TRACK_STATUS = "com.belsator.ydb.TRACK_STATUS";

  public static final String EXTRA_TRACK_STATUS = "TRACK_STATUS";

  public static final String EXTRA_GATHER_STATUS = "GATHER_STATUS";

  private static final String TAG = TrackService.class.getName();

  /**
   * The same id is passed to every startForeground call, so each status update replaces the one
   * notification.
   */
  private static final int NOTIFICATION_ID = 789172;

  private static final String CHANNEL_ID_TRACK_SERVICE = "track-service";

  /**
   * Works out to 300,000 ms, the longest a running StartTask sleeps before it starts track and
   * gather again.
   */
  private static final long START_GUARD_INTERVAL = 5 * 60_000;

  /**
   * Static, so the channel is created at most once per process, however often the service is
   * recreated.
   */
  private static boolean channelCreated = false;

  /**
   * Monitor for the StartTask guard sleep. New commands and both stop callbacks notify it to end
   * that sleep early.
   */
  private final Object taskBlocker = new Object();

  private AMapTrackClient trackClient;

  private TrackParam trackParam;

  private Handler taskHandler;

  private Looper taskLooper;

  private Handler mainHandler;

  private BroadcastReceiver receiver;

  private PowerManager.WakeLock wakeLock;

  private NotificationCompat.Builder notificationBuilder;

  /**
   * Only changed through updateStatus. The notification text and the StartTask checks both read
   * these two fields.
   */
  private Status trackStatus = Status.STOPPED;

  private Status gatherStatus = Status.STOPPED;

  /**
   * startId of the newest accepted START_GATHER or STOP command. A task whose own id differs is
   * stale. onDestroy sets it to 0.
   */
  private int latestStartId;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // If the constructor throws, trackClient stays null and every later command falls through to
      // EmptyTask.
      trackClient = new AMapTrackClient(this);
    } catch (Exception exp) {
      //noinspection CallToPrintStackTrace
      exp.printStackTrace();
    }
    /* 初始化工作 */

    HandlerThread handlerThread = new HandlerThread("track-service-handler");
    // All tasks run one at a time on this thread's looper. Blocking in them never stalls the main
    // thread, which the client calls are posted to.
    handlerThread.start();
    taskLooper = handlerThread.getLooper();
    taskHandler = new Handler(taskLooper);
    mainHandler = new Handler(Looper.getMainLooper());
    IntentFilter filter;
    filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // Screen on, off and user present events drive the wake lock handling in Receiver.
    ContextCompat.registerReceiver(this, (receiver = new Receiver()), filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      initNotificationChannel();
    }

    // Enters the foreground right away with the STOPPED text, before any command has been handled.
    updateForegroundNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent can arrive on a system restart. It leads to the EmptyTask path below.
    String action = intent == null ? null : intent.getAction();
    // Without a client or fine location permission, no command is acted on and the service only
    // stops itself for this startId.
    if (trackClient != null && isPermissionGranted()) {
      if (ACTION_START_GATHER.equals(action)) {
        /* 开启轨迹和采集，如果已存在轨迹或采集则先停止再开启 */

        taskHandler.removeCallbacksAndMessages(null);
        // The queue is cleared first, so only this task can run next. Posting before updating
        // latestStartId and notifying means a StartTask woken from its sleep already sees itself
        // as stale.
        taskHandler.post(new StartTask(startId, intent));
        /* 设置当前任务有效 */
        latestStartId = startId;
        /* 释放等待锁 */
        taskUnblock();

        // If the process is killed, the system redelivers this intent so tracking resumes with the
        // same parameters.
        return START_REDELIVER_INTENT;
      } else if (ACTION_STOP.equals(action)) {
        /* 停止轨迹和采集 */
        taskHandler.removeCallbacksAndMessages(null);
        taskHandler.post(new StopTask(startId));
        /* 设置当前任务有效 */
        latestStartId = startId;
        /* 释放等待锁 */
        taskUnblock();

        // A stop need not be repeated after a kill, because onDestroy already stops the track.
        return START_NOT_STICKY;
      }
    }
    // stopSelf(startId) only ends the service when no newer command has arrived, so an unknown
    // action does not cut short running work.
    taskHandler.post(new EmptyTask(startId));
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(receiver);
    boolean trackRunning = trackStatus != Status.STOPPED;
    updateStatus(Status.STOPPED, Status.STOPPED);
    // Quitting drops tasks still queued; the interrupt ends a task blocked in await() or
    // taskBlock().
    taskLooper.quit();
    taskLooper.getThread().interrupt();
    // No start id is 0: a StartTask that the stop below wakes ends instead of starting again.
    latestStartId = 0;
    if (trackRunning) {
      trackClient.stopTrack(trackParam, null);
    }
    // The lock is not reference counted, so one release frees it however many acquires happened.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    super.onDestroy();
  }

  private boolean isPermissionGranted() {
    // Only fine location is checked. The same check picks the foreground service type on newer
    // platforms.
    return PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PermissionChecker.PERMISSION_GRANTED;
  }

  private void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
    // If the track is already STARTED, as on a guard restart, the status is left alone, so the
    // notification does not flash to "starting".
    if (trackStatus != Status.STARTED) {
      updateStatus(Status.STARTING, null);
    }
    trackParam = param;
    // A null listener means the service itself gets the callbacks. Tasks always pass their own
    // waking listener.
    OnTrackLifecycleListener actualListener = listener == null ? this : new SimpleTrackListener(this, listener);
    // Setting the listener and starting run together on the main thread, so the listener is in
    // place before the call it belongs to.
    mainHandler.post(() -> {
      trackClient.setOnTrackListener(actualListener);
      trackClient.startTrack(param, actualListener);
    });
  }

  private void startGather(OnTrackLifecycleListener listener) {
    if (gatherStatus != Status.STARTED) {
      updateStatus(null, Status.STARTING);
    }
    OnTrackLifecycleListener actualListener = listener == null ? this : new SimpleTrackListener(this, listener);
    mainHandler.post(() -> {
      trackClient.setOnTrackListener(actualListener);
      trackClient.startGather(actualListener);
    });
  }

  private void stopTrack(OnTrackLifecycleListener listener) {
    // Unlike the start methods, this always marks STOPPING, even if the track is already stopped.
    updateStatus(Status.STOPPING, null);
    OnTrackLifecycleListener actualListener = listener == null ? this : new SimpleTrackListener(this, listener);
    mainHandler.post(() -> {
      trackClient.setOnTrackListener(actualListener);
      trackClient.stopTrack(trackParam, actualListener);
    });
  }

  private void taskBlock(long millisecond) throws InterruptedException {
    synchronized (taskBlocker) {
      // A timed wait that returns early on notifyAll from taskUnblock. Interrupting the thread, as
      // onDestroy does, throws InterruptedException out of it.
      taskBlocker.wait(millisecond);
    }
  }

  private void taskUnblock() {
    synchronized (taskBlocker) {
      taskBlocker.notifyAll();
    }
  }

  private void sendStatusBroadcast() {
    Intent intent = new Intent(ACTION_TRACK_STATUS);
    intent.putExtra(EXTRA_TRACK_STATUS, trackStatus.name());
    intent.putExtra(EXTRA_GATHER_STATUS, gatherStatus.name());
    sendBroadcast(intent);
  }

  private void updateStatus(Status track, Status gather) {
    // A null argument leaves that state as it is. The notification and broadcast are only redone
    // when at least one value really changed, so repeated callbacks cause no extra broadcasts.
    boolean changed = false;
    if (track != null && trackStatus != track) {
      changed = true;
      trackStatus = track;
    }
    if (gather != null && gatherStatus != gather) {
      changed = true;
      gatherStatus = gather;
    }
    if (!changed) {
      return;
    }
    Log.d(TAG, "status track:" + trackStatus + " gather:" + gatherStatus);
    updateForegroundNotification();
    sendStatusBroadcast();
  }

  private void updateForegroundNotification() {
    if (notificationBuilder == null) {
      // Built once and reused, and only the content text changes afterwards. Tapping it brings
      // MainActivity back without stacking a new copy, and the close action sends the intent from
      // TransportHeadlessJsTaskService.
      notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID_TRACK_SERVICE);
      Intent backIntent = new Intent(this, MainActivity.class);
      backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Intent closeIntent = TransportHeadlessJsTaskService.obtainCloseTrackIntent(this);
      notificationBuilder.setContentIntent(PendingIntent
              .getActivity(this, 0, backIntent, PendingIntent.FLAG_IMMUTABLE))
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle("轨迹记录")
          .addAction(R.drawable.ic_close, "close",
              PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE));
    }
    // Track state wins over gather state. For example, track STARTING with gather STOPPED shows
    // the track "starting" text, and gather text only shows once the track is STARTED.
    if (trackStatus == Status.STOPPED) {
      notificationBuilder.setContentText("轨迹同步未开启");
    } else if (trackStatus == Status.ERROR) {
      notificationBuilder.setContentText("轨迹同步异常");
    } else if (trackStatus == Status.STARTING) {
      notificationBuilder.setContentText("正在开启轨迹同步...");
    } else if (trackStatus == Status.STOPPING) {
      notificationBuilder.setContentText("正在关闭轨迹同步...");
    } else if (gatherStatus == Status.STOPPED) {
      notificationBuilder.setContentText("轨迹采集未开启");
    } else if (gatherStatus == Status.ERROR) {
      notificationBuilder.setContentText("轨迹采集异常");
    } else if (gatherStatus == Status.STARTING) {
      notificationBuilder.setContentText("正在开启轨迹采集..."); // 此时track一定是STARTED
    } else if (gatherStatus == Status.STOPPING) {
      notificationBuilder.setContentText("正在关闭轨迹采集..."); // 此时track一定是STARTED
    } else { // trackStatus == gatherStatus == STARTED
      notificationBuilder.setContentText("轨迹记录中"); // TODO 填入距离和点数
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // On Android 14 and up, a location type without the permission would be refused, so the
      // short service type is used instead.
      startForeground(NOTIFICATION_ID, notificationBuilder.build(),
          isPermissionGranted() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
              : ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notificationBuilder.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }
  }

  private void initNotificationChannel() {
    // The channel id must exist before the first notification is posted on Android 8 and up, which
    // is why onCreate calls this first.
    if (channelCreated) {
      return;
    }
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID_TRACK_SERVICE,
        getString(R.string.notification_channel_track), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(getString(R.string.notification_channel_track_desc));
    // If the manager is missing, the flag stays false and the next onCreate tries again.
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(channel);
      channelCreated = true;
    }
  }

  @Override
  public void onBindServiceCallback(int status, String message) {
    Log.d(TAG, "onBindServiceCallback code:" + status + " msg:" + message);
  }

  @Override
  public void onStartGatherCallback(int code, String msg) {
    Log.d(TAG, "onStartGatherCallback code:" + code + " msg:" + msg);
    // Only the two listed codes count as a started gather. Any other code marks gather ERROR,
    // which makes a waiting StartTask give up.
    if (code == 2010 || code == 2009) {
      updateStatus(null, Status.STARTED);
    } else {
      updateStatus(null, Status.ERROR);
    }
  }

  @Override
  public void onStartTrackCallback(int code, String msg) {
    Log.d(TAG, "onStartTrackCallback code:" + code + " msg:" + msg);
    // Any code outside the three listed ones leaves the track in ERROR, and StartTask then stops
    // without gathering.
    if (code == 2005 || code == 2006 || code == 2007) {
      updateStatus(Status.STARTED, null);
    } else {
      updateStatus(Status.ERROR, null);
    }
  }

  @Override
  public void onStopGatherCallback(int code, String msg) {
    Log.d(TAG, "onStopGatherCallback code:" + code + " msg:" + msg);
    if (code == 2014 || code == 2011) {
      updateStatus(null, Status.STOPPED);
    } else {
      updateStatus(null, Status.ERROR);
    }
    // Also ends a StartTask guard sleep. If that task is still the latest, its loop starts track
    // and gather again at once.
    taskUnblock();
  }

  @Override
  public void onStopTrackCallback(int code, String msg) {
    Log.d(TAG, "onStopTrackCallback code:" + code + " msg:" + msg);
    // Code 2011 also counts as a stopped gather above.
    if (code == 2013 || code == 2012 || code == 2011) {
      updateStatus(Status.STOPPED, null);
    } else {
      updateStatus(Status.ERROR, null);
    }
    taskUnblock();
  }

  /**
   * Base for the queued work. It lets a task run a step and then sleep on its own monitor until a
   * listener callback calls wake().
   */
  private abstract static class Task implements Runnable {
    /**
     * Guards against a wake() that arrives before await reaches wait(). In that case the wait is
     * skipped.
     */
    private boolean pending = false;

    int startId;

    Task(int startId) { this.startId = startId; }

    /* 执行任务并等待wake()被调用 */
    synchronized void await(Runnable task) throws InterruptedException {
      // The monitor is held while the step runs, so wake() on another thread cannot slip in
      // between setting the flag and calling wait(). wait() releases the monitor so wake can get
      // in.
      pending = true;
      task.run();
      if (pending) {
        wait();
      }
    }

    synchronized void wake() {
      pending = false;
      notifyAll();
    }
  }

  private class EmptyTask extends Task {
    EmptyTask(int startId) {
      super(startId);
    }

    @Override
    public void run() {
      // Lets the service end once this is the newest command. If a later start is running, its id
      // keeps the service alive.
      stopSelf(startId);
    }
  }

  private class StartTask extends Task {
    Intent intent;

    StartTask(int startId, Intent intent) {
      super(startId);
      this.intent = intent;
    }

    @Override
    public void run() {
      try {
        /* 停止已存在的轨迹和采集，并等待回调结果 */
        if (trackStatus != Status.STOPPED) {
          // A track that is running or in error is stopped first, and the task waits for its stop
          // callback before the new one starts.
          await(() -> stopTrack(new SimpleTrackListener() {
            @Override
            public void onStopTrackCallback(int code, String msg) { wake(); }
          }));
        }

        /* 启动轨迹 */
        long serviceId = intent.getLongExtra(EXTRA_SERVICE_ID, 0);
        // Missing ids fall back to 0. A track id is only set when the extra is present, so an
        // absent one is not sent as 0.
        long terminalId = intent.getLongExtra(EXTRA_TERMINAL_ID, 0);
        TrackParam param = new TrackParam(serviceId, terminalId);
        if (intent.hasExtra(EXTRA_TRACK_ID)) {
          param.setTrackId(intent.getLongExtra(EXTRA_TRACK_ID, 0));
        }
        // Location mode defaults to 1. Gather interval defaults to 10, and pack interval to five
        // times the gather interval: gather 10 gives pack 50, and gather 6 gives 30.
        trackClient.setLocationMode(intent.getIntExtra(EXTRA_LOCATION_MODE, 1));
        int gatherInterval = intent.getIntExtra(EXTRA_GATHER_INTERVAL, 10);
        int packInterval = intent.getIntExtra(EXTRA_PACK_INTERVAL, gatherInterval * 5);
        trackClient.setInterval(gatherInterval, packInterval); // TODO 考虑raw mode
        // Each pass starts the track, then gathering, then sleeps up to START_GUARD_INTERVAL. A
        // failed step returns. A newer command makes valid() false, which skips the sleep or ends
        // the loop after it.
        do {
          await(() -> startTrack(param, new SimpleTrackListener() {
            @Override
            public void onStartTrackCallback(int code, String msg) { wake(); }
          }));
          // The listener only wakes the task. The decision rests on the status the service's own
          // callback set.
          if (trackStatus != Status.STARTED) {
            return; // startTrack失败，取消后续操作
          }

          /* 启动采集 */
          await(() -> startGather(new SimpleTrackListener() {
            @Override
            public void onStartGatherCallback(int code, String msg) { wake(); }
          }));
          if (gatherStatus != Status.STARTED) {
            return; // startGather失败，取消后续操作
          }

          // TODO background mode增加心跳包
          // 需要等待其他任务打断并将startId置无效值，让旧的长周期任务结束
          if (valid()) {
            /* 每隔5min重新开始一次轨迹，直到有新的任务使当前任务失效 */
            taskBlock(START_GUARD_INTERVAL);
          }
        } while (valid());
      } catch (InterruptedException ignore) {
      } catch (Exception exp) {
        //noinspection CallToPrintStackTrace
        exp.printStackTrace();
      } finally {
        // Runs on return, interrupt or error alike. Once a newer command exists, this stale id
        // does not stop the service.
        stopSelf(startId);
      }
    }

    private boolean valid() {
      // Compared with the field the main thread writes in onStartCommand and that onDestroy
      // clears.
      return startId == latestStartId;
    }
  }

  private class StopTask extends Task {
    StopTask(int startId) {
      super(startId);
    }

    @Override
    public void run() {
      try {
        // Waits for the stop callback so the service is not stopped before the client reports the
        // track stopped.
        await(() -> stopTrack(new SimpleTrackListener() {
          @Override
          public void onStopTrackCallback(int code, String msg) { wake(); }
        }));
      } catch (InterruptedException ignore) {
      } finally {
        stopSelf(startId);
      }
    }
  }

  private class Receiver extends BroadcastReceiver {
    @SuppressLint("WakelockTimeout")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        // One partial wake lock is kept while the screen is off, so the CPU keeps running. It is
        // held with no timeout until the screen comes on or onDestroy.
        if (wakeLock == null || !wakeLock.isHeld()) {
          /* TODO hang, maybe require manifest permission-WAKE_LOCK */
          PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
          // Not reference counted, so a single release in either place frees it.
          wakeLock.setReferenceCounted(false);
          wakeLock.acquire();
        }
      } else if (Intent.ACTION_SCREEN_ON.equals(action) ||
          Intent.ACTION_USER_PRESENT.equals(action)) {
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
        }
      }
    }
  }
}
