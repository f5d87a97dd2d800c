package com.belsator.ydb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.rules.ExternalResource;

/** React Native's "create_react_context" thread dies on the JVM at its first native call: this rule records what of, and waits for it. */
public class ReactContextThread extends ExternalResource {
    public static final String NAME = "create_react_context";
    private final Map<String, Throwable> uncaught = new ConcurrentHashMap<>();
    private Thread.UncaughtExceptionHandler previous;

    @Override
    protected void before() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            uncaught.put(thread.getName(), error);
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

    /** Waits for the context thread to end; what it died of (a LinkageError: no reactnativejni), or null. */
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
