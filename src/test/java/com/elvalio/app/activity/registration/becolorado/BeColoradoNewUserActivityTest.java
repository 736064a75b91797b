/*
 * Tests enrollment in the BeColorado build. Before each test a fresh phone is set to the partner
 * build id, and afterwards the app's own id is restored. The first test enrolls from
 * LaunchBeColoradoActivity, skips the profile, and reaches MainActivity. On a new phone it then
 * signs in with email, password and employee id and goes straight to sync and the main screen. The
 * second test runs the form through a table of inputs that each break one rule, then an empty
 * employee id, which warns but still makes a plain account.
 */
package com.elvalio.app.activity.registration.becolorado;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.ThankYouActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeColoradoNewUserActivityTest {

    /**
     * Runs before every test, so each starts on a fresh phone under the partner build.
     */
    @Before
    public void partnerBuild() throws Exception {
        newPhone();
        AppBuild.setAppBuild("com.elvalio.becolorado.app");
    }

    /**
     * Restores the package's own build id, because AppBuild is shared by every test in the
     * process.
     */
    @After
    public void buildOfThePackage() {
        AppBuild.setAppBuild(SignedIn.app().getPackageName());
    }

    /**
     * Types the six enrollment fields in form order and taps Enroll. It is package-private so
     * BeColoradoLoginActivityTest can reuse it, and an empty string leaves a field blank.
     */
    static void fill(BeColoradoNewUserActivity enroll, String email, String first, String last, String employeeId, String password, String confirm) {
        type(enroll, R.id.becolorado_registration_new_user_email_text, email);
        type(enroll, R.id.becolorado_registration_new_user_first_name_text, first);
        type(enroll, R.id.becolorado_registration_new_user_last_name_text, last);
        type(enroll, R.id.becolorado_registration_new_user_employee_id_text, employeeId);
        type(enroll, R.id.becolorado_registration_new_user_password_text, password);
        type(enroll, R.id.becolorado_registration_new_user_confirm_password_text, confirm);
        tap(enroll, R.string.enroll);
    }

    @Test
    public void employeeEnrollsSignsOutAndSignsInAgain() throws Exception {
        // start() lands on LaunchBeColoradoActivity because of the partner build id set before the
        // test.
        LaunchBeColoradoActivity launch = SignedIn.nextScreen(start(), LaunchBeColoradoActivity.class);
        tap(launch, R.string.enroll);
        BeColoradoNewUserActivity enroll = SignedIn.nextScreen(launch, BeColoradoNewUserActivity.class);
        String email = "employee" + System.nanoTime() + "@example.com";
        fill(enroll, email, "Erin", "Mover", "E-1001", "secret77", "secret77");
        // The enrollment screen finishes only once the server call returns.
        until(enroll::isFinishing);
        ThankYouActivity thanks = SignedIn.nextScreen(enroll, ThankYouActivity.class);
        tap(thanks, R.string.layout_continue);
        // The dialog after Continue appears asynchronously, so the test waits for it.
        until(() -> dialog() != null);
        button(dialog(), DialogInterface.BUTTON_NEGATIVE); // "Skip" the profile
        assertFalse(SignedIn.nextScreen(thanks, MainActivity.class).isFinishing());
        assertEquals(email, ElvalioAccount.getInstance(SignedIn.app()).getEmail());

        // A second fresh phone makes the sign-in begin with no stored account.
        newPhone();
        launch = SignedIn.nextScreen(start(), LaunchBeColoradoActivity.class);
        tap(launch, R.string.login);
        BeColoradoLoginActivity login = SignedIn.nextScreen(launch, BeColoradoLoginActivity.class);
        type(login, R.id.becolorado_registration_login_email_username_text, email);
        type(login, R.id.becolorado_registration_login_password_text, "secret77");
        // Signs in with the same employee id used at enrollment, E-1001.
        type(login, R.id.becolorado_registration_login_employee_id_text, "E-1001");
        tap(login, R.string.login);
        until(() -> ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() != null);
        sync(login); // an enrolled employee goes straight on to the sync
        assertFalse(SignedIn.nextScreen(login, MainActivity.class).isFinishing());
    }

    @Test
    public void enrollmentChecksEachFieldInTurn() throws Exception {
        BeColoradoNewUserActivity enroll = Robolectric.buildActivity(BeColoradoNewUserActivity.class).setup().get();
        // Each row holds email, first name, last name, password, confirmation and expected alert,
        // with the employee id fixed at "E-1". Each row breaks one rule and passes the checks
        // before it. For example, "short" twice matches its confirmation but fails the 7-character
        // minimum, and "secret77" against "secret78" fails the match.
        String[][] cases = {
                {"", "Erin", "Mover", "secret77", "secret77", "Email is required."},
                {"not-an-email", "Erin", "Mover", "secret77", "secret77", enroll.getString(R.string.email_is_not_correct)},
                {"erin@example.com", "", "Mover", "secret77", "secret77", "First Name is required."},
                {"erin@example.com", "Erin", "", "secret77", "secret77", "Last Name is required."},
                {"erin@example.com", "Erin", "Mover", "", "secret77", "Password is required."},
                {"erin@example.com", "Erin", "Mover", "secret77", "", "Confirm Password is required."},
                {"erin@example.com", "Erin", "Mover", "short", "short", enroll.getString(R.string.password_must_be_at_least_7_characters)},
                {"erin@example.com", "Erin", "Mover", "secret77", "secret78", enroll.getString(R.string.please_try_again)},
        };
        for (String[] c : cases) {
            // The same activity is reused across rows; fill types every field again each time.
            fill(enroll, c[0], c[1], c[2], "E-1", c[3], c[4]);
            assertEquals(c[5], alert());
        }
        // without an employee id the user may go on with a plain account, outside the program
        String email = "plain" + System.nanoTime() + "@example.com";
        fill(enroll, email, "Pat", "Plain", "", "secret77", "secret77");
        // An empty employee id brings a warning rather than a block; the steps that follow show
        // enrollment still goes ahead.
        assertEquals(enroll.getString(R.string.there_was_no_employee_id_specified_no_be_colorado_move_program_membership_etc), alert());
        // The screen finishes after the warning, and the stored email below shows a plain account
        // was made.
        until(enroll::isFinishing);
        SignedIn.nextScreen(enroll, ThankYouActivity.class);
        assertEquals(email, ElvalioAccount.getInstance(SignedIn.app()).getEmail());
    }
}
