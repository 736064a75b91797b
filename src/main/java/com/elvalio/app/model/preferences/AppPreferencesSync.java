/*
 * Moves preference data between the local AppDefinition and ActivityTypeDefinitions stores and the
 * Weblocker server API. Incoming custom preferences are parsed with Gson and stored as overrides.
 * Outgoing ones are read from the customized stores and uploaded, or an empty request is sent to
 * clear them. syncDefaultPreferences fetches server defaults, replaces base definitions and
 * versions, and wipes local overrides. Network calls use Retrofit's synchronous execute, so these
 * methods block the calling thread.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class AppPreferencesSync {

    private final static String TAG = "AppPreferencesSync";

    /**
     * JSONObject:
     *  {
     *      "custom_app_prefs": {
     *          //AppOptionsDefinition
     *          //will contain some overrides of app default settings
     *      },
     *      "custom_activity_prefs": [
     *          //list of ActivityTypeDefinition
     *          //will contain a list of some overrides of activity type default settings
     *      ]
     *  }
     *
     *  The custom app prefs are stored as the customized app definition; each custom activity
     *  definition is saved as a customized activity type definition.
     */
    public static void onGetCustomAppPreferences(JSONObject payload) {
        DebugLog.i(TAG, "onGetCustomAppPreferences: "+ JSONUtils.toString(payload, 3));
        try {
            // Gson reads the JSONObject's string form; CustomPreferencesResponse field names must
            // match the snake_case keys.
            CustomPreferencesResponse response = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .enableComplexMapKeySerialization()
                    .create()
                    .fromJson(payload.toString(), CustomPreferencesResponse.class);
            //handle custom app prefs
            if (response.custom_app_prefs!=null) {
                AppDefinition.setCustomAppPrefs(response.custom_app_prefs);
            } else {
                DebugLog.e(TAG, "no custom app prefs found: " + response);
            }
            //handle custom activity prefs
            if (response.custom_activity_prefs!=null) {
                for (ActivityTypeDefinition definition : response.custom_activity_prefs) {
                    // Each entry is upserted by id. An id unknown locally is also added to the
                    // base list, and for a custom type a workout type may be created.
                    ActivityTypeDefinitions.saveCustomizedDefinition(definition);
                }
            } else {
                DebugLog.e(TAG, "no custom activity prefs found: "+response);
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "error: parsing custom app prefs: "+e);
        }
    }

    public static void onSendCustomAppPreferences() {
        try {
            sendAppPreferences();
        } catch (IOException e) {
            DebugLog.e(TAG, "sendAppPreferences: IOException: "+e);
        }
    }

    /**
     * Returns false on IOException or on a non-success response from clearAppPreferences.
     */
    public static boolean onClearCustomAppPreferences() {
        try {
            return clearAppPreferences();
        } catch (IOException e) {
            DebugLog.e(TAG, "sendAppPreferences: IOException: "+e);
        }
        return false;
    }

    private static void sendAppPreferences() throws IOException {
        AppOptionsDefinition definition = AppDefinition.getCustomizedAppOptionsDefinitions();
        List<ActivityTypeDefinition> activityTypeDefinitions = ActivityTypeDefinitions.getCustomizedActivityTypeDefinitions();
        //only sync prefs if signed in...
        final ElvalioAccount fitAccount = ElvalioAccount.getInstance(ElvalioApplication.get());
        // Nothing is uploaded until the account has synced at least once; the customized data
        // already read is then simply discarded.
        boolean isSignedIn = fitAccount.hasPerformedSyncYet();
        if (!isSignedIn) {
            return;
        }

        // A null app definition or an empty activity list is left out of the request params.
        AppPreferencesUploadRequest request = new AppPreferencesUploadRequest(
                definition,
                activityTypeDefinitions
        );

        Call<WeblockerResponse> call = Weblocker.api().updatePrefs(request);
        Response<WeblockerResponse> response = call.execute();
        if (response.isSuccessful()) {
            DebugLog.i(TAG, "sendAppPreferences: successful");
            // The result is only logged. A non-success response is logged too, and neither outcome
            // reaches the caller.
            Object obj = response.body().extract();
            DebugLog.i(TAG, "response: "+obj);
            if (obj instanceof String) {
                DebugLog.i(TAG, "response: " + obj);
            }
        } else {
            DebugLog.e(TAG, "sendAppPreferences: failed: "+response.errorBody());
        }
    }

    private static boolean clearAppPreferences() throws IOException {
        // Neither key is put into params, so the request carries no custom preferences.
        AppPreferencesUploadRequest request = new AppPreferencesUploadRequest(null, null);
        Call<WeblockerResponse> call = Weblocker.api().updatePrefs(request);
        Response<WeblockerResponse> response = call.execute();
        if (response.isSuccessful()) {
            DebugLog.i(TAG, "sendAppPreferences: successful");
            Object obj = response.body().extract();
            DebugLog.i(TAG, "response: "+obj);
            if (obj instanceof String) {
                DebugLog.i(TAG, "response: " + obj);
            }
            return true;
        } else {
            DebugLog.e(TAG, "sendAppPreferences: failed: "+response.errorBody());
        }
        return false;
    }

    /**
     * Returns true if default and custom are sync'd
     */
    public static boolean syncDefaultPreferences() {
        // Any exception, including a failed cast of the response body, deletes both archives and
        // singletons so the next access rebuilds them. A non-success response returns false
        // without clearing anything.
        try {
            return getDefaultPreferences();
        } catch (Exception e) {
            DebugLog.e(TAG, "getDefaultPreferences: Exception: "+e);
            //get config json again next relaunch
            AppDefinition.getInstance().clear();
            ActivityTypeDefinitions.getInstance().clear();
            return false;
        }
    }

    private static boolean getDefaultPreferences() throws Exception {
        DefaultPreferencesRequest request = new DefaultPreferencesRequest();
        Call<? extends WeblockerResponse> call = Weblocker.api().getDefaultPrefs(request);
        Response<? extends WeblockerResponse> response = call.execute();

        if (response.isSuccessful()) {
            // The cast throws ClassCastException if extract returns another type;
            // syncDefaultPreferences catches it.
            DefaultPreferencesResponse defaults = (DefaultPreferencesResponse) response.body().extract();
            DebugLog.i(TAG, "getDefaultPreferences succeeded");
            // Order matters: the version and base data are replaced first, then the overrides are
            // wiped, for the app store and then the activity store. Each call archives separately,
            // so an exception midway leaves earlier steps saved until syncDefaultPreferences
            // clears both stores.
            AppDefinition.setVersion(defaults.customAppPrefs.version);
            AppDefinition.setAppPrefs(defaults.customAppPrefs.appOptionsDefinitions);
            AppDefinition.clearCustomAppPrefs();
            ActivityTypeDefinitions.setVersion(defaults.customActivityPrefs.version);
            ActivityTypeDefinitions.setActivityPrefs(defaults.customActivityPrefs.activityTypeDefinitions);
            ActivityTypeDefinitions.clearCustomActivityPrefs();
            return true;
        }
        DebugLog.e(TAG, "getDefaultPreferences failed: "+response);
        return false;
    }


    //Saved Prefs
    //------------------------------------------------------------------------------

    private static class CustomPreferencesResponse {
        /**
         * Names match the JSON keys exactly, since Gson maps fields by name.
         */
        AppOptionsDefinition custom_app_prefs;
        List<ActivityTypeDefinition> custom_activity_prefs;
    }



    //API
    //------------------------------------------------------------------------------

    private static class DefaultPreferencesRequest extends WeblockerRequest {
    }

    /**
     * Reuses AppDefinition and ActivityTypeDefinitions as carriers; only their version and base
     * fields are read.
     */
    @SuppressWarnings("used by reflection")
    public static class DefaultPreferencesResponse {
        AppDefinition customAppPrefs;
        ActivityTypeDefinitions customActivityPrefs;
    }

    private static class AppPreferencesUploadRequest extends WeblockerRequest {
        private final static String CUSTOM_APP_PREFS = "customAppPrefs";
        private final static String CUSTOM_ACTIVITY_PREFS = "customActivityPrefs";

        /**
         * Keys are camelCase, unlike the snake_case keys of the incoming custom payload.
         */
        AppPreferencesUploadRequest(AppOptionsDefinition appOptionsDefinitions, List<ActivityTypeDefinition> activityTypeDefinitions) {
            if (appOptionsDefinitions != null) {
                params.put(CUSTOM_APP_PREFS, appOptionsDefinitions);
            }
            if (activityTypeDefinitions != null && !activityTypeDefinitions.isEmpty()) {
                params.put(CUSTOM_ACTIVITY_PREFS, activityTypeDefinitions);
            }
        }
    }

}
