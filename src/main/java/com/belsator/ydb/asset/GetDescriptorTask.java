/*
 * Background task behind getDescriptor. It builds a map with the asset's mime type and its size or
 * length, and, when the options ask, the whole content as Base64 and its Base64-encoded MD5. The
 * constructor reads the options and wraps the source in an AssetSource. doInBackgroundGuarded then
 * takes either the http(s) branch through an OkHttp request or the content branch through an
 * AssetFileDescriptor. It settles the promise once: it resolves with the map, or rejects with an
 * IOException.
 */
package com.belsator.ydb.asset;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.belsator.ydb.CryptoUtil;

import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class GetDescriptorTask extends GuardedAsyncTask<Void, Void> {
    private ContentResolver mContentResolver;
    private AssetSource mSource;
    private boolean includeData = false;
    private boolean includeMD5 = false;

    private Promise mPromise;

    public GetDescriptorTask(ReactContext reactContext, ReadableMap source, ReadableMap options, Promise promise) {
        super(reactContext);
        mContentResolver = reactContext.getContentResolver();
        mSource = new AssetSource(reactContext, source);
        // A missing key counts as false, so an empty options map yields only mime plus size or
        // length.
        includeData = options.hasKey("includeData") && options.getBoolean("includeData");
        includeMD5 = options.hasKey("includeMD5") && options.getBoolean("includeMD5");

        mPromise = promise;
    }

    @Override
    protected void doInBackgroundGuarded(Void... params) {
        Uri uri = mSource.getUri();
        String mime = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(extension)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        WritableMap result = Arguments.createMap();
        result.putString("mime", mime);
        try {
            if (mSource.isHttp()) {
                Request request = mSource.getRequest();
                Response response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("unexpected response " + response);
                }
                // For http(s), the server's Content-Type replaces the guessed mime when the header
                // is present.
                String header = response.header("Content-Type");
                if (header != null) {
                    result.putString("mime", header);
                }
                header = response.header("Content-Length");
                if (header != null) {
                    // size is set only from a positive Content-Length; a header of "0" or no
                    // header leaves size out.
                    long contentLength = Long.parseLong(header);
                    if (contentLength > 0) {
                        result.putDouble("size", contentLength);
                    }
                }
                if (includeData || includeMD5) {
                    // bytes() buffers the whole body in memory. length is therefore the byte count
                    // actually received, which can differ from size.
                    byte[] data = response.body().bytes();
                    result.putInt("length", data.length);
                    if (includeData) {
                        result.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
                    }
                    if(includeMD5) {
                        result.putString("MD5", Base64.encodeToString(CryptoUtil.calculateMD5(data), Base64.NO_WRAP));
                    }
                }
                response.close();
            } else if (mSource.isContent()) {
                try (AssetFileDescriptor assetFileDescriptor = mContentResolver.openAssetFileDescriptor(mSource.getUri(), "r")) {
                    if (assetFileDescriptor == null) {
                        throw new IOException("cant open asset file descriptor of resource " + mSource.getSource());
                    }
                    // getLength() can return AssetFileDescriptor.UNKNOWN_LENGTH (-1), which is
                    // passed through as length -1.
                    long length = assetFileDescriptor.getLength();
                    result.putDouble("length", length);
                    if (includeData || includeMD5) {
                        // A byte array is indexed by int, so content longer than Integer.MAX_VALUE
                        // bytes is rejected before any read.
                        if (length > Integer.MAX_VALUE) {
                            throw new IOException("cannot buffer entire body for length:" + length);
                        }
                        // The bytes are read once: closing a stream closes the descriptor, so
                        // MD5 and data both come from them.
                        byte[] data;
                        try (FileInputStream in = assetFileDescriptor.createInputStream()) {
                            data = CryptoUtil.read(in);
                        }
                        if (includeMD5) {
                            result.putString("MD5", Base64.encodeToString(CryptoUtil.calculateMD5(data), Base64.NO_WRAP));
                        }
                        if (includeData) {
                            result.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
                        }
                    }
                }
            } else {
                // data: URIs and every other scheme reject the promise instead of being described.
                throw new IOException("unSupport get descriptor of source " + mSource.getSource());
            }
            mPromise.resolve(result);
        } catch (IOException e) {
            e.printStackTrace();
            mPromise.reject(e);
        }
    }
}
