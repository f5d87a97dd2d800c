/*
 * A Promise double for tests. Its single answer, from resolve or any reject overload, is stored in
 * public fields and counts a one-shot latch down. await can therefore block for answers given on
 * other threads, and a second answer fails the test.
 */
package com.belsator.ydb;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what a native module did with its Promise; a second answer is a fault. */
public class TestPromise implements Promise {
    /**
     * True only after resolve. A rejection leaves it false and shows in the reject fields instead.
     */
    public boolean resolved;
    /**
     * Can be null even when resolved, so check resolved rather than value.
     */
    public Object value;
    public String rejectCode;
    public String rejectMessage;
    public Throwable rejectThrowable;
    public WritableMap rejectUserInfo;
    /**
     * Count 1 means unanswered and 0 means answered. Both answer paths check it.
     */
    private final CountDownLatch settled = new CountDownLatch(1);

    /** Waits for a module that answers from another thread. */
    public TestPromise await() throws InterruptedException {
        // Gives up after 10 seconds with an AssertionError. Returns this, so a test can write
        // promise.await().value.
        if (!settled.await(10, TimeUnit.SECONDS)) throw new AssertionError("promise never settled");
        return this;
    }

    @Override
    public void resolve(Object value) {
        if (settled.getCount() == 0) throw new AssertionError("promise answered twice");
        // Fields are set before countDown, so a thread returning from await sees them: the latch
        // orders these writes before its return.
        this.resolved = true;
        this.value = value;
        settled.countDown();
    }
    /**
     * Every overload funnels into the four-argument form, with the parts it lacks passed as null.
     */
    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
    @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String message) { reject(null, message, null, null); }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        if (settled.getCount() == 0) throw new AssertionError("promise answered twice");
        this.rejectCode = code;
        // Without a message, the throwable's message is used, so reject("E", new
        // IOException("disk")) leaves rejectMessage as "disk".
        this.rejectMessage = message != null ? message : throwable != null ? throwable.getMessage() : null;
        this.rejectThrowable = throwable;
        this.rejectUserInfo = userInfo;
        settled.countDown();
    }
}
