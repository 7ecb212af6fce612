package com.sydadex.fastfield.dialog;

import android.widget.TextView;

/**
 * Barcode typed by hand instead of scanned (BarCodeReader field).
 */
public class ManualBarcodeEntryDialog extends ManualEntryDialog {

    public ManualBarcodeEntryDialog() {
    }

    public ManualBarcodeEntryDialog(String value, String fieldKey, TextView entry) {
        super(value, fieldKey, entry);
    }

    @Override
    String getTitle() {
        return "Enter Barcode";
    }
}
