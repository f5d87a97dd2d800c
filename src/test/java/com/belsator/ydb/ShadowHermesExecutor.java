package com.belsator.ydb;

import com.facebook.hermes.reactexecutor.HermesExecutor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hermes "is there": HermesExecutor.loadLibrary() does nothing. A DefaultReactNativeHost with
 * isHermesEnabled = true (the template's BuildConfig.IS_HERMES_ENABLED) calls it on the main thread while
 * it builds the ReactInstanceManager, inside Activity.onCreate; with no libhermes that throws
 * UnsatisfiedLinkError there. With this, the JS engine is first needed on ReactInstanceManager's background
 * thread, where the failure then stays. Registered for every test in robolectric.properties.
 */
@Implements(HermesExecutor.class)
public class ShadowHermesExecutor {
    @Implementation
    protected static void loadLibrary() {
    }
}
