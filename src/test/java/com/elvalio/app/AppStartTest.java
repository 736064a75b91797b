/*
 * Robolectric tests that start the app as a phone's launcher would, then check where a new user
 * and a signed-in user end up. startFromLauncher finds the one activity the package manager lists
 * for the launcher intent and builds it through setup. Each test then follows the intents that
 * activity started, or inspects the activity itself.
 */
package com.elvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Activity startFromLauncher() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity must match, so get(0) below is the one the phone would
        // start.
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    @Test
    public void newUserIsWelcomedWithSignInAndNewUserChoices() throws Exception {
        Activity first = startFromLauncher();
        assertTrue(first.isFinishing());
        // The location permission request comes first; the welcome screen follows it.
        Intent next = shadowOf(first).getNextStartedActivity();
        // Started intents come back in order; those naming no component are skipped. If none names
        // one, next becomes null and the test fails with an exception.
        while (next.getComponent() == null) {
            next = shadowOf(first).getNextStartedActivity();
        }
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        assertNotNull(welcome.findViewById(R.id.registration_launch_facebook_login_button));
    }

    @Test
    public void signedInUserReachesMainScreen() throws Exception {
        // These values are stored before the launch, so the launcher activity reads them when
        // setup runs.
        ElvalioAccount.getInstance(RuntimeEnvironment.getApplication()).setDeviceId("device-1");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "license_agreement", "YES");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "should_show_new_user_agreement", "shown");

        Activity main = startFromLauncher();
        // Here the launcher activity is itself the main screen and stays open, rather than
        // finishing and handing on.
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.main_activity_carousel));
    }
}
