/*
 * Turns the result of a camera or picker request into a saved image for a form field, off the main
 * thread. doInBackground picks the source by request code, decodes a bitmap and passes it to
 * processExifAndSaveImage. That method rotates the bitmap per EXIF orientation, can stamp the date
 * or an overlay field's value, saves it to the current form's media directory, writes EXIF or GPS
 * data and also saves a PNG copy. onPostExecute warns when a required location could not be
 * embedded and passes the saved file name to the listener. The shared progress dialog is shown and
 * hidden around the work.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageResultProcessingTask extends AsyncTask<Object, String, Boolean> {

    private static final String TAG = "ImageResultProcessingTask";
    /**
     * Held weakly so a finished activity can be collected; the background steps still dereference
     * it for the content resolver and the context.
     */
    private final WeakReference<Activity> photoCaptureActivity;
    private final String captureFileNameNoExt;
    private final Field field;
    private ImageResultProcessingListener resultListener;
    private SharedProgressDialog progressDialog;
    /**
     * Set in the background when geotagging fails, and read in onPostExecute to show the warning.
     */
    private boolean noLocation = false;
    /**
     * These codes must match the ones the caller used to start the camera or picker; any code
     * other than 2 or 3 is handled as a camera capture.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    ImageResultProcessingTask(Activity activity, String captureFileNameNoExt, Field field, SharedProgressDialog progressDialog, ImageResultProcessingListener resultListener) {
        this.photoCaptureActivity = new WeakReference<>(activity);
        this.captureFileNameNoExt = captureFileNameNoExt;
        this.field = field;
        this.progressDialog = progressDialog;
        this.resultListener = resultListener;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressDialog.updateProgressMessage(values[0]);
    }

    @Override
    protected void onCancelled() {
        if (photoCaptureActivity.get() != null && !photoCaptureActivity.get().isFinishing())
            progressDialog.hideProgress();
    }

    @Override
    protected void onPreExecute() {
        progressDialog.showProgress(photoCaptureActivity.get(),"Processing Image...");
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        // Parameters by position: request code, result code, then the returned Intent.
        int requestCode = (Integer) params[0];
        int resultCode = (Integer) params[1];
        Intent data = (Intent) params[2];

        // A cancelled or failed capture returns false, so onPostExecute skips the listener and
        // only hides the dialog.
        if (resultCode != Activity.RESULT_OK) {
            Utilities.logInfo(TAG, "Invalid result from capture");

            return false;
        }

        // Load the bitmap according to where the image came from
        Bitmap bmp = null;
        String imagePath = null;
        if(requestCode == PICK_FROM_FILE) {
            // Picked photo from standard device photo picker

            Uri selectedImage = data.getData();
            Cursor cursor = null;
            try {
                // Queries the MediaStore DATA column for a file path for the picked content URI;
                // if the query throws or returns no cursor, the URI's own path is tried next.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                if (null != selectedImage) {
                    cursor = photoCaptureActivity.get().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                }

                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                }

            } catch (Exception e) {
                Utilities.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Fallback used when the query gave no path, for example a file URI whose path can be
            // used directly.
            if(imagePath == null) {
                imagePath = selectedImage != null ? selectedImage.getPath() : null;
            }

            if(imagePath != null) {
                bmp = Utilities.decodeBitmapFromPath(imagePath);
            }

            if (null != bmp) {
                processExifAndSaveImage(bmp,imagePath,requestCode);
            } else {
                Utilities.logInfo(TAG, "Bitmap null image picker");
                return false;
            }

        } else if(requestCode == PICK_FROM_FILE_KITKAT) {
            // Selected a photo from the generic file picker

            Uri selectedImage = data.getData();
            try {
                // Any exception while resolving the path or decoding leaves bmp null, which
                // becomes a false result below.
                imagePath = Utilities.getImagePathFromPickerResult(photoCaptureActivity.get(), selectedImage);
                bmp = Utilities.decodeBitmapFromPath(imagePath);
            } catch (Exception e) {
                Utilities.logException(e);
            }

            if (null != bmp) {
                processExifAndSaveImage(bmp, imagePath, requestCode);
            } else {
                Utilities.logInfo(TAG, "Bitmap null image picker");
                return false;
            }

        } else {
            // Take photo from camera

            File cameraFile;
            // The capture location depends on the storage setting: the form media directory when
            // external memory is used, the temp cache otherwise. The name is captureFileNameNoExt
            // plus the field's extension; for example, "IMG1" and ".jpg" give "IMG1.jpg".
            if (GlobalState.getInstance().isUseExternalMemory()) {

                cameraFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameNoExt + field.getPhotoFileExt());
            } else {

                cameraFile = new File(Utilities.tempCacheDirectory(), captureFileNameNoExt + field.getPhotoFileExt());
            }

            bmp = Utilities.decodeBitmapFromPath(cameraFile.toString());

            if (null != bmp) {
                processExifAndSaveImage(bmp,cameraFile.toString(),requestCode);

                // Only the temp-cache original is deleted; with external memory the capture file
                // sits at the same path the saved image is later reopened from, so it is kept.
                if (!GlobalState.getInstance().isUseExternalMemory()) {
                    cameraFile.delete();
                }

            } else {
                Utilities.logInfo(TAG, "Bitmap null image camera");
                return false;
            }
        }

        return true;
    }

    private void processExifAndSaveImage(Bitmap bmp,String imagePath,int requestCode) {

        // origExif stays null if the source cannot be read, and the later EXIF copy steps then do
        // nothing.
        ExifInterface origExif = null;
        int imageRotation = 0;
        try {
            origExif = new ExifInterface(imagePath);
            // Orientation defaults to 1 (normal) when the tag is absent; any value above 1 is
            // passed to getRotatedBitmapImage.
            imageRotation = origExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

        } catch (IOException e) {
            Utilities.logException(e);
        }

        if(imageRotation > 1) {
            Utilities.logInfo("ExifInterface", "Rotation needed: image rotation = " + imageRotation);
            bmp = Utilities.getRotatedBitmapImage(bmp, imageRotation);
        }

        // Both the saved image and the PNG copy go to the current form's media directory.
        String dstPath = GlobalState.getInstance().currentForm.mediaDirectory();

        // If this field has other field to embed with it, embed it first before saving
        if (field != null && field.getTimestampPhotoEnabled()) {
            // The timestamp is drawn first, so when both options are on, the overlay is painted
            // over the stamped bitmap.
            bmp = Utilities.addDateTimeStampToImage(bmp, "MMM dd, yyyy h:mm:ss a", photoCaptureActivity.get());
        }

        if (field != null && field.getPhotoOverlayFieldKey() != null) {

            Field overlayField = null;

            // The overlay field is looked up in the subform when the field has a parent key and in
            // the main form otherwise; a null result is passed on unchanged.
            if (field.getParentFieldKey() != null) { // Get the overlay field in sub form
                overlayField = GlobalState.getInstance().currentForm.getSubFormField(field.getParentFieldKey(), field.getPhotoOverlayFieldKey());
            } else { // Get the overlay field in the form
                overlayField = GlobalState.getInstance().currentForm.getField(field.getPhotoOverlayFieldKey());
            }

            bmp = Utilities.addFieldValueToImage(bmp, overlayField, photoCaptureActivity.get());
        }

        // Saves the image as captureFileNameNoExt plus the field's extension, limited by
        // IMAGE_PROCESSING_MAX_FINAL_SIZE; the EXIF steps below reopen this same file by that
        // path.
        Utilities.saveImage(bmp, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, captureFileNameNoExt, dstPath, field.getPhotoFileExt());

        // If location is required and GPS location cannot be read from photo, attempt to load device location and inject gps into jpg file
        if (PICK_FROM_CAMERA == requestCode && field.getGpsRequired() && Utilities.permissionLocation(photoCaptureActivity.get().getApplicationContext())) {
            // When the source EXIF already carries a location, it is copied onto the saved file
            // with the last copyExif argument set to false.
            if (origExif != null && !Utilities.exifIsMissingLocation(origExif)) { // If exif location exists in original photo then embed that gps to the file

                ExifInterface orientedExif = null;

                try {
                    // PNG output gets no EXIF write in any branch.
                    if (!".png".equalsIgnoreCase(field.getPhotoFileExt())) {
                        // New Exif data from rotated file
                        orientedExif = new ExifInterface(dstPath + "/" + captureFileNameNoExt + field.getPhotoFileExt());

                        Utilities.copyExif(orientedExif, origExif, false);

                        orientedExif.saveAttributes();
                    }

                } catch (IOException e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, e.getMessage() + " on file: " + captureFileNameNoExt + field.getPhotoFileExt());
                }
            } else {
                // Else (there is no location in the photo exif), read coordinates from device and embed them to the new photo file unless it is a png file

                if (!".png".equalsIgnoreCase(field.getPhotoFileExt())) {
                    // A false result means the device location could not be embedded, which sets
                    // noLocation for the warning. PNG targets never reach this point, so they
                    // never trigger the warning.
                    boolean markImageOK = Utilities.MarkGeoTagImage(dstPath + "/" + captureFileNameNoExt + field.getPhotoFileExt(), photoCaptureActivity.get().getApplicationContext(), origExif);
                    if (!markImageOK) {
                        noLocation = true;
                    }
                }
            }
        } else {
            // Non-camera picks, and camera shots without a GPS requirement or location permission,
            // still get the source EXIF copied; the last copyExif argument is true only for camera
            // captures.
            try {

                if (origExif != null && !".png".equalsIgnoreCase(field.getPhotoFileExt())) {

                    ExifInterface orientedExif = null;

                    // New Exif data from rotated file
                    orientedExif = new ExifInterface(dstPath + "/" + captureFileNameNoExt + field.getPhotoFileExt());
                    Utilities.copyExif(orientedExif, origExif, PICK_FROM_CAMERA == requestCode);

                    // Save Exif to image
                    orientedExif.saveAttributes();
                }
            } catch (IOException e) {
                Utilities.logException(e);
                Utilities.logError(TAG, e.getMessage() + " on file : " + captureFileNameNoExt + field.getPhotoFileExt());
            }
        }

        // Also save a png copy
        Utilities.saveImagePNG(bmp, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, "capture_"+captureFileNameNoExt, dstPath);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Return the image path for storing
        if (result) {
            Activity activity = photoCaptureActivity.get();
            // The warning needs an activity that is neither finishing nor destroyed, since a
            // dialog cannot be shown on one that is gone.
            if(noLocation && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                new AlertDialog.Builder(activity)
                        .setTitle("No Location Service")
                        .setMessage("The Location Service is either unavailable or disabled on your device. " +
                                "This form field is requesting that Latitude/Longitude be embedded in the photo, " +
                                "however without the Location Service working this is not possible. The photo " +
                                "will be saved without GPS coordinates.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

            // The listener gets only the file name, for example "IMG1.jpg", without the directory,
            // and it is called whether or not the activity is still alive.
            resultListener.onImageResultProcessingTaskDone(captureFileNameNoExt + field.getPhotoFileExt());
        }

        // The dialog is hidden for both outcomes, but only while the activity is still alive.
        if ((photoCaptureActivity.get() != null) && !photoCaptureActivity.get().isFinishing())
            progressDialog.hideProgress();
    }
}
