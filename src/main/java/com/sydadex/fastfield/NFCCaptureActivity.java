package com.sydadex.fastfield;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads an NFC tag for an NFCReader field. While the screen is in front it takes every tag
 * through NfcAdapter's foreground dispatch; the value is the tag's first NDEF text record, or
 * else the tag id in hex. It goes back with result code FIELD_NFC_CODE as "fieldKey" and
 * "fieldValue".
 */
public class NFCCaptureActivity extends AppCompatActivity {
    private static final String TAG = "NFCCaptureActivity";

    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private String mFieldKey;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_capture);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("NFC Scan");
        }

        mMessage = findViewById(R.id.nfcMessage);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            String fieldValue = extras.getString("fieldValue");
            if (!Utilities.stringIsBlank(fieldValue)) {
                ((TextView) findViewById(R.id.nfcCurrentValue)).setText("Current value: " + fieldValue);
            }
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            mMessage.setText("This device has no NFC reader. Tap the field's value to type it instead.");
        } else if (!mNfcAdapter.isEnabled()) {
            mMessage.setText("NFC is turned off. Turn it on in the device settings, then hold the tag near the device.");
        } else {
            mMessage.setText("Hold the NFC tag near the back of the device.");
        }

        // Tags found while this screen is in front come back to it through onNewIntent. The
        // system fills the tag into the intent, so it must be mutable.
        Intent tagIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(this, 0, tagIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return;
        }

        String value = readNdefText(intent);
        if (value == null) {
            value = readTagId(intent);
        }

        if (value == null) {
            mMessage.setText("The tag could not be read. Hold it still near the device and try again.");
            return;
        }

        Utilities.logInfo(TAG, "tag read: " + value);

        Intent data = new Intent();
        data.putExtra("fieldKey", mFieldKey);
        data.putExtra("fieldValue", value);
        setResult(Constants.FIELD_NFC_CODE, data);
        finish();
    }

    /**
     * Text of the first NDEF text record (NFC Forum RTD Text): a status byte (bit 7 set for
     * UTF-16, bits 0-5 the language code's length), the language code, then the text.
     */
    private static String readNdefText(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            return null;
        }

        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    byte[] payload = record.getPayload();
                    Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
                    int languageLength = payload[0] & 0x3F;
                    return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
                }
            }
        }

        return null;
    }

    /**
     * The tag's id as upper-case hex, e.g. "04A224B2C85E80".
     */
    private static String readTagId(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            id = tag != null ? tag.getId() : null;
        }
        if (id == null || id.length == 0) {
            return null;
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
