package com.elvalio.app.util;

import android.os.Bundle;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.Date;

import org.json.JSONObject;

/**
 * Facebook sign-in helpers on the Facebook SDK.
 */
public class FacebookUtil {

    private static final String TAG = "FacebookUtil";

    /**
     * The Graph API gives the birthday as month/day/year.
     */
    private static final String FACEBOOK_BIRTHDAY_FORMAT = "MM/dd/yyyy";
    private static final String PROFILE_BIRTHDATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Keeps the token of a new Facebook sign-in in the profile, then asks the Graph API for the
     * user's name, email, gender and birthday (the permissions the sign-in button requests) and
     * fills the profile with those that come back. The answer arrives later, on the main thread.
     */
    public static void requestUserInfo(AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }
        final Profile profile = Profile.getInstance(ElvalioApplication.get());
        profile.setFbAccessToken(accessToken.getToken());
        profile.setFbExpiresToken(accessToken.getExpires().getTime());

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (user == null) {
                    DebugLog.e(TAG, "user info request failed: " + response.getError());
                    return;
                }
                String name = JSONUtils.getString(user, "name");
                if (name != null) {
                    profile.setName(name);
                }
                String email = JSONUtils.getString(user, "email");
                if (email != null) {
                    profile.setEmailAddress(email);
                }
                // The profile keeps "Male" or "Female".
                String gender = JSONUtils.getString(user, "gender");
                if ("male".equals(gender)) {
                    profile.setGender("Male");
                } else if ("female".equals(gender)) {
                    profile.setGender("Female");
                }
                // A birthday without its year is left out.
                String birthday = JSONUtils.getString(user, "birthday");
                Date birthDate = (birthday != null && birthday.length() == FACEBOOK_BIRTHDAY_FORMAT.length())
                        ? DateUtil.dateFromString(birthday, FACEBOOK_BIRTHDAY_FORMAT) : null;
                if (birthDate != null) {
                    profile.setBirthDate(DateUtil.formatDate(birthDate, PROFILE_BIRTHDATE_FORMAT));
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
