/*
 * Receives Firebase push token refreshes, stores the new token on the account and, when the
 * account is registered, sends it to the backend through an asynchronous account update. Before
 * registration the token is only stored locally and the sync is skipped with an error log.
 */
package com.elvalio.app.service;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FDFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FDFirebaseInstanceIdService";

    @Override
    public void onTokenRefresh() {
        // get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        DebugLog.i(TAG, "onTokenRefresh");

        ElvalioAccount account = ElvalioAccount.getInstance(ElvalioApplication.get());

        // remember registration token
        account.setPushRegistrationToken(refreshedToken);

        // sync with backend
        if (account.hasRegistered())
            syncRegistrationToken(refreshedToken);
        else
            DebugLog.e(TAG, "user has not logged in yet. registration token sync skipped.");
    }

    /**
     * Enqueues the update so it runs off the calling thread; both the response and a failure are
     * only logged, and a failure is not retried.
     */
    private void syncRegistrationToken(String token) {
        FCMRegistrationTokenRequest request = new FCMRegistrationTokenRequest(token);

        Call<WeblockerResponse> call = Weblocker.api().updateAccount(request);
        call.enqueue(new Callback<WeblockerResponse>() {
            @Override
            public void onResponse(Call call, Response response) {
                DebugLog.i(TAG, "onResponse: " + response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    private static class FCMRegistrationTokenRequest extends WeblockerRequest {

        private static final String DEVICE_PUSH_TOKENS = "device_push_tokens";

        /**
         * The token is sent as a one-element list under the device_push_tokens parameter.
         */
        FCMRegistrationTokenRequest(String token) {
            super();

            List<String> tokens = Arrays.asList(token);
            params.put(DEVICE_PUSH_TOKENS, tokens);
        }

    }
}
