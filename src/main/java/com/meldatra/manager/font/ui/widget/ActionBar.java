/*
 * Builds the title bar in code rather than from a layout: a back button and then a title text,
 * centred vertically. Both views are exposed so each screen sets its own title and back action.
 */
package com.meldatra.manager.font.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldatra.manager.font.R;

/** The screens' title bar: a back button and the title. */
public class ActionBar extends LinearLayout {
    public final Button backButton;
    public final TextView titleView;

    /**
     * The AttributeSet constructor is the one layout inflation calls, so the bar can be placed in
     * XML.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText(R.string.common_back);
        addView(backButton);
        titleView = new TextView(context);
        // 20 is in scaled pixels, the default unit of setTextSize.
        titleView.setTextSize(20);
        addView(titleView);
    }
}
