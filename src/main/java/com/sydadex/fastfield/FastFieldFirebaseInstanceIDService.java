/*
 * Registers the device's Firebase push token for the current user and keeps the last registered
 * token per user in SharedPreferences, so a token that has not changed is not sent again.
 * registerDeviceForNotification reads the token and compares it with the value stored under
 * "<userId>_firebase_token". Only when they differ does it start a background task, which calls
 * LibraryUtils and, on success, stores the token under that key.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

public class FastFieldFirebaseInstanceIDService extends FirebaseInstanceIdService {


    /**
     * The caller supplies prefs; a null prefs or a blank token only logs an error. For example, a
     * stored "abc" and a new "abc" do nothing, while a stored "" or "abc" against a new "xyz"
     * starts a task.
     */
    public void registerDeviceForNotification(SharedPreferences prefs){
        try{
            String token = FirebaseInstanceId.getInstance().getToken();
            if(!Utilities.stringIsBlank(token) && prefs != null) {

                // If the current user has no stored token or it differs from the new one, register the new token
                String prevRegisteredToken = prefs.getString(GlobalState.getInstance().currentUserId + "_firebase_token", "");

                if (Utilities.stringIsBlank(prevRegisteredToken) || !token.equals(prevRegisteredToken)) {

                    new RegisterDeviceForNotificationsTask(this).execute(token, prefs);
                }
            } else {
                Utilities.logError("FastFieldFirebaseInstanceIDService", "Firebase-generated token null or blank. User: " + GlobalState.getInstance().currentUserId);
            }
        }catch (Exception e){
            Utilities.logException(e);
            Utilities.logError("FastFieldFirebaseInstanceIDService", "Exception in registerDeviceForNotification() : " + e.getMessage());
        }
    }

    private static class RegisterDeviceForNotificationsTask extends AsyncTask<Object, String, Void> {

        /**
         * The context is held through a WeakReference so the task does not keep the service alive.
         */
        private final WeakReference<Context> context;

        RegisterDeviceForNotificationsTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                String token = (String) params[0];
                SharedPreferences prefs = (SharedPreferences) params[1];
                Utilities.logRemoteDebug("FastFieldFirebaseInstanceIDService", "=== DEBUG === doInBackground(), new push notification token received");

                // A false result leaves the stored token unchanged, so the next call with the same
                // token tries registration again.
                if(!new LibraryUtils(context.get()).registerPushNotificationToken(token)) {
                    Utilities.logInfo("RegisterDeviceForNotificationsTask", "Token didn't register. Account might not have notifications enabled, token may already exist, or there was a remote error. UserId: " + GlobalState.getInstance().currentUserId);
                } else {

                    // Registered successfully. Store the registered token of the current user
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // currentUserId is read again here, so the key uses whichever user is current
                    // when the task runs, not necessarily the user at the time of scheduling.
                    prefsEditor.putString(GlobalState.getInstance().currentUserId + "_firebase_token", token);
                    // apply writes the change in the background without blocking this worker
                    // thread.
                    prefsEditor.apply();
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("RegisterDeviceForNotificationsTask", "Exception calling remote device registration: " + e.getMessage());
            }
            return null;
        }
    }
}
