/*
 * A progress dialog whose message comes from a string resource and which the back key cannot
 * cancel, so whoever shows it must dismiss it.
 */
package com.bytedance.bdtracker;

import android.app.ProgressDialog;
import android.content.Context;

/** A loading dialog with a message; it stays until it is dismissed. */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context, int messageRes) {
        super(context);
        setMessage(context.getString(messageRes));
        setCancelable(false);
    }
}
