/*
 * Runs the enrollment screen for a new account. joinClicked checks the form fields in a fixed
 * order and then takes one of two paths. With no employee ID it starts NewAccountTask, which
 * creates a standard account. With an employee ID it starts NewEmployeeAccountTask, which verifies
 * the employee, creates or signs in the account and joins a group. Each task hands its JSON string
 * back on the UI thread to onAccountCreated or onEmployeeAccountCreated, which store account data
 * and open ThankYouActivity, or show an error dialog. currentDialog and the task field let an open
 * alert and a running task survive activity recreation.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.registration.ThankYouActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class BeColoradoNewUserActivity extends Activity
{
    /**
     * Minimum password length used by isPasswordLengthCorrect: a 6-character password is rejected
     * and a 7-character one passes.
     */
    private static final int HIPAA_STANDARD_PASSWORD_LENGTH = 7;
    
	private static final String TAG = "BeColoradoNewUserActivity";
	
	/**
	 * Form fields bound in onCreate. joinClicked validates them, the create methods read them, and
	 * onSaveInstanceState copies their text so it survives recreation.
	 */
	private EditText email;
	private EditText firstName;
	private EditText lastName;
	private EditText employeeId;
	private EditText password;
	private EditText confirmPassword;
	
	/**
	 * Ids stored in currentDialog so that restoreDialog can reopen the same alert after the
	 * activity is recreated. The value -1 means no alert is open.
	 */
	private static final int DIALOG_PASSWORD_ERROR = 1;
	private static final int DIALOG_PASSWORD_LENGTH_ERROR = 2;
	private static final int DIALOG_EMAIL_ERROR = 3;
	private static final int DIALOG_FAILED = 4;
	private static final int DIALOG_EMPTY = 5;
	private static final int DIALOG_EMPLOYEE_ID_EMPTY = 6;
	
	/**
	 * Filled from the server's error object in onEmployeeAccountCreated. errorMessage is also set
	 * by onAccountCreated and becomes the body of the failed dialog. All three are saved in the
	 * bundle so a reopened dialog shows the same text.
	 */
	private String errorCode;
	private String errorMessage;
	/**
	 * Set by joinClicked just before showEmptyDialog, which uses it as the dialog body.
	 */
	private String fieldRequiredMessage;
	
	/**
	 * Set by each show method before its alert appears and reset to -1 by that alert's buttons, so
	 * a saved value always names the alert still on screen.
	 */
	private int currentDialog = -1;
	/**
	 * Records which task was started last: 0 for NewAccountTask, 1 for NewEmployeeAccountTask, -1
	 * before any. onRetainNonConfigurationInstance uses it to choose which object to hand to the
	 * next instance.
	 */
	private int task = -1;
	
	/**
	 * At most one of these is retained across recreation; the other stays null in the new
	 * instance.
	 */
	private NewAccountTask mNewAccountTask;
	private NewEmployeeAccountTask mNewEmployeeAccountTask;
    	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.becolorado_registration_new_user );
        
        DebugLog.i(TAG, "onCreate()");
        
        // Analytics
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        
        email = (EditText)this.findViewById( R.id.becolorado_registration_new_user_email_text );
        
        firstName = (EditText)this.findViewById( R.id.becolorado_registration_new_user_first_name_text );
        lastName = (EditText)this.findViewById( R.id.becolorado_registration_new_user_last_name_text );
        employeeId = (EditText)this.findViewById( R.id.becolorado_registration_new_user_employee_id_text );
        
        password = (EditText)this.findViewById( R.id.becolorado_registration_new_user_password_text );
        confirmPassword = (EditText)this.findViewById( R.id.becolorado_registration_new_user_confirm_password_text );
        
        // Fill in any previous entered data
        if( savedInstanceState != null )
        {
            // Only the id is restored here. The alert itself is reopened by restoreDialog in
            // onResume, once the views and messages are in place.
            currentDialog = savedInstanceState.getInt( "dialogType" );   
            
            // The email text is stored under the key "username", matching onSaveInstanceState.
            email.setText( savedInstanceState.getString( "username" ) );
            
            firstName.setText( savedInstanceState.getString( "firstName" ) );
            lastName.setText( savedInstanceState.getString( "lastName" ) );
            employeeId.setText( savedInstanceState.getString( "employeeId" ) );
            
            // Both passwords are restored so that a reopened password dialog and a new join
            // attempt see the same values as before.
            password.setText( savedInstanceState.getString( "password" ) );
            confirmPassword.setText( savedInstanceState.getString( "confirmPassword" ) );
            
            // errorMessage and fieldRequiredMessage must be back before onResume, because
            // showFailedDialog and showEmptyDialog read them when restoreDialog reopens their
            // alerts.
            errorCode = savedInstanceState.getString( "errorCode" );
            errorMessage = savedInstanceState.getString( "errorMessage" );
            fieldRequiredMessage = savedInstanceState.getString( "fieldRequiredMessage" );
        }
        else
        {
            // The login screen hands on the email of an account that still has to enroll
            email.setText( getIntent().getStringExtra( "emailExtra" ) );
        }
        
        getActionBar().setTitle( R.string.enroll );
        getActionBar().setDisplayHomeAsUpEnabled( true );
        
        // The cast requires ui_actionbar_bg to be a layer drawable; any other drawable type throws
        // ClassCastException here.
        LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.ui_actionbar_bg);
        getActionBar().setBackgroundDrawable( ld );
        
        // Only one retained object comes back from getLastNonConfigurationInstance. Its type
        // decides which task field gets it, and task records which one
        // onRetainNonConfigurationInstance returns.
        Object retained = this.getLastNonConfigurationInstance();
        if( retained instanceof NewAccountTask )
        {
            // The retained task still points at the destroyed instance, so its activity field is
            // repointed. Its progress dialog and result callbacks then reach this screen.
            task = 0;
            mNewAccountTask = (NewAccountTask) retained;
            mNewAccountTask.activity = this;
        }
        else
        {
            // This branch also runs on a first launch, when retained is null. Casting null
            // succeeds, task becomes 1, and the null check leaves the field empty.
            task = 1;
            mNewEmployeeAccountTask = (NewEmployeeAccountTask) retained;
            if( mNewEmployeeAccountTask != null )
                mNewEmployeeAccountTask.activity = this;
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	AppAnalyticsManager.getInstance().trackPageView( "/registration_newUser" );
        
        restoreDialog();
        
        // onRetainNonConfigurationInstance closes the progress dialog of a running task, so it is
        // shown again here on the new window. A finished or pending task shows nothing.
        if( mNewAccountTask != null && mNewAccountTask.getStatus() == AsyncTask.Status.RUNNING )
        {
            mNewAccountTask.showDialog();
        }
        
        if( mNewEmployeeAccountTask != null && mNewEmployeeAccountTask.getStatus() == AsyncTask.Status.RUNNING )
        {
            mNewEmployeeAccountTask.showDialog();
        }
    }
    
	@Override
    protected void onDestroy ()
    {
        super.onDestroy();
        
        // Analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity( this.getClass().getSimpleName() );
        
        // The shared alert is dismissed only when currentDialog records one. The id itself is left
        // alone, and onSaveInstanceState has already stored it for the next instance.
        if( currentDialog != -1 )
        {
            AlertUtil.dismissAlert();
        }
    }

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
	    // The running task's progress dialog belongs to the old window, so it is closed before the
	    // task is handed over, and onResume reopens it. Example: task 1 running, the screen
	    // rotates, cancelDialog runs, and the new instance receives mNewEmployeeAccountTask.
	    if( task == 0 )
	    {
	        if( mNewAccountTask != null && mNewAccountTask.getStatus() == AsyncTask.Status.RUNNING )
   	    	{
   	    		mNewAccountTask.cancelDialog();
   	    	}
	    	
    		// Returned even when finished or null. onCreate tells the two task types apart with
    		// instanceof, so a null here lands in its else branch.
    		return mNewAccountTask;
	    }
	    else
	    {
	        if( mNewEmployeeAccountTask != null && mNewEmployeeAccountTask.getStatus() == AsyncTask.Status.RUNNING )
	        {
	            mNewEmployeeAccountTask.cancelDialog();
	        }
	        
	        return mNewEmployeeAccountTask;
	    }
	}

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        
        // When no alert is open, -1 is saved, and restoreDialog then matches no case.
        savedInstanceState.putInt( "dialogType", currentDialog );
        
        savedInstanceState.putString( "username", email.getText().toString() );
        
        savedInstanceState.putString( "firstName", firstName.getText().toString() );
        savedInstanceState.putString( "lastName", lastName.getText().toString() );
        savedInstanceState.putString( "employeeId", employeeId.getText().toString() );
        
        savedInstanceState.putString( "password", password.getText().toString() );
        savedInstanceState.putString( "confirmPassword", confirmPassword.getText().toString() );
        
        savedInstanceState.putString( "errorCode", errorCode );
        savedInstanceState.putString( "errorMessage", errorMessage );
        savedInstanceState.putString( "fieldRequiredMessage", fieldRequiredMessage );
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch( item.getItemId() ) 
        {
            // The up button closes the screen and returns to whatever started it.
            case android.R.id.home:
                // App icon in action bar clicked; go home
                finish();
                return false;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void restoreDialog ()
    {
        // -1 and any unknown id match no case, so nothing is shown.
        switch( currentDialog )
        {
            case DIALOG_PASSWORD_ERROR:         showPasswordErrorDialog();           break;
            case DIALOG_PASSWORD_LENGTH_ERROR:  showPasswordLengthErrorDialog();     break;
            case DIALOG_EMAIL_ERROR:            showEmailErrorDialog();              break;
            case DIALOG_FAILED:                 showFailedDialog();                  break;
            case DIALOG_EMPTY:                  showEmptyDialog();                   break;
            case DIALOG_EMPLOYEE_ID_EMPTY:      showLoginEmployeeIdEmpty();          break;
        }
    }
    
    private void showPasswordErrorDialog()
    {
        // The id is set before the alert is shown, so a configuration change while it is open
        // restores it. The button resets it to -1.
        currentDialog = DIALOG_PASSWORD_ERROR;
        
        AlertUtil.show( this, 
                         getString( R.string.passwords_do_not_match ), 
                         getString( R.string.please_try_again ), 
                     new DialogInterface.OnClickListener() 
                     {
                         public void onClick(DialogInterface dialog, int whichButton) 
                         {
                             dialog.cancel();
                             currentDialog = -1;
                         }
                     });
    }
    
    private void showEmailErrorDialog ()
    {
        currentDialog = DIALOG_EMAIL_ERROR;
        
        AlertUtil.show( this, 
                        getString( R.string.error ), 
                        getString( R.string.email_is_not_correct ), 
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick ( DialogInterface dialog, int whichButton ) 
                        {
                            dialog.cancel();
                            currentDialog = -1;
                        }
                    });
    }
    
    private void showPasswordLengthErrorDialog ()
    {
        currentDialog = DIALOG_PASSWORD_LENGTH_ERROR;
        
        AlertUtil.show( this, 
                        getString( R.string.password_error ), 
                        getString( R.string.password_must_be_at_least_7_characters ), 
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick ( DialogInterface dialog, int whichButton ) 
                        {
                            dialog.cancel();
                            currentDialog = -1;
                        }
                    });
    }

    private void showFailedDialog ()
    {
        // The body is errorMessage as last taken from a server error response, or as restored from
        // the bundle.
        currentDialog = DIALOG_FAILED;
        
        AlertUtil.show( this,
                        getString( R.string.error ), 
                        errorMessage, 
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick ( DialogInterface dialog, int whichButton )
                        {
                            dialog.cancel();
                            currentDialog = -1;
                        }
                    });
    }
    
    private void showEmptyDialog ()
    {
        // The body is whichever "… is required." text joinClicked chose for the first empty field.
        currentDialog = DIALOG_EMPTY;
        
        AlertUtil.show( this, 
                        getString( R.string.field_required ), 
                        fieldRequiredMessage, 
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick ( DialogInterface dialog, int whichButton ) 
                        {
                            dialog.cancel();
                            currentDialog = -1;
                        }
                    });
    }
    
    private void showLoginEmployeeIdEmpty ()
    {
        // This alert has two buttons. Continue drops the employee ID and creates a standard
        // account with the current email and password. Try again only closes the alert so an ID
        // can be entered.
        currentDialog = DIALOG_EMPLOYEE_ID_EMPTY;
        
        AlertUtil.showWithCancel( this,
                                  getString( R.string.no_be_colorado_move_membership ), 
                                  getString( R.string.there_was_no_employee_id_specified_no_be_colorado_move_program_membership_etc ), 
                                  getString( R.string.continue2 ),
                              new DialogInterface.OnClickListener() 
                              {
                                  public void onClick ( DialogInterface dialog, int whichButton ) 
                                  {
                                      dialog.cancel();
                                      currentDialog = -1;
                                      
                                      // Runs only after joinClicked has already passed every check
                                      // on email and password, so the values read there are valid.
                                      createStandardAccount();
                                  }
                              }, 
                              getString( R.string.try_again ), 
                              
                              new DialogInterface.OnClickListener() 
                              {
                                  public void onClick(DialogInterface dialog, int whichButton) 
                                  {
                                      dialog.cancel();
                                      currentDialog = -1;
                                  }
                              });
    }
    
    public void termsOfServiceClicked (View v)
    {
        // The signature (public, taking a View) is the one an android:onClick layout attribute
        // needs. Only the terms screen is opened, and this form is left as it is.
        DebugLog.i(TAG, "terms of service clicked");
        
        DebugLog.i( TAG, "onTermsOfService()" );
        
        Intent intent = new Intent( this, EulaActivity.class );
        startActivity( intent );
    }
    
    public void cancelClicked (View v)
    {
        DebugLog.i(TAG, "cancel clicked");
        
        finish();
    }
    
    public void joinClicked ( View v )
    {
        // Length 0 counts as empty; a field holding only spaces counts as filled.
        if( email.getText().length() <= 0 )
        {
            fieldRequiredMessage = "Email is required.";
            showEmptyDialog();
        }
        else
        {
            if( !isEmailCorrect() )
            {
                // Page views are logged only for the format and length failures, not for empty
                // fields or mismatched passwords.
                AppAnalyticsManager.getInstance().trackPageView( "/registration_login_error" );
                
                showEmailErrorDialog();
            }
            else
            {
                if( firstName.getText().length() <= 0 )
                {
                    fieldRequiredMessage = "First Name is required.";
                    showEmptyDialog();
                }
                else if( lastName.getText().length() <= 0 )
                {
                    fieldRequiredMessage = "Last Name is required.";
                    showEmptyDialog();
                }
                else if( password.getText().length() <= 0 )
                {
                    fieldRequiredMessage = "Password is required.";
                    showEmptyDialog();
                }
                else if( confirmPassword.getText().length() <= 0 )
                {
                    fieldRequiredMessage = "Confirm Password is required.";
                    showEmptyDialog();
                }
                else
                {
                    // Length is checked before matching, so "abc" and "xyz" show the length error,
                    // not the mismatch.
                    if( !isPasswordLengthCorrect() )
                    {
                        AppAnalyticsManager.getInstance().trackPageView( "/registration_login_error" );
                        
                        showPasswordLengthErrorDialog();
                    }
                    else if( !doPasswordsMatch() )
                    {
                        showPasswordErrorDialog();
                    }
                    else
                    {
                        // An empty employee ID is not an error. It opens the choice alert, which
                        // can still lead to a standard account.
                        if( employeeId.getText().length() <= 0 )
                        {
                            showLoginEmployeeIdEmpty();
                        }
                        else
                        {
                            createAndJoinBeColoradoAccount();
                        }
                    }
                }
            }
        }
    }
    
    private void createStandardAccount ()
    {
        // The email text is used as both login and email for the new account.
        String login = email.getText().toString();
        String password = BeColoradoNewUserActivity.this.password.getText().toString();
        String email = login;
        
        // task is set before execute, so a rotation right after this call retains the task just
        // started.
        task = 0;
        // execute returns the task itself, so the cast keeps the running instance in the field
        // that onResume and onRetainNonConfigurationInstance check.
        mNewAccountTask = (NewAccountTask) new NewAccountTask().execute( login,
                                                                         password,
                                                                         email );
    }
    
    private void createAndJoinBeColoradoAccount ()
    {
        String email = this.email.getText().toString();
        
        String password = this.password.getText().toString();
        
        String firstName = this.firstName.getText().toString();
        String lastName = this.lastName.getText().toString();
        String employeeId = this.employeeId.getText().toString();
        
        task = 1;
        // The argument order here (email, password, first name, last name, employee ID) must match
        // the indices 0–4 read in NewEmployeeAccountTask.doInBackground.
        mNewEmployeeAccountTask = (NewEmployeeAccountTask) new NewEmployeeAccountTask().execute( email,
                                                                                                 password,
                                                                                                 firstName,
                                                                                                 lastName,
                                                                                                 employeeId );
    }
    
    private boolean isPasswordLengthCorrect()
    {
        // Counts UTF-16 characters, with no trimming, so spaces count toward the minimum.
        if( password.getText().toString().length() < HIPAA_STANDARD_PASSWORD_LENGTH )
        {
            return false;
        }
        
        return true;
    }
    
    private boolean doPasswordsMatch()
    {
        // An exact, case-sensitive comparison: "Secret1" and "secret1" do not match.
        return password.getText().toString().equals( confirmPassword.getText().toString() );
    }
    
    private boolean isEmailCorrect()
    {
        return StringUtil.validateEmail( email.getText().toString() );
    }
    
    private void onEmployeeAccountCreated( String result )
    {
        // result may be the error reply from verification, account creation or sign-in, or the
        // final join reply. Only an "error" key under "response" marks a failure.
        JSONObject jo = JSONUtils.getJSONObjectFromString( result );
        jo = JSONUtils.getJSONObject( jo, "response" );
        
        if( jo.has( "error" ) )
        {   
            AppAnalyticsManager.getInstance().trackPageView( "/registration_login_error" );
            
            jo = JSONUtils.getJSONObject( jo, "error" );
            // The code is read as a string here and kept in errorCode for saved state;
            // onAccountCreated reads it as an int only for logging.
            errorCode = JSONUtils.getString( jo, "code" );
            errorMessage = JSONUtils.getString( jo, "message" );
            DebugLog.e( TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage );
            
            showFailedDialog();
        }
        else
        {
            // Success!
            AppAnalyticsManager.getInstance().trackPageView( "/registration_login_loginSuccess" );
            
            // As for a standard account, the agreement is recorded once the account exists.
            PrefUtil.putString( this.getApplicationContext(), "license_agreement", "YES" );
            
            Intent intent = new Intent( this, ThankYouActivity.class );
            startActivity( intent );
            
            finish();
        }
    }
    
    private void onAccountCreated( String result )
    {
        // Success is decided by a "deviceId" key inside the "response" object, not by the HTTP
        // status.
        JSONObject jo = JSONUtils.getJSONObjectFromString( result );
        jo = JSONUtils.getJSONObject( jo, "response" );
        
        if( jo.has( "deviceId" ) )
        {
            // Success!
            
            ElvalioAccount.getInstance( this.getApplicationContext() ).clear();
            ElvalioAccount account = ElvalioAccount.getInstance( this );
            account.setInstallVersion( ElvalioAppBuild.getAppVersion(this) );
            
            String deviceId = JSONUtils.getString( jo, "deviceId" );
            account.setDeviceId( deviceId );
            
            if( jo.has( "account" ) )
            {
                jo = JSONUtils.getJSONObject( jo, "account" );
                
                account.setUsername( JSONUtils.getString( jo, "login" ) );
                account.setEmail( JSONUtils.getString( jo, "email" ) );
            }
            else
            {
                // When the reply has no "account" object, both username and email fall back to the
                // email field, matching the login used in createStandardAccount.
                account.setUsername( email.getText().toString() );
                account.setEmail( email.getText().toString() );
            }
            
            AppAnalyticsManager.getInstance().trackPageView( "/registration_login_loginSuccess" );
            
            PrefUtil.putString( this.getApplicationContext(), "license_agreement", "YES" );
            
            Intent intent = new Intent( this, ThankYouActivity.class );
            startActivity( intent );
            
            finish();
        }
        else if( jo.has( "error" ) )
        {
            AppAnalyticsManager.getInstance().trackPageView( "/registration_login_error" );
            
            jo = JSONUtils.getJSONObject( jo, "error" );
            DebugLog.e( TAG, "Error: Code = " + JSONUtils.getInt( jo, "code" ) + " : Message = " + JSONUtils.getString( jo, "message" ) );
            errorMessage = JSONUtils.getString( jo, "message" );
            
            showFailedDialog();
        }
    }
    
    private void onConnectionError ( String errorMessage )
    {
        // Shows a fixed toast; it does not use errorMessage or open the failed dialog, so
        // currentDialog is left unchanged.
        Toast.makeText( this.getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG ).show();
    }
    
    /**
     * Creates a standard account off the UI thread. It passes itself to the cloud API as the HTTP
     * listener, so IO failures come back through onHttpError. On completion it forwards the raw
     * reply string to activity.onAccountCreated.
     */
    private class NewAccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener, SyncManager.SyncStepListener
    {
        private String login;
        private String password;
        private String email;
        
        /**
         * Guards the writes of the argument fields in doInBackground.
         */
        final Object lock = new Object();
        
        /**
         * Starts as the creating instance. onCreate of a recreated screen rewrites it on the UI
         * thread, and volatile makes that write visible to the background thread that reads it.
         */
        volatile BeColoradoNewUserActivity activity = BeColoradoNewUserActivity.this;
        
        public void showDialog()
        {
            // Uses activity rather than the outer instance, so after recreation the progress
            // dialog attaches to the live window.
            AlertUtil.showProgress( activity,
                                    activity.getString( R.string.creating_account ), 
                                    activity.getString( R.string.please_wait_ ) );
        }
        
        public void cancelDialog()
        {
            if( AlertUtil.isShowing() )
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
        protected String doInBackground( String... arg )
        {
            synchronized( lock )
            {
                login = arg[ 0 ];
                password = arg[ 1 ];
                email = arg[ 2 ];
            }
            
            ElvalioAccountCloudAPI cloudAPI = new ElvalioAccountCloudAPI( BeColoradoNewUserActivity.this.getApplicationContext(), this );
            HttpResponse response = cloudAPI.createAccount( login, password, email );
            
            // A null reply ends the task with no result; onPostExecute then only closes the
            // progress dialog.
            if( response == null )
            {
                return null;
            }
            
            String responseString = null;
            
            try
            {
                responseString = HttpConnection.getStringFromResponse( response );
            }
            catch( IOException e )
            {
                DebugLog.e( TAG, "error parsing response" );
                // Called on the background thread; onHttpError moves the dialog and toast work to
                // the UI thread. responseString stays null, so no result is delivered afterwards.
                onHttpError ( e.getMessage() );
            }
            
            return responseString;
        }

        @Override
        public void onPostExecute( String result )
        {
            cancelDialog();
            
            if( result != null )
            {
                // Delivered to whichever instance activity points at when the task finishes, which
                // may not be the one that started it.
                activity.onAccountCreated ( result );
            }
        }
        
        @Override
        public void onHttpError ( final String message )
        {
            DebugLog.i( TAG, "onHttpError" );
            
            // Posted to the UI thread because this can be called from doInBackground, and dialogs
            // and toasts must be touched on the main thread.
            activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    cancelDialog();
                    activity.onConnectionError( message );
                }
            });
        }
        
        //-----------------------------------------------------
        // Implement SyncStepListener members
        //-----------------------------------------------------

        @Override
        public void onConnectionEstablished()
        {
        }

        @Override
        public void onSyncStatus( SyncStatusObject so )
        {
        }

        @Override
        public void syncCompleted( boolean success )
        {
            // Only a successful sync opens UserReauthenticationActivity, started as a new task
            // from the outer instance. A failed sync does nothing.
            if( success )
            {
                BeColoradoNewUserActivity.this.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity( new Intent( BeColoradoNewUserActivity.this, UserReauthenticationActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                    }
                });
            }
        }

        @Override
        public void syncStepComplete( SyncManager.SyncStep syncStep, JSONObject details )
        {
        }

        @Override
        public void syncStepFailed( SyncManager.SyncStep syncStep, String message )
        {
        }
    }
    
    /**
     * Enrolls an employee in up to four calls made in order: verify the employee, create a
     * standard account if there is no device ID, sign in, then join the group. The first error
     * reply is returned unchanged, and the last reply becomes the result passed to
     * activity.onEmployeeAccountCreated.
     */
    private class NewEmployeeAccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener, SyncManager.SyncStepListener
    {
        private String email;
        private String password;
        private String firstName;
        private String lastName;
        private String employeeId;
        
        final Object lock = new Object();
        
        /**
         * Same handover rule as in NewAccountTask: rewritten by onCreate after recreation and read
         * by the callbacks.
         */
        volatile BeColoradoNewUserActivity activity = BeColoradoNewUserActivity.this;
        
        public void showDialog()
        {
            AlertUtil.showProgress( activity,
                                    activity.getString( R.string.creating_account ), 
                                    activity.getString( R.string.please_wait_ ) );
        }
        
        public void cancelDialog()
        {
            if( AlertUtil.isShowing() )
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
        protected String doInBackground( String... arg )
        {
            synchronized ( lock )
            {
                email = arg[ 0 ];
                password = arg[ 1 ];
                
                firstName = arg[ 2 ];
                lastName = arg[ 3 ];
                employeeId = arg[ 4 ];
            }
            
            ElvalioAccountCloudAPI cloudAPI = new ElvalioAccountCloudAPI( BeColoradoNewUserActivity.this.getApplicationContext(), this );
            // The API takes last name before password, an order different from the execute
            // arguments, so the two lists must not be mixed up.
            HttpResponse response = cloudAPI.verifyBeColoradoUser( email, firstName, lastName, password, employeeId );
            
            if( response == null )
            {
                return null;
            }
            
            ElvalioAccount account = ElvalioAccount.getInstance( BeColoradoNewUserActivity.this.getApplicationContext() );
            
            String responseString = null;
            
            try
            {
                responseString = HttpConnection.getStringFromResponse( response );
                
                JSONObject jo = JSONUtils.getJSONObjectFromString( responseString );
                jo = JSONUtils.getJSONObject( jo, "response" );
                
                // A verification error is returned as is; onEmployeeAccountCreated reads its code
                // and message.
                if( jo.has( "error" ) )
                {
                    // return error
                    return responseString;
                }
                
                // A group path already stored on the account takes priority, and the "group_path"
                // field of the verification reply is the fallback. If both are null, every later
                // step is skipped and the verification reply is the result.
                String groupPath = account.getGroupPath();
                
                if( groupPath == null )
                {
                    groupPath = JSONUtils.getString( jo, "group_path" );
                }
                if( groupPath != null )
                {
                    // Check if user is already authenticated. If so, skip creating standard account.
                    if( account.getDeviceId() == null )
                    {
                        // Create new standard account, and then join the Be Colorado group
                        response = new ElvalioAccountCloudAPI( BeColoradoNewUserActivity.this.getApplicationContext(), this ).createAccount( email, password, email );
                        responseString = HttpConnection.getStringFromResponse( response );
                        
                        jo = JSONUtils.getJSONObjectFromString( responseString );
                        jo = JSONUtils.getJSONObject( jo, "response" );
                        
                        // A create error, for example an address already in use, is returned as
                        // the result, and the steps after it do not run.
                        if( jo.has( "error" ) )
                        {
                            return responseString;
                        }
                        
                        if( jo.has( "deviceId" ) )
                        {
                            // Success!
                            
                            ElvalioAccount.getInstance( BeColoradoNewUserActivity.this.getApplicationContext() ).clear();
                            account.setInstallVersion( ElvalioAppBuild.getAppVersion( BeColoradoNewUserActivity.this.getApplicationContext() ) );
                            
                            String deviceId = JSONUtils.getString( jo, "deviceId" );
                            account.setDeviceId( deviceId );
                            
                            if( jo.has( "account" ) )
                            {
                                jo = JSONUtils.getJSONObject( jo, "account" );
                                
                                account.setUsername( JSONUtils.getString( jo, "login" ) );
                                account.setEmail( JSONUtils.getString( jo, "email" ) );
                            }
                        }
                    }
                    
                    // 1. get device ID
                    response = new ElvalioAccountCloudAPI( BeColoradoNewUserActivity.this.getApplicationContext(), this ).authenticateWithLogin( email, password );
                    responseString = HttpConnection.getStringFromResponse( response );
                    
                    jo = JSONUtils.getJSONObjectFromString( responseString );
                    jo = JSONUtils.getJSONObject( jo, "response" );
                    
                    if( jo.has( "error" ) )
                    {
                        return responseString;
                    }
                    
                    // 2. store device ID and account details
                    account.setDeviceId( JSONUtils.getString( jo, "deviceId" ) );
                    
                    if( jo.has( "account" ) )
                    {
                        jo = JSONUtils.getJSONObject( jo, "account" );
                        
                        DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString( jo, 3 ) );
                        
                        account.setUsername( JSONUtils.getString( jo, "login" ) );
                        account.setEmail( JSONUtils.getString( jo, "email" ) );
                        
                        // The account id stored here is the one passed to the join call that
                        // follows.
                        account.setAccountId( JSONUtils.getString( jo, "id" ) );
                    }
                    
                    // 3. send back join group json response
                    response = new ElvalioAccountCloudAPI( BeColoradoNewUserActivity.this.getApplicationContext(), this ).joinNewEmployeeAccount( groupPath, lastName, employeeId, account.getAccountId() );
                    responseString = HttpConnection.getStringFromResponse( response );
                }
            }
            catch( IOException e )
            {
                // After a network failure, onHttpError shows the toast and the task returns null,
                // so onPostExecute only closes the progress dialog.
                DebugLog.e( TAG, "error parsing response" );
                onHttpError ( e.getMessage() );
                return null;
            }
            
            return responseString;
        }     

        @Override
        public void onPostExecute( String result )
        {
            cancelDialog();
            
            if( result != null )
            {
                // The result may come from any of the four steps; onEmployeeAccountCreated only
                // looks for an error key.
                activity.onEmployeeAccountCreated( result );
            }
        }
        
        @Override
        public void onHttpError ( final String message )
        {
            DebugLog.i( TAG, "onHttpError" );
            
            activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    cancelDialog();
                    activity.onConnectionError( message );
                }
            });
        }

        //-----------------------------------------------------
        // Implement SyncStepListener members
        //-----------------------------------------------------

        @Override
        public void onConnectionEstablished()
        {
        }

        @Override
        public void onSyncStatus( SyncStatusObject so )
        {
        }

        /**
         * Unlike NewAccountTask, a completed sync starts nothing here.
         */
        @Override
        public void syncCompleted( boolean success )
        {
        }

        @Override
        public void syncStepComplete( SyncManager.SyncStep syncStep, JSONObject details )
        {
        }

        @Override
        public void syncStepFailed( SyncManager.SyncStep syncStep, String message )
        {
        }
    }
}
