/*
 * Shows the photos of a multi-photo form field as a list and lets the user open, annotate, retake
 * or delete each one. The field is looked up in GlobalState's current form by key, or by parent
 * and key for a sub-form field, and its value, a list of MultiPhoto entries, is held in mValues.
 * Tapping a row starts the drawing or photo view activity for that position. Their results, camera
 * or library retakes, and deletes all come back through onActivityResult, which writes the edited
 * list into the form, starts a background save and rebuilds the list through loadPhotos. mPosition
 * ties each launched child activity to the row its result updates.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.adapters.PhotoMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoMultiListingActivity extends AppCompatActivity implements ImageResultProcessingListener{
    private static final String TAG = "PhotoMultiListingActivi";

    /**
     * Working copy of the field's photo entries; the row index from the ListView is used directly
     * as an index into this list.
     */
    private ArrayList<MultiPhoto> mValues;
    private Field mField;
    private String mFieldKey;
    private ListView mListItems;
    /**
     * Row that the current child activity or retake refers to. It is saved across recreation so a
     * result that arrives after the activity is rebuilt still updates the right entry.
     */
    private int mPosition;
    private String mParentFieldKey;
    private String mComment = "";

    /**
     * Base name generated for a camera or library pick. It is handed to the image-processing task
     * once the pick returns, and is saved in the instance state so it survives recreation while
     * the camera or picker is open.
     */
    private String mCaptureFileNameNoExt;
    /**
     * Name of the file a retake replaces, as reported in a child activity's result extras; that
     * file is deleted only after a new pick succeeds.
     */
    private String mRetakeOldFileNameWithExt;
    private SharedProgressDialog progressDialog;

    /**
     * Request codes for this activity's own camera and library launches, matched in
     * onActivityResult next to the request codes from Constants.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_FILE_KITKAT = 3;

    /**
     * The progress dialog comes from a shared singleton, so every image-processing task this
     * activity starts receives the same instance.
     */
    public PhotoMultiListingActivity() {
        progressDialog = SharedProgressDialog.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_multi_listing);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Multi Listing");
        }

        // Everything below reads fields from the current form. Without a form, the activity
        // reports RESULT_GLOBAL_STATE_INVALID to its caller and closes before any view is wired
        // up.
        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);

            finish();
            return;
        }

        // On first launch the keys come from the intent extras. After recreation the saved bundle
        // is used instead, which also restores the pending capture name, the retake name and the
        // position.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            mFieldKey = savedInstanceState.getString("fieldKey");
            mParentFieldKey = savedInstanceState.getString("parentFieldKey");
            mCaptureFileNameNoExt = savedInstanceState.getString("captureFileNameNoExt");
            mRetakeOldFileNameWithExt = savedInstanceState.getString("retakeOldFileNameWithExt");
            mPosition = savedInstanceState.getInt("position");
            mListItems = findViewById(R.id.listItems);

            // A non-null parent key means the field sits inside a sub-form and must be looked up
            // through that sub-form.
            if (mParentFieldKey != null)
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            else
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        // Precondition: the field value must be an ArrayList of MultiPhoto, because the unchecked
        // cast relies on it.
        if (mField.getValue() != null)
            mValues = (ArrayList<MultiPhoto>) mField.getValue();

        mListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;

                // A read-only form only shows the photo zoomed, started without a result, so
                // nothing in the list can change.
                if (GlobalState.getInstance().currentForm.getReadonly()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("imageUrl", mValues.get(position).getPhoto());

                    Intent i = new Intent(getBaseContext(), PhotoZoomActivity.class);
                    i.putExtras(bundle);
                    startActivity(i);
                } else {
                    // Draw / Photo
                    Bundle bundle = new Bundle();
                    bundle.putString("fieldKey", mField.getFieldKey());
                    bundle.putString("parentFieldKey", mParentFieldKey);
                    bundle.putString("photoQuality", mField.getPhotoQuality());
                    bundle.putString("photoFileExt", mField.getPhotoFileExt());
                    bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
                    bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
                    bundle.putInt("position", position);

                    // The row's current photo and comment travel with the request. The child
                    // returns them, possibly edited, along with the position, and onActivityResult
                    // uses that position to update this entry.
                    MultiPhoto ph = mValues.get(position);

                    bundle.putString("photo", ph.getPhoto());
                    bundle.putString("comment", ph.getComment());

                    bundle.putBoolean("allowAnnotation", mField.getAllowAnnotation());
                    bundle.putBoolean("inlinePhoto", false);

                    Intent i;
                    // When annotation is allowed, the drawing activity edits the photo; otherwise
                    // the plain photo view is used. Each has its own request code, and
                    // onActivityResult handles retake results from both.
                    if (mField.getAllowAnnotation()) {
                        i = new Intent(getBaseContext(), DrawingActivity.class);
                        i.putExtras(bundle);
                        startActivityForResult(i, Constants.REQUEST_DRAWING_ACTIVITY);
                    } else {
                        i = new Intent(getBaseContext(), PhotoCaptureViewActivity.class);
                        i.putExtras(bundle);
                        startActivityForResult(i, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
                    }
                }
            }
        });

        mListItems.setLongClickable(true);
        // A long press asks for confirmation before deletePhoto removes the entry. Returning true
        // consumes the long press, so no item click follows it.
        mListItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoMultiListingActivity.this);
                builder.setTitle("Photo Delete");
                builder.setMessage("Are you sure you want to delete this item?");
                builder.setNegativeButton("CANCEL", null);

                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhoto(position);
                    }
                });
                builder.show();

                return true;
            }
        });

        loadPhotos();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that found the global state invalid returns this code; it is passed on to this
        // activity's caller and this activity closes as well.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        Bundle extras = null;

        if (data != null && data.getExtras() != null)
            extras = data.getExtras();

        // Any result that carries extras refreshes the retake file name, so a later successful
        // pick deletes the photo the child was showing. If the key is absent, this sets the name
        // to null.
        if (extras != null)
            mRetakeOldFileNameWithExt = data.getExtras().getString("retakeOldFileNameWithExt");

        int nStatusCode = resultCode;

        // Saved edit: the returned position, comment and photo overwrite that entry. The whole
        // list is then written back to the form (sub-form or top level, chosen by the parent key),
        // a save runs in the background, and the list is rebuilt.
        if ((requestCode == Constants.REQUEST_DRAWING_ACTIVITY || requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) && (nStatusCode == RESULT_OK)) {
            if (extras != null) {
                mPosition = extras.getInt("position");

                String cm = extras.getString("comment");

                mValues.get(mPosition).setComment(cm);
                mValues.get(mPosition).setPhoto(extras.getString("photo"));
            }

            if (!Utilities.stringIsBlank(mParentFieldKey))
                GlobalState.getInstance().currentForm.setSubFormField(mParentFieldKey, mFieldKey, mValues);
            else
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);

            new SaveFormInstanceTask(this).execute();
            loadPhotos();
        } else if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY && nStatusCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
            pickFromCamera();
        } else if (requestCode == Constants.REQUEST_DRAWING_ACTIVITY && nStatusCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
            pickFromLibrary();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && nStatusCode == Constants.RESULT_RETAKE_PHOTO_CAMERA) {
            pickFromCamera();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && nStatusCode == Constants.RESULT_RETAKE_PHOTO_LIBRARY) {
            pickFromLibrary();
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE && nStatusCode == Constants.RESULT_DELETE_PHOTO) {
            deletePhoto(mPosition);
        } else if (nStatusCode == RESULT_OK && (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE || requestCode == PICK_FROM_FILE_KITKAT)) {
            if (!Utilities.stringIsBlank(mRetakeOldFileNameWithExt)) {
                    Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mRetakeOldFileNameWithExt);
                    mRetakeOldFileNameWithExt = null;
            }

            ImageResultProcessingTask imageResultProcessingTask = new ImageResultProcessingTask(this, mCaptureFileNameNoExt, mField, progressDialog, this);
            imageResultProcessingTask.execute(requestCode, resultCode, data);
        } else {
            Utilities.logInfo("PhotoMultiListingActivity", "onActivityResult no data");
        }
    }

    @Override
    public void onImageResultProcessingTaskDone(String photoFileName) {

        if (!mField.getAllowAnnotation()) {
            mValues.get(mPosition).setPhoto(photoFileName);

            if (!Utilities.stringIsBlank(mParentFieldKey))
                GlobalState.getInstance().currentForm.setSubFormField(mParentFieldKey, mFieldKey, mValues);
            else
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, mValues);

            new SaveFormInstanceTask(this).execute();
            loadPhotos();
        } else {
            // Draw / Photo
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mParentFieldKey);
            bundle.putString("photoQuality", mField.getPhotoQuality());
            bundle.putString("photoFileExt", mField.getPhotoFileExt());
            bundle.putString("photo", photoFileName);
            bundle.putInt("position", mPosition);
            bundle.putInt("requestCode", Constants.REQUEST_DRAWING_ACTIVITY);
            bundle.putBoolean("allowAnnotation", mField.getAllowAnnotation());
            bundle.putBoolean("inlinePhoto", false);
            bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());
            // The row's existing comment is carried over, so a retaken photo keeps the comment it
            // had.
            bundle.putString("comment", mValues.get(mPosition).getComment());

            Intent i = new Intent(this, DrawingActivity.class);
            i.putExtras(bundle);
            startActivityForResult(i, Constants.REQUEST_DRAWING_ACTIVITY);
        }
    }

    /**
     * Removes the entry at position: deletes its file through Utilities, builds a new list without
     * that index, and writes it to the form. When nothing remains, the form value is set to null
     * rather than to an empty list. For example, deleting position 1 of three entries keeps
     * entries 0 and 2.
     */
    private void deletePhoto(final int position) {
        Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, position);

        final ArrayList<MultiPhoto> tmpValues = new ArrayList<MultiPhoto>();

        for (int i = 0; i < mValues.size(); i++) {
            if (position != i)
                tmpValues.add(mValues.get(i));
        }

        if (tmpValues.size() == 0) {
            if (!Utilities.stringIsBlank(mParentFieldKey))
                GlobalState.getInstance().currentForm.setSubFormField(mParentFieldKey, mFieldKey, null);
            else
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, null);
        } else {
            if (!Utilities.stringIsBlank(mParentFieldKey))
                GlobalState.getInstance().currentForm.setSubFormField(mParentFieldKey, mFieldKey, tmpValues);
            else
                GlobalState.getInstance().currentForm.setFieldValue(mFieldKey, tmpValues);
        }

        // The save starts only after the form value has been updated, so the stored instance
        // includes the removal.
        new SaveFormInstanceTask(this).execute();

        // The field key goes back to the caller with FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE as
        // the result code, so the caller can tell which field changed.
        getIntent().putExtra("fieldKey", mFieldKey);
        setResult(Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE, getIntent());

        mValues = tmpValues;

        // With no photos left there is nothing to list, so the activity closes; the caller
        // receives the result set above.
        if (mValues.isEmpty())
            finish();
        else
            loadPhotos();
    }

    /**
     * Builds a fresh adapter over a copy of mValues, so later changes to mValues show only after
     * the next call.
     */
    private void loadPhotos() {
        ArrayList<MultiPhoto> itemsArray = new ArrayList<MultiPhoto>(mValues);
        PhotoMultiAdapter adapter = new PhotoMultiAdapter(this, R.layout.row_photo_multi, itemsArray);

        mListItems.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the camera writing into a new, uniquely named file. The file goes in the form's media
     * directory when external memory is in use, and in the temp cache directory otherwise. Its
     * content URI comes from the app's FileProvider authority (package name plus ".provider") and
     * is passed to Utilities.setUriForPackages together with the intent.
     */
    private void pickFromCamera() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();
        String captureFileNameWithExt = mCaptureFileNameNoExt + mField.getPhotoFileExt();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;

        if (GlobalState.getInstance().isUseExternalMemory()) {
            photoFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), captureFileNameWithExt);
        } else {
            photoFile = new File(Utilities.tempCacheDirectory(), captureFileNameWithExt);
        }

        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
        Utilities.setUriForPackages(getApplicationContext(), intent, imageUri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("captureFileNameWithExt", captureFileNameWithExt);

        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void pickFromLibrary() {
        mCaptureFileNameNoExt = Utilities.createUniqueIdentifier();

        // Below API level 19, a GET_CONTENT chooser limited to local, openable images is used;
        // from level 19 on, the media store image picker is used. Each has its own request code,
        // and that code is forwarded to the processing task.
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fieldKey", mFieldKey);
        outState.putString("parentFieldKey", mParentFieldKey);
        outState.putString("captureFileNameNoExt", mCaptureFileNameNoExt);
        outState.putString("retakeOldFileNameWithExt", mRetakeOldFileNameWithExt);
        outState.putInt("position", mPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the whole current form to the local database with IN_PROGRESS status, off the main
     * thread. The context is held only through a WeakReference, so a pending save does not keep a
     * closed activity alive.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context activity) {
            context = new WeakReference<>(activity);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo("PhotoMultiListingActivity", "SaveFormInstanceTask");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            LibraryUtils libraryUtils = new LibraryUtils(context.get());
            libraryUtils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // doInBackground returns true whenever the save call completes without throwing,
                // so the pending field key and value are cleared after each such save.
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
            }

            Utilities.logInfo("PhotoMultiListingActivity", "Form Instance Saved");
        }
    }
}
