/*
 * Reads a string from the app config through ub, with null as the value for a key that was never
 * set.
 */
package com.bytedance.bdtracker;

import android.content.Context;

/** A config string, null when it is not set. */
public class ConfigString {
    public static String get(Context context, String key) {
        return ub.a(context, key, null);
    }
}
