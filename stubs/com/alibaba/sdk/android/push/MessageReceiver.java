// Stand-in for the Aliyun push SDK (not served by any registry here): turns the push channel's
// delivery intents into calls of the app's receiver. ACTION_MESSAGE carries title and content;
// ACTION_NOTIFICATION carries title, summary, extraMap (a JSON object), openType, openActivity
// and openUrl of a notification that arrived while the app runs.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.action.MESSAGE";
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.action.NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra("title"), intent.getStringExtra("content"));
        } else if (ACTION_NOTIFICATION.equals(intent.getAction())) {
            onNotificationReceivedInApp(context, intent.getStringExtra("title"),
                    intent.getStringExtra("summary"), parseExtras(intent.getStringExtra("extraMap")),
                    intent.getIntExtra("openType", 1), intent.getStringExtra("openActivity"),
                    intent.getStringExtra("openUrl"));
        }
    }

    protected abstract void onMessage(Context context, String title, String content);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    static Map<String, String> parseExtras(String json) {
        Map<String, String> extras = new HashMap<>();
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, object.optString(key));
                }
            } catch (JSONException e) {
                Log.e("MessageReceiver", "extraMap is no JSON object: " + json);
            }
        }
        return extras;
    }
}
