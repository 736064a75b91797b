/*
 * Shows the license text with accept and cancel buttons, loading it from a raw HTML resource; when
 * AppBuild.isBeColoradoBuild() is true, it uses a different resource and hides the preamble.
 * Accepting stores the current date text under "should_show_new_user_agreement" and opens
 * MainActivity over a cleared stack. Cancelling, with the button or the action-bar up arrow, only
 * finishes this screen. Tracking starts in onCreate and ends in onDestroy.
 */
package com.elvalio.app.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.StringUtil;

import java.util.Date;

/**
 * Activity that shows the Elvalio licensing agreement to the users.
 */
public class NewEulaAgreementActivity extends BaseActivity {

    private static final String TAG = "NewEulaAgreementActivity";

    private TextView preambleTextView;
    private TextView eulaTextView;
    private Button cancelButton;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_new_eula_agreement);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.elvalio_agreement);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.eula_logo).setBackgroundResource(ElvalioAppBuild.getLogoResource());
        preambleTextView = (TextView) findViewById(R.id.eula_preamble_text);
        eulaTextView = (TextView) findViewById(R.id.eula_text);
        cancelButton = (Button) findViewById(R.id.eula_cancel_button);
        acceptButton = (Button) findViewById(R.id.eula_accept_button);

        // The same build check chooses the text resource here and hides the preamble below, so the
        // two always match.
        int rsrcId = AppBuild.isBeColoradoBuild() ?
                R.raw.terms_and_conditions_be_colorado :
                R.raw.terms_and_conditions;

        eulaTextView.setText(StringUtil.loadHtmlText(getApplicationContext(), rsrcId));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCancel();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onAccept();
            }
        });

        if (AppBuild.isBeColoradoBuild()) {
            preambleTextView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/elvalioNewRegistrationEula");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // The up arrow acts like the cancel button and finishes without storing acceptance.
            case android.R.id.home:
                onCancel();
                return false;

            default:
                return super.onOptionsItemSelected( item );
        }

    }

    private void onCancel() {
        finish();
    }

    private void onAccept() {
        // The stored value is Date.toString() of the current time, a readable local-time string;
        // this key is the only record of acceptance written here.
        PrefUtil.putString(
                getApplicationContext(),
                "should_show_new_user_agreement",
                new Date(System.currentTimeMillis()).toString()
        );
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finishing removes this
        // screen so Back does not show the agreement again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
