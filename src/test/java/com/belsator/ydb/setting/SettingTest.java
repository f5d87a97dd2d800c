/*
 * Checks that the SettingAndroid module's clear deletes the external downloads directory, the
 * external cache directory and the internal cache directory outright. It also checks that the
 * VersionAndroid module then reports that no update has started. An update is started first so
 * there is a recorded download for clear to forget.
 */
package com.belsator.ydb.setting;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.belsator.ydb.version.Version;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Test
    public void clearEmptiesTheDownloadAndCacheDirsAndForgetsTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = ReactTestSupport.reactContext(app, new ReactTestSupport.Events());
        Version version = ReactTestSupport.module(context, "VersionAndroid");
        JavaOnlyMap info = JavaOnlyMap.of("versionCode", 5, "fileId", 2.0, "fileName", "ydb.apk", "createTime", 1.0);
        // This update records a download for the given info. After clear, getStatus with the same
        // info must report start false.
        version.update(info, "http://localhost/ydb.apk", new TestPromise());
        File[] dirs = {app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), app.getExternalCacheDir(), app.getCacheDir()};
        // Each directory gets a nested sub/file, so clear has to delete recursively. createNewFile
        // returning true shows the file did not exist beforehand.
        for (File dir : dirs) {
            new File(dir, "sub").mkdirs();
            assertTrue(new File(dir, "sub/file").createNewFile());
        }

        TestPromise cleared = new TestPromise();
        ((Setting) ReactTestSupport.module(context, "SettingAndroid")).clear(cleared);
        assertTrue(cleared.resolved);
        for (File dir : dirs) {
            // The directories themselves must be gone, not just emptied.
            assertFalse(dir.exists());
        }
        TestPromise status = new TestPromise();
        version.getStatus(info, status);
        assertFalse(((ReadableMap) status.value).getBoolean("start"));
    }
}
