/*
 * Builds the info and help screen. It is a list of preferences whose entries, when tapped, dial
 * support, compose a support email, open the debug-log or settings screen, open UserVoice's idea
 * form, or show a help article in WebViewActivity. onCreate initializes UserVoice, sets the
 * contact category title by build type, attaches one shared click listener to each entry, and then
 * replaces the titles in setUpPreferenceTitles. The listener chooses its action from the tapped
 * preference's key. The article branches only store a URL and fall through to shared code that
 * adds the title and starts the web view. Analytics tracking runs from onCreate to onDestroy, with
 * a page view on each resume.
 */
package com.elvalio.app.activity.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class GettingStartedInfoHelpActivity extends BasePreferenceActivity {

    /**
     * Preference keys, which must match the XML from getPreferencesXMLResource. Keys passed to
     * findPreference in onCreate and setUpPreferenceTitles are used without null checks.
     */
    private static final String CONTACT_DIGIFIT_CATEGORY = "contactDigifitCategory";
    private static final String POST_IDEA = "postIdea";
    private static final String EMAIL_SUPPORT = "emailSupport";
    private static final String CALL_SUPPORT = "infoHelpPrefCallSupport";
    private static final String SEND_DEBUG_LOG = "infoHelpPrefSendDebugLog";
    private static final String CUSTOMIZE_HEART_ZONES = "infoHelpPrefCustomizeHeartZones";
    private static final String FITNESS_ASSESSMENTS = "infoHelpPrefFitnessAssessments";
    private static final String CHANGE_TO_METRIC = "infoHelpPrefChangeDigifitToMetric";
    private static final String ENABLING_LOCATION_SERVICES = "infoHelpPrefEnablingLocationServices";
    private static final String PAIRING_YOUR_HEART_MONITOR = "infoHelpPrefPairingYourHeartMonitor";
    private static final String IRREGULAR_HEART_RATE_READINGS = "infoHelpPrefIrregularHeartRateReadings";
    private static final String DIGIFIT_ANDROID_BETA_PROGRAM = "infoHelpPrefDigifitAndroidBetaProgram";
    private static final String CONTACT_US = "writeSupportTicket";
    private static final String SYNC = "infoHelpPrefSync";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking starts under the class's simple name; onDestroy finishes tracking under the
        // same name, so the two calls must stay paired.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.info_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // UserVoice is initialized before any click so that the POST_IDEA branch can call
        // launchPostIdea.
        Config uvConfig = new Config("examplefitness.uservoice.com");
        UserVoice.init(uvConfig, this);

        PreferenceCategory contactDigifitCategory = (PreferenceCategory)fragment.findPreference(CONTACT_DIGIFIT_CATEGORY);
        // The title is the contact string followed directly by a build-dependent name, with no
        // space added, so any separator must come from the string resource.
        contactDigifitCategory.setTitle(getString(R.string.contact) + (AppBuild.isRevUpCardioBuild() ? "Partner Health" : "Example Fitness"));

        // All entries share the single listener field. Field initializers run before onCreate, so
        // listener is already set here.
        Preference postIdea = fragment.findPreference(POST_IDEA);
        postIdea.setOnPreferenceClickListener(listener);
        Preference emailSupport = fragment.findPreference(EMAIL_SUPPORT);
        emailSupport.setOnPreferenceClickListener(listener);
        Preference sendLog = fragment.findPreference(SEND_DEBUG_LOG);
        sendLog.setOnPreferenceClickListener(listener);
        Preference customizeHeartZones = fragment.findPreference(CUSTOMIZE_HEART_ZONES);
        customizeHeartZones.setOnPreferenceClickListener(listener);
        Preference fitnessAssessments = fragment.findPreference(FITNESS_ASSESSMENTS);
        fitnessAssessments.setOnPreferenceClickListener(listener);
        Preference changeToMetric = fragment.findPreference(CHANGE_TO_METRIC);
        changeToMetric.setOnPreferenceClickListener(listener);
        Preference enableGPS = fragment.findPreference(ENABLING_LOCATION_SERVICES);
        enableGPS.setOnPreferenceClickListener(listener);
        Preference monitorPairing = fragment.findPreference(PAIRING_YOUR_HEART_MONITOR);
        monitorPairing.setOnPreferenceClickListener(listener);
        Preference irregularHRReadings = fragment.findPreference(IRREGULAR_HEART_RATE_READINGS);
        irregularHRReadings.setOnPreferenceClickListener(listener);
        Preference digiAndroidBeta = fragment.findPreference(DIGIFIT_ANDROID_BETA_PROGRAM);
        digiAndroidBeta.setOnPreferenceClickListener(listener);
        Preference sync = fragment.findPreference(SYNC);
        sync.setOnPreferenceClickListener(listener);

        // Titles are set in code after the listeners are attached and override the XML titles,
        // which lets them include the app name or cloud name.
        setUpPreferenceTitles();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A page view is logged on every resume, including each return from a screen this one
        // launched.
        AppAnalyticsManager.getInstance().trackPageView("/infoHelp");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The listener's branches either start their own intent and return early, or put a
     * "web_view_url" extra and fall through to the shared WebViewActivity launch at the end.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            String clickedPrefKey = preference.getKey();

            // The intent and extras are created for every click, but only the article branches use
            // them.
            Intent intent = new Intent(GettingStartedInfoHelpActivity.this, WebViewActivity.class);
            Bundle extras = new Bundle();

            if (CALL_SUPPORT.equals(clickedPrefKey)) {

                // Each analytics page path is "/" followed by the preference key or a fixed name.
                AppAnalyticsManager.getInstance().trackPageView("/" + CALL_SUPPORT);

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent supportIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5555550100"));
                startActivity(supportIntent);

                return true;
            }
            else if (EMAIL_SUPPORT.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + EMAIL_SUPPORT);
                // The account email is read so it can start the message body.
                String username = ElvalioAccount.getInstance(GettingStartedInfoHelpActivity.this).getEmail();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@examplefitness.example"});
                // The subject is formatted as "Support for <app name> v<version>"; for example,
                // app name "X" and version "2.1" give "Support for X v2.1".
                i.putExtra(Intent.EXTRA_SUBJECT, String.format("Support for %s v%s", AppBuild.getAppName(), ElvalioAppBuild.getAppVersion(GettingStartedInfoHelpActivity.this)));
                i.setType("text/plain");
                // The body holds the username, the support ticket number, the app name and
                // version, the device info, and the OS release, SDK level and codename separated
                // by " | ", then a prompt for the request.
                i.putExtra( Intent.EXTRA_TEXT,
                        "Username/Email: "
                                + username
                                +"\n"
                                +"SUPPORT TICKET #: "
                                +DebugLog.getSupportTicketNumber()
                                +"APP: "
                                + AppBuild.getAppName()
                                +" "
                                + ElvalioAppBuild.getAppVersion(GettingStartedInfoHelpActivity.this)
                                +"\n"
                                + "Device: "
                                + DeviceConfig.getDeviceInfo()
                                +"\n"
                                + "OS: " + Build.VERSION.RELEASE +" | "
                                + Build.VERSION.SDK_INT +" | "
                                + Build.VERSION.CODENAME
                                +"\n"
                                +"Please describe your support request:\n"
                );
                // The chooser lists the apps that handle ACTION_SEND for text/plain, and the user
                // picks one to send from.
                startActivity(Intent.createChooser(i, "Send your email in:"));

                return true;
            }
            else if (SEND_DEBUG_LOG.equals(clickedPrefKey)) {
                AppAnalyticsManager.getInstance().trackPageView("/" + "sendDebugLogging");

                // If debug logging is on, DataModeActivity opens directly. Otherwise a toast asks
                // the user to enable it and SettingsActivity opens instead.
                if (DeviceConfig.getInstance(getApplicationContext()).isDebugLoggingEnabled()) {
                    Intent i = new Intent(GettingStartedInfoHelpActivity.this, DataModeActivity.class);
                    startActivity(i);
                }
                else {
                    Toast.makeText(GettingStartedInfoHelpActivity.this, R.string.please_enable_debug_log_reproduce_issue_etc, Toast.LENGTH_LONG).show();

                    Intent i = new Intent(GettingStartedInfoHelpActivity.this, SettingsActivity.class);
                    startActivity(i);
                }

                return true;
            }
            else if (CUSTOMIZE_HEART_ZONES.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + CUSTOMIZE_HEART_ZONES);
                // The article branches each log a page view and store the article URL. The web
                // view is launched after the if-else chain ends.
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/android/customize-heart-rate-zones-on-the-android/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=customizeandroidhrzones");
            }
            else if (FITNESS_ASSESSMENTS.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + FITNESS_ASSESSMENTS);
                extras.putString("web_view_url", "http://www.examplefitness.example/phone/fitness-assessments.html?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewfitnessassessments");
            }
            else if (CHANGE_TO_METRIC.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + CHANGE_TO_METRIC);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/change-examplefitness-to-metric/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewchangetometric");
            }
            else if (ENABLING_LOCATION_SERVICES.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + ENABLING_LOCATION_SERVICES);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/android/enabling-location-services-on-your-android/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewenablinglocationsensor");
            }
            else if (PAIRING_YOUR_HEART_MONITOR.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + PAIRING_YOUR_HEART_MONITOR);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/pairing-ble-heart-rate-monitor-android/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewpairingwearlink");
            }
            else if (IRREGULAR_HEART_RATE_READINGS.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + IRREGULAR_HEART_RATE_READINGS);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/heart-rate-spikes-dropouts/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewirregularreadings");
            }
            else if (DIGIFIT_ANDROID_BETA_PROGRAM.equals(clickedPrefKey)) {
                AppAnalyticsManager.getInstance().trackPageView("/" + DIGIFIT_ANDROID_BETA_PROGRAM);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/examplefitness-android-beta-program/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewandroidbetatester");
            }
            else if (SYNC.equals(clickedPrefKey)) {

                AppAnalyticsManager.getInstance().trackPageView("/" + SYNC);
                extras.putString("web_view_url", "http://blog.examplefitness.example/tips-and-how-tos/synching-data/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=syncandroidonline");
            }
            else if (POST_IDEA.equals(clickedPrefKey)) {
                // UserVoice shows the idea form itself, so this branch returns before the web view
                // launch.
                UserVoice.launchPostIdea(GettingStartedInfoHelpActivity.this);
                return true;
            }
            else {
                // A key not matched above returns false, which reports the click as unhandled and
                // starts nothing.
                return false;
            }

            // The web view title is the preference title at click time, which is the text set in
            // setUpPreferenceTitles.
            extras.putString("web_view_title", preference.getTitle().toString());

            intent.putExtras(extras);
            startActivity(intent);

            return true;
        }
    };

    /**
     * Each preference is looked up again by key instead of reusing onCreate's locals, and each
     * lookup must find its preference.
     */
    void setUpPreferenceTitles() {

        Preference postIdea = fragment.findPreference(POST_IDEA);
        postIdea.setTitle(getString(R.string.post_idea));
        Preference emailSupport = fragment.findPreference(EMAIL_SUPPORT);
        emailSupport.setTitle(getString(R.string.email_support));
        Preference sendLog = fragment.findPreference(SEND_DEBUG_LOG);
        sendLog.setTitle(getString(R.string.issues_tap_here_to_send_debug_log));
        Preference customizeHeartZones = fragment.findPreference(CUSTOMIZE_HEART_ZONES);
        customizeHeartZones.setTitle(getString(R.string.customize_heart_zones));
        Preference fitnessAssessments = fragment.findPreference(FITNESS_ASSESSMENTS);
        fitnessAssessments.setTitle(R.string.fitness_assessments);
        Preference changeToMetric = fragment.findPreference(CHANGE_TO_METRIC);
        // change_to_metric is a format string that receives the app name.
        changeToMetric.setTitle(String.format(getString(R.string.change_to_metric), AppBuild.getAppName()));
        Preference GPS = fragment.findPreference(ENABLING_LOCATION_SERVICES);
        GPS.setTitle(getString(R.string.enabling_location_services));
        Preference monitorPairing = fragment.findPreference(PAIRING_YOUR_HEART_MONITOR);
        monitorPairing.setTitle(getString(R.string.pairing_your_heart_monitor));
        Preference irregularHRReadings = fragment.findPreference(IRREGULAR_HEART_RATE_READINGS);
        irregularHRReadings.setTitle(getString(R.string.irregular_heart_rate_readings));
        Preference digiAndroidBeta = fragment.findPreference(DIGIFIT_ANDROID_BETA_PROGRAM);
        digiAndroidBeta.setTitle(getString(R.string.elvalio_android_beta_program));
        Preference sync = fragment.findPreference(SYNC);
        // The cloud name keeps its default unless one of two build checks matches. The
        // isISpinBuild check runs first, so its name is used if both checks would be true.
        String cloudNameString = "my.examplefitness.example";
        if (AppBuild.isISpinBuild()) {
            cloudNameString = "CycleCloud";
        }
        else if(AppBuild.isBeColoradoBuild()) {
            cloudNameString = "StateWellness";
        }
        // sync_with_cloudname is a format string that receives the chosen cloud name.
        sync.setTitle(String.format(getString(R.string.sync_with_cloudname), cloudNameString));
    }

    @Override
    protected int getPreferencesXMLResource() {
        // The XML for this screen must define every key that onCreate and setUpPreferenceTitles
        // look up.
        return R.xml.getting_started_info_help;
    }
}
