package com.elvalio.app.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.testpackage.TestActivity;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeveloperPrefsActivityTest {

    @Test
    public void theServerChoiceStaysOnThisMachineAndTheSpeechTestSpeaks() throws Exception {
        SignedIn.account("developer@example.com", "secret1");
        // The device settings are read through a singleton that an earlier test's Application
        // made; a phone starts it afresh, as here, so the screen and the app share one file.
        Field deviceConfig = DeviceConfig.class.getDeclaredField("instance");
        deviceConfig.setAccessible(true);
        deviceConfig.set(null, null);
        // A debug build, the only one whose settings list this screen, always keeps the debug log.
        DeviceConfig.getInstance(SignedIn.app()).setDebugLoggingEnabled(true);
        Screens.synced(Robolectric.buildActivity(MyDataSync.class).setup().get()); // the full sync that follows signing in
        // Settings lists the developer screen in debug builds only, so it is opened directly.
        DeveloperPrefsActivity developer = Robolectric.buildActivity(DeveloperPrefsActivity.class).setup().get();
        assertEquals("https://activity-tracking.appspot.com/rpc/", Screens.preference(developer, "base_api_url").getSummary());

        Screens.choose(developer, "base_api_url", "dev-dot-activity-tracking");
        assertEquals("https://dev-dot-activity-tracking.appspot.com/rpc/", Screens.preference(developer, "base_api_url").getSummary());
        JSONObject known = new JSONObject(HttpConnection.getStringFromResponse(
                new ElvalioAccountCloudAPI(developer, null).isExist("developer@example.com")));
        assertEquals(0, known.getJSONObject("response").getJSONObject("account").getInt("code"));
        Screens.tap(developer, "reset_base_api_url");
        assertEquals("https://activity-tracking.appspot.com/rpc/", Screens.preference(developer, "base_api_url").getSummary());

        Screens.tap(developer, "data_mode");
        assertEquals(true, DeviceConfig.getInstance(developer).isSimulationMode());
        assertEquals(developer.getString(R.string.elvalio_simulation_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Screens.tap(developer, "DEVICE_CONFIG_TEXT_TO_SPEECH_KEY");
        TestActivity speech = SignedIn.nextScreen(developer, TestActivity.class);
        // It opens by mailing the full report, with the debug log's upload link.
        Intent report = shadowOf(SignedIn.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).contains(" Report for Version: "));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("/storage/debug_logs/files/android/"));
        ((EditText) speech.findViewById(R.id.tts_text_box)).setText("Two miles to go");
        speech.findViewById(R.id.tts_speak_local_language_button).performClick();
        assertEquals("Two miles to go", ShadowToast.getTextOfLatestToast());
        assertEquals("Two miles to go", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
