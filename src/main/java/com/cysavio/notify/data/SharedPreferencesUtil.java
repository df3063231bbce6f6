/*
 * Reads, writes and removes string values in one private preferences file, "MyPreferences", which
 * every caller shares.
 */
package com.cysavio.notify.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String Name = "MyPreferences";

    // 读取字符串
    public static String getString(String key, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
        // A missing key reads back as an empty string.
        return sharedPreferences.getString(key, "");
    }

    // 写入字符串
    public static void setString(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read made right after sees the new value.
        editor.apply();
    }
    public static void delKey(String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Name, Context.MODE_PRIVATE).edit();
        editor.remove(key); // 删除键值对
        editor.apply(); // 提交更改
    }
}
