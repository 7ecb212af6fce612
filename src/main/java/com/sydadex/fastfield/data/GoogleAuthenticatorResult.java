package com.sydadex.fastfield.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * Google Authenticator setup data: the secret to type in and its QR code, sent as a Base64 PNG.
 */
public class GoogleAuthenticatorResult {
    private String googleCode;
    private Bitmap googleQRcode;

    /**
     * A missing or undecodable image leaves the QR code null.
     */
    public GoogleAuthenticatorResult(JSONObject json) {
        googleCode = json.optString("googleCode");
        String qrCode = json.optString("qrCode");
        if (!Utilities.stringIsBlank(qrCode)) {
            try {
                byte[] png = Base64.decode(qrCode, Base64.DEFAULT);
                googleQRcode = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IllegalArgumentException e) {
                Utilities.logError("GoogleAuthenticatorResult", "QR code is not Base64 : " + e.getMessage());
            }
        }
    }

    public String getGoogleCode() {
        return googleCode;
    }

    public Bitmap getGoogleQRcode() {
        return googleQRcode;
    }
}
