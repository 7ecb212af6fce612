/*
 * Drives a progress dialog from work that may run off the UI thread. Every public method except
 * the getter posts its work to the given Handler, so the dialog is created and changed on that
 * handler's thread, in the order the work was posted. showProgress opens an indeterminate,
 * non-cancelable spinner; startCounting swaps it for a horizontal bar counting up from 0, which
 * incrementProgressBy advances, and stopCounting swaps back to a spinner. The counting calls act
 * only on a dialog that is showing, so showProgress must come first. lastNonCountingMessage keeps
 * the latest spinner message so a caller can restore it after counting.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class TaskProgressDialog {
    private Handler handler;
    private Context context;
    private ProgressDialog mProgress;
    /**
     * Set only by showProgress and updateProgressMessage, never by the counting methods; it starts
     * as an empty string.
     */
    private String lastNonCountingMessage = "";

    public TaskProgressDialog( Handler handler, Context context ) {
        this.handler = handler;
        this.context = context;
    }

    public void showProgress( final String message ) {
        handler.post( new Runnable( ) {
            public void run( ) {
                try {
                    // A held dialog that is not showing is left untouched and no new one is made,
                    // so the message is dropped; a dialog is created only when none is held.
                    if ( mProgress != null ) {
                        if ( context != null && mProgress.isShowing()) {
                            mProgress.setMessage( message );
                            lastNonCountingMessage = message;
                        }
                    }
                    else {
                        if ( context != null ) {
                            // Indeterminate and not cancelable, so incrementProgressBy ignores
                            // this dialog until startCounting replaces it.
                            mProgress = ProgressDialog.show( context, null, message, true, false );

                            lastNonCountingMessage = message;
                        }
                    }
                }
                catch ( Exception ex ) {
                    Utilities.logException( ex );
                    Utilities.logError( "TaskProgressDialog", "Error in showProgress(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                }
            }
        });
    }

    public void hideProgress() {
        handler.post( new Runnable( ) {
            public void run( ) {
                if ( mProgress != null && mProgress.isShowing()) {
                    try {
                        mProgress.dismiss();
                        // Cleared only after a successful dismiss; if dismiss throws, the
                        // reference is kept.
                        mProgress = null;
                    }
                    catch ( Exception ex ) {
                        Utilities.logException( ex );
                        Utilities.logError( "TaskProgressDialog", "Error in hideProgress(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                    }
                }
            }
        });
    }

    public void updateProgressMessage( final String message ) {
        handler.post( new Runnable( ) {
            public void run( ) {
                try {
                    if ( context != null && mProgress != null && mProgress.isShowing() ) {
                        mProgress.setMessage( message );
                        lastNonCountingMessage = message;
                    }
                }
                catch ( Exception ex ) {
                    Utilities.logException( ex );
                    Utilities.logError( "TaskProgressDialog", "Error in updateProgressMessage(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                }
            }
        });
    }

    public void startCounting( final int maxValue, final String message ) {
        handler.post( new Runnable( ) {
            public void run( ) {
                // Nothing happens unless a dialog is already showing, so a startCounting posted
                // before showProgress is ignored.
                if ( context != null && mProgress != null && mProgress.isShowing()) {
                    try {
                        // The progress style has to be chosen before show(), so the showing
                        // spinner is dismissed and a fresh dialog is built rather than restyled.
                        mProgress.dismiss();
                        mProgress = new ProgressDialog( context );
                        mProgress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                        mProgress.setIndeterminate( false );
                        mProgress.setCancelable( false );
                        // With maxValue 5, five incrementProgressBy(1) calls move the bar from 0
                        // to 5.
                        mProgress.setMax( maxValue );
                        mProgress.setProgress( 0 );
                        mProgress.setMessage( message );
                        mProgress.show();
                    }
                    catch ( Exception ex ) {
                        Utilities.logException( ex );
                        Utilities.logError( "TaskProgressDialog", "Error in startCounting(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                    }
                }
            }
        });
    }

    public void stopCounting( final String message ) {
        handler.post( new Runnable( ) {
            public void run( ) {
                if ( context != null && mProgress != null && mProgress.isShowing()) {
                    try {
                        // Replaces the bar with a fresh spinner. Its message is not stored in
                        // lastNonCountingMessage, so passing getLastNonCountingMessage() restores
                        // the text shown before counting.
                        mProgress.dismiss();
                        mProgress = new ProgressDialog( context );
                        mProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
                        mProgress.setCancelable( false );
                        mProgress.setMessage( message );
                        mProgress.show();
                    }
                    catch ( Exception ex ) {
                        Utilities.logException( ex );
                        Utilities.logError( "TaskProgressDialog", "Error in stopCounting(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                    }
                }
            }
        });
    }

    public void incrementProgressBy( final int value ) {
        handler.post( new Runnable( ) {
            public void run( ) {
                try {
                    // Only the determinate bar from startCounting is advanced; calls made while a
                    // spinner is showing do nothing.
                    if ( context != null && mProgress != null && mProgress.isShowing() && !mProgress.isIndeterminate()) {
                        mProgress.incrementProgressBy( value );
                    }
                }
                catch ( Exception ex ) {
                    Utilities.logException( ex );
                    Utilities.logError( "TaskProgressDialog", "Error in incrementProgressBy(); OriginContext: " + ( context != null ? context.getClass().getName() : "Unavailable" ) + "; Exception : " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Read directly on the caller's thread, not through the handler.
     */
    public String getLastNonCountingMessage() {
        return lastNonCountingMessage;
    }
}
