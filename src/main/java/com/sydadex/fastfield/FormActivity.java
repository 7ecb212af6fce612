/*
 * Runs the editing screen for the one form held in GlobalState.currentForm. onCreate sets up the
 * bottom bar and builds the rule scripts, calculation maps and trigger list; renderForm then draws
 * one page of section and field views into mFormLayout and runs lookups, calculations, rules,
 * triggers and form rules once. Edits arrive through onValueChanged and picker results through
 * onActivityResult; both write the value into the Field model and then re-run the dependent work.
 * addSection and removeSection insert or drop repeating copies and rebuild the scripts. Submitting
 * either stores the form locally for later, or saves it and hands it to SubmitFormResultTask,
 * whose result finishes the form or shows an error dialog that usually logs the user out.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormSectionEnd;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

/**
 * Shows the current form one page at a time and handles field and section callbacks. It builds the
 * rule scripts, validates fields and checks the session on resume.
 * Renders a form page by page and re-runs rule scripts, calculations and form rules as field
 * values change.
 * Hosts one form, showing a single page at a time, and applies results returned by field picker
 * activities to the form's fields.
 * Activity that renders a form's sections as field views stacked in mFormLayout.
 * The form being edited lives in GlobalState.currentForm rather than in this activity. Submitting
 * or storing the form sets it back to null before closing.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    /**
     * Keys for the logging identity kept across recreation. onSaveInstanceState writes the same
     * literal strings rather than these constants, so renaming one side means renaming the other;
     * otherwise onCreate reads Bundle defaults, 0 for the ints and null for the name.
     */
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    public static final String VISIBLE = "visible";

    //region Private Properties
    private final static String TAG = FormActivity.class.getSimpleName();

    /**
     * Vertical container holding each section view followed by its field views, in order.
     * renderForm empties and refills it, and addSection inserts by child index, so the index
     * arithmetic there relies on this exact ordering.
     */
    private LinearLayout mFormLayout;
    /**
     * Page title label; renderForm sets it to the current page's name on every page change.
     */
    private TextView mPage;
    /**
     * Scroll container for mFormLayout. Page changes reset it to the top, and the index,
     * validation and missing-media jumps scroll it to a field view's top offset.
     */
    private ScrollView mFormScrollView;
    /**
     * Navigation bar holding the prev, index, validation, comments, debug and next buttons. The
     * global layout listener in onCreate hides it whenever the soft keyboard is showing.
     */
    private RelativeLayout mBottomBar;
    /**
     * Previous and next page buttons; setButtonState alone decides their visibility from
     * mPageIndex and mPageCount.
     */
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    /**
     * Zero-based index into currentForm.getPage(). renderForm falls back to 0 when it is out of
     * range. getReferencedFilterFields and the subform re-render read fields from this page only.
     */
    private int mPageIndex;// track the page form is currently displaying
    /**
     * Read again from the form on every renderForm, so it follows any change in the page list.
     */
    private int mPageCount;// track the total page form is having
    /**
     * Shares its keys with mFormFields, so a field's data and its view are looked up with the same
     * fieldKey.
     * Field models keyed by field key. Filter lookups here only find source fields that were
     * stored before the dependent field is built.
     */
    private LinkedHashMap<String, Field> mFields;
    /**
     * Section models keyed by section key, taken from the form in onCreate. addSection and
     * removeSection put and remove repeating copies, so RuleUtilities, which receives this map,
     * sees the copies too.
     */
    private LinkedHashMap<String, Section> mSections;
    /**
     * Fields that carry triggers, gathered once by setupTriggers across every page and repeating
     * copy. This list object is given to each RuleUtilities and is later edited in place by
     * addTriggers and removeTriggers.
     */
    private ArrayList<Field> mTriggers;
    /**
     * Maps field key to its rendered view on the current page.
     * Rendered field views keyed by field key, in the order first inserted. A repeated key
     * replaces the stored view but keeps its original slot in the iteration order.
     */
    private LinkedHashMap<String, View> mFormFields;
    /**
     * Maps a field key to the keys of fields whose rule scripts read it. performAllRules uses it
     * to skip edits that no rule depends on and to pick which rule functions to run. Its key set
     * becomes keys, the values serialized into the rule data.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    /**
     * Maps a field key to the calculated fields whose formulas use it. performCalculationsFrom
     * follows these edges to re-run only the dependent calculations.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    /**
     * Maps a calculated field key to the field keys its formula reads. runFieldCalc uses each list
     * both to rewrite placeholders and to choose which values go into the calculation's data.
     */
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    /**
     * Maps a field key to the names of form variables and form rules tied to it. After a
     * calculation refreshes a field, runFieldCalc runs each named variable and form rule.
     */
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    /**
     * Maps a rule-owning field key to the field keys its script mentions. buildRuleScripts
     * rewrites those placeholders, and getCalcNumberValues collects list-picker numbers for them.
     */
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    /**
     * Built on the first buildRuleScripts call and not rebuilt on forced rebuilds; passed to
     * RuleUtilities.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    /**
     * Input for building mFormRulesConnectedToFields and mAssociatedRules, so it must be filled
     * before either of them.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    /**
     * Built from mFieldsConnectedToFormRules and passed to the RuleUtilities created on each
     * render.
     */
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    /**
     * Text of the rules.js asset, read once and reused. Each build copies it into script before
     * substitution, so the cached text itself keeps all of its placeholders.
     */
    private String mRuleTemplate;
    /**
     * Text of the calculation.js asset, read on the first calculation and reused for every
     * calculated field.
     */
    private String mCalculationTemplate;
    /** Session error dialogs are only shown while this is set. */
    private boolean isActivityRunning;
    /**
     * True when either a data or a media post override URL is stored. It routes a 401 to the
     * direct-post error, and it is the only case in which the server's exception text reaches the
     * user.
     */
    private boolean isDirectPostAccount;
    /**
     * Last memory trim level that was logged, so repeated callbacks at the same level write one
     * log line.
     */
    private int lastTrimMemory = 0;
    /**
     * Gate for calculations and also for form rules. renderForm holds it false until every field
     * view of the page exists.
     */
    private Boolean mEnableCalcs = false;
    /**
     * Gate for rule scripts and also a re-entry lock. performAllRules clears it while scripts run,
     * so a rule action that changes a field and calls back in returns at once; it is set again
     * when the run ends.
     */
    private Boolean mEnableRules = false;
    /**
     * Passed to every performAllTriggers call; it is false only while renderForm is building
     * views.
     */
    private Boolean mEnableTriggers = false;
    /**
     * True while renderForm runs; prev, next and comments clicks are ignored during that time.
     */
    private Boolean mRenderingForm = false;
    /**
     * Full rule script of the last all-scripts run, kept only in dev mode or debug mode. It is
     * cleared at the start of every performAllRules call.
     */
    private String debugRuleScript = "";
    /**
     * Debug text for calculation scripts. It is reset on each performCalculationsFrom call and
     * shown by the debug button.
     */
    private String debugCalcScript = "";
    /**
     * Created empty on the first render; the same map object is handed to every RuleUtilities.
     */
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    /**
     * Field keys whose values are serialized into a rule run's data. It is set in buildRuleScripts
     * only when at least one rule function was produced.
     */
    private ArrayList<String> keys;
    /**
     * Rule template with the section structure and rule functions filled in. The data and number
     * placeholders stay in it and are replaced on each run. It stays null until a build produces a
     * rule function, and performAllRules does nothing while it is null or empty.
     */
    private String script;
    /**
     * Rule function names in build order, for example script1 and script2. The all-scripts run
     * executes them in this order against one bridge.
     */
    private ArrayList<String> scripts = new ArrayList<String>();
    // this utility processes the rules, triggers and debug information
    private RuleUtilities ruleUtility;
    /**
     * Failure category that the submit task or processGatekeeperException sets before a false
     * result arrives. It starts as OTHER and keeps its last value across later submits.
     */
    private ErrorType errorType = ErrorType.OTHER;
    /**
     * Status code of the last GatekeeperException handled by processGatekeeperException.
     */
    private int errorCode = 0;
    private String errorMessage = "";
    /**
     * Name of the media file whose upload failed. It is joined with errorMediaDirectory to test
     * whether the file still exists on disk.
     */
    private String errorFileName = "";
    /**
     * In direct post forms when there is an error, this message is displayed
     */
    private String exceptionMsg = "";
    /**
     * Media directory of the form whose upload failed, set together with errorFileName.
     */
    private String errorMediaDirectory = "";
    /**
     * Field the user is sent to: either the empty forwarding-email field before a workflow submit,
     * or the field owning a missing media file after a failed upload. missingWorkflowFieldKey
     * reads it, so it must be set before that builder is made.
     */
    private Field missingField = null;
    /**
     * True from the start of onCreate until it finishes.
     * Set at the start of a page change and cleared at its end.
     */
    private boolean creatingForm = true;
    /**
     * Cleared at the start of each performLookups and set once a local lookup queries the
     * database. While it is set, performAllRules and performCalculationsFrom ignore their link
     * checks and run everything, because the lookup may have changed many fields.
     */
    private boolean lookupsExecuted = false;
    /**
     * Index into the recipient list of the workflow prompt. -1 means no recipient is chosen, and 0
     * is used when there is exactly one.
     */
    private int mWorkflowPosition = -1;
    /**
     * Shared progress dialog instance, handed to the submit and PDF tasks; onDestroy hides it.
     */
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    /**
     * Identity restored from saved state and used only in the forceInvalidSessionLogout log line.
     * -1 and an empty name mean it was never restored.
     */
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    //endregion Private Properties

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only the logging identity comes back from the bundle. The form itself is not restored
        // here; it must still be in GlobalState, or the error dialog below is shown.
        if(savedInstanceState != null){
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, "Populated user info from savedInstanceState in onCreate. CurrentForm null?: " + (GlobalState.getInstance().currentForm == null));
        }

        // Set first so that value callbacks fired while the field views are built are ignored by
        // onValueChanged.
        creatingForm = true;
        // Read before super.onCreate and used only for the validation and comments buttons; the
        // later branch reads GlobalState again.
        final Form currentForm = GlobalState.getInstance().currentForm;

        // Cleared so that onPause and SaveFormInstanceTask save this form; a true flag makes both
        // of them skip saving.
        GlobalState.getInstance().isSubmitted = false;

        // Starts location updates before any field can ask LocationServiceHelper for a position.
        // It is skipped when location permission is missing.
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
        // getSupportActionBar returns null when the activity has no action bar, so it is checked
        // before use.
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
        final RelativeLayout offlineBar = findViewById(R.id.bottomOffline);

        // These views are looked up once here and kept in fields for renderForm, addSection and
        // the scroll jumps.
        mFormScrollView = findViewById(R.id.formScrollView);
        mFormLayout = findViewById(R.id.formLayout);

        mBottomBar = findViewById(R.id.bottomBar);
        mBottomBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.navigation_bar));

        mBtnPrev = findViewById(R.id.btnPrev);
        // The button icons are tinted white so they stand out against the navigation bar colour.
        mBtnPrev.setColorFilter(Color.WHITE);
        ((ImageButton) findViewById(R.id.btnIndex)).setColorFilter(Color.WHITE);
        ImageButton btnValidation = findViewById(R.id.btnValidation);
        btnValidation.setColorFilter(Color.WHITE);
        ImageButton btnComments = findViewById(R.id.btnComments);
        btnComments.setColorFilter(Color.WHITE);
        mBtnNext = findViewById(R.id.btnNext);
        mBtnNext.setColorFilter(Color.WHITE);

        final ImageButton btnDebug = findViewById(R.id.btnDebug);
        mPage = findViewById(R.id.pagename);

        // A direct-post account is one with a non-blank data or media post override URL. The value
        // is fixed for this activity's lifetime.
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(getApplicationContext())) ||
                !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(getApplicationContext()));
        //endregion Command Buttons Members

        // Disable validation if read-only
        if (currentForm != null) {
            // A read-only form gets a disabled validation button.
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

        // The debug button is shown in dev mode or when debugging is on; the same condition
        // decides whether scripts are kept for display.
        if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
            btnDebug.setVisibility(View.VISIBLE);
        } else {
            btnDebug.setVisibility(View.GONE);
        }

        // With FOCUS_BEFORE_DESCENDANTS and a focusable scroll view, the container itself can take
        // focus. When dispatchTouchEvent clears an EditText's focus, focus can then land on the
        // scroll view instead of moving to another field.
        mFormScrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);

        // Hides the keyboard on each touch down or up over the form. Returning false leaves the
        // event to scrolling and to the field views.
        mFormScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utilities.hideKeyBoard(FormActivity.this, v);
                }
                return false;
            }
        });

        final View formView = findViewById(R.id.mainLyt);
        // Runs on every layout pass, including the passes caused by the keyboard opening or
        // closing, so the bottom bar follows the keyboard state.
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
            // The banner shows when working offline or for read-only forms. Its text changes only
            // for read-only, so a read-only form opened offline still reads READ-ONLY MODE.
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
            // The field and section maps and the page count must be ready before the rule scripts,
            // calculation maps and triggers are built. Those must exist before renderForm, which
            // hands all of them to a new RuleUtilities and runs every lookup, calculation and rule
            // once.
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
            // Without a current form nothing can be rendered; the dialog's OK button closes the
            // activity.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Application Error");
            Utilities.logError(TAG, "OnCreate() Either GlobalState.getInstance is null or currrentform is null");
            alertDialog.setMessage("Form initialization failed. It is recommended that you exit the application and restart it. If this continues please contact Customer Support.");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });

            // The isFinishing checks before each show keep dialogs off an activity that is already
            // closing.
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
        // Cleared only after renderForm's first pass of lookups, calculations and rules, so any
        // value callbacks fired during that pass are ignored too.
        creatingForm = false;
    }

    /**
     * Replaces both calculation maps from the form on every call. performCalculations calls it
     * each time, so the maps include repeating copies added or removed since the last run.
     */
    private  void buildCalcVariables() {
        mFieldsConnectedToCalculations = GlobalState.getInstance().currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = GlobalState.getInstance().currentForm.calculationsConnectedToFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form, menu);

        // The clear-form action is offered only in kiosk mode; elsewhere it is disabled and
        // hidden.
        if(!GlobalState.getInstance().kioskMode){
            MenuItem formClear = menu.findItem(R.id.action_formclear);
            if (formClear != null) {
                formClear.setEnabled(false);
                formClear.setVisible(false);
            }
        }

        // If is a preview form, show End Preview action
        if(GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.isPreview()) {
            // A preview form renames the submit action to End Preview and forces it visible.
            MenuItem formResult = menu.findItem(R.id.action_formresult);
            if (formResult != null) {
                formResult.setTitle("End Preview");
                formResult.setEnabled(true);
                formResult.setVisible(true);
            }
        }

        // Read-only takes precedence over preview, because this check runs afterwards and hides
        // the submit action.
        if (GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly()) {
            MenuItem formResult = menu.findItem(R.id.action_formresult);
            if (formResult != null) {
                formResult.setEnabled(false);
                formResult.setVisible(false);
            }
        }

        // The exit action is kept only for anonymous dispatch launches, where it leaves without
        // submitting.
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
        // Every resume re-checks the form and the session. Any failure ends in
        // forceInvalidSessionLogout, whose OK button sends the user to StartActivity.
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
        // Session validity is enforced only when online. Kiosk mode can log in again in the
        // background when it has a kiosk form id and a stored username and password; any other
        // invalid session logs out.
        if(!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().workOffline){
            if(GlobalState.getInstance().kioskMode && GlobalState.getInstance().kioskFormId != 0 && !Utilities.stringIsBlank(GlobalState.getInstance().currentUserName) && !Utilities.stringIsBlank(GlobalState.getInstance().currentPassword)) {
                // The session is no longer valid. Login the user in again.
                try {
                    // Anonymous subclass of PerformLoginTask. Its onPostExecute runs on the UI
                    // thread once authentication returns, and a non-null result means the login
                    // succeeded.
                    PerformLoginTask loginTask = new FormActivity.PerformLoginTask(this) {
                        @Override
                        protected void onPostExecute(AuthenticateResult result) {
                            if(result != null){
                                // Throw away the current form and re-create it.
                                clearFormKiosk();
                            } else {
                                // Something went wrong re-logging in.
                                Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
                                forceInvalidSessionLogout();
                            }
                        }
                    };
                    // The login runs in the background and its result is handled when it
                    // completes. An exception starting it leads to logout.
                    loginTask.execute(GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentPassword);
                } catch (Exception e){
                    Utilities.logException(e);
                    Utilities.logError(TAG, "onResume() : kiosk mode - PerformLoginTask() task exception " + e.getLocalizedMessage());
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
        // usable or a kiosk sign-in is still running.
        if(doLogout) {
            Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
            forceInvalidSessionLogout();
            return;
        } else {
            // Form is good, Kiosk is valid or user is being re-logged in through PerformLoginTask(). Let's continue.
            isActivityRunning = true;
        }
    }

    // In the event that the form can be re-authenticated in the background we need to throw out the form and start a new one.
    private void clearFormKiosk(){

        // Release the form.
        GlobalState.getInstance().currentForm = null;

        // Reload it again
        LibraryUtils libraryUtils = new LibraryUtils(this);
        // The form is reloaded from the library by kiosk form id and stamped with a new creation
        // time in the device's default zone.
        Form hydratedForm = libraryUtils.retrieveLibraryForm(GlobalState.getInstance().kioskFormId);

        // Bootstrap the form with our clean instance
        hydratedForm.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
        // startFormInstance receives the clean form. The restarted activity reads whatever
        // GlobalState.currentForm holds when its onCreate runs.
        libraryUtils.startFormInstance(hydratedForm);

        // Reload Activity
        Intent intent = getIntent();
        // Finishing and then starting the same intent gives a new instance, whose onCreate
        // rebuilds the scripts, triggers and views from scratch.
        finish();
        startActivity(intent);
    }

    //on click validate
    private ArrayList<ValidationItem> validateForm() {
        // Produces a flat list for the validation dialog: a page header, then a section header,
        // then each invalid field, writing a header only when it differs from the previous one.
        // For example, invalid fields f1 in section s1 and f2 in s2 of page P give P, s1, f1, s2,
        // f2.
        ArrayList<ValidationItem> validationItems = new ArrayList<>();
        String lastPageLabel = "";
        String lastSectionLabel = "";
        Field field;
        Section section;

        Form form = GlobalState.getInstance().currentForm;

        if (form != null && form.getPage() != null) {
            // Counts every page, including pages with no errors, so each item's page index matches
            // the index renderForm uses.
            int pageCount = 0;
            for (Page page : form.getPage()) {
                for (int i = 0; i < page.getSection().size(); i++) {

                    // grab the section. we'll need to associate each field with it
                    section = page.getSection().get(i);

                    for (int j = 0; j < section.getField().size(); j++) {

                        //skip the fields which are hidden and skip fields that are valid
                        //or in a hidden section
                        field = section.getField().get(j);
                        // Hidden fields, fields in hidden sections and valid fields produce
                        // nothing, so a page whose only invalid field is hidden gets no header.
                        if (field.getHidden() || field.isSectionHidden() || field.valueIsValid())
                            continue;

                        // Headers are compared case-insensitively with the last one written, so
                        // two consecutive pages with the same name share one header.
                        if (!lastPageLabel.equalsIgnoreCase(page.getPageName())) {
                            validationItems.add(new ValidationItem("page", field.getFieldKey(), page.getPageName(), pageCount));
                            lastPageLabel = page.getPageName();
                        }

                        if (!lastSectionLabel.equalsIgnoreCase(section.getSectionKey())) {
                            validationItems.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), pageCount));
                            lastSectionLabel = section.getSectionKey();
                        }

                        validationItems.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), pageCount));
                    }
                }
                pageCount++;
            }
        }
        return validationItems;
    }

    /**
     * Builds a JSON object of numeric values for the list-picker fields that rules refer to, keyed
     * by field key, for the number placeholder of the rule script. Only the first selection with a
     * number is kept: selections numbered 2 and 5 give 2 here, whereas runFieldCalc sums them to
     * 7.
     */
    private JSONObject getCalcNumberValues() {

        JSONObject jsonObj = new JSONObject();

        for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {

            // Does the field display ruled fields (Would the control change display)
            ArrayList<String> fieldsToTrigger = mRulesConnectedToFields.get(field.getFieldKey());
            // A field with a rule but no recorded connections contributes nothing.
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

                        // The cast assumes list-picker values are lists of DataSource.
                        ArrayList<DataSource> selects = (ArrayList<DataSource>) obj;
                        for (DataSource select : selects) {

                            // The has check keeps the first number found for a field and ignores
                            // later selections.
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

    /**
     * Builds only the connection maps that are still missing; used at startup.
     */
    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

    /**
     * Rebuilds the connection maps (all of them when forced) and marks filter sources. It then
     * writes one JavaScript function per rule-bearing field and substitutes them, with the section
     * structure, into the rules template, leaving script ready for performAllRules. Any exception
     * is logged and leaves script as it was before the template step.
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
                // Depends on mFieldsConnectedToFormRules, so the order of these blocks matters.
                mFormRulesConnectedToFields = GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            //builds siblings rules for a given field
            if (mAssociatedRules == null || forceRebuild) {
                mAssociatedRules = GlobalState.getInstance().currentForm.formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }

            // Unlike the maps above, this one is never rebuilt, even when a rebuild is forced.
            if (mVariablesConnectedToFields == null) {
                mVariablesConnectedToFields = GlobalState.getInstance().currentForm.variablesConnectedToFields();
            }

            // Flags each field used as another field's list filter as used in a rule, so that
            // editing it in onValueChanged re-runs calculations and rules.
            markFieldFilters(GlobalState.getInstance().currentForm);

            // Names restart at script1 on every build, and each field receives its new name
            // through setScript below, so names from an earlier build are replaced.
            scripts.clear();
            int counter = 0;

            //loop through all fields with rules to generate rule metadata
            for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {

                // The counter advances before the check below, so a rule field without connections
                // leaves a gap in the numbering: fields A, B and C, where only B lacks
                // connections, give script1 and script3.
                counter++;

                Utilities.logInfo(TAG, "buildRuleScripts building rules for field: " + field.getFieldKey());

                //get rule content
                String currentRule = field.getRuleScript();

                // #$key$ is rewritten before $key$; otherwise the plain replacement would consume
                // the inner $key$ and leave a stray #. With ruled field qty, the text #$qty$ +
                // $qty$ becomes valueNumber('qty') + value('qty'), or valueAsNumber('qty') for the
                // second part when qty is a SingleLineEntryNumeric.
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
                    // A ruled key with no field model falls through to value().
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
                // Each function resets scriptResult, sets currentField and currentSection to this
                // field and its section, runs the rewritten rule body and returns actionResult().
                // These names are shared by the rule bodies and the rules.js template.
                ruleScripts.append("\nscriptResult = '';");
                ruleScripts.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                ruleScripts.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                ruleScripts.append(String.format("\n%s", currentRule));
                ruleScripts.append("\nreturn actionResult();");
                ruleScripts.append("\n}");

                //each field rule gets it own function definition and this is how we are going
                //differentiate scripts from one another
                scripts.add(String.format("script%s", counter));
                // The field keeps its function name so that performAllRules can run just that
                // function when one of its inputs changes.
                field.setScript(String.format("script%s", counter));

            }

            // With no rule functions the template step is skipped, and script and keys keep their
            // previous values.
            if (ruleScripts.length() > 0) {

                //set the ruling fields calculated from the dependency graph of fields and rules
                keys = new ArrayList<>();
                keys.addAll(mFieldsConnectedToRules.keySet());

                //get section fields structure
                JSONObject jsonObj = null;
                // A JSON failure is swallowed and leaves jsonObj null, so the section placeholder
                // becomes an empty string.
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

    /**
     * Runs rule functions through a JavascriptBridge and applies each result through
     * RuleUtilities.performRuleAction. A null key runs every function in build order. A key runs
     * only the functions of fields whose rules read it; if that key has no connections and no
     * lookup ran this cycle, nothing runs.
     */
    private void performAllRules(String fieldKey) {
        try {
            debugRuleScript = "";
            if(!mEnableRules) {
                Utilities.logInfo("FormActivity", "performAllRules() : rules not enabled");
                return;
            }
            // From here on every path reaches the last line, which turns the gate back on; the
            // early return below restores it itself.
            mEnableRules = false;

            if(fieldKey != null && !mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted) {
                Utilities.logInfo("FormActivity", "performAllRules: " + fieldKey + " not linked to rules");
                mEnableRules = true;

                return;
            }

            // Fills the per-run data: the current values of the fields in keys, and the
            // list-picker numbers from getCalcNumberValues.
            if(this.script != null && script.length() > 0) {
                JSONObject currentDataJson = null;
                JSONObject calcNumbersJson = null;

                try {
                    currentDataJson = GlobalState.getInstance().currentForm.fieldValuesToJson(this.keys);
                    calcNumbersJson = getCalcNumberValues();
                }
                catch (JSONException e) {
                    Utilities.logException(e);
                }

                String fullScript =
                        script.replace("$CALC_DATA$", currentDataJson != null ? currentDataJson.toString() : "")
                                .replace("$CALC_NUMBERS$", calcNumbersJson != null ? calcNumbersJson.toString() : "");

                if(fieldKey == null) {
                    Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                    Log.i("FormActivity", "performAllRules scriptCount: " + scripts.size());
                    // One bridge serves the whole run: setup loads the full script, each function
                    // is executed by name, and teardown releases it.
                    JavascriptBridge bridge = new JavascriptBridge();
                    bridge.setup(fullScript);

                    // Keep the script for the debug display
                    if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
                        this.debugRuleScript = fullScript;
                    }

                    // The loop variable shadows the script field, so inside this loop script is a
                    // function name.
                    for(String script : scripts) {
                        Object result = bridge.execute(script);

                        // An Undefined result is logged and skipped, and a null result is ignored;
                        // anything else is passed as text to performRuleAction.
                        if(result instanceof Undefined) {
                            Utilities.logError("FormActivity:performAllRules", "script result error script: " + script + " result: " + result);
                        }
                        else if(result != null) {
                            ruleUtility.performRuleAction(String.valueOf(result));
                        }
                    }

                    bridge.teardown();
                }
                else {
                    Log.i("FormActivity", "performAllRules - Specific Scripts only");
                    // The values here are keys of rule-owning fields; each is mapped to the
                    // function name stored on that field.
                    ArrayList<String> resultsScripts = mFieldsConnectedToRules.get(fieldKey);
                    if (resultsScripts != null)  {
                        Log.i("FormActivity", "performAllRules scriptCount: " + resultsScripts.size());
                        JavascriptBridge bridge = new JavascriptBridge();
                        bridge.setup(fullScript);

                        for (String script : resultsScripts) {
                            Field field = mFields.get(script);
                            if (field != null) {
                                if (field.getScript() != null) {
                                    Log.i("FormActivity", "performAllRules executing script : " + field.getScript());
                                    Object result = bridge.execute(field.getScript());
                                    if(result instanceof Undefined) {
                                        Utilities.logError("FormActivity:performAllRules", "script result error script: " + field.getScript() + " result: " + result);
                                    }
                                    else if(result != null) {
                                        ruleUtility.performRuleAction(String.valueOf(result));
                                    }
                                }
                            }
                        }

                        bridge.teardown();
                    }
                }
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", "performAllRules() : , fieldKey: " + fieldKey + " " + e.getMessage());
        }

        // Also reached after a caught exception, so an error does not leave rules disabled.
        mEnableRules = true;
        Utilities.logInfo("FormActivity", "performAllRulesEnd");
    }

    /**
     * Collected once, from top-level sections and every repeating copy on all pages. Later
     * additions and removals go through addTriggers and removeTriggers.
     */
    private void setupTriggers() {
        if(mTriggers == null) {
            mTriggers = new ArrayList<>();

            for (Page page : GlobalState.getInstance().currentForm.getPage()) {
                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        if (field.hasTriggers()) {
                            mTriggers.add(field);
                        }
                    }

                    if (section.isRepeatable()) {
                        if (section.getRepeatingSections() != null) {
                            for (Section subsection : section.getRepeatingSections()) {
                                for (Field field : subsection.getField()) {
                                    if (field.hasTriggers()) {
                                        mTriggers.add(field);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The key is not used: every call resets all form rules, then runs all variables, then all
     * form rules. It is gated by mEnableCalcs, so it is skipped while a page is being built.
     */
    private void performFormRules(String fieldKey) {
        if (!mEnableCalcs) {
            return;
        }
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules();
    }

    /**
     * Refreshes the calculation maps, then starts a dependency walk from calcKey with an empty
     * history. A null key means every calculated field is recomputed.
     */
    private void performCalculations(String calcKey) {
        buildCalcVariables();
        performCalculationsFrom(new ArrayList<String>(), calcKey);
    }

    /**
     * Depth-first walk over the calculation dependencies. history holds every key already visited
     * in this walk, so a cycle in which a feeds b and b feeds a stops on the second visit to a.
     */
    private void performCalculationsFrom(List<String> history, String fieldKey) {
        if (history.contains(fieldKey)) {
            return;
        }

        // The key is recorded before the enable check, so a disabled run still marks it as
        // visited.
        history.add(fieldKey);

        this.debugCalcScript = "";
        if (!mEnableCalcs) {
            Log.i("FormActivity", "performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: " + Encode.forJava(fieldKey));
            return;
        }

        // is this field connected to any calculation
        boolean isLinked = mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted;

        // A key with no dependent calculations stops here unless a lookup ran; a null key always
        // passes.
        if (!isLinked && fieldKey != null) {
            Log.i("FormActivity", "performCalculations, ======RETURN======; fieldKey: " + Encode.forJava(fieldKey) + "; linked: " + isLinked);
            return; // no calc connected
        }

        if (Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        // Full pass over all calculated fields in form order, used for a null key or after
        // lookups, with one shared bridge.
        if (fieldKey == null || lookupsExecuted) {
            ArrayList<Field> calculatedFieldsForm = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
            Log.i("FormActivity", "performCalculations, Total Calc Fields : "+ calculatedFieldsForm.size());
            JavascriptBridge bridge = new JavascriptBridge();

            // If any formula mentions a calculated field that comes later in the list, the whole
            // list runs a second time. For example, with total listed before subtotal and total's
            // formula using subtotal, the first pass computes total from the old subtotal and the
            // second pass computes it again.
            boolean referencedLater = false;
            int i = 0;
            for (Field calcField : calculatedFieldsForm) {
                runFieldCalc(calcField, bridge);
                if(!referencedLater){
                    referencedLater = referencedLater(calcField.getCalculationFormula(), i, calculatedFieldsForm);
                }
                i ++;
            }
            // run all calcs a second time when one uses a field calculated after it
            if(referencedLater) {
                for (Field calcField : calculatedFieldsForm) {
                    runFieldCalc(calcField, bridge);
                }
            }
            this.debugCalcScript += script;
        } else {
            // Targeted pass: each calculation that uses this key is run and then becomes the next
            // starting point. With qty feeding subtotal and subtotal feeding total, a change to
            // qty runs subtotal, then from subtotal runs total, then from total finds nothing
            // more.
            ArrayList<String> dependentCalcs = mFieldsConnectedToCalculations.get(fieldKey); // get all calcKeys connected to this calcKey
            if (dependentCalcs != null) {
                JavascriptBridge bridge = new JavascriptBridge();

                StringBuilder builder = new StringBuilder();
                for (String nextKey : dependentCalcs) {
                    builder.append(nextKey).append(", ");
                }
                Log.i("FormActivity", "Calcs using this field (" + Encode.forJava(fieldKey) + "): " + builder);

                for (String nextKey : dependentCalcs) {
                    // loop through each key and run a calc for them
                    Field fieldToCalc = mFields.get(nextKey);
                    Log.i("FormActivity", "runFieldCalc : " + nextKey);
                    runFieldCalc(fieldToCalc, bridge);
                    Log.i("FormActivity", "Making recursive call for : " + nextKey);
                    // The same history list is passed down, so a key visited on one branch stops
                    // the walk on every later branch.
                    performCalculationsFrom(history, nextKey);
                }
                this.debugCalcScript += script;
            }
        }
    }


    /**
     * True when the formula contains the key of any calculated field after position index. It is a
     * plain substring test, so a key such as a1 also matches a formula that mentions a10.
     */
    private boolean referencedLater(String calculationFormula, int index, ArrayList<Field> calculatedFieldsForm) {

        int i = 0;
        boolean referencedLater = false;
        for(Field field : calculatedFieldsForm){
            if(i > index) {
                if (calculationFormula != null && calculationFormula.contains(field.getFieldKey())) {
                    referencedLater = true;
                    break;
                }
            }

            i++;
        }

        return referencedLater;
    }

    /**
     * Evaluates one calculated field. It rewrites the formula's placeholders, fills the
     * calculation template with the values the formula reads, runs executeRules through the
     * bridge, normalizes the result into the field, and re-renders its view, then runs its form
     * rules and refreshes its filter dependents. Any exception is logged and the remaining steps
     * for this field are skipped.
     */
    private void runFieldCalc(Field fieldToCalc, JavascriptBridge bridge) {
        long start_time=System.currentTimeMillis();
        Object result = null;
        String calcFormula = fieldToCalc.getCalculationFormula();

        if(Utilities.stringIsBlank(calcFormula)) {
            return; // no calc formula so nothing to calc
        }

        try {
            // A formula without the word return anywhere gets one in front, and a missing trailing
            // semicolon is added, so $a$ + $b$ becomes return $a$ + $b$;. A formula that already
            // contains return anywhere, even inside text, is left as it is.
            if (!calcFormula.contains("return")) {
                calcFormula = "return " + calcFormula;
            }

            if (!calcFormula.endsWith(";")) {
                calcFormula += ";";
            }

            String recalcFieldKey = fieldToCalc.getFieldKey();

            JSONObject calcNumberValues = new JSONObject();

            // The list of inputs is expected for every calculated field; both the placeholder
            // rewriting and the serialized data are limited to it.
            ArrayList<String> mCalculationKeyList = mCalculationsConnectedToFields.get(recalcFieldKey);
            for (String fieldKey : mCalculationKeyList) {
                Field field = mFields.get(fieldKey);

                // Numbers of all selected list items are summed per field, skipping null and NaN,
                // so selections numbered 2 and 5 give 7.
                if (field != null
                        && (field.getFieldType().equalsIgnoreCase("ListPicker")
                        || field.getFieldType().equalsIgnoreCase("GlobalListPicker")
                        || field.getFieldType().equalsIgnoreCase("LookupListPicker"))) {
                    Object entry = field.getValue();

                    if (entry != null) {
                        try {
                            ArrayList<DataSource> settings = (ArrayList<DataSource>) entry;

                            for (DataSource dataSource : settings) {
                                if (dataSource.getNumberValue() != null && !Double.isNaN(dataSource.getNumberValue())) {
                                    if (calcNumberValues.has(field.getFieldKey())) {
                                        Double value = calcNumberValues.getDouble(field.getFieldKey()) + dataSource.getNumberValue();
                                        calcNumberValues.put(field.getFieldKey(), value);
                                    }
                                    else {
                                        calcNumberValues.put(field.getFieldKey(), dataSource.getNumberValue());
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError("FormActivity","performCalculations() : , calc formula: " + calcFormula + " " + e.getMessage());
                        }
                    }
                }

                // Subform pickers only have the plain $key$ form rewritten; #$key$ is left
                // untouched for them.
                if (field != null && field.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                    calcFormula = calcFormula.replace("$" + fieldKey + "$",
                            String.format("value('%s')", fieldKey));
                }
                else if (field != null) {
                    // #$key$ goes first for the same reason as in buildRuleScripts: the plain
                    // replacement would otherwise consume its inner $key$.
                    calcFormula = calcFormula.replace("#$" + fieldKey + "$",
                            String.format("valueNumber('%s')",
                                    fieldKey));
                    calcFormula = field.getFieldType().equalsIgnoreCase("SingleLineEntryNumeric")
                            ? calcFormula.replace("$" + fieldKey + "$", String.format("valueAsNumber('%s')", fieldKey))
                            : calcFormula.replace("$" + fieldKey + "$", String.format("value('%s')", fieldKey));
                }
                else {
                    // An input with no field model is still rewritten to value(), and the missing
                    // key is logged.
                    calcFormula = calcFormula.replace("$" + fieldKey + "$", String.format("value('%s')", fieldKey));
                    Utilities.logError("FormActivity:performCalculations", "Field Does Not Exist : " + fieldKey);
                }
            }

            // Only this calculation's inputs are serialized, so each script's data holds just what
            // its formula reads.
            JSONObject formValues = GlobalState.getInstance().currentForm.fieldValuesToJson(mCalculationKeyList);

            // The three placeholders of calculation.js receive the input values, the rewritten
            // formula and the summed list numbers.
            String calcText = mCalculationTemplate.replace("$CALC_DATA$", formValues.toString())
                    .replace("$CALC_RULES$", calcFormula)
                    .replace("$CALC_NUMBERS$", calcNumberValues.toString());


            // Keep the script for the debug display
            if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
                // In debug mode the text is cut just before the first }; after executeRules(), a
                // closing brace is added, and the piece is appended between marker comments.
                int pos = calcText.indexOf("executeRules()");
                if (pos != -1) {
                    int endPos = calcText.substring(pos, calcText.length() - 1).indexOf("};");
                    if (endPos != -1) {
                        this.debugCalcScript += "// ===== Script for calc for field : " + fieldToCalc.getFieldKey() + "'" + fieldToCalc.getFieldName() + "'\n\r";
                        this.debugCalcScript += calcText.substring(0, pos + endPos) + "}";
                        this.debugCalcScript += "// ===================== end of calc for " + fieldToCalc.getFieldKey() + "========================\n\r";
                    }
                }
            }

            // Removes literal backslash-t and backslash-r character pairs and turns
            // backslash-quote pairs into plain quotes. These are two-character escapes in the
            // text, not real tab or return characters.
            final String rules = calcText
                    .replaceAll("\\\\t", "")
                    .replaceAll("\\\\r", "")
                    .replace("\\\"", "\"");

            // The bridge receives the full text and the name of the function whose return value
            // becomes the result.
            result = bridge.evaluateScript(rules, "executeRules");

            // Normalizes the engine's result: Undefined becomes null, a string stays as it is, a
            // boolean becomes the text true or false, and an array yields its first element.
            // Anything else is cast to Double, with NaN and infinities turned into null, so a
            // division by zero clears the field; a value that fails the cast also becomes null.
            if (result != null) {
                if (result instanceof Undefined) {
                    result = null;
                }
                else if (result instanceof String) {
                    result = String.valueOf(result);
                }
                else if (result instanceof Boolean) {
                    result = (Boolean) result ? "true" : "false";
                }
                else if (result instanceof NativeArray) {
                    NativeArray arr = (NativeArray) result;
                    result = arr.get(0, arr);
                }
                else {
                    try {
                        result = Double.isNaN((Double) result) || Double.isInfinite((Double) result) ? null : result;
                    }
                    catch (Exception e) {
                        result = null;
                    }
                }
            }

            // The value is stored even when null, so an undefined or rejected result clears the
            // field.
            fieldToCalc.setValue(result);
            // Only fields on the current page have a view to re-render; the others just keep the
            // new value.
            View fieldObject = mFormFields.get(fieldToCalc.getFieldKey());

            if (fieldObject != null) {
                ((FieldRefreshListener) fieldObject).render(fieldToCalc);
            }

            // After this field changes, all form rules are reset and then each tied name runs, its
            // variable before its form rule.
            if (fieldToCalc.isUsedInFormRule()) {
                // go through rules
                ArrayList<String> formRuleNames = mFormRulesConnectedToFields.get(fieldToCalc.getFieldKey());
                if (formRuleNames != null) {
                    ruleUtility.resetAllFormRules();
                    for(String variableName : formRuleNames) {
                        ruleUtility.runVariableByName(variableName);
                        ruleUtility.runFormRuleByName(variableName);
                    }
                }
            }

            // Fields on the current page that are filtered by this calculated field are
            // re-rendered with its new filtered value.
            for (Field filterField : getReferencedFilterFields(fieldToCalc.getFieldKey())) {
                Utilities.logInfo("FormActivity:performCalculations", "processing filter field: " + filterField.getFieldKey());
                fieldObject = mFormFields.get(filterField.getFieldKey());

                if (fieldObject != null) {
                    ((FieldRefreshFilterListener) fieldObject).render(filterField, fieldToCalc.getFilteredValue());
                }
            }

            long time= (System.currentTimeMillis()-start_time);
            Utilities.logInfo("FormActivity:performCalculations", "Inner performCalculations time = " + time);
        }
        catch (Exception e) {
            Utilities.logError("FormActivity:performCalculations", "perform calculation error: " + e.getMessage() + "/n calcFormula = " + (calcFormula == null ? "null" : calcFormula));
        }
    }

    /**
     * Lists the form index in a single-choice dialog. A page item moves to that page; a section
     * item moves to its page if needed and then scrolls to the view stored under the item's field
     * key. Any pick closes the dialog.
     */
    private void showFormIndex(final ArrayList<FormIndexItem> index) {
        FormIndexItemAdapter adapter = new FormIndexItemAdapter(this, android.R.layout.select_dialog_item, index);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Form Index");
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormIndexItem item = index.get(which);

                Utilities.logInfo("Form Index", "field clicked: " + item.fieldName);
                if(item.type.equalsIgnoreCase("page")) {
                    if(item.pageIndex != mPageIndex) {
                        // save the form before we change pages
                        new SaveFormInstanceTask(getApplicationContext()).execute();

                        // The save task runs in the background while the new page renders.
                        // creatingForm is held true around renderForm so callbacks from the newly
                        // built views are ignored.
                        mPageIndex = item.pageIndex;
                        creatingForm = true;
                        renderForm();
                        creatingForm = false;
                    }
                }
                else if(item.type.equalsIgnoreCase("section")) {
                    if(item.pageIndex != mPageIndex) {
                        // save the form before we change pages
                        new SaveFormInstanceTask(getApplicationContext()).execute();

                        mPageIndex = item.pageIndex;
                        creatingForm = true;
                        renderForm();
                        creatingForm = false;
                    }
                    // Looked up after any page change, so it finds the view on the newly rendered
                    // page.
                    View field = mFormFields.get(item.fieldKey);
                    if(field != null) {
                        // scroll to the field after a short delay
                        mFormScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // getTop is read when the runnable runs 30 ms later, which gives
                                // the newly added views time to be laid out before their offset is
                                // read.
                                mFormScrollView.scrollTo(0, field.getTop());
                            }
                        }, 30);
                    }
                }

                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // DONE only closes the dialog.
        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // nothing to do
            }
        });

        AlertDialog dialog = builder.create();
        if(!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same navigation as the form index, but only field rows react. Tapping a page or section
     * header row does nothing and leaves the dialog open.
     */
    private void showValidationErrors(final ArrayList<ValidationItem> index) {
        ValidationItemAdapter adapter = new ValidationItemAdapter(this, android.R.layout.select_dialog_item, index);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Html.fromHtml colours the title; the colour is written in the markup.
        builder.setTitle(Html.fromHtml("<font color='#FF7F27'>Validation Errors</font>"));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ValidationItem item = index.get(which);

                Utilities.logInfo("showValidationErrors", "field clicked: " + item.fieldKey);
                if(item.type.equalsIgnoreCase("field")) {
                    if(item.pageIndex != mPageIndex) {
                        // save the form before we change pages
                        new SaveFormInstanceTask(getApplicationContext()).execute();

                        mPageIndex = item.pageIndex;
                        creatingForm = true;
                        renderForm();
                        creatingForm = false;
                    }
                    View field = mFormFields.get(item.fieldKey);
                    if(field != null) {
                        // scroll to the field after a short delay
                        mFormScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mFormScrollView.scrollTo(0, field.getTop());
                            }
                        }, 30);
                    }

                    // Dismiss the dialog
                    dialog.dismiss();
                }
            }
        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // nothing to do
            }
        });

        AlertDialog dialog = builder.create();
        if(!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows the last recorded rule debug items as a list; selecting a row does nothing.
     */
    private void showRulesDebug(final ArrayList<RuleDebugItem> items) {
        RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<font color='#FF7F27'>Rule Debug Results (last executed)</font>"));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // nothing to do
            }
        });

        AlertDialog dialog = builder.create();
        if(!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows script text with copy and share actions. A blank script, or the literal text null,
     * keeps the No Data Available message.
     */
    private void showScriptDebug(final String script, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
        builder.setTitle(title + " Script");
        builder.setMessage("No Data Available");
        if(!Utilities.stringIsBlank(script) && !"null".equalsIgnoreCase(script)) {
            builder.setMessage(script);
        }
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });
        builder.setNegativeButton("Copy-to-Clipboard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the full script as plain text to the primary clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", script);
                clipboard.setPrimaryClip(clip);
            }
        });
        builder.setNeutralButton("Email-Script", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The second setType replaces the first, so the share chooser is offered plain
                // text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + " Script");
                sendIntent.putExtra(Intent.EXTRA_TEXT, script);
                sendIntent.setType("text/plain");

                startActivity(Intent.createChooser(sendIntent, "Send Email"));
            }
        });

        if(!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Clears focus from a focused EditText when a touch starts outside its on-screen bounds; both
     * the bounds and the raw touch point are in screen coordinates. The event is always passed on
     * unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Stamps a field with the device location and/or the current time when the field asks for
     * them. Without location permission no location is recorded; with permission but no location
     * object a dialog explains, and the field keeps its old location. The timestamp does not
     * depend on the location outcome, and any exception is logged rather than thrown.
     */
    private void setTimeStampGeoLocation(Field field){
        try {

            if (field != null) {

                if (field.isCaptureGeoLocation()) {
                    if (permissionLocation()) {
                        FastFieldLocation myLocation = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();

                        if (myLocation == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("No Location Service Available");
                            builder.setMessage("This field is requesting a Geo Location timestamp, but the Location Service for your device is either not available or not working. Please verify that the Location Service is enabled for the device and for the application.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            });
                            if (!isFinishing()){
                                builder.show();
                            }
                        } else {
                            field.setLocation(myLocation);
                        }
                    }
                }

                if (field.isCaptureTimeStamp()) {
                    // Joda-Time's toString gives an ISO-8601 date-time that carries the default
                    // zone's offset.
                    String timeStamp = new DateTime().withZone(DateTimeZone.getDefault()).toString();
                    field.setTimestamp(timeStamp);
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "setTimeStampGeoLocation() : " + e.getMessage());
        }
    }

    /**
     * Receives edits from field views. It writes the value into the Field model, stamps time and
     * location, saves memory fields, and clears and re-renders filter dependents. It then runs
     * lookups, calculations, rules, triggers and form rules for the changed key.
     */
    @Override
    public void onValueChanged(String fieldKey, Object fieldValue) {

        // changes made while the form is being built are ignored
        if (creatingForm) {
            return;
        }

        try {
            // Location updates are resumed on each edit when the form needs them, so a geolocation
            // stamp below can find a position.
            if (GlobalState.getInstance().needsLocation == true) {
                if (permissionLocation()) {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
            }
            Utilities.logInfo("FormActivity", "Value Changed FieldKey :" + fieldKey + " FieldValue: " + fieldValue);
            // An unknown key leaves field null; the calls below then throw, and the outer catch
            // logs the error and drops the change.
            Field field = mFields.get(fieldKey);
            String fieldType = field.getFieldType();
            // Numeric text is parsed by the field's decimal places. With 2 places "3.5" is stored
            // as 3.5; with 0 places "7" is stored as 7, while "3.5" fails integer parsing and is
            // stored as the text "3.5". Blank text stores null, Integer and Double values are
            // stored as they are, and a null value or any other type leaves the old value in
            // place.
            if (fieldType.equals("SingleLineEntryNumeric")) {
                if (fieldValue != null)
                    try {
                        if (fieldValue instanceof String) {
                            if (!Utilities.stringIsBlank(fieldValue)) {
                                if (field.getDecimalPositions() > 0) {
                                    field.setValue(Double.parseDouble((String) fieldValue));
                                } else {
                                    field.setValue(Integer.parseInt((String) fieldValue));
                                }
                            } else {
                                field.setValue(null);
                            }
                        } else if (fieldValue instanceof Integer || fieldValue instanceof Double) {
                            field.setValue(fieldValue);
                        }
                    } catch (Exception e) {
                        // unparsable input is stored as given
                        field.setValue(fieldValue);
                    }
            } else if (!(fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))) {
                // List-picker values are not assigned here; the code below reads the Field's value
                // as it already stands.
                field.setValue(fieldValue);
            }

            // also sets it to timestamp, if necessary!
            setTimeStampGeoLocation(field);

            // Memory fields keep their value per form id and per key, using the parent field key
            // when one is set, so repeating copies share their parent's memory slot.
            if (field.getIsMemoryField()) {
                if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                    Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>)field.getValue());
                } else {
                    if (fieldType.equals("SingleLineEntryAlpha")) {
                        Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) fieldValue);

                    } else if (fieldType.equals("SingleLineEntryNumeric")) {
                        if (fieldValue != null) {
                            // Blank or unparsable numeric text saves 0.0; a null value clears the
                            // memory slot instead.
                            Double fValue = 0.0;
                            try {
                                if (fieldValue instanceof String) {
                                    if (!Utilities.stringIsBlank(fieldValue)) {
                                        fValue = Double.parseDouble((String) fieldValue);
                                    }
                                } else {
                                    fValue = ((Number) fieldValue).doubleValue();
                                }
                            } catch (Exception e) {

                            }
                            Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), fValue);
                        } else {
                            Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                        }
                    } else if (fieldType.equals("FormattedInput")) {
                        Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), fieldValue == null ? null : String.valueOf(fieldValue));
                    }
                }
            }

            if (!(fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))) {
                // Each field filtered by this one is cleared in its model and in the form,
                // re-rendered with the new filter value, and then handled as if it had changed to
                // null, so clearing cascades down chains of filters.
                ArrayList<Field> childFields = getReferencedFilterFields(field.getFieldKey());

                for (Field fld : childFields) {
                    Utilities.logInfo("FormActivity:onValueChanged", "processing filter field: " + fld.getFieldKey());
                    // clear field that is related to the target
                    fld.setValue(null);
                    GlobalState.getInstance().currentForm.setFieldValue(fld.getFieldKey(), null);
                    View view = mFormFields.get(fld.getFieldKey());

                    if (view != null) {
                        if (view instanceof FieldRefreshFilterListener) {
                            ((FieldRefreshFilterListener) view).render(fld, field.getFilteredValue());
                        } else {
                            Utilities.logRemote("FormActivity", "onValueChanged() :  Field does not support FieldRefreshFilterListener " + fld.getFieldType() );
                        }
                    }

                    if (fld.getFieldKey().equals(field.getFieldKey()) == false) {
                        // need to ensure that the child does not loop back to the original
                        onValueChanged(fld.getFieldKey(), null);
                    }

                }
            } else {
                // For list pickers the filter value is the value of the first selected item, or
                // null when nothing is selected.
                ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());

                for (Field fld : filterFields) {
                    Utilities.logInfo("FormActivity:onValueChanged", "processing filter field: " + fld.getFieldKey());
                    // Unlike the branch above, the child is cleared only in its Field model here.
                    fld.setValue(null);
                    View view = mFormFields.get(fld.getFieldKey());

                    String filter;

                    ArrayList<DataSource> dataSource;

                    if (field.getValue() == null) {
                        filter = null;
                    } else {
                        dataSource = (ArrayList<DataSource>)field.getValue();
                        if (dataSource != null && dataSource.size() > 0) {
                            filter = dataSource.get(0).getValue();
                        } else {
                            filter = null;
                        }
                    }
                    if (view != null)
                        ((FieldRefreshFilterListener)view).render(fld, filter);

                    if (fld.getFieldKey().equals(field.getFieldKey()) == false) {
                        // need to ensure that the child does not loop back to the original
                        onValueChanged(fld.getFieldKey(), null);
                    }

                }
            }

            Utilities.logInfo("FormActivity", "**** onValueChanged() ****");

            // Lookups run before calculations and rules, so values filled in by a lookup are in
            // place when those run. A lookup that reaches the database also runs calculations and
            // rules itself.
            performLookups(fieldKey);

            Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
            if (fieldSection != null) {
                if (fieldSection.isRepeatable()) {
                    // Keys inside repeating copies carry a suffix, so the scripts are rebuilt to
                    // pick up the keys of the copy.
                    rebuildScripts(fieldSection);
                }
            }

            if (field.isUsedInCalc() || field.isUsedInRule()) {
                // A field in a repeatable section triggers a full recalculation; otherwise only
                // the calculations depending on this key run. Rules then always run in full.
                if (fieldSection.isRepeatable()) {
                    performCalculations(null);
                } else {
                    performCalculations(fieldKey);
                }
                performAllRules(null);
            }

            if (field.hasTriggers()) {
                Log.i("RULES", "**** ON VALUE CHANGED ****");
                // Triggers run when the changed field carries them, passing true rather than
                // mEnableTriggers.
                ruleUtility.performAllTriggers(true);
            }

            if (field.isUsedInFormRule()) {
                performFormRules(field.getFieldKey());
            }

            if (!fieldType.equals( "SingleLineEntryAlpha") &&
                !fieldType.equals("SingleLineEntryNumeric") &&
                !fieldType.equals("MultiLineEntry") &&
                !fieldType.equals("FormattedInput")) {
                // Non-text fields hide the keyboard unless an EditText still holds focus.
                if  (!(getCurrentFocus() instanceof EditText)) {
                    Utilities.hideKeyBoard(this, mFormFields.get(fieldKey));
                }
            }

            if (fieldType.equals("DatePicker") ||
                fieldType.equals("ListPicker") ||
                fieldType.equals("LookupListPicker") ||
                fieldType.equals("GlobalListPicker")) {
                View view;
                // move focus back to the changed field
                view = mFormFields.get(fieldKey);
                // Picker-style fields take focus back after the change.
                if (view != null)
                    view.requestFocus();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "onValueChanged() : " + e.getMessage());
        }
    }

    /**
     * Receives the results of picker activities. Each branch works out the field key, the field
     * and its type, and usually stores the value. The shared tail then stamps time and location,
     * runs calculations, rules, triggers and form rules for that key, and re-renders the field's
     * view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result code 7600 or missing field data means the session state is no longer valid
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID || mFields == null) {
            Utilities.logError(TAG, "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        // Filled by whichever branch matches; a blank key or a null field at the end skips the
        // shared tail.
        String fieldKey = "";
        Object fieldValue = null;
        String fieldType = "";

        // Only the subform branch turns this off, because it has already run every lookup,
        // calculation and rule.
        Boolean performRules = true;

        Field field = null;

        // This generic branch is tested first. It accepts any request code other than the photo
        // editor and photo picker when the result is OK, barcode or NFC, and reads the key and
        // value from the extras. Request codes with their own branches below therefore reach those
        // branches only with other result codes.
        if ((requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) && (requestCode != Constants.FIELD_PHOTOPICKER_REQUEST_CODE)
                && ((resultCode == Activity.RESULT_OK) || (resultCode == Constants.FIELD_BARCODE_CODE) || (resultCode == Constants.FIELD_NFC_CODE))) {
            if (data != null) {

                // these handle all individual values by invoker, will get saved when we save the
                // data to disk

                Bundle extras = data.getExtras();
                if (extras != null) {
                    fieldKey = extras.getString("fieldKey");
                    fieldValue = extras.get("fieldValue");
                }
                Utilities.logInfo("FormActivity:onActivityResult", "fieldKey: " + fieldKey + " fieldValue: " + fieldValue);

                field = mFields.get(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                    // Location picker values are not copied from the result; the tail only adds a
                    // timestamp for them.
                    if (!fieldType.equals("LocationPicker")) {
                        field.setValue(fieldValue);
                    }

                    // barcode and nfc when used with a field push the value down to the filter field if it is
                    // being used and force it to be re-loaded
                    if ((resultCode == Constants.FIELD_BARCODE_CODE) || (resultCode == Constants.FIELD_NFC_CODE)) {

                        // A scanned or read value clears each filter dependent and re-renders it
                        // with the new filtered value. An empty filter string is used when the
                        // field has no value.
                        ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                        for (Field f : filterFields) {
                            Utilities.logInfo("FormActivity:onActivityResult", "processing filter field: " + f.getFieldKey());
                            f.setValue(null);
                            mFields.get(f.getFieldKey()).setValue(null);
                            View fv = mFormFields.get(f.getFieldKey());
                            String filterValue = "";

                            if (field.getValue() != null) {
                                filterValue = field.getFilteredValue();
                            }
                            if (fv != null)
                                ((FieldRefreshFilterListener) fv).render(f, filterValue);
                        }

                        // nullify now that processed
                        GlobalState.getInstance().pendingFieldKey = null;
                        GlobalState.getInstance().pendingFieldValue = null;
                    }
                    // Lookups run for every result handled by this branch, not only for barcode
                    // and NFC.
                    performLookups(fieldKey);
                }

            }
        } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "static photo annotation has closed and we need to inspect result");

            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    fieldKey = extras.getString("fieldKey");
                }

                if (!Utilities.stringIsBlank(fieldKey)) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        // The edited photo is already stored on the field; only the timestamp and
                        // location are refreshed here.
                        fieldType = field.getFieldType();
                        // in order to save time and geolocation information, we need to do that here by type of field
                        setTimeStampGeoLocation(field);
                    }
                }
            }

        } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "audio picker has closed and we need to inspect result");

            // Audio results arrive through GlobalState's pending key and value rather than through
            // the intent. The key is cleared once used so that a later result cannot reuse it.
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    field.setValue(fieldValue);
                    fieldType = field.getFieldType();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "list picker filter has closed and we need to inspect result");

            // The selection is already on the Field model. This branch persists memory list
            // pickers, refreshes filter dependents from the first selection, and runs lookups.
            fieldKey = GlobalState.getInstance().pendingFieldKey;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    fieldType = field.getFieldType();

                    // memory list picker fields keep their selection on disk
                    if (field.getIsMemoryField()) {
                        if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                                    (ArrayList<DataSource>) field.getValue());
                        }
                    }

                    ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                    for (Field f : filterFields) {
                        Utilities.logInfo("FormActivity:onActivityResult", "processing filter field: " + f.getFieldKey());
                        f.setValue(null);
                        mFields.get(f.getFieldKey()).setValue(null);
                        View fv = mFormFields.get(f.getFieldKey());
                        String filterValue = null;
                        if (field != null) {
                            if (field.getValue() != null) {
                                ArrayList<DataSource> selections = (ArrayList<DataSource>) field.getValue();
                                if (selections != null && selections.size() > 0) {
                                    // we are utilizing the single select only here
                                    filterValue = selections.get(0).getValue();
                                }
                            }
                        }
                        if (fv != null)
                            ((FieldRefreshFilterListener) fv).render(f, filterValue);
                    }

                    performLookups(fieldKey);

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_SUBFORMPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "subform picker has closed and we need to inspect result");

            // A pending key means a field opened the subform picker. An empty key means a section
            // did, and then every SubFormPicker view on the current page, including those in
            // repeating copies, is re-rendered.
            fieldKey = GlobalState.getInstance().pendingFieldKey;

            if (fieldKey != null && !fieldKey.isEmpty()) {
                // invoked by a field
                field = mFields.get(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                }

                // nullify now that processed
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
            } else {
                // invoked by a section, re-render all subform picker fields on the page
                Form form = GlobalState.getInstance().currentForm;
                if (form == null) {
                    // should not happen, but if it does, needs to go out to logs and logout
                    Utilities.logError(TAG, "GlobalState Invalid on SubForm Picker request return. Forcing Logout");
                    forceInvalidSessionLogout();
                    return;
                } else {
                    // Only the current page is scanned.
                    Page p = form.getPage().get(mPageIndex);
                    for (Section sect : p.getSection()) {
                        for (Field f : sect.getField()) {
                            if (f.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                                View fv = mFormFields.get(f.getFieldKey());
                                if (fv != null) {
                                    ((FieldRefreshListener) fv).render(f);
                                }
                            }
                        }
                        if (sect.isRepeatable()) {
                            if (sect.getRepeatingSections() != null) {
                                if (sect.getRepeatingSections().size() > 0) {
                                    for (Section repeatingSect : sect.getRepeatingSections()) {
                                        for (Field f : repeatingSect.getField()) {
                                            if (f.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                                                View fv = mFormFields.get(f.getFieldKey());
                                                if (fv != null) {
                                                    ((FieldRefreshListener) fv).render(f);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With no single field, the tail below skips its per-field work.
                field = null;
            }

            Utilities.logInfo("FormActivity", "***** onActivityResult() *******");
            // A subform result may change any value, so lookups, calculations and rules run for
            // the whole form.
            performLookups(null);
            performCalculations(null);
            performAllRules(null);
            performRules = false;

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo multi capture has closed and we need to inspect result");

            if (data != null) {
                Boolean noLocationService = null;

                Bundle extras = data.getExtras();
                if (extras != null) {
                    // A true nolocation flag means the photos were saved without coordinates, and
                    // the user is told so.
                    noLocationService = (Boolean) extras.get("nolocation");
                }

                if (noLocationService != null) {
                    if (noLocationService) {
                        new AlertDialog.Builder(this)
                                .setTitle("No Location Service")
                                .setMessage("The Location Service is either unavailable or disabled on your device. This multi photo form field requested that Latitude/Longitude be embedded in the photo, however without the Location Service working this is not possible. The photo was saved without GPS coordinates.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }

                // Each returned path becomes a MultiPhoto with an empty comment, appended to the
                // field's existing list, so a field holding 2 photos that receives 3 captures ends
                // with 5.
                String[] captures = data.getStringArrayExtra("photos");
                fieldKey = data.getExtras().getString("fieldKey");
                field = mFields.get(fieldKey);
                fieldType = "";
                if (field != null) {
                    fieldType = field.getFieldType();
                }

                // add the new captures to the field
                ArrayList<MultiPhoto> newMulti;
                if (field != null && field.getValue() != null) {
                    newMulti = (ArrayList<MultiPhoto>) field.getValue();
                } else {
                    newMulti = new ArrayList<>();
                }

                for (String path : captures) {
                    MultiPhoto mp = new MultiPhoto();
                    mp.setPhoto(path);
                    mp.setComment("");

                    newMulti.add(mp);
                }

                if (field != null) field.setValue(newMulti);

                // manually call on separate thread
                new SaveFormInstanceTask(getApplicationContext()).execute();
            } else {
                Utilities.logInfo("FormActivity:onActivityResult", "photo multi capture empty result");
            }

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo multi edit has closed and we need to inspect result");

            if (data != null && data.getExtras() != null) {
                fieldKey = data.getExtras().getString("fieldKey");
                if (!Utilities.stringIsBlank(fieldKey)) {
                    field = mFields.get(fieldKey);
                    fieldType = "";
                    if (field != null) {
                        fieldType = field.getFieldType();
                    }
                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();
                }
            } else {
                Utilities.logInfo("FormActivity:onActivityResult", "photo multi edit empty result");
            }

        } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "photo picker has closed and we need to inspect result");

            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // a list result is unwrapped to its first item
                    if (fieldValue instanceof ArrayList) {
                        try {
                            ArrayList<?> tmp = (ArrayList<?>) fieldValue;
                            if (tmp.size() > 0) {
                                fieldValue = tmp.get(0);
                            }
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                    }

                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValue);
                        fieldType = field.getFieldType();
                    }

                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
            Utilities.logInfo("FormActivity:onActivityResult", "video picker has closed and we need to inspect result");

            // Video results come through the pending key and value in GlobalState, like audio.
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null) {
                if (!fieldKey.isEmpty()) {
                    // needs to be added to the field
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValue);
                        fieldType = field.getFieldType();
                    }

                    // that data is already saved, we just need to fire on a background thread to sync back to disk
                    new SaveFormInstanceTask(getApplicationContext()).execute();

                    // nullify now that processed
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }

        }

        // based on the fieldKey, re-render
        if (!Utilities.stringIsBlank(fieldKey)) {
            // proceed

            if (field != null) {
                // need to pick up the timestamp and geo information
                if (fieldType.equals("LocationPicker")) {
                    // A location picker only gets a fresh timestamp, since its value is the
                    // location; other fields go through setTimeStampGeoLocation.
                    if (field.isCaptureTimeStamp()) {
                        DateTime now = new DateTime();
                        now = now.withZone(DateTimeZone.getDefault());
                        field.setTimestamp(now.toString());
                    }
                } else {
                    setTimeStampGeoLocation(field);
                }

                // perform calc, rules, triggers anyway!
                if (performRules) {
                    // Unlike onValueChanged, rules here run only for this key, and a single
                    // trigger runs through executeTrigger instead of all triggers.
                    if (field.isUsedInCalc()) {
                        performCalculations(fieldKey);
                    }
                    if (field.isUsedInRule()) {
                        performAllRules(fieldKey);
                    }
                    if (field.hasTriggers()) {
                        ruleUtility.executeTrigger(field);
                    }
                    if (field.isUsedInFormRule()) {
                        performFormRules(field.getFieldKey());
                    }
                }
            }

            View fv = mFormFields.get(fieldKey);
            if (field != null) {
                // Views that do not implement FieldRefreshListener are left as they are.
                if (fv instanceof FieldRefreshListener) {
                    ((FieldRefreshListener) fv).render(field);
                }
            }
        }
        // One remote log line per result, whichever branch handled it.
        Utilities.logRemote("FormActivity", "onActivityResult() - fieldKey: " + fieldKey + " fieldType: " + fieldType + " requestCode: " + requestCode);
    }

    // user wants to see the form index to perform navigation tasks builds the data and calls for it to be
    // displayed
    public void btnIndexClicked(View v) {
        // Nothing happens when there is no current form.
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    // user wants to see form validation items, this will perform a quick form wide validation
    // and report out the items
    public void btnValidationClicked(View v) {
        // Validates the whole form on each click; an empty result shows a confirmation dialog
        // instead of the list.
        ArrayList<ValidationItem> items = validateForm();
        if (items.size() > 0) {
            showValidationErrors(items);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    // user wants to see the form rules with debug information or calc and rule scripts, depending on form
    // this will show the appropriate dialog and drill down into the appropriate view
    public void btnDebugClicked(View v) {
        // Four cases. Debug items plus a script give a chooser with Form-Rules and whichever
        // script buttons have text; debug items alone open the rule list; scripts alone give a
        // chooser without Form-Rules; nothing at all gives an information dialog.
        if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0 && ((!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug.  Depending on your form, you may only see one choice. " +
                    "Click outside the box to cancel");
            builder.setPositiveButton("Form-Rules", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showRulesDebug(ruleUtility.getRuleDebugItems());
                }
            });
            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript, "Calc");
                    }
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }
            if (!isFinishing()) {
                builder.show();
            }

        } else if (ruleUtility.getRuleDebugItems() != null && ruleUtility.getRuleDebugItems().size() > 0) {
            showRulesDebug(ruleUtility.getRuleDebugItems());
        } else if (!Utilities.stringIsBlank(debugRuleScript) || !Utilities.stringIsBlank(debugCalcScript)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. " +
                    "Click outside the box to cancel");
            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript, "Calc");
                    }
                });
            }
            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }
            if (!isFinishing()) {
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Debug Information Available");
            builder.setMessage("This form has no Form Rules, Variables or Scripts.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    // user wants to see the workflow comments that have been associated with this form
    // up to this point
    public void btnCommentsClicked(View v) {
        // Ignored while a page is rendering; otherwise it lists the comments of the form's
        // workflow stages when there are any.
        if (mRenderingForm) {
            Utilities.logInfo("comment button", "form is rendering no page change");
            return;
        }

        final Form form = GlobalState.getInstance().currentForm;
        if (form != null && form.getWorkflow() != null) {
            if (form.getWorkflow().getStages() != null && form.getWorkflow().getStages().size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The adapter shows the stages; the null click listener leaves the rows inert.
                builder.setAdapter(new WorkflowCommentsAdapter(this, R.layout.dialog_workflow_prior_comments, form.getWorkflow().getStages()), null);
                builder.setTitle("Prior Form Comments");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    //
    // form page increment / decrement button handlers
    // and support methods
    //

    // user wants to move to the previous page -- we save our work, set the new page and re-render 
    // all controls
    public void btnPrevClicked(View v) {
        // Held true around the page change so that value callbacks from the rebuilt views are
        // ignored.
        creatingForm = true;
        if (mRenderingForm) {
            Utilities.logInfo("prev button", "form is rendering no page change");
            return;
        }

        int i = mPageIndex;
        Utilities.logInfo("changing page", String.format("going to page %s of %s", i, mPageCount));

        // The button is hidden on the first page, so this branch only logs.
        if (i <= 0) {
            // this should never get called at the moment because the button would be hidden, but just in case
            Utilities.logInfo("prev button", "index is less than what we allow");
        } else {
            // save here then render the new page
            new SaveFormInstanceTask(getApplicationContext()).execute();
            // The save task runs in the background and saves whatever the form holds when it runs,
            // while the previous page is rendered here.
            mPageIndex--;
            renderForm();
            // A new page starts scrolled to the top.
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm = false;
    }

    // user wants to move to the next page -- we save our work, set the new page and re-render 
    // all controls
    public void btnNextClicked(View v) {
        creatingForm = true;
        if (mRenderingForm) {
            Utilities.logInfo("next button", "form is rendering no page change");
            return;
        }

        // i is the one-based number of the target page. At page index 1 of 3, i is 3 and the move
        // goes ahead; at index 2 of 3, i is 4 and the move is refused.
        int i = mPageIndex + 2;
        Utilities.logInfo("changeing page", String.format("going to page %s of %s", i, mPageCount));

        if (i > mPageCount) {
            // this should never get called at the moment because the button would be hidden, but just in case
            Utilities.logInfo("next button", "index is greater than what we allow");
        } else {
            new SaveFormInstanceTask(getApplicationContext()).execute();
            mPageIndex++;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm = false;
    }

    // make sure the buttons look correct for the page, and if there are numerous pages
    // show them, otherwise hide them
    private void setButtonState() {
        // With one page both buttons are hidden. With 3 pages, index 0 shows only next, index 2
        // shows only prev, and index 1 shows both.
        if (mPageCount > 1) {
            if (mPageIndex == 0) {
                // on the first page, no prev button
                mBtnPrev.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);

            } else if (mPageIndex + 1 >= mPageCount) {
                // if this is the last page, no next button
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.GONE);

            } else {
                // if this is a middle page, both buttons
                mBtnPrev.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.VISIBLE);

            }
        } else {
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
        }
    }

    //
    // supporting methods
    //

    // for the the field key provided determine if there is another field on this page that
    // is being used as a filter to the field with the incoming field key
    private ArrayList<Field> getReferencedFilterFields(String fieldKey) {
        // Searches only the fields of the sections on the current page, comparing filter keys
        // case-insensitively. A field whose filter points to itself is included, which is why
        // callers skip it before recursing.
        ArrayList<Field> list = new ArrayList<>();

        Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
        for (Section section : page.getSection()) {
            for (Field field : section.getField()) {
                if (field.getFieldFilterKey() != null) {
                    if (!field.getFieldFilterKey().isEmpty()) {
                        if (field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                            list.add(field);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds the view for each field of the section by field type, records it in mFormFields and
     * adds it to mFormLayout. With position -1 the views are appended; otherwise they are inserted
     * from position upward and the next free index is returned. Starting at 5 with three rendered
     * fields places them at 5, 6 and 7 and returns 8; a field that produces no view takes no slot.
     */
    private int populateSectionFields (Section section, int position) {
        for (Field field : section.getField()) {
            try {
                String fieldType = field.getFieldType();
                if (fieldType.equals("TextLabel")) {
                    TextLabel field1 = new TextLabel(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("WebLink")) {
                    // A WebLink with a filter takes its value from the filter field's filtered
                    // value when that field has a value.
                    String filterKey = field.getFieldFilterKey();
                    if (Utilities.stringIsBlank(filterKey) == false) {
                        Field filterField = mFields.get(filterKey);
                        if (filterField != null && filterField.getValue() != null) {
                            field.setValue(filterField.getFilteredValue());
                        }
                    }
                    // A maximum height of exactly 100 selects the plain link view; any other
                    // height selects the embedded view.
                    if (field.getMaxHeight() == 100) {
                        WebLink field1 = new WebLink(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        WebLinkEmbedded field1 = new WebLinkEmbedded(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("SwitchPicker")) {
                    SwitchPicker field1 = new SwitchPicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("RequiredAcknowledgment")) {
                    RequiredAcknowledgment field1 = new RequiredAcknowledgment(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("Variable")) {
                    // variables without a default value are not rendered
                    if (Utilities.stringIsBlank (field.getDefaultValue()) == false) {
                        Variable field1 = new Variable(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("SingleLineEntryAlpha")) {
                    // Value setup for alpha fields: a memory field with no value is loaded from
                    // memory; otherwise a null or empty value takes the default. A value that is
                    // not a String fails the cast, and the catch below skips the field.
                    String value = "";
                    if (field.getValue() != null) {
                        value = (String)field.getValue();
                    }
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "singlelineaplha is a memory field");

                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));

                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryAlpha field1 = new SingleLineEntryAlpha(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("BarCodeReader")) {
                    String value = "";
                    if (field.getValue() != null) {
                        value = (String)field.getValue();
                    }
                    // Barcode and NFC readers follow the same memory and default rules as
                    // single-line text fields.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "barcodereader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    BarCodeReader field1 = new BarCodeReader(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("NFCReader")) {
                    String value = "";
                    if (field.getValue() != null) {
                        value = (String)field.getValue();
                    }
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "nfcreader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    NFCReader field1 = new NFCReader(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SingleLineEntryNumeric")) {
                    // Numeric memory fields load from numeric memory; otherwise only a null value
                    // takes the default, so a stored 0 is kept.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "singlelinenumeric is a memory field");

                        field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));

                    } else if (field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryNumeric field1 = new SingleLineEntryNumeric(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("MultiLineEntry")) {
                    // Multi-line fields have no memory; a null value takes the default.
                    if (field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    MultiLineEntry field1 = new MultiLineEntry(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ListPicker")
                        || fieldType.equals("GlobalListPicker")
                        || fieldType.equals("LookupListPicker")) {
                    // A failure while loading list memory is logged, and the field renders with
                    // its current value.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "listpicker is a memory field");

                        try {
                            field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), field));
                        } catch (Exception e) {
                            Utilities.logException (e);
                            Utilities.logError("FormActivity:populateSectionFields", "memory field error: " + e.getMessage());
                        }
                    }
                    // Inline and popup list pickers get the same filter value: the filter field's
                    // filtered value, or null when no filter is set or the filter field is
                    // missing.
                    if (field.getDisplayInline()) {
                        ListPickerInline field1 = null;
                        if (Utilities.stringIsBlank(field.getFieldFilterKey()) == false) {
                            Utilities.logInfo ("filter", "we have a filter");
                            // The filter key is tried as given and then in lower case.
                            Field filterField = mFields.get(field.getFieldFilterKey());
                            if (filterField == null) {
                                filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
                            }
                            if (filterField != null) {
                                field1 = new ListPickerInline(this, field, filterField.getFilteredValue());
                            } else {
                                Utilities.logError("populateSectionFields", "(Inline)Filtered Field not Found : " + field.getFieldFilterKey(), false);
                                field1 = new ListPickerInline(this, field, null);
                            }
                        } else {
                            field1 = new ListPickerInline(this, field, null);
                        }
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        ListPicker field1 = null;
                        if (Utilities.stringIsBlank(field.getFieldFilterKey()) == false) {
                            Utilities.logInfo ("filter", "we have a filter");
                            Field filterField = mFields.get(field.getFieldFilterKey());
                            if (filterField == null) {
                                filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
                            }
                            if (filterField != null) {
                                field1 = new ListPicker(this, field, filterField.getFilteredValue(), null);
                            } else {
                                Utilities.logError("populateSectionFields", "Filtered Field not Found : " + field.getFieldFilterKey(), false);
                                field1 = new ListPicker(this, field, null, null);
                            }
                        } else {
                            field1 = new ListPicker(this, field, null, null);
                        }
                        mFormFields.put(field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("DatePicker")) {
                    DatePicker field1 = new DatePicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("MultiPhotoPicker")) {
                    PhotoMultiPicker field1 = new PhotoMultiPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("PhotoPicker")) {
                    // A photo picker set to show a large image inline uses the static photo view;
                    // otherwise it uses the single picker.
                    if (field.getShowLargeImageInline()) {
                        PhotoStatic field1 = new PhotoStatic (this, field, null);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        PhotoSinglePicker field1 = new PhotoSinglePicker (this, field, null);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("InlinePhoto")) {
                    PhotoStatic field1 = new PhotoStatic(this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("LocationPicker")) {
                    LocationPicker field1 = new LocationPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("AudioPicker")) {
                    AudioPicker field1 = new AudioPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SubFormPicker")) {
                    SubFormPicker field1 = new SubFormPicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("DocumentViewer")) {
                    DocumentViewer field1 = new DocumentViewer(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SignatureCapture")) {
                    SignaturePicker field1 = new SignaturePicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("RatingSelector")) {
                    RatingField field1 = new RatingField(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ThreeState")) {
                    ThreeStateField field1 = new ThreeStateField(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ComputedLabel")) {
                    ComputedLabel field1 = new ComputedLabel(this, field);
                    mFormFields.put(field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("FormattedInput")) {
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "formatted input is a memory field");

                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    } else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                        // A blank formatted input takes its default value passed through the
                        // display mask.
                        field.setValue(FormattedInput.fillValueWithMask (field.getDefaultValue(), field.getDisplayMask()));
                    }
                    FormattedInput field1 = new FormattedInput(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("VideoPicker")) {
                    VideoPicker field1 = new VideoPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else {
                    // Unknown types get no view and are skipped by the rules check below.
                    Utilities.logInfo ("FormActivity", "renderForm invalid fieldType: " + fieldType);
                }

                // check for field rules
                View fieldRuleListenerInstance = mFormFields.get(field.getFieldKey());
                // Every rendered view is cast to FieldRuleListener to apply the field's enabled
                // state, and hidden fields are set to GONE. Visibility is only ever turned off
                // here, since a newly built view starts visible.
                if (fieldRuleListenerInstance != null) {
                    ((FieldRuleListener) fieldRuleListenerInstance).setEnabled(field.getEnabled());
                    if (field.getHidden()) {
                        fieldRuleListenerInstance.setVisibility(View.GONE);
                    }
                }
                // end rules check

            } catch (Exception e) {
                // A failing field is logged and skipped without stopping the rest of the section,
                // and it takes no position.
                Utilities.logException(e);
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
                String fieldKey;
                if (field != null) {
                    fieldKey = field.getFieldKey();
                } else {
                    fieldKey = " null field";
                }
                Utilities.logError("FormActivity - populateSectionFields", "*** ERROR *** Error Adding field to Form, field key = " + fieldKey + e.getMessage());
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
            }
        }
        return (position);
    }

    // Adds the section view to the form layout and populates its fields
    private void populateSection(final Section section) {

        // Appends a section header view and then its fields. A section without a key gets one from
        // its header, with spaces turned into underscores and lower-cased, so Site Details becomes
        // site_details.
        FormSection uiSection = new FormSection(this, section);

        if (Utilities.stringIsBlank(section.getSectionKey())) {

            String binding = section.getSectionHeader().replace(" ", "_").toLowerCase();
            section.setSectionKey(binding);
        }

        // Section views share mFormFields with field views, so a section key equal to a field key
        // replaces that entry.
        mFormFields.put(section.getSectionKey(), uiSection);
        mFormLayout.addView(uiSection);

        populateSectionFields(section, -1);
    }

    // This is the form we are rendering. All form definition available in GlobalState.getInstance().currentForm
    private void renderForm() {

        // Redraws the current page. It disables calculations, rules and triggers, rebuilds every
        // view, re-enables them, creates a fresh RuleUtilities over the new views, and runs the
        // whole chain of lookups, form rules, calculations, rules and triggers once.
        Utilities.logInfo("FormActivity", "renderForm");

        mRenderingForm = true;
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        if (GlobalState.getInstance().currentForm != null) {

            // Only the part of the form name before the first "~" is shown
            String formName = GlobalState.getInstance().currentForm.getFormName();
            // Only the text before the first tilde is used, so Inspection~Site becomes Inspection.
            if (formName.contains("~")) {

                String[] splitFormName = formName.split("~");
                formName = splitFormName[0];
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {

                // Set kiosk mode title
                if (GlobalState.getInstance().kioskMode) {

                    // In kiosk mode the title also serves as the exit hint; the home button then
                    // asks for the admin password.
                    ab.setTitle("Exit Kiosk (" + formName + ")");
                }
                else {

                    ab.setTitle(formName);
                }
            }

            // A new map on each render drops the previous page's views, so lookups in mFormFields
            // only ever see the current page.
            mFormFields = new LinkedHashMap<>();
            mFormLayout.removeAllViews();

            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            setButtonState();

            Page page = null;
            try {
                // An index past the last page throws, and the code falls back to the first page.
                // If even that fails, page stays null and the error dialog below is shown.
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
                // Enabled only once every view exists, because calculations and rules re-render
                // views from mFormFields.
                mEnableRules = true;
                mEnableTriggers = true;

                // Create and initialize Rule Engine
                Form selectedForm = GlobalState.getInstance().currentForm;

                if (mReferencedFilterFields == null) {

                    mReferencedFilterFields = new LinkedHashMap<>();
                }

                // A new engine on each render, given this page's views together with the form-wide
                // field, section, trigger and variable data.
                ruleUtility = new RuleUtilities(mFormFields, mFields, mSections, mTriggers, mAssociatedRules, selectedForm.getRules(), selectedForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

                // Execute Lookups, Calculations, Rules and Triggers on form load
                Utilities.logInfo("FormActivity", "**** renderForm() ****");
                // performLookups returns true only when a local lookup queried the database, and
                // in that case it has already run calculations, rules, triggers and form rules;
                // otherwise they run here. Form rules run both before and after the others.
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

                // The dialog only informs the user; the activity stays open.
                if (!FormActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }

        // Reset even when the page could not be found, so the navigation buttons work again.
        mRenderingForm = false;
    }

    // Test to see that we have permission to access location
    private boolean permissionLocation() {

        return Utilities.permissionLocation(getApplicationContext());
    }

    // Helper method to process GatekeeperException
    private void processGatekeeperException(GatekeeperException gke, String reason) {

        // Maps a failed server call to an error category and message for the submit result. The
        // checks run in order: a 401 on a direct-post account becomes DIRECT_POST, then 301
        // becomes CLIENT_PROTOCOL_AUTH, 401 AUTHENTICATION, 403 SESSION_BAD, and anything else
        // FORM_DATA. It is called from the submit task's background thread, and the fields it
        // writes are read later in onPostExecute.
        errorCode = gke.getStatusCode();
        exceptionMsg = gke.getErrorMessage();
        Utilities.logError("FormActivity", "SubmitFormResultTask : Submitting form FAILED, Error: " + errorType);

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

        // The superclass is never called, so the only ways out of the form are the home button and
        // the menu actions.
        if (GlobalState.getInstance().kioskMode) {

            checkPasswordDialog();
        }
    }

    // Exit kiosk mode if the correct admin password is entered
    private void checkPasswordDialog() {

        // Non-cancelable dialog that compares the typed text with the stored login password. A
        // match turns kiosk mode off, clears the kiosk form id and closes the form. A mismatch
        // offers RETRY, which opens a new password dialog, or CANCEL.
        final View authView = LayoutInflater.from(this).inflate(R.layout.dialog_kiosk_login, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(authView);
        final EditText userInput = authView.findViewById(R.id.kioskPassword);

        builder.setCancelable(false)
                .setTitle("Exiting Kiosk Mode")
                .setMessage("Please enter the Admin Password to exit Kiosk mode : ")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {

                        String enteredPassword = userInput.getText().toString();
                        if (!Utilities.stringIsBlank(enteredPassword) && enteredPassword.equals(GlobalState.getInstance().currentPassword)) {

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
        if (!FormActivity.this.isFinishing()) {

            alertPasswordDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles home, anonymous exit, submit or end preview, and kiosk clear. Submit validates
        // first, then picks a path by offline mode, network availability and workflow.
        int id = item.getItemId();


        // Home closes the form outside kiosk mode; in kiosk mode it asks for the admin password
        // first.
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
            case R.id.action_formexit:
                returnToAnonDispatch();
                return true;
            case R.id.action_formresult: {
                // Without a form there is nothing to submit, so the activity just closes.
                if (GlobalState.getInstance().currentForm == null) {
                    finish();
                } else {

                    // Validation errors stop the submit unless the form allows submissions with
                    // errors; OK on the warning opens the error list.
                    final ArrayList<ValidationItem> validations = validateForm();
                    final boolean allowFormSubmissionsWithErrors = GlobalState.getInstance().currentForm.getAllowFormSubmissionsWithErrors();

                    if (validations.size() > 0 && !allowFormSubmissionsWithErrors) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setTitle("Form Submit");
                        alert.setMessage("This form contains validation errors and cannot be submitted.  Please Fix and try again.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showValidationErrors(validations);
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;


                    }
                    // Ending a preview recalls its dispatch on the server, so it is refused while
                    // working offline.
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

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    if (GlobalState.getInstance().currentForm.isPreview()) {
                        alert.setTitle("End Preview?");
                        alert.setMessage("Are you sure you want to end this Preview of the form? It will no longer be available for editing");
                    } else {
                        alert.setTitle("Submit?");
                        alert.setMessage("Are you sure you want to submit this form? It will no longer be available for editing");
                    }
                    alert.setNegativeButton("CANCEL", null);
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Offline submits are allowed for forms without a workflow, or
                                    // whose workflow is at its last stage; such forms are stored
                                    // locally rather than sent.
                                    if (GlobalState.getInstance().workOffline) {
                                        if (GlobalState.getInstance().currentForm.getWorkflow() == null
                                                || (GlobalState.getInstance().currentForm.getWorkflow() != null && allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow()))) {
                                            // With email-on-submit set, OK keeps the form in
                                            // progress and open, while No Email moves it to the
                                            // Sync status and closes the form.
                                            if (GlobalState.getInstance().emailOnSubmit) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("Working Offline");
                                                alert.setMessage("You are currently working offline. In Settings you have elected to send an email when submitting the form. This can only be done when online. You can skip the email step by selecting the No Email button and the form will be moved to the Sync folder.");


                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        LibraryUtils utils = new LibraryUtils(getApplicationContext());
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
                                                        // Previews are stored as PREVIEWED and other forms
                                                        // as SYNC; kiosk mode creates a new instance record
                                                        // instead of saving the current one.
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
                                                        // Clearing the form before finishing makes onPause
                                                        // skip its save, which would otherwise store the
                                                        // form again as in progress.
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
                                            // Offline with a workflow that is not at its last
                                            // stage: a preview is stored as PREVIEWED and closed,
                                            // while any other form is saved as in progress and
                                            // stays open.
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
                                        // Online mode without a network: a form with an unfinished
                                        // workflow stays in progress; other forms go to Sync, and
                                        // in kiosk mode the completion screen follows.
                                        if (!Utilities.isNetworkAvailable()) {
                                            if ((GlobalState.getInstance().currentForm.getWorkflow() != null && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow()))) {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(FormActivity.this);

                                                alert.setTitle("No Internet Connection");
                                                alert.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and back in, or switch to Online mode and try again.");
                                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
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
                                            // Online with a workflow: WorkflowTask.get() blocks
                                            // the UI thread until the server check returns.
                                            if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                                                try {
                                                    WorkflowTask wft = new WorkflowTask();
                                                    WorkflowWrapper wfw = wft.execute(GlobalState.getInstance().currentForm).get();

                                                    ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();
                                                    // When the workflow does not take its recipient from
                                                    // a field and there are neither earlier stages nor
                                                    // recipients, one stage is recorded for the current
                                                    // user and the form is saved and submitted directly.
                                                    // Otherwise the user is asked for workflow details.
                                                    if (wfw == null || !wfw.isUseFieldForUsername()) {
                                                        if ((stages == null || stages.size() == 0) && (wfw == null || wfw.getRecipients() == null || wfw.getRecipients().size() == 0)) {
                                                            String fullName = "Not Provided";
                                                            if (!Utilities.stringIsBlank(GlobalState.getInstance().fullName)) {
                                                                fullName = GlobalState.getInstance().fullName;
                                                            }

                                                            Stage stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "", new DateTime().withZone(DateTimeZone.getDefault()).toString(), GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentUserId, fullName, 0, "");
                                                            if (stages == null) {
                                                                stages = new ArrayList<>();
                                                            }
                                                            stages.add(stage);
                                                            GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                                            // Save the form, then submit it
                                                            SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(FormActivity.this.getApplicationContext());
                                                            // get() waits for the save to finish, so the submit
                                                            // task starts from the saved form.
                                                            saveFormTask.execute().get();

                                                            SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog);
                                                            task.execute(GlobalState.getInstance().currentForm);


                                                        } else {
                                                            if (wfw != null)
                                                            {
                                                                promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, wfw.getRecipients(),
                                                                        GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                                            } else {
                                                                // Reached when the check returned nothing but stages
                                                                // exist: a stage for the current user is appended
                                                                // and the form is submitted.
                                                                Stage stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "", new DateTime().withZone(DateTimeZone.getDefault()).toString(), GlobalState.getInstance().currentUserName, GlobalState.getInstance().currentUserId, !Utilities.stringIsBlank(GlobalState.getInstance().fullName) ? GlobalState.getInstance().fullName : "Not Provided", 0, "");
                                                                stages.add(stage);
                                                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                                                // Save the form, then submit it
                                                                SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(FormActivity.this.getApplicationContext());
                                                                saveFormTask.execute().get();

                                                                SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog);
                                                                task.execute(GlobalState.getInstance().currentForm);
                                                            }
                                                        }
                                                    } else {
                                                        // Field-based recipients always go through the
                                                        // prompt, which checks the field.
                                                        promptUserForWorkflowInfo(FormActivity.this, GlobalState.getInstance().currentForm, wfw.getRecipients(),
                                                                GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                                    }

                                                } catch (Exception ex) {
                                                    Utilities.logException(ex);
                                                    Utilities.logError("FormActivity", "onOptionsItemSelected() : Error prompting the user for workflow information");
                                                }
                                            } else {
                                                try
                                                {
                                                    // Without a workflow the form is saved, the save is
                                                    // waited for, and the form is submitted.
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
                                    dialog.dismiss();
                                }
                            });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
                break;
            }
            case R.id.action_formclear: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Clear Form");
                alert.setMessage("This action will delete all information on this form and restart the form. All data gathered for this form will be lost. \n Are you sure you want to clear this data?");
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing reloads the kiosk form and restarts the activity, discarding
                        // all entered data.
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
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the workflow dialog for comments and the next recipient, then saves and submits. The
     * recipient comes from a form field when the workflow says so; otherwise it comes from
     * workflowinfo, hidden when empty, fixed when there is one entry, and picked from a searchable
     * list when there are several.
     */
    private void promptUserForWorkflowInfo(final Context context, final Form form, final ArrayList<WorkflowInfo> workflowinfo, final ArrayList<Stage> stages) {
        try {
            // The workflow check runs again here, blocking the UI thread. A null result throws on
            // the next line and is caught below, so no dialog appears.
            final WorkflowWrapper workflowWrapper = new WorkflowTask().execute(GlobalState.getInstance().currentForm).get();
            final boolean usingFieldKey = workflowWrapper.isUseFieldForUsername();
            // The field named by the workflow, or null when the form has no such field.
            final Field fieldForForwarding = mFields.get(workflowWrapper.getFieldKey());
            final AppCompatDialog dlg = new AppCompatDialog(context);
            dlg.setContentView(R.layout.dialog_workflow_picker);
            dlg.setTitle("Workflow - Additional Information Needed - " +
                    form.getWorkflow().getStage());
            dlg.setCancelable(false);
            final TextView workflowEmails = dlg.findViewById(R.id.workflowEmails);
            final EditText comments = dlg.findViewById(R.id.comments);
            final SearchView searchView = dlg.findViewById(R.id.search_view);
            comments.setHint("Add Comments Here");
            final ListView emails = dlg.findViewById(R.id.emaillist);
            emails.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final Button forwardButton = dlg.findViewById(R.id.dialogButtonOK);
            Button cancelButton = dlg.findViewById(R.id.dialogButtonCancel);
            Button priorButton = dlg.findViewById(R.id.dialogButtonPrior);
            // The prior-comments button appears only when stages exist.
            if ((stages == null) || (stages.size() == 0)) {
                priorButton.setVisibility(View.GONE);
            }
            priorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    ListAdapter adapter = new WorkflowCommentsAdapter(context,
                            R.layout.dialog_workflow_prior_comments, stages);
                    builder.setAdapter(adapter, null);
                    builder.setTitle("Prior Form Comments");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d,
                                            int whichButton) {
                            d.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling only closes the dialogs; the form stays unsubmitted.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
                    alertbox.setTitle("Cancelling Submit");
                    alertbox.setMessage("Cancelling the Submission. To submit the form select the Submit menu item again.");
                    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            dlg.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alertbox.show();
                    }
                }
            });
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the workflow
                    Workflow workflow = form.getWorkflow();
                    // Get the list of workflow stages
                    ArrayList<Stage> workflowStages = null;
                    // Get the selected stage for this form
                    Stage selectedStage = null;
                    // The stage whose name matches the workflow's current stage, compared after
                    // trimming, is updated. Without one a new stage is appended, and a missing
                    // stage list is created on the workflow.
                    if (workflow != null) {
                        workflowStages = workflow.getStages();
                        if (workflowStages != null) {
                            // Get the stage for this workflow
                            for (Stage stage : workflow.getStages()) {
                                if (stage.getName().trim().equals(workflow.getStage().trim())) {
                                    selectedStage = stage;
                                    break;
                                }
                            }
                        } else {
                            workflowStages = new ArrayList<>();
                            workflow.setStages(workflowStages);
                        }
                    }
                    WorkflowInfo info = null;
                    // A chosen recipient supplies the forward-to user id and email; with none, 0
                    // and an empty email are stored.
                    if ((mWorkflowPosition >= 0) && (mWorkflowPosition <= workflowinfo.size()))
                        info = workflowinfo.get(mWorkflowPosition);
                    if (selectedStage == null) {
                        Stage stage = new Stage(workflow.getStage(), comments.getText().toString(),
                                new DateTime().withZone(DateTimeZone.getDefault()).toString(), GlobalState.getInstance().currentUserName,
                                GlobalState.getInstance().currentUserId, Utilities.stringIsBlank(GlobalState.getInstance().fullName) ? "Not Provided" : GlobalState.getInstance().fullName,
                                info == null ? 0 : info.getUserId(),
                                info == null ? "" : info.getEmail());
                        workflowStages.add(stage);
                    } else {
                        selectedStage.setComment(comments.getText().toString());
                        selectedStage.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                        selectedStage.setUserName(GlobalState.getInstance().currentUserName);
                        selectedStage.setUserId(GlobalState.getInstance().currentUserId);
                        // An updated stage records Not Available as the full name, while a new
                        // stage records the user's full name or Not Provided.
                        selectedStage.setFullName("Not Available");
                        selectedStage.setForwardTo(info == null ? 0 : info.getUserId());
                        selectedStage.setForwardToEmail(info == null ? "" : info.getEmail());
                    }
                    // Field-based forwarding sets only the email, taken from the field's filtered
                    // value; the forward-to user id is left as it was.
                    if (usingFieldKey && fieldForForwarding != null) {
                        workflow.setForwardToEmail(fieldForForwarding.getFilteredValue());
                    } else {
                        workflow.setForwardTo(info == null ? 0 : info.getUserId());
                        workflow.setForwardToEmail(info == null ? "" : info.getEmail());
                    }
                    try {
                        // The save is awaited before the submit task starts.
                        new SaveFormInstanceTask(getApplicationContext()).execute().get();
                        new SubmitFormResultTask(FormActivity.this, progressDialog).execute(form);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", "forwardButton.setOnClickListener(), Submitting " + e.getMessage());
                    }
                    dlg.dismiss();
                }
            });
            // A field-based recipient with an empty field stops here with a dialog that scrolls to
            // the field; the workflow dialog is not shown.
            if (usingFieldKey && (fieldForForwarding != null) && Utilities.stringOrListIsEmpty(fieldForForwarding.getValue())) {
                missingField = fieldForForwarding;
                AlertDialog.Builder alert = missingWorkflowFieldKey();
                alert.setCancelable(false);
                if (!isFinishing()) {
                    alert.show();
                    return;
                }
            }
            // A field-based recipient naming a field that is not in the form stops with an error
            // dialog.
            if (usingFieldKey && (fieldForForwarding == null)) {
                AlertDialog.Builder alert = failedWorkflowFieldKey();
                alert.setCancelable(false);
                if (!isFinishing()) {
                    alert.show();
                    return;
                }
            }
            // No recipient list, or a field-based recipient: the list and search box are hidden
            // and forward is enabled with no selection.
            if (workflowinfo == null || workflowinfo.size() == 0 || usingFieldKey) {
                workflowEmails.setVisibility(View.GONE);
                emails.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);
            } else if (workflowinfo.size() == 1) {
                // One recipient: shown as text and pre-selected as position 0.
                WorkflowInfo info = workflowinfo.get(0);
                workflowEmails.setText(Html.fromHtml("<b>This form will be forwarded to :</b> <br>" +
                        (Utilities.stringIsBlank(info.getFullName()) ? "" : info.getFullName() + " - ") + info.getEmail()));
                emails.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                mWorkflowPosition = 0;
            } else {
                // Several recipients: forward stays disabled until a row is picked.
                workflowEmails.setTypeface(null, Typeface.BOLD);
                forwardButton.setEnabled(false);
                ArrayList<String> list = new ArrayList<>();
                for (WorkflowInfo info : workflowinfo) {
                    list.add((Utilities.stringIsBlank(info.getFullName()) ? "" : info.getFullName() + " - ") + info.getEmail());
                }
                final WorkflowAdapter workflowAdapter = new WorkflowAdapter(context, android.R.layout.simple_list_item_1, list);
                emails.setAdapter(workflowAdapter);
                emails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        forwardButton.setEnabled(true);
                        int itemCount = emails.getAdapter().getCount();
                        for (int j = 0; j < itemCount; j++) {
                            // Clears the background of the visible rows before the adapter marks
                            // the new selection.
                            View child = emails.getChildAt(j);
                            if (child != null) {
                                child.setBackgroundColor(Color.WHITE);
                            }
                        }
                        WorkflowAdapter adapter = (WorkflowAdapter) emails.getAdapter();
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                        // The position is looked up by display text in the unfiltered list, so it
                        // stays correct while the search filter changes the rows shown. Two
                        // recipients with identical text both map to the first.
                        mWorkflowPosition = list.indexOf(parent.getItemAtPosition(position));
                        Toast.makeText(context, "When submitted, this Form will be forwarded to : " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
                    }
                });
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The search text filters the adapter's rows.
                        workflowAdapter.getFilter().filter(newText);
                        return true;
                    }
                });
            }
            if (!isFinishing()) {
                dlg.show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("FormActivity", "promptUserForWorkflowInfo() : Error prompting the user for workflow information");
        }
    }

    /**
     * Collects search values for a lookup in key order: a String, Integer or Double value as text,
     * a DataSource's value, or the first element of a list. A missing field or an exception adds
     * an empty string, but a field with a null value or another type adds nothing, so the result
     * can be shorter than the key list.
     */
    private ArrayList<String> getSearchData(ArrayList<String> searchFields) {
        ArrayList<String> data = new ArrayList<>();
        for (String item : searchFields) {
            try {
                Field field = mFields.get(item);
                if (field != null) {
                    Object fieldValue = field.getValue();
                    if (fieldValue != null) {
                        if (fieldValue instanceof DataSource)
                            fieldValue = ((DataSource) fieldValue).getValue();
                        if (fieldValue instanceof String) {
                            data.add(((String) fieldValue).trim());
                        } else if (fieldValue instanceof Integer) {
                            data.add(fieldValue.toString().trim());
                        } else if (fieldValue instanceof Double) {
                            data.add(fieldValue.toString().trim());
                        } else if (fieldValue instanceof ArrayList) {
                            ArrayList oldList = ((ArrayList) fieldValue);
                            if (oldList != null && oldList.size() > 0) {
                                Object value = ((ArrayList) fieldValue).get(0);
                                if (value instanceof DataSource) {
                                    data.add(((DataSource) value).getValue().trim());
                                } else {
                                    data.add(((String) value).trim());
                                }
                            }
                        }
                    }
                } else {
                    Utilities.logError("FormActivity", "getSearchData() : Search/Lookup data for " + item + " not found. Field does not exist");
                    data.add("");
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "getSearchData() : Search/Lookup data error for " + item + " not found. " + e.getMessage());
                data.add("");
            }
        }
        return data;
    }

    /**
     * Clears the lookup's display fields inside one repeating copy, using the copy's suffixed
     * keys.
     */
    private void resetLookupRepeatingSection(LookupField lookupField, Section section) {
        if (lookupField != null) {
            ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
            if (displayFields != null && displayFields.size() > 0) {
                ArrayList<String> fields = getFields(displayFields);
                resetLookupFieldsRepeatingSection(fields, section);
            }
        }
    }

    /**
     * Clears the lookup's display fields by their plain keys.
     */
    private void resetLookup(LookupField lookupField) {
        if (lookupField != null) {
            ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
            if (displayFields != null && displayFields.size() > 0) {
                ArrayList<String> fields = getFields(displayFields);
                resetLookupFields(fields);
            }
        }
    }

    /**
     * Remote lookups need a network; without one the user gets a toast and nothing changes. Local
     * lookups query the device database.
     */
    private void executeLookup(LookupField lookup, boolean resetIfNoValues) {
        if (lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookup(lookup, resetIfNoValues);
            } else {
                Toast.makeText(this, "Cannot retrieve Remote Lookup " + lookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        } else {
            executeNormalLookup(lookup, resetIfNoValues);
        }
    }

    /**
     * Sends a remote lookup only when some mapped search field's filtered value differs from the
     * value last looked up, which is recorded before the request is sent. A field still holding
     * A100 after the last lookup for A100 causes no request.
     */
    private void executeRemoteLookup(LookupField lookupField, boolean resetIfNoValues) {
        boolean valuesChanged = false;
        if (lookupField.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData searchFieldData : lookupField.getRemoteFieldMappings()) {
                Field field = mFields.get(searchFieldData.getFieldKey());
                if (field != null) {
                    if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                        valuesChanged = true;
                        field.setLookupValue(field.getFilteredValue());
                        searchFieldData.setValue(field.getFilteredValue());
                    }
                }
            }
        }
        if (valuesChanged) {
            // The result arrives later on the UI thread, after the caller's own calculations and
            // rules have run, so each returned key is applied and then the whole chain runs again.
            new RemoteLookupTask(lookupField, this) {
                @Override
                protected void onPostExecute(HashMap<String, String> results) {
                    try {
                        if (results != null) {
                            ArrayList<String> fields = new ArrayList<>(results.keySet());
                            for (String item : fields) {
                                Field field = mFields.get(item);
                                if (field != null) {
                                    String fieldValue = results.get(item);
                                    processLookupResult(lookupField, field, item, fieldValue, resetIfNoValues);
                                }
                            }
                            // The caller's calculations and rules ran before this result arrived.
                            performCalculations(null);
                            performAllRules(null);
                            ruleUtility.performAllTriggers(mEnableTriggers);
                            performFormRules(null);
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + e.getMessage());
                    }
                }
            }.execute();
        }
    }

    /**
     * Local lookup: reads the search fields' values, queries the lookup list by the search
     * columns, and writes the display columns into the display fields. resetIfNoValues is true for
     * full refreshes from performLookups(null); then a miss keeps existing values and a hit leaves
     * non-blank fields alone. A targeted lookup passes false, which clears the display fields on a
     * miss.
     */
    private void executeNormalLookup(LookupField lookupField, boolean resetIfNoValues) {
        HashMap<String, String> resultList;
        if (lookupField != null) {
            ArrayList<LookupFieldData> searchFields = lookupField.getSearchMappings();
            ArrayList<LookupFieldData> displayFields = lookupField.getDisplayMappings();
            if ((searchFields == null) || (searchFields.size() <= 0)
                    || (displayFields == null) || (displayFields.size() <= 0)) {
                return;
            }
            ArrayList<String> updateFields = getFields(displayFields);
            ArrayList<String> searchFieldKeys = getFields(searchFields);
            ArrayList<String> lookupColumns = getColumns(displayFields);
            ArrayList<String> searchColumns = getColumns(searchFields);
            ArrayList<String> searchData = getSearchData(searchFieldKeys);
            if ((searchData == null) || (searchData.size() <= 0)) {
                if (!resetIfNoValues) {
                    resetLookupFields(updateFields);
                }
            } else {
                // Marked before querying, so even a lookup that finds nothing makes performLookups
                // run the full calculation and rule chain.
                lookupsExecuted = true;
                // The database is opened and closed around this single query.
                DBAdapter db = new DBAdapter(this);
                db.open();
                resultList = db.getLookupData(lookupField.getLookupListId(), searchColumns, lookupColumns, searchData, updateFields);
                db.close();
                if ((resultList == null) || (resultList.size() <= 0)) {
                    if (!resetIfNoValues)
                        resetLookupFields(updateFields);
                } else {
                    for (String fieldKey : updateFields) {
                        Field field = mFields.get(fieldKey);
                        String value = resultList.get(fieldKey);
                        processLookupResult(lookupField, field, fieldKey, value, resetIfNoValues);
                    }
                }
            }
        }
    }

    /**
     * Writes one lookup result into a field. List pickers convert the text into their DataSource
     * selection, and other fields take it as it is. Views on the current page are re-rendered
     * together with their filter dependents, and a field that feeds another lookup starts that
     * lookup in turn.
     */
    private void processLookupResult(LookupField lookupField, Field field, String fieldKey, String value, boolean resetIfNoValues) {
        if (field != null) {
            // On a full refresh, a field that already has a non-blank value is kept.
            if (resetIfNoValues) {
                if (!Utilities.stringIsBlank(field.getFilteredValue())) {
                    return;
                }
            }
            if (field.getFieldType().equalsIgnoreCase("ListPicker") ||
                    field.getFieldType().equalsIgnoreCase("GlobalListPicker") ||
                    field.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                field.setValue(Field.convertListValueToDataSource(field, value, field.getFilteredValue()));
                setTimeStampGeoLocation(field);
            } else {
                field.setValue(value);
                setTimeStampGeoLocation(field);
            }
            if (mFormFields.get(fieldKey) != null) {
                FieldRefreshListener fl = (FieldRefreshListener) mFormFields.get(fieldKey);
                fl.render(field);
                performNonLookupRules(fieldKey, field);
            }
            LookupField nextLookupField = resultInAnotherLookup(lookupField, field.getFieldKey());
            if (nextLookupField != null) {
                performLookups(field.getFieldKey());
            }
        }
    }

    /**
     * Every key gets the copy's suffix here, including display fields that lie outside the
     * section.
     */
    private void resetLookupFieldsRepeatingSection(ArrayList<String> updateFields, Section section) {
        for (String fieldKey : updateFields) {
            String fieldKeyWithAppendedText = fieldKey + section.getAppended();
            Field field = mFields.get(fieldKeyWithAppendedText);
            if (field != null) {
                if (field.getFieldType().equalsIgnoreCase("ListPicker") || field.getFieldType().equalsIgnoreCase("GlobalListPicker") ||
                        field.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }
                if (mFormFields.get(fieldKeyWithAppendedText) != null) {
                    FieldRefreshListener fl = (FieldRefreshListener) mFormFields.get(fieldKeyWithAppendedText);
                    fl.render(field);
                    performNonLookupRules(fieldKeyWithAppendedText, field);
                }
            }
        }
    }

    /**
     * List pickers clear to null and other fields to an empty string; views on the page are
     * re-rendered along with their filter dependents.
     */
    private void resetLookupFields(ArrayList<String> updateFields) {
        for (String fieldKey : updateFields) {
            Field field = mFields.get(fieldKey);
            if (field != null) {
                if (field.getFieldType().equalsIgnoreCase("ListPicker") || field.getFieldType().equalsIgnoreCase("GlobalListPicker") ||
                        field.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }
                if (mFormFields.get(fieldKey) != null) {
                    FieldRefreshListener fl = (FieldRefreshListener) mFormFields.get(fieldKey);
                    fl.render(field);
                    performNonLookupRules(fieldKey, field);
                }
            }
        }
    }

    /**
     * Remote lookup for one repeating copy: search keys inside the section get the copy's suffix,
     * and the request is sent only when one of their values changed. Unlike executeRemoteLookup,
     * get() waits on the UI thread for the result, and the returned keys are suffixed before
     * writing.
     */
    private void executeRemoteLookupRepeatingSection(LookupField lookupField, Section section, boolean resetIfNoValues) {
        boolean valuesChanged = false;
        if (lookupField.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData searchFieldData : lookupField.getRemoteFieldMappings()) {
                String actualFieldKey = searchFieldData.getFieldKey();
                String fieldKeyWithAppendedText = getRepeatingSectionField(actualFieldKey, section);
                if (!Utilities.stringIsBlank(fieldKeyWithAppendedText)) {
                    Field field = mFields.get(fieldKeyWithAppendedText);
                    if (field != null) {
                        if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                            valuesChanged = true;
                            field.setLookupValue(field.getFilteredValue());
                            searchFieldData.setValue(field.getFilteredValue());
                        }
                    }
                }
            }
            if (valuesChanged) {
                try {
                    HashMap<String, String> results = new RemoteLookupTask(lookupField, this).execute().get();
                    if (results != null) {
                        ArrayList<String> fields = new ArrayList<>(results.keySet());
                        for (String item : fields) {
                            Field field = mFields.get(item + section.getAppended());
                            if (field != null) {
                                String value = results.get(item);
                                processLookupResult(lookupField, field, item + section.getAppended(), value, resetIfNoValues);
                            }
                        }
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same network check as executeLookup, applied to one repeating copy.
     */
    private void executeLookupRepeatingSection(LookupField lookup, Section section, boolean resetIfNoValues) {
        if (lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookup, section, resetIfNoValues);
            } else {
                Toast.makeText(this, "Cannot retrieve Remote Lookup " + lookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        } else {
            executeNormalLookupRepeatingSection(lookup, section, resetIfNoValues);
        }
    }

    /**
     * Local lookup for one repeating copy. Search and display keys inside the section take the
     * copy's suffix, keys outside it are used as they are, and the results are written to those
     * targets. Nothing is reset on a miss.
     */
    private void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean fullRefresh) {
        if (lookup != null) {
            ArrayList<LookupFieldData> searchMappings = lookup.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && searchMappings.size() > 0 && displayMappings != null && displayMappings.size() > 0) {
                ArrayList<String> displayFields = getFields(displayMappings);
                ArrayList<String> searchFields = getRepeatingSectionFields(searchMappings, section);
                ArrayList<String> displayColumns = getColumns(displayMappings);
                ArrayList<String> searchColumns = getColumns(searchMappings);
                ArrayList<String> searchData = getSearchData(searchFields);
                if (searchData != null && searchData.size() > 0) {
                    lookupsExecuted = true;
                    DBAdapter adapter = new DBAdapter(this);
                    adapter.open();
                    HashMap<String, String> lookupData = adapter.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    adapter.close();
                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayFields) {
                            // fields inside the section carry the section's appended suffix
                            String targetKey = displayField + section.getAppended();
                            if (!section.fieldInSection(displayField)) {
                                targetKey = displayField;
                            }
                            Field targetField = mFields.get(targetKey);
                            if (targetField != null) {
                                processLookupResult(lookup, targetField, targetKey, lookupData.get(displayField), fullRefresh);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only re-renders the current page's fields filtered by fieldKey, using the field's filtered
     * value; it does not run rules or calculations.
     */
    private void performNonLookupRules(String fieldKey, Field field) {
        for (Field filterField : getReferencedFilterFields(fieldKey)) {
            Utilities.logInfo("FormActivity:performNonLookupRules", "processing filter field: " + filterField.getFieldKey());
            View view = mFormFields.get(filterField.getFieldKey());
            String filteredValue = null;
            if (field != null) {
                filteredValue = field.getFilteredValue();
            }
            if (view != null) {
                ((FieldRefreshFilterListener) view).render(filterField, filteredValue);
            }
        }
    }

    /**
     * Returns the first repeatable section that holds any mapped search field, or null.
     */
    private Section anyRepeatingSection(ArrayList<LookupFieldData> mappings) {
        if (mappings != null) {
            for (LookupFieldData data : mappings) {
                Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(data.getFieldKey());
                if (fieldSection != null && fieldSection.isRepeatable()) {
                    return fieldSection;
                }
            }
        }
        return null;
    }

    /**
     * Same test over the remote field mappings.
     */
    private Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> mappings) {
        if (mappings == null) {
            return null;
        }
        for (LookupRemoteFieldData data : mappings) {
            Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(data.getFieldKey());
            if (fieldSection != null && fieldSection.isRepeatable()) {
                return fieldSection;
            }
        }
        return null;
    }

    /**
     * Returns the first other lookup that uses fieldKey, so lookups can chain; the comparison is
     * by identity, so a lookup is never chained to itself.
     */
    private LookupField resultInAnotherLookup(LookupField lookup, String fieldKey) {
        ArrayList<LookupField> lookupMappings = GlobalState.getInstance().currentForm.getLookupMappings();
        if (fieldKey != null && lookupMappings != null && lookupMappings.size() > 0) {
            for (LookupField other : lookupMappings) {
                if (other != lookup && LookupField.isFieldInLookup(other, fieldKey)) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * With a key, runs only the lookups that use it; with null, runs every lookup, once per
     * repeating copy when its search fields are in a repeatable section. Returns whether a local
     * lookup reached the database, and in that case also runs calculations, rules, triggers and
     * form rules.
     */
    private boolean performLookups(String fieldKey) {
        lookupsExecuted = false;
        ArrayList<LookupField> lookupMappings = GlobalState.getInstance().currentForm.getLookupMappings();
        if (fieldKey != null && lookupMappings != null && lookupMappings.size() > 0) {
            //only lookups that use the changed field
            for (LookupField lookup : lookupMappings) {
                if (LookupField.isFieldInLookup(lookup, fieldKey)) {
                    Field field = mFields.get(fieldKey);
                    Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                    // In a repeatable section a null value resets the copy's display fields;
                    // outside one a blank filtered value resets them. Otherwise the lookup runs,
                    // and it may clear the display fields on a miss.
                    if (fieldSection != null && fieldSection.isRepeatable()) {
                        if (field != null && field.getValue() == null) {
                            resetLookupRepeatingSection(lookup, fieldSection);
                        } else {
                            executeLookupRepeatingSection(lookup, fieldSection, false);
                        }
                    } else if (field != null && Utilities.stringIsBlank(field.getFilteredValue())) {
                        resetLookup(lookup);
                    } else {
                        executeLookup(lookup, false);
                    }
                }
            }
        } else if (lookupMappings != null && fieldKey == null) {
            //all lookups
            for (LookupField lookup : lookupMappings) {
                Section section;
                if (lookup.isRemote()) {
                    section = anyRemoteRepeatingSection(lookup.getRemoteFieldMappings());
                } else {
                    section = anyRepeatingSection(lookup.getSearchMappings());
                }
                // The section found and each of its repeating copies are looked up in turn.
                if (section != null && section.isRepeatable()) {
                    executeLookupRepeatingSection(lookup, section, true);
                    if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                        for (Section repeatingSection : section.getRepeatingSections()) {
                            executeLookupRepeatingSection(lookup, repeatingSection, true);
                        }
                    }
                } else {
                    executeLookup(lookup, true);
                }
            }
        }

        if (lookupsExecuted) {
            Utilities.logInfo("FormActivity", "**** performLookups() ****");
            performCalculations(null);
            performAllRules(null);
            Log.i("RULES", "**** PERFORM LOOKUPS ****");
            ruleUtility.performAllTriggers(mEnableTriggers);
            performFormRules(null);
        }
        return lookupsExecuted;
    }

    /**
     * Keys of fields in the section take its suffix, and other keys stay plain; if getAppended()
     * gave _2, qty would become qty_2.
     */
    private String getRepeatingSectionField(String fieldKey, Section section) {
        return section.fieldInSection(fieldKey) ? fieldKey + section.getAppended() : fieldKey;
    }

    /**
     * Applies the same rule as getRepeatingSectionField to each mapping, in order.
     */
    private ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> mappings, Section section) {
        ArrayList<String> fieldKeys = new ArrayList<>();
        for (LookupFieldData data : mappings) {
            if (section.fieldInSection(data.getFieldKey())) {
                fieldKeys.add(data.getFieldKey() + section.getAppended());
            } else {
                fieldKeys.add(data.getFieldKey());
            }
        }
        return fieldKeys;
    }

    /**
     * Field keys of the mappings in mapping order, so position i lines up with position i from
     * getColumns.
     */
    private ArrayList<String> getFields(ArrayList<LookupFieldData> mappings) {
        ArrayList<String> fieldKeys = new ArrayList<>();
        for (LookupFieldData data : mappings) {
            fieldKeys.add(data.getFieldKey());
        }
        return fieldKeys;
    }

    private ArrayList<String> getColumns(ArrayList<LookupFieldData> mappings) {
        ArrayList<String> columns = new ArrayList<>();
        for (LookupFieldData data : mappings) {
            columns.add(data.getColumnName());
        }
        return columns;
    }

    /**
     * Rebuilds calculation variables and rule scripts when the section's fields or its parent section take part in them.
     *
     * @return True if the scripts were rebuilt.
     */
    private boolean rebuildScripts(Section section) {
        boolean rebuild = false;
        for (Field field : section.getField()) {
            if (!Utilities.stringIsBlank(field.getRuleScript()) || !Utilities.stringIsBlank(field.getCalculationFormula())) {
                rebuild = true;
                break;
            }
        }

        // A section whose own fields carry no rule or formula still triggers a rebuild when its
        // parent section's key appears in the rule or calculation maps.
        if (!rebuild && (mFieldsConnectedToRules.containsKey(section.getParentSectionKey()) || mFieldsConnectedToCalculations.containsKey(section.getParentSectionKey()))) {
            rebuild = true;
        }

        if (rebuild) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
        return rebuild;
    }

    /**
     * Inserts a new repeating copy right after its parent's views, registers its fields, triggers
     * and section, and renders its fields at the computed position. It then rebuilds the scripts
     * and re-runs the whole chain.
     */
    @Override
    public void addSection(String parentKey, Object obj) {
        Section section = (Section) obj;
        FormSection formSection = new FormSection(this, section);
        mFormFields.put(section.getSectionKey(), formSection);

        // The view stored under parentKey anchors the insertion. A parent at child index 4 with 3
        // visual fields puts the new section at 8, or at 9 for a repeatable original with more
        // than 6 visual fields, whose end marker takes one more slot.
        int offset = mFormLayout.indexOfChild(mFormFields.get(parentKey));
        int offsetCounter = offset + section.getVisualFields().size() + 1;

        if (section.isRepeatable() && section.getVisualFields() != null && section.getVisualFields().size() > 6 && !section.isParentCopy()) {
            offsetCounter = offsetCounter + 1;
        }

        // An out-of-range index throws, and the insertion is retried one slot earlier.
        try {
            mFormLayout.addView(formSection, offsetCounter);
        } catch (Exception e) {
            //fall back one position if the computed offset is not valid
            offsetCounter = offsetCounter - 1;
            mFormLayout.addView(formSection, offsetCounter);
        }

        GlobalState.getInstance().currentForm.addSectionAfter(parentKey, section);

        addTriggers(section);
        //add to the form's fields collection
        for (Field field : section.getField()) {
            // Fields go into mFields before rendering, so filter lookups in populateSectionFields
            // can find the fields of the new copy.
            mFields.put(field.getFieldKey(), field);
        }

        // Returns the index after the last field view, which is where the end marker goes.
        offsetCounter = populateSectionFields(section, offsetCounter + 1);

        mSections.put(section.getSectionKey(), section);

        //add section end element
        if (section.isRepeatable() && section.getField() != null && section.getField().size() > 6) {
            // Sections with more than 6 fields get an end marker stored under the section key plus
            // _end; removeSection uses the same key and the same test.
            FormSectionEnd formSectionEnd = new FormSectionEnd(this, section);
            mFormFields.put(section.getSectionKey() + "_end", formSectionEnd);
            mFormLayout.addView(formSectionEnd, offsetCounter);
        }

        // Rebuilds the scripts if the new copy takes part in rules or calculations; a forced
        // rebuild follows below in any case.
        rebuildScripts(section);

        LibraryUtils.scrollToView(mFormScrollView, formSection);

        Utilities.logInfo("FormActivity", "***** addSection() ******");
        //rules
        Log.i("RULES", "**** ADD SECTION ****");

        // Triggers and rules run against the scripts rebuilt above. The scripts are force-rebuilt
        // again before calculations, and then lookups and form rules run.
        ruleUtility.performAllTriggers(mEnableTriggers);
        performAllRules(null);

        //calculations
        buildRuleScripts(true);
        performCalculations(null);

        //lookups
        performLookups(null);

        //everything else
        performFormRules(null);
    }

    /**
     * Removes a repeating copy; parentKey is the copy's own key, used for its header view, its
     * section entry and its end marker. Views, triggers, field models and the section are dropped,
     * the scripts rebuilt, sibling copies re-rendered, and the whole chain re-run.
     */
    @Override
    public void removeSection(String parentKey, Object obj) {
        Section section = (Section) obj;

        mFormLayout.removeView(mFormFields.get(parentKey));
        for (Field field : section.getField()) {
            mFormLayout.removeView(mFormFields.get(field.getFieldKey()));
        }
        mFormFields.remove(parentKey);
        for (Field field : section.getField()) {
            mFormFields.remove(field.getFieldKey());
        }

        //remove section end element if present
        if (section.isRepeatable() && section.getField() != null && section.getField().size() > 6) {
            mFormLayout.removeView(mFormFields.get(parentKey + "_end"));
            mFormFields.remove(parentKey + "_end");
        }

        removeTriggers(section);

        mSections.remove(parentKey);
        for (Field field : section.getField()) {
            mFields.remove(field.getFieldKey());
        }

        // Scripts are rebuilt while the section is still part of the form; the forced rebuild
        // below runs after it has been removed.
        rebuildScripts(section);

        GlobalState.getInstance().currentForm.removeSection(section);

        // Each sibling copy's header view is re-rendered with null.
        if (section.getParent() != null && section.getParent().getRepeatingSections() != null) {
            View sectionView;
            for (Section parent : section.getParent().getRepeatingSections()) {
                sectionView = mFormFields.get(parent.getSectionKey());
                if (sectionView != null) {
                    ((FieldRefreshListener) sectionView).render(null);
                }
            }
        }

        Utilities.logInfo("FormActivity", "**** removeSections() ****");
        //rules
        Log.i("RULES", "**** REMOVE SECTION ****");
        ruleUtility.performAllTriggers(mEnableTriggers);
        performAllRules(null);

        //calculations
        buildRuleScripts(true);
        performCalculations(null);

        //lookups
        performLookups(null);

        //everything else
        performFormRules(null);
    }

    private void addTriggers(Section section) {
        for (Field field : section.getField()) {
            if (field.hasTriggers()) {
                mTriggers.add(field);
            }
        }
    }

    /**
     * Removes the first matching list entry for each field that carries triggers.
     */
    private void removeTriggers(Section section) {
        for (Field field : section.getField()) {
            if (field.hasTriggers()) {
                mTriggers.remove(field);
            }
        }
    }

    /**
     * Used to validate that a section's field keys pass mobile naming mechanism (parent field key + last section occurrence)
     *
     * @param object Section to be validated against the collection of form fields.
     * @return True if the section meets the naming criteria, false otherwise.
     */
    @Override
    public boolean namesUnique(Object object) {
        // A field qty in a section whose counter is 3 fails when qty_3 is already in mFields. A
        // null section counts as unique.
        Section section = (Section) object;
        if (section != null) {
            for (Field field : section.getField()) {
                if (mFields.containsKey(field.getFieldKey() + "_" + section.getSectionCounter())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a builder that has not been shown; the caller sets it non-cancelable and shows it.
     */
    private AlertDialog.Builder failedWorkflowFieldKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Field Not Found in Form");
        builder.setMessage("Your workflow requires that an email be provided in the form, but the field is not even in the form.  Please contact your Administrator to fix this issue with the form.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        return builder;
    }

    /**
     * missingField must be set before this is built; OK scrolls to that field's view when it is on
     * the current page.
     */
    private AlertDialog.Builder missingWorkflowFieldKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Address Empty in Form");
        builder.setMessage("Your workflow requires that an email address be provided in the \"" + missingField.getFieldName() + "\" field when submitting the form, but the field is empty.  Please provide the required email address.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final View field = mFormFields.get(missingField.getFieldKey());
                if (field != null) {
                    mFormScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFormScrollView.scrollTo(0, field.getTop());
                        }
                    }, 30);
                }
            }
        });

        return builder;
    }

    /**
     * Marks all fields that are referenced in another field's filtered list, whether in the main form or in a repeatable subsection.
     *
     * @param currentForm The form from which to obtain all sections/fields.
     */
    private void markFieldFilters(Form currentForm) {
        // Walks every page, covering the fields of repeating copies as well as top-level fields.
        // Fields whose type is Variable, compared case-insensitively, are not treated as filter
        // users.
        for (Page pg : currentForm.getPage()) {
            for (Section section : pg.getSection()) {
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatableSection : section.getRepeatingSections()) {
                        if (repeatableSection.getField() != null) {
                            for (Field field : repeatableSection.getField()) {
                                if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equalsIgnoreCase("VARIABLE")) {
                                    Field filterField = mFields.get(field.getFieldFilterKey());

                                    if (filterField != null) {
                                        filterField.setUsedInRule(true);
                                    }
                                }
                            }
                        }
                    }
                }

                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equalsIgnoreCase("VARIABLE")) {
                        Field filterField = mFields.get(field.getFieldFilterKey());

                        if (filterField != null) {
                            filterField.setUsedInRule(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only at the last stage: current 3 of total 3 passes, 2 of 3 fails, and 0 of 0 fails.
     */
    private boolean allowOfflineWorkflow(Workflow wf) {
        return wf != null && wf.getCurrent() != 0 && wf.getTotal() != 0 && wf.getCurrent() == wf.getTotal();
    }

    @Override
    public void onTrimMemory(int level) {
        // Logs the listed trim levels once per change of level; nothing is freed here.
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
            if (lastTrimMemory != level) {
                lastTrimMemory = level;
                Utilities.logInfo(TAG, "onTrimMemory(), LEVEL =  " + level);
            }
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        // Totals are in whole megabytes by integer division, so 1.9 MB is logged as 1.
        long total = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long free = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        Utilities.logError(TAG, "onLowMemory() - Memory low! total Memory " + total + "mb, free memory = " + free + "mb");

        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utilities.logInfo("FormActivity:onSaveInstanceState()", "onSaveInstanceState - save needed information");
        GlobalState globalState = GlobalState.getInstance();
        // Saves only the identity used for logging; the form itself is not put into the bundle.
        outState.putInt("accountIdKey", globalState.currentAccountId);
        outState.putInt("userIdKey", globalState.currentUserId);
        outState.putString("userNameKey", globalState.currentUserName);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Utilities.logInfo("FormActivity:onStop()", "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Every pause saves the form as in progress unless it was just submitted. A set submitted
        // flag is consumed here, so the next pause saves again. Errors are swallowed.
        super.onPause();

        Utilities.logRemote(TAG, "onPause");
        isActivityRunning = false;

        try {
            if (GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted) {
                SaveFormInstanceTask saveTask = new SaveFormInstanceTask(getApplicationContext());
                saveTask.execute();
            } else if (GlobalState.getInstance().isSubmitted) {
                //reset GlobalState
                GlobalState.getInstance().isSubmitted = false;
            }
        } catch (Exception e) {
        }

        Utilities.logRemote(TAG, "Leaving onPause....");
    }

    @Override
    protected void onDestroy() {
        // Stops location updates only when this form needed them and permission is granted.
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }

        try {
            Utilities.logInfo("FormActivity:onDestroy()", "onDestroy");
            if (GlobalState.getInstance().needsLocation && permissionLocation()) {
                LocationServiceHelper.destroy();
            }

            Utilities.hideKeyBoard(this);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * YES opens the completion screen with Status Save; this activity is then paused, and onPause
     * saves the form as in progress.
     */
    private void returnToAnonDispatch() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

        confirmDialog.setTitle("Exit Form?");
        confirmDialog.setMessage("Your form data will be saved on this device but not submitted.  You may continue later.");
        confirmDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Toast.makeText(FormActivity.this, "Saving Form Data...", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), AnonymousDispatchCompleteActivity.class);
                    intent.putExtra("Status", "Save");

                    startActivity(intent);
                } catch (Exception e) {
                    Utilities.logError(TAG, e.getMessage());
                }
            }
        });
        confirmDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    /**
     * Non-cancelable dialog whose OK button starts StartActivity with type logout and closes this
     * form.
     */
    private void forceInvalidSessionLogout() {
        Utilities.logError(TAG, "forceInvalidSessionLogout. loggingUserId: " + loggingUserId + "; loggingAccountId: " + loggingAccountId + "; loggingUserName: " + loggingUserName);
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setCancelable(false);
        errorDialog.setTitle("Session Invalid");
        errorDialog.setMessage("Your session has timed out. Please login again to continue working on your forms.");
        errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("type", "logout");
                intent.setClass(getBaseContext(), StartActivity.class);
                startActivity(intent);
                finish();
            }
        });
        if (!isFinishing()) {
            errorDialog.show();
        }
    }

    /**
     * Runs a remote lookup off the UI thread and returns the mapped values, or null on any error.
     * Callers either override onPostExecute or wait with get(). The context is held weakly.
     */
    private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final WeakReference<Context> context;
        private final LookupField lookup;

        RemoteLookupTask(LookupField lookupF, Context context) {
            lookup = lookupF;
            this.context = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            HashMap<String, String> mappings = null;
            try {
                if (lookup != null) {
                    LibraryUtils utility = new LibraryUtils(context.get());

                    mappings = utility.remoteLookup(lookup, GlobalState.getInstance().currentForm.getFormId());
                }
            } catch (Exception e) {

            }
            return mappings;
        }
    }

    /**
     * Async task that performs the login.
     *
     */
    private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult> {
        private final WeakReference<Context> context;

        PerformLoginTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**
         * Expects the username and then the password. Any exception is logged and yields null,
         * which the caller treats as a failed login.
         */
        protected AuthenticateResult doInBackground(String... params) {

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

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
     * Delivers a submit result on the UI thread. True runs the success flow; false reports the
     * failure using the activity's errorType, errorFileName, errorMediaDirectory and exceptionMsg,
     * so those must be set before a false result arrives.
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {

		//Reference to avoid leak
		private final WeakReference<FormActivity> formActivity;
		/**
		 * Progress dialog owned by the caller, updated from progress messages and hidden when the
		 * task ends.
		 */
		private SharedProgressDialog progressDialog;

		SubmitFormResultTask(FormActivity activity, SharedProgressDialog progressDialog) {
			this.formActivity = new WeakReference<FormActivity>(activity);
			this.progressDialog = progressDialog;
		}

        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            if ((formActivity.get() != null) && (!formActivity.get().isFinishing())) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Assumes a current form exists when the task starts.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                progressDialog.showProgress(formActivity.get(), "Ending Preview of Form...");
            } else {
                progressDialog.showProgress(formActivity.get(), "Submitting Form...");
            }
        }

        protected Boolean doInBackground(Object... params) {

            boolean status = Boolean.FALSE;

            Form localForm = (Form) params[0];
            int accountId = GlobalState.getInstance().currentAccountId;
            int userId = GlobalState.getInstance().currentUserId;

            // An account id of 0, or a user id of 0 outside anonymous dispatch launches, means the
            // session is unusable; the task fails as SESSION_BAD before any upload.
            if ((accountId == 0) || ((userId == 0) && (!GlobalState.getInstance().isAnonDispatchLaunch))) {
                // we should have the userId and accountId by this point, or we cant go on
                Utilities.logError("SubmitFormResultTask", "Submit FAILED - accountId and/or userId was 0. accountId: " + accountId + ", userId: " + userId);

                formActivity.get().errorType = ErrorType.SESSION_BAD;
                return status;  // should be false
            }

            try {

                // Regular forms upload their media files and then the data; previews only recall
                // their dispatch on the server.
                if (!localForm.isPreview()) {

                    LibraryUtils utils = new LibraryUtils(formActivity.get().getApplicationContext());

                    status = Boolean.FALSE;
                    ArrayList<String> files = localForm.formMediaFiles();

                    // get auth params for s3
                    JSONObject s3UploadParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();

                    // The upload parameters fetched above are used for every media file and for
                    // the data call.
                    if (files != null && files.size() > 0) {

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading " + files.size() + " media files");

                        // Sorting fixes the upload order by file name.
                        Collections.sort(files);

                        publishProgress("Uploading Media...");
                        //Upload Media if any

                        int totalFile = files.size();

                        // i is the one-based number of the file being sent, so a failure on the
                        // second of three files logs 2 of 3.
                        int i = 1;
                        for (String filename : files) {
                            publishProgress("Uploading Media, ..." + i + " of " + totalFile + " media files\n" + "For Form\"" + localForm.getFormName() + "\"");
                            try {
                                // upload the file to s3
                                utils.saveFormMedia(accountId, s3UploadParams, localForm, filename, i, totalFile);
                                i++;

                            } catch (GatekeeperException gkEx) {
                                String errMessage;

                                // Upload failures map 301, 401 and 403 to the same categories as
                                // processGatekeeperException. Anything else is a media error, and
                                // the file and directory are kept for the missing-file check in
                                // onPostExecute.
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
                                formActivity.get().errorFileName = filename;

                                Utilities.logError("FormActivity", "SubmitFormResultTask : upload of media files failed, Error: " +
                                        formActivity.get().errorType + ", Error Message: " + errMessage +
                                        ", FileName = " + filename + ", " + i + " of " + totalFile + " media files");

                                return status;
                            }
                        }

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }

                    publishProgress("Submitting Data for Form \n" + "\"" + localForm.getFormName() + "\"");

                    try {
                        // save the form data
                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : Submitting form, has workflow : " + ((null != localForm.getWorkflow()) ? true : false));

                        // A false status from the data submit, without an exception, returns
                        // failure with whatever errorType is already set.
                        status = utils.saveFormDataResult(s3UploadParams, localForm, false, formActivity.get(), accountId, userId);

                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : Form Submit Status = " + status);

                    } catch (GatekeeperException gkEx) {
                        formActivity.get().processGatekeeperException(gkEx, localForm.getFormName());
                        return status;
                    }

                    if (!status) {
                        String formError = "Error Saving Form : " + "\"" + localForm.getFormName() + "\"";
                        return status;
                    }
                } else {

                    LibraryUtils utils = new LibraryUtils(formActivity.get().getApplicationContext());

                    utils.formDispatchRecall(localForm.getDispatchId());
                }
            } catch (GatekeeperException gkEx) {
                formActivity.get().processGatekeeperException(gkEx, localForm.getFormName());
                return status;
            } catch (Exception ex) {
                Utilities.logError("FormActivity", "SubmitFormResultTask : doInBackground, Error: " + ex.getMessage());
                return false;
            }

            return true;
        }

        /*
        *  If we are in kiosk mode, show the completion screen.
        *  otherwise just finish this activity
        * */
        private void stopAndCheckKiosk() {

            // The form is released only in kiosk mode; otherwise GlobalState.currentForm stays set
            // after finishing.
            if (formActivity.get() != null) {

                formActivity.get().finish();

                if (GlobalState.getInstance().kioskMode) {
                     GlobalState.getInstance().currentForm = null;
                     Intent intent = new Intent();
                     intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                     formActivity.get().startActivity(intent);
                 }
            }
        }

		@Override
		protected void onPostExecute(final Boolean value) {
			// On success, builds the optional return URL and closes the progress dialog, then
			// handles anonymous dispatch, the optional PDF email and finishing. On failure, picks
			// the error dialog from errorType.
			if (value) {
				Intent i = null;
				boolean isDoReturnToUrl = false;
				boolean isIntentSafe = false;
				if (GlobalState.getInstance().isReturnToURLOnSubmit && GlobalState.getInstance().currentForm != null) {
					String submissionId = GlobalState.getInstance().currentForm.getSubmissionId();
					// The return URL is the configured base plus ?SubmissionId= and the form's
					// submission id. It is opened only when some activity can handle it, and the
					// request flag is cleared either way.
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalState.getInstance().returnUrl + "?SubmissionId=" + submissionId));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					List list = formActivity.get().getPackageManager().queryIntentActivities(i, 0);
					if(list.size() > 0){
						isIntentSafe = true;
					}
					isDoReturnToUrl = true;

					GlobalState.getInstance().isReturnToURLOnSubmit = false;
				}

				if (formActivity.get() != null && !formActivity.get().isFinishing()) {
					progressDialog.hideProgress();
				}

				final boolean returnToUrlRequested = isDoReturnToUrl;
				final boolean returnUrlHasHandler = isIntentSafe;
				final Intent finalIntent = i;

				// Anonymous dispatch launches release the form, finish and open the completion
				// screen, then fall through to the email and kiosk handling below.
				if (GlobalState.getInstance().isAnonDispatchLaunch) {
					GlobalState.getInstance().currentForm = null;
					formActivity.get().finish();

					Intent refreshIntent = new Intent();
					refreshIntent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
					refreshIntent.putExtra("Status", "Success");
					formActivity.get().startActivity(refreshIntent);
				}

				// With email-on-submit, the user may email the PDF. OK downloads it, waiting on
				// the UI thread through get(), and opens a share chooser; both buttons then finish
				// the form and open the return URL when one applies.
				if (GlobalState.getInstance().emailOnSubmit) {
					AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
					builder.setTitle("Email PDF");
					builder.setMessage("In your device settings you have elected to email a PDF of this report. Would you like to do so now?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								DownloadPDFTask downloadTask = new DownloadPDFTask(formActivity.get(), progressDialog);
								String filePath = downloadTask.execute().get();
								if (filePath != null) {

									File file = new File(filePath);

									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.putExtra(Intent.EXTRA_SUBJECT
										,"Form PDF for " + GlobalState.getInstance().currentForm.getFormName());

									emailIntent.setType("application/octet-stream");
									// The file is shared through the app's FileProvider, whose
									// authority is the package name plus .provider.
									String fileProviderName = formActivity.get().getApplicationContext().getPackageName()
										+ ".provider";

									Uri fileUri =
										FileProvider.getUriForFile(formActivity.get(), fileProviderName, file);

									emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
									formActivity.get().startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
								}
							} catch (Exception e) {
								// A failed PDF email is ignored; the flow continues below
							} finally {
								// Runs whether the download and share succeeded or failed.
								stopAndCheckKiosk();
								if (returnToUrlRequested && returnUrlHasHandler) {
									GlobalState.getInstance().currentForm = null;
									formActivity.get().startActivity(finalIntent);
								}
							}
						}
					});

					builder.setNegativeButton("Cancel Email", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							stopAndCheckKiosk();
							if (returnToUrlRequested && returnUrlHasHandler) {
								GlobalState.getInstance().currentForm = null;
								formActivity.get().startActivity(finalIntent);
							}
						}
					});

					// If the activity is already finishing, no dialog appears and the form is not
					// released here.
					if (formActivity.get().isFinishing()) {
						return;
					}
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Without the email step the form finishes at once, and the return URL opens
					// when one applies.
					stopAndCheckKiosk();
					if (isDoReturnToUrl && isIntentSafe) {
						if (formActivity.get() != null) {
							GlobalState.getInstance().currentForm = null;

							formActivity.get().startActivity(i);
						}
					}
				}
			} else {

				if (formActivity.get() != null && !formActivity.get().isFinishing()) {
					progressDialog.hideProgress();
				}

				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(formActivity.get());
				errorBuilder.setCancelable(false);
				String clientExceptionMsg = "";

				// The server's exception text is used only for direct-post accounts; otherwise
				// each case supplies its own message.
				if(!Utilities.stringIsBlank(formActivity.get().exceptionMsg) && formActivity.get().isDirectPostAccount) {
					clientExceptionMsg = formActivity.get().exceptionMsg;
				}

				switch (formActivity.get().errorType) {

					case MEDIA:
						// A media failure whose file is gone points the user to the field that
						// owns it, or, when no field owns it, releases the form and closes. A
						// media failure whose file still exists is reported like a session problem
						// and logs out.
						File file = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);
						if (file.exists() == false) {
							formActivity.get().missingField = GlobalState.getInstance().currentForm
								.findMissingMedia(formActivity.get().errorFileName);
							if (formActivity.get().missingField != null) {

								String msg = "The media file for the field \"" + formActivity.get().missingField.getFieldName()
									+ " : " + formActivity.get().missingField.getFieldType()
									+ "\" cannot be found. This is usually because the photo, video, etc. was manually deleted. \n" +
									"Please fix this by re-capturing the missing media.";
								Utilities.logError("Form Submit Error", msg);
								errorBuilder.setTitle("Form Submit Error");
								errorBuilder.setMessage(msg);
								errorBuilder
									.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// OK scrolls to the field's view after 30 ms when it
											// is on the current page.
											final View field = formActivity.get().mFormFields.get(formActivity.get().missingField.getFieldKey());
											if (field != null) {
												formActivity.get().mFormScrollView.postDelayed(new Runnable() {
													@Override
													public void run() {
														formActivity.get().mFormScrollView.scrollTo(0, field.getTop());
													}
												}, 30);
											}
										}
									});
							} else {
								String message = "The media file \"" + formActivity.get().errorFileName
									+ "\" cannot be found. The form field associated with this media cannot be found either.  Please contact support for assistance with this problem";
								Utilities.logError("Form Submit Error", message);
								errorBuilder.setTitle("Form Submit Error");
								errorBuilder.setMessage(message);
								errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										GlobalState.getInstance().currentForm = null;
										formActivity.get().finish();
									}
								});
							}

							if (!formActivity.get().isFinishing()) {
								errorBuilder.create().show();
							}

						} else {
							if (Utilities.stringIsBlank(clientExceptionMsg)) {
								clientExceptionMsg = "Form submit error. " + formActivity.get().errorType + ". This could possibly be related to slow or no internet connectivity, or your application has been idle too long and " +
									"your session has expired (you need to log back in).  When you have better connectivity or have re-logged in, attempt to submit again." +
									" The form will start submitting from where it left off. \n If the problem persists contact support.";
							}

							Utilities.logError(FormActivity.TAG, clientExceptionMsg);
							forceInvalidSessionLogout("Form Submit Error", clientExceptionMsg);
						}
						break;
					case DIRECT_POST:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  " +
								"Please check your account settings in the online web portal or check with your account administrator. You will now be logged out so new configuration can be loaded once the account settings are corrected.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Direct Post: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Direct Post", clientExceptionMsg);
						break;
					case CLIENT_PROTOCOL_AUTH:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device. "
								+ "Please try again after a new login.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Authentication, Session Invalidated: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Authentication, Session Invalidated", clientExceptionMsg);
						break;
					case AUTHENTICATION:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. "
								+ "Please confirm you are not logged into another device and try to login again.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Authentication: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Authentication", clientExceptionMsg);
						break;
					case SESSION_BAD:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. "
								+ "Please confirm you are not logged into another device and try to login again.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Session Bad: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Session", clientExceptionMsg);
						break;
					case FORM_DATA:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed to submit the form data. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Form Data]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Form Data: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Form Data", clientExceptionMsg);
						break;
					case OTHER:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Other]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Other: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Unknown", clientExceptionMsg);
						break;
					default:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Unknown]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Default: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Default", clientExceptionMsg);
						break;
				}
			}
		}

		/**
		 * Shows a dialog that logs the user out once confirmed
		 *
		 * @param title dialog title, a default is used when blank
		 * @param message dialog message, a default is used when blank
		 */

		private void forceInvalidSessionLogout(String title, String message) {
			// Shown only while the activity is running; after onPause has cleared
			// isActivityRunning, the failure is logged but no dialog appears.
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(formActivity.get());
			errorBuilder.setCancelable(false);
			errorBuilder.setTitle(Utilities.stringIsBlank(title) ? "Session Invalid" : title);
			errorBuilder.setMessage(Utilities.stringIsBlank(message) ?
				"Your session has timed out. Please login again to continue working on your forms." :
				message);
			errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.putExtra("type", "logout");
					intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
					formActivity.get().startActivity(intent);
					formActivity.get().finish();
				}
			});

			if (!formActivity.get().isFinishing() && formActivity.get().isActivityRunning) {
				AlertDialog alert = errorBuilder.create();
				alert.show();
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
        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            // Returns the workflow info for the form passed as the first parameter, or null if the
            // check throws.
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

        /**
         * Downloads the submitted form's PDF to external storage and returns its path, or null
         * when the server call fails or the file is too small.
         */
        private final WeakReference<FormActivity> formActivity;
        SharedProgressDialog progressDialog;
        String mMediaPath = null;
        /**
         * Status from a failed server call; 401 selects the authentication message.
         */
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
            Form formObject = GlobalState.getInstance().currentForm;

            try {
                InputStream is = GatekeeperApiClient.getInstance().generatePDF(formObject.getSubmissionId());

                long fileSize = 0;

                if (is != null) {
                    // The file is named after the submission id, or after the rendered display
                    // mask with slashes replaced by underscores when the form has a mask.
                    String feed_filename = formObject.getSubmissionId();

                    // replace forward slashes in the file name

                    String displayMask = formObject.getDisplayReferenceMask();

                    if (displayMask != null && displayMask.trim().length() > 0) {
                        // we got a display mask
                        feed_filename = formObject.renderFormDisplayMask().replaceAll("/", "_");
                    }


                    // The path is the external storage root, then the app's storage directory,
                    // then the name with .pdf; an existing file of that name is deleted first.
                    mMediaPath = Environment.getExternalStorageDirectory() + "/" + GlobalState.getInstance().getStorageDirectoryName() + String.format("/%s.pdf", feed_filename);

                    File file = new File(mMediaPath);
                    if (file.exists()) {
                        file.delete();
                        file = new File(mMediaPath);
                    }

                    fileSize = Utilities.copy(is, file);
                    is.close();
                }

                // if the returned file is a really small size, then something is wrong, return null
                if (fileSize < LibraryUtils.MIN_PDF_SIZE) {
                    // A missing stream leaves the size at 0, so it also yields null.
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

            // A returned path produces a dialog only when the file no longer exists; otherwise the
            // caller uses the path.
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

	/**
	 * Saves GlobalState.currentForm as in progress off the UI thread. Kiosk mode, no form, a
	 * read-only form or a submitted form skip the save; errors are logged, and the result is true
	 * in every case.
	 */
	private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
		//To avoid leak:
		private final WeakReference<Context> context;

		SaveFormInstanceTask(Context context) {
			this.context = new WeakReference<Context>(context);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				if (GlobalState.getInstance().kioskMode || GlobalState.getInstance().currentForm == null ||
					GlobalState.getInstance().currentForm.getReadonly() || GlobalState.getInstance().isSubmitted) {
					return true;
				}
				LibraryUtils libraryUtils = new LibraryUtils(context.get());
				libraryUtils
					.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity", "SaveFormInstanceTask.doInBackground(), GlobalState.getInstance =  " + GlobalState.getInstance() + " , " + (GlobalState.getInstance() != null ? GlobalState.getInstance().currentForm : "currentForm = null ") + " : " + e.getMessage());
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean value) {
			try {
				// Only logs whether the form counted as saved.
				if (GlobalState.getInstance().kioskMode || GlobalState.getInstance().currentForm == null ||
					GlobalState.getInstance().currentForm.getReadonly()) {
					Utilities.logInfo("FormActivity", "Readonly mode or Kiosk Mode - Form Instance NOT Saved");
				} else {
					Utilities.logInfo("FormActivity", "Form Instance Saved");
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity", "SaveFormInstanceTask.onPostExecute() GlobalState.getInstance =  " + GlobalState.getInstance() + " , " + (GlobalState.getInstance() != null ? GlobalState.getInstance().currentForm : "currentForm = null ") + " : " + e.getMessage());
			}
		}
	}

}
