/*
 * Checks that ConfigUtils reads BuildConfig fields by name, that ContextUtils reads the manifest
 * meta-data values, and that ContextUtils.getCacheDir picks the cache directory with more free
 * space.
 */
package com.belsator.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configValuesAreBuildConfigFieldsByName() {
        assertEquals("1.0.0", ConfigUtils.<String>getConfigValue("VERSION_NAME"));
        assertEquals(Integer.valueOf(1), ConfigUtils.<Integer>getConfigValue("VERSION_CODE"));
        // An unknown field name gives null rather than throwing.
        assertNull(ConfigUtils.getConfigValue("NO_SUCH_FIELD"));
    }

    @Test
    public void metaDataComesFromTheManifest() {
        // The app key is read as an Integer, while the other three meta-data values are read as
        // strings.
        assertEquals(Integer.valueOf(10000000), ContextUtils.getAliAppKey(app));
        assertEquals("wx0000000000000000", ContextUtils.getWeChatAppId(app));
        assertEquals("id=0000000000000000", ContextUtils.getXiaoMiAppId(app));
        assertEquals("id=0000000000000", ContextUtils.getXiaoMiAppKey(app));
    }

    @Test
    public void cacheDirIsTheOneWithMoreRoom() throws IOException {
        java.io.File dir = ContextUtils.getCacheDir(app);
        // `other` is whichever directory was not chosen. The external cache directory may be null,
        // and then any choice passes.
        java.io.File other = dir.equals(app.getCacheDir()) ? app.getExternalCacheDir() : app.getCacheDir();
        assertEquals(true, other == null || dir.getFreeSpace() >= other.getFreeSpace());
    }
}
