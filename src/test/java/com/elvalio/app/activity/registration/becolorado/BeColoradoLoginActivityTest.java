/*
 * Tests BeColorado login for an account registered outside the program. With the partner build id
 * set, a wrong password shows the server's message and stores no device id. The right password
 * asks about enrollment and opens BeColoradoNewUserActivity with the email prefilled. Enrolling
 * through the fill helper shared with BeColoradoNewUserActivityTest leads to ThankYouActivity. On
 * a fresh phone the same credentials then sign in without a dialog and go on to sync.
 */
package com.elvalio.app.activity.registration.becolorado;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.registration.ThankYouActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeColoradoLoginActivityTest {

    /**
     * AppBuild is set process-wide, so after each test it goes back to the app's own package and
     * later tests don't run as the partner build.
     */
    @After
    public void buildOfThePackage() {
        AppBuild.setAppBuild(SignedIn.app().getPackageName());
    }

    @Test
    public void anAccountOutsideTheProgramIsAskedToEnroll() throws Exception {
        String email = "outside" + System.nanoTime() + "@example.com";
        SignedIn.account(email, "secret77");
        newPhone();
        // Selects the partner behaviour for the login screen built next.
        AppBuild.setAppBuild("com.elvalio.becolorado.app");
        BeColoradoLoginActivity login = Robolectric.buildActivity(BeColoradoLoginActivity.class).setup().get();
        type(login, R.id.becolorado_registration_login_email_username_text, email);
        type(login, R.id.becolorado_registration_login_password_text, "wrong-pass");
        tap(login, R.string.login);
        assertEquals("login or password is not correct", alert());
        // No device id means the failed login left the account signed out.
        assertNull(ElvalioAccount.getInstance(SignedIn.app()).getDeviceId());

        type(login, R.id.becolorado_registration_login_password_text, "secret77");
        tap(login, R.string.login);
        assertEquals("This account is not currently enrolled in the Move. Program. Would you like to finish your enrollment and start earning incentives?", alert());
        BeColoradoNewUserActivity enroll = SignedIn.nextScreen(login, BeColoradoNewUserActivity.class);
        assertEquals(email, ((TextView) enroll.findViewById(R.id.becolorado_registration_new_user_email_text)).getText().toString());
        // A non-empty employee id is passed here; in BeColoradoNewUserActivityTest an empty one
        // yields a plain account outside the program instead.
        BeColoradoNewUserActivityTest.fill(enroll, email, "Olly", "Outside", "E-2002", "secret77", "secret77");
        until(enroll::isFinishing);
        SignedIn.nextScreen(enroll, ThankYouActivity.class);

        // now enrolled: the same sign-in goes on without the question
        newPhone();
        login = Robolectric.buildActivity(BeColoradoLoginActivity.class).setup().get();
        type(login, R.id.becolorado_registration_login_email_username_text, email);
        type(login, R.id.becolorado_registration_login_password_text, "secret77");
        tap(login, R.string.login);
        // Login completes asynchronously; a stored device id marks that it has.
        until(() -> ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() != null);
        // No dialog confirms that the enrollment question is skipped once the account is enrolled.
        assertNull(dialog());
        sync(login);
    }
}
