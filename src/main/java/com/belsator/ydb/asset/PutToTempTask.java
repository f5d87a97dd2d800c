/*
 * Copies an asset into a new file under the app cache directory and resolves the promise with that
 * file's absolute path, byte length and file URI. doInBackgroundGuarded opens the source through
 * AssetSource, gets a new empty file from getTempFile, then streams the bytes across. getTempFile
 * names the file from the options, using getSuffix to choose an extension and requireInside to
 * keep the file within its directory. An IOException from opening, naming or copying rejects the
 * promise.
 */
package com.belsator.ydb.asset;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class PutToTempTask extends GuardedAsyncTask<Void, Void> {

    private File mCacheDir;
    private AssetSource mSource;
    private String mFilename;
    private String mExtension;
    private String mMime;

    private Promise mPromise;

    public PutToTempTask(ReactContext reactContext, File cacheDir, ReadableMap source, ReadableMap options, Promise promise) {
        super(reactContext);
        mCacheDir = cacheDir;
        mSource = new AssetSource(reactContext, source);
        // A given filename wins over everything else. extension and mime matter only without a
        // filename, and extension is tried before mime.
        mFilename = options.hasKey("filename") ? options.getString("filename") : null;
        mExtension = options.hasKey("extension") ? options.getString("extension") : null;
        mMime = options.hasKey("mime") ? options.getString("mime") : null;

        mPromise = promise;
    }

    @Override
    protected void doInBackgroundGuarded(Void... params) {
        // The source is opened before the temp file is created, so an unreachable source leaves no
        // empty file behind.
        try (InputStream in = mSource.getSourceInput();
             ReadableByteChannel from = Channels.newChannel(in)) {
            File tempFile = getTempFile();
            long tempLength;
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                 FileChannel destinationChannel = fileOutputStream.getChannel()) {
                // Each read fills the 1 MiB buffer, flip() exposes the filled part for writing,
                // and clear() readies the buffer for the next read.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1024);
                while (from.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    destinationChannel.write(byteBuffer);
                    byteBuffer.clear();
                }
                tempLength = destinationChannel.size();
            }

            WritableMap map = Arguments.createMap();
            map.putString("path", tempFile.getAbsolutePath());
            map.putDouble("length", tempLength);
            map.putString("uri", Uri.fromFile(tempFile).toString());
            mPromise.resolve(map);
        } catch (IOException e) {
            e.printStackTrace();
            mPromise.reject(e);
        }
    }

    private File getTempFile() throws IOException {
        File file;
        if (mFilename != null) {
            // a fresh directory lets the file keep the requested name
            File tempDir;
            // Loops until currentTimeMillis gives a directory name such as "temp1234" that does
            // not exist yet.
            while (true) {
                tempDir = new File(mCacheDir, "temp" + System.currentTimeMillis());
                if (!tempDir.exists()) {
                    break;
                }
            }
            file = new File(tempDir, mFilename);
            // The check runs before mkdirs, so a rejected name such as "../x" creates nothing.
            // Canonical paths resolve even though the directory does not exist yet.
            requireInside(tempDir, file);
            if (!tempDir.mkdirs()) {
                throw new IOException("cant create temp dir at path: " + tempDir.getAbsolutePath());
            }
        } else {
            String suffix = getSuffix();
            while (true) {
                file = new File(mCacheDir, "temp" + System.currentTimeMillis() + suffix);
                if (!file.exists()) {
                    break;
                }
            }
            requireInside(mCacheDir, file);
        }
        // createNewFile returns false if the name was taken after the exists check, and that is
        // thrown as an error instead of reusing the file.
        if (!file.createNewFile()) {
            throw new IOException("cant create temp file at path: " + file.getAbsolutePath());
        }
        return file;
    }

    private static void requireInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from passing: base "/c/temp1"
        // must not accept "/c/temp12/f". For example, base "/c/temp1" with filename "../f"
        // resolves to "/c/f", which lacks the prefix "/c/temp1/" and throws.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.startsWith(prefix)) {
            throw new IOException("invalid temp file path: " + file.getPath());
        }
    }

    /**
     * The suffix comes from the explicit extension, with a dot added if missing ("jpg" becomes
     * ".jpg"). Otherwise it comes from the mime type's known extension, and a mime with no known
     * extension falls through to the URI.
     */
    private String getSuffix() {
        if (mExtension != null) {
            return mExtension.startsWith(".") ? mExtension : ("." + mExtension);
        } else if (mMime != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMime);
            if (!TextUtils.isEmpty(extension)) {
                return "." + extension;
            }
        }

        Uri uri = mSource.getUri();
        String lastPathSegment = uri.getLastPathSegment();

        if (lastPathSegment != null) {
            // For the segment "photo.v2.png", the last dot gives ".png"; a segment without a dot
            // gives an empty suffix.
            int lastIndex = lastPathSegment.lastIndexOf(".");
            if (lastIndex > -1) {
                return lastPathSegment.substring(lastIndex);
            }
        }
        return "";
    }
}
