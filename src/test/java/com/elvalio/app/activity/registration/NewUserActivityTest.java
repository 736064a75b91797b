/*
 * Robolectric tests that drive registration through LaunchActivity, NewUserActivity and
 * ThankYouActivity against the account server. The first test registers a fresh email and confirms
 * its password in a dialog. It then uses existCode to check the server knows the login, fills the
 * profile through pickers and keypads, and syncs. It ends on MainActivity showing the new name and
 * email, and finally hands NewUserActivity's result back to LaunchActivity, which then finishes.
 * The second test walks the form's error messages one rule at a time and ends with a mismatched
 * password confirmation.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewUserActivityTest {

    /**
     * Calls the server's isExist for a login and reads the integer at response.account.code from
     * the JSON reply; the tests expect 0 for a login the server holds.
     */
    private static int existCode(String login) throws Exception {
        String body = HttpConnection.getStringFromResponse(new ElvalioAccountCloudAPI(SignedIn.app(), null).isExist(login));
        return new JSONObject(body).getJSONObject("response").getJSONObject("account").getInt("code");
    }

    @Test
    public void newUserCreatesAnAccountAndReachesTheMainScreen() throws Exception {
        newPhone();
        LaunchActivity launch = SignedIn.nextScreen(start(), LaunchActivity.class);
        tap(launch, R.string.terms_and_conditions);
        SignedIn.nextScreen(launch, EulaActivity.class).finish();
        tap(launch, R.string.registration);
        NewUserActivity newUser = SignedIn.nextScreen(launch, NewUserActivity.class);
        String email = "new" + System.nanoTime() + "@example.com";
        type(newUser, R.id.registration_new_user_profile_name_text, "Pat Runner");
        type(newUser, R.id.registration_new_user_email_text, email);
        type(newUser, R.id.registration_new_user_password_text, "secret77");
        tap(newUser, R.string.layout_continue);
        // The confirmation dialog appears after Continue without a fixed delay, so the test polls
        // until it is showing before typing into it.
        until(() -> dialog() != null);
        // Typing the same password as the form confirms it; the second test types a different one
        // to reach the mismatch message.
        field(dialog(), EditText.class).setText("secret77");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // NewUserActivity finishes only after registration completes, so the server and account
        // checks below wait for that.
        until(newUser::isFinishing);
        assertEquals(0, existCode(email)); // the server holds the account under this login
        assertEquals(email, ElvalioAccount.getInstance(SignedIn.app()).getEmail());

        ThankYouActivity thanks = SignedIn.nextScreen(newUser, ThankYouActivity.class);
        thanks.findViewById(R.id.registration_thank_you_gender_text).performClick();
        // Index 1 of the gender list; pick works by position, not by label.
        pick(1);
        thanks.findViewById(R.id.registration_thank_you_birthday_text).performClick();
        // An empty keypad entry confirms the birthday dialog as it opens; the birthday text
        // asserted further down is what that leaves in the field.
        keypad("");
        thanks.findViewById(R.id.registration_thank_you_fitness_level_text).performClick();
        // Index 2 of the fitness list is the entry shown as "3 - Light activity", as the assertion
        // below checks.
        pick(2);
        thanks.findViewById(R.id.registration_thank_you_weight_text).performClick();
        keypad("180");
        thanks.findViewById(R.id.registration_thank_you_weight_goal_text).performClick();
        keypad("170");
        thanks.findViewById(R.id.registration_thank_you_height_text).performClick();
        // The height takes two keypad entries, 5 then 10; the 200 ms advance of the main looper
        // between them lets the second keypad show before it is typed into.
        keypad("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        keypad("10");
        assertEquals("January 5, 1958", ((TextView) thanks.findViewById(R.id.registration_thank_you_birthday_text)).getText().toString());
        assertEquals("3 - Light activity", ((TextView) thanks.findViewById(R.id.registration_thank_you_fitness_level_text)).getText().toString());
        tap(thanks, R.string.layout_continue);
        // Runs the sync that Continue starts, before MainActivity is looked for.
        sync(thanks);

        MainActivity main = SignedIn.nextScreen(thanks, MainActivity.class);
        assertFalse(main.isFinishing());
        assertNotNull(ElvalioAccount.getInstance(SignedIn.app()).getAccountId()); // the support ticket's number
        assertEquals(email, ((TextView) main.findViewById(R.id.main_activity_menu_username_email)).getText().toString());
        assertEquals("Pat Runner", ((TextView) main.findViewById(R.id.main_activity_menu_profile_name)).getText().toString());
        // Robolectric does not pass results between activities by itself, so NewUserActivity's
        // intent and result code are delivered to LaunchActivity by hand; receiving them is what
        // makes LaunchActivity finish.
        shadowOf(launch).receiveResult(newUser.getIntent(), shadowOf(newUser).getResultCode(), null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void newUserIsStoppedByEmptyFieldsBadEmailShortOrUnconfirmedPasswordAndATakenEmail() throws Exception {
        // This account is registered before newPhone, so the row that submits this email later
        // hits the existing-account check.
        String taken = "taken" + System.nanoTime() + "@example.com";
        SignedIn.account(taken, "secret77");
        newPhone();
        // Built directly rather than from LaunchActivity, since this test only exercises the
        // form's checks.
        NewUserActivity newUser = org.robolectric.Robolectric.buildActivity(NewUserActivity.class).setup().get();
        // Only the email is filled and the password is left empty, which triggers the all-fields
        // message.
        type(newUser, R.id.registration_new_user_email_text, "someone@example.com");
        tap(newUser, R.string.layout_continue);
        assertEquals(newUser.getString(R.string.all_fields_must_be_populated), alert());

        // Each row holds email, password and expected alert. Each row passes the checks that the
        // earlier rows failed, so the order follows the order of the form's checks; "short" has 5
        // characters, below the 7-character minimum.
        String[][] cases = {
                {"not-an-email", "secret77", newUser.getString(R.string.email_is_not_correct)},
                {"free" + System.nanoTime() + "@example.com", "short", newUser.getString(R.string.password_must_be_at_least_7_characters)},
                {taken, "secret77", newUser.getString(R.string.account_already_exists_please_choose_another_email_address)},
        };
        for (String[] c : cases) {
            type(newUser, R.id.registration_new_user_email_text, c[0]);
            type(newUser, R.id.registration_new_user_password_text, c[1]);
            tap(newUser, R.string.layout_continue);
            // The row's email is the assertion message, so a failure names the row that broke.
            assertEquals(c[0], c[2], alert());
        }

        type(newUser, R.id.registration_new_user_email_text, "free" + System.nanoTime() + "@example.com");
        type(newUser, R.id.registration_new_user_password_text, "secret77");
        tap(newUser, R.string.layout_continue);
        until(() -> dialog() != null);
        // "secret78" differs from the typed "secret77", so confirmation fails with
        // please_try_again and the form stays open.
        field(dialog(), EditText.class).setText("secret78");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(newUser.getString(R.string.please_try_again), alert());
        assertFalse(newUser.isFinishing());
    }
}
