/*
 * Returns the app's external files directory path; storage must be available, since
 * getExternalFilesDir gives null when it is not.
 */
package com.bytedance.bdtracker;

import android.content.Context;

/** Where the app downloads to: fonts, and the APKs that ads download. */
public class ti {
    public static String a(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
