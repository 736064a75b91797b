/*
 * Shows long-duration snackbars whose message is tinted with the theme accent color, with an
 * optional action button drawn in white.
 */
package com.elvalio.app.widgets;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.elvalio.app.app.FDTheme;

public class ThemedSnackbar {

    public static void show(View v, String string){
        SpannableStringBuilder ssb = new SpannableStringBuilder().append(string);
        // The span covers the whole message, from 0 to its length, so every character takes the
        // accent color.
        ssb.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Snackbar.make(v, ssb, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Same tinted message, plus an action button with the given label and click listener.
     */
    public static void showWithAction(View v, String string, String actionButtonText, View.OnClickListener onClickListener){
        SpannableStringBuilder ssb = new SpannableStringBuilder().append(string);
        ssb.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Snackbar.make(v, ssb, Snackbar.LENGTH_LONG)
                .setAction(actionButtonText, onClickListener)
                .setActionTextColor(Color.WHITE)
                .show();
    }

}
