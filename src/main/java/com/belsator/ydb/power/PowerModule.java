/*
 * Lets JavaScript ask to exempt the app from battery optimizations, resolving the promise with
 * whether the exemption is in effect. If it already is, the promise resolves true at once.
 * Otherwise the system exemption request screen is opened for this package, and a one-shot
 * activity listener, matched on a request code from ConstantsUtils, re-checks the status when that
 * screen returns.
 */
package com.belsator.ydb.power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belsator.ydb.utils.ConstantsUtils;

import javax.annotation.Nonnull;

public class PowerModule extends ReactContextBaseJavaModule {
    public PowerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "Power";
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        final ReactContext context = getReactApplicationContext();
        final String packageName = context.getPackageName();

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            final int thisRequestCode = ConstantsUtils.getMainActivityRequestCode();

            intent.setData(Uri.parse("package:" + packageName));
            // The listener is added before the activity starts, so the result cannot arrive
            // unobserved.
            context.addActivityEventListener(new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    if (thisRequestCode == requestCode) {
                        // Removing itself first keeps the listener from resolving the same promise
                        // again on later results with this code.
                        context.removeActivityEventListener(this);
                        // The result code is not consulted; the status is queried again instead,
                        // so dismissing the screen resolves false.
                        promise.resolve(powerManager.isIgnoringBatteryOptimizations(packageName));
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {
                }
            });
            context.startActivityForResult(intent, thisRequestCode, null);
        } else {
            promise.resolve(true);
        }
    }
}
