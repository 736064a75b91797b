/*
 * Changes the account email in two network steps. updateClicked validates the field and starts
 * ExistingAccountTask to ask whether the address is taken. onCheck reads that reply, and only when
 * the code says no account exists does sendUpdate start UpdateAccountTask, sending the address as
 * both email and login along with the device ID. onSendComplete treats a reply containing syncDate
 * as success, stores the address locally as email, login and username, and shows an alert whose OK
 * closes the screen. Both tasks follow the same pattern: show a progress dialog, fetch the reply
 * off the UI thread, dismiss the dialog, and pass a non-null body to the activity, with HTTP
 * errors becoming a toast.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ChangeEmailActivity extends BaseActivity {
    private static final String TAG = "ChangeEmailActivity";

    private EditText email;
    /**
     * The address with spaces removed. It is written in updateClicked and again in sendUpdate, and
     * onSendComplete reads it for the local account update.
     */
    private String emailString;

    /**
     * Constants for server responses
     */
    private static final int ACCOUNT_EXISTS = 0;
    /**
     * These are values of response.account.code from the existence check; onCheck treats the first
     * two as taken and the third as free.
     */
    private static final int ACCOUNT_EMAIL_EXISTS = 1;
    private static final int ACCOUNT_DOES_NOT_EXIST = 2;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_change_email);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.update_email);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        email = (EditText) findViewById(R.id.registration_change_email_email_text);
        // The field is prefilled with the current email and selects all on focus, so typing
        // replaces the whole old address.
        email.setText(ElvalioAccount.getInstance(this).getEmail(), TextView.BufferType.EDITABLE);
        email.setSelectAllOnFocus(true);
    }

    public void updateClicked(View v) {
        // Any address that fails validation, not only an empty field, shows the email-required
        // alert.
        if (isEmailCorrect()) {
            emailString = email.getText().toString().replace(" ", "");
            //first check whether an account already uses this email
            new ExistingAccountTask().execute(emailString);
        } else
            showEmptyDialog();
    }

    private void sendUpdate() {
        // The address is rebuilt from the field at this moment, so emailString matches exactly
        // what the update request sends.
        emailString = email.getText().toString().replace(" ", "");
        //we will set the email to the login field
        new UpdateAccountTask().execute(
                emailString,  //email
                emailString,  //login
                ElvalioAccount.getInstance(this).getDeviceId()); //device ID   
    }

    private boolean isEmailCorrect() {
        return StringUtil.validateEmail(email.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/registrationChangeEmail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSuccessDialog() {

        AlertUtil.show(this,
                getString(R.string.success), 
                getString(R.string.your_email_and_username_have_been_updated),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();

                // Only this OK button closes the screen, and only after a successful update.
                finish();
            }
        });
    }

    private void showFailedDialog() {
        // The same alert serves a taken address, any server error and an update reply without
        // syncDate, so its title names an existing email in all these cases.
        AlertUtil.show(this, 
                getString(R.string.this_email_already_exists), 
                getString(R.string.you_cannot_change_your_email_to_an_already_existing_account_email),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });
    }

    private void showEmptyDialog() {
        AlertUtil.show(this, 
                getString(R.string.email_required), 
                getString(R.string.an_email_is_required), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });
    }

    void onCheck(String responseString) {
        // A server error object in the reply shows the failed alert before the account code is
        // read.
        if (checkError(responseString)) {
            showFailedDialog();
            return;
        }

        JSONObject result = JSONUtils.getJSONObjectFromString(responseString);
        JSONObject response = JSONUtils.getJSONObject(result, "response");
        JSONObject account = JSONUtils.getJSONObject(response, "account");

        // If the code matches none of the three constants, no branch runs, and neither an alert
        // nor an update follows.
        int accountStatus = JSONUtils.getInt(account, "code");
        switch (accountStatus) {
            case ACCOUNT_EXISTS:
            case ACCOUNT_EMAIL_EXISTS:
                showFailedDialog();
                break;
            case ACCOUNT_DOES_NOT_EXIST:
                // Only this outcome starts the second request.
                sendUpdate();
                break;
        }
    }

    void onSendComplete(String responseString) {
        DebugLog.i(TAG, "responseString: " + responseString);

        // Parse Response
        JSONObject result = JSONUtils.getJSONObjectFromString(responseString);
        JSONObject response = JSONUtils.getJSONObject(result, "response");

        // A reply without a response object, or with one that lacks syncDate, counts as failure.
        boolean success = response != null && response.has("syncDate");
        if (success) {
            // We also now want to update our account information locally with the new email & username          
            ElvalioAccount.getInstance(this).setEmail(emailString);
            ElvalioAccount.getInstance(this).setLogin(emailString);
            ElvalioAccount.getInstance(this).setUsername(emailString);

            showSuccessDialog();
        } else {
            showFailedDialog();
        }
    }

    /**
     * returns true if an error exists in the json, which will have to be handled.
     * otherwise false.
     */
    private boolean checkError(String json) {
        JSONObject result = JSONUtils.getJSONObjectFromString(json);
        JSONObject response = JSONUtils.getJSONObject(result, "response");
        JSONObject errorObject = JSONUtils.getJSONObject(response, "error");

        // Only the presence of response.error matters to the caller; its code and message are only
        // logged.
        if (errorObject != null) {
            int errorCode = JSONUtils.getInt(errorObject, "code");
            String message = JSONUtils.getString(errorObject, "message");

            DebugLog.i(TAG, String.format("Server Error: Code = %d, Message = %s", errorCode, message));

            return true;
        }
        return false;
    }

    void onConnectionError(String reason) {
        // The reason argument is not shown; the toast always uses the fixed connection_error
        // string.
        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Expects its params in the order email, login, device ID, which is the order sendUpdate
     * passes them.
     */
    private class UpdateAccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

        final Object lock = new Object();
        private String email;
        private String login;
        private String deviceId;

        public void showDialog() {
            AlertUtil.showProgress(ChangeEmailActivity.this, 
                    getString(R.string.updating_email_and_username), 
                    getString(R.string.please_wait_));
        }

        public void cancelDialog() {
            if (AlertUtil.isShowing()) 
                AlertUtil.dismissProgress();
        }

        @Override
        public void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized (lock) {
                email = params[0];
                login = params[1];
                deviceId = params[2];
            }
            // Passing this task as the HttpListener routes the API's error reports to onHttpError
            // below.
            ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(getApplicationContext(), this);
            HttpResponse response = api.updateAccountWithEmail(email, login, deviceId);

            // A null response ends the task with null, so onPostExecute dismisses the dialog and
            // skips onSendComplete.
            if (null == response)
                return null;

            String responseString = null;
            try {
                responseString = HttpConnection.getStringFromResponse(response);
            } catch (IOException e) {
                DebugLog.e(TAG, "error parsing response");
                // A read failure takes the same toast path as a connection error, and the null
                // return keeps onSendComplete from running.
                onHttpError(e.getMessage());
                return null;
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            cancelDialog();

            if (responseString != null) 
                onSendComplete(responseString);
        }

        @Override
        public void onConnectionEstablished() { }

        @Override
        public void onHttpError(final String reason) {
            DebugLog.i(TAG, "onHttpError");
            // onHttpError can be reached from doInBackground on the worker thread, so the dialog
            // and toast work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelDialog();

                    onConnectionError(reason);
                }
            });
        }

    }

    /**
     * Takes one param, the cleaned address, which is sent to isExist. Its reply goes to onCheck,
     * which may start UpdateAccountTask.
     */
    private class ExistingAccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

        final Object lock = new Object();

        private String login;

        public void showDialog() {
            AlertUtil.showProgress(ChangeEmailActivity.this, 
                    getString(R.string.checking_email), 
                    getString(R.string.please_wait_));
        }

        public void cancelDialog() {
            // The isShowing guard means a second call, for example from onPostExecute after
            // onHttpError, finds nothing to dismiss.
            if (AlertUtil.isShowing()) 
                AlertUtil.dismissProgress();
        }

        @Override
        public void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized(lock) {
                login = params[0];
            }
            ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(getApplicationContext(), this);
            // The address is checked as a login, matching sendUpdate, which sends the same string
            // as the login.
            HttpResponse response = api.isExist(login);

            if (null == response)
                return null;

            String responseString = null;
            try {
                responseString = HttpConnection.getStringFromResponse(response);
            } catch (IOException e) {
                DebugLog.e(TAG, "error parsing response");
                onHttpError(e.getMessage());
                return null;
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            // This dialog is dismissed before onCheck because onCheck may start UpdateAccountTask,
            // whose onPreExecute shows its own progress dialog.
            cancelDialog();

            if (responseString != null) 
                onCheck(responseString);
        }

        @Override
        public void onConnectionEstablished() { }

        @Override
        public void onHttpError(final String reason) {
            DebugLog.i(TAG, "onHttpError");
            // onHttpError can be reached from doInBackground on the worker thread, so the dialog
            // and toast work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelDialog();

                    onConnectionError(reason);
                }
            });
        }

    }

}
