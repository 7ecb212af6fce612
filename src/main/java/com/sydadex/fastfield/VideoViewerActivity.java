/*
 * Plays the video file named by the "videoPath" extra with standard media controls, and closes
 * through the up button.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class VideoViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Video Player");
        }

        VideoView mVideo = findViewById(R.id.videoViewer);
        MediaController mediaControls = new MediaController (this);

        Bundle intentBundle = getIntent().getExtras();
        // Without extras nothing is loaded and the view stays empty.
        if (intentBundle != null) {
            mVideo.setVideoPath(intentBundle.getString("videoPath"));
            mVideo.setMediaController(mediaControls);
            mVideo.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only home is handled, by finishing; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
