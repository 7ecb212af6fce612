package com.sydadex.fastfield.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it, so quick changes (for example while dragging a
 * rating) do not queue up a row of old messages.
 */
public class Boast {

    // Only one Boast is kept, the one last shown.
    @SuppressLint("StaticFieldLeak")
    private static Boast globalBoast = null;

    private Toast internalToast;

    private Boast(Toast toast) {
        internalToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    /**
     * Cancels the Boast shown before, if any, and shows this one.
     */
    public void show() {
        if (globalBoast != null) {
            globalBoast.internalToast.cancel();
        }
        globalBoast = this;
        internalToast.show();
    }
}
