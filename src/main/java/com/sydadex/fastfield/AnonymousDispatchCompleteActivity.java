/*
 * Opens a form from a link that needs no login, and shows how the dispatch ended. processExtraData
 * pulls a base64 token out of the launch link and stores it in the GlobalState singleton.
 * processStart then either shows an outcome named by the intent's "Status" extra or starts
 * AnonDispatchProcessTask, which reads that token back. The task checks remote status, then local
 * status, then authenticates, then loads a local or remote copy of the form. It leaves its outcome
 * in mStatusResult and GlobalState.currentForm, and onPostExecute on the UI thread turns these
 * into FormActivity, or a message, a title and the exit button.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AnonymousDispatchCompleteActivity extends AppCompatActivity {

    private Button editFormBtn;
    private Button exitBtn;
    private TextView mStatus;
    /**
     * Outcome text written by the background task and read in onPostExecute. It stays empty until
     * the task sets it.
     */
    private String mStatusResult = "";
    private Handler progressHandler = new Handler();
    /**
     * Built in a field initializer with this activity, so each task started from this screen
     * shares this one dialog.
     */
    private TaskProgressDialog progressDialog = new TaskProgressDialog(progressHandler, this);

    /**
     * Compared case-insensitively with the link's host, and also used as the marker after which
     * the token starts in the link text.
     */
    private static final String ANON_DISPATCH = "anondispatch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymous_dispatch_complete);

        mStatus = findViewById(R.id.status);
        editFormBtn = findViewById(R.id.editFromBtn);
        // Both buttons stay hidden until an outcome is known, and each branch below shows only the
        // ones that outcome needs.
        editFormBtn.setVisibility(View.GONE);
        exitBtn = findViewById(R.id.exitBtn);
        exitBtn.setVisibility(View.GONE);

        // Must run before processStart, because it stores launchToken for the task to read. On a
        // logout signal it calls finish().
        processExtraData();

        mStatus.setText("Loading Form Dispatch...this may take a few moments");
        setTitle("Form Dispatch Loading...");

        // Replaces the loading text and title at once for a known Status extra, or later through
        // the task's onPostExecute.
        processStart();
    }

    private void processStart() {
        // A logout signal has already finished the screen; no dispatch is started for it.
        if (isFinishing()) return;
        // The Status extra decides the path. A blank or missing value runs the dispatch, and the
        // values matched below show a fixed outcome. Matching ignores case, so "save" takes the
        // Save branch.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String redirectStatus = extras.getString("Status");
            if (Utilities.stringIsBlank(redirectStatus)) {
                try {
                    // The catch only sees exceptions thrown while creating or starting the task.
                    // Failures inside doInBackground come back as false in onPostExecute instead.
                    new AnonymousDispatchCompleteActivity.AnonDispatchProcessTask(AnonymousDispatchCompleteActivity.this, progressDialog).execute();
                } catch (Exception e) {
                    mStatus.setText("Form Dispatch failed. Verify with the original sender that the form you are trying to open is still active.");
                    setTitle("Form Dispatch Error");
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                    Utilities.logException(e);
                    Utilities.logError("AnonymousDispatchCompleteActivity", "processStart(), exception : " + e.getMessage());
                }
            }
            else if (redirectStatus.equalsIgnoreCase("Success")) {
                mStatus.setText("Your form submission was successful!");
                setTitle("Form Dispatch Successful");
                clearAnonStatus();
                exitBtn.setVisibility(View.VISIBLE);
            }
            else if (redirectStatus.equalsIgnoreCase("Completed")) {
                mStatus.setText("This form has already been completed. Nothing more to do here.");
                setTitle("Form Dispatch Complete");
                clearAnonStatus();
                exitBtn.setVisibility(View.VISIBLE);
            }
            else if (redirectStatus.equalsIgnoreCase("Save")) {
                // clearAnonStatus is not called here, so launchToken stays set and the edit button
                // can rerun the task with it.
                mStatus.setText("The form has been saved locally, but NOT submitted. Re-open the form via the original link and submit when complete.");
                setTitle("Form Dispatch Saved Locally");
                editFormBtn.setVisibility(View.VISIBLE);
                exitBtn.setVisibility(View.VISIBLE);
            }
            else if (redirectStatus.equalsIgnoreCase("InvalidAuthorization")) {
                mStatus.setText("Authentication failed. Verify with the original sender that the form you are trying to open is still active.");
                setTitle("Form Dispatch Error");
                clearAnonStatus();
                exitBtn.setVisibility(View.VISIBLE);
            }
            else {
                // Any other Status value, such as "Started", runs the whole dispatch again.
                try {
                    new AnonymousDispatchCompleteActivity.AnonDispatchProcessTask(AnonymousDispatchCompleteActivity.this, progressDialog).execute();
                } catch (Exception e) {
                    mStatus.setText("Form Dispatch failed. Verify with the original sender that the form you are trying to open is still active.");
                    setTitle("Form Dispatch Error");
                    clearAnonStatus();
                    exitBtn.setVisibility(View.VISIBLE);
                    Utilities.logException(e);
                    Utilities.logError("AnonymousDispatchCompleteActivity", "processStart(), exception : " + e.getMessage());
                }
            }
        }
        else {
            // When the intent has no extras at all, getExtras() returns null and the dispatch
            // starts as it does for a blank status.
            try {
                new AnonymousDispatchCompleteActivity.AnonDispatchProcessTask(AnonymousDispatchCompleteActivity.this, progressDialog).execute();
            } catch (Exception e) {
                mStatus.setText("Form Dispatch failed. Verify with the original sender that the form you are trying to open is still active.");
                setTitle("Form Dispatch Error");
                clearAnonStatus();
                exitBtn.setVisibility(View.VISIBLE);
                Utilities.logException(e);
                Utilities.logError("AnonymousDispatchCompleteActivity", "processStart(), exception : " + e.getMessage());
            }
        }
    }

    /**
     * Handler for the edit button, which only the Save branch makes visible. It reruns the task
     * with the token still held in GlobalState. Unlike processStart's catches, this one leaves the
     * shared state in place.
     */
    public void editAppClick(View v) {
        Utilities.logInfo("AnonymousDispatchCompleteActivity", "Reopening form");
        try {
            new AnonymousDispatchCompleteActivity.AnonDispatchProcessTask(AnonymousDispatchCompleteActivity.this, progressDialog).execute();
        } catch (Exception e) {
            mStatus.setText("Form Dispatch failed. Verify with the original sender that the form you are trying to open is still active.");
            exitBtn.setVisibility(View.VISIBLE);
            setTitle("Form Dispatch Error");
            Utilities.logException(e);
            Utilities.logError("AnonymousDispatchCompleteActivity", "editAppClick(), exception : " + e.getMessage());
        }
    }

    private void processExtraData() {
        Intent intent = getIntent();
        if (intent != null) {
            //  handle an explicit logout signal
            Boolean logout = intent.getBooleanExtra("LOGOUT", false);
            // After finish() the method returns, so no token is stored. processStart then sees
            // isFinishing() and does nothing.
            if (logout) {
                finish();
                return;
            }
            //  Are we launching from an anon dispatch link? Process...
            if (intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null && data.getHost() != null) {
                    String host = data.getHost();
                    String urlToParse = data.toString();

                    //  the base64-encoded token follows the anondispatch part of the link
                    if (host.equalsIgnoreCase(ANON_DISPATCH)) {
                        // Only the spellings "AnonDispatch" and "ANONDISPATCH" are rewritten, so
                        // that the lowercase indexOf below can find the marker.
                        String originalUrl = urlToParse.replace("AnonDispatch", "anondispatch");
                        originalUrl = originalUrl.replace("ANONDISPATCH","anondispatch");
                        String token = originalUrl.substring(originalUrl.indexOf(ANON_DISPATCH)+ANON_DISPATCH.length()+1);
                        // launchToken holds the decoded text, and every later lookup uses this
                        // decoded form.
                        token = Utilities.base64Decode(token);
                        // Both values stay set until clearAnonStatus runs.
                        GlobalState.getInstance().isAnonDispatchLaunch = true;
                        GlobalState.getInstance().launchToken = token;
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes processStart's getIntent() see the new intent's Status extra rather than
        // the one the activity was created with.
        setIntent(intent);
        processExtraData();
        processStart();
    }

    public void exitAnonClick(View v) {
        //  Send the task to the background, then finish and remove it from the recent apps list
        //  where the API allows it, otherwise just finish().
        moveTaskToBack(true);
        // Done before finishing, so the shared singleton holds no form and no token once this
        // screen is gone.
        clearAnonStatus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        else {
            finish();
        }
    }

    private void clearAnonStatus() {
        // Resets the launch fields of the shared GlobalState, and also marks the app as logged
        // out. processStart calls this on each final outcome, but onPostExecute's outcome branches
        // do not.
        GlobalState.getInstance().currentForm = null;
        GlobalState.getInstance().isAnonDispatchLaunch = false;
        GlobalState.getInstance().launchToken = null;
        GlobalState.getInstance().isLoggedIn = false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog that a running task may still be showing, before the window goes
        // away.
        if(progressDialog != null)
            progressDialog.hideProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //  disable the BACK button
        return;
    }

    /**
     * Static, and holds the activity only through a WeakReference, so a pending task does not keep
     * the screen alive. It returns true when it reaches a definite outcome (a ready form, or a
     * status to show) and false when no form was obtained or an exception occurred.
     */
    private static class AnonDispatchProcessTask extends AsyncTask<Object, String, Boolean> {
        private static final String LOG_TAG = AnonDispatchProcessTask.class.getName();

        private final WeakReference<AnonymousDispatchCompleteActivity> anonymousDispatchCompleteActivity;
        private TaskProgressDialog progressDialog;
        /**
         * The same text that processStart matches for the InvalidAuthorization status extra, so
         * both paths show the same message.
         */
        private final String STATUS_RESULT_INVALID_AUTH = "InvalidAuthorization";

        AnonDispatchProcessTask(AnonymousDispatchCompleteActivity activity, TaskProgressDialog progressDialogParam) {
            anonymousDispatchCompleteActivity = new WeakReference<>(activity);
            progressDialog = progressDialogParam;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            // retVal turns true only once a form is ready. The status outcomes return true early.
            Boolean retVal = false;
            String token = GlobalState.getInstance().launchToken;
            try {
                //  See if remote dispatch has been completed
                LibraryUtils utils = new LibraryUtils(anonymousDispatchCompleteActivity.get());
                publishProgress("Checking remote dispatch status...");
                // The remote status is stored whatever its value. Only "Completed" ends the task
                // here, and any other value lets the local check run next.
                String statusResult = utils.getRemoteAnonDispatchStatus(token);
                anonymousDispatchCompleteActivity.get().mStatusResult = statusResult;
                if (statusResult != null && statusResult.equalsIgnoreCase("Completed")) {
                    //  no form here
                    GlobalState.getInstance().currentForm = null;
                    return true;
                }
                else {
                    //  See if a local form dispatch has been completed
                    publishProgress("Checking local dispatch status...");
                    FormStatus formStatus = utils.getLocalFormStatusByRefId(token);
                    // Calling equals on the constant means a null local status simply falls
                    // through to authentication.
                    if (FormStatus.SUBMITTED.equals(formStatus)) {
                        // A locally submitted form is reported with the same "Completed" outcome
                        // as a remote completion.
                        anonymousDispatchCompleteActivity.get().mStatusResult = "Completed";
                        GlobalState.getInstance().currentForm = null;
                        return true;
                    }
                    else {
                        //  Authenticate with gatekeeper
                        publishProgress("Authenticating...");
                        AuthenticateResult auth = utils.authenticateAnonDispatch(token);
                        // A null result is a definite outcome, not a failure. It returns true, and
                        // onPostExecute shows the authentication message and its title through
                        // mStatusResult (views are touched on the UI thread only).
                        if (auth == null) {
                            anonymousDispatchCompleteActivity.get().mStatusResult = STATUS_RESULT_INVALID_AUTH;
                            GlobalState.getInstance().currentForm = null;
                            return true;
                        } else {
                            //  authentication succeeded...check form

                            //  Save the authenticated account and user info
                            GlobalState.getInstance().currentAccountId = auth.getAccountId();
                            GlobalState.getInstance().currentUserId = 0;
                            GlobalState.getInstance().currentUserName = auth.getEmail();

                            publishProgress("Retrieving form dispatch...");
                            // A local copy, such as one left by the Save outcome, is used before a
                            // remote fetch.
                            Form form = utils.retrieveLocalAnonDispatchForm(token);
                            if (form != null) {
                                Log.d(LOG_TAG, "Using local anon form instance.");
                                //  use local version of form
                                GlobalState.getInstance().currentForm = form;
                            } else {
                                Log.d(LOG_TAG, "Using remote anon form instance.");
                                //  use remote version
                                form = utils.retrieveRemoteAnonDispatchForm(token, progressDialog);
                            }
                            if (form != null) {
                                //  set up form for editing after setting dispatch status
                                publishProgress("Updating remote dispatch status...");
                                // The remote status is set to "Started" before the local copy is
                                // changed. An exception here skips setting retVal, so the task
                                // reports failure.
                                GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(token, "Started");
                                form.setDispatchStatus("Started");

                                // When the display mask name is blank, the form name is used in
                                // its place.
                                if (Utilities.stringIsBlank(form.getDisplayMaskNameBase())) {
                                    form.setDisplayMaskNameBase(form.getFormName());
                                }

                                DateTime dt = new DateTime();
                                // Joda's DateTime.toString gives an ISO 8601 timestamp with the
                                // default zone's offset.
                                form.setCreationTimeStamp(dt.withZone(DateTimeZone.getDefault()).toString());

                                GlobalState.getInstance().currentForm = form;
                                retVal = true;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception from the steps above is logged, and the task returns the false
                // that retVal still holds.
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, "exception : " + e.getMessage());
            }
            return retVal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while the activity is still referenced.
            if ((progressDialog != null) && (anonymousDispatchCompleteActivity.get() != null)) {
                progressDialog.showProgress("");
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // If the activity has been collected, the result is dropped and nothing is shown.
            if (anonymousDispatchCompleteActivity.get() != null) {
                progressDialog.hideProgress();
                // A true result with a form opens FormActivity, and a true result without one
                // shows the message chosen by mStatusResult. A false result shows the generic
                // failure.
                if (aBoolean) {
                    if (GlobalState.getInstance().currentForm != null) {
                        //  open the current form in the form activity
                        Intent intent = new Intent(anonymousDispatchCompleteActivity.get(), FormActivity.class);
                        anonymousDispatchCompleteActivity.get().startActivity(intent);
                    }
                    else if (!Utilities.stringIsBlank(anonymousDispatchCompleteActivity.get().mStatusResult)) {
                        if (anonymousDispatchCompleteActivity.get().mStatusResult.equalsIgnoreCase("Success")) {
                            anonymousDispatchCompleteActivity.get().mStatus.setText("Your form submission was successful!");
                            anonymousDispatchCompleteActivity.get().setTitle("Form Dispatch Successful");
                            anonymousDispatchCompleteActivity.get().exitBtn.setVisibility(View.VISIBLE);
                        }
                        else if (anonymousDispatchCompleteActivity.get().mStatusResult.equalsIgnoreCase("Completed")) {
                            anonymousDispatchCompleteActivity.get().mStatus.setText("This form has already been completed and submitted.  Nothing more to do here.");
                            anonymousDispatchCompleteActivity.get().setTitle("Form Dispatch Complete");
                            anonymousDispatchCompleteActivity.get().exitBtn.setVisibility(View.VISIBLE);
                        }
                        else if (anonymousDispatchCompleteActivity.get().mStatusResult.equalsIgnoreCase(STATUS_RESULT_INVALID_AUTH)) {
                            anonymousDispatchCompleteActivity.get().mStatus.setText("Authentication failed. Verify with the original sender that " +
                                    "the form you are trying to open is still active.");
                            anonymousDispatchCompleteActivity.get().setTitle("Form Dispatch Error");
                            anonymousDispatchCompleteActivity.get().exitBtn.setVisibility(View.VISIBLE);
                        }
                        else {
                            anonymousDispatchCompleteActivity.get().mStatus.setText("Unknown Error. " +
                                    "Verify with the original sender that the form you are trying to open is still active.");
                            anonymousDispatchCompleteActivity.get().setTitle("Form Dispatch Error");
                            anonymousDispatchCompleteActivity.get().exitBtn.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    anonymousDispatchCompleteActivity.get().mStatus.setText("Form Dispatch failed. " +
                            "Verify with the original sender that the form you are trying to open is still active.");
                    anonymousDispatchCompleteActivity.get().setTitle("Form Dispatch Error");
                    anonymousDispatchCompleteActivity.get().exitBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if(progressDialog != null) {
                // Each publishProgress call in doInBackground passes a single message, so
                // values[0] is the current one.
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The dialog is only hidden for a live activity that is not finishing. For a finishing
            // activity, onDestroy hides it instead.
            if (anonymousDispatchCompleteActivity.get() != null &&
                    !anonymousDispatchCompleteActivity.get().isFinishing())
            {
                progressDialog.hideProgress();
            }
        }
    }
}
