/*
 * Shows a full-screen white notice whose title, message and type come from the launching Intent's
 * extras. It closes itself when the OK button is tapped or five seconds after creation, whichever
 * comes first. Both exits follow one rule: when the type is "form_already_open" in any letter
 * case, LibraryListActivity is started before finishing. One Handler carries the timed close, and
 * its queue is emptied on tap and in onDestroy so the timer cannot fire afterward.
 */
package com.sydadex.fastfield.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.LibraryListActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class AlertNotificationActivity extends AppCompatActivity {

    /**
     * Kept in a field because the click listener and the delayed runnable both read it after
     * onCreate returns. It stays null when there is no Intent or no "type" extra.
     */
    private String mType;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_notification);

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        GlobalState.getInstance().isNotification = false;

        Button button = findViewById(R.id.notification_ok);
        TextView titleText = findViewById(R.id.notification_title);
        TextView messageText =  findViewById(R.id.notification_message);

        // Retrieve the message that was passed into this activity.
        Intent intent = getIntent();
        String message = null;
        if (intent != null ) {
            message = intent.getStringExtra("message");
            mType = intent.getStringExtra("type");
            titleText.setText(intent.getStringExtra("title"));
            messageText.setText(message);
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!Utilities.stringIsBlank(mType) && mType.equalsIgnoreCase("form_already_open")){
                    Intent formActivityIntent = new Intent();
                    // FLAG_ACTIVITY_SINGLE_TOP reuses LibraryListActivity if it is already on top
                    // of the task, instead of stacking a second copy.
                    formActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    formActivityIntent.setClass(getBaseContext(), LibraryListActivity.class);
                    startActivity(formActivityIntent);
                }

                // Cancels the pending five-second close so the same exit path does not run a
                // second time after this tap.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }

        });

        // hide notification after five seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!Utilities.stringIsBlank(mType) && mType.equalsIgnoreCase("form_already_open")){
                    Intent formActivityIntent = new Intent();
                    formActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    formActivityIntent.setClass(getBaseContext(), LibraryListActivity.class);
                    startActivity(formActivityIntent);
                }

                finish();
            }
        }, 5000);

    }

    @Override
    protected void onDestroy() {
        // Drops the pending timed close so it never starts LibraryListActivity or calls finish on
        // a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
