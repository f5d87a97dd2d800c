/*
 * Tests WeChatModule's pay, webpage share and image share, with WXAPIFactory.createWXAPI
 * statically stubbed to return `wechat`. That IWXAPI records each request and answers through the
 * entry activities. answered copies the last request's transaction into the response, sets it as
 * `answer` and creates the entry activity, whose handleIntent call hands that response to the
 * handler. The promise then settles with the answer's fields, or rejects at once when sendReq
 * reports failure.
 */
package com.belsator.ydb.wxapi;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatModuleTest {
    /**
     * `sent` holds every request passed to sendReq, in order. `answer` is the next response
     * handleIntent delivers, and `installed` is what sendReq returns.
     */
    private final List<BaseReq> sent = new ArrayList<>();
    private BaseResp answer;
    private boolean installed = true;
    /** WeChat's side of IWXAPI (WeChat is not on this machine): takes requests, answers to the entry activities. */
    private final IWXAPI wechat = mock(IWXAPI.class, invocation -> {
        switch (invocation.getMethod().getName()) {
            case "sendReq":
                sent.add(invocation.getArgument(0));
                return installed;
            case "handleIntent":
                ((IWXAPIEventHandler) invocation.getArgument(1)).onResp(answer);
                return true;
            default:
                // Any other method returning boolean answers true, and every remaining method
                // answers null.
                return invocation.getMethod().getReturnType() == boolean.class ? true : null;
        }
    });

    /**
     * Requires at least one sent request, since its transaction is copied into the response. It
     * idles the looper and then waits on the promise.
     */
    private ReadableMap answered(Class<?> entryActivity, BaseResp resp, TestPromise promise) throws Exception {
        answer = resp;
        resp.transaction = sent.get(sent.size() - 1).transaction;
        Robolectric.buildActivity(entryActivity.asSubclass(android.app.Activity.class), new Intent()).create();
        shadowOf(Looper.getMainLooper()).idle();
        return (ReadableMap) promise.await().value;
    }

    @Test
    public void requestsResolveWithWeChatsAnswerOrRejectWhenTheyCannotBeSent() throws Exception {
        // The static stub lasts only inside this try block, so the module is built inside it to
        // get `wechat` from createWXAPI.
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), any(), anyBoolean())).thenReturn(wechat);
            WeChatModule module = ReactTestSupport.module(
                    ReactTestSupport.reactContext(RuntimeEnvironment.getApplication(), new ReactTestSupport.Events()), "WeChat");
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, module.getConstants().get("SCENE_TIME_LINE"));

            TestPromise paid = new TestPromise();
            module.pay(JavaOnlyMap.of("appid", "wx1", "partnerid", "p", "prepayid", "pre-1", "noncestr", "n",
                    "timestamp", "1", "sign", "s"), paid);
            PayResp payResp = new PayResp();
            payResp.returnKey = "key-1";
            // errCode is 0 because the new PayResp is left at its default. returnKey is passed
            // through to the result.
            ReadableMap payResult = answered(WXPayEntryActivity.class, payResp, paid);
            assertEquals(0, payResult.getInt("errCode"));
            assertEquals("key-1", payResult.getString("returnKey"));

            TestPromise shared = new TestPromise();
            module.sendWebpage(JavaOnlyMap.of("url", "https://example.com", "title", "t", "description", "d",
                    "scene", SendMessageToWX.Req.WXSceneSession), shared);
            // Index 1 is the share request, the second sent after the pay request at index 0.
            assertEquals("https://example.com", ((com.tencent.mm.opensdk.modelmsg.WXWebpageObject)
                    ((SendMessageToWX.Req) sent.get(1)).message.mediaObject).webpageUrl);
            SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
            cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answered(WXEntryActivity.class, cancelled, shared).getInt("errCode"));

            // With `installed` false, sendReq returns false, so sendImage rejects with E_SEND_FAIL
            // without waiting for an answer.
            installed = false;
            TestPromise image = new TestPromise();
            module.sendImage(JavaOnlyMap.of("imageData", "aGVsbG8=", "title", "t", "description", "d"), image);
            assertEquals("E_SEND_FAIL", image.rejectCode);
        }
    }
}
