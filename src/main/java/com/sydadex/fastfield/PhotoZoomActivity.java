package com.sydadex.fastfield;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Shows one photo of the current form enlarged; pinch to zoom, drag to pan. The "imageUrl" extra
 * is the photo's file name in the form's media directory.
 */
public class PhotoZoomActivity extends AppCompatActivity {
    private static final String TAG = "PhotoZoomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_zoom);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo");
        }

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            finish();
            return;
        }

        String imageUrl = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUrl = extras.getString("imageUrl");
        }

        // Read-only forms may open the zoom for a field without a photo: the screen stays empty.
        if (imageUrl != null) {
            Bitmap bitmap = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), imageUrl);
            if (bitmap == null) {
                Utilities.logInfo(TAG, "Photo not found: " + imageUrl);
            }
            ((ImageView) findViewById(R.id.zoomImage)).setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
