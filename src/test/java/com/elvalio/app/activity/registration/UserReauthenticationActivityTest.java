/*
 * Checks that a sync with a replaced device id leads to UserReauthenticationActivity. The
 * account's device id is overwritten with a made-up value and MyDataSync is run. The screen that
 * follows must ask for the password with the email already filled in. A wrong password shows an
 * error; the right one shows thanks, finishes the screen and stores a different device id.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.account.ElvalioAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserReauthenticationActivityTest {

    @Test
    public void anExpiredSessionAsksForThePasswordAgain() throws Exception {
        String email = "again" + System.nanoTime() + "@example.com";
        SignedIn.account(email, "right-pass");
        // The sync that follows sends this device id; the last assertion checks that a successful
        // login replaced it.
        ElvalioAccount.getInstance(SignedIn.app()).setDeviceId("expired-session");
        MyDataSync sync = synced(Robolectric.buildActivity(MyDataSync.class).setup().get());

        UserReauthenticationActivity again = SignedIn.nextScreen(sync, UserReauthenticationActivity.class);
        assertEquals(again.getString(R.string.please_validate_your_account_for_security_purposes_enter_password), alert());
        assertEquals(email, ((TextView) again.findViewById(R.id.registration_existing_user_username_text)).getText().toString());
        // The email field is prefilled, so only the password is typed on each attempt.
        type(again, R.id.registration_existing_user_password_text, "wrong-pass");
        tap(again, R.string.login);
        assertEquals(again.getString(R.string.password_is_not_correct), alert());
        type(again, R.id.registration_existing_user_password_text, "right-pass");
        tap(again, R.string.login);
        assertEquals(again.getString(R.string.thank_you), alert());
        assertTrue(again.isFinishing());
        // A new device id after login shows the session was renewed rather than left as set above.
        assertNotEquals("expired-session", ElvalioAccount.getInstance(SignedIn.app()).getDeviceId());
    }
}
