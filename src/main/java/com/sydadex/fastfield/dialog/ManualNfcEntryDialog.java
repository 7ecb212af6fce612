package com.sydadex.fastfield.dialog;

import android.widget.TextView;

/**
 * NFC value typed by hand instead of read from a tag (NFCReader field).
 */
public class ManualNfcEntryDialog extends ManualEntryDialog {

    public ManualNfcEntryDialog() {
    }

    public ManualNfcEntryDialog(String value, String fieldKey, TextView entry) {
        super(value, fieldKey, entry);
    }

    @Override
    String getTitle() {
        return "Enter NFC Value";
    }
}
