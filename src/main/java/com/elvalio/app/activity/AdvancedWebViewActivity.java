package com.elvalio.app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

/**
 * A web view screen for embedded pages of the web site, such as the profile photo page: they may
 * store data and cookies, also for the site's other hosts, and a file input opens the system's
 * file picker, whose choice goes back to the page.
 */
public class AdvancedWebViewActivity extends WebViewActivity {

    private static final String TAG = "AdvancedWebViewActivity";

    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Title and URL travel as the same extras that WebViewActivity reads.
     */
    public static void launch(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, AdvancedWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(WEB_VIEW_TITLE_KEY, title);
        bundle.putString(WEB_VIEW_URL_KEY, url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebViewActivity finishes at once without a URL, before its views are set up.
        if (isFinishing()) {
            return;
        }

        WebView webView = (WebView) findViewById(R.id.web_view_activity_webview);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser at a time: an unanswered one is cancelled.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    DebugLog.e(TAG, "no file chooser: " + e);
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
