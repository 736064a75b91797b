package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.Arrays;

/**
 * STAND-IN for the Facebook sign-in service's answer, which can't be had here: the result that the
 * SDK's own FacebookActivity hands back to the activity that started the sign-in, for a person
 * who signed in and was given `token`.
 */
public final class FacebookSignInAnswer {

    private FacebookSignInAnswer() {
    }

    /** The result data for the sign-in request that `started` (the SDK's intent) carries. */
    public static Intent signedIn(Intent started, String token, String userId) {
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("email", "user_birthday"), null, null, null, null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
        return new Intent().putExtras(result);
    }
}
