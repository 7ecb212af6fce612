/*
 * Shows a labelled button that opens a web address in a separate WebLinkActivity screen. render
 * resolves the address from the field's value, falls back to its default value, and keeps it in
 * mUrl. The click listener reads mUrl at tap time, so the most recent render decides which address
 * opens. The text beside the button shows the field's placeholder text, not the URL. The
 * two-argument render stores a new value in the field before rendering.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.WebLinkActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

public class WebLink extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {
    private Context mContext = null;
    private Field mField;
    private TextView mName, mWebLinkValue;
    private ImageButton mWebLink;
    /**
     * Address handed to WebLinkActivity on tap; it is an empty string when neither the value nor
     * the default value is set.
     */
    private String mUrl;

    public WebLink(Context contextIn, Field fieldIn) {
        super(contextIn);

        this.mContext = contextIn;
        this.mField = fieldIn;

        // The cast requires the field's value to be a String or null; any other type throws
        // ClassCastException.
        if (!Utilities.stringIsBlank((String) this.mField.getValue())) {
            this.mUrl = this.mField.getDefaultValue();
        } else if (!Utilities.stringIsBlank(this.mField.getDefaultValue())) {
            this.mUrl = this.mField.getDefaultValue();
        } else {
            this.mUrl = "";
        }

        this.initialize();
        this.render(this.mField);
    }

    private void initialize() {
        final LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_web_link, this);

        this.mName = findViewById(R.id.name);
        this.mWebLinkValue = findViewById(R.id.webLinkValue);
        this.mWebLink = findViewById(R.id.webLink);
        // The icon is tinted with the form icon color once here, and render never changes the
        // tint.
        this.mWebLink.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        this.mWebLink.setFocusable(true);
        this.mWebLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("fieldKey", mField.getFieldKey());
                // An empty mUrl is still sent, because the button is not disabled when no address
                // is set.
                params.putString("url", mUrl);

                Intent intent = new Intent(mContext, WebLinkActivity.class);
                // The result returns under FIELD_WEBLINK_REQUEST_CODE, and the context must be an
                // Activity for this cast.
                intent.putExtras(params);
                ((Activity)mContext).startActivityForResult(intent, Constants.FIELD_WEBLINK_REQUEST_CODE);
            }
        });
    }

    public void render(Field fieldIn, String fieldValueIn) {
        // The new value is written into the caller's Field object, so the change persists there
        // after rendering.
        fieldIn.setValue(fieldValueIn);
        this.render(fieldIn);
    }

    public void render(Field fieldIn) {
        this.mField = fieldIn;

        // If the value is "" and the default is "example.org", mUrl becomes "example.org" and the
        // field's value is set to it. A later render then takes the first branch.
        if (!Utilities.stringIsBlank((String) this.mField.getValue())) {
            this.mUrl = (String) this.mField.getValue();
        } else if (!Utilities.stringIsBlank(this.mField.getDefaultValue())) {
            this.mUrl = this.mField.getDefaultValue();
            this.mField.setValue(this.mField.getDefaultValue());
        } else {
            this.mUrl = "";
        }
        // A blank name leaves whatever text the label already had.
        if (!Utilities.stringIsBlank(this.mField.getFieldName())) {
            this.mName.setText(this.mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        // A non-blank font color must be a string that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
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

        // The button is made visible on every render, whether or not an address was resolved.
        this.mWebLink.setVisibility(View.VISIBLE);
        this.mWebLinkValue.setText(this.mField.getPlaceholderText());
    }

    /**
     * This Boolean overload toggles only the button and label, and a null argument throws on
     * unboxing.
     */
    public void setEnabled(Boolean enabledIn) {
        this.mWebLink.setEnabled(enabledIn);
        this.mName.setEnabled(enabledIn);
    }

    public void clearValue() {

    }
}
