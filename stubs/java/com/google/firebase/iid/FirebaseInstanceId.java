/*
 * Stand-in for Firebase's FirebaseInstanceId token source. Push delivery and its device tokens are
 * Google's service, which can't run here: the token is made once per install and kept in the app's
 * private preferences. Replaces the served class of the same name (the pom leaves that one out).
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "stand_in_instance_id";
    private final SharedPreferences prefs;

    private FirebaseInstanceId(Application application) {
        prefs = application.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
    }

    public String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
