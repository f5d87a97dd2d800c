package com.belsator.ydb;

import android.content.Context;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SoLoader on the JVM. The real SoLoader.init(context, ...) throws under Robolectric
 * (NullPointerException in ApplicationSoSource: ApplicationInfo.nativeLibraryDir is null), and a React
 * Native app's Application.onCreate calls it: here init does nothing. loadLibrary fails as it does on a
 * plain JVM ("no NAME in java.library.path"). It must fail: Robolectric makes System.loadLibrary a no-op in
 * the classes it instruments (a shadowed class is one), and a load that "succeeds" lets
 * ReactBridge.staticInit mark the bridge initialized, after which every ReactMarker.logMarker calls a native
 * method. Registered for every test in robolectric.properties.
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
