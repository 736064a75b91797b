/*
 * Exercises MyProfileActivity under Robolectric against the server. The first test reaches the
 * profile from the drawer header and edits name, weight, height and birth date through the
 * preference dialogs and keypad helpers. It checks the shown titles and the web-backed rows, then
 * syncs and reads the stored profile back from the server's account call. The second test starts
 * from a cleared profile, switches the unit of measure and checks that weights, heights and the
 * voice distance setting follow.
 */
package com.elvalio.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.AdvancedWebViewActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.Profile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    private static String title(MyProfileActivity profile, String key) {
        // Titles carry the formatted value with its unit, so comparing them checks the conversion
        // as the user sees it.
        return Screens.preference(profile, key).getTitle().toString();
    }

    @Test
    public void theUserEditsTheProfileAndTheServerGetsIt() throws Exception {
        String deviceId = SignedIn.account("profile@example.com", "secret1");
        Profile.getInstance(SignedIn.app()).clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_navigation_menu);
        drawer.getHeaderView(0).findViewById(R.id.main_activity_menu_profile_name).performClick();
        // Paused and stopped so the main screen is in the background, as it would be once the
        // profile screen is on top.
        main.pause().stop();
        ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class,
                Screens.nextIntent(main.get(), MyProfileActivity.class)).setup();
        MyProfileActivity profile = screen.get();

        Screens.tap(profile, "Name");
        AlertDialog name = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
        Screens.field(name.getWindow().getDecorView()).setText("Pat Rower");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler store the name before the next row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(profile, "Weight");
        Screens.keypad("180");
        Screens.tap(profile, "Height");
        // Height takes two keypad entries, feet then inches. Here 5 and 11 give the 5'11" title
        // and 71 inches on the server (5 * 12 + 11).
        Screens.keypad("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.keypad("11");
        Screens.tap(profile, "BirthDate");
        CalendarDatePickerDialogFragment birthday = (CalendarDatePickerDialogFragment)
                profile.getSupportFragmentManager().findFragmentByTag("birthdayPicker");
        // The month is zero-based, so 5 here becomes June, as the June 20, 1985 title shows.
        birthday.onDayOfMonthSelected(1985, 5, 20);
        birthday.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pat Rower", title(profile, "Name"));
        assertEquals("180.0 lb.", title(profile, "Weight"));
        assertEquals("5'11\"", title(profile, "Height"));
        assertEquals("June 20, 1985", title(profile, "BirthDate"));

        // The resting heart rate comes from the web hub; the photo is chosen on the web site.
        Screens.tap(profile, "HeartRateSitting");
        // The row leaves the app with an ACTION_VIEW intent, so only its action is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(profile).getNextStartedActivity().getAction());
        Screens.tap(profile, "Photo");
        AdvancedWebViewActivity photo = SignedIn.nextScreen(profile, AdvancedWebViewActivity.class);
        assertEquals("Select Photo", photo.getSupportActionBar().getTitle());

        shadowOf(profile).clickMenuItem(238);
        Screens.synced(SignedIn.nextScreen(profile, MyDataSync.class));
        HttpConnection server = new HttpConnection(null);
        // The request gives dateFrom at the 1970 epoch start, so the edits made above all fall
        // after it.
        server.request(DeviceConfig.getInstance(profile).getWeblockerAPI("account/get_account"),
                "{\"deviceId\":\"" + deviceId + "\",\"account\":{\"dateFrom\":\"1970-01-01T00:00:00\"}}", false);
        JSONObject kept = new JSONObject(HttpConnection.getStringFromResponse(server.getResponse()))
                .getJSONObject("response").getJSONObject("account").getJSONObject("profile");
        assertEquals("Pat Rower", kept.getString("name"));
        // Weight is stored as the pound value typed, 180.0.
        assertEquals("180.0", kept.getString("weight"));
        assertEquals("71", kept.getString("height"));
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time part the
        // server adds is ignored.
        assertEquals("1985-06-20", kept.getString("birthDate").substring(0, 10));
        screen.pause();
    }

    @Test
    public void unitsSwitchTheShownValuesAndTheVoiceDistances() throws Exception {
        SignedIn.account("units@example.com", "secret1");
        Profile.getInstance(SignedIn.app()).clear();
        ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup();
        MyProfileActivity profile = screen.get();
        // A cleared profile shows these starting values in US units.
        assertEquals("170.0 lb.", title(profile, "Weight"));
        assertEquals("5'10\"", title(profile, "Height"));

        Screens.choose(profile, "UnitOfMeasure", "Metric");
        // The same stored values converted: 170 lb × 0.4536 ≈ 77.1 kg and 70 in × 0.0254 ≈ 1.78 m.
        assertEquals("77.1 Kg", title(profile, "Weight"));
        assertEquals("1.78 meters", title(profile, "Height"));
        assertEquals("68.0 Kg", title(profile, "WeightGoal"));
        Screens.tap(profile, "Weight");
        Screens.keypad("80");
        // A metric entry is shown back as typed, in kilograms.
        assertEquals("80.0 Kg", title(profile, "Weight"));

        // A run's spoken distance follows the units: a mile becomes a kilometer.
        VoicePrefsActivity run = Robolectric.buildActivity(VoicePrefsActivity.class,
                new Intent().putExtra("ViewType", 128)).setup().get();
        // The run voice settings read the current unit, so the one-unit distance now shows in
        // kilometers.
        assertEquals("1 km", Screens.preference(run, "distanceList").getSummary());

        Screens.choose(profile, "UnitOfMeasure", "US");
        // Back in US units, the 80 kg entered above reads as 176.4 lb (80 / 0.4536 ≈ 176.4).
        assertEquals("176.4 lb.", title(profile, "Weight"));
        screen.pause();
    }
}
