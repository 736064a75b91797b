/*
 * Hosts a preference screen by placing one empty support-library preference fragment as the whole
 * content view and loading a subclass-supplied XML resource into it during onCreate. Subclasses
 * provide the resource id and can then reach the fragment's PreferenceManager through this
 * activity. Two icon helpers scale preference icons to a single square size taken from a dimension
 * resource, either from a drawable resource id or from the icon a preference already has.
 */
package com.elvalio.app.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.elvalio.app.R;

public abstract class BasePreferenceActivity extends BaseActivity {

    /**
     * Assigned in onCreate, so getPreferenceManager can only be used from that point on.
     */
    protected PreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new PreferenceFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // Runs the commit at once so the fragment is attached and created before preferences are
        // added from XML on the next line; with a plain asynchronous commit the fragment would not
        // yet be set up.
        getSupportFragmentManager().executePendingTransactions();
        fragment.addPreferencesFromResource(getPreferencesXMLResource());
    }

    protected int getPreferenceIconSize() {
        // The dimension comes back in pixels as a float and is truncated, so 24.8 px becomes 24.
        return (int)getResources().getDimension(R.dimen.design_navigation_icon_size);
    }

    @SuppressWarnings("deprecation")
    protected void setIcon(Preference preference, int iconResID) {
        int iconSize = getPreferenceIconSize();
        // When decoding gives no bitmap, a transparent color resource is set instead so the
        // preference still has an icon slot.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResID);
        if (icon != null) {
            // Width and height both use iconSize, so non-square images are stretched to a square.
            icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
            preference.setIcon(new BitmapDrawable(getResources(), icon));
        } else {
            preference.setIcon(android.R.color.transparent);
        }
    }

    @SuppressWarnings("deprecation")
    protected void resizeIcon(Preference preference) {
        int iconSize = getPreferenceIconSize();
        Drawable drawable = preference.getIcon();
        if (drawable != null) {
            // Assumes the existing icon is a BitmapDrawable; preferences with no icon are left
            // unchanged.
            Bitmap icon = ((BitmapDrawable)drawable).getBitmap();
            icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
            preference.setIcon(new BitmapDrawable(getResources(), icon));
        }
    }

    protected PreferenceManager getPreferenceManager() {
        return fragment.getPreferenceManager();
    }

    protected abstract int getPreferencesXMLResource();

    public static class PreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Left empty because the activity adds the preferences itself after the fragment is
         * attached.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

    }

}
