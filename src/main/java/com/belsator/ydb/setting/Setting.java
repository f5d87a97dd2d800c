/*
 * Exposes to JavaScript, as SettingAndroid, a clear method that wipes the app's download, external
 * cache and internal cache directories through the recursive deleteFileDeep. It then resets
 * Version state and settles a promise with the outcome.
 */
package com.belsator.ydb.setting;

import android.content.Context;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belsator.ydb.version.Version;

import java.io.File;

public class Setting extends ReactContextBaseJavaModule {


    public Setting(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {

        return "SettingAndroid";
    }

    @ReactMethod
    public void clear(Promise promise) {
        Context context = getReactApplicationContext();

        // Stops at the first directory that could not be fully deleted
        boolean res = deleteFileDeep(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
                && deleteFileDeep(context.getExternalCacheDir())
                && deleteFileDeep(context.getCacheDir());
        // Version.clear runs whether or not the deletions succeeded, so a rejected promise still
        // means Version was cleared.
        Version.clear(context);
        if (res) {
            promise.resolve(null);
        } else {
            promise.reject("", "缓存文件清除失败");
        }
    }

    /**
     * Deletes dir itself, not just its contents, and treats null or a missing path as success.
     * Every child is attempted even after one fails, but a directory is deleted only if all its
     * children were, so one undeletable file keeps its whole chain of parent directories and
     * returns false.
     */
    private boolean deleteFileDeep(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return dir.delete();
        }
        boolean res = true;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (!deleteFileDeep(file)) res = false;
        }
        return res ? dir.delete() : false;
    }
}
