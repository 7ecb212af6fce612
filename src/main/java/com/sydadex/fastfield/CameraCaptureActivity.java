package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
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

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes one camera photo after another for a multi-photo field. The full paths of the shots go
 * back to PhotoMultiCaptureActivity as the "photos" string array, which saves them into the form
 * and then deletes these originals.
 */
public class CameraCaptureActivity extends AppCompatActivity {
    private static final String TAG = "CameraCaptureActivity";
    private static final int PICK_FROM_CAMERA = 1;

    private String mFieldKey;
    private String mPhotoExtension;
    private String mCaptureFilePath;
    private ArrayList<String> mPhotos = new ArrayList<String>();

    private ImageView mLastPhoto;
    private TextView mPhotoCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Camera");
        }

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mPhotoExtension = extras.getString("photoExtention");
        }

        mLastPhoto = findViewById(R.id.cameraLastPhoto);
        mPhotoCount = findViewById(R.id.cameraPhotoCount);

        if (savedInstanceState != null) {
            mPhotos = savedInstanceState.getStringArrayList("photos");
            mCaptureFilePath = savedInstanceState.getString("captureFilePath");
            showPhotos();
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        String captureFileNameWithExt = Utilities.createUniqueIdentifier() + mPhotoExtension;
        File photoFile;

        if (GlobalState.getInstance().isUseExternalMemory()) {
            photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameWithExt);
        } else {
            photoFile = new File(Utilities.tempCacheDirectory(), captureFileNameWithExt);
        }
        mCaptureFilePath = photoFile.getPath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, imageUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        File capture = new File(mCaptureFilePath);
        if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK && capture.exists()) {
            mPhotos.add(mCaptureFilePath);
            Utilities.logInfo(TAG, "photo " + mPhotos.size() + " taken for " + mFieldKey);
        } else {
            Utilities.logInfo(TAG, "Invalid/canceled result from camera");
            capture.delete();

            // Cancelling the first shot leaves nothing to hand back.
            if (mPhotos.isEmpty()) {
                finish();
                return;
            }
        }

        showPhotos();
    }

    private void showPhotos() {
        mPhotoCount.setText(mPhotos.size() == 1 ? "1 photo taken" : mPhotos.size() + " photos taken");
        if (!mPhotos.isEmpty()) {
            mLastPhoto.setImageBitmap(Utilities.decodeBitmapFromPath(mPhotos.get(mPhotos.size() - 1)));
        }
    }

    public void takeAnotherClicked(View view) {
        takePhoto();
    }

    public void doneClicked(View view) {
        returnPhotos();
    }

    /**
     * Leaving the screen any way keeps the shots already taken.
     */
    private void returnPhotos() {
        if (mPhotos.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            getIntent().putExtra("photos", mPhotos.toArray(new String[0]));
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        returnPhotos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnPhotos();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putStringArrayList("photos", mPhotos);
        outState.putString("captureFilePath", mCaptureFilePath);
        super.onSaveInstanceState(outState);
    }
}
