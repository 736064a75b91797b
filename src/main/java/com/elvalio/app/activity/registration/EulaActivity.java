/*
 * Shows the terms and conditions as HTML loaded from a raw resource, with the build's logo above
 * them, and reports the screen to analytics. Tracking starts in onCreate and finishes in
 * onDestroy, both keyed by the class's simple name, and each onResume records a page view.
 */
package com.elvalio.app.activity.registration;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.util.StringUtil;

public class EulaActivity extends BaseActivity {
	private TextView eula;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_eula);

		// tag new user registration screen
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
		
		getSupportActionBar().setTitle(R.string.term_and_conditions);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		// set logo
		findViewById(R.id.eula_logo).setBackgroundResource(ElvalioAppBuild.getLogoResource());
		
		eula = (TextView) findViewById(R.id.eula_text);
		// different eula text for be colorado
		int termsResource = AppBuild.isBeColoradoBuild() ? R.raw.terms_and_conditions_be_colorado : R.raw.terms_and_conditions;
		eula.setText(StringUtil.loadHtmlText(getApplicationContext(), termsResource));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// tag new user registration screen
		AppAnalyticsManager.getInstance().trackPageView("/registrationEula");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button only closes this screen; the item is not passed on to the superclass.
			finish();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

}
