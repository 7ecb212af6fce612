package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    // Form references and binding information
    private Boolean mRenderingForm;
    private Boolean mEnableCalcs;
    private Boolean mEnableRules;
    private Boolean mEnableTriggers;

    private int mPageIndex;
    private int mPageCount;
    private TextView mPage;

    private ArrayList<Field> mTriggers;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;

    private boolean isDirectPostAccount;
    private ErrorType errorType;
    private String errorMessage;
    private int errorCode;
    private String exceptionMsg;

    private LinearLayout mFormLayout;
    private LinkedHashMap<String, View> mFormFields;  // Stores the section and field views
    private LinkedHashMap<String, Section> mSections;       // Stores Section information, e.g. bindings
    private LinkedHashMap<String, Field> mFields;           // Stores Field information, e.g. bindings

    private RuleUtilities ruleUtility;

    // Adds the section view to the form layout and populates its fields
    private void populateSection(final Section section) {

        FormSection uiSection = new FormSection(this, section);

        // A blank key is derived from the header, for example "Site Details" becomes
        // "site_details". It must be set before the put below. Two sections whose keys match both
        // get added to the layout, but only the later view is kept in mFormFields.
        if (Utilities.stringIsBlank(section.getSectionKey())) {

            String binding = section.getSectionHeader().replace(" ", "_").toLowerCase();
            section.setSectionKey(binding);
        }

        mFormFields.put(section.getSectionKey(), uiSection);
        mFormLayout.addView(uiSection);

        populateSectionFields(section, -1);
    }

    // This is the form we are rendering. All form definition available in GlobalState.getInstance().currentForm
    private void renderForm() {

        Utilities.logInfo("FormActivity", "renderForm");

        // Calcs, rules and triggers stay off while the page's views are built, so that values set
        // during population do not fire them against a half-built form. They are only switched on
        // once every section is in place.
        mRenderingForm = true;
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        if (GlobalState.getInstance().currentForm != null) {

            // Only the part of the form name before the first "~" is shown
            String formName = GlobalState.getInstance().currentForm.getFormName();
            if (formName.contains("~")) {

                String[] splitFormName = formName.split("~");
                formName = splitFormName[0];
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {

                // Set kiosk mode title
                if (GlobalState.getInstance().kioskMode) {

                    ab.setTitle("Exit Kiosk (" + formName + ")");
                }
                else {

                    ab.setTitle(formName);
                }
            }

            // The map and the layout are both cleared so no views or keys from the previously
            // shown page remain.
            mFormFields = new LinkedHashMap<>();
            mFormLayout.removeAllViews();

            // The page count must be set before setButtonState(), which runs next.
            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            setButtonState();

            Page page = null;
            try {
                // An out-of-range mPageIndex falls back to page 0. If the form has no pages at
                // all, the second lookup also fails, page stays null, and the error dialog below
                // is shown instead.
                page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
            } catch (Exception e) {

                // Page index is invalid, fall back to the first page
                Utilities.logError("FormActivity", "renderForm() : error finding page " + e.getMessage());
                mPageIndex = 0;

                try {

                    page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
                } catch (Exception ee) {

                    Utilities.logError("FormActivity", "renderForm() : error finding page defaulted to 0 - " + e.getMessage());
                }
            }

            if (page != null) {

                // Display page name
                mPage.setText(page.getPageName());

                for (Section section : page.getSection()) {

                    populateSection(section);
                }

                // OK to perform rules, calcs and triggers
                mEnableCalcs = true;
                mEnableRules = true;
                mEnableTriggers = true;

                // Create and initialize Rule Engine
                Form selectedForm = GlobalState.getInstance().currentForm;

                // This map is created only once and is reused by later renders, so entries from
                // earlier pages are kept.
                if (mReferencedFilterFields == null) {

                    mReferencedFilterFields = new LinkedHashMap<>();
                }

                ruleUtility = new RuleUtilities(mFormFields, mFields, mSections, mTriggers, mAssociatedRules, selectedForm.getRules(), selectedForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

                // Execute Lookups, Calculations, Rules and Triggers on form load
                Utilities.logInfo("FormActivity", "**** renderForm() ****");
                // If performLookups returns true, none of the following steps run here. Form rules
                // run both before and after the calculations, rules and triggers, so they see the
                // values those steps produce.
                if (!performLookups(null)) {

                    performFormRules(null);
                    performCalculations(null);
                    performAllRules(null);
                    ruleUtility.performAllTriggers(mEnableTriggers);
                    performFormRules(null);
                }
            }
            else {

                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("Form Error - Page Not Found");

                Utilities.logError("FormActivity", "renderForm() : error finding page - " + GlobalState.getInstance().currentForm.getFormName());

                builder.setMessage("The page you have tried to move to cannot be found. Please exit the application and restart to fix this problem. If this problem continues, please contact Customer Support.");

                // Handle button clicks
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                builder.setPositiveButton("OK", dialogClickListener);

                if (!FormActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }

        // This is reset even when currentForm is null and nothing was rendered.
        mRenderingForm = false;
    }

    // Test to see that we have permission to access location
    private boolean permissionLocation() {

        return Utilities.permissionLocation(getApplicationContext());
    }

    // Helper method to process GatekeeperException
    private void processGateKeepException(GatekeeperException gke, String reason) {

        errorCode = gke.getStatusCode();
        exceptionMsg = gke.getErrorMessage();
        Utilities.logError("FormActivity", "SubmitFormResultTask : Submitting form FAILED, Error: " + errorType);

        // A 401 on a direct-post account is checked first; otherwise it would be reported as
        // AUTHENTICATION by the branch below.
        if ((isDirectPostAccount) && (gke.getStatusCode() == 401)) {

            // Failed Submit.
            errorType = ErrorType.DIRECT_POST;
            errorMessage = "Error Saving Form : \"" + reason + "\"";
        }
        else if (errorCode == 301) {

            // Failed Submit.
            errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
            errorMessage = "Error Saving Form : \"" + reason + "\"";
        }
        else if (errorCode == 401) {

            // Failed Submit. Show Authentication message.
            errorType = ErrorType.AUTHENTICATION;
            errorMessage = "Error Saving Form : \"" + reason + "\"";
        }
        else if (errorCode == 403) {
            errorType = ErrorType.SESSION_BAD;
            errorMessage = "Error Saving Form : \"" + reason + "\"";
        }
        else {

            // Failed Submit. Show form data error message.
            errorMessage = "Error Saving Form : \"" + reason + "\"" + "errorCode = " + errorCode;
            errorType = ErrorType.FORM_DATA;
        }
    }

    // Back button only asks for the kiosk password when in kiosk mode, otherwise it does nothing
    @Override
    public void onBackPressed() {

        if (GlobalState.getInstance().kioskMode) {

            checkPasswordDialog();
        }
    }

    // Exit kiosk mode if the correct admin password is entered
    private void checkPasswordDialog() {

        final View authView = LayoutInflater.from(this).inflate(R.layout.dialog_kiosk_login, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(authView);
        final EditText userInput = authView.findViewById(R.id.kioskPassword);

        // The dialog is not cancelable, so it can only be closed with OK or CANCEL.
        builder.setCancelable(false)
                .setTitle("Exiting Kiosk Mode")
                .setMessage("Please enter the Admin Password to exit Kiosk mode : ")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {

                        String enteredPassword = userInput.getText().toString();
                        // A blank entry is always rejected, even if currentPassword is itself
                        // blank.
                        if (!Utilities.stringIsBlank(enteredPassword) && enteredPassword.equals(GlobalState.getInstance().currentPassword)) {

                            // Both kiosk values are cleared before finish() so that the next
                            // screen no longer runs in kiosk mode.
                            GlobalState.getInstance().kioskMode = false;
                            GlobalState.getInstance().kioskFormId = 0;

                            Utilities.hideKeyBoard(FormActivity.this, userInput);
                            finish();
                        }
                        else {

                            // Wrong password dialog
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FormActivity.this);
                            alertDialogBuilder.setTitle("Error");
                            alertDialogBuilder.setMessage("The password you have entered is incorrect. \n \nPlease try again.");
                            alertDialogBuilder.setNegativeButton("CANCEL", null);
                            alertDialogBuilder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {

                                    // Retry builds a fresh password dialog; CANCEL just leaves the
                                    // user on the form, still in kiosk mode.
                                    checkPasswordDialog();
                                }
                            });

                            if (!isFinishing()) {
                                alertDialogBuilder.create().show();
                            }
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {

                        dialog.dismiss();
                    }
                });

        // Test that the context is still available before trying to display dialog
        final androidx.appcompat.app.AlertDialog alertPasswordDialog = builder.create();
        // Showing a dialog on an activity that is finishing can throw a window token error, so it
        // is skipped then.
        if (!FormActivity.this.isFinishing()) {

            alertPasswordDialog.show();
        }
    }

}
