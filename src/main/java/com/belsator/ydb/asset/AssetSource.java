/*
 * Describes where an asset comes from and how to open it. The URI string is normalized through
 * React Native's ImageSource, and the map constructor adds an optional HTTP method, string body
 * and headers. The scheme tests choose the branch in getSourceInput, which returns a stream for
 * data, http(s), content, android.resource and file URIs. getRequest builds the OkHttp request
 * used for http(s) sources, and getLocalPath turns content and file URIs into a filesystem path.
 */
package com.belsator.ydb.asset;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.views.imagehelper.ImageSource;
import com.belsator.ydb.utils.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AssetSource {
    private ReadableMap mSourceMap;
    private String mSource;
    @Nullable
    private Uri mUri;
    private boolean isResource;

    private ContentResolver mContentResolver;
    private String mMethod;
    private RequestBody mBody;
    private Headers mHeaders;

    /**
     * The map must contain "uri". Method, body and headers are optional and stay null when absent,
     * and getRequest then builds a plain GET.
     */
    public AssetSource(Context context, ReadableMap source) {
        this(context, source.getString("uri"));
        mSourceMap = source;
        mMethod = mSourceMap.hasKey("method") ? mSourceMap.getString("method") : null;
        if (mSourceMap.hasKey("body")) {
            String data = mSourceMap.getString("body");
            if (data != null) {
                // A null media type means the body carries no Content-Type unless the headers
                // supply one.
                mBody = RequestBody.create(null, data);
            }
        }
        if (mSourceMap.hasKey("headers")) {
            ReadableMap headerMap = mSourceMap.getMap("headers");
            if (headerMap != null) {
                ReadableMapKeySetIterator ite = headerMap.keySetIterator();
                // Headers with null values are dropped, so {"a":"1","b":null} yields the single
                // header a: 1.
                Map<String, String> copy = new HashMap<>();
                while (ite.hasNextKey()) {
                    String key = ite.nextKey();
                    String value = headerMap.getString(key);
                    if (value != null) {
                        copy.put(key, value);
                    }
                }
                mHeaders = Headers.of(copy);
            }
        }
    }

    /**
     * Only the URI and the resolver are set here; without the map constructor, method, body and
     * headers stay null.
     */
    public AssetSource(Context context, String uri) {
        ImageSource imageSource = new ImageSource(context, uri);
        mUri = imageSource.getUri();
        mSource = imageSource.getSource();
        isResource = imageSource.isResource();
        mContentResolver = context.getContentResolver();
    }

    public String getSource() {
        return mSource;
    }

    public boolean isHttp() {
        String scheme = getUri().getScheme();
        return TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https");
    }

    public boolean isContent() {
        String scheme = getUri().getScheme();
        // file is grouped with content because ContentResolver.openInputStream also opens file
        // URIs.
        return "content".equals(scheme) || "android.resource".equals(scheme) || "file".equals(scheme);
    }

    public boolean isData() {
        return TextUtils.equals(getUri().getScheme(), "data");
    }

    public Uri getUri() {
        // Throws when ImageSource produced no URI. Every scheme check goes through here, so those
        // checks throw too rather than returning false.
        return Assertions.assertNotNull(mUri);
    }

    public boolean isResource() {
        return isResource;
    }

    /**
     * The caller owns the returned stream and must close it. For http(s) it is the live response
     * body, so closing it also closes the response.
     */
    public InputStream getSourceInput() throws IOException {
        if (isData()) {
            return new ByteArrayInputStream(UriUtils.getData(getSource()));
        } else if (isHttp()) {
            Response response = OkHttpClientProvider.getOkHttpClient().newCall(getRequest()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("unexpected response " + response);
            }
            // A successful response with no body falls through to the final IOException.
            if (response.body() != null) {
                return response.body().byteStream();
            }
        } else if (isContent()) {
            return mContentResolver.openInputStream(getUri());
        }
        throw new IOException("unSupport get content of source " + getSource());
    }

    public Request getRequest() {
        Request.Builder builder = new Request.Builder().url(getSource());
        // The builder keeps its default method (GET) when neither method nor body was given; a
        // body alone is posted.
        if (mMethod != null || mBody != null) {
            builder.method(mMethod == null ? "POST" : mMethod, mBody);
        }
        if (mHeaders != null) {
            builder.headers(mHeaders);
        }
        return builder.build();
    }

    public String getLocalPath() {
        String scheme = getUri().getScheme();
        String path = null;
        if ("content".equals(scheme)) {
            // try-with-resources closes the cursor. A null cursor is allowed and just leaves path
            // null.
            try (Cursor cursor = mContentResolver.query(getUri(), null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no _data column, and path
                    // then stays null.
                    int column_index = cursor.getColumnIndex("_data");
                    if (column_index != -1) {
                        path = cursor.getString(column_index);
                    }
                }
            }
        } else if ("file".equals(scheme)) {
            path = getUri().getPath();
        }
        return path;
    }
}
