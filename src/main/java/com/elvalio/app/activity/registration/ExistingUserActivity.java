/*
 * Signs an existing user in with login and password, stores the returned account data, then runs a
 * data sync before opening the main screen. goClicked starts an AccountTask, which authenticates
 * off the UI thread and hands the raw response to onLogin. onLogin either records device and
 * account details and calls startApp, or shows an error dialog. startApp launches the sync for a
 * result, and onActivityResult then opens MainActivity and finishes. Across configuration changes
 * the running task is kept and pointed at the new instance, and the open alert is tracked in
 * currentDialog so it can be shown again.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Retrieves and installs existing user account
 */
public class ExistingUserActivity extends BaseActivity
{    
	private static final String TAG="ExistingUserActivity";
  private static final int DIALOG_LOGIN_SUCCESS = 0;
  private static final int DIALOG_LOGIN_ERROR = 1;
  private static final int DIALOG_LOGIN_EMPTY = 2;
  /**
   * Accounts whose creation date falls strictly before this UTC timestamp get the sensor privilege
   * in onLogin.
   */
  private static final String LEGACY_USER_DATE_BOUNDARY = "2012-10-02T12:00:00";

  // dialog restore
  private int currentDialog = -1;

  private EditText username;
  private EditText password;

  private AccountTask  mAccountTask;    

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate( savedInstanceState);
    setContentView(R.layout.registration_existing_user);

    AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

    username = (EditText) findViewById(R.id.registration_existing_user_username_text);
    password = (EditText) findViewById(R.id.registration_existing_user_password_text);
    
    // Restores the open alert and the typed credentials after the activity is recreated.
    if (savedInstanceState != null) {
    	currentDialog = savedInstanceState.getInt("dialogType");
    	username.setText(savedInstanceState.getString("username"));
    	password.setText(savedInstanceState.getString("password"));
    }

    getSupportActionBar().setTitle(R.string.login);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // A kept task still points at the old instance, and reassigning activity makes its callbacks
    // reach this one.
    mAccountTask = (AccountTask) getLastCustomNonConfigurationInstance();
    if (mAccountTask != null) {
      mAccountTask.activity = this;
    }
  }


  @Override
  protected void onResume()
  {
    super.onResume();     
    AppAnalyticsManager.getInstance().trackPageView("/registration_existingUserLogin");
    // Re-shows any alert that was open before recreation. The progress dialog is re-shown
    // separately below, because it was dismissed when the task was handed across.
    restoreDialog();
    if ((mAccountTask != null) && mAccountTask.getStatus()==AsyncTask.Status.RUNNING)
    {
      DebugLog.i(TAG, "running already, restoring dialog");
      mAccountTask.showDialog();
    }
  }

  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
  	
  	// Dismissing the tracked alert here keeps it from staying attached to a destroyed activity.
  	if (currentDialog != -1) {
	    AlertUtil.dismissAlert();
  	}
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
	  // The progress dialog belongs to this old instance, so it is dismissed before the task is
	  // handed across. onResume of the new instance shows it again.
	  if ((mAccountTask != null) && mAccountTask.getStatus()==AsyncTask.Status.RUNNING) {
		  mAccountTask.cancelDialog();
	  }
	  
	  return mAccountTask;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
  	super.onSaveInstanceState(outState);
  	outState.putInt("dialogType", currentDialog);
  	outState.putString("username", username.getText().toString());
  	outState.putString("password", password.getText().toString());
  }
  
  /**
   * Any value other than the three DIALOG_ constants, including -1, shows nothing.
   */
  private void restoreDialog() {
  	switch (currentDialog) {
  		case DIALOG_LOGIN_SUCCESS:
  			showLoginSuccessDialog();
  			break;
  		case DIALOG_LOGIN_ERROR:
  			showLoginErrorDialog();
  			break;
  		case DIALOG_LOGIN_EMPTY:
  	  		showLoginEmptyDialog();
  	  		break;
		default:
			break;
  	}
  }

  private void showLoginSuccessDialog()
  {    
  	// Set before showing, so a rotation while the alert is visible shows it again. The button
  	// resets it to -1 so it is not restored once closed.
  	currentDialog = DIALOG_LOGIN_SUCCESS;
  	AlertUtil.show(this, getString(R.string.success), getString(R.string.you_have_successfully_logged_in), 
    		new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			currentDialog = -1;
    			startApp();
    		}
    	});
  }
  
  private void startApp() {
    // Marks the license agreement as accepted, then starts the sync with request code 254.
    // onActivityResult carries on once the sync activity returns.
    PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
    // sync remote and local data
    Intent iDataSync = new Intent(getApplicationContext(), MyDataSync.class);
    startActivityForResult(iDataSync, 254);    
  }
  
  private void showLoginErrorDialog()
  {
  	currentDialog = DIALOG_LOGIN_ERROR;
  	AlertUtil.show(this, getString(R.string.failed), getString(R.string.login_or_password_is_not_correct), 
    		new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			currentDialog = -1;
    		}
    	});
  }
  
  private void showLoginEmptyDialog()
  {
  	currentDialog = DIALOG_LOGIN_EMPTY;
  	AlertUtil.show(this, getString(R.string.field_required), getString(R.string.all_fields_must_be_populated),
    		new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			currentDialog = -1;
    		}
    	});
  }


  // back button
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      // The up button only closes this screen, and the item is not passed to the superclass.
      return false;
    }
    return super.onOptionsItemSelected(item);
  }

  public void helpClicked(View V)
  {
    AppAnalyticsManager.getInstance().trackPageView("/registration_startEmail_troubleshoot");

    Intent i = new Intent(getApplicationContext(), AccountRecoverActivity.class);
    startActivity(i);
  }


  public void goClicked(View V)
  {        
    // Both fields must be non-empty. Spaces are then stripped from the username only, so "jo hn"
    // is sent as "john" while the password is sent unchanged.
    if (username.getText().length() > 0 && password.getText().length() > 0)
    {            
      String user = username.getText().toString().replace(" ","");
      String pass = password.getText().toString();

      // Keeping the task in mAccountTask lets onResume and onRetainCustomNonConfigurationInstance
      // see whether it is still running.
      mAccountTask=(AccountTask) new AccountTask().execute(new String[] {user, pass});
    }
    else
    {
      showLoginEmptyDialog();
    }
  }

  void onLogin(String result)
  {
    DebugLog.i(TAG,"onLogin: "+result);
      
    // Takes the "response" object from the top-level JSON. The login counts as successful only if
    // that object carries "deviceId".
    JSONObject jsonResponse = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromString(result), "response");
      
    if (jsonResponse != null && jsonResponse.has("deviceId"))
    {            
      // throw away stale data
      ElvalioAccount.getInstance(getApplicationContext()).clear();
      Profile.getInstance(getApplicationContext()).clear();
      
      if (jsonResponse.has("account")) {
        JSONObject jsonProfile = JSONUtils.getJSONObject(jsonResponse, "account");
        String appName = JSONUtils.getString(jsonProfile, "appName");
        if (appName != null) {
          DebugLog.i(TAG, "Checking App Name: " + appName);
          // legacy 'digifit droid' users created before the boundary date get sensors enabled on iCardio
          if (appName.contains("Droid") && AppBuild.isICardioBuild()) {
            DebugLog.i(TAG, "Create date for iCardio");
            String strDate = JSONUtils.getString(jsonProfile, "creationDate");
            Date dateCreate = DateUtil.dateFromUTCDateTimeString(strDate);
            Date boundaryDate = DateUtil.dateFromUTCDateTimeString(LEGACY_USER_DATE_BOUNDARY);
            DebugLog.i(TAG, "Checking create date: " + dateCreate + " against boundary date: " + boundaryDate);
            // Passes only when the creation date is strictly before the boundary, so an account
            // created exactly at the boundary does not qualify.
            if (boundaryDate.after(dateCreate)) {
              DebugLog.i(TAG, "User is a digifit droid user who purchased" + AppBuild.getAppName() + "for 1.99");
              Toast.makeText(this, "User has been granted sensors permission!", Toast.LENGTH_LONG).show();            
              ElvalioAppPrivileges.setSensorsEnabled(getApplicationContext(), 2);
            }
          }
        }
      }
      
      // save app version for upgrading
      ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));

      // set device id
      String device_install_id = JSONUtils.getString(jsonResponse, "deviceId");
      ElvalioAccount.getInstance(this).setDeviceId(device_install_id);
      
      // Username and email come from the same "account" object checked above. Without that object
      // they are not set.
      if(jsonResponse.has("account")) {
      	JSONObject jsonAccount = JSONUtils.getJSONObject(jsonResponse, "account");
      	DebugLog.i(TAG,"Setting Username/email to account: "+JSONUtils.toString(jsonAccount,3));
      	ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(jsonAccount, "login"));
      	ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(jsonAccount, "email"));
      }
      
      // tag existing user login page
      AppAnalyticsManager.getInstance().trackPageView("/registration_existingUser_loginSuccess");

      startApp();
    }
    else if (jsonResponse != null && jsonResponse.has("error"))
    {
  		AppAnalyticsManager.getInstance().trackPageView("/registration_existingUser_error");
      showLoginErrorDialog();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);    
	    // Runs for any request and result code. Whatever the sync returns, the user lands on
	    // MainActivity with the activities above it cleared, and this screen finishes with result
	    // 175 for its caller.
	    Intent iMain = new Intent(this, MainActivity.class);
	    iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(iMain);
      setResult(175);
      finish();
  }

  void onConnectionError(String result) 
  {
  	// tag network error
  	AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();      
  }

  private class AccountTask extends AsyncTask<String,Void,String> implements HttpConnection.HttpListener
  {        

    private String login;
    private String password;

    /**
     * Guards the writes of login and password in doInBackground.
     */
    final Object lock = new Object();

    // The activity instance that currently owns this task; only used on the UI thread.
    ExistingUserActivity activity = ExistingUserActivity.this;

    public void showDialog()
    {
      AlertUtil.showProgress(activity,getString(R.string.checking_account), 
    		  				getString(R.string.please_wait_));
    }
        
    public void cancelDialog()
    {
      if (AlertUtil.isShowing())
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
    protected String doInBackground(String... params) 
    {
      synchronized(lock)
      {
        login = params[0];
        password = params[1];
      }
                
      // make api call
      ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(ExistingUserActivity.this.getApplicationContext(), this);
      HttpResponse response = api.authenticateWithLogin(login, password);
                
      // A null response gives a null result, and onPostExecute then only dismisses the progress
      // dialog.
      if (response == null)
        return null;

      // parse sync response
      try {
        return HttpConnection.getStringFromResponse(response);
      } catch (IOException e) {
        DebugLog.e(TAG, "error parsing response");
        // Reading the body failed, so the error path is taken directly. onHttpError posts the
        // dismissal and the connection-error toast to the UI thread, and null is returned.
        onHttpError(e.getMessage());
      }

      return null;
    }
        
    @Override 
    public void onPostExecute(String result)
    {
      // Progress is dismissed first. A non-null result goes to whichever instance activity
      // currently points to.
      cancelDialog();
      if (result != null) {
      	activity.onLogin(result);
      }
    }

    @Override
    public void onConnectionEstablished()
    {
    		
    }

    @Override
    public void onHttpError(final String reason)
    {
      DebugLog.i(TAG, "onHttpError");
      // Posted to the UI thread because this listener can be called from the background thread, as
      // doInBackground does above.
      ExistingUserActivity.this.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
        	cancelDialog();
          activity.onConnectionError(reason);
        }
      });
    }
  }
}
