package com.cysavio.system;

import android.content.Context;

public class ResUtils {
    /**
     * The id of the resource of that type and name in the app's own package, or 0 when there is none.
     */
    public static int getResourseId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, SystemTools.getPackageName(context));
    }
}
