/*
 * Checks the change-email flow from the profile against the server. An invalid address and an
 * address that already has an account are both refused with alerts and leave the stored email
 * alone. A new address is saved on the phone, closes the screen, and then signs in on the server
 * with the old password.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeEmailActivityTest {

    @Test
    public void signedInUserChangesTheEmailFromTheProfile() throws Exception {
        // nanoTime keeps the addresses unique between runs against the same server.
        String taken = "other" + System.nanoTime() + "@example.com";
        // The first account only supplies an address that is already taken. The second sign-in is
        // the one the rest of the test uses, as the email check below shows.
        SignedIn.account(taken, "secret77");
        String email = "old" + System.nanoTime() + "@example.com";
        SignedIn.account(email, "secret77");
        MainActivity main = (MainActivity) start();
        main.findViewById(R.id.main_activity_menu_profile_name).performClick();
        MyProfileActivity profile = SignedIn.nextScreen(main, MyProfileActivity.class);
        ((PreferenceFragmentCompat) profile.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("EmailAddress").performClick();
        ChangeEmailActivity change = SignedIn.nextScreen(profile, ChangeEmailActivity.class);

        type(change, R.id.registration_change_email_email_text, "not an email");
        tap(change, R.string.update_email);
        assertEquals(change.getString(R.string.an_email_is_required), alert());
        type(change, R.id.registration_change_email_email_text, taken);
        tap(change, R.string.update_email);
        assertEquals(change.getString(R.string.you_cannot_change_your_email_to_an_already_existing_account_email), alert());
        // After both refusals the stored address is still the second account's.
        assertEquals(email, ElvalioAccount.getInstance(SignedIn.app()).getEmail());

        String newEmail = "new" + System.nanoTime() + "@example.com";
        type(change, R.id.registration_change_email_email_text, newEmail);
        tap(change, R.string.update_email);
        assertEquals(change.getString(R.string.your_email_and_username_have_been_updated), alert());
        assertTrue(change.isFinishing());
        assertEquals(newEmail, ElvalioAccount.getInstance(SignedIn.app()).getEmail());
        // the server now signs the user in with the new email and the same password
        String body = HttpConnection.getStringFromResponse(
                new ElvalioAccountCloudAPI(SignedIn.app(), null).authenticateWithLogin(newEmail, "secret77"));
        // Authenticating again with the new address shows that the server, not only the phone,
        // holds the change.
        assertEquals(newEmail, new JSONObject(body).getJSONObject("response").getJSONObject("account").getString("email"));
    }
}
