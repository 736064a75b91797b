/*
 * Confirms and carries out a logout that erases local app data, with no layout of its own.
 * onCreate finishes at once if no account is registered; otherwise it shows a confirm dialog
 * stating how many workout files are stored. Confirming deletes those files and the heart zone
 * sets, clears preferences and each store below, then shows a notice whose button opens
 * MainActivity over a cleared stack; cancelling only finishes. Tracking starts in onCreate before
 * the login check and ends in onDestroy, so even an early finish pairs the two calls.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutHistory;

/**
 * This activity allows the user to logout and erase all data stored in
 * the Elvalio app
 */
public class LogoutActivity extends Activity {

  private static final String TAG = "LogoutActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugLog.i(TAG, "onCreate()");

    AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

    // verify that the user is logged in
    if (!ElvalioAccount.getInstance(getApplicationContext()).hasRegistered()) {
      Toast.makeText(getApplicationContext(), "You are not logged in.", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // The count comes from listing the "workouts" directory at dialog time and is put in front of
    // the message text, so 3 files gives "3" followed by the string.
    String[] filenames = FileUtil.retrieveDirectory(getApplicationContext(), "workouts").list();
    int numWorkouts = filenames.length;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.are_you_sure_you_would_like_to_logout);
    builder.setMessage(numWorkouts + getString(R.string.locally_stored_workouts_will_be_lost_including));
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      // Everything is cleared before the notice appears, so the data is gone even if the notice is
      // never tapped.
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        clearLocalData();
        PrefUtil.clearData(getApplicationContext());
        ElvalioAccount.getInstance(getApplicationContext()).clear();
        Profile.getInstance(getApplicationContext()).clear();
        WorkoutHistory.getInstance(getApplicationContext()).clear();
        ActivitySummaryList.getInstance(getApplicationContext()).clear();
        ActivityBestsList.getInstance(getApplicationContext()).clear();

        StoreProducts.getInstance(getApplicationContext()).clear();

        AdSettings.getInstance(getApplicationContext()).clear();

        // clear each workout type's profile
        WorkoutProfile.getInstance(getApplicationContext(), 2).clear();
        // One WorkoutProfile is cleared for each numeric type passed to getInstance.
        WorkoutProfile.getInstance(getApplicationContext(), 1).clear();
        WorkoutProfile.getInstance(getApplicationContext(), 512).clear();
        WorkoutProfile.getInstance(getApplicationContext(), 1024).clear();
        WorkoutProfile.getInstance(getApplicationContext(), 128).clear();
        WorkoutProfile.getInstance(getApplicationContext(), 4).clear();
        WorkoutProfile.getInstance(getApplicationContext(), 256).clear();

        AlertUtil.show(LogoutActivity.this,
                       getString(R.string.you_have_been_logged_out), "",
                       new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                           dialog.cancel();
                           Intent intent = new Intent(LogoutActivity.this, MainActivity.class);
                           // CLEAR_TOP removes activities above an existing MainActivity, and
                           // finishing here drops this screen as well.
                           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                           startActivity(intent);
                           finish();
                         }
                       });
      }
    });

    builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
      }
    });

    builder.show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppAnalyticsManager.getInstance().trackPageView("/registrationLogout");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
  }

  /**
   * Lists the directory again rather than reusing the count from onCreate, deletes each file by
   * name, and logs how many names were listed.
   */
  void clearLocalData() {
    TargetHeartZoneSetList.clear(getApplicationContext());

    // remove the locally stored workout files
    String[] filenames = FileUtil.retrieveDirectory(getApplicationContext(), "workouts").list();
    for (int i = 0; i < filenames.length; i++) {
      FileUtil.deleteFile(getApplicationContext(), "workouts", filenames[i]);
    }

    DebugLog.i(TAG, filenames.length + " locally stored workouts have been removed from storage");
  }

}
