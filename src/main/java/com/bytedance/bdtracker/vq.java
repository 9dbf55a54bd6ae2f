package com.bytedance.bdtracker;

import android.content.Context;

/** A config string, null when it is not set. */
public class vq {
    public static String a(Context context, String key) {
        return ub.a(context, key, null);
    }
}
