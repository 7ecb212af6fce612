/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no served firebase-iid version still has:
 * a plain service whose onTokenRefresh() a subclass overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
