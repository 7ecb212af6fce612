/*
 * Shows one address in a WebView that navigates within this activity. onCreate reads the "url"
 * extra, fixes its scheme, configures the WebView and its two clients, then loads it. The
 * WebViewClient shows and hides the progress bar and copies the page title into the action bar,
 * while the WebChromeClient fills in the same bar's load percentage. mWebView is shared with
 * onBackPressed, which steps back through the pages visited here.
 */
package com.sydadex.fastfield;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Utilities;

/**
 * Opens a web link inside the app: a form's WebLink field or an account's "url" custom menu. The
 * "url" extra is the address; links followed on the page stay in this screen.
 */
public class WebLinkActivity extends AppCompatActivity {
    private static final String TAG = "WebLinkActivity";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_link);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Web Link");
        }

        String url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("url") != null) {
            url = extras.getString("url");
        }

        // Same rule as the inline web link field: an address without a scheme is taken as http.
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }

        final ProgressBar progress = findViewById(R.id.webLinkProgress);

        mWebView = findViewById(R.id.webLinkView);
        // JavaScript and DOM storage let pages that rely on scripts and localStorage work; pinch
        // zoom stays on while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each followed link goes into this view's history, which is what lets Back return
                // through it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Only a non-blank page title replaces the current one, so an untitled page keeps
                // the previous title.
                if (getSupportActionBar() != null && !Utilities.stringIsBlank(view.getTitle())) {
                    getSupportActionBar().setTitle(view.getTitle());
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress is a percentage from 0 to 100.
                progress.setProgress(newProgress);
            }
        });

        Utilities.logInfo(TAG, "Opening " + url);
        mWebView.loadUrl(url);
    }

    /**
     * Back goes back through the pages visited here before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen at once, unlike Back, which walks page history first.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
