/*
 * Lets the user link or unlink their account with a single health data partner, chosen by the
 * partner id passed through launch. On each resume, a spinner is shown while IsAccountLinkedTask
 * posts the device id and the partner's API name to the "authentic" endpoint. That task sets
 * isAccountLinked from the "authorized" field and builds either the linked or the unlinked layout.
 * In the unlinked layout, the link button runs AccountLinkTask, which fetches an authorization URI
 * and opens it in a web view. In the linked layout, the menu's unlink item runs AccountUnlinkTask,
 * which calls "revoke" and then checks the link status again. Connection errors show a toast and
 * close the activity.
 */
package com.elvalio.app.activity.partners;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.util.AlertUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * This activity allows the user to link to a partner to import data
 * into the app.<br>
 * <br>
 * A partner id must be provided to instantiate this activity otherwise
 * it finishes on create!
 */
public class HealthPartnerLinkActivity extends BaseActivity {

	private final static String TAG = "HealthPartnerLinkActivity";
	/**
	 * Endpoint paths passed to DeviceConfig.getWeblockerAPI; the link, check and revoke requests
	 * differ only in which of these they use.
	 */
	public static final String PARTNERS_AUTHENTICATE = "dataprovider/authenticate";
	public static final String PARTNERS_AUTHENTIC    = "dataprovider/authentic";
	public static final String PARTNERS_REVOKE = "dataprovider/revoke";
	private static final String PARTNER_ID_BUNDLE_KEY = "partner_id_bundle_key";
	/**
	 * Resolved once in onCreate from the partner id and read by almost every method that builds a
	 * request or a view.
	 */
	SharePartner partner;
	/**
	 * Written only by IsAccountLinkedTask.onPostExecute; it decides both which layout is built and
	 * whether the unlink menu item exists.
	 */
	boolean isAccountLinked = false;
	
	AccountLinkTask linkTask;
	AccountUnlinkTask unlinkTask;
	IsAccountLinkedTask isAccountLinkedTask;
	
	/**
	 * These views are looked up again each time setupLayout inflates the layout.
	 */
	LinearLayout accountLinkedDisplay; 
	TextView left;
	TextView right;
	Button linkAccount;
	
	/**
	 * Launch a new health partner link activity with the supplied
	 * partner id.
	 */
	public static void launch(AppCompatActivity caller, String partnerId) {
		Intent intent = new Intent(caller.getApplicationContext(), HealthPartnerLinkActivity.class);
		Bundle extras = new Bundle();
		extras.putString(PARTNER_ID_BUNDLE_KEY, partnerId);
		intent.putExtras(extras);
		caller.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
		
		// Both the extras and the id must be present; otherwise the activity logs and finishes.
		// Finishing inside onCreate skips onResume, so the partner-dependent work there is not
		// reached.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString(PARTNER_ID_BUNDLE_KEY) != null) {
			String partnerId = getIntent().getExtras().getString(PARTNER_ID_BUNDLE_KEY);
			partner = SharePartners.getInstance(this).partnerWithPartnerId(partnerId);
			getSupportActionBar().setTitle(String.format(getString(R.string.persons_account), partner.getDisplayName()));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			DebugLog.e(TAG, "HealthPartnerLinkActivity requires partner id to instantiate!");
			finish();
		}
	}

	@Override
	public void onResume() {
    super.onResume();
    AppAnalyticsManager.getInstance().trackPageView("/healthPartners_"+partner.getDisplayName());
    // The check runs again on every resume, so returning from the partner's authorization web view
    // shows the updated link state.
    isAccountLinked();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
  }

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  
	  // Menu item id 0 exists only while linked, and onOptionsItemSelected treats id 0 as unlink.
	  // The layout setup methods call supportInvalidateOptionsMenu, which makes this method run
	  // again after each status change.
	  if (isAccountLinked) {
  	  MenuItem unlink = menu.add(0, 0, 0, getString(R.string.unlink));
  	  unlink.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	  } else {
	    menu.clear();
	  }
	  
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return false;
		case 0:
			DebugLog.i(TAG, "unlink");
			unlinkUser();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	void linkUser() {
		String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
		String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_AUTHENTICATE);
		// The link, unlink and status requests share this JSON shape. For example, device id "abc"
		// and API name "x" give {"deviceId":"abc","params":{"providerName":"x"}}.
		String request = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\"}}", deviceId, partner.getApiName());
		linkTask = (AccountLinkTask) new AccountLinkTask().execute(new String[] { url, request });
	}
	
	void unlinkUser() {
		String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
		String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_REVOKE);
		String request = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\"}}", deviceId, partner.getApiName());
		unlinkTask = (AccountUnlinkTask) new AccountUnlinkTask().execute(new String[] { url, request });
	}
	
	/**
	 * The spinner layout becomes the whole content view until the task's onPostExecute calls
	 * setupLayout, which inflates the real layout over it.
	 */
	void isAccountLinked() {
		// Display While we check if the account is already linked
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ProgressBar progress = new ProgressBar(this);
		layout.addView(progress);
		setContentView(layout);
		
		String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
		String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_AUTHENTIC);
		String request = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\"}}", deviceId, partner.getApiName());
		isAccountLinkedTask = (IsAccountLinkedTask) new IsAccountLinkedTask().execute(new String[] { url, request });
	}
	
	/**
	 * Uses the "web_view_title" and "web_view_url" extra keys, the same keys that onMoreInfo and
	 * AccountLinkTask pass to WebViewActivity.
	 */
	void onSetupPartner() {
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("web_view_title", String.format(getString(R.string.setup_s_account), partner.getDisplayName()));
		extras.putString("web_view_url", partner.getSignupURL());
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	void onMoreInfo() {
	  String url = partner.getInfoURL();
	  // When the partner has no info URL, the fallback is a blog tag page built from the partner
	  // id, the app name and the device name.
	  if (partner.getInfoURL() == null) {
	    String site = AppBuild.getAppName();
      String app = AppBuild.getDeviceName();
	    url = String.format("http://blog.vendor.example/tag/%s/?utm_campaign=%s&utm_source=%sapp&utm_content=in-app-partners", partner.getPartnerId(), site, app);
    }
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("web_view_title", String.format(getString(R.string.s_more_info), partner.getDisplayName()));
		extras.putString("web_view_url", url);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	/**
	 * The layout is inflated fresh on every call, so views and listeners from an earlier status
	 * are replaced. isAccountLinked picks which variant is filled in.
	 */
	void setupLayout() {
		setContentView(R.layout.health_partner_link_activity);
		accountLinkedDisplay = (LinearLayout) findViewById(R.id.health_partner_link_activity_account_already_linked_display);
		// Account is already linked to display this data
		if (isAccountLinked) {
			setupLayoutLinked();
			return ;
		}
		setupLayoutUnlinked();
	}
	
	/**
	 * In the linked variant, the link button and login controls are gone and the left field is
	 * hidden, leaving "more info" as the only active link. Invalidating the menu adds the unlink
	 * item.
	 */
	void setupLayoutLinked() {
		supportInvalidateOptionsMenu();
		// Account already linked links
		accountLinkedDisplay.setVisibility(View.VISIBLE);
		findViewById(R.id.health_partner_link_activity_image).setBackgroundResource(partner.getImageResource());
		TextView title = (TextView) findViewById(R.id.health_partner_link_activity_title);
		title.setText(String.format(getString(R.string.my_s_account), partner.getDisplayName()));
		findViewById(R.id.health_partner_link_activity_login_controls).setVisibility(View.GONE);
		linkAccount = (Button) findViewById(R.id.health_partner_link_activity_link_button);
		linkAccount.setVisibility(View.GONE);
		// Hide left textfield
		left = (TextView) findViewById(R.id.health_partner_link_activity_left_textfield);
		left.setVisibility(View.INVISIBLE);
		// Setup right textfield for more info
		right = (TextView) findViewById(R.id.health_partner_link_activity_right_textfield);
		right.setText(getString(R.string.more_info));
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.i(TAG,"onMoreInfo()");
				onMoreInfo();
			}
		});
	}
	
	/**
	 * Invalidating the menu here removes the unlink item, because isAccountLinked is false.
	 */
	void setupLayoutUnlinked() {
		supportInvalidateOptionsMenu();
		// Account has not been linked, create view for layout
		accountLinkedDisplay.setVisibility(View.GONE);
		// Image
		findViewById(R.id.health_partner_link_activity_image).setBackgroundResource(partner.getImageResource());
		// Title
		TextView title = (TextView) findViewById(R.id.health_partner_link_activity_title);
		title.setText(String.format(getString(R.string.my_s_account), partner.getDisplayName()));
		findViewById(R.id.health_partner_link_activity_login_controls).setVisibility(View.GONE);
		// Setup Link Button
		linkAccount = (Button) findViewById(R.id.health_partner_link_activity_link_button);
		linkAccount.setText(R.string.link_account );
		linkAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.i(TAG,"onLinkAccount");
				linkUser();
			}
		});
		// Setup Left textfield link
		left = (TextView) findViewById(R.id.health_partner_link_activity_left_textfield);
		// The setup link appears only for partners with a signup URL. Otherwise the field is made
		// INVISIBLE rather than GONE, so it keeps its space in the layout.
		if (partner.hasSignupURL()) {
			left.setText(String.format(getString(R.string.setup_a_s_account), partner.getDisplayName()));
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugLog.i(TAG, "onSetupPartner()");
					onSetupPartner();
				}
			});
		} else {
			left.setVisibility(View.INVISIBLE);
		}
		// Setup right textfield for more info
		right = (TextView) findViewById(R.id.health_partner_link_activity_right_textfield);
		right.setText(getString(R.string.more_info));
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.i(TAG,"onMoreInfo()");
				onMoreInfo();
			}
		});
	}
	
	/**
	 * The error text is only used by callers for logging; the user sees a generic toast, an error
	 * page view is recorded, and the activity closes. It must run on the UI thread, which the
	 * tasks ensure.
	 */
	void onConnectionError(String error) {
    AppAnalyticsManager.getInstance().trackPageView("/partner_link_error");
		Toast.makeText(getApplicationContext(), R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * params[0] is the endpoint URL and params[1] is the JSON body. doInBackground returns the
	 * response body, or null after reporting a failure through onHttpError.
	 */
	class IsAccountLinkedTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {
		
		final Object lock = new Object();
		String url;
		String request;
		
		@Override
		protected String doInBackground(String... params) {
			DebugLog.i(TAG, "doInBackground");

			// Set parameters into local vars for access
			synchronized (lock) {
				url = params[0];
				request = params[1];
			}

			// connect to http and request data
			HttpConnection connection = new HttpConnection(this);
			connection.request(url, request, false);
			HttpResponse response = connection.getResponse();
			// On a null response or a read failure, the error is posted to the UI thread and null
			// is returned, so onPostExecute skips parsing.
			if (response == null) {
				// handle error
				onHttpError("response was null");
				return null;
			}

			// parse response
			String responseString = null;
			try {
				responseString = HttpConnection.getStringFromResponse(response);
			} catch (IOException e) {
				DebugLog.e(TAG, "error parsing response");
				onHttpError(e.getMessage());
				return null;
			}

			DebugLog.i(TAG, "Response: " + responseString);
			return responseString;
		}
		
		@Override
		protected void onPostExecute(String response) {
			if (response != null) {
				JSONObject json = JSONUtils.getJSONObjectFromString(response);
				JSONObject responseJson = JSONUtils.getJSONObject(json, "response");
				// A body without a "response" object is treated as a connection error and closes
				// the activity.
				if (responseJson == null) {
					onConnectionError("no response object");
					return;
				}
				// Only code "1113" is handled specially. Any other error code falls through, and
				// the "authorized" value is read from the same response object. For example,
				// {"response":{"authorized":true}} leads to the linked layout.
				if (responseJson.has("error")) {
					JSONObject error = JSONUtils.getJSONObject(responseJson, "error");
					String code = JSONUtils.getString(error, "code");
					DebugLog.e(TAG, String.format("Error Response: code = %s and message = %s", code,
							JSONUtils.getString(error, "message")));
					// User must register before linking partners
					if ("1113".equals(code)) {
						Toast.makeText(getApplicationContext(), R.string.register_for_free_to_link_with_partners, Toast.LENGTH_LONG).show();
						Intent intent = new Intent(HealthPartnerLinkActivity.this, LaunchActivity.class);
						startActivity(intent);
						finish();
						return;
					}
				}
				HealthPartnerLinkActivity.this.isAccountLinked = JSONUtils.getBoolean(responseJson, "authorized");
			}
			setupLayout();
		}
		
		@Override
		public void onHttpError(final String error) {
			DebugLog.i(TAG, "onHttpError: " + error);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onConnectionError(error);
				}
			});
		}

		@Override
		public void onConnectionEstablished() {}
		
	}

	/**
	 * Shows a progress dialog from onPreExecute until onPostExecute or onHttpError dismisses it,
	 * and posts the link request to the "authenticate" endpoint.
	 */
	class AccountLinkTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {
		
		final Object lock = new Object();
		String url;
		String request;
		
		public void showDialog() {
			AlertUtil.showProgress(HealthPartnerLinkActivity.this,
					HealthPartnerLinkActivity.this.getString(R.string.checking_account),
					HealthPartnerLinkActivity.this.getString(R.string.please_wait_));
		}
		
		public void cancelDialog() {
			if (AlertUtil.isShowing()) {
				AlertUtil.dismissProgress();
			}
		}
		
		@Override
		public void onPreExecute() {
			showDialog();
		}
		
		@Override
		protected String doInBackground(String... params) {
			DebugLog.i(TAG, "doInBackground");

			// Set parameters into local vars for access
			synchronized (lock) {
				url = params[0];
				request = params[1];
			}

			// connect to http and request data
			HttpConnection connection = new HttpConnection(this);
			connection.request(url, request, false);
			HttpResponse response = connection.getResponse();
			if (response == null) {
				// handle error
				onHttpError("response was null");
				return null;
			}

			// parse response
			String responseString = null;
			try {
				responseString = HttpConnection.getStringFromResponse(response);
			} catch (IOException e) {
				DebugLog.e(TAG, "error parsing response");
				onHttpError(e.getMessage());
				return null;
			}

			DebugLog.i(TAG, "Response: " + responseString);
			return responseString;
		}
		
		@Override
		protected void onPostExecute(String response) {
			cancelDialog();
			// Open the partner's authorization page
			if (response != null) {
				JSONObject json = JSONUtils.getJSONObjectFromString(response);
				JSONObject responseJson = JSONUtils.getJSONObject(json, "response");
				JSONObject authorize = JSONUtils.getJSONObject(responseJson, "authorize");
				// The authorization URI is read from response.authorize.uri; any missing level
				// leaves uri null, which is reported as a connection error.
				String uri = JSONUtils.getString(authorize, "uri");
				// When the response has no uri, the failure is reported and no web view is launched.
				if (uri == null) {
					onConnectionError("no authorize uri");
					return;
				}
				if (uri != null) {
					Uri webUri = Uri.parse(uri);
					if (webUri != null) {
						// "display=touch" is joined with "&" when the URI already has query
						// parameters and with "?" otherwise. For example, a URI with query "x=1"
						// ends in "x=1&display=touch".
						if (webUri.getQueryParameterNames() != null && webUri.getQueryParameterNames().size() > 0) {
							uri += "&display=touch";
						} else {
							uri += "?display=touch";
						}
					}
				}
				// The partner's page opens in a web view; when the user returns, onResume checks
				// the link status again.
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				Bundle extras = new Bundle();
				extras.putString("web_view_title",
						String.format(HealthPartnerLinkActivity.this.getString(R.string.s_account_linking), partner.getDisplayName()));
				extras.putString("web_view_url", uri);
				intent.putExtras(extras);
				startActivity(intent);
			}
		}
		
		@Override
		public void onHttpError(final String error) {
			DebugLog.i(TAG, "onHttpError: " + error);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is dismissed before onConnectionError closes the activity.
					cancelDialog();
					onConnectionError(error);
				}
			});
		}

		@Override
		public void onConnectionEstablished() {}
		
	}

	/**
	 * Sends the revoke request without a listener and drains the response unread. Afterwards it
	 * re-checks link status, which rebuilds the layout and menu.
	 */
	class AccountUnlinkTask extends AsyncTask<String, Void, String> {
		
		final Object lock = new Object();
		String url;
		String request;
		
		public void showDialog() {
			AlertUtil.showProgress(HealthPartnerLinkActivity.this,
					HealthPartnerLinkActivity.this.getString(R.string.unlinking_account),
					HealthPartnerLinkActivity.this.getString(R.string.please_wait_));
		}
		
		public void cancelDialog() {
			if (AlertUtil.isShowing()) {
				AlertUtil.dismissProgress();
			}
		}
		
		@Override
		public void onPreExecute() {
			showDialog();
		}
		
		@Override
		protected String doInBackground(String... params) {
			DebugLog.i(TAG, "doInBackground");

			// Set parameters into local vars for access
			synchronized (lock) {
				url = params[0];
				request = params[1];
			}

			// connect to http and request data; the response is only drained, which hands its
			// connection back to the shared pool
			HttpConnection connection = new HttpConnection(null);
			connection.request(url, request, false);
			// A failure here is only logged. The follow-up status check, not the revoke result,
			// decides what is displayed.
			try {
				HttpConnection.getStringFromResponse(connection.getResponse());
			} catch (IOException e) {
				DebugLog.e(TAG, "revoke: " + e);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String response) {
			cancelDialog();
			// onPostExecute runs on the UI thread, which isAccountLinked needs because it replaces
			// the content view.
			isAccountLinked();
		}
		
	}

}
