/*
 * Bridges two Alipay SDK payment flows to JavaScript as the "Alipay" module, and each flow settles
 * its promise with a map of string values. pay runs the SDK's synchronous payV2 on a thread of its
 * own. payInterceptorWithUrl returns at once and resolves later from the SDK callback.
 */
package com.belsator.ydb.alipay;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import javax.annotation.Nonnull;

public class AlipayModule extends ReactContextBaseJavaModule {

    public AlipayModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "Alipay";
    }

    @ReactMethod
    public void pay(String orderInfo, Promise promise) {
        new Thread(() -> {
            try {
                PayTask payTask = new PayTask(getCurrentActivity());
                Map<String, String> result = payTask.payV2(orderInfo, true);
                WritableMap map = Arguments.createMap();
                // Every key and value of the SDK result is copied across as a string, so
                // JavaScript sees exactly the keys the SDK returned.
                for (String s : result.keySet()) {
                    map.putString(s, result.get(s));
                }
                promise.resolve(map);
            } catch (Exception e) {
                promise.reject(e);
            }
        }).start();
    }

    @ReactMethod
    public void payInterceptorWithUrl(String url, Promise promise) {
        PayTask payTask = new PayTask(getCurrentActivity());
        boolean result = payTask.payInterceptorWithUrl(url, true, (H5PayResultModel h5PayResultModel) -> {
            WritableMap map = Arguments.createMap();
            map.putString("resultCode", h5PayResultModel.getResultCode());
            map.putString("returnUrl", h5PayResultModel.getReturnUrl());
            promise.resolve(map);
        });
        // When the SDK returns false, the promise is rejected here with code "-1". When it returns
        // true, the promise is left for the callback to resolve.
        if (!result) {
            promise.reject("-1", "Invalid alipay url");
        }
    }
}
