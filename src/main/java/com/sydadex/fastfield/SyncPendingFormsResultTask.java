/*
 * Uploads a batch of pending forms on a background thread, sending each form's media files first
 * and then its form data, while a shared dialog shows progress. doInBackground walks the list in
 * order and stops at the first failure. It records the failure kind, the status code, the messages
 * and the failing media file in fields. onPostExecute reads those fields on the UI thread to
 * choose which alert to show, or refreshes the library list on success. Media uploads can resume:
 * a failed upload writes the failing file's position to an error file in the form's media
 * directory, and the next run skips the files before it.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The first Object argument is the form list, progress values are single strings, and the Boolean
 * result tells onPostExecute whether to refresh or show an alert. One instance serves one run,
 * because the error fields below are filled in by that run.
 */
public class SyncPendingFormsResultTask extends AsyncTask<Object, String, Boolean> {
    private static final String LOG_TAG = SyncPendingFormsResultTask.class.getSimpleName();
    /**
     * Held weakly so a running sync does not keep a destroyed activity alive. Every use calls
     * get() again and checks for null, since the reference can clear at any point.
     */
    private final WeakReference<FragmentActivity> fragmentActivity;
    /**
     * Held strongly and used only by the alert buttons, which reload the forms listing after a
     * failure.
     */
    private final LibraryDetailFragment libraryDetailFragment;

    /**
     * A singleton dialog: shown in onPreExecute, its text replaced by onProgressUpdate, and hidden
     * in onPostExecute or onCancelled.
     */
    private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();

    /**
     * Starts as OTHER. Any path that returns false without setting it shows the Other alert, such
     * as a false result from saveFormDataResult or an unexpected exception.
     */
    private ErrorType error = ErrorType.OTHER;
    /**
     * The HTTP status from the last GatekeeperException; doInBackground maps it to the error kind.
     */
    private int errorCode = 0;
    /**
     * Text placed into the media upload alert: either the failing file's name or the exception
     * message.
     */
    private String errorType = "";
    /**
     * The server's message from a failed form data post. onPostExecute shows it only for Direct
     * Post accounts.
     */
    private String exceptionMsg = "";
    /**
     * Together with errorMediaDirectory, this locates the failing media file, so onPostExecute can
     * test whether it still exists on disk.
     */
    private String errorFileName = "";
    private String errorMediaDirectory = "";
    /**
     * Set only when the failing media file was missing locally. The YES button uses its submission
     * id to move the form back to In-Progress.
     */
    private Form currentForm = null;

    // used for error handling to determine error message on Direct Post gateway
    private boolean isDirectPostAccount;

    /**
     * The override URLs are read once here, so the Direct Post decision stays fixed for this run.
     * Either URL being non-blank is enough.
     */
    SyncPendingFormsResultTask(FragmentActivity fragmentActivity, LibraryDetailFragment libraryDetailFragment) {
        super();
        this.fragmentActivity = new WeakReference<>(fragmentActivity);
        this.libraryDetailFragment = libraryDetailFragment;

        // determine if Direct Post gateway account in use
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(fragmentActivity.getApplicationContext())) ||
                !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(fragmentActivity.getApplicationContext()));
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        // Only the first string of each publishProgress call is shown; every call in
        // doInBackground passes exactly one.
        sharedProgressDialog.updateProgressMessage(messages[0]);
    }

    @Override
    protected void onCancelled() {
        // Hides the dialog only while the activity is still alive and not finishing, because the
        // dialog belongs to that activity.
        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing())
            sharedProgressDialog.hideProgress();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog is visible before the first
        // progress message replaces its text.
        sharedProgressDialog.showProgress(fragmentActivity.get(), "Submitting Forms from Sync...");
    }

    /*
     *  param 1 forms ArrayList<FormSimple>
     **/
    @Override
    protected Boolean doInBackground(Object... data) {
        Boolean ret = false;

        // Unchecked cast: the caller must pass an ArrayList<FormSimple> as the first argument.
        // This line sits outside the try below.
        ArrayList<FormSimple> forms = (ArrayList<FormSimple>) data[0];
        try {
            LibraryUtils libraryUtils = new LibraryUtils(fragmentActivity.get());

            int accountId = GlobalState.getInstance().currentAccountId;
            int userId = GlobalState.getInstance().currentUserId;

            // Rejects a missing session: an account id of 0, or a user id of 0 unless the app was
            // launched for anonymous dispatch, where no user id is expected. Nothing is uploaded,
            // and SESSION_BAD leads to the authentication alert.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch)) {
                Utilities.logError(LOG_TAG, "Sync Pending Forms FAILED. accountId and/or userId was 0. accountId: " + accountId + ", userId: " + userId);
                error = ErrorType.SESSION_BAD;
                return ret;
            }

            Boolean result;
            ArrayList<String> mediaFiles;
            // The upload auth parameters are fetched once and reused for every media file and form
            // in this batch. Any exception here reaches the outer catch and returns false with
            // error still OTHER.
            JSONObject authParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

            // formNumber is the 1-based number of the current form. It is shown in the media messages
            // and advanced only after the form data message at the end of each form.
            int formCount = forms.size(), formNumber = 1;
            for (FormSimple form1 : forms) {
                Form form = libraryUtils.retrieveFormInstanceForm(form1.getInstanceId());
                mediaFiles = form.formMediaFiles();
                // This resume marker sits in each form's own media directory. Its presence picks
                // which upload loop runs below, and it is deleted only after the form data is
                // accepted.
                String errorFile = form.mediaDirectory() + "/errorFile.txt";

                if (mediaFiles != null && mediaFiles.size() > 0) {
                    Utilities.logRemote(LOG_TAG, "Uploading " + mediaFiles.size() + " media files");

                    // Sorting gives the same order on every attempt. The resume position in the
                    // error file counts positions, not names, so it depends on this order.
                    Collections.sort(mediaFiles);
                    result = true;
                    // index is pre-incremented inside each saveFormMedia call, so after the call
                    // for the nth file it equals n+1, and createErrorFile(index - 1) records n.
                    // Example: three files, failing on the second: that call receives 3, and 2 is
                    // written.
                    int index = 1, count = mediaFiles.size();

                    if (libraryUtils.isErrorFile(errorFile)) {
                        // resume with the media file that failed on the previous attempt
                        int start = libraryUtils.getErrorFileCount(errorFile);
                        for (String file : mediaFiles) {
                            if (start > index) {
                                index++;
                            } else {
                                // With formNumber 1 and index 2 of 3, this shows "Uploading
                                // Media1, ...2 of 3 media files" and then the form name.
                                publishProgress("Uploading Media" + formNumber + ", ..." + index + " of " + count + " media files\nFor Form \"" + form.getFormName() + "\"");
                                try {
                                    libraryUtils.saveFormMedia(accountId, authParams, form, file, ++index, count);
                                } catch (GatekeeperException ex) {
                                    errorCode = ex.getStatusCode();
                                    Utilities.logError(LOG_TAG, "Submitting form FAILED, Error: " + error);
                                    // On 301, 401 and 403 no new error file is written, so the
                                    // existing marker is left unchanged and the next run resumes
                                    // at the same position.
                                    if (errorCode == 301) {
                                        error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                    } else if (errorCode == 401) {
                                        error = ErrorType.AUTHENTICATION;
                                    } else if (errorCode == 403) {
                                        error = ErrorType.SESSION_BAD;
                                    } else {
                                        // Tells an upload failure apart from a missing local file.
                                        // If the file exists, its position is saved for resume. If
                                        // not, the form is kept in currentForm so the alert can
                                        // offer to move it back. onPostExecute repeats this
                                        // existence check to choose its alert.
                                        if (new File(form.mediaDirectory(), file).exists()) {
                                            error = ErrorType.MEDIA;
                                            libraryUtils.createErrorFile(index - 1, errorFile);
                                        } else {
                                            error = ErrorType.MEDIA;
                                            currentForm = form;
                                        }
                                    }
                                    // In this resume path the alert names the file; the
                                    // first-attempt path below uses the exception message instead.
                                    errorType = "Could not submit media file " + file;
                                    errorFileName = file;
                                    errorMediaDirectory = form.mediaDirectory();
                                    return ret;
                                }
                            }
                        }
                        Utilities.logRemote(LOG_TAG, "Uploading media files SUCCESSFUL");
                    } else {
                        // No marker exists, so every sorted file is uploaded, starting at position
                        // 1.
                        for (String file : mediaFiles) {
                            publishProgress("Uploading Media" + formNumber + ", ..." + index + " of " + count + " media files\nFor Form \"" + form.getFormName() + "\"");

                            try {
                                libraryUtils.saveFormMedia(accountId, authParams, form, file, ++index, count);
                            } catch (GatekeeperException ex) {
                                errorCode = ex.getStatusCode();
                                Utilities.logError(LOG_TAG, "Submitting form FAILED, Error: " + error);
                                // On 301, 401 and 403 no error file is written, so a later run
                                // starts again from the first media file.
                                if (errorCode == 301) {
                                    error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                } else if (errorCode == 401) {
                                    error = ErrorType.AUTHENTICATION;
                                } else if (errorCode == 403) {
                                    error = ErrorType.SESSION_BAD;
                                } else {
                                    if (new File(form.mediaDirectory(), file).exists()) {
                                        error = ErrorType.MEDIA;
                                        libraryUtils.createErrorFile(index - 1, errorFile);
                                    } else {
                                        error = ErrorType.MEDIA;
                                        currentForm = form;
                                    }
                                }
                                // The exception message becomes the detail text in the media
                                // alert.
                                errorType = ex.getMessage();
                                errorFileName = file;
                                errorMediaDirectory = form.mediaDirectory();
                                return ret;
                            }
                        }
                    }
                    Utilities.logRemote(LOG_TAG, "Uploading media files SUCCESSFUL");
                }
                // Example text: "Submitting Form Data, 2 of 5 forms", followed by the form name.
                publishProgress("Submitting Form Data, " + formNumber++ + " of " + formCount + " forms\nFor Form \"" + form.getFormName() + "\"");

                try {
                    Utilities.logRemote(LOG_TAG, "Submitting form ");
                    // A false result returns at once with error left at OTHER. The error file is
                    // not deleted, so the media resume position survives.
                    result = libraryUtils.saveFormDataResult(authParams, form, true, this.fragmentActivity.get(), accountId, userId);
                    Utilities.logRemote(LOG_TAG, "Form Submit SUCCESS");
                    if (!result) {
                        return result;
                    }
                    // The marker is removed only after the form data succeeds, so a later sync of
                    // this form starts its media from the beginning.
                    libraryUtils.deleteErrorFile(errorFile);
                } catch (GatekeeperException ex) {
                    exceptionMsg = ex.getErrorMessage();
                    errorCode = ex.getStatusCode();
                    Utilities.logError(LOG_TAG, "Submitting form FAILED");
                    // Order matters: a 401 on a Direct Post account becomes DIRECT_POST before the
                    // generic 401 check, while other accounts get AUTHENTICATION. Any status not
                    // listed becomes FORM_DATA. Each branch returns, so the remaining forms are
                    // not sent.
                    if (isDirectPostAccount && ex.getStatusCode() == 401) {
                        error = ErrorType.DIRECT_POST;
                        return ret;
                    } else if (errorCode == 301) {
                        error = ErrorType.CLIENT_PROTOCOL_AUTH;
                        return ret;
                    } else if (errorCode == 401) {
                        error = ErrorType.AUTHENTICATION;
                        return ret;
                    } else if (errorCode == 403) {
                        error = ErrorType.SESSION_BAD;
                        return ret;
                    } else {
                        error = ErrorType.FORM_DATA;
                        return ret;
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(LOG_TAG, e.getMessage());
            return ret;
        }

        // Reached only after every form's media and data succeeded. An empty list also lands here
        // and returns true without any upload.
        return true;
    }


    @Override
    protected void onPostExecute(final Boolean result) {
        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing()) {
            sharedProgressDialog.hideProgress();
        }

        // Cleared whatever the outcome.
        GlobalState.getInstance().currentForm = null;

        if (fragmentActivity.get() != null) {
            String ex;
            if (result) {
                if (fragmentActivity.get().getResources() != null) {
                    // On success, refreshes the library list, including its counts, under the
                    // library name resource.
                    new LibraryListRefreshTask(fragmentActivity.get(), fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                }
            } else {
                // The server message is used only for Direct Post accounts; otherwise ex starts
                // blank and each case supplies its own text. exceptionMsg is set only on a form
                // data failure, so media alerts always use the composed text.
                if (Utilities.stringIsBlank(this.exceptionMsg) || !isDirectPostAccount)
                    ex = "";
                else
                    ex = this.exceptionMsg;

                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity.get());
                switch (error) {
                    case MEDIA:
                        // Checks the failing file again. If it is missing, the YES/NO prompt
                        // offers to move the form back to In-Progress. If it is present, a plain
                        // upload error says the next attempt resumes where it left off.
                        File mfile = new File(errorMediaDirectory, errorFileName);
                        if (!mfile.exists()) {
                            Utilities.logError(LOG_TAG, "Form Sync Error - Media: " + "The form is missing one or media files, which were probably manually deleted outside of the application. It is suggested that you move the form back to the In-Progress folder where you can fix the errors. Would you like to do this now?");
                            builder.setTitle("Form Sync Error  - Media");
                            builder.setMessage("The form is missing one or media files, which were probably manually deleted outside of the application. It is suggested that you move the form back to the In-Progress folder where you can fix the errors. Would you like to do this now?");
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (fragmentActivity.get() != null) {
                                        LibraryUtils libraryUtils = new LibraryUtils(fragmentActivity.get());
                                        // currentForm is stored in doInBackground only in the
                                        // missing-file branch, which matches this branch. It is
                                        // cleared once the status changes.
                                        libraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
                                        currentForm = null;

                                        // In the two-pane layout the list fragment is on screen
                                        // beside the detail and is refreshed too; in a single pane
                                        // only the detail listing reloads. The NO and OK handlers
                                        // repeat these refresh steps.
                                        if (GlobalState.getInstance().isTwoPane) {
                                            FragmentManager fragmentManager = fragmentActivity.get().getSupportFragmentManager();
                                            LibraryListFragment listFragment = (LibraryListFragment) fragmentManager.findFragmentById(R.id.library_list);
                                            listFragment.refreshListing();
                                        }
                                        libraryDetailFragment.loadFormsListing();

                                        // Refresh the library list counts (red 123 bubbles)...
                                        if (fragmentActivity.get().getResources() != null) {
                                            new LibraryListRefreshTask(fragmentActivity.get(), fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (fragmentActivity.get() != null) {
                                        if (GlobalState.getInstance().isTwoPane) {
                                            FragmentManager fragmentManager = fragmentActivity.get().getSupportFragmentManager();
                                            LibraryListFragment listFragment = (LibraryListFragment) fragmentManager.findFragmentById(R.id.library_list);
                                            listFragment.refreshListing();
                                        }
                                        libraryDetailFragment.loadFormsListing();

                                        // Refresh the library list counts (red 123 bubbles)...
                                        if (fragmentActivity.get().getResources() != null) {
                                            new LibraryListRefreshTask(fragmentActivity.get(), fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                        }
                                    }
                                }
                            });
                        } else {
                            if (Utilities.stringIsBlank(ex)) {
                                // errorType holds either the file name text or the exception
                                // message set in doInBackground.
                                ex = "Form submit error. " + this.errorType + ". This could possibly be related to slow or no internet connectivity, or your application has been idle too long and your session has expired (you need to log back in).  When you have better connectivity or have re-logged in, attempt to submit again. The form will start submitting from where it left off. \n If the problem persists contact support.";
                            }
                            Utilities.logError("Form Submit Error", ex);
                            builder.setTitle("Form Submit Error");
                            builder.setMessage(ex);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // dismiss dialog
                                    if (fragmentActivity.get() != null) {
                                        if (GlobalState.getInstance().isTwoPane) {
                                            FragmentManager fragmentManager = fragmentActivity.get().getSupportFragmentManager();
                                            LibraryListFragment listFragment = (LibraryListFragment) fragmentManager.findFragmentById(R.id.library_list);
                                            listFragment.refreshListing();
                                        }
                                        libraryDetailFragment.loadFormsListing();

                                        // Refresh the library list counts (red 123 bubbles)...
                                        if (fragmentActivity.get().getResources() != null) {
                                            new LibraryListRefreshTask(fragmentActivity.get(), fragmentActivity.get().getResources().getString(R.string.library_name)).execute();
                                        }
                                    }
                                }
                            });
                        }
                        // get() is read again before showing, since the weak reference may have
                        // cleared while the dialog was being built.
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;

                    case FORM_DATA:
                        if (Utilities.stringIsBlank(ex)) {
                            // ex is blank here, so the concatenation yields only the fixed text.
                            // The bracketed tag differs per case, which shows in the log which
                            // branch ran.
                            ex = ex + "The form submission has failed to submit the form data. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF - Form Data]";
                        }
                        Utilities.logError("Form Sync Error - Form Data", ex);
                        builder.setTitle("Form Sync Error - Form Data");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss dialog
                            }
                        });
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;

                    case OTHER:
                        if (Utilities.stringIsBlank(ex)) {
                            ex = ex + "The form submission has failed with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF - Other]";
                        }
                        Utilities.logError("Form Sync Error - Other", ex);
                        builder.setTitle("Form Sync Error - Other");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss dialog
                            }
                        });
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;

                    case CLIENT_PROTOCOL_AUTH:
                        if (Utilities.stringIsBlank(ex)) {
                            ex = ex + "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device. Exit the application and try to login again. [LDF - Client Protocol]";
                        }
                        Utilities.logError("Error Sync Form - Authentication, Session Invalidated", ex);
                        builder.setTitle("Error Sync Form - Authentication, Session Invalidated");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss dialog
                            }
                        });
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;

                    case AUTHENTICATION:
                        if (Utilities.stringIsBlank(ex)) {
                            ex = ex + "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device and try to login again. [LDF - Authentication]";
                        }
                        Utilities.logError("Form Sync Error - Authentication", ex);
                        builder.setTitle("Form Sync Error - Authentication");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss dialog
                            }
                        });
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;

                    case SESSION_BAD:
                        if (Utilities.stringIsBlank(ex)) {
                            // SESSION_BAD reuses the AUTHENTICATION title and text. A 403, a
                            // missing session and a 401 therefore look the same to the user.
                            ex = ex + "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device and try to login again. [LDF - Authentication]";
                        }
                        Utilities.logError("Form Sync Error - Authentication", ex);
                        builder.setTitle("Form Sync Error - Authentication");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // dismiss dialog
                               }
                           }
                        );
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }

                        break;

                    case DIRECT_POST:
                        if (Utilities.stringIsBlank(ex)) {
                            // Here the text is assigned rather than appended. This case is reached
                            // when the Direct Post server gave no message.
                            ex = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  Please check your account settings or check with your account administrator. You will need to logout and login again once the account settings are corrected.";
                        }
                        Utilities.logError("Form Sync Error - Direct Post", ex);
                        builder.setTitle("Form Sync Error - Direct Post");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {

                                       // dismiss dialog

                                   }
                               }
                        );
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }

                        break;

                    // Handles any ErrorType constant not listed above, with its own log tag.
                    default:
                        if (Utilities.stringIsBlank(ex)) {
                            ex = ex + "The form submission has failed, with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF - Unknown]";
                        }
                        Utilities.logError("Form Sync Error - Default", ex);
                        builder.setTitle("Form Sync Error - Default");
                        builder.setMessage(ex);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss dialog
                            }
                        });
                        if (fragmentActivity.get() != null) {
                            builder.show();
                        }
                        break;
                }
            }
        }
    }
}
