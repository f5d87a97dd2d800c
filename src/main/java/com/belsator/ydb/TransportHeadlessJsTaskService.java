package com.belsator.ydb;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

/**
 * Hands a request from outside the UI, such as the track notification's close action, to the JS
 * task "Transport".
 */
public class TransportHeadlessJsTaskService extends HeadlessJsTaskService {

  private static final String TASK_KEY = "Transport";
  private static final String EXTRA_ACTION = "action";
  private static final String ACTION_CLOSE_TRACK = "closeTrack";

  public static Intent obtainCloseTrackIntent(Context context) {
    return new Intent(context, TransportHeadlessJsTaskService.class)
        .putExtra(EXTRA_ACTION, ACTION_CLOSE_TRACK);
  }

  @Nullable
  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    if (intent == null || intent.getExtras() == null) {
      return null;
    }
    // allowed in foreground: the notification can be tapped while the app is open
    return new HeadlessJsTaskConfig(TASK_KEY, Arguments.fromBundle(intent.getExtras()), 5000, true);
  }
}
