/*
 * Shows a font file from local storage: the path from the intent gives the action bar title (the
 * file name) and the typeface of the sample text. The bar's back button and the system back key
 * both close the screen with the same slide-right animation.
 */
package com.meldatra.manager.font.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.meldatra.manager.font.R;
import com.meldatra.manager.font.ui.widget.ActionBar;

import java.io.File;

/** Shows sample text in the font file whose path is given in "extra_font_data". */
public class LocalFontPreviewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_font_preview);

        // The extra must be present; new File(null) throws.
        String path = getIntent().getStringExtra("extra_font_data");
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.titleView.setText(new File(path).getName());
        actionBar.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The transition override must come after finish so that it applies to this close.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        ((TextView) findViewById(R.id.font_sample)).setTypeface(Typeface.createFromFile(path));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
