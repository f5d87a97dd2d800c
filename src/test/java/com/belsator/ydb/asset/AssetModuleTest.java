/*
 * Exercises the asset module's three calls, getDescriptor, putToTemp and getLocalPath/delete,
 * against real sources: an OkHttp MockWebServer for HTTP, files written into the app's files
 * directory, data URIs, and a mocked content provider. Each call hands its answer to a
 * TestPromise. HTTP and file results are read through await() before asserting. getLocalPath and
 * delete results are read straight from the promise fields, so those calls are expected to answer
 * before they return. The HTTP blocks check how a response maps onto mime, size, data and MD5, and
 * that status codes appear in rejection messages.
 */
package com.belsator.ydb.asset;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.content.ContentProvider;
import android.database.MatrixCursor;
import com.belsator.ydb.ReactTestSupport;
import com.belsator.ydb.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AssetModuleTest {
    /**
     * Shared by the HTTP and file cases, which both hash the same five bytes.
     */
    private static final String HELLO_MD5 = "XUFAKrxLKna5cZ2REBfFkg==";   // base64 of MD5("hello")
    private final Application app = RuntimeEnvironment.getApplication();
    private final AssetModule module = ReactTestSupport.module(
            ReactTestSupport.reactContext(app, new ReactTestSupport.Events()), "Asset");

    /**
     * Builds the smallest source map the module reads, holding only a uri key; the POST case adds
     * method, body and headers to the same kind of map.
     */
    private static JavaOnlyMap source(String uri) {
        return JavaOnlyMap.of("uri", uri);
    }

    private File file(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void describesHttpAndFileSources() throws Exception {
        // try-with-resources shuts the server down when the block ends, after all queued responses
        // have been served.
        try (MockWebServer server = new MockWebServer()) {
            // Content-Type is set explicitly so the mime can be checked against the header; the
            // five-byte body "hello" gives size and length 5.
            server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"));
            TestPromise http = new TestPromise();
            module.getDescriptor(source(server.url("/a.png").toString()),
                    JavaOnlyMap.of("includeData", true, "includeMD5", true), http);
            ReadableMap described = (ReadableMap) http.await().value;
            assertEquals("text/plain", described.getString("mime"));
            assertEquals(5, described.getDouble("size"), 0);
            assertEquals(5, described.getInt("length"));
            assertEquals("aGVsbG8=", described.getString("data"));
            assertEquals(HELLO_MD5, described.getString("MD5"));

            // MockWebServer serves its queue in order whatever the path, so the first call below
            // gets 200 and the second gets 404.
            server.enqueue(new MockResponse().setBody("hello"));
            server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
            TestPromise plain = new TestPromise();
            // An empty options map, so only the size is checked.
            module.getDescriptor(source(server.url("/a.png").toString()), new JavaOnlyMap(), plain);
            assertEquals(5, ((ReadableMap) plain.await().value).getDouble("size"), 0);
            TestPromise missing = new TestPromise();
            module.getDescriptor(source(server.url("/b.png").toString()), new JavaOnlyMap(), missing);
            assertTrue(missing.await().rejectMessage.contains("code=404"));
            // takeRequest returns requests in arrival order; the first two are dropped so the
            // third can be inspected. Sequence numbers count requests on one connection from 0, so
            // 2 means all three calls shared one connection.
            server.takeRequest();
            server.takeRequest();
            assertEquals(2, server.takeRequest().getSequenceNumber());   // one connection, given back each time
        }
        TestPromise local = new TestPromise();
        module.getDescriptor(source("file://" + file("a.txt", "hello").getPath()),
                JavaOnlyMap.of("includeData", true, "includeMD5", true), local);
        ReadableMap described = (ReadableMap) local.await().value;
        // No server sends a header here, yet the mime is text/plain, matching the .txt name.
        assertEquals("text/plain", described.getString("mime"));
        assertEquals(5, described.getDouble("length"), 0);
        assertEquals(HELLO_MD5, described.getString("MD5"));
        assertEquals("aGVsbG8=", described.getString("data"));

        TestPromise unsupported = new TestPromise();
        module.getDescriptor(source("ftp://host/a.txt"), new JavaOnlyMap(), unsupported);
        // A scheme outside those handled is rejected with a message starting "unSupport".
        assertTrue(unsupported.await().rejectMessage.startsWith("unSupport"));
    }

    @Test
    public void putsDataHttpAndFileSourcesIntoNewTempFiles() throws Exception {
        TestPromise data = new TestPromise();
        // The payload is percent-encoded: %20 becomes a space and %2F a slash, giving "a b/c",
        // five bytes, so length is 5; the extension option sets the temp file's suffix.
        module.putToTemp(source("data:text/plain,a%20b%2Fc"), JavaOnlyMap.of("extension", "txt"), data);
        ReadableMap copied = (ReadableMap) data.await().value;
        assertTrue(copied.getString("path").endsWith(".txt"));
        assertEquals("a b/c", new String(Files.readAllBytes(new File(copied.getString("path")).toPath())));
        assertEquals(5, copied.getDouble("length"), 0);

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("posted"));
            // A request map instead of a bare source: the method, body and Token header are
            // forwarded, and the server records them for the checks below.
            JavaOnlyMap request = JavaOnlyMap.of("uri", server.url("/upload").toString(), "method", "POST",
                    "body", "q=1", "headers", JavaOnlyMap.of("Token", "t"));
            TestPromise http = new TestPromise();
            // filename fixes the temp file's last path segment.
            module.putToTemp(request, JavaOnlyMap.of("filename", "report.pdf"), http);
            String path = ((ReadableMap) http.await().value).getString("path");
            assertTrue(path.endsWith("/report.pdf"));
            assertEquals("posted", new String(Files.readAllBytes(new File(path).toPath())));
            RecordedRequest recorded = server.takeRequest();
            assertEquals("POST", recorded.getMethod());
            assertEquals("q=1", recorded.getBody().readUtf8());
            assertEquals("t", recorded.getHeader("Token"));
            // A 500 response must reject instead of saving the error page, with code=500 in the
            // message.
            server.enqueue(new MockResponse().setResponseCode(500).setBody("error page"));
            TestPromise failed = new TestPromise();
            module.putToTemp(source(server.url("/file").toString()), new JavaOnlyMap(), failed);
            assertTrue(failed.await().rejectMessage.contains("code=500"));
        }
        TestPromise local = new TestPromise();
        // No extension option here, yet the returned uri ends in .jpg, the suffix of the source
        // file.
        module.putToTemp(source("file://" + file("b.jpg", "image").getPath()), new JavaOnlyMap(), local);
        assertTrue(((ReadableMap) local.await().value).getString("uri").endsWith(".jpg"));

        TestPromise escape = new TestPromise();
        // A filename with a parent-directory segment is rejected as an invalid temp file path.
        module.putToTemp(source("data:;base64,aGVsbG8="), JavaOnlyMap.of("filename", "../x"), escape);
        assertTrue(escape.await().rejectMessage.startsWith("invalid temp file path"));
        TestPromise malformed = new TestPromise();
        // %zz is not a valid hex escape, so the payload cannot be decoded and the promise is
        // rejected with this exact message.
        module.putToTemp(source("data:text/plain,100%zz"), new JavaOnlyMap(), malformed);
        assertEquals("malformed data uri payload", malformed.await().rejectMessage);
    }

    @Test
    public void deletesAndFindsLocalFiles() throws Exception {
        File file = file("c.txt", "x");
        TestPromise path = new TestPromise();
        module.getLocalPath("file://" + file.getPath(), path);
        assertEquals(file.getPath(), path.value);

        // The mocked provider answers any query with this one-row cursor, whose _data column holds
        // the file path the module is expected to return for a content URI.
        MatrixCursor row = new MatrixCursor(new String[] {"_data"});
        row.addRow(new Object[] {file.getPath()});
        ContentProvider provider = mock(ContentProvider.class);
        when(provider.query(any(), any(), any(), any(), any())).thenReturn(row);
        ShadowContentResolver.registerProviderInternal("media.test", provider);
        TestPromise content = new TestPromise();
        module.getLocalPath("content://media.test/1", content);
        assertEquals(file.getPath(), content.value);

        TestPromise deleted = new TestPromise();
        module.delete("file://" + file.getPath(), deleted);
        assertTrue(deleted.resolved);
        assertFalse(file.exists());
        // The file is already gone, so a second delete fails with E_DELETE_FAIL.
        TestPromise missing = new TestPromise();
        module.delete("file://" + file.getPath(), missing);
        assertEquals("E_DELETE_FAIL", missing.rejectCode);
        TestPromise notLocal = new TestPromise();
        // A content URI is not a local file, so delete is rejected with E_INVALID_URI.
        module.delete("content://media.test/1", notLocal);
        assertEquals("E_INVALID_URI", notLocal.rejectCode);
    }
}
