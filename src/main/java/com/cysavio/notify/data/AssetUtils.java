package com.cysavio.notify.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;

public class AssetUtils {
    public static String getAssetFilePath(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        try {
            // Only the assets root is listed, so a name that includes a folder never matches. The
            // match is exact and case-sensitive.
            String[] files = assetManager.list("");
            if (files != null) {
                for (String file : files) {
                    if (file.equals(fileName)) {
                        return "file:///android_asset/" + fileName;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("AssetUtils", "Error reading asset files", e);
        }
        return null; // 如果没有找到文件或发生错误，返回null
    }
}
