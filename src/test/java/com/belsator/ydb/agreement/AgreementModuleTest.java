/*
 * Tests AgreementModule's stored status two ways: through a module built as the bridge would build
 * it, and through its static API on the Robolectric application. It also tests the once-signed
 * callback. That callback fires on the first change to signed, but not on expired or on signing
 * again, and it fires at once when registered while the status is already signed.
 */
package com.belsator.ydb.agreement;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.belsator.ydb.ReactTestSupport;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreementModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setStatusPersistsWhatGetStatusReads() {
        AgreementModule module = ReactTestSupport.module(
                ReactTestSupport.reactContext(app, new ReactTestSupport.Events()), "Agreement");
        // Each Robolectric test starts with fresh application state, so nothing has been signed
        // yet.
        assertEquals(AgreementModule.AGREEMENT_STATUS_UNSIGNED, AgreementModule.getStatus(app));
        // Goes through the JS-facing constant to check that it equals AGREEMENT_STATUS_SIGNED.
        module.setStatus((Integer) module.getConstants().get("STATUS_SIGNED"));
        assertEquals(AgreementModule.AGREEMENT_STATUS_SIGNED, AgreementModule.getStatus(app));
    }

    @Test
    public void onceSignedRunsOnTheFirstSigningOnlyOrAtOnce() {
        AtomicInteger runs = new AtomicInteger();
        AgreementModule.onOnceAgreementSigned(app, runs::incrementAndGet);
        AgreementModule.setStatus(app, AgreementModule.AGREEMENT_STATUS_EXPIRED);
        // Expired is not signed, so the callback has not run.
        assertEquals(0, runs.get());
        AgreementModule.setStatus(app, AgreementModule.AGREEMENT_STATUS_SIGNED);
        AgreementModule.setStatus(app, AgreementModule.AGREEMENT_STATUS_UNSIGNED);
        AgreementModule.setStatus(app, AgreementModule.AGREEMENT_STATUS_SIGNED);
        // The first signing ran it once. Going back to unsigned and signing again did not run it a
        // second time.
        assertEquals(1, runs.get());

        AgreementModule.onOnceAgreementSigned(app, runs::incrementAndGet);
        // Registering while already signed runs the new callback at once, bringing the count from
        // 1 to 2.
        assertEquals(2, runs.get());
    }
}
