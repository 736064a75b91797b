/*
 * Shows a preference screen of health partner entries and routes each entry click by its key. The
 * sensors entry and the googlefit entry open their own activities, the info entry opens a web
 * page, and every other key is handed to HealthPartnerLinkActivity. A list preference mirrors the
 * notification setting held by HealthNotificationManager: onResume copies the stored setting into
 * it, and its change listener writes the chosen value back. onCreate uses each findPreference
 * result without a null check, so every key it looks up must exist in the health_partners XML.
 * Analytics calls record the page view on resume and end activity tracking on destroy.
 */
package com.elvalio.app.activity.partners;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;

/**
 * Activity to manage all health partner applications. Pick from a list of partners and 
 * manage / enable from here.
 */
public class HealthPartnersActivity extends BasePreferenceActivity {
    private static final String TAG = "HealthPartnersActivity";
    /**
     * These keys must match the keys in the health_partners XML, because findPreference returns
     * null for an unknown key and the next call in onCreate would then dereference it.
     */
    private static final String HEALTH_PARTNERS_FITNESS_SENSORS_KEY = "fitness_sensors";
    private static final String HEALTH_PARTNERS_MORE_INFO_KEY = "health_partners_more_info";
    private static final String HEALTH_PARTNERS_NOTIFICATION_SETTING = "health_partners_notification_setting";
    /**
     * Kept as a field so onResume can refresh both its summary and its selected value from
     * HealthNotificationManager each time the screen returns.
     */
    private ListPreference notificationPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.health_partners);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each entry gets the same click listener, which dispatches on the key, plus a resizeIcon
        // call; the steps differ only in the key looked up.
        Preference p;

        p = fragment.findPreference("googlefit");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("misfit");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("dailymile");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("fitbit");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("garmin");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("jawboneup");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("myfitnesspal");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("runkeeper");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("trainingpeaks");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference("withings");
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference(HEALTH_PARTNERS_FITNESS_SENSORS_KEY);
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        p = fragment.findPreference(HEALTH_PARTNERS_MORE_INFO_KEY);
        p.setOnPreferenceClickListener(listener);
        resizeIcon(p);

        // The cast requires that the notification entry is declared as a ListPreference in the
        // XML.
        notificationPreference = (ListPreference)fragment.findPreference(HEALTH_PARTNERS_NOTIFICATION_SETTING);
        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.i(TAG, "onPreferenceChange: " + newValue);
                String value = (String)newValue;
                // The summary shows the raw entry value rather than its display label, and the
                // same string is handed to HealthNotificationManager; returning true lets the
                // preference store it.
                preference.setSummary(value);
                HealthNotificationManager.getInstance().setNotificationSetting(value);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/healthPartners");

        // The stored setting's toString() becomes both summary and value, so it must equal one of
        // the list's entry values for an entry to appear selected.
        String summary = HealthNotificationManager.getInstance().getNotificationSetting().toString();
        notificationPreference.setSummary(summary);
        notificationPreference.setValue(summary);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }   

    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference pref) {
            DebugLog.i(TAG, "onPreferenceClick: " + pref.getKey());

            String key = pref.getKey();

            // Checks run in order: sensors key, googlefit key, info key. Any other key, including
            // the remaining partner keys, goes to HealthPartnerLinkActivity.launch with the key
            // itself.
            if (HEALTH_PARTNERS_FITNESS_SENSORS_KEY.equals(key)) {
                startActivity(new Intent(HealthPartnersActivity.this, MySensorsActivity.class));
            } else if ("googlefit".equals(key)) {
                startActivity(new Intent(HealthPartnersActivity.this, GoogleFitPartnerActivity.class));
            } else if (HEALTH_PARTNERS_MORE_INFO_KEY.equals(key)) {
                onPartnersInfo();
            } else {
                HealthPartnerLinkActivity.launch(HealthPartnersActivity.this, key);
            }
            // Returning true marks the click as handled.
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem m;
        // Item id 0 is the id that onOptionsItemSelected matches to open the partner info page.
        m = menu.add(0, 0, 0, getString(R.string.info));
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up closes this screen rather than navigating to a parent activity.
        case android.R.id.home:
            finish();
            return false;
        // Case 0 has no break or return, so after the info page is launched the item still reaches
        // the superclass handler.
        case 0:
            onPartnersInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPartnersInfo() {
        // The page title is always partners_info, and the address depends on
        // AppBuild.isBeColoradoBuild(): one page for that build, another otherwise.
        WebViewActivity.launch(HealthPartnersActivity.this, getString(R.string.partners_info), 
                (AppBuild.isBeColoradoBuild() ? "http://blog.fitness-app.example/regional/partner-overview/" : "http://blog.fitness-app.example/tips-and-how-tos/partners/"));
    }

    /* (non-Javadoc)
     * @see com.elvalio.app.activity.BasePreferenceActivity#getPreferencesXMLResource()
     */
    @Override
    protected int getPreferencesXMLResource() {
        // Supplies the XML whose preferences onCreate looks up by key.
        return R.xml.health_partners;
    }

}
