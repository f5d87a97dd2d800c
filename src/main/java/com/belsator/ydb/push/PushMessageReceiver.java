package com.belsator.ydb.push;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.Map;

/**
 * Receives what the push channel delivers: messages go to JS through PushNotificationModule,
 * notifications received while the app runs go to NoticeService.
 */
public class PushMessageReceiver extends MessageReceiver {

    @Override
    protected void onMessage(Context context, String title, String content) {
        Notice notice = new Notice.Builder(title, content).build();
        PushNotificationModule.sendNoticeBroadcast(context, PushNotificationModule.ACTION_ON_MESSAGE, notice);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary,
                                               Map<String, String> extraMap, int openType,
                                               String openActivity, String openUrl) {
        NoticeService.enqueueNotificationReceivedInApp(context, title, summary, extraMap, openType,
                openActivity, openUrl);
    }
}
