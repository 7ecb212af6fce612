package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the current form one page at a time and handles field and section callbacks. It builds the
 * rule scripts, validates fields and checks the session on resume.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    /**
     * Bundle keys for the logging user details that are restored in onCreate.
     */
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    public static final String VISIBLE = "visible";

    //region Private Properties
    private final static String TAG = FormActivity.class.getSimpleName();

    private LinearLayout mFormLayout;
    private TextView mPage;
    private ScrollView mFormScrollView;
    private RelativeLayout mBottomBar;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private int mPageIndex;// track the page form is currently displaying
    private int mPageCount;// track the total page form is having
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, Section> mSections;
    private ArrayList<Field> mTriggers;
    private LinkedHashMap<String, View> mFormFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private String mRuleTemplate;
    private String mCalculationTemplate;
    private boolean isActivityRunning;
    private boolean isDirectPostAccount;
    private int lastTrimMemory = 0;
    private Boolean mEnableCalcs = false;
    private Boolean mEnableRules = false;
    private Boolean mEnableTriggers = false;
    private Boolean mRenderingForm = false;
    private String debugRuleScript = "";
    private String debugCalcScript = "";
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    private ArrayList<String> keys;
    private String script;
    private ArrayList<String> scripts = new ArrayList<String>();
    private RuleUtilities ruleUtility;
    private ErrorType errorType = ErrorType.OTHER;
    private int errorCode = 0;
    private String errorMessage = "";
    private String errorFileName = "";
    private String exceptionMsg = "";
    private String errorMediaDirectory = "";
    private Field missingField = null;
    /**
     * True from the start of onCreate until it finishes.
     */
    private boolean creatingForm = true;
    private boolean lookupsExecuted = false;
    private int mWorkflowPosition = -1;
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    //endregion Private Properties

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Restores the logging user details after the activity is recreated. A key that is missing
        // from the bundle reads as 0 or null, not the -1 or "" defaults.
        if(savedInstanceState != null){
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, "Populated user info from savedInstanceState in onCreate. CurrentForm null?: " + (GlobalState.getInstance().currentForm == null));
        }

        // Stays true for the whole of onCreate, including the error path, and is cleared at the
        // end.
        creatingForm = true;
        final Form currentForm = GlobalState.getInstance().currentForm;

        GlobalState.getInstance().isSubmitted = false;

        // The location helper is started before super.onCreate, and only when the form needs
        // location and permission is granted.
        if (GlobalState.getInstance().needsLocation && permissionLocation()) {
            // Do This to start the LocationServiceHelper
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);


        //region Settting The Action Bar
        // Set up and Set the ToolBar for Activity.
        // Set 'true' on method 'setDisplayHomeAsUpEnabled' to enable UP navigation Icon.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar, except for anon dispatch launches.
            if(GlobalState.getInstance().isAnonDispatchLaunch) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setTitle("Form Instance");
        }
        //endregion Settting The Action Bar

        //region Command Buttons Stuff

        //region Command Buttons Members
        final RelativeLayout offlineBar = (RelativeLayout) findViewById(R.id.bottomOffline);

        mFormScrollView = (ScrollView) findViewById(R.id.formScrollView);
        mFormLayout = (LinearLayout) findViewById(R.id.formLayout);

        mBottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        mBottomBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.navigation_bar));

        mBtnPrev = (ImageButton) findViewById(R.id.btnPrev);
        mBtnPrev.setColorFilter(Color.WHITE);
        ((ImageButton) findViewById(R.id.btnIndex)).setColorFilter(Color.WHITE);
        ImageButton btnValidation = (ImageButton) findViewById(R.id.btnValidation);
        btnValidation.setColorFilter(Color.WHITE);
        ImageButton btnComments = (ImageButton) findViewById(R.id.btnComments);
        btnComments.setColorFilter(Color.WHITE);
        mBtnNext = (ImageButton) findViewById(R.id.btnNext);
        mBtnNext.setColorFilter(Color.WHITE);

        final ImageButton btnDebug = (ImageButton) findViewById(R.id.btnDebug);
        mPage = (TextView) findViewById(R.id.pagename);

        // Counts as a direct-post account when either the data or the media override URL is not
        // blank.
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(getApplicationContext())) ||
                !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(getApplicationContext()));
        //endregion Command Buttons Members

        // Disable validation if read-only
        if (currentForm != null) {
            if (currentForm.getReadonly()) {
                btnValidation.setEnabled(false);
            }

            // Hide comments if not a submission workflow
            if (currentForm.getWorkflow() != null && currentForm.getWorkflow().getStages() != null && currentForm.getWorkflow().getStages().size() > 0) {
                btnComments.setVisibility(View.VISIBLE);
            } else {
                btnComments.setVisibility(View.GONE);
            }
        }

        if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
            btnDebug.setVisibility(View.VISIBLE);
        } else {
            btnDebug.setVisibility(View.GONE);
        }

        // The scroll view takes focus ahead of its children, so no field grabs focus and raises
        // the keyboard when the form opens.
        mFormScrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);

        // Hides the keyboard on touch down or up. Returning false lets scrolling and child
        // controls still receive the touch.
        mFormScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utilities.hideKeyBoard(FormActivity.this, v);
                }
                return false;
            }
        });

        final View formView = findViewById(R.id.mainLyt);
        // The bottom bar is hidden while the keyboard is showing and restored on every layout pass
        // once it closes.
        formView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Utilities.isKeyboardShowing(formView.getRootView()))
                    mBottomBar.setVisibility(View.GONE);
                else
                    mBottomBar.setVisibility(View.VISIBLE);
            }
        });

        //endregion Command Buttons Stuff


        if (GlobalState.getInstance() != null && GlobalState.getInstance().currentForm != null) {
            // The offline bar is shown when working offline or when the form is read-only.
            // Read-only replaces its label text.
            if (GlobalState.getInstance().workOffline || GlobalState.getInstance().currentForm.getReadonly()) {
                if (GlobalState.getInstance().currentForm.getReadonly()){
                    ((TextView)findViewById(R.id.offline)).setText("READ-ONLY MODE");
                }

                offlineBar.setVisibility(View.VISIBLE);
            } else {
                offlineBar.setVisibility(View.GONE);
            }

            //get copy of all fields and their location
            mFields = GlobalState.getInstance().currentForm.getFieldMap();
            mSections = GlobalState.getInstance().currentForm.getSectionMap();

            //set page index
            mPageIndex = 0;
            //get page count
            mPageCount = GlobalState.getInstance().currentForm.getPage().size();

            //build the rule script
            buildRuleScripts();
            //build calc variables
            buildCalcVariables();

            //setup the triggers from fields which have a rule attached
            setupTriggers();

            //lets populate the form with the fields
            renderForm();

            Utilities.logInfo(TAG, "**** onCreate() ****");
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Application Error");
            Utilities.logError(TAG, "OnCreate() Either GlobalState.getInstance is null or currrentform is null");
            alertDialog.setMessage("Form initialization failed. It is recommended that you exit the application and restart it. If this continues please contact Customer Support.");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Skips finish() when the activity is already finishing; the dialog is shown
                    // only in the same case.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });

            if (!isFinishing()) {
                alertDialog.show();
            }
        }
        creatingForm = false;
    }

    private  void buildCalcVariables() {
        mFieldsConnectedToCalculations = GlobalState.getInstance().currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = GlobalState.getInstance().currentForm.calculationsConnectedToFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form, menu);

        // Clear Form stays in the menu only in kiosk mode.
        if(!GlobalState.getInstance().kioskMode){
            MenuItem formClear = menu.findItem(R.id.action_formclear);
            if (formClear != null) {
                formClear.setEnabled(false);
                formClear.setVisible(false);
            }
        }

        // If is a preview form, show End Preview action
        if(GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.isPreview()) {
            MenuItem formResult = menu.findItem(R.id.action_formresult);
            if (formResult != null) {
                formResult.setTitle("End Preview");
                formResult.setEnabled(true);
                formResult.setVisible(true);
            }
        }

        // This check runs after the preview check, so a read-only form hides the result action
        // even when it is a preview.
        if (GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly()) {
            MenuItem formResult = menu.findItem(R.id.action_formresult);
            if (formResult != null) {
                formResult.setEnabled(false);
                formResult.setVisible(false);
            }
        }

        // Exit is offered only for anonymous dispatch launches, which also have no Up button.
        if(!GlobalState.getInstance().isAnonDispatchLaunch) {
            MenuItem formExit = menu.findItem(R.id.action_formexit);
            if (formExit != null) {
                formExit.setEnabled(false);
                formExit.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // First, Check if anything is null
        if(GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState Invalid in onResume. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        // Now check if we need location and then get it.
        if (GlobalState.getInstance().needsLocation && permissionLocation()) {
            // Do This to start the LocationServiceHelper
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();
        }

        // Then check if session is valid. If we're offline let's not force the issue.
        Boolean doLogout = false;
        // An invalid session is tolerated while working offline. Otherwise only kiosk mode with a
        // stored form id, user name and password can sign in again.
        if(!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().workOffline){
            if(GlobalState.getInstance().kioskMode && GlobalState.getInstance().kioskFormId != 0 && !Utilities.stringIsBlank(GlobalState.getInstance().currentUserName) && !Utilities.stringIsBlank(GlobalState.getInstance().currentPassword)) {
                // The session is no longer valid. Login the user in again.
                AuthenticateResult result = null;

                try {
                    PerformLoginTask loginTask = new FormActivity.PerformLoginTask(this);
                    // get() waits for the login result before continuing. Any exception leaves
                    // result null, which leads to logout.
                    result =  loginTask.execute(GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentPassword).get();
                } catch (Exception e){
                    Utilities.logException(e);
                    Utilities.logError(TAG, "onResume() : kiosk mode - PerformLoginTask() task exception " + e.getLocalizedMessage());
                }

                // After a successful silent sign-in, the current form is discarded and rebuilt.
                if(result != null){
                    // Throw away the current form and re-create it.
                    clearFormKiosk();
                } else {
                    // Something went wrong re-logging in.
                    doLogout = true;
                }

            } else {
                // No way to re-authenticate.
                doLogout = true;
            }
        } else {
            // We're good everything is current
            if (GlobalState.getInstance().needsLocation && permissionLocation()) {
                // Do This to start the LocationServiceHelper
                LocationServiceHelper.getInstance(getApplicationContext()).onResume();
            }
        }

        // Logging out returns early, so isActivityRunning becomes true only when the session is
        // usable.
        if(doLogout) {
            Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        } else {
            // Form is good, Kiosk is valid or user re-logged in through PerformLoginTask(). Let's continue.
            isActivityRunning = true;
        }
    }

    // In the event that the form can be re-authenticated in the background we need to throw out the form and start a new one.
    private void clearFormKiosk(){

        // Release the form.
        GlobalState.getInstance().currentForm = null;

        // Reload it again
        LibraryUtils libraryUtils = new LibraryUtils(this);
        Form hydratedForm = libraryUtils.retrieveLibraryForm(GlobalState.getInstance().kioskFormId);

        // Bootstrap the form with our clean instance
        hydratedForm.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
        libraryUtils.startFormInstance(hydratedForm);

        // Reload Activity
        Intent intent = getIntent();
        // The activity is restarted with its own intent so that onCreate renders the newly started
        // form instance.
        finish();
        startActivity(intent);
    }

    //on click validate
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationItems = new ArrayList<>();
        String lastPageLabel = "";
        String lastSectionLabel = "";
        Field field;
        Section section;

        Form form = GlobalState.getInstance().currentForm;

        if (form != null && form.getPage() != null) {
            int pageCount = 0;
            for (Page page : form.getPage()) {
                for (int i = 0; i < page.getSection().size(); i++) {

                    // grab the section. we'll need to associate each field with it
                    section = page.getSection().get(i);

                    for (int j = 0; j < section.getField().size(); j++) {

                        //skip the fields which are hidden and skip fields that are valid
                        //or in a hidden section
                        field = section.getField().get(j);
                        // Hidden fields, fields in hidden sections and valid fields produce no
                        // entry.
                        if (field.getHidden() || field.isSectionHidden() || field.valueIsValid())
                            continue;

                        // Page and section headers are emitted only when the label changes from
                        // the previous entry, and only once a page or section holds an invalid
                        // field. Each header carries the key of the first invalid field that
                        // triggered it.
                        if (!lastPageLabel.equalsIgnoreCase(page.getPageName())) {
                            validationItems.add(new ValidationItem("page", field.getFieldKey(), page.getPageName(), pageCount));
                            lastPageLabel = page.getPageName();
                        }

                        // Sections are compared by key but shown by header text. The key is not
                        // reset between pages.
                        if (!lastSectionLabel.equalsIgnoreCase(section.getSectionKey())) {
                            validationItems.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), pageCount));
                            lastSectionLabel = section.getSectionKey();
                        }

                        validationItems.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), pageCount));
                    }
                }
                // pageCount advances for every page, even one with no entries, so each item's
                // index matches the page position in the form. Example: an invalid field on the
                // third page gives items with index 2.
                pageCount++;
            }
        }
        return validationItems;
    }

    private JSONObject getCalcNumberValues() {

        JSONObject jsonObj = new JSONObject();

        for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {

            // Does the field display ruled fields (Would the control change display)
            ArrayList<String> fieldsToTrigger = mRulesConnectedToFields.get(field.getFieldKey());
            // Rule fields with no ruled targets add nothing to the result.
            if (fieldsToTrigger == null) {
                continue;
            }

            // If a ruled field is a listpicker with number(s)
            for (String ruleFieldKey : fieldsToTrigger) {

                Field ruleField = mFields.get(ruleFieldKey);
                if (ruleField == null) {
                    continue;
                }

                if (ruleField.getFieldType().equalsIgnoreCase("ListPicker") ||
                        ruleField.getFieldType().equalsIgnoreCase("GlobalListPicker") ||
                        ruleField.getFieldType().equalsIgnoreCase("LookupListPicker")) {

                    Object obj = ruleField.getValue();
                    if (obj != null) {

                        // List picker values are read as a list of DataSource selections; a null
                        // value is skipped above.
                        ArrayList<DataSource> selects = (ArrayList<DataSource>) obj;
                        for (DataSource select : selects) {

                            // Only the first selection that has a number is stored for each field
                            // key. For selections [A with no number, B=3, C=5], the key maps to 3.
                            if (select.getNumberValue() != null && (!jsonObj.has(ruleField.getFieldKey()))) {

                                try {
                                    jsonObj.put(ruleField.getFieldKey(), select.getNumberValue());
                                } catch (JSONException ex) {
                                    Utilities.logException(ex);
                                }
                            }
                        }
                    }
                }
            }
        }

        return jsonObj;
    }

    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

    /**
     * Each connection map is built only while it is still null, unless forceRebuild is true.
     */
    private void buildRuleScripts(boolean forceRebuild) {
        //connections to/from rules are only built when missing, unless a rebuild is forced.

        try {

            StringBuilder ruleScripts = new StringBuilder();

            //builds rules for a given field
            if (mFieldsConnectedToRules == null || forceRebuild) {
                mFieldsConnectedToRules = GlobalState.getInstance().currentForm.fieldsConnectedToRules();
            }

            //builds connections between fields and rules
            if (mRulesConnectedToFields == null || forceRebuild) {
                mRulesConnectedToFields = GlobalState.getInstance().currentForm.rulesConnectedToFields();
            }

            //builds dependent rules for a given field
            if (mFieldsConnectedToFormRules == null || forceRebuild) {
                mFieldsConnectedToFormRules = GlobalState.getInstance().currentForm.fieldsConnectedToFormRules();
            }

            //builds connects between rules and fields
            if (mFormRulesConnectedToFields == null || forceRebuild) {
                // These two maps are derived from mFieldsConnectedToFormRules, so that map must
                // already be built above.
                mFormRulesConnectedToFields = GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            //builds siblings rules for a given field
            if (mAssociatedRules == null || forceRebuild) {
                mAssociatedRules = GlobalState.getInstance().currentForm.formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }

            if (mVariablesConnectedToFields == null) {
                mVariablesConnectedToFields = GlobalState.getInstance().currentForm.variablesConnectedToFields();
            }

            markFieldFilters(GlobalState.getInstance().currentForm);

            int counter = 0;

            //loop through all fields with rules to generate rule metadata
            for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {

                // The counter advances before the skip below, so a field without ruled targets
                // still uses up a number. With three rule fields where the second has no targets,
                // the functions are script1 and script3.
                counter++;

                Utilities.logInfo(TAG, "buildRuleScripts building rules for field: " + field.getFieldKey());

                //get rule content
                String currentRule = field.getRuleScript();

                ArrayList<String> fieldsToTrigger = mRulesConnectedToFields.get(field.getFieldKey());
                if (fieldsToTrigger == null) {
                    continue;
                }

                //loop through the ruled fields so that we can update the rule content with ui features
                for (String ruledfield : fieldsToTrigger) {
                    //update the rule field with number contextual code
                    currentRule = currentRule.replace("#$" + ruledfield + "$", String.format("valueNumber('%s')", ruledfield));

                    //check if the ruledfield is number field
                    Field currentfield = mFields.get(ruledfield);
                    // Only SingleLineEntryNumeric fields get valueAsNumber(); every other type,
                    // including a key with no entry in mFields, gets value().
                    if (currentfield != null && currentfield.getFieldType().equalsIgnoreCase("SingleLineEntryNumeric")) {
                        //update the rule field with number contextual code
                        currentRule = currentRule.replace("$" + ruledfield + "$", String.format("valueAsNumber('%s')", ruledfield));
                    } else {
                        //update the rule field with a non-number contextual code
                        currentRule = currentRule.replace("$" + ruledfield + "$", String.format("value('%s')", ruledfield));
                    }
                }

                //now we are ready to build a single functional rule from our rule content
                ruleScripts.append(String.format("\nfunction script%s() {", counter));
                ruleScripts.append("\nscriptResult = '';");
                ruleScripts.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                ruleScripts.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                ruleScripts.append(String.format("\n%s", currentRule));
                ruleScripts.append("\nreturn actionResult();");
                ruleScripts.append("\n}");

                //each field rule gets it own function definition and this is how we are going
                //differentiate scripts from one another
                scripts.add(String.format("script%s", counter));
                field.setScript(String.format("script%s", counter));

            }

            // The template is filled only when at least one rule function was emitted. Otherwise
            // script and keys keep their earlier values.
            if (ruleScripts.length() > 0) {

                //set the ruling fields calculated from the dependency graph of fields and rules
                keys = new ArrayList<>();
                keys.addAll(mFieldsConnectedToRules.keySet());

                //get section fields structure
                JSONObject jsonObj = null;
                // If the section structure cannot be serialized, jsonObj stays null and
                // $SECTION_FIELDS$ is replaced with an empty string.
                try {
                    jsonObj = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException ex) {
                }

                //pull rule template engine
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }

                //make a replacement in the section field
                script = mRuleTemplate;
                script = script.replace("$SECTION_FIELDS$", jsonObj != null ? jsonObj.toString() : "");

                //make a replacement in the field rules
                script = script.replace("$FIELD_RULES$", ruleScripts.toString());
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "buildRuleScripts() : Error building scripts for Form in FormActivity, " + ex.getLocalizedMessage());
        }
    }

}
