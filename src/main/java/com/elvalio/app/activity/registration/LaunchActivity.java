/*
 * Runs the first-run sign-in screen, which offers a new account, an existing login, a Facebook
 * login and a move from an older installed build that is found through a MIME-type view intent.
 * Every screen this one opens for a reply uses startActivityForResult, and onActivityResult sorts
 * the replies by request code: a finished data sync opens MainActivity, a successful login or
 * registration closes this screen, and a migration reply stores the device id and starts the sync.
 * A Facebook login runs SocialLoginTask off the main thread, and onComplete reads its JSON reply
 * to reset the account and choose the next screen.
 */
package com.elvalio.app.activity.registration;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.util.FacebookUtil;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * For new user registration screen. The first screen you see when in V4 and have
 * no previously install Elvalio data.
 */
public class LaunchActivity extends BaseActivity {

  private static final String TAG = "LaunchActivity";

  /**
   * Request code for the migration intent that onMigrate sends; onActivityResult handles replies
   * to it in their own branch.
   */
  public static final int MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE = 190;

  public static final int LOGIN_OR_REGISTER_REQUEST_CODE = 174;
  /**
   * Only this result code, together with request code 174, makes onActivityResult close the
   * screen; any other result for 174 falls through to the Facebook callback manager.
   */
  public static final int LOGIN_OR_REGISTER_RESULT_SUCCESS = 175;

  private LoginButton facebookLoginButton;
  private Button migrateButton;

  /**
   * Facebook read permissions, set on the login button before it can be tapped.
   */
  private static final String[] READ_PERMISSIONS = {
    "email", "user_birthday"
  };

  /**
   * Created in onCreate; onActivityResult passes unmatched results to it, which is how the login
   * callback below gets called.
   */
  private CallbackManager callbackManager;
  /**
   * Holds the token from the last successful Facebook login so the pairing dialog in onComplete
   * can resend it; it is null until onSuccess runs.
   */
  private AccessToken accessToken;

  /**
   * Extra keys read from the intent the older build returns to onActivityResult.
   */
  private static final String MIGRATION_FAILURE_REASON_KEY = "elvalio_migration_failure_reason_key";
  private static final String DEVICE_ID_MIGRATION_KEY = "elvalio_3_4_migration_device_id_extra";
  private static final String SYNC_ERROR_MIGRATION_KEY = "elvalio_3_4_migration_sync_errors_extra";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.registration_launch);

    facebookLoginButton = (LoginButton) findViewById(R.id.registration_launch_facebook_login_button);
    facebookLoginButton.setReadPermissions(READ_PERMISSIONS);

    migrateButton = (Button) findViewById(R.id.registration_launch_migrate_button);
    // Uses the same resolve check as onResume, so the button only shows when the migration intent
    // has a handler; showing it hides the free image in its place.
    if (shouldShowMigrateButton()) {
      AppAnalyticsManager.getInstance().trackPageView("/migration/v4tapherebutton");

      migrateButton.setVisibility(View.VISIBLE);
      //yikes, its ugly hack
      findViewById(R.id.registration_launch_its_free_image).setVisibility(View.GONE);
    }

    // The callbacks registered here only fire after onActivityResult forwards the login result to
    // this manager.
    callbackManager = CallbackManager.Factory.create();
    // Callback registration
    facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        // We must completely skip and consider agreement as accepted if the user has registered using Facebook.
        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

        accessToken = loginResult.getAccessToken();
        // The token goes to FacebookUtil and to SocialLoginTask; passing the task two arguments
        // makes it a plain social login rather than a pairing request.
        FacebookUtil.requestUserInfo(accessToken);
        new SocialLoginTask().execute("facebook", accessToken.getToken());

      }

      @Override
      public void onCancel() {
        // A cancel or error is only logged, so the screen stays up for another attempt.
        DebugLog.i(TAG, "Facebook Login onCancel()");
      }

      @Override
      public void onError(FacebookException exception) {
        DebugLog.e(TAG, "Facebook Login onError(): " + exception);
      }
    });
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Bounds are set by hand because setCompoundDrawables draws the drawable at its current
    // bounds; they are twice the intrinsic size, so a 24×24 icon is drawn at 48×48.
    Drawable d = getResources().getDrawable(R.drawable.com_facebook_button_icon);
    d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 2.0f), (int) (d.getIntrinsicHeight() * 2.0f));
    facebookLoginButton.setTextSize(25.0f);
    facebookLoginButton.setCompoundDrawables(d, null, null, null);
    facebookLoginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
    // Left, top and bottom padding come from dimension resources, and right padding is zero.
    facebookLoginButton.setPadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                                   getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                                   0,
                                   getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
  }


  @Override
  protected void onResume() {
    super.onResume();

    // The prompt is shown on every resume while an older build resolves, so it can appear again
    // after coming back from another screen.
    if (shouldShowMigrateButton()) {
      AppAnalyticsManager.getInstance().trackPageView("/migration/v4popup");
      AlertUtil.showWithCancel(this,
                               getString(R.string.update_from_a_previous_version),
                               getString(R.string.would_you_like_to_update_from_your_previous_version),
                               getString(R.string.yes),
                               new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                                   AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade", 0);
                                   // Passing null makes onMigrate skip its "big green" button
                                   // event, because the dialog already tracked its own tap.
                                   onMigrate(null);
                                 }
                               },
                               getString(R.string.not_right_now),
                               new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                                   AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Not right now", 0);
                                 }
                               });
    }
  }

  /**
   * The View parameter gives these methods the signature Android needs for a layout click handler
   * and is otherwise unused; both login routes share one request code.
   */
  public void registerClicked(View view) {
    Intent intent = new Intent(this, NewUserActivity.class);
    startActivityForResult(intent, LOGIN_OR_REGISTER_REQUEST_CODE);
  }

  public void userLoginClicked(View view) {
    Intent intent = new Intent(this, ExistingUserActivity.class);
    startActivityForResult(intent, LOGIN_OR_REGISTER_REQUEST_CODE);
  }

  public void termsOfServiceClicked(View view) {
    // The terms screen is started without a request code, so nothing comes back to
    // onActivityResult from it.
    Intent intent = new Intent(this, EulaActivity.class);
    startActivity(intent);
  }

  public void onMigrate(View view) {

    // A null view means the call came from the resume dialog, not the on-screen button.
    if (view != null) {
      AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade big green", 0);
    }
    try {

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setType(AppBuild.getMigrationMimeType());
      // The intent has only an action and a MIME type, so the system picks any activity that
      // handles that type; when none exists, startActivityForResult throws
      // ActivityNotFoundException, caught below.
      startActivityForResult(intent, MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE);

    } catch (ActivityNotFoundException e) {

      String error = "app not found";
      DebugLog.e(TAG, error);
      Toast.makeText(this, "No older version of elvalio found!", Toast.LENGTH_LONG).show();
      AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound");
    }
  }

  /**
   * Resolves the same intent that onMigrate sends; it is true when at least one activity can
   * handle it, so the migration button and prompt only appear when onMigrate can start something.
   */
  private boolean shouldShowMigrateButton() {
    boolean result = false;

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setType(AppBuild.getMigrationMimeType());

    PackageManager packageManager = getPackageManager();
    ComponentName componentName = intent.resolveActivity(packageManager);

    if (componentName != null) result = true;

    return result;
  }

  /**
   * The checks run in order, and any result not matched by the first three branches goes to the
   * Facebook callback manager, so a Facebook login result arrives through the final else.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // 254 / 255: MyDataSync request code and its completed result
    if (requestCode == 254 && resultCode == 255) {
      Intent mainIntent = new Intent(this, MainActivity.class);
      // CLEAR_TOP removes any activities above an existing MainActivity in the task before it is
      // shown, and finishing here takes this screen off the stack.
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mainIntent);
      finish();

    } else if (requestCode == LOGIN_OR_REGISTER_REQUEST_CODE && resultCode == LOGIN_OR_REGISTER_RESULT_SUCCESS) {

      finish();

    } else if (requestCode == MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE) {
      // Null data is checked before the result code because the branches for codes 0 and 1 both
      // read extras from it.
      if (data == null) {
        String error = "icardio 3 was uninstalled. intent bundle null";
        DebugLog.e(TAG, error);
        Toast.makeText(this,
                       String.format("Sorry, %s v3 not found. Please login using your credentials.", AppBuild.getAppName()),
                       Toast.LENGTH_LONG).show();
        AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound-intentbundlenull");
        return;
      }
      else if (resultCode == 0) {
        // Result code 0 carries the device id and a sync-error flag; both are stored on the
        // account before startApp begins the full sync.
        String registrationDeviceId = data.getStringExtra(DEVICE_ID_MIGRATION_KEY);
        DebugLog.i(TAG, "received login credentials from legacy build via migration");
        ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
        ElvalioAccount.getInstance(this).setDeviceId(registrationDeviceId);
        // If the extra is absent, the flag is false.
        boolean sync_errors = data.getBooleanExtra(SYNC_ERROR_MIGRATION_KEY, false);
        ElvalioAccount.getInstance(this).set3_4MigrationSyncErrorFlag(sync_errors);
        startApp();
      }
      else if (resultCode == 1) {
        // The failure reason is added to the tracked page path, so reason "x" is tracked as
        // "/migration/v4migration-error-x".
        if (data.hasExtra(MIGRATION_FAILURE_REASON_KEY)) {
          String reasonKey = data.getStringExtra(MIGRATION_FAILURE_REASON_KEY);
          DebugLog.i(TAG, "migration failed: " + reasonKey);
          AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-" + reasonKey);

        }
        else {
          DebugLog.i(TAG, "migration failed: unknown reason");
          AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-noreason");
        }
      }
      else {
        // Any result code other than 0 or 1 is only logged and tracked.
        DebugLog.i(TAG, "migration unknown result: " + resultCode);
        AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-unknown");
      }
    }
    else {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }

  }

  /**
   * Takes either (provider, token) or (provider, token, login, password) and sends the social
   * login on a background thread; it also acts as the HTTP listener for the API calls, and the
   * reply body goes to onPostExecute on the main thread.
   */
  private class SocialLoginTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

    final Object lock = new Object();
    private String provider;
    private String token;
    private String login;
    private String password;
    private boolean isPairingRequest;

    @Override
    protected String doInBackground(String... parms) {
      synchronized (lock) {
        // Exactly four parameters mean a pairing request; any other count uses only the first two,
        // so fewer than two would throw.
        isPairingRequest = parms.length == 4;
        provider = parms[0];
        token = parms[1];
        if (isPairingRequest) {
          login = parms[2];
          password = parms[3];
        }
      }

      HttpResponse response;
      if (isPairingRequest) {
        // this is a pairing request
        response = new ElvalioAccountCloudAPI(getApplicationContext(), this)
                .socialLoginWithToken(token, provider, login, password);
      } else {
        response = new ElvalioAccountCloudAPI(getApplicationContext(), this)
                .socialLoginWithToken(token, provider);
      }
      // A null response or an unreadable body makes the result null, and onPostExecute then does
      // nothing.
      if (response == null) return null;

      try {
        return HttpConnection.getStringFromResponse(response);
      } catch (IOException e) {
        DebugLog.e(TAG, "error parsing response");
        // The read failure is reported through the same listener path as network errors, which
        // moves it to the UI thread.
        onHttpError(e.getMessage());
      }

      return null;
    }

    @Override
    public void onPostExecute(String result) {
      if (result != null) {
        // Only replies for the "facebook" provider reach onComplete, and other providers are
        // ignored.
        if (provider.equals("facebook")) {
          onComplete(result);
        }
      }
    }

    @Override
    public void onConnectionEstablished() {}

    @Override
    public void onHttpError(final String reason) {
      DebugLog.i(TAG, "onHttpError");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onConnectionError(reason);
        }
      });
    }
  }

  /**
   * Marks the agreement as accepted and the install as migrated, then opens MyDataSync with
   * request code 254, whose completion onActivityResult turns into opening MainActivity.
   */
  private void startApp() {
    AppAnalyticsManager.getInstance().trackPageView("/migration/v4fullsync");
    // This is a migrated user. We must completely skip and consider agreement as accepted
    PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
    // Mark this install as migrated from the legacy version
    PrefUtil.putString(getApplicationContext(), "legacy_3_migration_to_4", "YES");
    Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
    startActivityForResult(intent, 254);
  }

  /**
   * Expects a body shaped like {"response": {...}}: a deviceId in it means success, an error
   * object leads to the pairing dialog or a failure alert, and anything else does nothing beyond
   * dismissing the alert.
   */
  private void onComplete(String s) {

    AlertUtil.dismissAlert();

    JSONObject response = JSONUtils.getJSONObjectFromString(s);
    JSONObject root = JSONUtils.getJSONObject(response, "response");

    if (root != null && root.has("deviceId")) {
      String status = JSONUtils.getString(root, "status");
      String deviceId = JSONUtils.getString(root, "deviceId");

      // The account is reset on every success, but the profile is cleared only for a login or
      // pairing; a new account keeps it, and the code below fills it from the response.
      ElvalioAccount.getInstance(getApplicationContext()).clear();
      if (!status.equals("ACCOUNT_CREATED")) {
        // if this is a paired or logged in acct - clear old data
        Profile.getInstance(getApplicationContext()).clear();
      }
      ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
      ElvalioAccount.getInstance(this).setDeviceId(deviceId);

      // Setting user name and email from provisioning response (returning user or account paired user)
      if (root.has("account")) {
        JSONObject account = JSONUtils.getJSONObject(root, "account");
        DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(account, 3));
        ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(account, "login"));
        ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(account, "email"));
      }

      // A new account is labelled as a Facebook login, and each profile field is copied only when
      // the response contains it; ThankYouActivity opens and this screen finishes, so Back does
      // not return here.
      if (status.equals("ACCOUNT_CREATED")) {

        ElvalioAccount.getInstance(this).setLogin("Facebook");

        JSONObject a = JSONUtils.getJSONObject(root, "account");
        JSONObject p = JSONUtils.getJSONObject(a, "profile");

        Profile profile = Profile.getInstance(this);
        if (a.has("email")) {
          profile.setEmailAddress(JSONUtils.getString(a, "email"));
        }
        if (p.has("name")) {
          profile.setName(JSONUtils.getString(p, "name"));
        }
        if (p.has("gender")) {
          profile.setGender(JSONUtils.getString(p, "gender"));
        }
        if (p.has("birthDate")) {
          profile.setBirthDate(JSONUtils.getString(p, "birthDate"));
        }

        Intent intent = new Intent(this, ThankYouActivity.class);
        startActivity(intent);

        finish();
      } else {
        // if status is PAIRED or LOGGED_IN then go to MyDataSync Activity
        String message = status.equals("ACCOUNT_PAIRED") ? "You have successfully paired your account." :
                                 "You have successfully logged in.";
        Toast.makeText(getApplicationContext(), "Facebook Login: " + message, Toast.LENGTH_LONG).show();

        // we skip a page by not going through the thanks for registering activity
        Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
        // Request code 254 means that when the sync finishes, onActivityResult opens MainActivity
        // and closes this screen.
        startActivityForResult(intent, 254);
      }

    } else if (root != null && root.has("error")) {
      JSONObject error = JSONUtils.getJSONObject(root, "error");
      String code = JSONUtils.getString(error, "code");

      // Error code "116" is compared as a string and opens a login and password dialog to pair
      // with an existing account; every other code shows a generic failure alert.
      if (code.equals("116")) {
        // requires login/password to pair to an existing account
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_facebook_pair, null);

        builder.setTitle(R.string.pair_with_existing_account);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EditText loginField = (EditText) view.findViewById(R.id.login);
            EditText passwordField = (EditText) view.findViewById(R.id.password);
            // If either field is empty, no request is sent.
            if (loginField.getText().length() == 0 || passwordField.getText().length() == 0)
              return;

            String login = loginField.getText().toString();
            String password = passwordField.getText().toString();
            // After closing the dialog, the task reruns with the token saved in onSuccess plus the
            // entered credentials; four parameters make it a pairing request.
            dialog.cancel();
            // need to pair to an existing user's account
            new SocialLoginTask().execute("facebook", accessToken.getToken(), login, password);
          }
        });
        builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        builder.create().show();
      } else {
        AlertUtil.show(this, getString(R.string.failed),
                       getString(R.string.facebook_login_failed_please_retry), null);
      }
    }
  }

  /**
   * Reached on the UI thread from onHttpError; it dismisses any progress dialog and shows the
   * error reason in a Toast.
   */
  private void onConnectionError(String error) {
    AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
    AlertUtil.dismissProgress();
    Toast.makeText(getApplicationContext(), "Connection Error: " + error, Toast.LENGTH_LONG).show();
  }

}
