/*
 * Runs the registration screen that checks an email with the server, asks the user to confirm the
 * password, then creates the account and stores what the server returns. continueClicked starts
 * ExistingAccountTask, whose reply reaches onCheck; a free address with a valid email and a long
 * enough password opens the confirm dialog, whose OK button starts NewAccountTask, whose reply
 * reaches onAccountCreated. The fields task and currentDialog record which background task and
 * which dialog are active, so a configuration change can hand the running task to the new instance
 * and show the same dialog again.
 */
package com.elvalio.app.activity.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class NewUserActivity extends BaseActivity
{
    private static final String TAG = "NewUserActivity";
    /**
     * Account codes compared with response.account.code in onCheck: 0 and 1 both lead to the
     * already-exists dialog, 2 continues to local validation, and any other value does nothing.
     */
    private static final int     ACCOUNT_EXISTS       = 0;
    private static final int     ACCOUNT_EMAIL_EXISTS = 1;
    private static final int     ACCOUNT_DOES_NOT_EXIST = 2;

    /**
     * Dialog ids are stored in currentDialog, saved under "dialogType" and switched on in
     * restoreDialog, so each one must differ from the others in this group.
     */
    private static final int DIALOG_CONFIRM = 3;
    private static final int DIALOG_EXISTS = 4;
    private static final int DIALOG_PASSWORD_ERROR = 5;
    private static final int DIALOG_PASSWORD_LENGTH_ERROR = 6;
    /**
     * Minimum password length checked in onCheck: a 6-character password gets the length error
     * dialog, and a 7-character one goes on to the confirm dialog.
     */
    private static final int HIPPA_STANDARD_PASSWORD_LENGTH = 7;
    private static final int DIALOG_EMAIL_ERROR = 7;
    private static final int DIALOG_FAILED = 8;
    private static final int DIALOG_EMPTY  = 9;
    /**
     * -1 means no dialog is tracked. Each show method sets its own id, and each dialog button
     * resets the value to -1, so a dismissed dialog is not shown again after rotation.
     */
    private int currentDialog = -1;

    /**
     * Holds the TASK_ID of the last task started (0 for the check, 1 for creation), or -1 before
     * any task starts. onRetainCustomNonConfigurationInstance uses it to pick which task to
     * return.
     */
    private int task = -1;

    private EditText name;
    private EditText email;
    private EditText password;

    /**
     * Kept so that onResume can show a running task's progress dialog again and the task can be
     * handed to the next instance on a configuration change.
     */
    private ExistingAccountTask mExistingAccountTask;
    private NewAccountTask mNewAccountTask;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.registration_new_user );
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        name = (EditText) findViewById(R.id.registration_new_user_profile_name_text);
        email = (EditText) findViewById(R.id.registration_new_user_email_text);
        password = (EditText) findViewById(R.id.registration_new_user_password_text);
        
        // On recreation the typed text and the tracked dialog id come back from the bundle, and
        // restoreDialog at the end of onCreate shows that dialog again.
        if ( savedInstanceState != null )
        {
            currentDialog = savedInstanceState.getInt( "dialogType");
            name.setText(savedInstanceState.getString("name"));
            email.setText(savedInstanceState.getString("email"));
            password.setText(savedInstanceState.getString("password"));
        }

        getSupportActionBar().setTitle( R.string.registration );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // The retained task sets task to its own id, and that value picks the branch in
        // onRetainCustomNonConfigurationInstance. The task is pointed at this instance.
        Object retained = getLastCustomNonConfigurationInstance();
        if ( retained instanceof ExistingAccountTask )
        {
            task = ExistingAccountTask.TASK_ID;
            mExistingAccountTask = ( ExistingAccountTask ) retained;
            mExistingAccountTask.activity = this;
        }
        else if ( retained instanceof NewAccountTask )
        {
            task = NewAccountTask.TASK_ID;
            mNewAccountTask = ( NewAccountTask ) retained;
            mNewAccountTask.activity = this;
        }
        // Runs after any retained task is reattached. On a fresh start currentDialog is -1, so
        // nothing is shown.
        restoreDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/registration_newUser");
        // onRetainCustomNonConfigurationInstance dismissed the progress dialog before the change,
        // so a task still running gets its progress dialog shown again on the new instance.
        if(mExistingAccountTask!=null){
            if(mExistingAccountTask.getStatus()==Status.RUNNING){
                mExistingAccountTask.showDialog();
            }
        }
        if(mNewAccountTask!=null){
            if(mNewAccountTask.getStatus()==Status.RUNNING){
                mNewAccountTask.showDialog();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        // Dismisses the shared alert so it does not stay attached to the destroyed activity; the
        // saved dialogType lets the next instance show it again.
        if(currentDialog != -1){
            AlertUtil.dismissAlert();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only task == 0 returns the check task. Any other value, including -1, falls through to
        // mNewAccountTask, which is null if no creation was started. A running task's progress
        // dialog is dismissed because it belongs to the old instance.
        if ( task == ExistingAccountTask.TASK_ID)
        {
            if ( mExistingAccountTask != null )
            {
                if ( mExistingAccountTask.getStatus() == Status.RUNNING )
                {
                    mExistingAccountTask.cancelDialog();
                }
            }
            return mExistingAccountTask;
        }
        if ( mNewAccountTask != null )
        {
            if ( mNewAccountTask.getStatus() == Status.RUNNING )
            {
                mNewAccountTask.cancelDialog();
            }
        }
        return mNewAccountTask;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // These keys must match the ones read in onCreate. The password text is saved as well, so
        // the field is restored as typed.
        outState.putInt( "dialogType", currentDialog );
        outState.putString( "name", name.getText().toString() );
        outState.putString( "email", email.getText().toString() );
        outState.putString( "password", password.getText().toString() );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home :
                // app icon in action bar clicked; go home
                finish();
                return false;
            default :
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * Maps the saved id back to the matching show method; -1 and unknown ids show nothing. A
     * restored confirm dialog is built fresh, so any confirmation the user had typed is lost.
     */
    private void restoreDialog(){
        switch(currentDialog){
            case DIALOG_CONFIRM:
                showConfirmDialog();
                break;
            case DIALOG_EXISTS:
                showAlreadyExistsDialog();
                break;
            case DIALOG_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;
            case DIALOG_PASSWORD_LENGTH_ERROR:
                showPasswordLengthErrorDialog();
                break;
            case DIALOG_EMAIL_ERROR:
                showEmailErrorDialog();
                break;
            case DIALOG_FAILED:
                showFailedDialog();
                break;
            case DIALOG_EMPTY:
                showEmptyDialog();
                break;
            default:
                break;
        }
    }
    
    /**
     * The password is read when the dialog opens, and OK compares it with the typed confirmation.
     * For example "secret12" against "secret12" clears currentDialog and starts account creation,
     * while "secret13" cancels the dialog and shows the mismatch dialog, which sets currentDialog
     * to its own id.
     */
    private void showConfirmDialog(){
        currentDialog = DIALOG_CONFIRM;
        final String initialPassword = password.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        builder.setTitle(R.string.confirm_password);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String passwordConfirm = input.getText().toString();
                    if(initialPassword.equals(passwordConfirm)){
                        currentDialog = -1;
                        onPasswordConfirm();
                    }else{
                        dialog.cancel();
                        AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
                        showPasswordErrorDialog();
                    }
                }
            });
        builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    currentDialog = -1;
                }
        });
        builder.show();
    }
    
    /**
     * Same pattern as the other error dialogs below: AlertUtil shows one message, and the button
     * cancels it and clears currentDialog.
     */
    private void showAlreadyExistsDialog(){
        currentDialog = DIALOG_EXISTS;
        AlertUtil.show( NewUserActivity.this, getString( R.string.failed ), getString( R.string.account_already_exists_please_choose_another_email_address)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    private void showPasswordErrorDialog(){
        currentDialog = DIALOG_PASSWORD_ERROR;
        AlertUtil.show( NewUserActivity.this, getString( R.string.passwords_do_not_match ), getString( R.string.please_try_again )
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    private void showEmailErrorDialog(){
        currentDialog = DIALOG_EMAIL_ERROR;
        AlertUtil.show( NewUserActivity.this, getString( R.string.enter_email ), getString( R.string.email_is_not_correct )
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    private void showPasswordLengthErrorDialog(){
        currentDialog = DIALOG_PASSWORD_LENGTH_ERROR;
        AlertUtil.show( NewUserActivity.this, getString( R.string.password_error ), getString( R.string.password_must_be_at_least_7_characters )
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    private void showFailedDialog(){
        currentDialog = DIALOG_FAILED;
        AlertUtil.show( NewUserActivity.this, getString( R.string.failed ), getString( R.string.account_was_not_created_please_retry )
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    private void showEmptyDialog(){
        currentDialog = DIALOG_EMPTY;
        AlertUtil.show( NewUserActivity.this, getString( R.string.field_required ), getString( R.string.all_fields_must_be_populated )
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }
    
    /**
     * Sends the email twice, as login and as email, together with the current password field text.
     * Setting task to 1 makes onRetainCustomNonConfigurationInstance hand this task over from now
     * on.
     */
    private void onPasswordConfirm()
    {
        String pswd = password.getText().toString();
        String e = email.getText().toString();
        task = NewAccountTask.TASK_ID;
        mNewAccountTask = ( NewAccountTask ) new NewAccountTask().execute( new String[] { e, pswd, e });
    }

    /**
     * The server reply is read from its "response" object: a missing object shows the failed
     * dialog, a "deviceId" key means success, and an "error" key means failure. If neither key is
     * present, nothing is shown and the screen stays open.
     */
    private void onAccountCreated( String json )
    {
        JSONObject rootObj = JSONUtils.getJSONObject( JSONUtils.getJSONObjectFromString( json ), "response" );
        if ( rootObj == null )
        {
            showFailedDialog();
            return;
        }
        if ( rootObj.has("deviceId") )
        {
            // The stored account is cleared first, so the install version, device id, username and
            // email are written onto a reset account.
            ElvalioAccount.getInstance(getApplicationContext()).clear();
            ElvalioAccount.getInstance(NewUserActivity.this).setInstallVersion(ElvalioAppBuild.getAppVersion(NewUserActivity.this));

            String deviceId = JSONUtils.getString( rootObj, "deviceId");
            ElvalioAccount.getInstance(NewUserActivity.this).setDeviceId(deviceId);
            
            // Login and email come from response.account when present; otherwise both are taken
            // from the email field.
            if(rootObj.has("account")){
                JSONObject accountObject = JSONUtils.getJSONObject(rootObj, "account");
                ElvalioAccount.getInstance(NewUserActivity.this).setUsername(JSONUtils.getString(accountObject, "login"));
                ElvalioAccount.getInstance(NewUserActivity.this).setEmail(JSONUtils.getString(accountObject, "email"));
            }else{
                ElvalioAccount.getInstance(NewUserActivity.this).setUsername(email.getText().toString());
                ElvalioAccount.getInstance(NewUserActivity.this).setEmail(email.getText().toString());
            }
            
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_loginSuccess");
            
            // The profile name is set only when StringUtil.isStringEmpty does not report the field
            // empty, and it is trimmed first.
            if ( !StringUtil.isStringEmpty( name.getText().toString() ) )
            {
                String newName = name.getText().toString().trim();
                Profile.getInstance( this ).setName( newName );
            }
            // Records license acceptance, opens the thank-you screen, gives the caller result code
            // 175 and closes this screen.
            PrefUtil.putString( getApplicationContext(), "license_agreement", "YES");
            startActivity( new Intent( this, ThankYouActivity.class ) );
            setResult(175);
            finish();
        }
        else if ( rootObj.has( "error" ) )
        {
            // The server error code and message only go to the debug log; the user sees the
            // generic failed dialog.
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
            JSONObject errorObj = JSONUtils.getJSONObject( rootObj, "error" );
            int code = JSONUtils.getInt( errorObj, "code" );
            String message = JSONUtils.getString( errorObj, "message" );
            DebugLog.e( TAG, "Error: Code = " + code + " : Message = " + message );
            showFailedDialog();
        }
    }

    /**
     * Background check of whether the login is already registered. It shows a progress dialog
     * while running and passes the raw reply to the activity's onCheck.
     */
    private class ExistingAccountTask extends AsyncTask< String, Void, String > implements HttpConnection.HttpListener
    {
        private static final int TASK_ID = 0;

        /**
         * Starts as the creating instance; onCreate reassigns it after a configuration change so
         * that the progress calls and onPostExecute reach the current activity.
         */
        NewUserActivity           activity       = NewUserActivity.this;

        private String            login          = null;

        /**
         * Guards the write of login, which happens on the background thread.
         */
        final Object              lock           = new Object();

        public void showDialog()
        {
            AlertUtil.showProgress( activity, activity.getString( R.string.checking_account  ), activity.getString( R.string.please_wait_ ) );
        }

        public void cancelDialog()
        {
            if ( AlertUtil.isShowing() )
            {
                AlertUtil.dismissProgress();
            }
        }

        @Override
        public void onPreExecute()
        {
            showDialog();
        }

        @Override
        protected String doInBackground( String... params )
        {
            synchronized ( lock )
            {
                // Only the first parameter, the email, is read here.
                login = params[0];
            }

            // A null response makes the task return null, so onPostExecute only dismisses the
            // progress dialog and shows nothing else.
            HttpResponse res = new ElvalioAccountCloudAPI( getApplicationContext(), this ).isExist(login);
            
            if (res == null)
                return null;
            String result = null;
            try
            {
                result = HttpConnection.getStringFromResponse( res );
            }
            catch ( IOException e )
            {
                DebugLog.e( TAG , "error parsing response");
                // A read failure is reported through onHttpError, which posts the toast to the UI
                // thread; the task then returns null.
                onHttpError(e.getMessage());
            }
            return result;
        }

        @Override
        public void onPostExecute( String result )
        {
            // The progress dialog is always dismissed first; onCheck runs only when a reply string
            // was read.
            cancelDialog();
            if ( result != null )
                activity.onCheck( result );
        }

        @Override
        public void onHttpError( final String message )
        {
            DebugLog.i( TAG, "onHttpError" );
            // onHttpError can be called from the background thread, for example from the catch
            // block above, so dismissing the dialog and showing the toast are moved to the main
            // thread.
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    cancelDialog();
                    onConnectionError( message );
                }
            } );
        }

        @Override
        public void onConnectionEstablished()
        {
        }

    }

    /**
     * Background account creation with the same progress, error and handoff handling as
     * ExistingAccountTask. Its reply goes to onAccountCreated. It also implements the sync
     * listener callbacks.
     */
    private class NewAccountTask extends AsyncTask< String, Void, String > implements HttpConnection.HttpListener, SyncManager.SyncStepListener
    {
        private static final int TASK_ID = 1;

        /**
         * Reassigned by onCreate after a configuration change, as in ExistingAccountTask.
         */
        NewUserActivity           activity          = NewUserActivity.this;

        private String            login;

        private String            password;

        private String            email;

        final Object              lock              = new Object();

        public void showDialog()
        {
            AlertUtil.showProgress( activity, activity.getString( R.string.creating_account ), activity.getString( R.string.please_wait_ ) );
        }

        public void cancelDialog()
        {
            if ( AlertUtil.isShowing() )
            {
                AlertUtil.dismissProgress();
            }
        }

        @Override
        public void onPreExecute()
        {
            showDialog();
        }

        @Override
        protected String doInBackground( String... params )
        {
            // Login, password and email are written under the lock on the background thread; the
            // order matches the array built in onPasswordConfirm.
            synchronized ( lock )
            {
                login = params[0];
                password = params[1];
                email = params[2];
            }
            
             // The task passes itself as the HttpListener, so connection errors come back through
             // onHttpError.
             HttpResponse res = new ElvalioAccountCloudAPI( getApplicationContext(), this ).createAccount(login, password, email);
             if ( res == null )
                 return null;
            
            String result = null;
            try
            {
                result = HttpConnection.getStringFromResponse( res );
            }
            catch ( IOException e )
            {
                DebugLog.e( TAG, "error parsing response" );
                onHttpError( e.getMessage() );
            }
            return result;
        }

        @Override
        public void onPostExecute( String result )
        {
            // The progress dialog is dismissed whether or not there is a reply; a null result
            // leaves the user on the form with no dialog.
            cancelDialog();
            if ( result != null )
            {
                activity.onAccountCreated( result );
            }
        }

        @Override
        public void onHttpError( final String message )
        {
            DebugLog.i( TAG, "onHttpError" );
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    cancelDialog();
                    onConnectionError( message );
                }
            } );
        }

        @Override
        public void onConnectionEstablished()
        {
        }

        /**
         * On a successful sync, opens the reauthentication screen on the UI thread; the new-task
         * flag lets it start outside the normal activity stack.
         */
        @Override
        public void syncCompleted( boolean success )
        {
            if ( success )
            {
                // open the reauthentication screen in a new task
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity( new Intent( NewUserActivity.this, UserReauthenticationActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                    }
                } );
            }
        }

        /**
         * The per-step sync callbacks do nothing; only syncCompleted acts.
         */
        @Override
        public void syncStepComplete( SyncManager.SyncStep step, JSONObject stepObject )
        {
        }

        @Override
        public void syncStepFailed( SyncManager.SyncStep failedStep, String errorMessage )
        {
        }

        @Override
        public void onSyncStatus( SyncStatusObject status )
        {
        }
    }

    /**
     * Checks only that email and password are non-empty; the name is optional. Email format and
     * password length are checked later in onCheck, after the server confirms the address is free.
     */
    public void continueClicked( View v )
    {
        if ( email.getText().length() > 0 && password.getText().length() > 0 )
        {
            String e = email.getText().toString();
            String pswd = password.getText().toString();

            task = ExistingAccountTask.TASK_ID;
            // Both email and password are passed, although the task reads only the email.
            mExistingAccountTask = ( ExistingAccountTask ) new ExistingAccountTask().execute( new String[] { e , pswd });
        }
        else
        {
            // DIALOG -- MISSING INPUT
            showEmptyDialog();
        }
    }

    private boolean isEmailCorrect()
    {
        return StringUtil.validateEmail( email.getText().toString() );
    }

    /**
     * The message argument is ignored; the user always sees the same connection-error toast.
     */
    private void onConnectionError( String message )
    {
        Toast.makeText( getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG ).show();
    }

    void onCheck( String response )
    {
        // A reply carrying response.error shows the failed dialog before any account code is read.
        if ( checkError( response ) )
        {
            showFailedDialog();
            return;
        }

        JSONObject root = JSONUtils.getJSONObjectFromString( response );
        JSONObject rootObj = JSONUtils.getJSONObject( root, "response" );
        JSONObject accountObj = JSONUtils.getJSONObject( rootObj , "account");
        int code = JSONUtils.getInt( accountObj, "code" );

        switch ( code )
        {
            case ACCOUNT_EMAIL_EXISTS:
            case ACCOUNT_EXISTS:
                showAlreadyExistsDialog();
                break;
            case ACCOUNT_DOES_NOT_EXIST:
                if ( isEmailCorrect() )
                {
                    String pswd = password.getText().toString();
                    // The empty case repeats the check in continueClicked, because the field can
                    // be cleared while the request is running.
                    if(pswd.length() > 0){
                        if(pswd.length() >= HIPPA_STANDARD_PASSWORD_LENGTH){
                            showConfirmDialog();
                        }else{
                            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
                            showPasswordLengthErrorDialog();
                        }
                    }else{
                        showEmptyDialog();
                    }
                }
                else
                {
                    showEmailErrorDialog();
                }
                break;
            default :
                break;
        }
    }

    /**
     * Returns true only when response.error exists, and logs its code and message.
     */
    private boolean checkError( String response )
    {
        boolean hasError = false;
        JSONObject root = JSONUtils.getJSONObjectFromString( response );
        JSONObject rootObj = JSONUtils.getJSONObject( root, "response" );
        JSONObject errorObj = JSONUtils.getJSONObject( rootObj, "error" );
        if ( errorObj != null )
        {
            hasError = true;
            int code = JSONUtils.getInt( errorObj, "code" );
            String message = JSONUtils.getString( errorObj, "message" );
            DebugLog.i( TAG, String.format( "Server Error: Code = %d, Message = %s", code, message ) );
        }
        return hasError;
    }
}
