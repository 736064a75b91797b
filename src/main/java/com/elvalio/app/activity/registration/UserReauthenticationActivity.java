/*
 * Asks a user whose session has expired to re-enter a password, sends the stored username and that
 * password to the account cloud API on a background task, and stores the device id it returns.
 * onCreate shows an explanatory alert, goClicked starts AccountTask, and the task hands the
 * response text to onReauthenticated, which picks a success or error alert. The int currentDialog
 * records which alert is up, so onSaveInstanceState and onResume can show it again after
 * recreation; -1 means the opening message is still due and -2 means the user closed an alert. A
 * running task is carried across configuration changes by onRetainCustomNonConfigurationInstance
 * and re-pointed at the new instance in onCreate.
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

public class UserReauthenticationActivity extends BaseActivity {

	private static final String TAG = "UserReauthenticationActivity";
	
	private EditText username;
	private EditText password;
	/**
	 * The task from the latest Go press, or the one inherited from the previous instance after a
	 * configuration change; null until either happens.
	 */
	private AccountTask mAccountTask;

	private static final int DIALOG_LOGIN_SUCCESS = 0;
	private static final int DIALOG_LOGIN_ERROR = 1;
	private static final int DIALOG_LOGIN_EMPTY = 2;
	private static final int DIALOG_REAUTHENTICATE_MESSAGE = 3;
	
	/**
	 * Holds a DIALOG_ constant while that alert is up; -1 means nothing has been recorded yet, and
	 * -2, set by each alert's click handler, means the user closed it.
	 */
	private int currentDialog = -1; //dialog that is currently displayed

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_existing_user);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		getSupportActionBar().setTitle(R.string.re_authenticate);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String profileUsername = ElvalioAccount.getInstance(this).getUsername();
		
		username = (EditText)findViewById(R.id.registration_existing_user_username_text);
		// With a known username the field is filled and read-only, so only the password can be
		// edited; otherwise the field is hidden.
		if(profileUsername != null){
			DebugLog.i(TAG, "Username available: " + profileUsername);
			username.setText(profileUsername);
			username.setEnabled(false);
		}else{
			DebugLog.i(TAG, "Username not available, Account id = " + ElvalioAccount.getInstance(this).getAccountId());
			username.setVisibility(View.GONE);
		}
		
		password = (EditText)findViewById(R.id.registration_existing_user_password_text);
		
		// Restoring the password keeps what the user typed across rotation; the saved dialog code
		// is replayed later by restoreDialog in onResume.
		if(savedInstanceState != null){
			currentDialog = savedInstanceState.getInt("dialogType");
			
			password.setText(savedInstanceState.getString("password"));
		}
		
		// showReauthenticateMessage(true) leaves currentDialog at -1, so after a recreation this
		// branch shows the message again, while a -2 from a closed alert keeps it from coming
		// back.
		if(currentDialog == -1) //no dialog state restored, show the message to the user
			showReauthenticateMessage(true);
		
		// A task retained by the previous instance is re-pointed at this one, so its showDialog
		// and onPostExecute reach the live activity.
		mAccountTask = (AccountTask)getLastCustomNonConfigurationInstance();
		if(mAccountTask != null)
			mAccountTask.activity = this;

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate");
		
		// Runs after onCreate has restored currentDialog; -1 and -2 match no case, so nothing is
		// shown for them.
		restoreDialog();
		
		// The progress alert was closed before the old instance went away, so a task that is still
		// running needs it shown again here.
		if(mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING){
			DebugLog.i(TAG, "running already, restoring dialog");
			mAccountTask.showDialog();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		//Analystics
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
		
		//Alert
		if(currentDialog != -2){
			// Values -1 and 0 to 3 mean an alert from this screen may be showing. The value -2
			// leaves AlertUtil alone.
			AlertUtil.dismissAlert();
		}
	}
	
	/**
	 * The progress alert is closed here and reopened by onResume of the next instance, which
	 * receives this task in onCreate.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		//dismiss the progress dialog of a running task before the configuration change
		if(mAccountTask != null && mAccountTask.getStatus() == AsyncTask.Status.RUNNING)
			mAccountTask.cancelDialog();
		
		return mAccountTask;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//when dialog is occuring and we suspend the activity, this saves the current dialog to be displayed when we resume
		outState.putInt("dialogType", currentDialog);
		outState.putString("password", password.getText().toString());
	}
	
	private void restoreDialog(){
		switch(currentDialog){
		case DIALOG_LOGIN_SUCCESS: showLoginSuccessDialog(); break;
		case DIALOG_LOGIN_ERROR: showLoginErrorDialog(); break;
		case DIALOG_LOGIN_EMPTY: showLoginEmptyDialog(); break;
		case DIALOG_REAUTHENTICATE_MESSAGE: showReauthenticateMessage(false); break;
		}
	}

	/**
	 * Only a false argument records DIALOG_REAUTHENTICATE_MESSAGE in currentDialog; with true, as
	 * called from onCreate, the field keeps its value.
	 */
	private void showReauthenticateMessage(boolean display){

		if(display == false){
			currentDialog = DIALOG_REAUTHENTICATE_MESSAGE;
		}
		
		AlertUtil.show(this, getString(R.string.session_expired), 
				getString(R.string.please_validate_your_account_for_security_purposes_enter_password),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();				
						// -2 stops onCreate from showing the message again and stops onDestroy
						// from calling dismissAlert.
						currentDialog = -2;
					}
				});
	}
	
	private void showLoginSuccessDialog(){
		currentDialog = DIALOG_LOGIN_SUCCESS;
		
		AlertUtil.show(this, getString(R.string.success), 
				getString(R.string.thank_you),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -2;
						
						Toast.makeText(getApplicationContext(), "Account Authenticated", Toast.LENGTH_LONG).show();
						
						// The new device id was already stored in onReauthenticated, so the screen
						// can close once the user confirms.
						finish();
					}
				});

	}

	private void showLoginErrorDialog(){
		currentDialog = DIALOG_LOGIN_ERROR;
		
		AlertUtil.show(this, getString(R.string.failed), 
				getString(R.string.password_is_not_correct),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();	
						currentDialog = -2;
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
						currentDialog = -2;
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
	
	public void helpClicked(View v){

		AppAnalyticsManager.getInstance().trackPageView("/registration_startEmail_troubleshoot");
		
		//Go to AccountRecoverActivity
		Intent recoverActivityIntent = new Intent(getApplicationContext(), AccountRecoverActivity.class);
		
		startActivity(recoverActivityIntent);
	}

	public void goClicked(View v){

		// Only the password is checked; the username comes from the read-only or hidden field.
		if(password.getText().length() > 0){

			// Spaces are stripped, so " jo hn " becomes "john"; the value stays null only if
			// getText returns null.
			String usernameText = null;
			if(username.getText() != null){
				//remove any spaces from the input
				usernameText = username.getText().toString().replace(" ", "");
			}
			

			String passwordText = password.getText().toString();

			
			// The array order, username then password, is the order doInBackground reads the
			// values.
			mAccountTask = (AccountTask)new AccountTask().execute(new String[]{usernameText, passwordText});

		} else {
			showLoginEmptyDialog();
		}
	}

	/**
	 * Runs the login call off the UI thread and is also passed to the cloud API as its
	 * HttpListener, so network errors arrive through onHttpError.
	 */
	private class AccountTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

		private String login;
		private String password;
		final Object lock = new Object();
		/**
		 * Starts as the creating instance and is replaced in onCreate after a configuration
		 * change; showDialog and onPostExecute go through this field.
		 */
		UserReauthenticationActivity activity = UserReauthenticationActivity.this;
		
		public void showDialog(){
			AlertUtil.showProgress(activity, getString(R.string.checking_account), getString(R.string.please_wait_));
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
		protected String doInBackground(String... login_pwd) {
			HttpResponse response;

			synchronized(lock){
				login = login_pwd[0];
				password = login_pwd[1];
			}

			ElvalioAccountCloudAPI cloud = new ElvalioAccountCloudAPI(getApplicationContext(), this);

			response = cloud.authenticateWithLogin(login, password);

			// A null response gives a null result, so onPostExecute only closes the progress
			// alert.
			if(response == null)
				return null;

			try {
				return HttpConnection.getStringFromResponse(response);
			} catch (IOException e) {
				DebugLog.e(TAG, "error parsing response");
				// The catch runs on the background thread, which is why onHttpError posts its UI
				// work to the main thread.
				onHttpError(e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String jsonString) {
			cancelDialog();

			if(jsonString != null){
				activity.onReauthenticated(jsonString);
			}
		}

		public void onConnectionEstablished(){
			//not used

		}

		public void onHttpError(String msg) {
			final String reason = msg;

			DebugLog.i(TAG, "onHttpError");

			runOnUiThread(new Runnable(){
				public void run(){
					cancelDialog();
					onConnectionError(reason);
				}
			});
		}

	}
	
	/**
	 * Reads the top-level "response" object: a deviceId key means success and is stored on the
	 * account before the success alert, an "error" key shows the password error, and a reply with
	 * neither shows nothing.
	 */
	void onReauthenticated(String result){
		DebugLog.i(TAG, "onLogin: " + result);
		
		JSONObject json = JSONUtils.getJSONObjectFromString(result);
		JSONObject response = JSONUtils.getJSONObject(json, "response");
		
		if(response != null && response.has("deviceId")){
			
			String deviceId = JSONUtils.getString(response, "deviceId");
			ElvalioAccount.getInstance(this).setDeviceId(deviceId);
			
			AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_success");
			
			showLoginSuccessDialog();
			
		}else if(response != null && response.has("error")){
			
			AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_error");
			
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
		AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_connectionerror");
		
		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();

	}

}
