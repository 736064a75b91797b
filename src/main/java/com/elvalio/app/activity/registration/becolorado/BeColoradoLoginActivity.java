/*
 * Logs a user in with an email or username, a password and an optional employee id, then either
 * continues into data sync or offers to finish enrollment. nextClicked checks the input and starts
 * AccountTask, whose background call to the account cloud API returns a JSON string that onLogin
 * turns into stored account details or an error. currentDialog, errorCode and errorMessage are
 * saved and restored, so the same alert with the same server text reappears after recreation; -1
 * means no alert. Data sync is started for a result, and onActivityResult then opens MainActivity
 * and finishes, while a running task survives configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.AccountRecoverActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.sync.MyDataSync;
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

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class BeColoradoLoginActivity extends Activity {

	private static final String TAG = "BeColoradoLoginActivity";
	
	private EditText emailUsername;
	private EditText password;
	private EditText employeeId;

	/**
	 * The task from the latest Next press, or the one handed over by the previous instance; null
	 * until either happens.
	 */
	private AccountTask mAccountTask;

	private static final int DIALOG_LOGIN_SUCCESS = 0;
	private static final int DIALOG_LOGIN_ERROR = 1;
	private static final int DIALOG_LOGIN_EMPTY = 2;
	private static final int DIALOG_LOGIN_EMPLOYEE_ID_EMPTY = 3;
	
	/**
	 * Each alert's click handler resets this to -1, and onDestroy calls dismissAlert only when it
	 * is not -1.
	 */
	private int currentDialog = -1; //dialog that is currently displayed
	/**
	 * Filled from the server's error object in onLogin; errorMessage is the body of the error
	 * alert, so both are saved to rebuild that alert after recreation.
	 */
	private String errorCode;
	private String errorMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.becolorado_registration_login);
		DebugLog.i(TAG, "onCreate()");
		
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		
		emailUsername = (EditText)findViewById(R.id.becolorado_registration_login_email_username_text);
		password = (EditText)findViewById(R.id.becolorado_registration_login_password_text);
		employeeId = (EditText)findViewById(R.id.becolorado_registration_login_employee_id_text);

		// Field texts and the error details come back here, and the alert itself is replayed by
		// restoreDialog in onResume.
		if(savedInstanceState != null){
			currentDialog = savedInstanceState.getInt("dialogType");
			
			emailUsername.setText(savedInstanceState.getString("username"));
			password.setText(savedInstanceState.getString("password"));
			employeeId.setText(savedInstanceState.getString("employeeId"));
			
			errorCode = savedInstanceState.getString("errorCode");
			errorMessage = savedInstanceState.getString("errorMessage");
		}
		
		getActionBar().setTitle(R.string.login);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		LayerDrawable layerDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.ui_actionbar_bg);
		getActionBar().setBackgroundDrawable(layerDrawable);

		
		// A task retained by onRetainNonConfigurationInstance is re-pointed at this instance so
		// later callbacks reach the live activity.
		mAccountTask = (AccountTask)getLastNonConfigurationInstance();
		if(mAccountTask != null)
			mAccountTask.activity = this;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLogin.html");
		restoreDialog();
		
		// The progress alert was closed before the old instance went away, so a task still running
		// needs it shown again.
		if(mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING){
			DebugLog.i(TAG, "running already, restoring dialog");
			mAccountTask.showDialog();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
		if(currentDialog != -1){
			AlertUtil.dismissAlert();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		// The progress alert is closed before handing the task to the next instance, whose
		// onResume shows it again.
		if(mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING)
			mAccountTask.cancelDialog();
		
		return mAccountTask;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//when dialog is occuring and we suspend the activity, this saves the current dialog to be displayed when we resume
		outState.putInt("dialogType", currentDialog);
		outState.putString("username", emailUsername.getText().toString());
		outState.putString("password", password.getText().toString());
		outState.putString("employeeId", employeeId.getText().toString());
		outState.putString("errorCode", errorCode);
		outState.putString("errorMessage", errorMessage);
	}
	
	private void restoreDialog(){
		switch(currentDialog){
		case DIALOG_LOGIN_SUCCESS: showLoginSuccessDialog(); break;
		case DIALOG_LOGIN_ERROR: showLoginErrorDialog(); break;
		case DIALOG_LOGIN_EMPTY: showLoginEmptyDialog(); break;
		case DIALOG_LOGIN_EMPLOYEE_ID_EMPTY: showLoginEmployeeIdEmpty(); break;
		}
	}
	
	private void showLoginSuccessDialog(){
		currentDialog = DIALOG_LOGIN_SUCCESS;
		
		AlertUtil.show(this, getString(R.string.success), 
				getString(R.string.you_have_successfully_logged_in),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;

						// Marks the license agreement as accepted before data sync starts;
						// startApp repeats the same two steps.
						PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

						Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
						// Request code 0; onActivityResult ignores the code and opens MainActivity
						// once sync returns.
						startActivityForResult(intent, 0);
					}
				});

	}
	
	/**
	 * Shared continuation into data sync, used by the enrollment prompt's No button and by onLogin
	 * when no group_path came back.
	 */
	private void startApp(){
		PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
		
		Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
		startActivityForResult(intent, 0);
	}
	
	private void showLoginErrorDialog(){
		currentDialog = DIALOG_LOGIN_ERROR;
		
		// The alert body is the message from the server's error object, stored by onLogin or
		// restored in onCreate.
		AlertUtil.show(this, getString(R.string.failed),
				errorMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
					}
				});
		
	}
	
	private void showLoginEmptyDialog(){
		currentDialog = DIALOG_LOGIN_EMPTY;
		
		AlertUtil.show(this, getString(R.string.field_required), 
				getString(R.string.all_fields_must_be_populated),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
					}
				});
	}
	
	private void showLoginEmployeeIdEmpty(){
		currentDialog = DIALOG_LOGIN_EMPLOYEE_ID_EMPTY;
		
		// Shown when the login response carries group_path: Yes opens enrollment with the email,
		// spaces stripped, as emailExtra; No continues into the app the same way as a login
		// without group_path.
		AlertUtil.showWithCancel(this, "Please Complete Enrollment", 
				"This account is not currently enrolled in the Move. Program. Would you like to finish your enrollment and start earning incentives?",
				"Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
						
						Intent registrationIntent = new Intent(BeColoradoLoginActivity.this, BeColoradoNewUserActivity.class);
						// Spaces are removed as in nextClicked, so " jo hn" is passed as "john".
						registrationIntent.putExtra("emailExtra", emailUsername.getText().toString().replace(" ", ""));
						BeColoradoLoginActivity.this.startActivity(registrationIntent);
					}
				}, "No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
						
						AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginSuccess.html");
						
						startApp();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; close this screen
            finish();
            return false;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	public void forgotPasswordClicked(View v){

		AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginTroubleshoot.html");
		
		//Go to AccountRecoverActivity
		Intent recoverActivityIntent = new Intent(getApplicationContext(), AccountRecoverActivity.class);
		
		startActivity(recoverActivityIntent);
	}

	public void nextClicked(View v) {
		
		//hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the input is checked, so it also closes when the
		// empty-field alert appears.
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		
		// Email or username and password are required; the employee id may be empty and is then
		// sent as an empty string.
		if(emailUsername.getText().length() > 0 && password.getText().length() > 0) {

			//remove any spaces from the input
			String usernameText = emailUsername.getText().toString().replace(" ", "");
			String employeeIdText = employeeId.getText().toString();
			
			String passwordText = password.getText().toString();
			
			// Index 0 is the username, 1 the password and 2 the employee id, matching what
			// doInBackground reads.
			mAccountTask = (AccountTask)new AccountTask().execute(new String[]{usernameText, passwordText, employeeIdText});

		} else {
			showLoginEmptyDialog();
		}
	}
	
	public void termsOfServiceClicked(View v){
		
		DebugLog.i(TAG, "onTermsOfService()");
		
		Intent eulaIntent = new Intent(this, EulaActivity.class);
		startActivity(eulaIntent);
	}


	public void cancelClicked(View v) {
		DebugLog.i(TAG, "cancel clicked");
		finish();
	}

	/**
	 * Runs the login call off the UI thread and is also the cloud API's HttpListener, so network
	 * errors arrive through onHttpError.
	 */
	private class AccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

		private String username;
		private String password;
		private String employeeId;
		
		final Object lock = new Object();
		
		/**
		 * volatile because onCreate on the UI thread may replace it while the worker still runs;
		 * showDialog, onPostExecute and onHttpError all read the current value.
		 */
		volatile BeColoradoLoginActivity activity = BeColoradoLoginActivity.this;
		
		public void showDialog(){
			AlertUtil.showProgress(activity, activity.getString(R.string.checking_account), activity.getString(R.string.please_wait_));
		}
		
		public void cancelDialog(){
			if(AlertUtil.isShowing()){
				AlertUtil.dismissProgress();
			}
		}
		
		@Override
		public void onPreExecute() {
			showDialog();
		}
		
		@Override
		protected String doInBackground(String... args) {
			HttpResponse response;

			synchronized(lock){
				username = args[0];
				password = args[1];
				
				// employeeId stays null when only two arguments are given; nextClicked always
				// passes three.
				if(args.length > 2)
					employeeId = args[2];
			}

			ElvalioAccountCloudAPI cloud = new ElvalioAccountCloudAPI(getApplicationContext(), this);
			response = cloud.authenticateBeColoradoUser(username, password, employeeId);
			
			// A null response gives a null result, so onPostExecute only closes the progress
			// alert.
			if(response == null)
				return null;

			try {
				return HttpConnection.getStringFromResponse(response);
			} catch (IOException e) {
				DebugLog.e(TAG, "error parsing response");
				// This catch runs on the background thread; onHttpError moves the alert and toast
				// work onto the UI thread.
				onHttpError(e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String jsonString) {
			cancelDialog();

			if(jsonString != null){
				activity.onLogin(jsonString);
			}
		}

		public void onConnectionEstablished(){
			//not used

		}

		public void onHttpError(String msg) {
			final String reason = msg;

			DebugLog.i(TAG, "onHttpError");

			// Posting through activity rather than the outer instance sends the toast to whichever
			// activity is attached now.
			activity.runOnUiThread(new Runnable(){
				public void run(){
					cancelDialog();
					activity.onConnectionError(reason);
				}
			});
		}

	}
	
	/**
	 * Parses the top-level "response" object: a deviceId key means success and leads to data sync
	 * or the enrollment prompt, while an "error" key fills errorCode and errorMessage and shows
	 * the error alert; a reply with neither does nothing.
	 */
	void onLogin(String result){
		DebugLog.i(TAG, "onLogin: " + result);
		
		JSONObject json = JSONUtils.getJSONObjectFromString(result);
		JSONObject response = JSONUtils.getJSONObject(json, "response");
		
		if(response != null && response.has("deviceId")){
			DebugLog.i(TAG, "Login successful.");
			//clear previous data if there is any
			ElvalioAccount.getInstance(getApplicationContext()).clear();
			Profile.getInstance(getApplicationContext()).clear();
			
			ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
			
			String deviceId = JSONUtils.getString(response, "deviceId");
			ElvalioAccount.getInstance(this).setDeviceId(deviceId);
			
			JSONObject account;
			// The account object is optional; without it, username, email and account id are left
			// as cleared.
			if(response.has("account")){
				account = JSONUtils.getJSONObject(response, "account");
			
				DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(account, 3));
				ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(account, "login"));
				ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(account, "email"));
				ElvalioAccount.getInstance(this).setAccountId(JSONUtils.getString(account, "id"));
			}
			
			//Check for group path
			if(response.has("group_path")){
				ElvalioAccount.getInstance(this).setGroupPath(JSONUtils.getString(response, "group_path"));
				showLoginEmployeeIdEmpty();
			}else{
				AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginSuccess.html");
				startApp();
			}
			
		} else if (response != null && response.has("error")){
			
			JSONObject error = JSONUtils.getJSONObject(response, "error");
			
			errorCode = JSONUtils.getString(error, "code");
			errorMessage = JSONUtils.getString(error, "message");
			
			DebugLog.i(TAG, "Login error: code: "+ errorCode + " and message: " + errorMessage);
			
			// The error code becomes part of the page name: a code of 42 records
			// /Registration_BeColorado_ExistingLoginError_42.html.
			AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginError_" + errorCode + ".html");
			
			showLoginErrorDialog();
		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
	}
	
	void onConnectionError(String message){
		AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginError_ConnectionFailure.html");
		
		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();

		// After the toast, the requested orientation is set to follow the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
