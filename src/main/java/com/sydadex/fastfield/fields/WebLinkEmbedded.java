/*
 * Embeds a web page or image for a form field in a WebView sized to part of the screen height.
 * initialize sets the WebView height once from the field's maxHeight. render resolves the URL from
 * the value or default value, then loads one of four things: a local placeholder for a blank URL,
 * another placeholder when there is no network, an image wrapped in HTML, or the page itself.
 * Every render reloads the WebView. The two-argument render stores a new value in the field first.
 */
package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

public class WebLinkEmbedded extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {
    private Context mContext = null;
    private Field mField;
    private TextView mName, mWebLinkValue;
    private WebView mWebView;
    private String mUrl;

    public WebLinkEmbedded(Context contextIn, Field fieldIn) {
        super(contextIn);

        this.mContext = contextIn;
        // mField must be set before initialize, which reads maxHeight from it.
        this.mField = fieldIn;

        this.initialize();
        this.render(this.mField);
    }

    private void initialize() {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_web_link_embedded, this);

        this.mName = findViewById(R.id.name);
        this.mWebLinkValue = findViewById(R.id.webLinkValue);
        this.mWebView = findViewById(R.id.webLink);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float displayMetricsHeight = displayMetrics.heightPixels;
        // Dividing the pixel height by density gives a height in dp. For example, 1920 pixels at
        // density 3.0 gives 640.
        float screenHeight = (displayMetricsHeight / displayMetrics.density);

        // Max height is a percentage of the screen height; defaults to 33%
        if (mField.getMaxHeight() > 0) {
            ViewGroup.LayoutParams layoutParams = this.mWebView.getLayoutParams();
            // With maxHeight 50 on that screen, 640 * (50 / 100.0) = 320, which becomes the
            // WebView's layout height.
            layoutParams.height = (int) (screenHeight * (mField.getMaxHeight() / 100.0));
        } else {
            ViewGroup.LayoutParams layoutParams = this.mWebView.getLayoutParams();
            // On the same screen, 640 * 0.33 = 211.2, which the int cast truncates to 211.
            layoutParams.height = (int) (screenHeight * 0.33);
        }
        // Requests a new layout so the changed height takes effect.
        this.mWebView.requestLayout();
    }

    public void render(Field fieldIn, String fieldValueIn) {
        // The new value is written into the caller's Field object before rendering, so it persists
        // there.
        fieldIn.setValue(fieldValueIn);
        this.render(fieldIn);
    }

    public void render(Field fieldIn) {
        this.mField = fieldIn;

        // The value must be a String or null, or the cast throws. A blank value falls back to the
        // default, which is also written back into the field.
        if (!Utilities.stringIsBlank((String) this.mField.getValue())) {
            this.mUrl = (String)this.mField.getValue();
        } else if (!Utilities.stringIsBlank(this.mField.getDefaultValue())) {
            this.mUrl =  this.mField.getDefaultValue();
            this.mField.setValue(this.mField.getDefaultValue());
        } else {
            this.mUrl = "";
        }
        if (!Utilities.stringIsBlank(this.mField.getFieldName())) {
            this.mName.setText(this.mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            this.mName.setTextColor(Color.parseColor(this.mField.getFontColor()));
            this.mWebLinkValue.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mWebLinkValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        if (this.mField.getLabelHidden()) {
            this.mName.setVisibility(View.GONE);
        }

        // The base URL points at the app's drawable resources, so the relative img src loads a
        // bundled image. This branch leaves mWebLinkValue's text unchanged.
        if (Utilities.stringIsBlank(this.mUrl)) {
            String invalidLinkImage = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body><img src=\"invalid_link.png\"/></body>";
            this.mWebView.loadDataWithBaseURL("file:///android_res/drawable/", invalidLinkImage, "text/html", "utf-8", null);
        } else if (!Utilities.isNetworkAvailable()) {
            String notConnectedImage = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body><img src=\"not_connected.png\"/></body>";
            this.mWebView.loadDataWithBaseURL("file:///android_res/drawable/", notConnectedImage, "text/html", "utf-8", null);
        } else {
            // Only this branch sets the WebView visible and shows the placeholder text.
            this.mWebView.setVisibility(VISIBLE);
            this.mWebLinkValue.setText(this.mField.getPlaceholderText());
            if (!this.mUrl.toLowerCase().startsWith("http://") && !this.mUrl.toLowerCase().startsWith("https://")) {
                this.mUrl = "http://" + this.mUrl;
            }
            // Image URLs are shown as an img scaled to the full WebView width.
            // Encode.forHtmlAttribute escapes characters such as quotes so the URL stays inside
            // the src attribute.
            if (Utilities.isImage(this.mUrl)) {
                String rawHtml = "<html><body><img src=\"" + Encode.forHtmlAttribute(this.mUrl) + "\" width=\"100%\"/></body></html>";
                this.mWebView.loadDataWithBaseURL(null, rawHtml, "text/html", "utf-8", null);
            } else {
                // New clients are installed on every render of a non-image URL.
                this.mWebView.setWebChromeClient(new WebChromeClient());
                this.mWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every followed link loads in this same WebView; returning true tells the
                        // WebView the navigation was handled here.
                        view.loadUrl(url);
                        return true;
                    }
                });
                // JavaScript and the app cache are enabled before loadUrl, so the first page load
                // already uses them.
                this.mWebView.getSettings().setJavaScriptEnabled(true);
                this.mWebView.getSettings().setAppCacheEnabled(true);
                this.mWebView.loadUrl(this.mUrl);
            }
        }
    }

    /**
     * This Boolean overload toggles only the WebView and label, and a null argument throws on
     * unboxing.
     */
    public void setEnabled(Boolean enabledIn) {
        this.mWebView.setEnabled(enabledIn);
        this.mName.setEnabled(enabledIn);
    }

    /**
     * Leaves both the view and the field unchanged.
     */
    public void clearValue() {

    }
}
