/*
 * Reads colors from whichever app theme style is current, chosen by the dark-theme flag in
 * DeviceConfig. On API 21 and later, the color getters resolve framework color attributes through
 * a ContextThemeWrapper. On older releases, they resolve the app's own attributes, found by name,
 * through obtainStyledAttributes. Every method reaches the application through
 * ElvalioApplication.get(), so it only works once the application has been created.
 */
package com.elvalio.app.app;

import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.elvalio.app.R;
import com.elvalio.kit.development.DeviceConfig;

/**
 * Handle getting references to theme colors with backward compatible code.
 */
public class FDTheme
{
    public static int getCurrentTheme()
    {
        DeviceConfig deviceConfig = DeviceConfig.getInstance(ElvalioApplication.get());
        if (deviceConfig.isDarkTheme())
        {
            return R.style.AppTheme_Dark;
        }

        return R.style.AppTheme;
    }

    public static boolean isDarkTheme()
    {
        DeviceConfig deviceConfig = DeviceConfig.getInstance(ElvalioApplication.get());
        return deviceConfig.isDarkTheme();
    }

    @ColorInt
    public static int getTextColor()
    {
        // Resolved against the current theme style, with gray as the result when that style does
        // not set textColor.
        int[] attrs = new int[]{android.R.attr.textColor};

        TypedArray ta = ElvalioApplication.get().getTheme().obtainStyledAttributes(getCurrentTheme(), attrs);
        int textColor = ta.getColor(0, Color.GRAY);
        // The TypedArray must be recycled after use, so the color is copied out first.
        ta.recycle();
        return textColor;
    }


    @ColorInt
    public static int getThemePrimaryColor()
    {
        // The framework colorPrimary attribute exists only from API 21. Older releases look up an
        // attribute of the same name in the app package, and that lookup yields 0 if no such
        // attribute is found.
        return getAttributeColor(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? android.R.attr.colorPrimary
                        : ElvalioApplication.get().getResources().getIdentifier("colorPrimary", "attr", ElvalioApplication.get().getPackageName()));
    }

    @ColorInt
    public static int getThemePrimaryDarkColor()
    {

        return getAttributeColor(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? android.R.attr.colorPrimaryDark
                        : ElvalioApplication.get().getResources().getIdentifier("colorPrimaryDark", "attr", ElvalioApplication.get().getPackageName()));
    }

    @ColorInt
    public static int getThemeAccentColor()
    {
        return getAttributeColor(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? android.R.attr.colorAccent
                        : ElvalioApplication.get().getResources().getIdentifier("colorAccent", "attr", ElvalioApplication.get().getPackageName()));
    }

    @ColorInt
    private static int getAttributeColor(int attrResId)
    {
        // Uses the same release check as the callers, so the attribute ID they chose matches the
        // lookup path taken here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            TypedValue typedValue = new TypedValue();

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ElvalioApplication.get(), getCurrentTheme());

            Theme theme = contextThemeWrapper.getTheme();
            // Returns typedValue.data as resolved, so the gray fallback of the other path does not
            // apply here.
            theme.resolveAttribute(attrResId, typedValue, true);
            return typedValue.data;
        }
        else
        {
            int[] attrs = new int[]{attrResId};

            TypedArray ta = ElvalioApplication.get().getTheme().obtainStyledAttributes(getCurrentTheme(), attrs);
            // Gray is returned when the style does not define the attribute.
            int textColor = ta.getColor(0, Color.GRAY);
            ta.recycle();
            return textColor;
        }
    }
}
