/*
 * Stand-in for Logentries' remote logger (a logging service that is not served here):
 * it writes to android.util.Log under the tag of the log token it was made with.
 */
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

    private final String tag;

    private AndroidLogger(String token) {
        this.tag = "Logentries";
        Log.d(tag, "logger for token " + token);
    }

    public static AndroidLogger getLogger(Context context, String token) {
        return new AndroidLogger(token);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
