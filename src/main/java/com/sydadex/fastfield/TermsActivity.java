/*
 * Shows a terms page, taken from an intent extra, in a WebView. When the user accepts, it records
 * acceptance for the current user in shared preferences and opens the library list. Geolocation
 * requests from pages are granted only for the terms URL's own origin.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class TermsActivity extends AppCompatActivity {
    private String mTermsUrl;

    /**
     * Writes a key such as "42_termsAccepted" for user id 42 into the preferences file named by
     * the storage directory. apply() saves in the background, and this activity stays on the back
     * stack.
     */
    public void termsAcceptClick(View view) {

        Utilities.logInfo("TermsActivity", "Terms click accepted");

        SharedPreferences stringPrefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
        SharedPreferences.Editor accountUserPreferencesEditor = stringPrefs.edit();
        accountUserPreferencesEditor.putBoolean(String.format("%s_termsAccepted", GlobalState.getInstance().currentUserId),true);
        accountUserPreferencesEditor.apply();

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), LibraryListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "mTermsUrl" extra is optional; without it the WebView loads nothing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.mTermsUrl=bundle.getString("mTermsUrl");
        }

        setContentView(R.layout.activity_terms);

        Button goButton = findViewById(R.id.termsAccept);
        goButton.setTextColor(android.graphics.Color.WHITE);

        WebView webView = findViewById(R.id.termsViewer);
        webView.setWebChromeClient(new WebChromeClient() {
            // Grants location only to the terms origin. Passing false for retain means the answer
            // is not remembered, so each request is decided again.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, isTermsOrigin(origin), false);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Loads every link inside this WebView rather than handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (this.mTermsUrl!=null) webView.loadUrl(this.mTermsUrl);
    }

    /**
     * Scheme and host are compared ignoring case, and ports must match exactly. Uri.getPort gives
     * -1 when no port is written, so two URLs without ports match, but an explicit port on only
     * one side does not.
     */
    private boolean isTermsOrigin(String origin) {
        if (this.mTermsUrl == null || origin == null) return false;
        Uri terms = Uri.parse(this.mTermsUrl);
        Uri requested = Uri.parse(origin);
        return terms.getScheme() != null && terms.getScheme().equalsIgnoreCase(requested.getScheme())
                && terms.getHost() != null && terms.getHost().equalsIgnoreCase(requested.getHost())
                && terms.getPort() == requested.getPort();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

}
