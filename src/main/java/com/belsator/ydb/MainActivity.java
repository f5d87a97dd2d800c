/*
 * Hosts the JS component "ydb" and ties a badge-sync delegate to the activity's visible lifetime.
 */
package com.belsator.ydb;

import android.os.Bundle;

import com.belsator.ydb.push.BadgeManager;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  private BadgeManager.SyncBadgeDelegate mSyncBadgeDelegate;

  @Override
  protected String getMainComponentName() {
    return "ydb";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The delegate is built here because onStart and onStop, which call it, always come after
    // onCreate.
    mSyncBadgeDelegate = new BadgeManager.SyncBadgeDelegate(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    mSyncBadgeDelegate.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mSyncBadgeDelegate.onStop();
  }
}
