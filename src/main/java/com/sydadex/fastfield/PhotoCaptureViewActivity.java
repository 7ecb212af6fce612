package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo of a field that allows no annotation: take it with the camera or pick it from the
 * library, look at it, delete or retake it.
 *
 * A single photo field (PhotoSinglePicker, subform photo) gets its new file name, or null after a
 * delete, through GlobalState's pending key and value. A photo of a multi-photo field
 * (PhotoMultiListingActivity) goes back as a result: RESULT_OK with position, photo and comment,
 * or the retake and delete codes, for the listing to act on.
 */
public class PhotoCaptureViewActivity extends AppCompatActivity implements ImageResultProcessingListener {
    private static final String TAG = "PhotoCaptureViewActivit";
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    public static final String CAMERA = "CAMERA";
    public static final String PHOTO_LIBRARY = "PHOTO LIBRARY";

    List<String> pickerItems = null;

    private Field mField;
    private String mFieldKey;
    private String mParentFieldKey;
    private boolean mMultiPhoto;
    private int mPosition;
    private String mPhoto;

    private String mCaptureFileNameNoExt = null;
    private String mRetakeOldFileNameWithExt;
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    private ImageView mImageCaptured;
    private EditText mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Capture");
        }

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        boolean restored = savedInstanceState != null;
        Bundle extras = restored ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mParentFieldKey = extras.getString("parentFieldKey");

            if (mParentFieldKey != null)
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            else
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        mImageCaptured = findViewById(R.id.photoCaptured);
        mComment = findViewById(R.id.photoComment);

        mMultiPhoto = "MultiPhotoPicker".equals(mField.getFieldType());
        if (mMultiPhoto) {
            // One photo of the listing: the row's file, position and comment come with the intent.
            mPhoto = extras.getString("photo");
            mPosition = extras.getInt("position");
            if (!restored) {
                mComment.setText(extras.getString("comment"));
            }
            mComment.setVisibility(View.VISIBLE);
        } else {
            if (restored) {
                mPhoto = extras.getString("photo");
            } else if (extras.getString("fieldValue") != null) {
                mPhoto = extras.getString("fieldValue");
            } else if (mField.getValue() instanceof String) {
                mPhoto = (String) mField.getValue();
            } else if (mField.getValue() instanceof ArrayList && !((ArrayList<?>) mField.getValue()).isEmpty()) {
                mPhoto = (String) ((ArrayList<?>) mField.getValue()).get(0);
            }
            mComment.setVisibility(View.GONE);

            // Only this screen's own result may be picked up by the caller.
            if (!restored) {
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
            }
        }

        if (restored) {
            mCaptureFileNameNoExt = savedInstanceState.getString("captureFileNameNoExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString(Constants.RETAKE_OLD_FILE_NAME_WITH_EXT);
        }

        mImageCaptured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhoto != null) {
                    Intent i = new Intent(PhotoCaptureViewActivity.this, PhotoZoomActivity.class);
                    i.putExtra("imageUrl", mPhoto);
                    startActivity(i);
                }
            }
        });

        showPhoto();

        // An empty field asks for a source straight away, as there is nothing to look at.
        if (mPhoto == null && !restored) {
            showPickerOptions();
        }
    }

    private void showPhoto() {
        if (mPhoto != null) {
            Bitmap bitmap = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), mPhoto);
            mImageCaptured.setImageBitmap(bitmap);
            mImageCaptured.setVisibility(View.VISIBLE);
        } else {
            mImageCaptured.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    private void showPickerOptions() {
        // Both sources give a choice, the library alone opens it, anything else the camera.
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems = new ArrayList<String>();
            pickerItems.add(CAMERA);
            pickerItems.add(PHOTO_LIBRARY);

            CharSequence[] items = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Photo Source");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectedText = pickerItems.get(which);

                    if (CAMERA.equalsIgnoreCase(selectedText))
                        retake(true);
                    else if (PHOTO_LIBRARY.equalsIgnoreCase(selectedText))
                        retake(false);
                }
            });
            // Without a photo there is nothing to show, so cancelling closes the screen.
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mPhoto == null)
                        finish();
                }
            });
            builder.show();
        } else if (mField.getPhotoLibraryEnabled()) {
            retake(false);
        } else {
            retake(true);
        }
    }

    /**
     * A multi-photo listing retakes by itself: it is told which source and which file is replaced.
     * A single photo is taken here; the old file is deleted once the new one has arrived.
     */
    private void retake(boolean camera) {
        if (mMultiPhoto) {
            getIntent().putExtra(Constants.RETAKE_OLD_FILE_NAME_WITH_EXT, mPhoto);
            setResult(camera ? Constants.RESULT_RETAKE_PHOTO_CAMERA : Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
            return;
        }

        mRetakeOldFileNameWithExt = mPhoto;
        if (camera)
            pickFromCamera();
        else
            pickFromLibrary();
    }

    private void pickFromCamera() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        String captureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        // ImageResultProcessingTask reads the capture back from the same place.
        if (GlobalState.getInstance().isUseExternalMemory()) {
            photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameWithExt);
        } else {
            photoFile = new File(Utilities.tempCacheDirectory(), captureFileNameWithExt);
        }

        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, imageUri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void pickFromLibrary() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();

        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_FROM_FILE_KITKAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid/canceled result from capture");
            mRetakeOldFileNameWithExt = null;
            if (mPhoto == null)
                finish();
            return;
        }

        ImageResultProcessingTask imageResultProcessingTask = new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, progressDialog, this);
        imageResultProcessingTask.execute(requestCode, resultCode, data);
    }

    @Override
    public void onImageResultProcessingTaskDone(String fileName) {
        if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
            mRetakeOldFileNameWithExt = null;
        }

        GlobalState.getInstance().pendingFieldKey = mFieldKey;
        GlobalState.getInstance().pendingFieldValue = fileName;

        finish();
    }

    private void deletePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Photo Delete");
        builder.setMessage("Are you sure you want to delete this photo?");
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mMultiPhoto) {
                    // The listing deletes the row and its files.
                    setResult(Constants.RESULT_DELETE_PHOTO, getIntent());
                } else {
                    Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mPhoto);
                    GlobalState.getInstance().pendingFieldKey = mFieldKey;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
                finish();
            }
        });
        builder.show();
    }

    /**
     * Leaving a listing photo hands back its (possibly edited) comment.
     */
    private void close() {
        if (mMultiPhoto) {
            getIntent().putExtra("fieldKey", mFieldKey);
            getIntent().putExtra("parentFieldKey", mParentFieldKey);
            getIntent().putExtra("position", mPosition);
            getIntent().putExtra("photo", mPhoto);
            getIntent().putExtra("comment", mComment.getText().toString());
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mField == null)
            return false;

        // The camera is also the fallback when neither source is enabled, as in showPickerOptions.
        if (mField.getCameraEnabled() || !mField.getPhotoLibraryEnabled()) {
            menu.add(Menu.NONE, R.id.photo_camera, 1, "Camera").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (mField.getPhotoLibraryEnabled()) {
            menu.add(Menu.NONE, R.id.photo_library, 2, "Library").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (mPhoto != null) {
            menu.add(Menu.NONE, R.id.photo_delete, 3, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                close();
                return true;
            case R.id.photo_camera:
                retake(true);
                return true;
            case R.id.photo_library:
                retake(false);
                return true;
            case R.id.photo_delete:
                deletePhoto();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The camera app may push this screen out of memory; these keys mirror what onCreate reads.
        outState.putString("fieldKey", mFieldKey);
        outState.putString("parentFieldKey", mParentFieldKey);
        outState.putString("photo", mPhoto);
        outState.putInt("position", mPosition);
        outState.putString("captureFileNameNoExt", mCaptureFileNameNoExt);
        outState.putString(Constants.RETAKE_OLD_FILE_NAME_WITH_EXT, mRetakeOldFileNameWithExt);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null)
            progressDialog.hideProgress();

        super.onDestroy();
    }
}
