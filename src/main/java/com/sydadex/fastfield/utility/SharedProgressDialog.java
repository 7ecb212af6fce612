/*
 * Keeps one app-wide progress dialog behind a lazily created single instance. The dialog is
 * indeterminate and not cancelable. showProgress either changes the message of the dialog that is
 * showing or opens a new one, and updateProgressMessage only changes the message. hideProgress
 * dismisses the dialog and drops the reference, so the next showProgress creates a fresh dialog.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.Context;

public class SharedProgressDialog {
    private static SharedProgressDialog sharedProgressDialog;
    private ProgressDialog mProgress;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static SharedProgressDialog getInstance( ) {
        if ( sharedProgressDialog == null ) {
            sharedProgressDialog = new SharedProgressDialog();
        }

        return sharedProgressDialog;
    }

    /**
     * A held dialog that is no longer showing is replaced by a new one. A null
     * context shows nothing.
     */
    public void showProgress( Context context, String message ) {
        if ( mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage( message );
        }
        else {
            if ( context != null ) {
                mProgress = ProgressDialog.show( context, null, message, true, false );
            }
        }
    }

    public void hideProgress() {
        if ( mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
                // Cleared only after a successful dismiss; if dismiss throws, the reference stays
                // and is used below to name the dialog's context in the log.
                mProgress = null;
            }
            catch ( Exception ex ) {
                Utilities.logException( ex );
                Context context = null;
                if ( mProgress != null ) {
                    context = mProgress.getContext();
                }
                Utilities.logError( "SharedProgressDialog", "Error in hideProgress(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
            }
        }
    }

    public void updateProgressMessage( String message ) {
        if ( mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage( message );
        }
    }
}
