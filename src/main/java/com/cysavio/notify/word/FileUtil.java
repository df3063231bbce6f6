/*
 * Keeps a file on disk in step with a bundled asset. copyAssetToTempIfNeeded hashes both with MD5
 * and copies the asset over the file only when the file is missing or the digests differ. Every
 * calculateMd5 overload returns null when reading fails.
 */
package com.cysavio.notify.word;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {
    private static String calculateMd5(String filePath) {
        try  (InputStream inputStream = new FileInputStream(filePath)) {
            return calculateMd5(inputStream);
        } catch (IOException e) {
            Log.e("GameMessageTemplates", e.getMessage(), e);
            return null;
        }

    }
    private static String calculateMd5(AssetManager assetManager, String fileName) {

        try (InputStream inputStream = assetManager.open(fileName)) {
            return calculateMd5(inputStream);
        } catch (IOException e) {
            Log.e("GameMessageTemplates", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads the stream in 1 KB chunks and returns 32 lowercase hex characters. The caller closes
     * the stream.
     */
    private static String calculateMd5(InputStream inputStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }

            byte[] md5hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : md5hash) {
                // %02x prints a negative byte as its unsigned value, so every byte gives exactly
                // two characters.
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("GameMessageTemplates", e.getMessage(), e);
            return null;
        }
    }
    public static void copyAssetToTempIfNeeded(Context context, String assetFileName, String tempFilePath) {
        File tempFile = new File(tempFilePath);
        AssetManager assetManager = context.getAssets();

        String assetMd5 = calculateMd5(assetManager, assetFileName);
        String tempFileMd5 = (tempFile.exists()) ? calculateMd5(tempFilePath) : null;

        // A null digest for the temp file means the file is missing or unreadable, so the asset is
        // copied. A null asset digest also fails the comparison; the copy is then tried, fails to
        // open the asset, and is only logged.
        if (tempFileMd5 == null || !tempFileMd5.equals(assetMd5)) {
            // FileOutputStream truncates an existing file, so a stale copy is replaced in full.
            try (InputStream inputStream = assetManager.open(assetFileName);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {

                byte[] buffer = new byte[1024];
                int length;

                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                Log.d("GameMessageTemplates", "Asset copied to temp file");
            } catch (IOException e) {
                Log.e("GameMessageTemplates", "Error copying asset to temp file", e);
            }
        }
    }

}
