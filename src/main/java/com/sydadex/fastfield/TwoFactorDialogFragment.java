/*
 * Shows a dialog that collects a two-factor code for a username and password passed in through
 * fragment arguments, and lets the user pick among authenticator, SMS and backup-code modes that
 * the caller says are available. Choosing a mode clears the code field. Only SMS mode starts a
 * five-minute countdown and shows the resend button. The send button runs AuthenticateTask, which
 * authenticates on a background thread and writes the outcome into the fragment's error fields and
 * result; on the UI thread it then either shows an error or dismisses the dialog and passes the
 * result to the host, which must implement TwoFactorDialogListener. The resend button runs
 * ResendCodeTask, which posts the username to the server and restarts the SMS countdown on
 * success.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class TwoFactorDialogFragment extends DialogFragment {
    /**
     * Last code submitted through the send button, read from the field at click time so it matches
     * what was handed to AuthenticateTask.
     */
    private String mCode                        = "";
    /**
     * Written by AuthenticateTask.doInBackground on a worker thread and read by its onPostExecute
     * on the UI thread; zero means none of the mapped result codes was returned.
     */
    private int    mAuthenticateError;
    private String mAuthenticateErrorMessage;

    /**
     * Recomputed on every ResendCodeTask completion: set false first, then true if the response
     * was null or had a status other than 200.
     */
    private Boolean mResendError                = false;

    // Keys for Bundle Arguments
    private static final String USERNAME        = "username";
    /**
     * The password is kept next to the username because each authenticate call sends both together
     * with the entered code.
     */
    private static final String PASSWORD        = "password";
    private static final String HAS_GOOGLE_CODE = "hasGoogleCode";
    private static final String HAS_SMS         = "hasSms";
    private static final String HAS_BACKUP_CODE = "hasBackupCode";

    private String        mUsername;
    private String        mPassword;
    /**
     * These three flags come from the arguments: each false value hides the matching radio button,
     * and together they decide which mode is checked first.
     */
    private Boolean       hasGoogleCode         = false;
    private Boolean       mSmsCode              = false;
    private Boolean       mBackupCode           = false;
    private EditText      mCodeText             = null;
    private TextView      mErrorMessages        = null;
    private TextView      mTimeRemaining        = null;
    /**
     * Only SMS mode creates a timer; each mode switch and the dismissal cancel any running one so
     * an old countdown does not keep writing to the label.
     */
    private CountDownTimer mCountDownTimer      = null;
    private Button        mResendButton;
    /**
     * Assigned in AuthenticateTask.doInBackground from the background thread and returned as that
     * task's result; null until authenticate first returns.
     */
    private AuthenticateResult mResult;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the inputs
     * come through the newInstance arguments instead.
     */
    public TwoFactorDialogFragment() {
        this.mAuthenticateError = 0;
        this.mAuthenticateErrorMessage = "";
    }

    /**
     * Container whose visibility shows or hides the error text; hidden again whenever the code
     * text changes or a resend starts.
     */
    private LinearLayout errorLayout;

    /**
     * Stores every input in the arguments Bundle rather than in fields, because Android keeps
     * arguments across fragment recreation and onCreateDialog reads them back from there.
     */
    public static TwoFactorDialogFragment newInstance( String username, String password, boolean hasGoogleCode, boolean hasSms, boolean hasBackupCode ) {
        TwoFactorDialogFragment fragment = new TwoFactorDialogFragment();
        Bundle args = new Bundle();
        args.putString( USERNAME, username );
        args.putString( PASSWORD, password );
        args.putBoolean( HAS_GOOGLE_CODE, hasGoogleCode );
        args.putBoolean( HAS_SMS, hasSms );
        args.putBoolean( HAS_BACKUP_CODE, hasBackupCode );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Host activity cast in onAttach; receives the AuthenticateResult on every outcome except an
     * invalid code or a runtime exception.
     */
    private TwoFactorDialogListener mListener;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Without arguments all three flags stay false, so every mode button is hidden and the
        // else branch below still checks the hidden backup button.
        if( getArguments() != null ) {
            mUsername      = getArguments().getString( USERNAME );
            mPassword      = getArguments().getString( PASSWORD );
            hasGoogleCode  = getArguments().getBoolean( HAS_GOOGLE_CODE );
            mSmsCode       = getArguments().getBoolean( HAS_SMS );
            mBackupCode    = getArguments().getBoolean( HAS_BACKUP_CODE );
        }

        final Dialog dialog = new Dialog( getActivity() );

        dialog.setContentView( R.layout.dialog_two_factor );
        errorLayout = dialog.findViewById( R.id.two_factor_error_layout );

        RadioGroup radioGroup = dialog.findViewById( R.id.two_factor_type );
        // Every mode switch clears the code field, so a code typed for one mode is not sent under
        // another.
        radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId ) {
                switch( checkedId ) {
                    case R.id.google_auth: {
                        googleAuthentication();
                        break;
                    }
                    case R.id.sms_text: {
                        smsTextAuthentication();
                        break;
                    }
                    case R.id.backup_code: {
                        backupAuthentication();
                        break;
                    }
                }
            }
        } );

        final RadioButton googleButton = dialog.findViewById( R.id.google_auth );
        final RadioButton smsButton = dialog.findViewById( R.id.sms_text );
        final RadioButton backupButton = dialog.findViewById( R.id.backup_code );

        mResendButton = dialog.findViewById( R.id.request_code );
        mResendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Connectivity is checked before starting the task; when offline the error is
                // shown at once and no request is made.
                if( Utilities.isNetworkAvailable() ) {
                    try {

                        ResendCodeTask resendCodeTask = new ResendCodeTask( TwoFactorDialogFragment.this );
                        // execute returns immediately, so errorLayout is hidden right after launch
                        // and the task may make it visible again when the response arrives.
                        resendCodeTask.execute();
                        // ResendCodeTask.onPostExecute shows the error or restarts the timer.
                        errorLayout.setVisibility( View.GONE );

                    } catch( Exception exception ) {
                        Utilities.logException( exception );
                        Utilities.logError( "TwoFactorDialogFragment", "Exception in setOnClickListener(), resendCode : " + exception.getMessage() );
                        mErrorMessages.setText( "An error occurred requesting a new authentication code. Please try again." );
                        errorLayout.setVisibility( View.VISIBLE );
                    }
                } else {
                    mErrorMessages.setText( "You do not currently have connectivity to the Internet. You cannot request a new authentication code without connectivity" );
                    errorLayout.setVisibility( View.VISIBLE );
                }
            }
        } );

        final Button sendButton = dialog.findViewById( R.id.send_code );
        // Starts disabled and half transparent (alpha 128 of 255) until the watcher below sees at
        // least six characters.
        sendButton.setEnabled( false );
        sendButton.getBackground().setAlpha( 128 );
        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( Utilities.isNetworkAvailable() ) {
                    // The arguments below are positional Object values that doInBackground casts
                    // back by index as username, password, code, activity; changing their order
                    // here needs the same change there.
                    mCode = mCodeText.getText().toString();

                    // AuthenticateTask.onPostExecute reads mAuthenticateError and the result on
                    // the UI thread once doInBackground returns.
                    try {
                        // Authenticate the code with the authorization server via background task
                        new AuthenticateTask( TwoFactorDialogFragment.this)
                                .execute( mUsername,
                                          mPassword,
                                          mCode,
                                          getActivity() );
                    } catch( Exception exception ) {
                        Utilities.logException( exception );
                        Utilities.logError( "TwoFactorDialogFragment", "Exception in setOnClickListener(), sendCode : " + exception.getMessage() );
                        mErrorMessages.setText( "An error occurred validating the authentication code. Please try again." );
                        errorLayout.setVisibility( View.VISIBLE );
                    }
                } else {
                    mErrorMessages.setText( "You do not currently have connectivity to the Internet. You cannot create an account without connectivity" );
                    errorLayout.setVisibility( View.VISIBLE );
                }
            }
        } );

        final Button cancelButton = dialog.findViewById( R.id.two_factor_cancel );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Dismissing leads to onDismiss, which stops any SMS countdown.
                dialog.dismiss();
            }
        } );

        mCodeText = dialog.findViewById( R.id.two_factor_code );
        mCodeText.addTextChangedListener( new TextWatcher() {
            @Override
            public void afterTextChanged( Editable editable ) {
                // Any edit clears the previous error, including the field clearing done by a mode
                // switch or the countdown expiring.
                errorLayout.setVisibility( View.GONE );
                // Only length is checked: "abc123" enables sending, "abc12" does not; longer input
                // and non-digit characters are not rejected here.
                boolean hasText = mCodeText.getText().toString().length() >= 6;
                if( hasText ) {
                    sendButton.getBackground().setAlpha( 255 );
                } else {
                    sendButton.getBackground().setAlpha( 128 );
                }
                sendButton.setEnabled( hasText );
            }
            @Override public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) { }
            @Override public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) { }
        } );

        mTimeRemaining  = dialog.findViewById( R.id.remaining_time );
        mErrorMessages  = dialog.findViewById( R.id.two_factor_error );

        // If we have Google, leave enabled otherwise hide it
        if (!hasGoogleCode) {
            // INVISIBLE rather than GONE keeps the hidden button's space in the layout.
            googleButton.setVisibility(View.INVISIBLE);
        }
        // Hide Backup if it doesn't exist
        if( !mBackupCode ) {
            backupButton.setVisibility( View.INVISIBLE );
        }
        // Hide SMS Text button if it doesn't exist
        if (!mSmsCode) {
            smsButton.setVisibility(View.INVISIBLE);
        }

        // -------------------------------------------
        // Set the first button based on which one is available to use
        // -------------------------------------------
        // default to GoogleAuth if found otherwise if SMS Text is found
        // go to that as the default.  Default to Backup if nothing else found
        if( hasGoogleCode ) {
            // Checking a button fires the group listener registered above, which runs the matching
            // mode method; the views those methods use are already looked up by this point. In the
            // SMS branch this is what starts the countdown, and in the Google branch
            // googleAuthentication runs once through the listener and once more on the next line.
            googleButton.setChecked( true );
            googleAuthentication();
        } else if( mSmsCode ) {
            // If we don't have an authenticator app, but we have sms, then default to sms
            smsButton.setChecked( true );
        } else {
            backupButton.setChecked( true );
            backupAuthentication();
        }

        return dialog;
    }

    /**
     * Authenticator mode shows the 30-second lifetime as fixed text, keeps no countdown and hides
     * resend; the timer is cancelled but the field still refers to it.
     */
    private void googleAuthentication() {
        mCodeText.setText("");
        mTimeRemaining.setText("Google Authentication codes are good for 30 seconds");
        if( mCountDownTimer != null ) {
            mCountDownTimer.cancel();
        }
        mResendButton.setVisibility(View.GONE);
    }

    /**
     * SMS mode replaces any running countdown with a fresh five-minute one and shows the resend
     * button; ResendCodeTask also calls this after a successful resend to restart the clock.
     */
    private void smsTextAuthentication() {
        mCodeText.setText( "" );
        mTimeRemaining.setText( "Time Remaining : 00:00" );
        if( mCountDownTimer != null ) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = newTimer();
        mResendButton.setVisibility( View.VISIBLE );
    }

    /**
     * Backup mode shows no countdown, so any timer is cancelled and discarded and resend is
     * hidden.
     */
    private void backupAuthentication() {
        mCodeText.setText( "" );
        mTimeRemaining.setText( "Enter one of the backup codes provided when you set up Two Factor Authentication" );
        if( mCountDownTimer != null ) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mResendButton.setVisibility( View.GONE );
    }

    private CountDownTimer newTimer() {
        // 300000 ms is five minutes, ticking once per second; start() runs before returning, so
        // the caller gets a timer that is already running.
        return new CountDownTimer( 300000, 1000 ) {
            public void onTick( long millisUntilFinished ) {
                long minutes = millisUntilFinished / 60 / 1000;
                // Example: with 125400 ms left, minutes is 2 and seconds is (125400 - 120000) /
                // 1000 = 5, shown as 2:05 after the %02d padding.
                long seconds = ( millisUntilFinished - minutes * 60 * 1000 ) / 1000;
                mTimeRemaining.setText( "     Time Remaining: "+ minutes + ":" + String.format( "%02d", seconds ) );
            }
            public void onFinish() {
                // Clearing the code on expiry also disables the send button through the text
                // watcher, since the length drops below six.
                mCodeText.setText( "" );
                mTimeRemaining.setText( "The Authorization Token has expired. Cancel or select Request New Code for another code" );
            }
        }.start();
    }

    /**
     * Implemented by the host activity; its single callback is fired by AuthenticateTask right
     * after it dismisses the dialog.
     */
    public interface TwoFactorDialogListener {
        void onTwoFactorClick( AuthenticateResult result );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        try {
            // The host context must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mListener = (TwoFactorDialogListener) context;
        } catch( ClassCastException e ) {
            Utilities.logException( e );
            throw new ClassCastException( context.toString() + " must implement TwoFactorDialogListener" );
        }
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {
        super.onDismiss( dialog );
        // Stops the countdown so onTick does not keep updating the label after the dialog closes.
        if( mCountDownTimer != null ) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    // -- BACKGROUND TASK :: ResendCodeTask ---------------------------------------------------------------------------
    private static class ResendCodeTask extends AsyncTask<Object, String, GatekeeperResult> {
        /**
         * Shared progress dialog instance, shown in onPreExecute and hidden in onPostExecute only
         * while the activity is still running.
         */
        private SharedProgressDialog progressDialog;
        /**
         * Held weakly because the task is static and can outlive the fragment; each callback
         * reaches the fragment through get().
         */
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;

        ResendCodeTask( TwoFactorDialogFragment twoFactorDialogFragment ) {
            this.progressDialog = SharedProgressDialog.getInstance();
            this.twoFactorDialogFragment = new WeakReference<>(twoFactorDialogFragment);
        }

        @Override
        protected void onProgressUpdate( String... values ) {
            // Runs on the UI Thread
            progressDialog.updateProgressMessage( values[0] );
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI Thread
            progressDialog.showProgress( twoFactorDialogFragment.get().getActivity(), "Requesting Authentication Code..." );
        }

        @Override
        protected GatekeeperResult doInBackground( Object... params ) {
            // Posts to the resendcode endpoint relative to the client's base URL.
            String url = GatekeeperApiClient.getBaseUrl() + "api/resendcode";
            // JSONObject.quote wraps the username in quotes and escapes it, so characters such as
            // a double quote cannot break the JSON body.
            String json = "{ \"username\" : " + JSONObject.quote( twoFactorDialogFragment.get().mUsername ) + " }";
            GatekeeperResult result = null;
            // Any exception from the request leaves result null, which onPostExecute reports as a
            // generic error.
            try {
                result = GatekeeperApiClient.getInstance().httpPostOrPut( url, "POST", json, "ResendCodeTask:doInBackground()" );
            } catch ( Exception exception ) {
                ;
            }
            return result;
        }

        /**
         * A null result or any status other than 200 shows an error, using the server's error text
         * for non-200 replies; success restarts the SMS countdown only while the dialog still
         * exists.
         */
        protected void onPostExecute( GatekeeperResult result ) {
            // Runs on the UI Thread
            if( twoFactorDialogFragment.get().getActivity() != null && !twoFactorDialogFragment.get().getActivity().isFinishing() ) {
                progressDialog.hideProgress();
            }

            // Reset before checking so an error from an earlier resend does not carry over to this
            // one.
            twoFactorDialogFragment.get().mResendError = false;
            if( result != null ) {
                if( result.getCode() != 200 ) {
                    twoFactorDialogFragment.get().mResendError = true;
                    twoFactorDialogFragment.get().mErrorMessages.setText( result.getError() );
                }
            } else {
                twoFactorDialogFragment.get().mResendError = true;
                twoFactorDialogFragment.get().mErrorMessages.setText( "An error occurred attempting to get New Authentication code" );
            }
            if( twoFactorDialogFragment.get().mResendError ) {
                twoFactorDialogFragment.get().errorLayout.setVisibility( View.VISIBLE );
            } else if( twoFactorDialogFragment.get().getDialog() != null ) {
                twoFactorDialogFragment.get().smsTextAuthentication();
            }
        }
    }

    /**
     * Runs the credential-plus-code check off the UI thread; outcomes return through the
     * fragment's error fields and the returned AuthenticateResult.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragmentRef;
        /**
         * Keeps a runtime exception from doInBackground so onPostExecute, on the UI thread, can
         * log it and show an error.
         */
        private Exception mException;
        AuthenticateTask( TwoFactorDialogFragment twoFactorDialogFragment ) {
            this.twoFactorDialogFragmentRef = new WeakReference<>( twoFactorDialogFragment );
        }

        @Override
        protected AuthenticateResult doInBackground( Object... params ) {
            // Authenticate the user credentials with the authorization server
            twoFactorDialogFragmentRef.get().mAuthenticateError = 0;
            // Both error fields are reset first so a previous attempt's outcome does not leak into
            // this one.
            twoFactorDialogFragmentRef.get().mAuthenticateErrorMessage = "";

            // Parameters arrive in the order the send button passes them.
            String userName = (String) params[0];
            String password = (String) params[1];
            String twoFactorCode = (String) params[2];
            Activity myActivity = (Activity) params[3];

            try {
                // A LibraryUtils is built for each attempt from the activity passed in.
                LibraryUtils libraryUtils = new LibraryUtils( myActivity );
                Utilities.logRemoteDebug( "TwoFactorDialogFragment", "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()" );
                twoFactorDialogFragmentRef.get().mResult = libraryUtils.authenticate( userName, password, twoFactorCode );
                Utilities.logRemoteDebug( "TwoFactorDialogFragment", "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()" );

                // Server result codes are mapped to the fragment's error codes; the
                // password-expired case is also logged remotely with its numeric code.
                if( twoFactorDialogFragmentRef.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR ) {
                    twoFactorDialogFragmentRef.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
                    twoFactorDialogFragmentRef.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Code";
                } else if( twoFactorDialogFragmentRef.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP ) {
                    twoFactorDialogFragmentRef.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
                    twoFactorDialogFragmentRef.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Setup";
                } else if( twoFactorDialogFragmentRef.get().mResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED ) {
                    Utilities.logRemoteDebug( "TwoFactorDialogFragment", "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + " code, password expired" );
                    twoFactorDialogFragmentRef.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED;
                    twoFactorDialogFragmentRef.get().mAuthenticateErrorMessage = "Password is Expired";
                } else {
                    // Any other code, including success, leaves the error at zero, which sends
                    // onPostExecute down the dismiss path.
                    twoFactorDialogFragmentRef.get().mAuthenticateError = 0;
                }
            } catch( GatekeeperException exception ) {
                // Only a GatekeeperException is mapped to 1004. Any other runtime exception is
                // kept and reported by onPostExecute.
                twoFactorDialogFragmentRef.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_OTHER;
            } catch( RuntimeException exception ) {
                mException = exception;
            }

            // The returned value becomes onPostExecute's parameter and, on the dismiss path, the
            // listener's argument.
            return twoFactorDialogFragmentRef.get().mResult;
        }

        @Override
        protected void onPostExecute( AuthenticateResult result ) {
            // Runs on the UI Thread
            TwoFactorDialogFragment fragment = twoFactorDialogFragmentRef.get();
            // Nothing happens if the fragment has been collected or its dialog is gone, so no
            // views are touched after dismissal.
            if( fragment == null || fragment.getDialog() == null ) {
                return;
            }
            // 1008 means the server still asks for a two-factor code, so the entered code was not
            // accepted. Another exception shows an error and keeps the dialog open. Every other
            // value, including 1010, 1011 and 1004, dismisses the dialog and hands the result to
            // the listener.
            if( mException != null ) {
                Utilities.logException( mException );
                fragment.mErrorMessages.setText( "An error occurred validating the authentication code. Please try again." );
                fragment.errorLayout.setVisibility( View.VISIBLE );
            } else if( fragment.mAuthenticateError == LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR ) {
                fragment.mErrorMessages.setText( "Invalid Code entered" );
                // The field is cleared before the error is shown because clearing fires the text
                // watcher, which hides errorLayout.
                fragment.mCodeText.setText( "" );
                fragment.errorLayout.setVisibility( View.VISIBLE );
            } else {
                fragment.errorLayout.setVisibility( View.GONE );
                // The dialog closes for success and for every mapped non-invalid-code outcome
                // alike; the host reads the result to tell them apart.
                fragment.getDialog().dismiss();
                fragment.mListener.onTwoFactorClick( result );

                // Set after every result handed to the listener, not only after successful ones.
                GlobalState.getInstance().hasTwoFactor = true;
            }
        }
    }
    // -------------------------------------------------------------------------------------------------------------------

}
