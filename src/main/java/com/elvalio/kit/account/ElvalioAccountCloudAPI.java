/*
 * Builds JSON request bodies for the account web routes and posts each one through a new
 * HttpConnection, returning that connection's HttpResponse to the caller. Each public method maps
 * to one route constant, which DeviceConfig.getWeblockerAPI turns into a full URL. It then formats
 * a body with String.format, often passing typed text through escaped first, and runs request then
 * getResponse on a fresh connection. The class shares only the application context and the
 * listener given to the constructor. Several bodies also draw values from the ElvalioAccount,
 * Profile and AppBuild singletons at call time.
 */
package com.elvalio.kit.account;

import android.content.Context;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.Profile;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ElvalioAccountCloudAPI {
	
	/**
	 * Log tag passed to every DebugLog call in this class.
	 */
	private static final String TAG = "ElvalioAccountCloudAPI";
	
	/**
	 * Route paths relative to the web API root; each is handed to DeviceConfig.getWeblockerAPI to
	 * get the URL that is posted to.
	 */
	private static final String ACCOUNT_IS_EXIST = "account/is_exist";
	private static final String ACCOUNT_AUTHENTICATE = "account/authenticate";
	private static final String ACCOUNT_CREATE = "account/create";
	private static final String ACCOUNT_UPDATE = "account/update";
	private static final String ACCOUNT_REMOVE = "account/remove";
	private static final String ACCOUNT_SOCIAL_LOGIN = "account/social_login";
	private static final String ACCOUNT_SOCIAL_UPDATE_EMAIL = "account/social_update_email";
	private static final String ACCOUNT_RECOVER = "account/recover";
	
	private static final String ACCOUNT_FORGOT_PASSWORD = "account/forgot_password";
	private static final String ACCOUNT_RESET_PASSWORD = "account/reset_password";
	private static final String ACCOUNT_CHANGE_PASSWORD = "account/change_password";
	private static final String ACCOUNT_FORGOT_USERNAME = "account/forgot_username";
    /**
     * Posts to the same route as authenticateWithLogin, but authenticateBeColoradoUser wraps its
     * fields in a "params" object rather than "account".
     */
    public static final String ACCOUNT_BE_COLORADO_LOGIN = ACCOUNT_AUTHENTICATE; // Same endpoint, but submits with employee_id
    public static final String ACCOUNT_BE_COLORADO_VERIFY = "account/account_creation_validation";
    public static final String ACCOUNT_BE_COLORADO_JOIN_MEMBER = "company/employee/join";
    public static final String ACCOUNT_ZEO_REGISTER = "zeo/register";
    public static final String ACCOUNT_ZEO_UNREGISTER = "zeo/unregister";
    public static final String ACCOUNT_CLIENT_LOGIN = "account/client/authenticate";
    public static final String ACCOUNT_CLIENT_LINK = "account/client/authenticate_digifit";

	/**
	 * Application context taken in the constructor and used only to reach the DeviceConfig,
	 * ElvalioAccount and Profile singletons.
	 */
	private Context context;
	/**
	 * Handed unchanged to each HttpConnection this class creates, so one listener receives the
	 * callbacks for every request from this instance.
	 */
	private HttpConnection.HttpListener listener;
	
	public ElvalioAccountCloudAPI(Context context, HttpConnection.HttpListener listener) {
		// Keeps the application-wide context rather than the caller's, so this object does not
		// hold on to a short-lived component such as an Activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * Typed text as the inside of a JSON string, so a quote or backslash in a password or name
	 * stays in its field. A null value is sent as "null", as before.
	 */
	private static String escaped(String value) {
		// JSONObject.quote wraps the text in quotes and escapes it, so a"b becomes "a\"b";
		// String.valueOf turns a null reference into the text null first.
		String quoted = JSONObject.quote(String.valueOf(value));
		// Drops the first and last character, the added quotes, so "a\"b" yields a\"b; an empty
		// input quotes to "" and comes back empty.
		return quoted.substring(1, quoted.length() - 1);
	}

    /*
    Method:   isExist
    Route:    account/is_exist
    Params    (POST)
              - account
                 S login
     */
	public HttpResponse isExist(String email) {
		// Body is {"account":{"login":...}} with the email escaped; the caller reads the result
		// from the returned response.
		DebugLog.d(TAG, "Does Account Exist?");

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_IS_EXIST);
		
		//Format the post request
		String request = String.format("{\"account\":{\"login\":\"%s\"}}",
				escaped(email));
		//perform the post
		HttpConnection connection = new HttpConnection(listener);
		// The third argument is false on every request in this class; the response is read only
		// after request returns, on the same connection.
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();
		
		return response;
	}

	/*
	 * 	Method:	  authenticate
	 * 	Route:	  /account/authenticate
	 * 	Params: (POST)
	 *      -account
			    S login
			    S password (hashed)
			    S id
	 */
	public HttpResponse authenticateWithLogin(String email, String hashString) {
		DebugLog.d(TAG, "Authenticate Account");
		
		// Read from the account singleton when the call is made, so the id sent is whatever the
		// account holds at that moment.
		String accountId = ElvalioAccount.getInstance(context).getAccountId();
		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_AUTHENTICATE);
		
		//Format the post request
		String request = String.format("{\"account\":{\"login\":\"%s\", \"password\":\"%s\", \"id\":\"%s\"}}",
				escaped(email), escaped(hashString), accountId);
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		// Same request-then-getResponse pair as every method here; each call builds its own
		// connection, so nothing is shared between calls.
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();
		
		return response;
	}

	/*
	 * 	Method:   create
	 * 	Route:    /account/create
	 * 	Params: (POST)
	    -account
	        S login
	        S password (hashed)
	        S email
	        S appName
	        S firstRunDate
	*/
	public HttpResponse createAccount(String email, String hashString, String location) {
		// The location argument fills the "email" field, while appName and firstRunDate come from
		// AppBuild and Profile rather than from the caller.
		DebugLog.d(TAG, "Create Account");

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_CREATE);
		
		//Format the post request
		String request = String.format("{\"account\":{\"login\":\"%s\", \"password\":\"%s\", \"email\":\"%s\", \"appName\":\"%s\", \"firstRunDate\":\"%s\"}}",
				escaped(email), escaped(hashString), escaped(location), AppBuild.getAppNameForAccountCreation(), Profile.getInstance(context).getFirstRunDate());
		
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();
		
		return response;
	}
	
	public HttpResponse updateAccountWithEmail(String email, String login, String deviceId) {
		// deviceId sits at the top level of the body, next to the "account" object that holds
		// email and login.
		DebugLog.i(TAG, "Update Account With Email");

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_UPDATE);
		
		//Format the post request
		String request = String.format("{\"deviceId\":\"%s\",\"account\":{\"email\":\"%s\",\"login\":\"%s\"}}",
				deviceId, escaped(email), escaped(login));

		// Logs the whole formatted body, including the email and login.
		DebugLog.i(TAG, "request: " + request);
		
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();
		
		return response;
	}
	
	public HttpResponse recoverWithEmail(String udid, String email) {
		// Sends udid at the top level and the escaped email inside "account".
		DebugLog.d(TAG, "Recover Account");
		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_RECOVER);
		
		//Format the post request
		String request = String.format("{\"udid\":\"%s\",\"account\":{\"email\":\"%s\"}}",
				udid, escaped(email));
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();
		
		return response;
	}

    public HttpResponse zeoRegister(String authToken, String zeoLogin, String zeoPassword) {
        // authToken is written into the "deviceId" field; login and password go inside a "user"
        // object.
        DebugLog.i(TAG, "Zeo Register");
        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_ZEO_REGISTER);

        //Format the post request
        String request = String.format("{\"deviceId\":\"%s\",\"user\":{\"login\":\"%s\",\"password\":\"%s\"}}",
                authToken, escaped(zeoLogin), escaped(zeoPassword));

        // Logs only the login, not the body, so the password is kept out of the log.
        DebugLog.i(TAG, "zeoRegister request for login: " + zeoLogin);

        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();
        return response;

    }

    public HttpResponse zeoUnregister(String authToken) {
        // Body holds only deviceId, filled from authToken.
        DebugLog.i(TAG, "Zeo Unregister");
        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_ZEO_UNREGISTER);

        //Format the post request
        String request = String.format("{\"deviceId\":\"%s\"}",
                authToken);

        DebugLog.i(TAG, "zeoUnregister request: " + request);

        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();
        return response;

    }
	

	public HttpResponse socialLoginWithToken(String socialToken, String socialPlatform) {
		// Single-account overload: sends provider, the build's app name and the token, with no
		// login or password.
		DebugLog.d(TAG, "Social Login with Token");

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_SOCIAL_LOGIN);

		String request = String.format("{\"account\":{\"provider\":\"%s\",\"appName\":\"%s\",\"token\":\"%s\"}}",
				socialPlatform, AppBuild.getAppNameForAccountCreation(), socialToken);

		// Logs the provider only, so the token is kept out of the log.
		DebugLog.i(TAG, "socialLoginWithToken request for provider: " + socialPlatform);
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();

		return response;
	}
	
	/**
	 * Allows a FB user to login with an existing Elvalio Account by supplying the FB token, provider type,
	 * and Elvalio email + password.
	 */
	public HttpResponse socialLoginWithToken(String socialToken, String socialPlatform, String login, String password) {
		// Pairing overload: adds the login and password to the provider and token, and leaves out
		// appName, which the other overload sends.
		DebugLog.d(TAG, "Social Login with Token; attempting to pair Facebook with existing Elvalio Account.");

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_SOCIAL_LOGIN);

		String request = String.format("{\"account\":{\"provider\":\"%s\", \"token\":\"%s\", \"login\":\"%s\", \"password\":\"%s\"}}",
				socialPlatform, socialToken, escaped(login), escaped(password));

		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();

		return response;
	}

	public HttpResponse socialUpdateEmailWithToken(String socialToken) {
		DebugLog.d(TAG, "social update email with Token");
		// The device id comes from the account singleton rather than from the caller, and the
		// token goes inside a "params" object.
		String deviceId = ElvalioAccount.getInstance(context).getDeviceId();

		//Get the URL
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_SOCIAL_UPDATE_EMAIL);

		String request = String.format("{\"deviceId\":\"%s\",\"params\":{\"token\":\"%s\"}}",
				deviceId, socialToken);

		DebugLog.i(TAG, "socialUpdateEmail request for deviceId: " + deviceId);
		//go make the post
		HttpConnection connection = new HttpConnection(listener);
		connection.request(url, request, false);
		HttpResponse response = connection.getResponse();

		return response;
	}

    public HttpResponse authenticateBeColoradoUser(String email, String hashString, String employeeNumber) {
        // Logs the email and employee number in plain text before posting.
        DebugLog.d(TAG, "Authenticate Be Colorado User Account: " + email + " with employeeId = " + employeeNumber);

        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_BE_COLORADO_LOGIN);

        //Format the post request
        String request = String.format("{\"params\":{\"login\":\"%s\", \"password\":\"%s\", \"employee_id\":\"%s\"}}",
                escaped(email), escaped(hashString), escaped(employeeNumber));
        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();

        return response;
    }

    public HttpResponse verifyBeColoradoUser(String email, String first_name, String last_name, String password, String employee_id) {
        // All five fields pass through escaped, so any of them may contain quotes or backslashes.
        DebugLog.d(TAG, "Verify Be Colorado User Account: " + email + " with first name = " + first_name + " last name = " + last_name + " employeeId = " + employee_id);

        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_BE_COLORADO_VERIFY);

        //Format the post request
        String request = String.format("{\"params\":{\"email\":\"%s\", \"first_name\":\"%s\", \"last_name\":\"%s\", \"password\":\"%s\", \"employee_id\":\"%s\"}}",
                escaped(email), escaped(first_name), escaped(last_name), escaped(password), escaped(employee_id));
        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();

        return response;
    }

    public HttpResponse joinNewEmployeeAccount(String group_path, String last_name, String employee_id, String account_id) {
        // last_name and employee_id are escaped; group_path and account_id are inserted as passed.
        DebugLog.d(TAG, "Join Be Colorado Member: " + "groupPath = " + group_path + " with last name = " + last_name + " employeeId = " + employee_id);

        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_BE_COLORADO_JOIN_MEMBER);

        //Format the post request
        String request = String.format("{\"params\":{\"group_path\":\"%s\", \"last_name\":\"%s\", \"employee_id\":\"%s\", \"account_id\":\"%s\"}}",
                group_path, escaped(last_name), escaped(employee_id), account_id);
        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();

        return response;
    }


    public HttpResponse authenticateClientLogin(String appName, String email, String hashString) {
        // The email argument is sent as the "username" field, next to the caller's app name and
        // the hashed password.
        DebugLog.d(TAG, "Authenticate Client Account: " + appName+ " with username = " + email);

        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_CLIENT_LOGIN);

        //Format the post request
        String request = String.format("{\"params\":{\"appName\":\"%s\", \"username\":\"%s\", \"password\":\"%s\"}}",
                appName, escaped(email), escaped(hashString));
        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();

        return response;
    }

    public HttpResponse linkClientAccountToDigifitAccount(String appName, String gymUserTrackerId, String email, String hashString) {
        // gymUserTrackerId is sent as "partner_id"; the email and password are escaped, the app
        // name and partner id are not.
        DebugLog.d(TAG, "Link Client Account to Elvalio Account: " + appName+ " with partnerId = " + gymUserTrackerId + " email = " + email);

        //Get the URL
        String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_CLIENT_LINK);

        //Format the post request
        String request = String.format("{\"params\":{\"appName\":\"%s\", \"partner_id\":\"%s\", \"email\":\"%s\", \"password\":\"%s\"}}",
                appName, gymUserTrackerId, escaped(email), escaped(hashString));
        //go make the post
        HttpConnection connection = new HttpConnection(listener);
        connection.request(url, request, false);
        HttpResponse response = connection.getResponse();

        return response;
    }

}
