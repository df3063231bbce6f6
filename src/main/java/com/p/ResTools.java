package com.p;

import android.content.Context;

import com.cysavio.system.ResUtils;

public class ResTools {
    /**
     * The text of the app's string resource with that name.
     */
    public static String getString(Context context, String name) {
        return context.getString(ResUtils.getResourseId(context, "string", name));
    }
}
