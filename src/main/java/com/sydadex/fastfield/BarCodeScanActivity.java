package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a barcode for a BarCodeReader field: the camera takes a picture and the barcode in it is
 * decoded (1D and 2D formats). The text goes back with result code FIELD_BARCODE_CODE as
 * "fieldKey" and "fieldValue"; the picture itself is not kept.
 */
public class BarCodeScanActivity extends AppCompatActivity {
    private static final String TAG = "BarCodeScanActivity";
    private static final int PICK_FROM_CAMERA = 1;

    private String mFieldKey;
    private String mPicturePath;
    private boolean mDecoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_scan);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Barcode Scan");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
        }

        if (savedInstanceState != null) {
            mPicturePath = savedInstanceState.getString("picturePath");
            mDecoding = savedInstanceState.getBoolean("decoding");
            if (mDecoding) {
                new DecodeBarcodeTask(this).execute(mPicturePath);
            }
        } else {
            takePicture();
        }
    }

    private void takePicture() {
        File pictureFile = new File(Utilities.tempCacheDirectory(), "barcode_" + Utilities.createUniqueFormIdentifier() + ".jpg");
        mPicturePath = pictureFile.getPath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pictureFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, imageUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            mDecoding = true;
            new DecodeBarcodeTask(this).execute(mPicturePath);
        } else {
            Utilities.logInfo(TAG, "Invalid/canceled result from camera");
            new File(mPicturePath).delete();
            finish();
        }
    }

    /**
     * Returns the text of the first barcode found in the picture, or null when there is none.
     */
    static String decodeBarcode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        // TRY_HARDER also looks for 1D barcodes turned sideways.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void returnBarcode(String barcode) {
        new File(mPicturePath).delete();

        Intent data = new Intent();
        data.putExtra("fieldKey", mFieldKey);
        data.putExtra("fieldValue", barcode);
        setResult(Constants.FIELD_BARCODE_CODE, data);
        finish();
    }

    private void showNotFound(Bitmap picture) {
        ((ImageView) findViewById(R.id.scanPicture)).setImageBitmap(picture);
        ((TextView) findViewById(R.id.scanMessage)).setText("No barcode was found in the picture. Hold the camera steady, close enough for the barcode to fill most of the picture, and try again.");
        findViewById(R.id.scanButtons).setVisibility(View.VISIBLE);
    }

    public void retryClicked(View view) {
        new File(mPicturePath).delete();
        findViewById(R.id.scanButtons).setVisibility(View.GONE);
        takePicture();
    }

    public void cancelClicked(View view) {
        new File(mPicturePath).delete();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelClicked(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("picturePath", mPicturePath);
        outState.putBoolean("decoding", mDecoding);
        super.onSaveInstanceState(outState);
    }

    /**
     * Decodes off the UI thread; the activity is held weakly.
     */
    private static class DecodeBarcodeTask extends AsyncTask<String, String, String> {

        private final WeakReference<BarCodeScanActivity> barCodeScanActivity;
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private Bitmap picture;

        DecodeBarcodeTask(BarCodeScanActivity activity) {
            barCodeScanActivity = new WeakReference<BarCodeScanActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(barCodeScanActivity.get(), "Reading Barcode...");
        }

        @Override
        protected String doInBackground(String... params) {
            picture = Utilities.decodeBitmapFromPath(params[0]);
            if (picture == null) {
                Utilities.logInfo(TAG, "Bitmap null from camera");
                return null;
            }

            return decodeBarcode(picture);
        }

        @Override
        protected void onPostExecute(String barcode) {
            BarCodeScanActivity activity = barCodeScanActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.mDecoding = false;
            progressDialog.hideProgress();

            if (barcode != null) {
                Utilities.logInfo(TAG, "barcode read: " + barcode);
                activity.returnBarcode(barcode);
            } else {
                activity.showNotFound(picture);
            }
        }
    }
}
