package com.sydadex.fastfield;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormSectionEnd;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    private static final String TAG = FormActivity.class.getSimpleName();
    private int loggingAccountId;
    private int loggingUserId;
    private String loggingUserName;
    
    private ScrollView mFormScrollView;

    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFields;
    private LinkedHashMap<String, Section> mSections;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private ArrayList<Field> mTriggers;
    private LinearLayout mFormLayout;

    private Field missingField;

    private RuleUtilities ruleUtility;
    private int lastTrimMemory;
    private Boolean mEnableTriggers;

    private boolean lookupsExecuted;
    private boolean isActivityRunning;
    private SharedProgressDialog progressDialog;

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
                    // This is set before the query runs, so it stays true even when the query
                    // returns no rows.
                    lookupsExecuted = true;
                    DBAdapter adapter = new DBAdapter(this);
                    adapter.open();
                    HashMap<String, String> lookupData = adapter.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    adapter.close();
                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayFields) {
                            // fields inside the section carry the section's appended suffix
                            String targetKey = displayField + section.getAppended();
                            // Display fields outside the section write to the shared unsuffixed
                            // field. lookupData itself is keyed by the unsuffixed display key.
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
     * Re-renders each field whose filter points at fieldKey, passing the changed field's filtered
     * value, or null when no field is given. Each such view must implement
     * FieldRefreshFilterListener.
     */
    private void performNonLookupRules(String fieldKey, Field field) {
        for (Field filterField : getReferencedFilterFields(fieldKey)) {
            Utilities.logInfo("FormActivity:performNonLookupRules", "processing filter field: " + filterField.getFieldKey());
            View view = mFormFields.get(filterField.getFieldKey());
            String filteredValue = null;
            if (field != null) {
                filteredValue = field.getFilteredValue();
            }
            ((FieldRefreshFilterListener) view).render(filterField, filteredValue);
        }
    }

    /**
     * Returns the first repeatable section among the mapped fields, or null for null mappings.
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

    private Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> mappings) {
        for (LookupRemoteFieldData data : mappings) {
            Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(data.getFieldKey());
            if (fieldSection != null && fieldSection.isRepeatable()) {
                return fieldSection;
            }
        }
        return null;
    }

    /**
     * Returns the first other lookup, compared by identity, that uses fieldKey. Returns null when
     * none does or when fieldKey is null.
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
     * A null fieldKey refreshes every lookup with fullRefresh set; otherwise only the lookups that
     * use that field run. lookupsExecuted is reset here and set by the execute methods. The
     * follow-up calculations, rules and triggers then run once, and only when some lookup had
     * search data.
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
                    // Inside a repeatable section a null value clears the lookup, while outside
                    // one a blank filtered value does. A key missing from mFields falls through to
                    // execute.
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
                // The template section and each of its repeating copies run separately, and each
                // resolves keys with its own suffix.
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

    private String getRepeatingSectionField(String fieldKey, Section section) {
        return section.fieldInSection(fieldKey) ? fieldKey + section.getAppended() : fieldKey;
    }

    /**
     * Only keys that belong to the section get its suffix: with a suffix of "_2", "qty" becomes
     * "qty_2", while a key outside the section is kept as is. The output follows mapping order, so
     * it lines up index for index with getColumns.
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

    private ArrayList<String> getFields(ArrayList<LookupFieldData> mappings) {
        ArrayList<String> fieldKeys = new ArrayList<>();
        for (LookupFieldData data : mappings) {
            fieldKeys.add(data.getFieldKey());
        }
        return fieldKeys;
    }

    /**
     * Columns are in mapping order, parallel to the field lists built from the same mappings.
     */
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

        // This is reached only when no field has its own script or formula. A rule or calculation
        // keyed on the parent section key also forces a rebuild.
        if (!rebuild && (mFieldsConnectedToRules.containsKey(section.getParentSectionKey()) || mFieldsConnectedToCalculations.containsKey(section.getParentSectionKey()))) {
            rebuild = true;
        }

        if (rebuild) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
        return rebuild;
    }

    @Override
    public void addSection(String parentKey, Object obj) {
        Section section = (Section) obj;
        FormSection formSection = new FormSection(this, section);
        mFormFields.put(section.getSectionKey(), formSection);

        int offset = mFormLayout.indexOfChild(mFormFields.get(parentKey));
        // The new section goes after the parent's header and its visual fields: a parent at index
        // 10 with 4 visual fields gives 10 + 4 + 1 = 15. If the parent view is not in the layout,
        // indexOfChild returns -1 and the field count alone is used.
        int offsetCounter = offset + section.getVisualFields().size() + 1;

        // A repeatable section with more than six visual fields that is not a parent copy takes
        // one extra slot. This is the same six-field threshold that gives a section an end element
        // below.
        if (section.isRepeatable() && section.getVisualFields() != null && section.getVisualFields().size() > 6 && !section.isParentCopy()) {
            offsetCounter = offsetCounter + 1;
        }

        // addView throws when the index is past the child count, so the retry uses one slot less.
        // A second failure is not caught.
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
            mFields.put(field.getFieldKey(), field);
        }

        // populateSectionFields returns the next free index, which is where the end element goes.
        offsetCounter = populateSectionFields(section, offsetCounter + 1);

        mSections.put(section.getSectionKey(), section);

        //add section end element
        if (section.isRepeatable() && section.getField() != null && section.getField().size() > 6) {
            FormSectionEnd formSectionEnd = new FormSectionEnd(this, section);
            // The "_end" suffix must match the key that removeSection removes.
            mFormFields.put(section.getSectionKey() + "_end", formSectionEnd);
            mFormLayout.addView(formSectionEnd, offsetCounter);
        }

        // Scripts are rebuilt and triggers and rules run before calculations. performLookups runs
        // last and, when any lookup found data, reruns calculations, rules and triggers itself.
        rebuildScripts(section);

        LibraryUtils.scrollToView(mFormScrollView, formSection);

        Utilities.logInfo("FormActivity", "***** addSection() ******");
        //rules
        Log.i("RULES", "**** ADD SECTION ****");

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
     * Here parentKey is this section's own key, used for its view, its map entries and its end
     * element. Views are removed from the layout before their map entries, since the views are
     * found through the map.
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

        // This runs while the section's fields are still readable and before the form model drops
        // the section.
        rebuildScripts(section);

        GlobalState.getInstance().currentForm.removeSection(section);

        // Remaining sibling copies are redrawn after the form model has dropped this one.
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
     * List.remove drops only the first equal entry, so a field that was added twice stays once.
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
        Section section = (Section) object;
        if (section != null) {
            for (Field field : section.getField()) {
                // Keys are checked as fieldKey + "_" + counter, so "qty" with counter 3 checks
                // "qty_3". Any existing key fails the section, and a null section passes.
                if (mFields.containsKey(field.getFieldKey() + "_" + section.getSectionCounter())) {
                    return false;
                }
            }
        }
        return true;
    }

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
     * missingField must be set before this is built, because it is read for the message and again
     * on click.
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
                    // field.getTop() is read when the delayed Runnable runs, 30 ms after the
                    // click, and is relative to the field's parent layout.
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
        // mFields must already hold every field, or filter targets are not found and stay
        // unmarked. VARIABLE fields are skipped, compared without case. Repeating copies are
        // scanned as well as each section's own fields.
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
     * True only on the last step: 3 of 3 passes, 2 of 3 fails, and 0 of 0 fails.
     */
    private boolean allowOfflineWorkflow(Workflow wf) {
        return wf != null && wf.getCurrent() != 0 && wf.getTotal() != 0 && wf.getCurrent() == wf.getTotal();
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
            // A level is logged only when it differs from the last one logged. lastTrimMemory
            // starts at 0, which none of the listed levels equal, so the first one always logs.
            // Unlisted levels are not logged, and super runs for every level.
            if (lastTrimMemory != level) {
                lastTrimMemory = level;
                Utilities.logInfo(TAG, "onTrimMemory(), LEVEL =  " + level);
            }
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        // Integer division truncates to whole megabytes, so 1.9 MB prints as 1.
        long total = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long free = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        Utilities.logError(TAG, "onLowMemory() - Memory low! total Memory " + total + "mb, free memory = " + free + "mb");

        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utilities.logInfo("FormActivity:onSaveInstanceState()", "onSaveInstanceState - save needed information");
        GlobalState globalState = GlobalState.getInstance();
        // Only the session ids and user name from GlobalState are stored, not the form itself.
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
        super.onPause();

        Utilities.logRemote(TAG, "onPause");
        isActivityRunning = false;

        try {
            // A draft is saved on every pause unless the form was just submitted. That flag is
            // then cleared so the next pause saves again. Errors here are swallowed so that
            // leaving the screen does not throw.
            if (GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted) {
                // The application context lets the task outlive this activity.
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
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }

        try {
            Utilities.logInfo("FormActivity:onDestroy()", "onDestroy");
            // The location helper is torn down only when location was needed and permission is
            // granted.
            if (GlobalState.getInstance().needsLocation && permissionLocation()) {
                LocationServiceHelper.destroy();
            }

            Utilities.hideKeyBoard(this);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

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
                    // This activity is not finished here. Starting the next screen pauses it, and
                    // onPause saves the draft.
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
        // The dialog is shown only while the activity is not finishing, since its window may
        // already be going away.
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    private void forceInvalidSessionLogout() {
        Utilities.logError(TAG, "forceInvalidSessionLogout. loggingUserId: " + loggingUserId + "; loggingAccountId: " + loggingAccountId + "; loggingUserName: " + loggingUserName);
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so leaving it needs OK, which starts the logout and
        // finishes this activity.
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
     * The class is static and holds a weak reference, so a running task keeps no reference to the
     * activity. context.get() may return null once the activity is collected.
     */
    private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final WeakReference<Context> context;
        private final LookupField lookup;

        RemoteLookupTask(LookupField lookupF, Context context) {
            lookup = lookupF;
            this.context = new WeakReference<>(context);
        }

        /**
         * Returns null when lookup is null or the remote call throws; exceptions are swallowed.
         */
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
}
