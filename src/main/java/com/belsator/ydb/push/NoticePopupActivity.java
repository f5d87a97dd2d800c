package com.belsator.ydb.push;

import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.belsator.ydb.MainActivity;

import java.util.Map;

/**
 * Opened by the push SDK when its system notification is tapped. It turns the callback's title,
 * summary and extras into a Notice, starts MainActivity with the Notice injected, broadcasts the
 * opened event, then finishes itself.
 */
public class NoticePopupActivity extends AndroidPopupActivity {

    private static final String TAG = NoticePopupActivity.class.getSimpleName();

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extras) {
        Log.i(TAG, "Receive popup notification, title: " + title + ", content: " + summary + ", extraMap: " + extras);
        Notice notice = new Notice.Builder(title, summary).putAll(extras).build();

        // 1.将消息载体注入启动意图
        Intent launchIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top, which then receives this intent through
        // onNewIntent instead of being recreated.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notice.inject(launchIntent);
        // 2.启动主应用
        startActivity(launchIntent);

        // 3.广播消息
        PushNotificationModule.sendNoticeBroadcast(this, PushNotificationModule.ACTION_ON_NOTIFICATION_OPENED, notice);

        // 4.防止残留
        finish();
    }
}
