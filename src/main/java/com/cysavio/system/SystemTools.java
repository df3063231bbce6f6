/*
 * Returns the app's own package name, which ResUtils uses to find resources by name.
 */
package com.cysavio.system;

import android.content.Context;

public class SystemTools {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
