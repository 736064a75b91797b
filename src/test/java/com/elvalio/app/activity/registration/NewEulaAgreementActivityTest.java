/*
 * Robolectric tests of the terms screen a signed-in user reaches when the new-terms preference is
 * unset. newTerms signs in a fresh account, wipes stored preferences, sets only the older
 * "license_agreement" answer, and starts the app; the first screen finishes and hands on to
 * NewEulaAgreementActivity. Accepting must store the AGREED key and open a live MainActivity.
 * Cancelling must close the terms screen, leave the key unset, and make the next start finish the
 * same way again.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.start;
import static com.elvalio.app.Screens.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.kit.profile.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewEulaAgreementActivityTest {

    /**
     * The key the accept path writes; the tests check only whether it is set (non-null), never its
     * value.
     */
    private static final String AGREED = "should_show_new_user_agreement";

    /** A signed-in user who has not agreed to the new terms starts the app. */
    private static NewEulaAgreementActivity newTerms() throws Exception {
        // The nanoTime suffix gives every call a new login, so repeated runs do not reuse an
        // existing account.
        SignedIn.account("terms" + System.nanoTime() + "@example.com", "secret77");
        // clearData must come before putString, or the older agreement answer set next would be
        // wiped as well.
        PrefUtil.clearData(SignedIn.app());
        PrefUtil.putString(SignedIn.app(), "license_agreement", "YES");
        Activity main = start();
        assertTrue(main.isFinishing());
        return SignedIn.nextScreen(main, NewEulaAgreementActivity.class);
    }

    @Test
    public void newTermsAreAcceptedBeforeTheMainScreen() throws Exception {
        NewEulaAgreementActivity terms = newTerms();
        tap(terms, R.string.layout_accept);
        assertNotNull(PrefUtil.getString(SignedIn.app(), AGREED));
        assertFalse(SignedIn.nextScreen(terms, MainActivity.class).isFinishing());
    }

    @Test
    public void declinedTermsCloseTheAppAndAskAgain() throws Exception {
        NewEulaAgreementActivity terms = newTerms();
        tap(terms, R.string.cancel);
        assertTrue(terms.isFinishing());
        assertNull(PrefUtil.getString(SignedIn.app(), AGREED));
        // A fresh start finishes its first screen just as in newTerms, so the declined terms are
        // still pending.
        assertTrue(start().isFinishing());
    }
}
