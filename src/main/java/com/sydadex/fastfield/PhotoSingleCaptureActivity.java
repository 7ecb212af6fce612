/*
 * Captures or picks a single photo for a form field and sends it to the drawing activity for
 * annotation. onCreate looks up the field in GlobalState's current form. An empty field opens a
 * camera or library choice, while a filled field goes straight to the drawing activity with its
 * stored file name. Camera and library results pass through ImageResultProcessingTask, whose done
 * callback opens the drawing activity on the processed file, and drawing results can loop back
 * into a retake. The capture and retake file names are kept in fields and in the saved instance
 * state so this loop survives recreation.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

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

public class PhotoSingleCaptureActivity extends AppCompatActivity implements ImageResultProcessingListener {
    private static final String TAG = "PhotoSingleCaptureActiv";
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    private Field mField;
    private String mFieldKey;
    private String mParentFieldKey;

    /**
     * Labels in the order the dialog shows them, so the clicked index maps back to a choice.
     */
    List<String> pickerItems = null;
    private String mCaptureFileNameNoExt = null;
    /**
     * Full name of the file being captured, or of the stored photo being edited. When present in
     * restored state, it marks a flow that is already under way.
     */
    private String mCaptureFileNameWithExt = null;
    private String mRetakeOldFileNameWithExt;
    private SharedProgressDialog progressDialog;

    public static final String CAMERA = "CAMERA";
    public static final String PHOTO_LIBRARY = "PHOTO LIBRARY";

    public PhotoSingleCaptureActivity() {
        progressDialog = SharedProgressDialog.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);

            finish();
            return;
        }

        boolean restored = savedInstanceState != null;
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            mFieldKey = savedInstanceState.getString("fieldKey");
            mParentFieldKey = savedInstanceState.getString("parentFieldKey");
            mCaptureFileNameNoExt = savedInstanceState.getString("captureFileNameNoExt");
            mCaptureFileNameWithExt = savedInstanceState.getString("captureFileNameWithExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString("retakeOldFileNameWithExt");

            if (mParentFieldKey != null)
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            else
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        // The pending field key and value in GlobalState are cleared on every create, before any
        // photo work starts.
        GlobalState.getInstance().pendingFieldKey = null;
        GlobalState.getInstance().pendingFieldValue = null;

        // After recreation with a capture file under way, the flow is left to onActivityResult, so
        // the picker or the drawing activity is not launched a second time.
        if (restored && mCaptureFileNameWithExt != null)
            return;

        if (mField.getValue() == null) {
            showPickerOptions();
        } else {
            // A stored value may be a list, in which case its first entry is used, or a plain file
            // name string.
            if (mField.getValue() instanceof ArrayList)
                mCaptureFileNameWithExt = ((ArrayList<String>) mField.getValue()).get(0);
            else if (mField.getValue() instanceof String)
                mCaptureFileNameWithExt = (String) mField.getValue();

            startDrawingActivityForResult(mCaptureFileNameWithExt);
        }
    }

    @Override
    public void onImageResultProcessingTaskDone(String fileName) {
        startDrawingActivityForResult(fileName);
    }

    /**
     * Opens the drawing activity on fileName with annotation always enabled; its result comes back
     * to onActivityResult under REQUEST_DRAWING_ACTIVITY.
     */
    private void startDrawingActivityForResult(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString("fieldKey", mField.getFieldKey());
        bundle.putString("parentFieldKey", mParentFieldKey);
        bundle.putString("photoQuality", mField.getPhotoQuality());
        bundle.putString("photo", fileName);
        bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
        bundle.putBoolean("allowAnnotation", true);
        bundle.putBoolean("inlinePhoto", false);
        bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());

        Intent i = new Intent(this, DrawingActivity.class);
        i.putExtras(bundle);

        startActivityForResult(i, Constants.REQUEST_DRAWING_ACTIVITY);
    }

    /**
     * The dialog is shown only when both camera and library are enabled, and cancelling it or
     * pressing CANCEL closes the activity. With only the library enabled, the library opens
     * directly; in every other case the camera opens, including when neither source is enabled.
     */
    private void showPickerOptions() {
        pickerItems = new ArrayList<String>();

        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems.add(CAMERA);
            pickerItems.add(PHOTO_LIBRARY);

            CharSequence[] item = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Photo Source");
            builder.setItems(item, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectedText = pickerItems.get(which);

                    if (CAMERA.equalsIgnoreCase(selectedText))
                        pickFromCamera();
                    else if (PHOTO_LIBRARY.equalsIgnoreCase(selectedText))
                        pickFromLibrary();
                }
            });
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            if (mField.getPhotoLibraryEnabled()) {
                pickerItems.add(PHOTO_LIBRARY);
                pickFromLibrary();
            } else {
                pickFromCamera();
            }
        }
    }

    /**
     * Unlike the listing activity, this keeps the full name with extension, so a canceled retake
     * or a recreated activity can refer back to it.
     */
    private void pickFromCamera() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        if (GlobalState.getInstance().isUseExternalMemory()) {
            photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileNameWithExt);
        } else {
            photoFile = new File(Utilities.tempCacheDirectory(), mCaptureFileNameWithExt);
        }

        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, imageUri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void pickFromLibrary() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        // The extension comes from the field setting, not from the picked image.
        mCaptureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_FROM_FILE_KITKAT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // A child's result extras overwrite the retake name, and set it to null when the key is
        // absent.
        if (data != null && data.getExtras() != null)
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");

        // A canceled retake reopens the previous photo in the drawing activity
        if (mRetakeOldFileNameWithExt != null && resultCode == RESULT_CANCELED && (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_FILE_KITKAT)) {
            // The old file becomes the current one again, and the retake name is cleared so a
            // later pick does not delete that file.
            mCaptureFileNameWithExt = mRetakeOldFileNameWithExt;
            mRetakeOldFileNameWithExt = null;
            startDrawingActivityForResult(mCaptureFileNameWithExt);
        }
        else if (resultCode == RESULT_CANCELED) {
            Utilities.logInfo("PhotoSingleCaptureActivity", "Invalid/canceled result from capture");
            finish();
        } else {
            // The drawing activity's retake codes restart a pick. Any other result that is not a
            // cancel means editing is finished, and the activity closes.
            if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
                if (resultCode == Constants.RESULT_RETAKE_PHOTO_CAMERA)
                    pickFromCamera();
                else if (resultCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY)
                    pickFromLibrary();
                else
                    finish();
            } else {
                // A new pick replaces the old photo, so the old file is deleted before the new
                // image is processed.
                if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                    Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                    mRetakeOldFileNameWithExt = null;
                }

                ImageResultProcessingTask imageResultProcessingTask = new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, progressDialog, this);
                imageResultProcessingTask.execute(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fieldKey", mFieldKey);
        outState.putString("parentFieldKey", mParentFieldKey);
        outState.putString("captureFileNameNoExt", mCaptureFileNameNoExt);
        outState.putString("captureFileNameWithExt", mCaptureFileNameWithExt);
        outState.putString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null)
            progressDialog.hideProgress();

        super.onDestroy();
    }
}
