/*
 * Turns a content Uri into a local file path. It first asks the content resolver for the DATA
 * column and returns that path when one exists. Otherwise it streams the Uri's content into a new
 * temp file in the cache dir and returns that file's path. Failures are logged under the FileUtils
 * tag and give null.
 */
package com.cysavio.proxy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies what the Uri holds into a new file in the app's cache dir; null on failure.
     */
    public static File copyImageToCache(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream counts as failure, and no file is created.
            if (in == null) {
                return null;
            }
            // createTempFile adds a unique part between the prefix and the suffix, so repeated
            // copies never overwrite each other; the .jpg suffix is fixed whatever the content is.
            File file = File.createTempFile("picture_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read returns -1, writing only the bytes read each
                // time.
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            return file;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't copy " + uri, e);
            return null;
        }
    }

    /**
     * The file path that the content provider gives for the Uri, else the path of a cache copy.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider has no such column; both that case
                // and a null value fall through to the copy.
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "no path for " + uri, e);
        }
        // Reached when the query threw, found no row, or gave no path.
        File file = copyImageToCache(context, uri);
        return file == null ? null : file.getAbsolutePath();
    }
}
