/*
 * Displays a fixed picture configured on a form field and, in an editable form, lets the user open
 * it for annotation or zooming. setDisplayValue first looks for the field's value in the form's
 * media directory. Failing that, it calls loadRemoteImage, which uses an inline-photo cache and,
 * when the file is not cached and the device is online, starts an AsyncTask that fetches the file
 * through GatekeeperApiClient. Once the cached file exists, loadImage copies it into the media
 * directory under a new unique name, stores that name as the field value and shows it. These steps
 * share the field value, the current form in GlobalState and the cache directory.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.DrawingActivity;
import com.sydadex.fastfield.PhotoZoomActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoStatic extends LinearLayout implements  FieldRuleListener, FieldRefreshListener {

    private Context mContext;
    private Field mField;
    private ImageView mPhotoView;
    private TextView mName;
    private String mParentFieldKey;

    /**
     * Leaves the layout uninflated and mField null; only the three-argument constructor prepares
     * the view for render.
     */
    public PhotoStatic(Context context) {
        super(context);
    }

    public PhotoStatic(Context context, Field field, String parentFieldKey) {

        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;

        initialize();

        render(mField);

    }

    private void initialize() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_static, this);

        mName = findViewById(R.id.name);
        mPhotoView = findViewById(R.id.photoStatic);
        mPhotoView.setFocusable(true);
        mPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps do nothing while the field is disabled. In a read-only form the zoom screen
                // opens even when the value is empty, in which case no imageUrl is put in the
                // extras.
                if (mField.getEnabled()) {

                    if (GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly()) {

                        Bundle bundle = new Bundle();
                        if (mField.getValue() instanceof String) {
                            bundle.putString("imageUrl", (String) mField.getValue());
                        } else if (mField.getValue() instanceof ArrayList<?>) {
                            bundle.putString("imageUrl", (String) ((ArrayList<?>) mField.getValue()).get(0));
                        }

                        Intent i = new Intent(mContext, PhotoZoomActivity.class);
                        i.putExtras(bundle);
                        mContext.startActivity(i);

                    } else {

                        if (!Utilities.stringIsBlank(mField.getValue())) {

                            // This branch casts the value straight to String, so it needs a String
                            // rather than a list. Annotation-enabled fields open the drawing
                            // screen for photo index 0, flagged as inline and given the media
                            // directory. Its result returns to the host Activity under
                            // FIELD_PHOTOEDITOR_REQUEST_CODE, which is also placed in the extras.
                            // Other fields only open the zoom screen.
                            if (mField.getAllowAnnotation()) {

                                Bundle bundle = new Bundle();
                                bundle.putString("fieldKey", mField.getFieldKey());
                                bundle.putString("parentFieldKey", mParentFieldKey);
                                bundle.putString("photoQuality", mField.getPhotoQuality());
                                bundle.putString("photoFileExt", mField.getPhotoFileExt());
                                bundle.putInt("position", 0);
                                bundle.putString("photo", (String) mField.getValue());
                                bundle.putInt("requestCode", Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);
                                bundle.putBoolean("allowAnnotation", true);
                                bundle.putBoolean("inlinePhoto", true);
                                bundle.putString("mediaDirectory", GlobalState.getInstance().currentForm.mediaDirectory());

                                Intent i = new Intent(mContext, DrawingActivity.class);
                                i.putExtras(bundle);

                                ((Activity) mContext).startActivityForResult(i, Constants.FIELD_PHOTOEDITOR_REQUEST_CODE);

                            } else {

                                Bundle bundle = new Bundle();
                                bundle.putString("imageUrl", (String) mField.getValue());

                                Intent i = new Intent(mContext, PhotoZoomActivity.class);
                                i.putExtras(bundle);
                                mContext.startActivity(i);

                            }

                        }
                    }
                }

            }
        });

    }

    /**
     * Same flow as the other photo fields, except that only the label takes the font colour.
     * Color.parseColor throws IllegalArgumentException on an unrecognised colour string.
     */
    @Override
    public void render(Field field) {

        mField = field;

        String name = mField.getFieldName();
        if (name.length() > 0) {
            mName.setText(name);
        }

        setDisplayValue();

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    /**
     * Does nothing; the value here is set only by the copy steps below.
     */
    @Override
    public void clearValue() {
    }

    /**
     * Requires a current form in GlobalState. When a stored value's file is missing, the download
     * path is tried only while online. With no value at all, the default value is passed to
     * loadRemoteImage directly, and that method checks connectivity itself before downloading.
     */
    private void setDisplayValue() {

        if (!Utilities.stringIsBlank(mField.getValue())) {
            Bitmap photo = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), (String) mField.getValue(), true);
            if (photo != null) {
                mPhotoView.setImageBitmap(photo);
            } else {
                if (Utilities.isConnectivity()) {
                    loadRemoteImage((String) mField.getValue());
                } else {
                    mPhotoView.setImageResource(R.drawable.form_photo);
                    mPhotoView.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
                }
            }
        } else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            loadRemoteImage(mField.getDefaultValue());
        } else {
            mPhotoView.setImageResource(R.drawable.form_photo);
            mPhotoView.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        }
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    /**
     * A static nested task that holds the view through a WeakReference, so a running download does
     * not keep the view alive. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread. It always fetches the field's default value, whatever
     * name loadRemoteImage was given.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<PhotoStatic> photoStatic;
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private final Field field;
        private String mediaPath = "";

        AmazonDownloadFileTask(Field field, PhotoStatic ps) {
            super();
            this.field = field;
            this.photoStatic = new WeakReference<>(ps);
        }

        @Override
        protected void onCancelled() {
            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // Uses the weak reference without a null check; this works because loadRemoteImage
            // starts the task while it holds the view.
            progressDialog.showProgress(photoStatic.get().mContext, "Downloading static photo for " + field.getFieldName());
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // params[0] is the cache directory passed to execute.
            mediaPath = (String) params[0];
            String jsonResponse = "";
            // Get the download url of the requested file from amazon
            try {
                // The first call's response is handed to the second, which downloads into
                // mediaPath under the default value's name. A failure in the first call is only
                // logged, so the second still runs with an empty response. The method returns true
                // in every case, and onPostExecute ignores that result.
                jsonResponse = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(field.getDefaultValue());
            } catch (GatekeeperException ge) {
                Utilities.logException(ge);
                Utilities.logError("AmazonDownloadFileTask - PhotoStatic:setDisplayValue() - mediaAmazonDownloadUrl", ge.getMessage());
            }

            // Download the file from Amazon with the given url
            try {
                GatekeeperApiClient.getInstance().mediaDownloadFile(jsonResponse, mediaPath, field.getDefaultValue());
            } catch (GatekeeperException ge) {
                Utilities.logException(ge);
                Utilities.logError("AmazonDownloadFileTask - PhotoStatic:setDisplayValue() - mediaDownloadFile ", ge.getMessage());
            }


            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On a successful copy into mediaStorageDirectory/<submissionId>, the field value
            // becomes the default value. A failed copy is only logged and loadImage still runs,
            // which copies the cached file again under a unique name and overwrites that value.
            progressDialog.hideProgress();
            // Then copy file from cache to media directory
            if (!Utilities.stringIsBlank(mediaPath)) {
                File from = new File(mediaPath, field.getDefaultValue());
                File to = new File(Utilities.mediaStorageDirectory() + "/" + GlobalState.getInstance().currentForm.getSubmissionId(), field.getDefaultValue());

                try {
                    Utilities.copyFile(from, to);
                    field.setValue(field.getDefaultValue());
                } catch (Exception e) {
                    Utilities.logError("AmazonDownloadFileTask", e.getMessage());
                }

                // If the view was collected during the download, the field is still updated above
                // but nothing is displayed.
                if (photoStatic.get() != null) {
                    photoStatic.get().loadImage(mediaPath);
                }
            }
        }
    }


    /**
     * When the file is neither cached nor reachable offline, nothing happens and the current image
     * stays. Exceptions from every step are logged rather than thrown.
     */
    private void loadRemoteImage(String currentImageName) {

        try {
            // Define where the file will be cached
            String cachedAssetDirectory = Utilities.inlinePhotosCacheStorageDirectory();
            // Check to see if it exists
            if (!Utilities.fileExists(cachedAssetDirectory, currentImageName)) {
                // Download the image from Amazon if we have connectivity
                if (Utilities.isConnectivity()) {

                    // Runs asynchronously: this method returns before the image appears, and
                    // onPostExecute then performs the same copy-and-load steps as the cached
                    // branch.
                    AmazonDownloadFileTask amazonDownloadFileTask = new AmazonDownloadFileTask(mField, this);
                    amazonDownloadFileTask.execute(cachedAssetDirectory);

                }
            } else {
                // Move from cache to media directory
                File from = new File(cachedAssetDirectory, mField.getDefaultValue());
                File to = new File(Utilities.mediaStorageDirectory() + "/" + GlobalState.getInstance().currentForm.getSubmissionId(), currentImageName);

                try {
                    Utilities.copyFile(from, to);
                    mField.setValue(currentImageName);
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError("PhotoStatic:setDisplayValue() - copy file", e.getMessage());
                }

                // loadImage reads the cached default-value file, so the picture shown comes from
                // the cache rather than from the copy just made.
                loadImage(cachedAssetDirectory);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("PhotoStatic:setDisplayValue()", e.getMessage());
        }

    }

    /**
     * Each call that finds the cached file copies it into the form's media directory under a fresh
     * identifier and makes that name the field value. The extension is .jpg when the photo quality
     * contains jpg in any case, and .png otherwise; the bytes are copied unchanged. A null photo
     * quality ends in the catch block and is logged.
     */
    private void loadImage(String cachedAssetDirectory) {

        try {
            File currentImage = new File(cachedAssetDirectory, mField.getDefaultValue());
            if (currentImage.exists()) {

                String fn = Utilities.createUniqueIdentifier();
                String ext = ".png";
                if (mField.getPhotoQuality().toLowerCase().contains("jpg")) {
                    ext = ".jpg";
                }

                File copyTo = new File(GlobalState.getInstance().currentForm.mediaDirectory(), fn + ext);
                // An empty target file is created first if absent, and the result of createNewFile
                // is ignored.
                if (!copyTo.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    copyTo.createNewFile();
                }
                Utilities.copyFile(currentImage, copyTo);
                mField.setValue(fn + ext);
                Bitmap photo = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), (String) mField.getValue(), true);
                if (photo != null) {
                    mPhotoView.setImageBitmap(photo);
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("PhotoStatic:loadImage()", e.getMessage());
        }

    }

    /**
     * Toggles only the label; taps on the photo are gated by mField.getEnabled() in the click
     * handler instead. A null argument throws on unboxing.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mName.setEnabled(enabled);
    }

}
