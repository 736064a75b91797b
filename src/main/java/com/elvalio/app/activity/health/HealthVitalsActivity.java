/*
 * Shows a preference screen of five health vital entries, each of which opens an in-app web view
 * when tapped. onCreate finds the five preferences by key, gives each one the same click listener,
 * and resizes its icon. The listener turns the tapped key into a title and a full URL. The URL
 * gets the device id for registered accounts plus the embed parameters, and both values go to
 * WebViewActivity.launch. Resume and destroy report a page view and the end of activity tracking
 * to analytics.
 */
package com.elvalio.app.activity.health;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

/**
 * Allows the user to access various health vitals from within
 * the android app.
 */
public class HealthVitalsActivity extends BasePreferenceActivity {

  private final static String TAG = "HealthVitalsActivity";

  /**
   * One listener serves all five preferences and branches on the preference key. A key that
   * matches none of the five leaves title and url null, so nothing is launched.
   */
  private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      DebugLog.i(TAG, "onPreferenceClick: " + preference.getKey());

      String title = null;
      String url = null;

      // Each key maps to a title string resource and a server path that DeviceConfig turns into a
      // full URL. For example, tapping "steps" gives the R.string.steps title and the URL for
      // "site/m.steps". The "sleeptracker" key uses the path "site/m.sleep", not its own key.
      if ("weight".equals(preference.getKey())) {
        title = getString(R.string.weight);
        url = DeviceConfig.getInstance(HealthVitalsActivity.this).getURLStringWithPath("site/m.weight");
      } else if ("steps".equals(preference.getKey())) {
        title = getString(R.string.steps);
        url = DeviceConfig.getInstance(HealthVitalsActivity.this).getURLStringWithPath("site/m.steps");
      } else if ("restingpulse".equals(preference.getKey())) {
        title = getString(R.string.resting_heart_rate);
        url = DeviceConfig.getInstance(HealthVitalsActivity.this).getURLStringWithPath("site/m.restingpulse");
      } else if ("sleeptracker".equals(preference.getKey())) {
        title = getString(R.string.sleep_tracker);
        url = DeviceConfig.getInstance(HealthVitalsActivity.this).getURLStringWithPath("site/m.sleep");
      } else if ("bloodpressure".equals(preference.getKey())) {
        title = getString(R.string.blood_pressure);
        url = DeviceConfig.getInstance(HealthVitalsActivity.this).getURLStringWithPath("site/m.bloodpressure");
      }

      if (title != null && url != null) {

        // The query string is opened with "?" here, and device_id is added only for registered accounts.
        // The embed params are always appended after it, so this step must come first.
        url += "?";
        if (ElvalioAccount.getInstance(HealthVitalsActivity.this).hasRegistered()) {
          url += "device_id=" + ElvalioAccount.getInstance(HealthVitalsActivity.this).getDeviceId();
        }

        // No separator is added here, so whatever getEmbedParamsAsString returns is joined
        // directly after "?" or after the device_id value.
        url += DeviceConfig.getInstance(HealthVitalsActivity.this).getEmbedParamsAsString();

        DebugLog.i(TAG, "launching: %s", url);
        WebViewActivity.launch(HealthVitalsActivity.this, title, url);
      }

      // The click is reported as handled for every key, including keys that launched nothing.
      return true;
    }
  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setTitle("Health Vitals");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Set Preferences
    Preference weightPref = fragment.findPreference("weight");
    // These five keys must match the keys the listener branches on. A key present in only one of
    // the two places is either never wired to the listener or ignored on click.
    weightPref.setOnPreferenceClickListener(listener);
    resizeIcon(weightPref);

    Preference stepsPref = fragment.findPreference("steps");
    stepsPref.setOnPreferenceClickListener(listener);
    resizeIcon(stepsPref);

    Preference restingPulsePref = fragment.findPreference("restingpulse");
    restingPulsePref.setOnPreferenceClickListener(listener);
    resizeIcon(restingPulsePref);

    Preference sleepPref = fragment.findPreference("sleeptracker");
    sleepPref.setOnPreferenceClickListener(listener);
    resizeIcon(sleepPref);

    Preference bloodPressurePref = fragment.findPreference("bloodpressure");
    bloodPressurePref.setOnPreferenceClickListener(listener);
    resizeIcon(bloodPressurePref);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from a vital's web view records another page view.
    AppAnalyticsManager.getInstance().trackPageView("/healthVitals");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The Up arrow just finishes this activity; returning false reports the item as not
      // consumed.
      case android.R.id.home:
        finish();
        return false;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected int getPreferencesXMLResource() {
    // Supplies the preference XML resource that the base preference activity asks for.
    return R.xml.health_vitals;
  }

}
