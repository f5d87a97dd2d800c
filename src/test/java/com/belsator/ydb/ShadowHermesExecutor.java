package com.belsator.ydb;

import com.facebook.hermes.reactexecutor.HermesExecutor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hermes "is there": building the instance manager in Activity.onCreate loads it; the JS engine then
 * fails first on React Native's background thread. Registered for every test.
 */
@Implements(HermesExecutor.class)
public class ShadowHermesExecutor {
    @Implementation
    protected static void loadLibrary() {
    }
}
