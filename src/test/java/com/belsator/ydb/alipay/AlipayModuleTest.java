package com.belsator.ydb.alipay;

import static org.junit.Assert.*;

import android.content.ComponentName;
import com.belsator.ydb.ReactContextThread;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real Alipay SDK, with no Alipay app and no network here. */
@RunWith(RobolectricTestRunner.class)
public class AlipayModuleTest {
    @Rule public final ReactContextThread contextThread = new ReactContextThread();
    private final ReactApplicationContext context =
            ReactTestSupport.reactContext(RuntimeEnvironment.getApplication(), new ReactTestSupport.Events());
    private final AlipayModule module = ReactTestSupport.module(context, "Alipay");

    @Test
    public void payResolvesTheSdksAnswerAndAUrlThatIsNoPaymentIsRejected() throws Exception {
        ReactTestSupport.startMainActivity(context, contextThread);
        TestPromise paid = new TestPromise();
        module.pay("app_id=2021000000000000&method=alipay.trade.app.pay&sign=x", paid);
        // answered from another thread: here the SDK refuses a request so soon after the device started
        ReadableMap result = (ReadableMap) paid.await().value;
        assertEquals("5000", result.getString("resultStatus"));
        assertNotNull(result.getString("memo"));

        TestPromise intercepted = new TestPromise();
        module.payInterceptorWithUrl("https://example.com/shop/cart", intercepted);
        assertEquals("-1", intercepted.rejectCode);
        // the SDK's pay page, which the app's manifest declares
        assertNotNull(context.getPackageManager().getActivityInfo(new ComponentName(context, "com.alipay.sdk.app.H5PayActivity"), 0));
    }
}
