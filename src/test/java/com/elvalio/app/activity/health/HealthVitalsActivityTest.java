/*
 * Checks, under Robolectric, that picking Health in the main drawer opens HealthVitalsActivity,
 * and that its steps row opens a WebViewActivity whose URL carries this account's device id and
 * whose title is the steps string.
 */
package com.elvalio.app.activity.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HealthVitalsActivityTest {

    @Test
    public void eachVitalOpensItsPageForThisAccount() throws Exception {
        // The returned string must reappear as the device_id query parameter checked at the end.
        String deviceId = SignedIn.account("vitals1@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_health, 0);
        // Advances the main looper by one second so work queued by the menu tap runs before the
        // next screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HealthVitalsActivity vitals = SignedIn.nextScreen(main, HealthVitalsActivity.class);

        ((PreferenceFragmentCompat) vitals.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference("steps").performClick();

        WebViewActivity page = SignedIn.nextScreen(vitals, WebViewActivity.class);
        String url = page.getIntent().getStringExtra(WebViewActivity.WEB_VIEW_URL_KEY);
        // startsWith leaves room for further query parameters after the id. The URL is also the
        // failure message, so a mismatch shows the actual address.
        assertTrue(url, url.startsWith("https://activity-tracking.appspot.com/site/m.steps?device_id=" + deviceId));
        assertEquals(vitals.getString(R.string.steps), page.getSupportActionBar().getTitle());
    }
}
