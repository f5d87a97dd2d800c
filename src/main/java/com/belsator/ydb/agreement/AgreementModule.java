/*
 * Stores one agreement status integer in a private SharedPreferences file and exposes it to
 * JavaScript as the "Agreement" native module, along with the three status constants. Native code
 * reads and writes the same value through the static getStatus and setStatus.
 * onOnceAgreementSigned runs a callback either at once or on the first later write that leaves the
 * status SIGNED. The static callback map is shared by every caller in the process.
 */
package com.belsator.ydb.agreement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AgreementModule extends ReactContextBaseJavaModule {
    private static final String AGREEMENT_PREFERENCE_NAME = "com.belsator.ydb.agreement";
    private static final String AGREEMENT_STATUS_PREFERENCE_KEY = "agreement_status";
    public static final int AGREEMENT_STATUS_UNSIGNED = 0;
    public static final int AGREEMENT_STATUS_SIGNED = 1;
    public static final int AGREEMENT_STATUS_EXPIRED = 2;

    /**
     * The map holds each callback as a weak key and its listener as a strong value.
     * SharedPreferences holds registered listeners only weakly, so this entry keeps a pending
     * listener alive until the status is signed.
     */
    private static final Map<Runnable, OnSharedPreferenceChangeListener> onceSignedCallbackMap = new WeakHashMap<>();

    public AgreementModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Agreement";
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("STATUS_UNSIGNED", AGREEMENT_STATUS_UNSIGNED);
        hashMap.put("STATUS_SIGNED", AGREEMENT_STATUS_SIGNED);
        hashMap.put("STATUS_EXPIRED", AGREEMENT_STATUS_EXPIRED);
        return hashMap;
    }

    @ReactMethod
    public void setStatus(int status) {
        setStatus(getReactApplicationContext(), status);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getStatus call right after sees the new value. Any int is stored; there is no range check.
     */
    public static void setStatus(Context context, int status) {
        context.getApplicationContext()
                .getSharedPreferences(AGREEMENT_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(AGREEMENT_STATUS_PREFERENCE_KEY, status)
                .apply();
    }

    /**
     * Returns UNSIGNED (0) when the status has never been written.
     */
    public static int getStatus(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(AGREEMENT_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getInt(AGREEMENT_STATUS_PREFERENCE_KEY, AGREEMENT_STATUS_UNSIGNED);
    }

    /**
     * If the status is already SIGNED, the callback runs synchronously on the caller's thread.
     * Otherwise it waits for a write of the status key whose value is SIGNED; a write of EXPIRED,
     * for example, leaves it waiting.
     */
    public static void onOnceAgreementSigned(Context context, Runnable callback) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(AGREEMENT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences.getInt(AGREEMENT_STATUS_PREFERENCE_KEY, AGREEMENT_STATUS_UNSIGNED)
                == AGREEMENT_STATUS_SIGNED) {
            callback.run();
        } else {
            OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (TextUtils.equals(key, AGREEMENT_STATUS_PREFERENCE_KEY)
                            && sharedPreferences.getInt(AGREEMENT_STATUS_PREFERENCE_KEY, AGREEMENT_STATUS_UNSIGNED)
                            == AGREEMENT_STATUS_SIGNED) {
                        // Unregistering before running the callback means it runs at most once,
                        // even if the status is written again.
                        preferences.unregisterOnSharedPreferenceChangeListener(this);
                        onceSignedCallbackMap.remove(callback);
                        callback.run();
                    }
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(listener);
            onceSignedCallbackMap.put(callback, listener);
        }
    }
}
