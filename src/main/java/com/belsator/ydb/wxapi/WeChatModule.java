/*
 * Exposes WeChat payment, webpage sharing and image sharing to React Native as promise-returning
 * methods. Each method sends its request through the IWXAPI and, only if sending succeeds, queues
 * a token holding the request, a response builder, a callback and a matcher onto a handler thread.
 * Responses arrive as local broadcasts, built with WXResponseBroadcast, whose extras are posted to
 * the same handler, so responseTokenArray is only read or changed on that thread. There, each
 * pending token of the response's type rebuilds the response from the bundle and checks it against
 * its own request. A token settles its callback and is dropped once it matches or fails.
 * initialize must run before any request method, and onCatalystInstanceDestroy releases the
 * receivers, handler and API.
 */
package com.belsator.ydb.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.belsator.ydb.NormalNativeModuleThread;
import com.belsator.ydb.utils.ContextUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings({"unused", "CanBeFinal"})
public class WeChatModule extends ReactContextBaseJavaModule implements Handler.Callback {
    // Action shared by WXResponseBroadcast and responseReceiver; both ends must use this same
    // string for a response to reach the handler.
    private static final String ACTION_WX_RESPONSE = "ydb.wx.resp";

    // Extra holding the response type, which handleMessage uses to pick the token list in
    // responseTokenArray.
    private static final String EXTRA_TYPE = "__type";

    private static final String EXTRA_TRANSACTION = "__transaction";

    // Error code for rejections issued when api.sendReq returns false.
    private static final String ERROR_SEND_FAIL = "E_SEND_FAIL";

    // Handler message codes: MSG_PUSH_CALLBACK carries a WXResponseToken to register, and
    // MSG_ON_RESPONSE carries a response Bundle to dispatch.
    private static final int MSG_PUSH_CALLBACK = 1;

    private static final int MSG_ON_RESPONSE = 2;

    // Created in initialize and set back to null on destroy; the request methods dereference it
    // without a check.
    private IWXAPI api;

    private BroadcastReceiver wxReceiver;
    private BroadcastReceiver responseReceiver;
    private Handler handler;

    // Pending tokens keyed by BaseReq.getType(); lookup by the response's type works only because
    // a request and its response report the same type number.
    private final SparseArray<List<WXResponseToken<?, ?>>> responseTokenArray = new SparseArray<>();

    public WeChatModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        // React Native registers the module under this name, so JavaScript reaches it as the
        // WeChat native module.
        return "WeChat";
    }

    @Override
    public void initialize() {
        final ReactApplicationContext context = getReactApplicationContext();

        // Response broadcasts go through LocalBroadcastManager, so only intents sent in-process
        // through that manager arrive here.
        responseReceiver = new WXBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WX_RESPONSE);
        LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, filter);

        // One app id is used both to create the API and to register it, and it is captured by
        // wxReceiver below.
        final String appId = ContextUtils.getWeChatAppId(context);
        api = WXAPIFactory.createWXAPI(getReactApplicationContext(), appId, false);
        api.registerApp(appId);

        // Every token push and response dispatch runs on this looper, which keeps
        // responseTokenArray single-threaded.
        handler = new Handler(NormalNativeModuleThread.getLooper(), this);

        // Registers the app id again whenever WeChat broadcasts its refresh action, keeping this
        // app known to WeChat.
        wxReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                api.registerApp(appId);
            }
        };
        ContextCompat.registerReceiver(
                context,
                wxReceiver,
                new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Each resource is null-checked and then cleared, so a second call does nothing.
        final ReactContext context = getReactApplicationContext();

        if (wxReceiver != null) {
            context.unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }

        if (responseReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }

        if (handler != null) {
            // Drops queued pushes and responses that have not run yet.
            handler.removeMessages(MSG_ON_RESPONSE);
            handler.removeMessages(MSG_PUSH_CALLBACK);
            handler = null;
        }

        if (api != null) {
            api.unregisterApp();
            api.detach();
            api = null;
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Scene values are exposed so JavaScript can pass them as the optional scene field of
        // sendWebpage and sendImage.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("SCENE_SESSION", SendMessageToWX.Req.WXSceneSession);
        constants.put("SCENE_TIME_LINE", SendMessageToWX.Req.WXSceneTimeline);
        constants.put("SCENE_FAVORITE", SendMessageToWX.Req.WXSceneFavorite);
        constants.put("SCENE_SPECIFIED", SendMessageToWX.Req.WXSceneSpecifiedContact);
        return constants;
    }

    @ReactMethod
    public void pay(ReadableMap info, final Promise promise) {
        final PayReq req = new PayReq();
        req.appId = info.getString("appid");
        req.partnerId = info.getString("partnerid");
        req.prepayId = info.getString("prepayid");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = info.getString("noncestr");
        req.timeStamp = info.getString("timestamp");
        req.sign = info.getString("sign");

        // Produces, for example, "pay_" followed by the current millisecond count; matched against
        // the response's transaction below.
        req.transaction = buildTransaction("pay");
        // A token is queued only after a successful send; a failed send rejects at once and leaves
        // nothing pending.
        if (api.sendReq(req)) {
            // Pay results add returnKey to the usual errCode and errStr map.
            pushResponseCallback(req, PayResp.class, (e, resp) -> {
                if (e != null) {
                    promise.reject(e);
                    return;
                }
                WritableMap map = createResultMap(resp);
                map.putString("returnKey", resp.returnKey);
                promise.resolve(map);
            }, (payReq, resp) -> {
                if (TextUtils.isEmpty(payReq.transaction) || TextUtils.isEmpty(resp.transaction)) {
                    if (TextUtils.isEmpty(payReq.prepayId) || TextUtils.isEmpty(resp.prepayId)) {
                        return true;
                    }
                    return TextUtils.equals(payReq.prepayId, resp.prepayId);
                }
                return TextUtils.equals(payReq.transaction, resp.transaction);
            });
        } else {
            promise.reject(ERROR_SEND_FAIL, "failed to send pay request");
        }
    }

    @ReactMethod
    public void sendWebpage(ReadableMap data, final Promise promise) {
        String url = data.getString("url");
        String title = data.getString("title");
        String desc = data.getString("description");
        WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = desc;
        // thumbData is optional and Base64-encoded; it is decoded here into raw bytes.
        if (data.hasKey("thumbData")) {
            msg.thumbData = Base64.decode(data.getString("thumbData"), Base64.DEFAULT);
        }

        final String transaction = buildTransaction("webpage");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        // Without a scene key the request keeps the SDK's default scene.
        if (data.hasKey("scene")) {
            req.scene = data.getInt("scene");
        }
        if (api.sendReq(req)) {
            // Uses PromiseCallback and, since no matcher is given, the token's FallbackMatcher.
            pushResponseCallback(req, SendMessageToWX.Resp.class, promise);
        } else {
            promise.reject(ERROR_SEND_FAIL, "failed to send message request");
        }
    }

    @ReactMethod
    public void sendImage(ReadableMap data, Promise promise) {
        String imageData = data.getString("imageData");
        String title = data.getString("title");
        String desc = data.getString("description");
        WXImageObject object = new WXImageObject();
        // imageData is read without a hasKey check and must be a Base64 string.
        object.imageData = Base64.decode(imageData, Base64.DEFAULT);
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = desc;

        final String transaction = buildTransaction("image");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        if (data.hasKey("scene")) {
            req.scene = data.getInt("scene");
        }
        if (api.sendReq(req)) {
            pushResponseCallback(req, SendMessageToWX.Resp.class, promise);
        } else {
            promise.reject(ERROR_SEND_FAIL, "failed to send image request");
        }
    }

    // Two calls of the same type within one millisecond get equal ids, so transaction matching
    // cannot tell them apart.
    private String buildTransaction(final String type) {
        return type + "_" + System.currentTimeMillis();
    }

    // Shared result shape for every resolved promise: the response's errCode and errStr.
    private static WritableMap createResultMap(BaseResp resp) {
        final WritableMap map = Arguments.createMap();
        map.putInt("errCode", resp.errCode);
        map.putString("errStr", resp.errStr);
        return map;
    }

    private <Req extends BaseReq, Res extends BaseResp> void pushResponseCallback(
            Req req, Class<Res> resClass, Promise promise) {
        // A null matcher makes the token fall back to FallbackMatcher.
        pushResponseCallback(req, resClass, PromiseCallback.of(promise), null);
    }

    private <Req extends BaseReq, Res extends BaseResp> void pushResponseCallback(
            Req req, Class<Res> resClass,
            WXResponseCallback<Res> callback, WXResponseMatcher<Req, Res> matcher) {
        try {
            // The response class must have a public no-argument constructor; if it lacks one, the
            // callback gets the exception at once and nothing is queued.
            pushResponseCallback(req, WXResponseClassTransform.of(resClass), callback, matcher);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.onCall(e, null);
        }
    }

    private <Req extends BaseReq, Res extends BaseResp> void pushResponseCallback(
            Req req, WXResponseTransform<Res> resTransform,
            WXResponseCallback<Res> callback, @Nullable WXResponseMatcher<Req, Res> matcher) {
        WXResponseToken<Req, Res> token = new WXResponseToken<>(req, resTransform, callback, matcher);
        // The token is handed to the handler instead of being added here, so the list is only
        // changed on the handler thread.
        handler.obtainMessage(MSG_PUSH_CALLBACK, token).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PUSH_CALLBACK: {
                final WXResponseToken<?, ?> token = (WXResponseToken<?, ?>) msg.obj;
                final int type = token.req.getType();
                // Lists are created lazily on the first token of each request type.
                List<WXResponseToken<?, ?>> list = responseTokenArray.get(type);
                if (list == null) {
                    list = new ArrayList<>();
                    responseTokenArray.put(type, list);
                }
                list.add(token);
                return true;
            }
            case MSG_ON_RESPONSE: {
                final Bundle bundle = (Bundle) msg.obj;
                final int type = bundle.getInt(EXTRA_TYPE);
                final List<WXResponseToken<?, ?>> list = responseTokenArray.get(type);
                // Tokens are tried in registration order; a finished token is removed and i is
                // decremented so the next one is not skipped. One response can settle several
                // tokens, for example every pending share whose request transaction is compared
                // with a response that carries no transaction.
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        WXResponseToken<?, ?> token = list.get(i);
                        if (token.run(bundle)) {
                            list.remove(i);
                            i--;
                        }
                    }
                }
                return true;
            }
        }
        // Unknown codes return false and are left to the Handler's own handling.
        return false;
    }

    // Packs a response into an intent for responseReceiver: the SDK's own bundle fields plus
    // transaction and type extras. It must be sent through LocalBroadcastManager to arrive.
    public static Intent WXResponseBroadcast(BaseResp resp) {
        final Intent intent = new Intent(ACTION_WX_RESPONSE);
        final Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        intent.putExtras(bundle);
        intent.putExtra(EXTRA_TRANSACTION, resp.transaction);
        intent.putExtra(EXTRA_TYPE, resp.getType());
        return intent;
    }

    // Rebuilds a typed response from the broadcast Bundle and may throw; a throw ends the token
    // with an error.
    interface WXResponseTransform<Res extends BaseResp> {
        Res transform(Bundle bundle) throws Exception;
    }

    // Decides whether a rebuilt response belongs to a token's request; returning false keeps the
    // token waiting.
    interface WXResponseMatcher<Req extends BaseReq, Res extends BaseResp> {
        boolean match(Req req, Res res);
    }

    // Called from this class with either an error and a null response, or a null error and a
    // response.
    interface WXResponseCallback<Res extends BaseResp> {
        void onCall(Throwable e, Res resp);
    }

    // Looks up the constructor once, at registration, and then builds a fresh instance for each
    // response, filled by fromBundle.
    private static class WXResponseClassTransform<Res extends BaseResp> implements WXResponseTransform<Res> {
        Constructor<Res> constructor;

        WXResponseClassTransform(Class<Res> clazz) throws NoSuchMethodException {
            this.constructor = clazz.getConstructor();
        }

        @Override
        public Res transform(Bundle bundle) throws IllegalAccessException, InvocationTargetException, InstantiationException {
            Res resp = constructor.newInstance();
            resp.fromBundle(bundle);
            return resp;
        }

        static <Res extends BaseResp> WXResponseClassTransform<Res> of(Class<Res> clazz) throws NoSuchMethodException {
            return new WXResponseClassTransform<>(clazz);
        }
    }

    private static class WXResponseToken<Req extends BaseReq, Res extends BaseResp> {
        /**
         * Compares transactions only when both are non-empty; otherwise any response of the
         * matching type is accepted.
         */
        static final WXResponseMatcher<?, ?> FallbackMatcher = (req, resp) -> {
            if (!TextUtils.isEmpty(req.transaction) && !TextUtils.isEmpty(resp.transaction)) {
                return TextUtils.equals(req.transaction, resp.transaction);
            }
            return true;
        };

        final Req req;
        final WXResponseTransform<Res> resTransform;
        final WXResponseCallback<Res> callback;
        final WXResponseMatcher<Req, Res> matcher;
        /**
         * Once set, run returns true without calling the callback again.
         */
        private boolean finish = false;

        WXResponseToken(Req req, WXResponseTransform<Res> resTransform,
                        WXResponseCallback<Res> callback, @Nullable WXResponseMatcher<Req, Res> matcher) {
            this.req = req;
            this.resTransform = resTransform;
            this.callback = callback;
            // The wildcard fallback is cast to this token's types; it only reads BaseReq and
            // BaseResp fields.
            this.matcher = matcher == null ? (WXResponseMatcher<Req, Res>) FallbackMatcher : matcher;
        }

        boolean run(Bundle bundle) {
            if (finish) return true;
            // Stores and returns whether this call finished the token, which tells handleMessage
            // to remove it.
            return this.finish = innerRun(bundle);
        }

        /**
         * Returns true after a match or any exception, both of which call the callback, and
         * returns false when the response belongs to another request.
         */
        private boolean innerRun(Bundle bundle) {
            try {
                Res resp = resTransform.transform(bundle);
                if (matcher.match(req, resp)) {
                    callback.onCall(null, resp);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onCall(e, null);
                return true;
            }
            return false;
        }
    }

    private static class PromiseCallback <Res extends BaseResp> implements WXResponseCallback<Res> {
        private final Promise promise;

        PromiseCallback(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onCall(Throwable e, BaseResp resp) {
            if (e != null) {
                promise.reject(e);
                return;
            }
            // A delivered response always resolves, whatever its errCode; callers inspect errCode
            // themselves.
            promise.resolve(createResultMap(resp));
        }

        static <Res extends BaseResp> PromiseCallback<Res> of(Promise promise) {
            return new PromiseCallback<>(promise);
        }
    }

    // Receives the local broadcast and forwards its extras to the handler thread for matching.
    private class WXBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.obtainMessage(MSG_ON_RESPONSE, intent.getExtras()).sendToTarget();
        }
    }
}
