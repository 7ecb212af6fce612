package com.sydadex.fastfield;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private SharedProgressDialog progressDialog;

    /**
     * Async task that performs the login.
     *
     */
    private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult> {
        /**
         * Held weakly so the running task keeps no strong reference to the context.
         */
        private final WeakReference<Context> context;

        PerformLoginTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**
         * Returns null when authentication throws, so a null result must be treated as a failed
         * login.
         */
        protected AuthenticateResult doInBackground(String... params) {

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

            // Also stays null if authenticate itself returns nothing.
            AuthenticateResult ares = null;

            String username = params[0];
            String password = params[1];

            String preferGetAuth = "";

            try {

                LibraryUtils utils = new LibraryUtils(context.get());

                ares = utils.authenticate(username, password, preferGetAuth);

                Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - after authenticate() ");

            } catch (GatekeeperException gkEx) {
                Utilities.logException(gkEx);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() GEX " + gkEx.getLocalizedMessage());

            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() exception " + ex.getLocalizedMessage());
            }

            return ares;
        }
    }

    /**
     * Async task that performs the form submit to the server.
     *
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<FormActivity> formActivity;
        private SharedProgressDialog progressDialog;

        SubmitFormResultTask(FormActivity formActivity, SharedProgressDialog progressDialog) {
            this.formActivity = new WeakReference<>(formActivity);
            this.progressDialog = progressDialog;
        }

        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // The dialog was shown on the activity, so it is hidden only while that activity
            // exists and is not finishing.
            if ((formActivity.get() != null) && (!formActivity.get().isFinishing())) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // The message follows the preview flag of GlobalState's current form, not the form
            // passed to doInBackground.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                progressDialog.showProgress(formActivity.get(), "Ending Preview of Form...");
            } else {
                progressDialog.showProgress(formActivity.get(), "Submitting Form...");
            }
        }

        protected Boolean doInBackground(Object... params) {

            // Starts false, so every early return reports failure.
            boolean status = Boolean.FALSE;

            Form localForm = (Form) params[0];
            int accountId = GlobalState.getInstance().currentAccountId;
            int userId = GlobalState.getInstance().currentUserId;

            // A zero account id always stops the submit. A zero user id is allowed only for an
            // anonymous dispatch launch.
            if ((accountId == 0) || ((userId == 0) && (!GlobalState.getInstance().isAnonDispatchLaunch))) {
                // we should have the userId and accountId by this point, or we cant go on
                Utilities.logError("SubmitFormResultTask", "Submit FAILED - accountId and/or userId was 0. accountId: " + accountId + ", userId: " + userId);

                formActivity.get().errorType = ErrorType.SESSION_BAD;
                return status;  // should be false
            }

            try {

                if (!localForm.isPreview()) {

                    LibraryUtils utils = new LibraryUtils(formActivity.get().getApplicationContext());

                    status = Boolean.FALSE;
                    ArrayList<String> files = localForm.formMediaFiles();

                    // get auth params for s3
                    JSONObject s3UploadParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

                    // A null or empty media list skips the upload loop and goes straight to
                    // submitting the form data.
                    if (files != null && files.size() > 0) {

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading " + files.size() + " media files");

                        // Sorts the returned list in place, so uploads and their numbering follow
                        // file-name order.
                        Collections.sort(files);

                        publishProgress("Uploading Media...");
                        //Upload Media if any

                        int totalFile = files.size();

                        // The counter is 1-based and advances only after a successful upload. On
                        // failure the log therefore shows the failing file's position, e.g. "3 of
                        // 5" when the third file throws.
                        int i = 1;
                        for (String filename : files) {
                            publishProgress("Uploading Media, ..." + i + " of " + totalFile + " media files\n" + "For Form\"" + localForm.getFormName() + "\"");
                            try {
                                // upload the file to s3
                                utils.saveFormMedia(accountId, s3UploadParams, localForm, filename, i, totalFile);
                                i++;

                            } catch (GatekeeperException gkEx) {
                                String errMessage;

                                // For 301, 401 and 403 the server's message is kept. Any other
                                // status is reported as a media error that names the file.
                                if (gkEx.getStatusCode() == 301) {
                                    errMessage = gkEx.getMessage();
                                    formActivity.get().errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (gkEx.getStatusCode() == 401) {
                                    errMessage = gkEx.getMessage();
                                    formActivity.get().errorType = ErrorType.AUTHENTICATION;
                                } else if (gkEx.getStatusCode() == 403) {
                                    errMessage = gkEx.getMessage();
                                    formActivity.get().errorType = ErrorType.SESSION_BAD;
                                } else {
                                    formActivity.get().errorType = ErrorType.MEDIA;
                                    errMessage = "Error Saving Media : " + filename;
                                }

                                // remember the media directory of the failed upload
                                formActivity.get().errorMediaDirectory = localForm.mediaDirectory();

                                Utilities.logError("FormActivity", "SubmitFormResultTask : upload of media files failed, Error: " +
                                        formActivity.get().errorType + ", Error Message: " + errMessage +
                                        ", FileName = " + filename + ", " + i + " of " + totalFile + " media files");

                                // status is still false here, so one failed file stops the
                                // remaining uploads and the form data submit.
                                return status;
                            }
                        }

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }

                    publishProgress("Submitting Data for Form \n" + "\"" + localForm.getFormName() + "\"");

                    try {
                        // save the form data
                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : Submitting form, has workflow : " + ((null != localForm.getWorkflow()) ? true : false));

                        // Reuses the upload parameters fetched once before the media loop.
                        status = utils.saveFormDataResult(s3UploadParams, localForm, false, formActivity.get(), accountId, userId);

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : Form Submit Status = " + status);

                    } catch (GatekeeperException gkEx) {
                        formActivity.get().processGateKeepException(gkEx, localForm.getFormName());
                        return status;
                    }

                    // A false result with no exception also ends the task as a failure.
                    if (!status) {
                        String formError = "Error Saving Form : " + "\"" + localForm.getFormName() + "\"";
                        return status;
                    }
                } else {

                    // Preview forms upload nothing; only the dispatch with this id is recalled.
                    LibraryUtils utils = new LibraryUtils(formActivity.get().getApplicationContext());

                    utils.formDispatchRecall(localForm.getDispatchId());
                }
            } catch (GatekeeperException gkEx) {
                formActivity.get().processGateKeepException(gkEx, localForm.getFormName());
                return status;
            } catch (Exception ex) {
                // Other exceptions fail the task without setting errorType.
                Utilities.logError("FormActivity", "SubmitFormResultTask : doInBackground, Error: " + ex.getMessage());
                return false;
            }

            // Reached only when every upload and the data save succeeded, or when the preview
            // recall did not throw.
            return true;
        }

        /*
        *  If we are in kiosk mode, show the completion screen.
        *  otherwise just finish this activity
        * */
        private void stopAndCheckKiosk() {

            if (formActivity.get() != null) {

                formActivity.get().finish();

                // In kiosk mode the current form is cleared and the completion screen is started
                // after this activity is told to finish.
                if (GlobalState.getInstance().kioskMode) {
                     GlobalState.getInstance().currentForm = null;
                     Intent intent = new Intent();
                     intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                     formActivity.get().startActivity(intent);
                 }
            }
        }
    }

    /**
     * This task checks the workflow dates on the form (existing workflow form data) against the workflow on the server.
     *
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {
        /**
         * perform a check on the WorkflowUtility to see if any workflow instances associated with our aid no longer exist, or have been updated
         * @return the workflow info, or null if the check failed
         */
        protected WorkflowWrapper doInBackground(Object... params) {
            // Stays null when the check throws, which callers read as a failed check.
            WorkflowWrapper deletedInstances = null;

            try {
                Form form = (Form)params[0];
                deletedInstances = WorkflowUtility.checkForWorkflowInfo(form);
            }
            catch (Exception ex) {
                Utilities.logError("WorkflowTask", ex.getMessage());
            }

            return deletedInstances;
        }
    }

    /**
     * Threaded subclass for loading a PDF Report from the server.
     *
     */
    private static class DownloadPDFTask extends AsyncTask<Object, String, String> {

        private final WeakReference<FormActivity> formActivity;
        SharedProgressDialog progressDialog;
        String mMediaPath = null;
        private int errorCode = 0;

        DownloadPDFTask(FormActivity formActivity, SharedProgressDialog progressDialog) {
            this.formActivity = new WeakReference<>(formActivity);
            this.progressDialog = progressDialog;
        }

        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            String preAlertMessage = "Generating PDF Report...";
            progressDialog.showProgress(formActivity.get(), preAlertMessage);
        }

        protected String doInBackground(Object... params) {
            String mediaPath = null;
            // The report is built from GlobalState's current form; params are not read.
            Form formObject = GlobalState.getInstance().currentForm;

            try {
                InputStream is = GatekeeperApiClient.getInstance().generatePDF(formObject.getSubmissionId());

                long FILE_SIZE = 0;

                if (is != null) {
                    String feed_filename = formObject.getSubmissionId();

                    // replace forward slashes in the file name

                    String displayMask = formObject.getDisplayReferenceMask();

                    if (displayMask != null && displayMask.trim().length() > 0) {
                        // we got a display mask
                        feed_filename = formObject.renderFormDisplayMask().replaceAll("/", "_");
                    }


                    // The file is named after the submission id unless a non-blank display mask
                    // exists. In that case the rendered mask is used with "/" turned into "_", so
                    // "A/B" becomes "A_B.pdf" and cannot add a directory level.
                    mMediaPath = Environment.getExternalStorageDirectory() + "/" + GlobalState.getInstance().getStorageDirectoryName() + String.format("/%s.pdf", feed_filename);

                    File file = new File(mMediaPath);
                    // Deletes any report left under the same name by an earlier download before
                    // the new copy is written.
                    if (file.exists()) {
                        file.delete();
                        file = new File(mMediaPath);
                    }

                    // Example: a 1500-byte body is written to disk but still yields a null path,
                    // because only copies of at least 2000 bytes are handed back.
                    FILE_SIZE = Utilities.copy(is, file);
                    is.close();
                }

                // if the returned file is a really small size, then something is wrong, return null
                if (FILE_SIZE < 2000) {
                    mediaPath = null;
                } else {
                    mediaPath = mMediaPath;
                }

            } catch (GatekeeperException gkEx) {
                Utilities.logError("FormActivity","DownloadPDFTask() " + gkEx.getMessage());
                errorCode = gkEx.getStatusCode();
                mediaPath = null;
            }

            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("FormActivity","DownloadPDFTask() " + ex.getMessage());
                mediaPath = null;
            }
            return mediaPath;
        }

        protected void onPostExecute(String file) {

            File showFile = null;

            // A null or empty path means generation failed. A non-empty path shows an alert only
            // if the file is no longer on disk.
            if (file != null && !file.isEmpty()) {

                if ((formActivity.get() != null) && (!formActivity.get().isFinishing())) {
                    progressDialog.hideProgress();
                }
                showFile = new File(file);

                if (!showFile.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                    builder.setTitle("FORM PDF REPORT - GENERATION ERROR");

                    String  formPreviewMessage = "Error generating PDF report. Please verify that this form has not been deleted on the server.";

                    builder.setMessage(formPreviewMessage);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //dont do anything
                                }
                            });

                    builder.show();

                }
            } else {
                //display generic error message
                if ((formActivity.get() != null) && (!formActivity.get().isFinishing())) {
                    progressDialog.hideProgress();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());

                String  alertMessage = "Error generating PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.";

                // errorCode stays 0 unless a GatekeeperException was caught, so only a caught 401
                // gets the authentication-specific text.
                if (errorCode == 401) {
                    builder.setTitle("FORM PDF REPORT - AUTHENTICATION ERROR");

                    alertMessage = "Error generating PDF report due to invalid authentication. Please confirm you are not logged into another device and try to login again.";
                } else {
                    builder.setTitle("FORM PDF REPORT - ERROR");
                }

                builder.setMessage(alertMessage);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //dont do anything
                            }
                        });

                builder.show();
            }
        }
    }


}
