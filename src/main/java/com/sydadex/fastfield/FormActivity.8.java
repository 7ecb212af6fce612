package com.sydadex.fastfield;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FormActivity extends AppCompatActivity implements FieldListener,
        SectionListener {
    private Field missingField;
    private boolean lookupsExecuted;
    private int mWorkflowPosition;
    private SharedProgressDialog progressDialog;
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFields;

    /**
     * Runs a remote lookup in the background and returns field key to value. The context is held
     * weakly so a pending task does not keep the activity alive. Any exception is swallowed and
     * gives null, which callers treat as no results.
     */
    private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final LookupField lookup;
        private final WeakReference<Context> context;

        RemoteLookupTask(final LookupField lookup, final Context context) {
            this.lookup = lookup;
            this.context = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, String> doInBackground(final Void... params) {
            HashMap<String, String> data = null;
            try {
                if (lookup != null) {
                    final LibraryUtils lib = new LibraryUtils(context.get());
                    data = lib.remoteLookup(lookup, GlobalState.getInstance().currentForm.getFormId());
                }
            } catch (Exception ignored) {
            }
            return data;
        }
    }

    private void promptUserForWorkflowInfo(final Context context, final Form form, final ArrayList<WorkflowInfo> workflowinfo, final ArrayList<Stage> stages) {
        try {
            // get() waits for the workflow check, so the wrapper is ready before the dialog is
            // built. If the check throws, the task returns null, the next line throws, and the
            // outer catch logs it with no dialog shown.
            final WorkflowWrapper workflowWrapper = new WorkflowTask().execute(GlobalState.getInstance().currentForm).get();
            final boolean usingFieldKey = workflowWrapper.isUseFieldForUsername();
            // The wrapper's field key names the form field whose value becomes the forward-to
            // email when field-based forwarding is on.
            final Field fieldForForwarding = mFields.get(workflowWrapper.getFieldKey());
            final AppCompatDialog dlg = new AppCompatDialog(context);
            dlg.setContentView(R.layout.dialog_workflow_picker);
            dlg.setTitle("Workflow - Additional Information Needed - " +
                    form.getWorkflow().getStage());
            // Not cancelable: only Cancel, after its confirmation, or Forward closes the picker.
            dlg.setCancelable(false);
            final TextView workflowEmails = (TextView) dlg.findViewById(R.id.workflowEmails);
            final EditText comments = (EditText) dlg.findViewById(R.id.comments);
            final SearchView searchView = (SearchView) dlg.findViewById(R.id.search_view);
            comments.setHint("Add Comments Here");
            final ListView emails = (ListView) dlg.findViewById(R.id.emaillist);
            emails.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final Button forwardButton = (Button) dlg.findViewById(R.id.dialogButtonOK);
            Button cancelButton = (Button) dlg.findViewById(R.id.dialogButtonCancel);
            Button priorButton = (Button) dlg.findViewById(R.id.dialogButtonPrior);
            // Prior comments come from the passed stages. With none, the Prior button is hidden.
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
                    // Dialogs are only shown while the activity is not finishing. Showing one on a
                    // finishing activity fails because its window is going away.
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
                    alertbox.setTitle("Cancelling Submit");
                    alertbox.setMessage("Cancelling the Submission. To submit the form select the Submit menu item again.");
                    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // Cancel closes the picker only after the user acknowledges the
                            // notice. Nothing has been saved, so the submit is simply abandoned.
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
                    if (workflow != null) {
                        workflowStages = workflow.getStages();
                        if (workflowStages != null) {
                            // Get the stage for this workflow
                            for (Stage stage : workflow.getStages()) {
                                // A stage matches the workflow's current stage by trimmed,
                                // case-sensitive name.
                                if (stage.getName().trim().equals(workflow.getStage().trim())) {
                                    selectedStage = stage;
                                    break;
                                }
                            }
                        } else {
                            // An empty list is stored on the workflow so the stage appended below
                            // is kept on the workflow.
                            workflowStages = new ArrayList<>();
                            workflow.setStages(workflowStages);
                        }
                    }
                    WorkflowInfo info = null;
                    if ((mWorkflowPosition >= 0) && (mWorkflowPosition <= workflowinfo.size()))
                        info = workflowinfo.get(mWorkflowPosition);
                    // The first submit at this stage appends a new stage record. Later submits
                    // overwrite that record, so each stage name has one entry.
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
                        selectedStage.setFullName("Not Available");
                        selectedStage.setForwardTo(info == null ? 0 : info.getUserId());
                        selectedStage.setForwardToEmail(info == null ? "" : info.getEmail());
                    }
                    // With field-based forwarding, only the forward-to email is set, from the
                    // field's filtered value. The forward-to user id is left as it was.
                    if (usingFieldKey && fieldForForwarding != null) {
                        workflow.setForwardToEmail(fieldForForwarding.getFilteredValue());
                    } else {
                        workflow.setForwardTo(info == null ? 0 : info.getUserId());
                        workflow.setForwardToEmail(info == null ? "" : info.getEmail());
                    }
                    try {
                        // The save is awaited so the instance is stored before the submit task
                        // starts. The submit itself runs without waiting.
                        new SaveFormInstanceTask(getApplicationContext()).execute().get();
                        new SubmitFormResultTask(FormActivity.this, progressDialog).execute(form);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", "forwardButton.setOnClickListener(), Submitting " + e.getMessage());
                    }
                    // The picker closes even if saving or submitting threw.
                    dlg.dismiss();
                }
            });
            // If the forwarding field is empty, it is kept in missingField and the user is
            // alerted. The picker dialog is not shown in that case.
            if (usingFieldKey && (fieldForForwarding != null) && Utilities.stringOrListIsEmpty(fieldForForwarding.getValue())) {
                missingField = fieldForForwarding;
                AlertDialog.Builder alert = missingWorkflowFieldKey();
                alert.setCancelable(false);
                if (!isFinishing()) {
                    alert.show();
                    return;
                }
            }
            if (usingFieldKey && (fieldForForwarding == null)) {
                AlertDialog.Builder alert = failedWorkflowFieldKey();
                alert.setCancelable(false);
                if (!isFinishing()) {
                    alert.show();
                    return;
                }
            }
            // Three layouts. With no recipients, or with field-based forwarding, there is no
            // picker and position -1 means no recipient info. With one recipient, it is shown as
            // text and position 0 is used. With several, a searchable list is shown and Forward
            // stays disabled until a row is picked.
            if (workflowinfo == null || workflowinfo.size() == 0 || usingFieldKey) {
                workflowEmails.setVisibility(View.GONE);
                emails.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);
            } else if (workflowinfo.size() == 1) {
                WorkflowInfo info = workflowinfo.get(0);
                workflowEmails.setText(Html.fromHtml("<b>This form will be forwarded to :</b> <br>" +
                        (Utilities.stringIsBlank(info.getFullName()) ? "" : info.getFullName() + " - ") + info.getEmail()));
                emails.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                mWorkflowPosition = 0;
            } else {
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
                        // getChildAt only reaches rows currently laid out. The adapter's selected
                        // position drives the highlight when rows are redrawn.
                        int itemCount = emails.getAdapter().getCount();
                        for (int j = 0; j < itemCount; j++) {
                            View child = emails.getChildAt(j);
                            if (child != null) {
                                child.setBackgroundColor(Color.WHITE);
                            }
                        }
                        WorkflowAdapter adapter = (WorkflowAdapter) emails.getAdapter();
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                        mWorkflowPosition = position;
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
                        // Filters the recipient list as the text changes. Returning false on
                        // submit leaves the default handling in place.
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
     * Resolves the form's workflow settings in the background. It returns null if the check
     * throws.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {
        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            WorkflowWrapper workflowWrapper = null;
            try {
                workflowWrapper = WorkflowUtility.checkForWorkflowInfo((Form) params[0]);
            } catch (Exception e) {
                Utilities.logError("WorkflowTask", e.getMessage());
            }
            return workflowWrapper;
        }
    }

    /**
     * Builds one search value per key, in key order. A key with no field, or one that throws, adds
     * "" so later entries keep their positions. A field that exists but holds null, or a type not
     * handled below, adds nothing. For example, keys [a, b] holding "x " and 5 give ["x", "5"].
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
     * Clears the display targets of the lookup within one repeating section.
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
     * Clears the display targets of the lookup in the main form.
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
     * Remote lookups need connectivity. Offline, a toast is shown and the fields are left
     * unchanged.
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
     * Remote lookups only query when at least one search field's current value differs, ignoring
     * case, from the value last sent. Each changed value is recorded as the field's lookup value
     * and copied into the mapping, so calling again with the same input does nothing. For example,
     * "ABC" against a stored "abc" counts as unchanged and sends no query.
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
            try {
                HashMap<String, String> results = new RemoteLookupTask(lookupField, this).execute().get();
                if (results != null) {
                    // Result keys are field keys; a key with no matching field is ignored.
                    ArrayList<String> fields = new ArrayList<>(results.keySet());
                    for (String item : fields) {
                        Field field = mFields.get(item);
                        if (field != null) {
                            String fieldValue = results.get(item);
                            processLookupResult(lookupField, field, item, fieldValue, resetIfNoValues);
                        }
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + e.getMessage());
            }
        }
    }

    /**
     * Both search and display mappings are required; a lookup missing either does nothing.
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
                // When resetIfNoValues is true, this is a fill-only pass. An empty search or an
                // empty result leaves the display fields as they are, and processLookupResult
                // skips any field that already has a value. When it is false, no match clears the
                // display fields and a match overwrites them.
                if (!resetIfNoValues) {
                    resetLookupFields(updateFields);
                }
            } else {
                // Set as soon as the local query runs, whether or not it matches anything.
                lookupsExecuted = true;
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
     * Writes one lookup result into a field. List picker types get the string converted to a
     * DataSource, using the field's current value. Other types get the raw string. If the field
     * has a view, it is re-rendered and the non-lookup rules run. Last, if this field is itself a
     * search input of another lookup, those lookups run too, so results can cascade.
     */
    private void processLookupResult(LookupField lookupField, Field field, String fieldKey, String value, boolean resetIfNoValues) {
        if (field != null) {
            // Fill-only mode: a field the user has already filled is never overwritten.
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
     * In a repeating section each field key is the base key plus the section's appended text. List
     * pickers are cleared to null; every other type is cleared to "".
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
     * Clears the given fields the same way: list pickers to null, others to "". Any visible view
     * is re-rendered and its non-lookup rules run.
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
     * Same as the remote lookup, but each mapped key is resolved to this section's copy of the
     * field. Result keys come back as base keys, so the section suffix is appended before looking
     * up and updating the field.
     */
    private void executeRemoteLookupRepeatingSection(LookupField lookupField, Section section, boolean resetIfNoValues) {
        boolean valuesChanged = false;
        if (lookupField.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData searchFieldData : lookupField.getRemoteFieldMappings()) {
                String actualFieldKey = searchFieldData.getFieldKey();
                String fieldKeyWithAppendedText = getRepeatingSectionField(actualFieldKey, section);
                // A key that resolves blank for this section is skipped.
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
     * Repeating-section form of executeLookup, with the same offline rule.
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
}
