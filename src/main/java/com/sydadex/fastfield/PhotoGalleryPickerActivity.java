/*
 * Shows the device's photos in a grid and returns the chosen file paths to the caller. onCreate
 * reads the "multiple" flag and uses it to set up the shared GalleryAdapter, the grid's tap
 * handler and the DONE button. It then loads the photos at once if storage reading is already
 * granted, or asks for the permission and loads them from onRequestPermissionsResult. Both the
 * single-tap pick and DONE end in returnPhotos, which sets the result and finishes.
 */
package com.sydadex.fastfield;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydadex.fastfield.adapters.CustomGallery;
import com.sydadex.fastfield.adapters.GalleryAdapter;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Grid of the device's photos for a multi-photo field. With "multiple" set, taps toggle a pick
 * and DONE returns them; otherwise the tapped photo returns at once. The full paths go back as
 * the "photos" string array.
 */
public class PhotoGalleryPickerActivity extends AppCompatActivity {
    private static final String TAG = "PhotoGalleryPickerActiv";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it, so
     * any permission answer leads to a load.
     */
    private static final int READ_STORAGE_REQUEST = 1;

    private GalleryAdapter mAdapter;
    /**
     * Read once from the launching intent and false when there are no extras, so single pick is
     * the default. It decides both what a tap does and whether DONE is shown.
     */
    private boolean mMultiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery_picker);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Library");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMultiple = extras.getBoolean("multiple");
        }

        // One adapter serves the grid, the tap and DONE handlers and loadPhotos; it stays empty
        // until loadPhotos adds the rows.
        mAdapter = new GalleryAdapter(getApplicationContext(), ImageLoader.getInstance());
        mAdapter.setMultiplePick(mMultiple);

        GridView grid = findViewById(R.id.gridGallery);
        grid.setFastScrollEnabled(true);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMultiple) {
                    // In multi-pick a tap only toggles the selection kept by the adapter; nothing
                    // is returned until DONE.
                    mAdapter.changeSelection(view, position);
                } else {
                    // Single pick returns the tapped photo's path straight away as a one-element
                    // array.
                    returnPhotos(new String[]{mAdapter.getItem(position).sdcardPath});
                }
            }
        });

        View done = findViewById(R.id.galleryDone);
        // DONE is only useful in multi-pick, since a single-pick tap already returns.
        done.setVisibility(mMultiple ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<CustomGallery> selected = mAdapter.getSelected();
                // Paths are copied in the adapter's selection order; an empty selection gives a
                // zero-length array, which returnPhotos treats as cancelling.
                String[] paths = new String[selected.size()];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = selected.get(i).sdcardPath;
                }
                returnPhotos(paths);
            }
        });

        if (Utilities.permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadPhotos();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the permission the grid stays empty and says so.
        loadPhotos();
    }

    /**
     * Newest photos first, from the device's media store.
     */
    private void loadPhotos() {
        ArrayList<CustomGallery> photos = new ArrayList<CustomGallery>();
        Cursor cursor = null;

        try {
            String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Sorting by _ID descending puts the most recently added rows first, e.g. ids 12, 11,
            // 10.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media._ID + " DESC");

            if (cursor != null) {
                // Only DATA, the file path, is read into each item; _ID is queried alongside it.
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = cursor.getString(dataColumn);
                    photos.add(item);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the grid shows whatever rows were read before it, or the
            // empty message if none were.
            Utilities.logException(e);
            Utilities.logError(TAG, "loadPhotos: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The empty message and the grid are shown in turn, so exactly one of them is visible
        // after a load.
        mAdapter.addAll(photos);
        findViewById(R.id.galleryEmpty).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.gridGallery).setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Picking nothing is the same as cancelling.
     */
    private void returnPhotos(String[] paths) {
        if (paths.length > 0) {
            // The result data is the launching intent itself with "photos" added, so the caller
            // also gets back the extras it sent.
            getIntent().putExtra("photos", paths);
            setResult(RESULT_OK, getIntent());
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setResult, so the caller sees the default RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
