/*
 * Exposes file and asset helpers to JavaScript as the "Asset" module. getDescriptor and putToTemp
 * hand the source map, options and promise to GuardedAsyncTask subclasses on the AsyncTask thread
 * pool, and those tasks settle the promise off the calling thread. delete and getLocalPath do
 * their work and settle the promise on the calling thread.
 */
package com.belsator.ydb.asset;

import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.belsator.ydb.utils.ContextUtils;

import java.io.File;
import java.io.IOException;

public class AssetModule extends ReactContextBaseJavaModule {
    private static final String ERROR_NO_CACHE_DIR = "E_NO_CACHE_DIR";

    public AssetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Asset";
    }

    @ReactMethod
    public void getDescriptor(ReadableMap source, ReadableMap options, Promise promise) {
        new GetDescriptorTask(getReactApplicationContext(), source, options, promise)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @ReactMethod
    public void delete(String uriString, Promise promise) {
        String path = null;
        Uri uri = Uri.parse(uriString);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        if (path == null) {
            promise.reject("E_INVALID_URI", "cant find local file path of " + uriString);
            return;
        }
        File file = new File(path);
        try {
            // File.delete() returns false instead of throwing for a missing file or a non-empty
            // directory, and both cases are reported as E_DELETE_FAIL.
            if (file.delete()) {
                promise.resolve(null);
            } else {
                promise.reject("E_DELETE_FAIL", "cant delete file of " + uriString);
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void putToTemp(ReadableMap source, ReadableMap options, Promise promise) {
        File cacheDir;
        // The cache directory is resolved before any task exists, so a failure rejects at once
        // with E_NO_CACHE_DIR.
        try {
            cacheDir = ContextUtils.getCacheDir(getReactApplicationContext());
        } catch (IOException e) {
            promise.reject(ERROR_NO_CACHE_DIR, "cant get cache dir", e);
            return;
        }
        new PutToTempTask(getReactApplicationContext(), cacheDir, source, options, promise)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @ReactMethod
    public void getLocalPath(String uriString, Promise promise) {
        // Resolves with null when the URI is neither content nor file, or when the provider has no
        // _data column.
        promise.resolve(new AssetSource(getReactApplicationContext(), uriString).getLocalPath());
    }
}
