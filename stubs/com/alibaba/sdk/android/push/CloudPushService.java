// Stand-in for the Aliyun push SDK (not served by any registry here): a plain push channel on this
// device. register gives the install a device id, kept in the app's preferences; the account and
// the channel's state are kept while the process lives. No message arrives from a server.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class CloudPushService {
    private static final String PREFERENCES = "alibaba.push.channel";
    private static final String KEY_DEVICE_ID = "deviceId";

    private String deviceId;
    private String account;
    private boolean channelOn = true;

    public void register(Context context, CommonCallback callback) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        deviceId = id;
        callback.onSuccess(id);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (registered(callback)) {
            if (TextUtils.isEmpty(account)) {
                callback.onFailed("ACCOUNT_EMPTY", "account is empty");
            } else {
                this.account = account;
                callback.onSuccess(account);
            }
        }
    }

    public void unbindAccount(CommonCallback callback) {
        if (registered(callback)) {
            String last = account;
            account = null;
            callback.onSuccess(last);
        }
    }

    public void turnOnPushChannel(CommonCallback callback) {
        setChannel(true, callback);
    }

    public void turnOffPushChannel(CommonCallback callback) {
        setChannel(false, callback);
    }

    private void setChannel(boolean on, CommonCallback callback) {
        if (registered(callback)) {
            channelOn = on;
            callback.onSuccess(on ? "on" : "off");
        }
    }

    private boolean registered(CommonCallback callback) {
        if (deviceId == null) {
            callback.onFailed("NOT_REGISTERED", "register the push channel first");
            return false;
        }
        return true;
    }
}
