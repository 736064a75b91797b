package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.Profile;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookSignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Taps the Facebook button and does the phone's part: the sign-in screen that the SDK starts
     * goes to the Facebook stand-in, whose answer (its person signed in) comes back as that screen's result.
     */
    private static LaunchActivity facebookSignIn() throws Exception {
        newPhone();
        AccessToken.setCurrentAccessToken(null); // the SDK's sign-in is not kept on a new phone
        LaunchActivity launch = SignedIn.nextScreen(start(), LaunchActivity.class);
        launch.findViewById(R.id.registration_launch_facebook_login_button).performClick();
        Intent started = shadowOf(launch).getNextStartedActivityForResult().intent;
        while (!FacebookActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
            started = shadowOf(launch).getNextStartedActivityForResult().intent;
        }
        shadowOf(launch).receiveResult(started, Activity.RESULT_OK, FacebookSignInService.signIn(started));
        return launch;
    }

    @Test
    public void facebookSignInMakesAnAccountOnceThenSignsInWithIt() throws Exception {
        LaunchActivity first = facebookSignIn();
        until(first::isFinishing);
        SignedIn.nextScreen(first, ThankYouActivity.class);
        assertEquals("Facebook", ElvalioAccount.getInstance(SignedIn.app()).getLogin());
        // the stand-in's Graph answer for its person: name, and birthday 04/17/1988
        until(() -> "Dana Whitfield".equals(Profile.getInstance(SignedIn.app()).getName()));
        assertEquals("1988-04-17T00:00:00", Profile.getInstance(SignedIn.app()).getBirthDate());
        String accountLogin = ElvalioAccount.getInstance(SignedIn.app()).getUsername();

        LaunchActivity again = facebookSignIn();
        until(() -> ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() != null);
        assertEquals(accountLogin, ElvalioAccount.getInstance(SignedIn.app()).getUsername());
        sync(again);
        MainActivity main = SignedIn.nextScreen(again, MainActivity.class);
        assertFalse(main.isFinishing());
    }
}
