/*
 * Tests the VersionAndroid module in three parts: constants and the current version from the
 * build, check as an HTTP request to a MockWebServer, and update through DownloadManager, with an
 * install intent once the download completes. update stores the download id in VersionPreferences.
 * The update test reads that id to find the request, and it decides whether a repeated update
 * starts a new download, reports the running one, or goes straight to install.
 */
package com.belsator.ydb.version;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Version module = ReactTestSupport.module(
            ReactTestSupport.reactContext(app, new ReactTestSupport.Events()), "VersionAndroid");
    /**
     * Uses the info map shape that update and getStatus read: version code, file id, file name and
     * creation time.
     */
    static final JavaOnlyMap VERSION_5 = JavaOnlyMap.of("versionCode", 5, "fileId", 2.0, "fileName", "ydb.apk",
            "createTime", 1700000000000.0);

    @Test
    public void constantsAndCurrentComeFromTheManifest() {
        Map<String, Object> constants = module.getConstants();
        assertEquals(1, constants.get("VERSION_CODE"));
        assertEquals("1.0.0", constants.get("VERSION_NAME"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, constants.get("STATUS_SUCCESSFUL"));
        TestPromise current = new TestPromise();
        module.current(current);
        assertEquals(1, ((ReadableMap) current.value).getDouble("versionCode"), 0);
        assertEquals("1.0.0", ((ReadableMap) current.value).getString("versionName"));
    }

    @Test
    public void checkAnswersTheNewestListedFileOrRejectsWithTheReplyCode() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first reply has ReplyCode "0000" and lists two files. The one with the higher
            // FileVersion, 5, is resolved, and keys such as Other are ignored.
            server.enqueue(new MockResponse().setHeader("ReplyCode", "0000").setBody(
                    "[{\"FileId\":1,\"FileVersion\":3,\"FileName\":\"old.apk\"},"
                            + "{\"FileId\":2,\"FileVersion\":5,\"FilePath\":\"/f/2\",\"FileName\":\"ydb.apk\",\"Other\":0}]"));
            // The second reply carries another code, so check rejects with that header value as
            // the code and the body as the message.
            server.enqueue(new MockResponse().setHeader("ReplyCode", "0401").setBody("token expired"));
            TestPromise found = new TestPromise();
            module.check(server.url("/files").toString(), "token-1", found);
            // check answers asynchronously, so await blocks until the promise settles.
            ReadableMap newest = (ReadableMap) found.await().value;
            assertEquals(2, newest.getDouble("id"), 0);
            assertEquals(5, newest.getInt("version"));
            assertEquals("ydb.apk", newest.getString("name"));
            assertEquals("/f/2", newest.getString("path"));
            // The request sends AppCode in its body, and the service name and the given token as
            // headers.
            RecordedRequest request = server.takeRequest();
            assertEquals("AppCode=YDB", request.getBody().readUtf8());
            assertEquals("Inner_QueryAppFiles", request.getHeader("ServiceName"));
            assertEquals("token-1", request.getHeader("SerialNumber"));

            TestPromise refused = new TestPromise();
            module.check(server.url("/files").toString(), "token-1", refused);
            assertEquals("0401", refused.await().rejectCode);
            assertEquals("token expired", refused.rejectMessage);
        }
    }

    @Test
    public void updateDownloadsOnceAndOffersTheFinishedApkForInstall() {
        TestPromise started = new TestPromise();
        // The first update enqueues a download and resolves start true. Its download id is stored
        // in VersionPreferences.
        module.update(VERSION_5, "http://localhost/ydb.apk", started);
        assertTrue(((ReadableMap) started.value).getBoolean("start"));
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long id = new VersionPreferences(app).getLastDownloadId();
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("YDB", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Download/"));

        // While that download is running, a second update enqueues nothing, so the request count
        // stays 1, and it reports the running status instead.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        TestPromise again = new TestPromise();
        module.update(VERSION_5, "http://localhost/ydb.apk", again);
        assertEquals(DownloadManager.STATUS_RUNNING, ((ReadableMap) again.value).getInt("status"));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        TestPromise status = new TestPromise();
        module.getStatus(VERSION_5, status);
        assertTrue(((ReadableMap) status.value).getBoolean("start"));
        assertEquals(DownloadManager.STATUS_RUNNING, ((ReadableMap) status.value).getInt("status"));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the stored id. Its receiver starts an ACTION_VIEW
        // install intent with a file provider URI and read permission.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.belsator.ydb.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/ydb.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Once the download has succeeded, another update goes straight to the install intent with
        // the same URI.
        module.update(VERSION_5, "http://localhost/ydb.apk", new TestPromise());
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
