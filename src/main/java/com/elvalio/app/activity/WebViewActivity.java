/*
 * Shows one web page in a full-screen WebView, with the title and URL handed over through intent
 * extras by the static launch helper. onCreate reads both extras, sets up the action bar and
 * WebView, and loads the URL; a page-finished callback swaps the progress bar for the WebView.
 * With no network, a reload view appears instead, and its button repeats the same load attempt.
 * Analytics tracking starts in onCreate, logs a page view on each resume and ends in onDestroy.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnectionManager;

public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";

    public static final String WEB_VIEW_TITLE_KEY = "web_view_title";
    public static final String WEB_VIEW_URL_KEY = "web_view_url";

    private String title;
    private String url;

    private ProgressBar progress;
    private WebView webView;

    private View reloadView;
    private Button reloadButton;

    /**
     * Title and URL travel under WEB_VIEW_TITLE_KEY and WEB_VIEW_URL_KEY, which onCreate reads
     * back.
     */
    public static void launch(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(WEB_VIEW_TITLE_KEY, title);
        bundle.putString(WEB_VIEW_URL_KEY, url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        // Tracking starts before the extras check, so the finishTrackingActivity call in onDestroy
        // always has a matching start, even when the activity finishes early.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no URL to show, so the user gets a toast and the activity
        // closes; the return keeps the view setup below from running.
        if (bundle == null) {
            Toast.makeText(getApplicationContext(), R.string.webview_empty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        this.title = bundle.getString(WEB_VIEW_TITLE_KEY);
        this.url = bundle.getString(WEB_VIEW_URL_KEY);
        DebugLog.i(TAG, "web view with url: " + this.url);

        getSupportActionBar().setTitle(this.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.progress = (ProgressBar) findViewById(R.id.web_view_activity_progress);
        this.webView = (WebView) findViewById(R.id.web_view_activity_webview);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // When a page finishes loading, the spinner is hidden and the WebView is shown.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        this.reloadView = findViewById(R.id.web_view_activity_reload_view);
        this.reloadButton = (Button) findViewById(R.id.web_view_activity_reload_button);
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl();
            }
        });
        loadUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is built from the title, so a title of "Help" is logged as
        // "/webView_title_Help".
        AppAnalyticsManager.getInstance().trackPageView("/webView_title_" + title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The activity is already finishing, so false is returned and the event is not
                // handled further.
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the network before each attempt: offline, it shows the reload view and hides the
     * spinner; online, it hides the reload view and shows the spinner until onPageFinished hides
     * it.
     */
    private void loadUrl() {
        if (!HttpConnectionManager.isNetworkAvailable(this)) {
            this.reloadView.setVisibility(View.VISIBLE);
            this.progress.setVisibility(View.INVISIBLE);
        } else {
            this.reloadView.setVisibility(View.INVISIBLE);
            this.progress.setVisibility(View.VISIBLE);
            this.webView.loadUrl(this.url);
        }
    }

}
