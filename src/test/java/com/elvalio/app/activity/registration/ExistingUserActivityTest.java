/*
 * Covers signing in to an existing account, recovering a password, and failing to reach the
 * server. The sign-in test first builds an account with a synced profile name and clears the
 * phone. It then goes through LaunchActivity and ExistingUserActivity. A wrong password must leave
 * no device id, and the right one must restore the account, its name and its email on the main
 * screen. Emails get nanoTime suffixes so reruns against one server do not collide.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ExistingUserActivityTest {

    @Test
    public void userSignsInAfterAWrongPasswordAndGetsTheAccountBack() throws Exception {
        String email = "back" + System.nanoTime() + "@example.com";
        newPhone();
        SignedIn.account(email, "right-pass");
        Profile.getInstance(SignedIn.app()).setName("Sam Walker");
        Profile.getInstance(SignedIn.app()).setProfileDataChangeDate(new Date());
        // Syncing puts the name on the server, so the later sign-in can show it only if it comes
        // back from there.
        synced(Robolectric.buildActivity(MyDataSync.class).setup().get());
        // The second newPhone starts the sign-in from a phone whose device id is empty, as checked
        // after the wrong password.
        newPhone();

        LaunchActivity launch = SignedIn.nextScreen(start(), LaunchActivity.class);
        tap(launch, R.string.login);
        ExistingUserActivity login = SignedIn.nextScreen(launch, ExistingUserActivity.class);
        type(login, R.id.registration_existing_user_username_text, email);
        type(login, R.id.registration_existing_user_password_text, "wrong-pass");
        tap(login, R.string.login);
        assertEquals(login.getString(R.string.login_or_password_is_not_correct), alert());
        // A refused password must not register the phone.
        assertNull(ElvalioAccount.getInstance(SignedIn.app()).getDeviceId());

        type(login, R.id.registration_existing_user_password_text, "right-pass");
        tap(login, R.string.login);
        // The login request completes asynchronously, so the test waits for the device id before
        // syncing and opening the main screen.
        until(() -> ElvalioAccount.getInstance(SignedIn.app()).getDeviceId() != null);
        sync(login);
        MainActivity main = SignedIn.nextScreen(login, MainActivity.class);
        assertFalse(main.isFinishing());
        assertNotNull(ElvalioAccount.getInstance(SignedIn.app()).getAccountId()); // the support ticket's number
        assertEquals("Sam Walker", ((TextView) main.findViewById(R.id.main_activity_menu_profile_name)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.main_activity_menu_username_email)).getText().toString());
        // Hands the login screen's result to the launch screen, which then closes.
        shadowOf(launch).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void forgottenPasswordIsSentOnlyForAKnownEmail() throws Exception {
        String email = "lost" + System.nanoTime() + "@example.com";
        SignedIn.account(email, "right-pass");
        newPhone();
        ExistingUserActivity login = Robolectric.buildActivity(ExistingUserActivity.class).setup().get();
        tap(login, R.string.reset_passoword);
        AccountRecoverActivity recover = SignedIn.nextScreen(login, AccountRecoverActivity.class);
        tap(recover, R.string.layout_send_email);
        // An empty field, an unknown address and a known address each give a different alert, and
        // only the last is a success.
        assertEquals(recover.getString(R.string.an_email_is_required), alert());
        type(recover, R.id.registration_account_recover_username_text, "nobody@example.com");
        tap(recover, R.string.layout_send_email);
        assertEquals(recover.getString(R.string.no_account_with_that_email_address_exists), alert());
        type(recover, R.id.registration_account_recover_username_text, email);
        tap(recover, R.string.layout_send_email);
        assertEquals(recover.getString(R.string.check_your_email_for_your_recovery_information), alert());
    }

    @Test
    public void withNoServerTheSignInReportsAConnectionError() throws Exception {
        newPhone();
        DeviceConfig.getInstance(SignedIn.app()).setBaseAPIUrl("offline"); // a host name nothing maps
        try {
            ExistingUserActivity login = Robolectric.buildActivity(ExistingUserActivity.class).setup().get();
            type(login, R.id.registration_existing_user_username_text, "someone@example.com");
            type(login, R.id.registration_existing_user_password_text, "right-pass");
            tap(login, R.string.login);
            // The toast follows the failed request, so the test waits for it before reading its
            // text.
            until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(login.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertNull(ElvalioAccount.getInstance(SignedIn.app()).getDeviceId());
            // A connection failure leaves the login screen open, unlike a sign-in that succeeds.
            assertFalse(login.isFinishing());
        } finally {
            // Reset in finally so later tests talk to the normal server again.
            DeviceConfig.getInstance(SignedIn.app()).resetBaseAPIUrl();
        }
    }
}
