/*
 * Lets the user request account recovery by email. sendClicked starts an AccountTask that sends
 * the address and the device ID through ElvalioAccountCloudAPI, and the reply body goes to
 * onCheck, which shows a success or failure alert. currentDialog records which alert is open, with
 * -1 for none. It is saved together with the typed email in onSaveInstanceState and read back in
 * onCreate, so onResume can reopen the same alert after recreation. A running AccountTask survives
 * recreation through onRetainCustomNonConfigurationInstance: its progress dialog is dismissed
 * there, the new instance takes it over in onCreate, and onResume shows the progress dialog again.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.AlertUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AccountRecoverActivity extends BaseActivity {
    private static final String TAG = "AccountRecoverActivity";

    /**
     * These are the ids of the three alerts stored in currentDialog, and restoreDialog maps each
     * id back to its show method.
     */
    private static final int DIALOG_SUCCESS = 0;
    private static final int DIALOG_FAILED = 1;
    private static final int DIALOG_EMPTY = 2;

    private EditText email;
    /**
     * -1 means no alert is open. Each show method sets its own id before showing, and each OK
     * button resets the field to -1.
     */
    private int currentDialog = -1;
    private AccountTask mAccountTask;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_account_recover);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        email = (EditText) findViewById(R.id.registration_account_recover_username_text);
        // On recreation, the open alert id and the typed text come back from the bundle written by
        // onSaveInstanceState. On a first start, currentDialog stays -1.
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getInt("dialogType");
            email.setText(savedInstanceState.getString("email"));
        }

        getSupportActionBar().setTitle(R.string.account_recovery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is non-null only when the previous instance returned a task on retention. Pointing
        // the task's activity field here sends its dialog and its result to this instance instead
        // of the destroyed one.
        mAccountTask = (AccountTask) getLastCustomNonConfigurationInstance();
        if (mAccountTask != null) {
            mAccountTask.activity = this;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/registration_forgotPassword");        

        // restoreDialog shows nothing for -1 or for any value other than the three ids.
        restoreDialog();
        // Only a task that is still RUNNING gets its progress dialog back; a finished task is left
        // alone.
        if (mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING) {
            DebugLog.i(TAG, "running already, restoring dialog");
            mAccountTask.showDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

        // AlertUtil is asked to dismiss only when an alert is recorded as open.
        if (currentDialog != -1) {
            AlertUtil.dismissAlert();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The keys written here, dialogType and email, are the ones onCreate reads back.
        state.putInt("dialogType", currentDialog);
        state.putString("email", email.getText().toString());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // save current task state here
        if (mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING) {
            // The progress dialog belongs to the instance being torn down, so it is dismissed
            // here, and the next instance shows it again in onResume.
            mAccountTask.cancelDialog();
        }
        // The task is returned even when it is finished or null; onResume skips any task that is
        // not running.
        return mAccountTask;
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

    private void restoreDialog() {
        switch (currentDialog) {
            case DIALOG_SUCCESS:
                showSuccessDialog();
                break;
            case DIALOG_FAILED:
                showFailedDialog();
                break;
            case DIALOG_EMPTY:
                showEmptyDialog();
                break;
        }
    }

    private void showSuccessDialog() {
        // Recording the id before showing means a rotation while the alert is open brings it back
        // through restoreDialog.
        currentDialog = DIALOG_SUCCESS;

        AlertUtil.show(this, 
                getString(R.string.success), 
                getString(R.string.check_your_email_for_your_recovery_information), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
                currentDialog = -1;
            }
        });
    }

    private void showFailedDialog() {
        currentDialog = DIALOG_FAILED;

        AlertUtil.show(this, getString(R.string.request_failed), getString(R.string.no_account_with_that_email_address_exists), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
                currentDialog = -1;
            }
        });
    }

    private void showEmptyDialog() {
        currentDialog = DIALOG_EMPTY;

        AlertUtil.show(this, getString(R.string.email_required),  getString(R.string.an_email_is_required), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
                currentDialog = -1;
            }
        });
    }

    /**
     * Click username icon
     */
    public void infoClicked(View v) {
        // open new web activity here
        WebViewActivity.launch(this, getString(R.string.reset_passoword), "http://blog.fitness-app.example/tips-and-how-tos/reset-my-password/");
    }


    /**
     * Click 'Send Email'
     */
    public void sendClicked(View v) {
        // The length check runs on the raw text, and spaces are removed only afterwards; for
        // example, "a b" is sent as "ab".
        if (email.getText().length() > 0) {
            String emailString = email.getText().toString().replace(" ", "");

            // The new task replaces mAccountTask, so retention and onResume deal with the latest
            // request.
            mAccountTask = (AccountTask) new AccountTask().execute(emailString);
        }
        else
            showEmptyDialog();   
    }

    void onCheck(String responseString) {
        // Any reply whose "response" object has no "error" entry counts as success. A reply
        // without a "response" object counts as failure.
        JSONObject result = JSONUtils.getJSONObjectFromString(responseString);
        JSONObject response = JSONUtils.getJSONObject(result, "response");

        boolean success = response != null;
        // The error's code and message are only logged, and the user sees the same failed alert as
        // for a reply with no response object.
        if (success && response.has("error")) {         
            //error 
            success = false; 
            JSONObject error = JSONUtils.getJSONObject(response, "error");
            DebugLog.e(TAG, "Account Recover response with error code: " + JSONUtils.getString(error, "code") + ", and message: " + JSONUtils.getString(error, "message"));
        }

        if (success) {
            showSuccessDialog();
        } else {
            showFailedDialog();
        }
    }

    void onConnectionError(String reason) {
        // The reason argument is not shown; the toast always uses the fixed connection_error
        // string.
        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the request off the UI thread and passes the reply body to activity.onCheck. A null
     * result, from a null HTTP response or a read failure, only closes the progress dialog.
     */
    private class AccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

        final Object lock = new Object();
        private String email;
        // The instance currently showing this task; replaced in onCreate after recreation.
        AccountRecoverActivity activity = AccountRecoverActivity.this;

        public void showDialog() {
            AlertUtil.showProgress(activity, activity.getString(R.string.sending_request), activity.getString(R.string.please_wait_));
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
                email = params[0];
            }

            // The device ID comes from the shared account instance and is sent along with the
            // email.
            ElvalioAccount account = ElvalioAccount.getInstance(getApplicationContext());

            String deviceID = account.getDeviceId();
            // Passing this task as the HttpListener routes the API's error reports to onHttpError
            // below.
            ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(getApplicationContext(), this);
            HttpResponse inresponse = api.recoverWithEmail(deviceID, email);

            // A null response ends the task with null, so onPostExecute skips onCheck.
            if (null == inresponse)
                return null;

            String responseString = null;
            try {
                responseString = HttpConnection.getStringFromResponse(inresponse);
            } catch (IOException e) {
                DebugLog.e(TAG, "error parsing response");
                // A read failure goes through the same onHttpError path as a connection error, and
                // the null return stops onCheck from running.
                onHttpError(e.getMessage());
                return null;
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            cancelDialog();

            if (responseString != null) 
                activity.onCheck(responseString);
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
