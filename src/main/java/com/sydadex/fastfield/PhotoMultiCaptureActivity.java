/*
 * Lets the user add several photos to one form field. It looks up the field in the global current
 * form, then offers camera, gallery or both according to the field's flags and launches the
 * matching picker activity. The returned file paths go to a background task, which decodes each
 * image, corrects its EXIF orientation, saves a full image and a thumbnail into the form's media
 * directory, and carries over or adds location metadata. When the task is done, it puts the new
 * file names, a no-location flag and the field key on this activity's intent and returns that
 * intent as the result. mCapturedFileNames is shared state: each picker launch resets it and the
 * task appends to it.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoMultiCaptureActivity extends AppCompatActivity {
    private static final String TAG = "PhotoMultiCaptureActivity";

    /**
     * Labels shown in the source dialog; the clicked label is matched back against these
     * case-insensitively.
     */
    public static final String CAMERA        = "CAMERA";
    public static final String PHOTO_LIBRARY = "PHOTO LIBRARY";

    /**
     * Holds the labels in dialog order, so the clicked index maps straight back to a label.
     */
    List<String> pickerItems = null;
    /**
     * New names (unique identifier plus the field's extension) of images the task saved
     * successfully; reset on every picker launch and read in onPostExecute.
     */
    private ArrayList<String> mCapturedFileNames = null;

    private Field mField;
    private String mFieldKey;
    private String mParentFieldKey;

    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    /**
     * Taken from the "retakeOldFileNameWithExt" result extra; when non-blank on a successful pick,
     * that photo is deleted from the current form and this is cleared before the new images are
     * processed.
     */
    private String mRetakeOldFileNameWithExt;

    // Constant fields
    private static final int PICK_FROM_CAMERA    = 1;
    /**
     * The gallery is launched with Constants.FIELD_PHOTOGALLERY_REQUEST_CODE, so PICK_FROM_FILE is
     * only passed to the task to select its gallery branch.
     */
    private static final int PICK_FROM_FILE      = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_multi_capture);

        // display action bar with back button
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Capture");
        }

        // parentFieldKey is present only when the field lives inside a subform, and it decides
        // which lookup is used below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mFieldKey = extras.getString("fieldKey");
            this.mParentFieldKey = extras.getString("parentFieldKey");
        }

        // The field lookup needs the current form, so without it the activity reports
        // RESULT_GLOBAL_STATE_INVALID to its caller and stops before touching it.
        if(GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        if (this.mParentFieldKey != null) {
            this.mField = GlobalState.getInstance().currentForm.getSubFormField(this.mParentFieldKey, this.mFieldKey);
        }
        else {
            this.mField = GlobalState.getInstance().currentForm.getField(this.mFieldKey);
        }

        // The activity has no other flow: it goes straight to choosing a photo source.
        showCaptureOptions();
    }

    /**
     * When both sources are enabled the user picks from a dialog; when only the library is enabled
     * the gallery opens; every other case, including neither flag set, opens the camera.
     */
    private void showCaptureOptions() {
        if(this.mField.getCameraEnabled() && this.mField.getPhotoLibraryEnabled()) {
            pickerItems = new ArrayList<String>();
            pickerItems.add(PhotoMultiCaptureActivity.CAMERA);
            pickerItems.add(PhotoMultiCaptureActivity.PHOTO_LIBRARY);
            final CharSequence[] items = pickerItems.toArray(new CharSequence[]{});

            AlertDialog.Builder dialogChoosePhoto = new AlertDialog.Builder(this);
            dialogChoosePhoto.setTitle("Select a Photo Source");
            dialogChoosePhoto.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the camera and index 1 the library, following the order the
                    // labels were added.
                    String str = pickerItems.get(which);
                    if (PhotoMultiCaptureActivity.CAMERA.equalsIgnoreCase(str)) {
                        pickFromCamera();
                    } else if (PhotoMultiCaptureActivity.PHOTO_LIBRARY.equalsIgnoreCase(str)) {
                        pickFromGallery();
                    }
                }
            });
            // Cancelling by button or by dismissing the dialog finishes without calling setResult,
            // so the caller gets the default cancelled result.
            dialogChoosePhoto.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            dialogChoosePhoto.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            AlertDialog dialog = dialogChoosePhoto.create();
            dialog.show();
        }
        else if(this.mField.getPhotoLibraryEnabled()) {
            pickFromGallery();
        }
        else {
            pickFromCamera();
        }
    }

    /**
     * Passes the field's extension, quality and keys to CameraCaptureActivity; its answer comes
     * back in onActivityResult under PICK_FROM_CAMERA.
     */
    private void pickFromCamera() {
        this.mCapturedFileNames = new ArrayList<String>();
        Bundle camera_extras = new Bundle();
        camera_extras.putString("fieldKey", this.mField.getFieldKey());
        camera_extras.putString("photoExtention", this.mField.getPhotoFileExt());
        camera_extras.putString("photoQuality", this.mField.getPhotoQuality());
        camera_extras.putString("parentFieldKey", this.mParentFieldKey);

        Intent cameraIntent = new Intent(this, com.sydadex.fastfield.CameraCaptureActivity.class);
        cameraIntent.putExtras(camera_extras);
        startActivityForResult(cameraIntent, PICK_FROM_CAMERA); /* onActivityResult() */
    }

    /**
     * "multiple" set to true asks the picker to allow selecting several images at once.
     */
    private void pickFromGallery() {
        this.mCapturedFileNames = new ArrayList<String>();
        Bundle extras = new Bundle();
        extras.putString("fieldKey", this.mField.getFieldKey());
        extras.putBoolean("multiple", true);
        Intent intent = new Intent(this, PhotoGalleryPickerActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, Constants.FIELD_PHOTOGALLERY_REQUEST_CODE);
    }

    /**
     * Location updates are resumed here and paused in onPause only while the global state needs
     * location and permission is granted, so the two calls stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GlobalState.getInstance().needsLocation && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop receiving location updates whenever the Activity becomes invisible.

        if (GlobalState.getInstance().needsLocation && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onPause();
        }
    }


    @Override
    protected void onDestroy() {
        // The dialog is a shared singleton, so it is hidden here so that it does not stay on
        // screen after this activity is gone.
        if(this.progressDialog != null) {
            this.progressDialog.hideProgress();
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that found the global state invalid passes that status on up, and nothing else
        // is processed.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // Coming back from a child activity resumes location updates before any geotagging the
        // task may do.
        if (GlobalState.getInstance().needsLocation && permissionLocation()) {
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }

        // The retake name is read from any result that carries extras, before the request code is
        // checked.
        if (data != null && data.getExtras() != null) {
            this.mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");
        }

        // From the drawing activity, only RESULT_RETAKE_PHOTO_CAMERA reopens the camera; any other
        // result ends this activity.
        if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY) {
            if (resultCode != Constants.RESULT_RETAKE_PHOTO_CAMERA) {
                finish();
                return;
            }
            pickFromCamera();
            return;
        }

        if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            if(data != null) {
                if(!Utilities.stringIsBlank(this.mRetakeOldFileNameWithExt)) {
                    Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, this.mRetakeOldFileNameWithExt);
                    this.mRetakeOldFileNameWithExt = null;
                }

                // "photos" holds source file paths; PICK_FROM_CAMERA tells the task to apply the
                // camera rules, which are location tagging and deleting the source files.
                String[] fileNames = data.getStringArrayExtra("photos");
                new PerformImageResultTask(this, this.progressDialog).execute(PICK_FROM_CAMERA, fileNames);
            }
            else {
                // canceled without selection
                finish();
            }
        }
        else if (requestCode == Constants.FIELD_PHOTOGALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            Utilities.logInfo(TAG, "gallery picker returned");
            if(data != null) {

                if(!Utilities.stringIsBlank(this.mRetakeOldFileNameWithExt)) {
                    Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, this.mRetakeOldFileNameWithExt);
                    this.mRetakeOldFileNameWithExt = null;
                }

                String[] fileNames = data.getStringArrayExtra("photos");
                // PICK_FROM_FILE makes the task only copy metadata and leave the gallery originals
                // in place.
                new PerformImageResultTask(this, this.progressDialog).execute(PICK_FROM_FILE, fileNames);
            }
            else {
                // canceled without selection
                finish();
            }
        }
        else {
            // Every other combination, including a cancelled camera or gallery, ends without a
            // result.
            finish();
        }
    }

    private boolean permissionLocation() {
        return Utilities.permissionLocation(getApplicationContext());
    }

    /** On option item selected listener */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // region Inner Classes

    /** Async task to process captured image */
    private static class PerformImageResultTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<PhotoMultiCaptureActivity> photoMultiCaptureActivity;
        private SharedProgressDialog progressDialog = null;
        /**
         * Set when geotagging with the current location fails, and reported to the caller as the
         * "nolocation" extra.
         */
        private boolean nolocation = false;

        PerformImageResultTask(PhotoMultiCaptureActivity activity, SharedProgressDialog progressDialog) {
            photoMultiCaptureActivity = new WeakReference<PhotoMultiCaptureActivity>(activity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            this.progressDialog.updateProgressMessage(messages[0]);
        }

        @Override
        protected void onCancelled() {
            // The dialog is hidden only while the activity is still alive and not finishing.
            if (!(photoMultiCaptureActivity.get() == null || photoMultiCaptureActivity.get().isFinishing())) {
                this.progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.showProgress(photoMultiCaptureActivity.get(), "Processing Images...");
        }

        /**
         * arguments[0] is the mode (PICK_FROM_CAMERA or PICK_FROM_FILE) as an Integer, and
         * arguments[1] the String[] of paths. Returns false only when the activity is already
         * gone, which makes onPostExecute deliver nothing.
         */
        @Override
        protected Boolean doInBackground(Object... arguments) {
            int  requestcode = (Integer) arguments[0];
            String[] fileNames = (String[]) arguments[1];
            final PhotoMultiCaptureActivity activity = photoMultiCaptureActivity.get();
            if (activity == null) {
                return false;
            }
            for (String path : fileNames) {
                Bitmap bitmap = Utilities.decodeBitmapFromPath(path);
                // An image that cannot be decoded is skipped, so it never appears in the returned
                // names.
                if (bitmap == null) {
                    continue;
                }

                // For example, identifier "abc" with extension ".jpg" gives "abc.jpg" in the
                // result list, "thumb_abc" for the thumbnail, and "<directory>/abc.jpg" as the
                // path the EXIF code opens below.
                String fileName = Utilities.createUniqueIdentifier();
                String newFileNameExt = fileName + activity.mField.getPhotoFileExt();

                ExifInterface oldexif = null;
                // If EXIF cannot be read, orientation stays 0, which is not above
                // ORIENTATION_NORMAL (1), so no rotation happens and oldexif stays null.
                int orientation = 0;
                try {
                    oldexif = new ExifInterface(path);
                    orientation = oldexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    Utilities.logException(e);
                }

                if (orientation > ExifInterface.ORIENTATION_NORMAL) {
                    Utilities.logInfo("ExifInteface", "Rotation needed: image rotation = " + orientation);
                    bitmap = Utilities.getRotatedBitmapImage(bitmap, orientation);
                }

                String directory = GlobalState.getInstance().currentForm.mediaDirectory();
                // The full image is saved at the field's quality, and the thumbnail as a JPEG at
                // quality 100.
                Utilities.saveImage(bitmap, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, fileName, directory, activity.mField.getPhotoQuality());
                Utilities.saveImageJPEG(bitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + fileName, directory, 100);

                // The camera path writes metadata only for non-PNG extensions: it keeps an
                // existing location from the source, otherwise tags the current location when GPS
                // is required and permitted, otherwise copies the source metadata.
                if (PICK_FROM_CAMERA == requestcode) {
                    if (activity.mField.getGpsRequired() && activity.permissionLocation()) {
                        if (oldexif != null && !Utilities.exifIsMissingLocation(oldexif)) {
                            try {
                                if(!".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
                                    ExifInterface newexif = new ExifInterface(directory + "/" + fileName + activity.mField.getPhotoFileExt());
                                    Utilities.copyExif(newexif, oldexif, false);
                                    newexif.saveAttributes();
                                }
                            }
                            catch (IOException e) {
                                Utilities.logException(e);
                                Utilities.logError(TAG, e.getMessage() + " on file: " + fileName + activity.mField.getPhotoFileExt());
                            }
                        }
                        else {
                            // Shown before the location lookup, which may take noticeably longer
                            // than the saves.
                            publishProgress("Getting Location Information...");
                            // The image has no location information, so tag it with the current location
                            if (!".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())
                                    && !Utilities.MarkGeoTagImage(directory + "/" + fileName + activity.mField.getPhotoFileExt(), activity.getApplicationContext(), oldexif))  {
                                // Could not get location to tag image
                                nolocation = true;
                            }
                        }
                    }
                    else {
                        // Used when GPS is not required or permission is missing; copyExif gets
                        // true as its third argument here, where the other branches pass false.
                        try {
                            // Location updates were disabled
                            if (oldexif != null && !".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
                                ExifInterface newexif = new ExifInterface(directory + "/" + fileName + activity.mField.getPhotoFileExt());
                                Utilities.copyExif(newexif, oldexif, true);
                                newexif.saveAttributes();
                            }
                        }
                        catch (IOException e) {
                            Utilities.logException(e);
                            Utilities.logError(TAG, e.getMessage() + " on file: " + fileName + activity.mField.getPhotoFileExt());
                        }
                    }
                }
                else {
                    try {
                        // A gallery image always gets the source metadata copied onto the new
                        // non-PNG file.
                        if (PICK_FROM_FILE == requestcode) {
                            if (!".png".equalsIgnoreCase(activity.mField.getPhotoFileExt())) {
                                ExifInterface newexif = new ExifInterface(directory + "/" + newFileNameExt);
                                Utilities.copyExif(newexif, oldexif, false);
                                newexif.saveAttributes();
                            }
                        }
                    }
                    catch (IOException e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, e.getMessage() + " on file: " + newFileNameExt);
                    }
                }

                // Recreated if absent so the add below always has a list to append to.
                if (activity.mCapturedFileNames == null) {
                    activity.mCapturedFileNames = new ArrayList<String>();
                }

                activity.mCapturedFileNames.add(newFileNameExt);

                // Only camera output is deleted after processing, because it is a temporary file;
                // gallery originals belong to the user.
                if (PICK_FROM_CAMERA == requestcode) {
                    Utilities.deleteFile(path);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isComplete) {
            // If the activity is gone or the task returned false, nothing is delivered and the
            // activity is not finished here.
            final PhotoMultiCaptureActivity activity = photoMultiCaptureActivity.get();

            if(!(photoMultiCaptureActivity.get() == null || photoMultiCaptureActivity.get().isFinishing())) {
                this.progressDialog.hideProgress();
            }

            if (activity != null && activity.mCapturedFileNames != null && isComplete) {
                // The list is copied into an array because the result extra is a String[].
                String[] fileArray = new String[photoMultiCaptureActivity.get().mCapturedFileNames.size()];
                for(int i=0; i < fileArray.length; i ++) {
                    fileArray[i] = photoMultiCaptureActivity.get().mCapturedFileNames.get(i);
                }

                // The activity's own launching intent is reused as the result, so its incoming
                // extras go back too, with "fieldKey" set to mFieldKey. The result code is
                // FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, not RESULT_OK.
                photoMultiCaptureActivity.get().getIntent().putExtra("photos", fileArray);
                photoMultiCaptureActivity.get().getIntent().putExtra("nolocation", nolocation);
                photoMultiCaptureActivity.get().getIntent().putExtra("fieldKey",photoMultiCaptureActivity.get().mFieldKey);
                photoMultiCaptureActivity.get().setResult(Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, photoMultiCaptureActivity.get().getIntent());
                photoMultiCaptureActivity.get().finish();
            }
        }
    }
    // endregion Inner Classes
}
