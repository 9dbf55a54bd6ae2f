/*
 * Reads config values from the private preferences store named config, looking the store up again
 * on every call.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's config, kept in the SharedPreferences store "config". */
public class ub {
    private static SharedPreferences config(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean a(Context context, String key) {
        // A missing key reads as false.
        return config(context).getBoolean(key, false);
    }

    public static String a(Context context, String key, String def) {
        // def comes back when the key is absent.
        return config(context).getString(key, def);
    }
}
