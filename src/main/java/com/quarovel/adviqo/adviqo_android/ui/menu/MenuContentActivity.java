/*
 * Shows one static text page chosen by the int extra CONTENT_KEY: help, support, general
 * conditions, privacy policy, license or imprint. Each case sets a header string and parses HTML
 * from the matching WebTextLoader getter into the content view. A missing extras bundle or an
 * unknown ID is only logged, and the layout's own text stays in place. The system action bar is
 * hidden and the layout's back button calls onBackPressed, while onCreate and finish install
 * matching slide-in and slide-out transitions.
 */
package com.quarovel.adviqo.adviqo_android.ui.menu;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.WebTextLoader;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.ui.BaseActivity;

public class MenuContentActivity extends BaseActivity {

    /**
     * Intent extra key; MenuFragment.toggleContent puts one of the CONTENT_VALUE_* ints under it.
     */
    public static final String CONTENT_KEY = "content_key";
    public static final int CONTENT_VALUE_HELP = 1;
    public static final int CONTENT_VALUE_SUPPORT = 2;
    public static final int CONTENT_VALUE_GENERAL_COND = 3;
    public static final int CONTENT_VALUE_PRIVACY_POL = 4;
    public static final int CONTENT_VALUE_LICENSE = 5;
    public static final int CONTENT_VALUE_IMPRINT = 6;

    private static final String TAG = MenuContentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enter transition: this page slides in from the right, paired with the slide-out set in
        // finish.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_content);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The layout brings its own bar with back and settings buttons, so the system one is
            // hidden.
            actionBar.hide();
        }

        TextView contentText = (TextView) findViewById(R.id.menu_content_text);
        TextView contentHeader = (TextView) findViewById(R.id.menue_content_header);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // getInt returns 0 when the key is absent, and 0 matches no case because the values
            // start at 1, so it ends in the default branch.
            int contID = extras.getInt(CONTENT_KEY);

            Spanned textToShow = null;

            switch (contID) {
                case CONTENT_VALUE_HELP:
                    contentHeader.setText(R.string.F2_0_sidebar_prefs_help);
                    textToShow = Html.fromHtml(WebTextLoader.getFAQText());
                    break;

                case CONTENT_VALUE_SUPPORT:
                    contentHeader.setText(R.string.F4_0_sidebar_prefs_support);
                    textToShow = Html.fromHtml(WebTextLoader.getSupport());
                    break;

                case CONTENT_VALUE_GENERAL_COND:
                    contentHeader.setText(R.string.F5_0_sidebar_prefs_general_cond);
                    textToShow = Html.fromHtml(WebTextLoader.getGeneralCond());
                    break;

                case CONTENT_VALUE_PRIVACY_POL:
                    contentHeader.setText(R.string.F6_0_sidebar_prefs_privacy);
                    textToShow = Html.fromHtml(WebTextLoader.getPrivacyPol());
                    break;

                case CONTENT_VALUE_LICENSE:
                    contentHeader.setText(R.string.F1_0_sidebar_prefs_license);
                    textToShow = Html.fromHtml(WebTextLoader.getLicense());
                    break;

                case CONTENT_VALUE_IMPRINT:
                    contentHeader.setText(R.string.F7_0_sidebar_prefs_imprint);
                    textToShow = Html.fromHtml(WebTextLoader.getImprint());
                    break;

                default:
                    Logg.e(TAG, "Extras content value unknown, dont know what to show!");
                    break;
            }

            // Stays null for unknown IDs, leaving the text view as the layout defined it.
            if (textToShow != null) {
                contentText.setText(textToShow);
            }

        } else {
            Logg.e(TAG, "Extras==null, dont know what to show!");
        }

        // The settings button of the layout's bar has no use on this page; INVISIBLE still keeps
        // its space.
        findViewById(R.id.actionbar_settings).setVisibility(View.INVISIBLE);

        findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MenuContentActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();

        // Called right after super.finish so the exit transition applies: the page slides out to
        // the right.
        overridePendingTransition(0, R.anim.slide_out_to_right);
    }
}
