/*
 * Records, plays back and deletes one audio clip for a form field, and reports the resulting file
 * name through the pending field key and value in GlobalState. onCreate finds the field, either
 * top-level or inside a subform, from the intent extras, and chooses the file name from the
 * field's value or from a new unique id. setButtonState switches the four buttons between a
 * has-audio state and a no-audio state. recordClicked writes either straight to the form's media
 * directory or to the temp cache directory, depending on isUseExternalMemory; stopClicked then
 * finalises the file, copies it from the cache when needed and publishes its name. The current
 * form's read-only flag is checked on every button update so that, in read-only forms, record and
 * delete stay disabled.
 */
package com.sydadex.fastfield;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class AudioCaptureViewActivity extends AppCompatActivity {

    // MARK: Static Variables
    private static MediaRecorder mediaRecorder;
    /**
     * Both fields are static, so every instance of this activity shares one recorder and one
     * player; whichever instance releases them in stop, delete or onDestroy clears them for all.
     */
    private static MediaPlayer mediaPlayer;

    // MARK: - Member variables

    private boolean isRecording = false;
    /**
     * The enabled flag and the on/off drawable of each button are set separately, so a button can
     * look off while still being enabled.
     */
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton deleteButton;

    /**
     * The field's value, when present, is the bare file name of an earlier clip and picks the
     * starting button state.
     */
    private Field mField;
    
    /**
     * Key written into pendingFieldKey each time a value is published.
     */
    private String mFieldKey;
    /**
     * Bare file name such as "<id>.3gp"; the field value holds this name, not a path.
     */
    private String mAudioFile;
    /**
     * Full path of the clip inside the current form's media directory, used for playback, deletion
     * and direct recording.
     */
    private String mAudioFilePath;

    // =====================================================================================================================
    // MARK: - OnClick listeners -

    private void setFieldGlobalValue(String fieldValue) {
        // stopClicked passes the file name and deleteClicked passes null; onCreate clears both
        // values when the screen opens.
        GlobalState.getInstance().pendingFieldKey = mFieldKey;
        GlobalState.getInstance().pendingFieldValue = fieldValue;
    }

    /**
     * Only the images of play and delete change here; their enabled flags keep whatever
     * setButtonState last set.
     */
    public void playClicked(View view) {

        Utilities.logInfo("AudioCaptureViewActivity", "playClicked");

        stopButton.setEnabled(true);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(drawable);

        drawable = ContextCompat.getDrawable(this, R.drawable.play_button_off);
        playButton.setImageDrawable(drawable);

        drawable = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
        deleteButton.setImageDrawable(drawable);

        try {
            // A player left by an earlier tap, finished or still playing, is released first.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // A fresh player is prepared synchronously from the media-directory path; in cache
            // mode the file reaches that path only after stopClicked copies it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mAudioFilePath);
            mediaPlayer.prepare();

            // On completion the has-audio look is restored by hand rather than through
            // setButtonState, and in editable forms only delete's image changes, not its enabled
            // flag.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                 @Override
                    public void onCompletion(MediaPlayer mp) {
                     stopButton.setEnabled(false);

                     Drawable drawable = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.stop_button_off);
                     stopButton.setImageDrawable(drawable);

                     drawable = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.play_button_on);
                     playButton.setImageDrawable(drawable);

                     if (GlobalState.getInstance().currentForm.getReadonly()) {
                         deleteButton.setEnabled(false);
                         recordButton.setEnabled(false);
                         drawable = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.delete_button_off);
                         deleteButton.setImageDrawable(drawable);
                     } else {
                         drawable = ContextCompat.getDrawable(AudioCaptureViewActivity.this, R.drawable.delete_button_on);
                         deleteButton.setImageDrawable(drawable);
                     }
                 }
            });

            mediaPlayer.start();

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("AudioCaptureViewActivity:playClicked", ex.getMessage());
        }
    }

    public void recordClicked(View view) {

        Utilities.logInfo("AudioCaptureViewActivity", "recordClicked");

        // The flag tells stopClicked that the next stop ends a recording rather than playback.
        isRecording = true;
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.record_button_off);
        recordButton.setImageDrawable(drawable);

        drawable = ContextCompat.getDrawable(this, R.drawable.stop_button_on);
        stopButton.setImageDrawable(drawable);
        stopButton.setEnabled(true);

        recordButton.setEnabled(false);

        try {
            // MediaRecorder needs source, then format, then output file and encoder, all before
            // prepare; 3GP with AMR narrowband matches the ".3gp" extension given in onCreate.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            // Cache mode records under the same file name in the temp cache directory, and
            // stopClicked later copies that file into the media directory.
            if (GlobalState.getInstance().isUseExternalMemory()) {
                mediaRecorder.setOutputFile(mAudioFilePath);
            } else {
                mediaRecorder.setOutputFile(Utilities.tempCacheDirectory() + "/" + mAudioFile);
            }

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("AudioCaptureViewActivity:recordClicked", ex.getMessage());

            // an unprepared recorder must not be started
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }

            setButtonState(false);
        }

        // The recorder is still non-null only when prepare succeeded, so start runs only on a
        // prepared recorder.
        if (mediaRecorder != null) {
            mediaRecorder.start();
        }
    }

    /**
     * One stop handler serves both recording and playback; isRecording chooses the branch.
     */
    public void stopClicked(View view) {
        Utilities.logInfo("AudioCaptureViewActivity", "stopClicked");

        // The has-audio state is applied first, and the read-only check below then disables record
        // and delete on top of it.
        setButtonState(true);
        if (GlobalState.getInstance().currentForm.getReadonly()) {
            deleteButton.setEnabled(false);
            recordButton.setEnabled(false);
        }

        if (isRecording) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.record_button_off);
            recordButton.setImageDrawable(drawable);
            recordButton.setEnabled(false);

            // stop() finalises the file; the recorder is released and cleared so the next
            // recordClicked builds a fresh one. stop() throws when no audio was captured yet, as
            // when stop is tapped right after record.
            boolean captured = true;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException ex) {
                Utilities.logException(ex);
                Utilities.logError("AudioCaptureViewActivity:stopClicked", ex.getMessage());
                captured = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;

            if (!captured) {
                // The empty clip is deleted and the screen goes back to the no-audio state, so
                // recording can be tried again. The field value is left as it was.
                new File(GlobalState.getInstance().isUseExternalMemory() ? mAudioFilePath : Utilities.tempCacheDirectory() + "/" + mAudioFile).delete();
                setButtonState(false);
                return;
            }

            // The cached file is deleted in finally whether or not the copy succeeded, and the
            // value below is published in either case.
            if (!GlobalState.getInstance().isUseExternalMemory()) {
                File tempFile = null;
                try {
                    tempFile = new File(Utilities.tempCacheDirectory(), mAudioFile);
                    Utilities.copyFile(tempFile, new File(GlobalState.getInstance().currentForm.mediaDirectory(), mAudioFile));
                } catch (Exception ex) {
                    Utilities.logError("AudioCaptureViewActivity", "stopClicked failed" + ex.getMessage());
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            }

            // Only the bare name is stored; onCreate rebuilds the full path from the media
            // directory when the screen reopens.
            setFieldGlobalValue(mAudioFile);

        } else {
            // The player is released rather than stopped, so playClicked builds a new one for the
            // next playback.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player is released only when no recording is under way, and the file removed is always
     * the one at the media-directory path.
     */
    public void deleteClicked(View view) {
        Utilities.logInfo("AudioCaptureViewActivity", "deleteClicked");

        if (!isRecording && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        File file = new File(mAudioFilePath);
        file.delete();

        // Publishing null marks the field as having no clip, and the buttons return to the
        // no-audio state.
        setFieldGlobalValue(null);

        setButtonState(false);
    }

    @Override
    protected void onPause() {
        // Only logs; recording and playback go on while the activity is paused.
        Utilities.logInfo("AudioCaptureViewActivity", "onPuase");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closing the screen while recording or playing releases the recorder and player as stop
        // does, which frees the microphone. An unfinished recording does not become the value.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_capture_view);

        Bundle params = getIntent().getExtras();
        if (params != null) {
            // Extras may carry "fieldKey" and an optional "parentFieldKey"; with a parent key the
            // field is looked up inside that subform.
            mFieldKey = params.getString("fieldKey");
            String parentFieldKey = params.getString("parentFieldKey");

            if (parentFieldKey != null) {
                // subform
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        // Reset the global state
        GlobalState.getInstance().pendingFieldKey = null;
        GlobalState.getInstance().pendingFieldValue = null;

        recordButton = findViewById(R.id.recordButton);
        playButton = findViewById(R.id.playButton);
        stopButton = findViewById(R.id.stopButton);
        deleteButton = findViewById(R.id.deleteButton);

        // An existing value keeps its name, so a new recording overwrites the same file; for a
        // value "abc.3gp" the path becomes mediaDirectory() + "/abc.3gp". With no value a new
        // unique id plus ".3gp" is used.
        if (mField.getValue() != null) {
            mAudioFile = String.valueOf(mField.getValue());
        } else {
            mAudioFile = Utilities.createUniqueIdentifier() + ".3gp";
        }
        mAudioFilePath = GlobalState.getInstance().currentForm.mediaDirectory() + "/" + mAudioFile;

        initUIElements();
    }

    // =====================================================================================================================
    // MARK: - Utility methods -

    private void setButtonState(Boolean hasAudio) {

        // With audio present only play is active, and record stays disabled, so an existing clip
        // must be deleted before a new one is recorded; the read-only branch differs only in
        // keeping delete disabled and showing it off.
        if (hasAudio) {
            if (GlobalState.getInstance().currentForm.getReadonly()) {
                playButton.setEnabled(true);

                recordButton.setEnabled(false);
                stopButton.setEnabled(false);
                deleteButton.setEnabled(false);

                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.play_button_on);
                playButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
                stopButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
                deleteButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.record_button_off);
                recordButton.setImageDrawable(drawable);

            } else {
                playButton.setEnabled(true);

                recordButton.setEnabled(false);
                stopButton.setEnabled(false);
                deleteButton.setEnabled(true);

                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.play_button_on);
                playButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
                stopButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.delete_button_on);
                deleteButton.setImageDrawable(drawable);

                drawable = ContextCompat.getDrawable(this, R.drawable.record_button_off);
                recordButton.setImageDrawable(drawable);
            }
        } else {
            // With no audio, play, stop and delete are all disabled, and record is enabled only
            // when the form is editable.
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
            deleteButton.setEnabled(false);

            if (GlobalState.getInstance().currentForm.getReadonly()) {
                deleteButton.setEnabled(false);
                recordButton.setEnabled(false);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.record_button_off);
                recordButton.setImageDrawable(drawable);
            } else {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.record_button_on);
                recordButton.setImageDrawable(drawable);
                recordButton.setEnabled(true);
            }

            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.play_button_off);
            playButton.setImageDrawable(drawable);

            drawable = ContextCompat.getDrawable(this, R.drawable.stop_button_off);
            stopButton.setImageDrawable(drawable);

            drawable = ContextCompat.getDrawable(this, R.drawable.delete_button_off);
            deleteButton.setImageDrawable(drawable);
        }
    }

    /**
     * Shows the up arrow and the title, then picks the starting button state from whether the
     * field already has a value.
     */
    private void initUIElements() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Audio Capture");
        }

        if (mField.getValue() != null) {
            setButtonState(true);
        } else {
            setButtonState(false);
        }
    }

    // =====================================================================================================================
    // MARK: - Action bar -

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes the activity; whatever stop or delete last wrote to the
        // pending key and value stays in place.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu is shown with no entries.
        return true;
    }

}
