/*
 * Inflates the message layout and fills in its message text, then exposes the title view and the
 * two buttons so the caller sets their text and click handling; the dialog attaches no listeners
 * of its own.
 */
package com.bytedance.bdtracker;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.meldatra.manager.font.R;

/** A message dialog with a title and a positive and a negative button. */
public class MessageDialog extends Dialog {
    public TextView titleView;

    public MessageDialog(Context context, CharSequence message) {
        super(context);
        setContentView(R.layout.dialog_message);
        titleView = findViewById(R.id.dialog_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
    }

    public Button getPositiveButton() {
        return findViewById(R.id.dialog_positive);
    }

    public Button getNegativeButton() {
        return findViewById(R.id.dialog_negative);
    }
}
