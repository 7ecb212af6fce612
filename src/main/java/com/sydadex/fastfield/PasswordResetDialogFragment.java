/*
 * Shows a dialog that takes a username, sends it as the "email" field of a password-reset request
 * to the Gatekeeper API, and reports the outcome. The Yes button stays disabled until the field
 * holds at least six characters. Pressing it with network available starts PasswordResetTask,
 * which shows the shared progress dialog, posts the JSON off the UI thread, and passes the
 * response to onResetResult. That method either shows a confirmation dialog and dismisses this
 * one, or shows an inline error. The task reaches the fragment through a WeakReference, and both
 * it and onResetResult write mResetError.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class PasswordResetDialogFragment extends DialogFragment {
    /**
     * True when the last request failed, meaning a null result or a code above 201.
     */
    private Boolean mResetError = false;
    private String mUsername;
    private LinearLayout mErrorLayout;

    private TextView mErrorMessages = null;
    private EditText mUsernameEdit = null;
    private Button mYesButton = null;

    /**
     * Both arguments are read back in onCreateDialog: the username prefills the field and the
     * message goes into reset_message.
     */
    public static PasswordResetDialogFragment newInstance(String username, String message) {
        PasswordResetDialogFragment passwordResetDialogFragment = new PasswordResetDialogFragment();

        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("message", message);
        passwordResetDialogFragment.setArguments(args);

        return passwordResetDialogFragment;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        String message = null;

        // Without arguments, message stays null and the message view shows empty text.
        if (getArguments() != null) {
            mUsername = getArguments().getString("username");
            message = getArguments().getString("message");
        }

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.dialog_password_reset);
        dialog.setTitle("Reset Password");
        dialog.setCancelable(false);

        mErrorLayout = dialog.findViewById(R.id.password_reset_error_layout);

        TextView tv = dialog.findViewById(R.id.reset_message);
        tv.setText(message);

        mErrorMessages = dialog.findViewById(R.id.password_reset_error);

        mYesButton = dialog.findViewById(R.id.yes_reset);
        // Starts dimmed at half alpha and disabled; the text watcher below raises the alpha to 255
        // and enables the button once the length rule holds.
        mYesButton.getBackground().setAlpha(128);
        mYesButton.setEnabled(false);
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turn off error layout
                mErrorLayout.setVisibility(View.GONE);

                if (Utilities.isNetworkAvailable()) {
                    // Re-read at click time so the request uses the text as currently edited, not
                    // the prefilled argument.
                    mUsername = mUsernameEdit.getText().toString();

                    // send reset request to server; the result is handled in onResetResult
                    try {
                        // onPreExecute runs inside execute(), so the progress dialog is shown
                        // while the request runs in the background.
                        new PasswordResetTask(PasswordResetDialogFragment.this).execute(mUsername, getActivity());
                    }
                    catch (Exception exc) {
                        // Only failures while creating or starting the task land here; network
                        // failures inside doInBackground come back as a null result and are
                        // reported by onResetResult.
                        Utilities.logException(exc);
                        Utilities.logError("PasswordResetDialogFragment", "Exception in setOnClickListener(), PasswordResetTask() : " + exc.getMessage());

                        mErrorMessages.setText("An error occurred trying to reset your password. Please try again. If the error continues please contact customer support.");
                        mErrorLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mErrorMessages.setText("You do not currently have connectivity to the Internet. You cannot create an account without connectivity");
                    mErrorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mUsernameEdit = dialog.findViewById(R.id.username_reset);
        mUsernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // turn off error layout
                mErrorLayout.setVisibility(View.GONE);

                Boolean enable = false;

                // Raw length including spaces: "abcde" (5) leaves Yes disabled, "abcdef" (6)
                // enables it.
                if (mUsernameEdit.getText().toString().length() >= 6)
                    enable = true;

                if (enable)
                    mYesButton.getBackground().setAlpha(255);
                else
                    mYesButton.getBackground().setAlpha(128);

                mYesButton.setEnabled(enable);
            }
        });

        // The watcher is registered before this call, so prefilling a username of six or more
        // characters enables Yes immediately.
        if (!Utilities.stringIsBlank(mUsername))
            mUsernameEdit.setText(mUsername);

        Button btnCancel = dialog.findViewById(R.id.no_reset);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // center dialog title text
        TextView dialogTitle = dialog.findViewById(android.R.id.title);

        // The title view may be absent from this dialog's layout, hence the null check.
        if (dialogTitle != null)
            dialogTitle.setGravity(Gravity.CENTER);

        return dialog;
    }

    /**
     * Any code of 201 or lower, such as 200 or 201, counts as success; 202 and above, or a null
     * result, shows the inline error.
     */
    private void onResetResult(GatekeeperResult sendCodeResult) {
        // Decided from the result that PasswordResetTask.onPostExecute passes in.
        mResetError = sendCodeResult == null || sendCodeResult.getCode() > 201;
        if (!mResetError) {
            try {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Reset Email Sent")
                        .setMessage("You should be receiving an email shortly directing you how to reset your password.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_email)
                        .show();

                // Dismissed only after the confirmation is shown; if either step throws, the
                // inline error is shown instead.
                getDialog().dismiss();
            }
            catch (Exception exc) {
                Utilities.logException(exc);
                Utilities.logError("PasswordResetDialogFragment", "Exception in setOnClickListener(), sendCode : " + exc.getMessage());

                mErrorMessages.setText("An error occurred sending Reset Password email. Please try again.");
                mErrorLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mErrorMessages.setText("An error occurred sending Reset Password email. Please try again. If continues, please contact customer support.");
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, holding the fragment only through a WeakReference, so the running task does not keep
     * the fragment reachable.
     */
    private static class PasswordResetTask extends AsyncTask<Object, String, GatekeeperResult> {
        private final WeakReference<PasswordResetDialogFragment> passwordResetDialogFragment;
        /**
         * Shared singleton: shown in onPreExecute on the UI thread and hidden in onPostExecute
         * only while the fragment is attached.
         */
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        PasswordResetTask(PasswordResetDialogFragment passwordResetDialogFragment) {
            this.passwordResetDialogFragment = new WeakReference<>(passwordResetDialogFragment);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(passwordResetDialogFragment.get().getActivity(), "Resetting password...");
        }

        @Override
        protected GatekeeperResult doInBackground(Object... args) {
            GatekeeperResult postCodeResponse = null;
            String username = (String)args[0];
            String url = GatekeeperApiClient.getBaseUrl() + "api/user/resetpass";
            // JSONObject.quote escapes and wraps the username; for example a"b becomes "a\"b", so
            // the payload stays valid JSON.
            String jsonPayload = "{ \"email\" : " + JSONObject.quote(username) + " }";

            try {
                // Any exception is swallowed and null is returned, which both onResetResult and
                // onPostExecute treat as failure.
                postCodeResponse = GatekeeperApiClient.getInstance().httpPostOrPut(url, "POST", jsonPayload, "PasswordResetTask:doInBackground()");
            }
            catch (Exception exc) {

            }

            return postCodeResponse;
        }

        @Override
        protected void onPostExecute(GatekeeperResult result) {
            // Progress is hidden and the result shown only while the fragment is still attached and
            // its activity is not finishing.
            if (passwordResetDialogFragment.get().isAdded() && passwordResetDialogFragment.get().getActivity() != null &&  !passwordResetDialogFragment.get().getActivity().isFinishing()) {
                progressDialog.hideProgress();
                passwordResetDialogFragment.get().onResetResult(result);
            }

            // mResetError is set again by the same rule, so it is updated even when the fragment
            // was detached and onResetResult was skipped.
            if (result == null || result.getCode() > 201) {
                passwordResetDialogFragment.get().mResetError = true;
            }
            else {
                passwordResetDialogFragment.get().mResetError = false;
            }
        }
    }
}
