/*
 * The WeChat SDK's API object, built from the app id that ContextUtils reads, parses the launching
 * intent and every later one and calls onReq or onResp back. Each path ends in finish, whether the
 * intent is handled, is a request or carries a response, so the activity never stays on screen.
 */
package com.belsator.ydb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belsator.ydb.utils.ContextUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with its answer to a request; the answer goes on to WeChatModule as a
 * local broadcast and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API must exist before handleIntent, which uses it.
        api = WXAPIFactory.createWXAPI(this, ContextUtils.getWeChatAppId(this), false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // If the SDK does not take the intent, no callback will follow, so the activity closes
        // here.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not acted on. The activity simply closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A local broadcast stays inside this process, where WeChatModule receives it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(WeChatModule.WXResponseBroadcast(resp));
        finish();
    }
}
