/*
 * Stand-in for Crashlytics' crash reporter (a reporting service that is not served here).
 * It keeps the user keys and logs reports to android.util.Log instead of sending them.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;
    private static String userIdentifier = "";
    private static String userName = "";
    private static String userEmail = "";

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal for " + userIdentifier + " / " + userName + " / " + userEmail, throwable);
    }

    /** Forces a crash, as the real kit's test call does. */
    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
