/*
 * Lets the user record or pick a video for one form field, then stores the video and two JPEG
 * frames of it in the current form's media directory and reports the stored name through
 * GlobalState. onCreate resolves the field from the "fieldKey" extra, and the optional
 * "parentFieldKey" extra, against GlobalState's current form. It then either previews the existing
 * value or opens a source choice through showPickerOptions. The camera or gallery result returns
 * in onActivityResult, which hands it to PerformVideoResultTask to copy files and extract frames
 * off the UI thread; on success the task sets pendingFieldKey and pendingFieldValue and finishes
 * the activity. mCaptureFileName links the launch step to the result step and is kept across
 * recreation through the saved instance state. Deleting instead returns the key with a null value
 * as the activity result.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoCaptureViewActivity extends AppCompatActivity {

    private static final String TAG = "VideoCaptureViewActivit";

    /**
     * Request codes passed through to the task, which treats PICK_FROM_CAMERA as a recording and
     * any other code as a gallery or content pick.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;
    /**
     * Labels shown in the source dialog and matched back case-insensitively from the tapped entry.
     */
    public static final String CAMERA = "CAMERA";
    public static final String VIDEO_LIBRARY = "VIDEO LIBRARY";

    /**
     * Filled only when both sources are enabled; the dialog's item index is mapped back through
     * this list.
     */
    List< String> pickerItems = null;

    private Field mField;
    private String mFieldKey;

    private ImageButton mImageCaptured;
    /**
     * Chosen before a picker is launched and read again by the result handler, so it must survive
     * activity recreation.
     */
    private String mCaptureFileName = null;

    private TextView mTextCaptured;

    /**
     * Picks a unique ".mp4" name, points the camera app at a file of that name and starts
     * recording. The directory chosen here must match the one doInBackground checks, or the
     * recorded file is not found.
     */
    private void pickFromCamera() {

        mCaptureFileName = Utilities.createUniqueIdentifier() + ".mp4";

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The field's max length is passed as the duration limit, which MediaStore reads in
        // seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mField.getMaxLength());
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // 500 * 1024 * 1024 = 524,288,000 bytes; the long literal keeps the product in long
        // arithmetic.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 500L * 1024 * 1024);

        File f;
        if (GlobalState.getInstance().isUseExternalMemory()) {
            f = new File(GlobalState.getInstance().currentForm.mediaDirectory(), mCaptureFileName);
        }
        else {
            f = new File(Utilities.tempCacheDirectory(), mCaptureFileName);
        }

        Uri mImageCaptureUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mImageCaptureUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
        } else {
            mImageCaptureUri = Uri.fromFile(f);
        }

        Utilities.setUriForPackages(getApplicationContext(), intent, mImageCaptureUri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * The name set here has no extension. Below KitKat a chooser over ACTION_GET_CONTENT, limited
     * to local openable videos, is shown; otherwise ACTION_PICK runs on the external video store.
     * Both request codes end in the task's gallery branch.
     */
    private void pickFromLibrary() {

        mCaptureFileName = Utilities.createUniqueIdentifier();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Handle getting the video from the ACTION_GET_CONTENT intent
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        }
        else {
            // Handle getting the video from the video gallery
            Intent intent = new Intent();
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, PICK_FROM_FILE_KITKAT);
        }
    }

    /**
     * The field value is a file name relative to the current form's media directory.
     */
    private void playVideo() {
        Bundle videoBundle = new Bundle();

        String videoPath = GlobalState.getInstance().currentForm.mediaDirectory() + "/" + mField.getValue().toString();

        videoBundle.putString("videoPath", videoPath);

        Intent intent = new Intent(this, VideoViewerActivity.class);
        intent.putExtras(videoBundle);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the activity open and unchanged, and no task runs.
        if (resultCode != RESULT_OK) {
            Utilities.logInfo("VideoCaptureViewActivity", "Invalid result from capture");
            return;
        }

        // The name chosen at launch is passed by value. The params order (requestCode, resultCode,
        // data) matters, since doInBackground reads index 0 and index 2.
        new PerformVideoResultTask(this, mCaptureFileName, mField).execute(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putString("captureFileName", mCaptureFileName);
    }

    /**
     * Hands the result to the caller through GlobalState rather than a result intent; called from
     * the background task once the files are in place.
     */
    private void savePhotoValue() {
        GlobalState.getInstance().pendingFieldKey = mFieldKey;
        GlobalState.getInstance().pendingFieldValue = mCaptureFileName;
    }

    /**
     * On DELETE returns RESULT_OK with "fieldKey" and a null "fieldValue", then finishes; no file
     * is removed here. CANCEL just closes the dialog.
     */
    private void deletePhoto() {

        Utilities.logInfo("PhotoCaptureViewActivity", "deletePhoto");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Video Delete");
        alertBuilder.setMessage("Are you sure you want to delete the selected video?");
        alertBuilder.setNegativeButton("CANCEL", null);
        alertBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.putExtra("fieldValue", (String) null);

                VideoCaptureViewActivity.this.setResult(RESULT_OK, intent);

                VideoCaptureViewActivity.this.finish();
            }
        });
        alertBuilder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture_view);

        // A restored name means a picker was already launched before recreation.
        if (savedInstanceState != null) {
            mCaptureFileName = savedInstanceState.getString("captureFileName");
        }

        Bundle intentBundle = getIntent().getExtras();
        // Without extras or a current form, mField stays null, which the check below handles.
        if ((intentBundle != null) && (GlobalState.getInstance().currentForm != null)) {
            mFieldKey = intentBundle.getString("fieldKey");
            String parentFieldKey = intentBundle.getString("parentFieldKey");

            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }

        }

        initUIElements();
        // Just in case it was left over...
        SharedProgressDialog.getInstance().hideProgress();

        // With no field to edit, the activity ends with RESULT_GLOBAL_STATE_INVALID so the caller
        // can react.
        if (mField == null) {
            Utilities.logError(TAG, "mField null in onCreate. Forcing logout.");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        if (mField.getValue() == null) {
            mImageCaptured.setVisibility(View.GONE);
            mTextCaptured.setVisibility(View.GONE);
            // A picker opens only on a fresh start; after recreation a result is still pending,
            // and reopening would start a second capture.
            if (mCaptureFileName == null) {
                showPickerOptions();
            }
        } else {
            if (GlobalState.getInstance().currentForm != null) {
                mImageCaptured.setVisibility(View.VISIBLE);
                mTextCaptured.setVisibility(View.VISIBLE);

                // The preview is the frame stored under the field value plus ".jpg" in the media
                // directory.
                Bitmap bitmap = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), mField.getValue().toString() + ".jpg");
                mImageCaptured.setImageBitmap(bitmap);
            }
        }
    }

    private void initUIElements() {

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Video Capture");
        }

        mImageCaptured = findViewById(R.id.imgCaptured);
        mImageCaptured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                playVideo();
            }
        });

        mTextCaptured = findViewById(R.id.txtCaptured);
    }


    private void showPickerOptions() {

        // Both sources enabled shows the dialog; exactly one launches it directly; neither falls
        // back to the camera. CANCEL finishes without a value.
        if(mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()){
            pickerItems = new ArrayList< String>();
            pickerItems.add(CAMERA);
            pickerItems.add(VIDEO_LIBRARY);

            CharSequence[] items = pickerItems.toArray(
                    new CharSequence[0]);


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a Video Source");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String which = pickerItems.get(item);
                    if ( CAMERA.equalsIgnoreCase(which) ){
                        pickFromCamera();
                    } else if ( VIDEO_LIBRARY.equalsIgnoreCase(which) ){
                        pickFromLibrary();
                    }
                }
            });
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }else if(mField.getCameraEnabled()){
            pickFromCamera();
        }else if(mField.getPhotoLibraryEnabled()){
            pickFromLibrary();
        }else{
            pickFromCamera();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes at once; the source and delete items start their action and then fall
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.photo_library:
                pickFromLibrary();
                break;

            case R.id.photo_camera:
                pickFromCamera();
                break;

            case R.id.photo_delete:
                deletePhoto();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Delete is hidden when the field is empty or the form is read-only.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show or hide a delete option based on field value.
        // Hide the delete option if there is no field value or the form is readonly.
        if ((mField.getValue() == null) || (GlobalState.getInstance().currentForm.getReadonly())) {
            menu.findItem(R.id.photo_delete).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_capture_view, menu);

        // The source items are both hidden and disabled to match the field's camera and library
        // flags.
        if( !mField.getCameraEnabled() ){
            MenuItem camera = menu.findItem(R.id.photo_camera);
            camera.setVisible(false);
            camera.setEnabled(false);
        }

        if( !mField.getPhotoLibraryEnabled() ){
            MenuItem camera = menu.findItem(R.id.photo_library);
            camera.setVisible(false);
            camera.setEnabled(false);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the shared progress dialog from staying on screen once this activity is stopped;
        // onCreate clears it as well.
        SharedProgressDialog.getInstance().hideProgress();
    }

    /**
     * Finishes a capture or pick off the UI thread. The activity and field are held weakly, so a
     * running task does not keep them alive.
     */
    private static class PerformVideoResultTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Shared dialog shown in onPreExecute and hidden in onPostExecute or onCancelled.
         */
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        private final WeakReference<VideoCaptureViewActivity> videoCaptureViewActivity;

        private final String captureFileName;
        private final WeakReference< Field> field;

        PerformVideoResultTask(VideoCaptureViewActivity a, String capturedFileName, Field f) {
            this.videoCaptureViewActivity = new WeakReference< >(a);
            this.captureFileName = capturedFileName;
            this.field = new WeakReference< >(f);
        }

        @Override
        protected void onCancelled() {
            if(videoCaptureViewActivity.get() != null  && !videoCaptureViewActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(videoCaptureViewActivity.get(), "Processing Video...");
        }

        /**
         * Returns true only when the video and its frames are in the media directory and the
         * pending values are set. The camera branch looks in the same directory pickFromCamera
         * chose; a missing file or a frame that cannot be extracted gives false.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            String videoPath = null;

            int requestCode = (Integer) params[0];

            Intent intent = (Intent) params[2];
            VideoCaptureViewActivity activity = videoCaptureViewActivity.get();
            if (activity == null) {
                return false;
            }

            if (requestCode == PICK_FROM_CAMERA) {
                File f;
                if (GlobalState.getInstance().isUseExternalMemory()) {
                    f = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileName);
                }
                else {
                    f = new File(Utilities.tempCacheDirectory(), captureFileName);
                }

                if (f.exists()) {
                    Utilities.logInfo("VideoCapture", "we have a valid file");
                    videoPath = f.toString();
                }
                if (videoPath != null) {
                    // Null when the platform cannot decode a frame, which ends the task with
                    // false.
                    Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

                    if (myBitmap == null) {
                        return false;
                    }
                    // Two JPEGs from the same frame: one with size 600 at quality 80 under the
                    // capture name, and one at IMAGE_THUMBNAIL_SAVE_SIZE and quality 100 with a
                    // "thumb_" prefix.
                    Utilities.saveImageJPEG(myBitmap, 600, captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                    Utilities.saveImageJPEG(myBitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                    if (!GlobalState.getInstance().isUseExternalMemory()) {
                        // We were using an internal temp dir, so we need to not only save the thumbnails (above) but we also need to move the actual
                        // video itself to the proper media directory.  Then, delete it from the temp dir.
                        try {
                            Utilities.copyFile(f, new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileName));
                            // The temp copy is removed only once the copy into the media
                            // directory succeeded.
                            f.delete();
                        }
                        catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError("VideoCaptureViewActivity", "PerformVideoResultTask:doInBackground, exception: " + e.getMessage());
                            return false;
                        }
                    }

                    // The value is recorded only after every file is in place, so a failed copy
                    // leaves no pending value.
                    activity.savePhotoValue();

                    return true;
                }
            } else {
                // Resolves the picked URI to a file path through the DATA column. A query failure
                // is logged and leaves videoPath null, so the branch ends with false.
                Uri uriVideo = intent.getData();
                Cursor cursor = null;
                String[] projVideo = {MediaStore.Video.Media.DATA};
                try {
                    if (uriVideo != null) {
                        cursor = activity.getContentResolver().query(uriVideo, projVideo, null, null, null);

                        if (cursor != null) {
                            // Only the first row is read.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projVideo[0]);
                            videoPath = cursor.getString(columnIndex);
                        }
                    }

                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError("VideoCaptureViewActivity", "PerformVideoResultTask, exception: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (videoPath != null) {
                    File out = new File(videoPath);

                    // The activity takes the source file's name, while the copy, the frames and
                    // the pending value below use captureFileName, the name passed at launch.
                    activity.mCaptureFileName = out.getName();

                    File dest = new File(GlobalState.getInstance().currentForm.mediaDirectory() + "/" + captureFileName);
                    // An earlier file with the same name is replaced.
                    if (dest.exists()) {
                        dest.delete();
                    }

                    try {
                        Utilities.copyFile(out, dest);
                    } catch (IOException err) {
                        Utilities.logException(err);
                        return false;
                    }

                    Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

                    Utilities.saveImageJPEG(myBitmap, 600, captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 80);
                    Utilities.saveImageJPEG(myBitmap, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + captureFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);


                    // The field is read through the weak reference.
                    GlobalState.getInstance().pendingFieldKey = field.get().getFieldKey();
                    GlobalState.getInstance().pendingFieldValue = captureFileName;

                    return true;
                }
            }

            // Reached when the recorded file is missing or the picked URI gives no path.
            return false;
        }

        /**
         * The progress dialog is hidden only while the activity is alive and not finishing; a gone
         * or destroyed activity gets nothing more. Success finishes so the caller reads
         * GlobalState; failure shows an alert whose OK finishes.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if(videoCaptureViewActivity.get() != null  && !videoCaptureViewActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
            if (videoCaptureViewActivity.get() == null || videoCaptureViewActivity.get().isDestroyed()) {
                return;
            }

            if (result) {
                videoCaptureViewActivity.get().finish();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(videoCaptureViewActivity.get());
                adb.setTitle("Invalid Video File");
                adb.setMessage("Error capturing video file.");
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        videoCaptureViewActivity.get().finish();
                    }
                });

                adb.show();
            }
        }
    }

}
