package com.belsator.ydb;

import android.content.Context;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SoLoader on the JVM: init (which throws under Robolectric) does nothing; loadLibrary fails as on a plain
 * JVM, as it must, or React Native's bridge would take itself for loaded. Registered for every test.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    static volatile boolean initCalled;

    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader, String[] denyList) {
        initCalled = true;
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return loadLibrary(shortName, 0);
    }

    @Implementation
    protected static boolean loadLibrary(String shortName, int loadFlags) {
        throw new UnsatisfiedLinkError("no " + shortName + " in java.library.path (JVM: no native libraries)");
    }
}
