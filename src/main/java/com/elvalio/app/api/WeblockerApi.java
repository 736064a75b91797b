/*
 * Declares the backend endpoints the app calls through Retrofit. Each method is a POST whose
 * relative path is resolved against the base URL of the Retrofit instance that builds this
 * interface, and it sends its argument as the request body. Most calls take the shared
 * WeblockerRequest, while the workout prepare, workout list and health upload calls take their own
 * nested request types. Each returns a Call that the caller must execute or enqueue. Replies come
 * wrapped in WeblockerResponse, typed with the payload class wherever one is expected.
 */
package com.elvalio.app.api;

import com.elvalio.app.activity.groups.GroupMembershipActivity;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.app.model.workout.WorkoutSummaryList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface WeblockerApi
{
    // Account
    @POST("account/update")
    Call<WeblockerResponse> updateAccount(@Body WeblockerRequest request);

    // Preferences
    @POST("account/get_default_prefs")
    Call<WeblockerResponse<AppPreferencesSync.DefaultPreferencesResponse>> getDefaultPrefs(@Body WeblockerRequest request);

    /**
     * Like updateAccount above, this is declared with a raw WeblockerResponse, so no payload type
     * is bound for the reply.
     */
    @POST("account/update_prefs")
    Call<WeblockerResponse> updatePrefs(@Body WeblockerRequest request);

    // Groups
    @POST("group/list")
    Call<WeblockerResponse<GroupList.GroupListResponse>> listGroups(@Body WeblockerRequest request);

    /**
     * The reply type for group membership is nested in an activity class rather than in a model
     * class like the other payloads.
     */
    @POST("group/membership")
    Call<WeblockerResponse<GroupMembershipActivity.GroupMembershipResponse>> listMembers(@Body WeblockerRequest request);

    // Workouts
    @POST("workout/prepare")
    Call<WeblockerResponse<WorkoutPrepare.WorkoutPrepareResponse>> prepareWorkout(@Body WorkoutPrepare.WorkoutPrepareRequest request);

    @POST("workout/my_best")
    Call<WeblockerResponse<ActivityBests>> getActivityBests(@Body WeblockerRequest request);

    @POST("workout/summary_for_range")
    Call<WeblockerResponse<ActivitySummary>> getActivitySummary(@Body WeblockerRequest request);

    /**
     * Takes a dedicated request type instead of WeblockerRequest, and its payload is the class
     * nested in WorkoutSummaryList.
     */
    @POST("workout/list")
    Call<WeblockerResponse<WorkoutSummaryList.WorkoutSummaryListCache>> getWorkoutSummaryList(@Body WorkoutSummaryList.WorkoutSummaryRequest request);

    // Health
    @POST("dataprovider/authentic")
    Call<WeblockerResponse<ElvalioHealthClient.AuthenticateResponse>> authenticatePartner(@Body WeblockerRequest request);

    /**
     * Uploads are sent with their own request type from ElvalioHealthClient rather than the shared
     * WeblockerRequest.
     */
    @POST("health/upload_by_timestamp")
    Call<WeblockerResponse<ElvalioHealthClient.HealthEntryUploadResponse>> uploadHealthEntries(@Body ElvalioHealthClient.UploadHealthEntriesRequest request);

    @POST("health/get_steps_entries")
    Call<WeblockerResponse<ElvalioHealthClient.HealthEntriesResponse>> getHealthEntries(@Body WeblockerRequest request);

    @POST("health/get_last_steps_entry")
    Call<WeblockerResponse<ElvalioHealthClient.LastHealthEntryResponse>> getLastHealthEntry(@Body WeblockerRequest request);


}
