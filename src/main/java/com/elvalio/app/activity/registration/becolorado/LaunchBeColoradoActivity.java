/*
 * Shows the registration entry screen and, when an installed activity handles ACTION_VIEW for the
 * migration MIME type from AppBuild, offers to import the account from that app.
 * shouldShowMigrateButton probes for such a handler; onCreate uses it to reveal the migrate button
 * and onResume uses it to pop a confirmation dialog, and both paths lead to onMigrate. onMigrate
 * starts the handler for a result under MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE, and
 * onActivityResult copies the returned device id and sync-error flag into ElvalioAccount. startApp
 * then sets preferences and launches MyDataSync under request code 254; a 255 result from it opens
 * MainActivity and closes this screen.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.AlertUtil;

public class LaunchBeColoradoActivity extends Activity
{

    private static final String TAG = "LaunchBeColoradoActivity";

    private Button migrateButton;

    public static final int LOGIN_OR_REGISTER_REQUEST_CODE = 174;
    public static final int LOGIN_OR_REGISTER_RESULT_SUCCESS = 175;
    public static final int MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE = 190;
    /**
     * Extra keys read from the migration handler's result intent; lookups are by exact name, so
     * they must match what that app writes.
     */
    private static final String MIGRATION_FAILURE_REASON_KEY = "elvalio_migration_failure_reason_key";
    private static final String DEVICE_ID_MIGRATION_KEY = "elvalio_3_4_migration_device_id_extra";
    private static final String SYNC_ERROR_MIGRATION_KEY = "elvalio_3_4_migration_sync_errors_extra";

    @Override
    public void onCreate(final Bundle p_savedInstanceState)
    {
        super.onCreate(p_savedInstanceState);

        setContentView(R.layout.becolorado_registration_launch);

        DebugLog.i(TAG, "onCreate()");

        migrateButton = (Button) findViewById(R.id.becolorado_registration_launch_migrate_button);

        if (shouldShowMigrateButton())
        {
            migrateButton.setVisibility(View.VISIBLE);

            // The image is hidden only when the current layout contains it; the null check keeps
            // layouts without that view from failing.
            if (findViewById(R.id.becolorado_registration_launch_its_free_image) != null)
            {
                findViewById(R.id.becolorado_registration_launch_its_free_image).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume, so the dialog appears again each time the screen returns to the
        // foreground while a handler is still installed.
        if (shouldShowMigrateButton())
        {
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4popup");

            AlertUtil.showWithCancel(this, "Update from a Previous Version",
                                     "Would you like to update from your previous version?", "Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface p_arg0, final int p_arg1)
                {
                    p_arg0.dismiss();

                    AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade", 0);

                    // Passing null marks the call as coming from the dialog, so onMigrate skips
                    // its own big-button analytics event.
                    onMigrate(null);
                }

            }, "Not right now", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface p_arg0, final int p_arg1)
                {
                    p_arg0.dismiss();

                    AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Not right now", 0);
                }
            });
        }
    }

    public void registerClicked(final View v)
    {
        Intent intent = new Intent(this, BeColoradoNewUserActivity.class);
        startActivity(intent);
    }

    public void userLoginClicked(final View v)
    {
        Intent intent = new Intent(this, BeColoradoLoginActivity.class);
        startActivity(intent);
    }

    public void termsOfServiceClicked(final View v)
    {
        Intent intent = new Intent(this, EulaActivity.class);
        startActivity(intent);
    }

    public void onMigrate(final View p_view)
    {
        // A non-null view means the call came from the on-screen button, and only that path
        // records the button-tap event.
        if (p_view != null)
        {
            AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade big green", 0);
        }

        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(AppBuild.getMigrationMimeType());

            // If nothing resolves the intent, for example because the other app was removed after
            // shouldShowMigrateButton ran, this throws ActivityNotFoundException and the catch
            // below shows a toast instead.
            startActivityForResult(intent, MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE);
        }
        catch (ActivityNotFoundException p_exception)
        {
            // No installed app handles the migration request
            DebugLog.e(TAG, "app not found");
            Toast.makeText(this, R.string.no_older_version_of_be_colorado_move_app_found, Toast.LENGTH_LONG).show();

            // track v3 not found in analytics
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound");
        }
    }

    private boolean shouldShowMigrateButton()
    {
        // Builds the same intent as onMigrate and resolves it without launching; null means no
        // installed activity handles the migration type.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(AppBuild.getMigrationMimeType());

        final PackageManager manager = getPackageManager();

        return intent.resolveActivity(manager) != null;
    }

    @Override
    protected void onActivityResult(final int p_requestCode, final int p_resultCode, final Intent p_data)
    {
        // Handles the result of MyDataSync, which startApp launched under 254; only result 255
        // moves on, and finish() drops this screen so back does not return to it.
        if (p_requestCode == 254 && p_resultCode == 255)
        {
            final Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivityIntent);
            finish();
        }

        else if (p_requestCode == MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE)
        {
            // The legacy app reports success with 0 and failure with 1
            if (p_resultCode == Activity.RESULT_CANCELED && p_data != null)
            {
                // getStringExtra yields null when the extra is absent, and that value is stored
                // unchanged.
                final String deviceId = p_data.getStringExtra(DEVICE_ID_MIGRATION_KEY);
                DebugLog.i(TAG, "received login credentials from legacy build via migration");

                // The current app version is recorded as the install version before the migrated
                // device id is stored.
                ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
                ElvalioAccount.getInstance(this).setDeviceId(deviceId);

                // Defaults to false when the handler sent no sync-error extra.
                boolean hadErrorsDuringMigration =
                        p_data.getBooleanExtra(SYNC_ERROR_MIGRATION_KEY, false);
                ElvalioAccount.getInstance(this).set3_4MigrationSyncErrorFlag(hadErrorsDuringMigration);

                startApp();
            }
            else if (p_resultCode == Activity.RESULT_FIRST_USER)
            {
                if (p_data.hasExtra(MIGRATION_FAILURE_REASON_KEY))
                {
                    final String reason = p_data.getStringExtra(MIGRATION_FAILURE_REASON_KEY);
                    DebugLog.i(TAG, "migration failed: " + reason);
                }
                else
                {
                    DebugLog.i(TAG, "migration failed: unknown reason");
                }
            }
            else
            {
                // Any other code, including RESULT_CANCELED with no data, is only logged and
                // leaves the user on this screen.
                DebugLog.i(TAG, "migration unknown result: " + p_resultCode);
            }
        }
    }

    private void startApp()
    {
        // Both preferences are set to YES before sync starts; the 254 request code routes
        // MyDataSync's result back to onActivityResult.
        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
        PrefUtil.putString(getApplicationContext(), "legacy_3_migration_to_4", "YES");

        // Start the app up
        final Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
        startActivityForResult(intent, 254);
    }
}
