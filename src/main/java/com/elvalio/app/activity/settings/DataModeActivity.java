/*
 * Builds a one-button screen in code, with no layout file: a tap logs the event and hands this
 * activity to DebugLog.sendDebugLogging, which mails the debug log file. Analytics tracking starts
 * in onCreate and ends in onDestroy under the same simple class name, and the up arrow closes the
 * screen.
 */
package com.elvalio.app.activity.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;

/**
 * The debug log screen that the settings and help screens open: its button mails the debug log
 * file that DebugLog writes while debug logging is on.
 */
public class DataModeActivity extends BaseActivity {

    private static final String TAG = "DataModeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The simple class name is the tracking key, and onDestroy passes the same name, so the
        // start and finish calls pair up.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.debug_log);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        Button sendLogButton = new Button(this);
        sendLogButton.setText(R.string.issues_tap_here_to_send_debug_log);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.i(TAG, "sending debug log");
                // DataModeActivity.this is needed here because a plain this would be the click
                // listener, not the activity.
                DebugLog.getInstance(DataModeActivity.this).sendDebugLogging(DataModeActivity.this);
            }
        });
        layout.addView(sendLogButton);

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to
        // whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
