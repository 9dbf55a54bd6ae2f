package com.bytedance.bdtracker;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.meldatra.manager.font.R;

/** A message dialog: d is its title, a() and b() its positive and negative buttons. */
public class va extends Dialog {
    public TextView d;

    public va(Context context, CharSequence message) {
        super(context);
        setContentView(R.layout.dialog_message);
        d = (TextView) findViewById(R.id.dialog_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
    }

    public Button a() {
        return (Button) findViewById(R.id.dialog_positive);
    }

    public Button b() {
        return (Button) findViewById(R.id.dialog_negative);
    }
}
