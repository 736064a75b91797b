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
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookSignInAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** Taps the Facebook button; the sign-in service answers that the person holding `token` signed in. */
    private static LaunchActivity facebookSignIn(String token) throws Exception {
        newPhone();
        AccessToken.setCurrentAccessToken(null); // the SDK's sign-in is not kept on a new phone
        LaunchActivity launch = SignedIn.nextScreen(start(), LaunchActivity.class);
        launch.findViewById(R.id.registration_launch_facebook_login_button).performClick();
        Intent started = shadowOf(launch).getNextStartedActivityForResult().intent;
        while (!FacebookActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
            started = shadowOf(launch).getNextStartedActivityForResult().intent;
        }
        shadowOf(launch).receiveResult(started, Activity.RESULT_OK, FacebookSignInAnswer.signedIn(started, token, "4711"));
        return launch;
    }

    @Test
    public void facebookSignInMakesAnAccountOnceThenSignsInWithIt() throws Exception {
        String token = "facebook-token-" + System.nanoTime();
        LaunchActivity first = facebookSignIn(token);
        until(first::isFinishing);
        SignedIn.nextScreen(first, ThankYouActivity.class);
        assertEquals("Facebook", ElvalioAccount.getInstance(SignedIn.app()).getLogin());
        String accountLogin = ElvalioAccount.getInstance(SignedIn.app()).getUsername();

        LaunchActivity again = facebookSignIn(token);
        until(() -> ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() != null);
        assertEquals(accountLogin, ElvalioAccount.getInstance(SignedIn.app()).getUsername());
        sync(again);
        MainActivity main = SignedIn.nextScreen(again, MainActivity.class);
        assertFalse(main.isFinishing());
    }
}
