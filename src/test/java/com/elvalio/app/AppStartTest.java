package com.elvalio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elvalio.app.activity.registration.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentShowsWelcomeScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertTrue(found.size() == 1);
        Class<?> cls = Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launcher).setup().get();
        assertTrue(activity instanceof LaunchActivity);
        assertNotNull(activity.findViewById(R.id.registration_launch_facebook_login_button));
    }
}
