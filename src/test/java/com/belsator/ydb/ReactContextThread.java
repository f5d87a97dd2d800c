package com.belsator.ydb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.rules.ExternalResource;

/**
 * ReactInstanceManager.createReactContextInBackground starts a thread named "create_react_context"; on the
 * JVM it dies on the first native call. This rule records what it (or any thread) died of, and waits for it.
 */
public class ReactContextThread extends ExternalResource {
    public static final String NAME = "create_react_context";
    private final Map<String, Throwable> uncaught = new ConcurrentHashMap<>();
    private Thread.UncaughtExceptionHandler previous;

    @Override
    protected void before() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            uncaught.put(thread.getName(), error);
            System.out.println("[" + thread.getName() + "] died: " + error);
            StackTraceElement[] trace = error.getStackTrace();
            for (int i = 0; i < Math.min(8, trace.length); i++) System.out.println("    at " + trace[i]);
        });
    }

    @Override
    protected void after() {
        try {
            await();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Waits for the context thread to end; what it died of, or null. The first time in a Robolectric sandbox
     * it is UnsatisfiedLinkError (no reactnativejni, from CatalystInstanceImpl's static init); after that,
     * in the same sandbox, NoClassDefFoundError (Could not initialize class CatalystInstanceImpl).
     */
    public Throwable await() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (NAME.equals(thread.getName())) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return uncaught.get(NAME);
    }
}
