/*
 * Receives Firebase data messages. For a "Dispatch" message addressed to the logged-in user, it
 * opens AlertNotificationActivity with a dispatch title and message. Other types and other users
 * are only logged, and messages with no data payload are ignored.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.Notification;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.views.AlertNotificationActivity;

public class FastFieldFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FF MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Notification is built from the data map; its message type and user name drive the
            // checks below.
            Notification notification = new Notification(remoteMessage.getData());
            // Dispatch notification for the logged-in user
            if ("Dispatch".equalsIgnoreCase(notification.getMessageType())) {

                // User names are compared ignoring case; currentUserName must be non-null whenever
                // isLoggedIn is true, because equalsIgnoreCase is called on it.
                if(GlobalState.getInstance().isLoggedIn && GlobalState.getInstance().currentUserName.equalsIgnoreCase(notification.getUserName())) {

                    Intent intent = new Intent(this, AlertNotificationActivity.class);
                    intent.putExtra("type", "dispatch_notification");
                    // NEW_TASK is needed because the activity is started from a service context,
                    // which has no task of its own.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("message","You have been dispatched a form. Goto your In-box to view the new dispatch.");
                    intent.putExtra("title", "You Have Been Dispatched A Form ");
                    startActivity(intent);
                }
            }

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
    }


}
