package com.sydadex.fastfield;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The form being edited lives in GlobalState.currentForm rather than in this activity. Submitting
 * or storing the form sets it back to null before closing.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private SharedProgressDialog progressDialog;

    // Looks up the workflow information for the form passed as the first parameter; null on failure.
    private static class WorkflowTask extends AsyncTask<Object,String,WorkflowWrapper>
    {
        @Override
        protected WorkflowWrapper doInBackground(Object... params)
        {
            WorkflowWrapper wf;
            try
            {
                wf = WorkflowUtility.checkForWorkflowInfo((Form) params[0]);
            }
            catch (Exception e)
            {
                Utilities.logError("WorkflowTask",e.getMessage());
                wf = null;
            }
            return wf;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // In kiosk mode, Up navigation asks for a password instead of leaving the form.
        if (id == android.R.id.home) {
            if (GlobalState.getInstance().kioskMode)
            {
                checkPasswordDialog();
                return true;
            }
            else
            {
                finish();
                return true;
            }
        }
        switch (id) {
            // Leaves the form through the anonymous dispatch return path, without validating or
            // saving here.
            case R.id.action_formexit:
                returnToAnonDispatch();
                return true;
            case R.id.action_formresult: {
                // With no current form there is nothing to validate or submit, so the screen just
                // closes.
                if (GlobalState.getInstance().currentForm == null) {
                    finish();
                } else {

                    final ArrayList<ValidationItem> validations = validateForm();
                    final boolean allowFormSubmissionsWithErrors = GlobalState.getInstance().currentForm.getAllowFormSubmissionsWithErrors();

                    // Validation errors block submission unless the form allows submitting with
                    // errors. OK on the alert then shows the errors to the user.
                    if (validations.size() > 0 && !allowFormSubmissionsWithErrors) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setTitle("Form Submit");
                        alert.setMessage("This form contains validation errors and cannot be submitted.  Please Fix and try again.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showValidationErrors(validations);
                            }
                        });
                        // Showing a dialog on an activity that is finishing would attach a window
                        // to a closing activity, so the alert is skipped in that case.
                        if (!isFinishing()) {
                            alert.show();
                        }
                        // break leaves the switch, so this case ends by returning
                        // super.onOptionsItemSelected(item) rather than true.
                        break;


                    }
                    // Ending a preview needs to be online so the dispatch can be recalled. While
                    // working offline, the preview is refused before any confirmation is asked.
                    if (GlobalState.getInstance().currentForm.isPreview() && GlobalState.getInstance().workOffline) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setTitle("Cannot End Preview");
                        alert.setMessage("You must be online when ending the Preview of a form, so that the form dispatch can be recalled. Please move to the application to online mode and try again.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;
                    }

                    // The same confirmation serves both ending a preview and submitting. Only its
                    // wording differs.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    if (GlobalState.getInstance().currentForm.isPreview()) {
                        alert.setTitle("End Preview?");
                        alert.setMessage("Are you sure you want to end this Preview of the form? It will no longer be available for editing");
                    } else {
                        alert.setTitle("Submit?");
                        alert.setMessage("Are you sure you want to submit this form? It will no longer be available for editing");
                    }
                    // A null listener makes CANCEL just close the dialog and leave the form
                    // untouched.
                    alert.setNegativeButton("CANCEL", null);
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Working offline, the form goes to local storage only if it
                                    // has no workflow or its workflow may be completed offline.
                                    // Otherwise the else branch below handles it.
                                    if (GlobalState.getInstance().workOffline) {
                                        if (GlobalState.getInstance().currentForm.getWorkflow() == null
                                                || (GlobalState.getInstance().currentForm.getWorkflow() != null && allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow()))) {
                                            // Email on submit needs a connection. OK keeps the
                                            // form IN_PROGRESS and leaves this screen open. "No
                                            // Email" moves it to SYNC and closes the screen.
                                            if (GlobalState.getInstance().emailOnSubmit) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("Working Offline");
                                                alert.setMessage("You are currently working offline. In Settings you have elected to send an email when submitting the form. This can only be done when online. You can skip the email step by selecting the No Email button and the form will be moved to the Sync folder.");


                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                        // OK keeps the form IN_PROGRESS and leaves
                                                        // currentForm set, so the user can keep editing and
                                                        // submit once online.
                                                        utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                                                    }
                                                });
                                                alert.setNegativeButton("No Email", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                        utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                                        GlobalState.getInstance().currentForm = null;
                                                        finish();
                                                    }
                                                });

                                                if (!isFinishing()) {
                                                    alert.show();
                                                }
                                            } else {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("Working Offline");
                                                if (GlobalState.getInstance().currentForm.isPreview()) {
                                                    alert.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                                                } else {
                                                    alert.setMessage("You are currently working offline. This form will be saved in the Sync folder and can then be submitted when you are online again (not working offline).");
                                                }


                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // A preview is stored as PREVIEWED and any other
                                                        // form as SYNC. Kiosk mode creates a kiosk instance
                                                        // instead of saving to the local database.
                                                        if (GlobalState.getInstance().currentForm.isPreview()) {
                                                            LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                            if (GlobalState.getInstance().kioskMode) {
                                                                utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                                                            } else {
                                                                utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                                                            }

                                                        } else {
                                                            LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                            if (GlobalState.getInstance().kioskMode) {
                                                                utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                                            } else {
                                                                utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                                            }
                                                        }
                                                        // currentForm is cleared before finish() so that no
                                                        // later screen picks up a form that has already been
                                                        // stored. finish() only schedules the close, so the
                                                        // kiosk completion screen can still be started
                                                        // afterwards.
                                                        GlobalState.getInstance().currentForm = null;
                                                        finish();
                                                        if (GlobalState.getInstance().kioskMode) {
                                                            Intent kioskcompleteIntent = new Intent();
                                                            kioskcompleteIntent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                                            startActivity(kioskcompleteIntent);
                                                        }
                                                    }
                                                });
                                                if (!isFinishing()) {
                                                    alert.show();
                                                }
                                            }
                                        } else {
                                            // The workflow here cannot be finished offline. A
                                            // preview still ends and is stored as PREVIEWED. Any
                                            // other form is kept IN_PROGRESS and the screen stays
                                            // open.
                                            AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                            alert.setTitle("Working Offline");
                                            if (GlobalState.getInstance().currentForm.isPreview()) {
                                                alert.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                                            } else {
                                                alert.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and log back in, or switch to Online mode and try again.");
                                            }
                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    if (GlobalState.getInstance().currentForm.isPreview()) {
                                                        LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                        // Only the preview path clears currentForm and
                                                        // closes. The non-preview path leaves the user on
                                                        // the form.
                                                        utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.PREVIEWED);
                                                        GlobalState.getInstance().currentForm = null;
                                                        finish();
                                                    } else {
                                                        LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                                        utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                                                    }
                                                }
                                            });
                                            if (!isFinishing()) {
                                                alert.show();
                                            }
                                        }
                                    } else {
                                        // The app is in online mode but no network is reachable.
                                        // The form is handled like the offline case, except that
                                        // the email setting is not consulted.
                                        if (!Utilities.isNetworkAvailable()) {
                                            // A workflow that cannot be finished offline keeps the
                                            // form IN_PROGRESS and leaves the screen open. Every
                                            // other form goes to SYNC below.
                                            if ((GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow()))) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("No Internet Connection");
                                                alert.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and back in, or switch to Online mode and try again.");
                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // The form is kept IN_PROGRESS without clearing
                                                        // currentForm, so it stays open for a later online
                                                        // submit.
                                                        LibraryUtils utils = new LibraryUtils(FormActivity.this.getApplicationContext());
                                                        utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);

                                                    }
                                                });

                                                if (!isFinishing()) {
                                                    alert.show();
                                                }

                                            } else {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("No Internet Connection");
                                                alert.setMessage("Please verify you have a connected mobile data connection or that your wifi is connected and working.  Your form will be moved into the Sync folder. Please Sync the form when you have better internet access.");
                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        LibraryUtils utils = new LibraryUtils(FormActivity.this.getApplicationContext());
                                                        if (GlobalState.getInstance().kioskMode) {
                                                            utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                                        } else {
                                                            utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                                                        }

                                                        GlobalState.getInstance().currentForm = null;
                                                        finish();
                                                        // The kiosk completion screen is shown only after
                                                        // the form has been stored and this screen has been
                                                        // told to close.
                                                        if (GlobalState.getInstance().kioskMode) {
                                                            Intent kioskcompleteIntent = new Intent();
                                                            kioskcompleteIntent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                                            startActivity(kioskcompleteIntent);
                                                        }
                                                    }
                                                });

                                                if (!isFinishing()) {
                                                    alert.show();
                                                }
                                            }
                                        } else {
                                            // The device is online and reachable. A form with a
                                            // workflow first looks up workflow info before it is
                                            // saved and submitted.
                                            if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                                                try {
                                                    WorkflowTask wft = new WorkflowTask();
                                                    // get() blocks the UI thread until the lookup
                                                    // finishes. A null result means the lookup threw, or
                                                    // returned no info, and is handled like a wrapper
                                                    // with no recipients.
                                                    WorkflowWrapper wfw = wft.execute(GlobalState.getInstance().currentForm).get();

                                                    ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();
                                                    // wfw == null short-circuits into this branch, so
                                                    // the else branch further down only runs with a
                                                    // non-null wfw whose isUseFieldForUsername() is
                                                    // true. That is why wfw.getRecipients() there needs
                                                    // no null check.
                                                    if (wfw == null || !wfw.isUseFieldForUsername()) {
                                                        // Only when there are no recorded stages and no
                                                        // recipients to choose is the submitting user's own
                                                        // stage filled in automatically. Otherwise the user
                                                        // is prompted for the workflow details.
                                                        if ((stages == null || stages.size() == 0) && (wfw == null || wfw.getRecipients() == null || wfw.getRecipients().size() == 0)) {
                                                            String fullName = "Not Provided";
                                                            if (!Utilities.stringIsBlank(GlobalState.getInstance().fullName)) {
                                                                fullName = GlobalState.getInstance().fullName;
                                                            }

                                                            // The stage time is the current moment in the
                                                            // device's default zone, as an ISO-8601 string. An
                                                            // example is 2020-01-02T03:04:05.000-05:00. A blank
                                                            // GlobalState fullName is recorded as "Not
                                                            // Provided".
                                                            Stage stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "", new DateTime().withZone(DateTimeZone.getDefault()).toString(), GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentUserId, fullName, 0, "");
                                                            // getStages() may return null, so a new list is
                                                            // created and then set back on the workflow.
                                                            if (stages == null) {
                                                                stages = new ArrayList<>();
                                                            }
                                                            stages.add(stage);
                                                            GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                                            // Save the form, then submit it
                                                            SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(FormActivity.this.getApplicationContext());
                                                            // The save must finish before submitting, so get()
                                                            // waits on it. SubmitFormResultTask is then started
                                                            // without waiting.
                                                            saveFormTask.execute().get();

                                                            SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog);
                                                            task.execute(GlobalState.getInstance().currentForm);


                                                        } else {
                                                            // A non-null wrapper with stages or recipients
                                                            // present means the user chooses the workflow
                                                            // recipients.
                                                            if (wfw != null)
                                                            {
                                                                promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, wfw.getRecipients(),
                                                                        GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                                            } else {
                                                                // This branch is reached only when wfw is null and
                                                                // stages is non-null and non-empty. With wfw null,
                                                                // the recipients half of the condition above is
                                                                // true, so that condition can only fail through the
                                                                // stages half. stages.add below therefore never sees
                                                                // a null list.
                                                                Stage stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "", new DateTime().withZone(DateTimeZone.getDefault()).toString(), GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentUserId, !Utilities.stringIsBlank(GlobalState.getInstance().fullName) ? GlobalState.getInstance().fullName : "Not Provided", 0, "");
                                                                stages.add(stage);
                                                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                                                // Save the form, then submit it
                                                                SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(FormActivity.this.getApplicationContext());
                                                                // As above, the save must complete before the submit
                                                                // task starts.
                                                                saveFormTask.execute().get();

                                                                SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog);
                                                                task.execute(GlobalState.getInstance().currentForm);
                                                            }
                                                        }
                                                    } else {
                                                        // isUseFieldForUsername() is true here, so the user
                                                        // is always prompted, even when there are no
                                                        // recipients or stages.
                                                        promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, wfw.getRecipients(),
                                                                GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                                    }

                                                } catch (Exception ex) {
                                                    Utilities.logException(ex);
                                                    Utilities.logError("FormActivity", "onOptionsItemSelected() : Error prompting the user for workflow information");
                                                }
                                            } else {
                                                // A form without a workflow is saved and then
                                                // submitted directly. Any failure is only logged.
                                                try
                                                {
                                                    SaveFormInstanceTask saveTask = new SaveFormInstanceTask(FormActivity.this.getApplicationContext());
                                                    saveTask.execute().get();

                                                    SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog);
                                                    task.execute(GlobalState.getInstance().currentForm);
                                                }
                                                catch (Exception ex)
                                                {
                                                    Utilities.logError("FormActivity","onOptionsItemSelected() Submitting " + ex.getMessage());
                                                }


                                            }

                                        }
                                    }
                                    // This dismisses the confirmation dialog. The follow-up alerts
                                    // created above are separate dialogs and stay up.
                                    dialog.dismiss();
                                }
                            });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
                // Reached on every path of the submit case. The dialogs above are asynchronous, so
                // their outcome never affects this return.
                break;
            }
            case R.id.action_formclear: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Clear Form");
                alert.setMessage("This action will delete all information on this form and restart the form. All data gathered for this form will be lost. \n Are you sure you want to clear this data?");
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // YES clears the form through the kiosk clear routine. NO does nothing.
                        clearFormKiosk();
                    }
                });
                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                if (!isFinishing()) {
                    alert.show();
                }
                // Unlike the submit case, this case consumes the event and does not pass it to
                // super.
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }




}
