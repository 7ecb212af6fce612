package com.sydadex.fastfield;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

/**
 * Renders a form page by page and re-runs rule scripts, calculations and form rules as field
 * values change.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    /**
     * Maps field key to its rendered view on the current page.
     */
    private LinkedHashMap<String, View> mFormFields;
    private ScrollView mFormScrollView;

    private boolean creatingForm = false;
    private boolean lookupsExecuted;
    private int mPageIndex;
    private String mCalculationTemplate;
    private Boolean mEnableRules, mEnableCalcs;

    private LinkedHashMap<String, Field> mFields;
    /**
     * Maps a field key to the keys of fields whose rule script runs when it changes.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    /**
     * Maps a calc field key to the field keys its formula reads.
     */
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    /**
     * Maps a field key to the calc field keys that depend on it.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    /**
     * Maps a calc field key to the variable and form rule names re-run after it changes.
     */
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    private String script;
    private ArrayList<String> scripts;
    private ArrayList<String> keys;
    private ArrayList<Field> mTriggers;

    private RuleUtilities ruleUtility;
    private String debugRuleScript;
    private String debugCalcScript;

    private void performAllRules(String fieldKey) {
        try {
            debugRuleScript = "";
            if(!mEnableRules) {
                Utilities.logInfo("FormActivity", "performAllRules() : rules not enabled");
                return;
            }
            // Cleared while the rule scripts run, so a nested call during this pass returns at the
            // check above. It is set back on the early return below, and at the end even after a
            // caught exception.
            mEnableRules = false;

            // When lookups have run, every field key takes this path, even a key with no linked
            // rules. A null key means run every script.
            if(fieldKey != null && !mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted) {
                Utilities.logInfo("FormActivity", "performAllRules: " + fieldKey + " not linked to rules");
                mEnableRules = true;

                return;
            }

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

                // If building either JSON object failed, its placeholder is replaced by an empty
                // string.
                String fullScript =
                        script.replace("$CALC_DATA$", currentDataJson != null ? currentDataJson.toString() : "")
                                .replace("$CALC_NUMBERS$", calcNumbersJson != null ? calcNumbersJson.toString() : "");

                if(fieldKey == null) {
                    Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                    Log.i("FormActivity", "performAllRules scriptCount: " + scripts.size());
                    JavascriptBridge bridge = new JavascriptBridge();
                    bridge.setup(fullScript);

                    // Keep the script for the debug display
                    if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
                        this.debugRuleScript = fullScript;
                    }

                    // Here `script` is each entry of `scripts`, which shadows the template field
                    // used to build fullScript.
                    for(String script : scripts) {
                        Object result = bridge.execute(script);

                        // An Undefined result is logged and a null result is skipped; only other
                        // values reach performRuleAction as strings.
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
                    ArrayList<String> resultsScripts = mFieldsConnectedToRules.get(fieldKey);
                    if (resultsScripts != null)  {
                        Log.i("FormActivity", "performAllRules scriptCount: " + resultsScripts.size());
                        JavascriptBridge bridge = new JavascriptBridge();
                        bridge.setup(fullScript);

                        for (String script : resultsScripts) {
                            // The list holds keys of fields whose own script must run when
                            // fieldKey changes.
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

        mEnableRules = true;
        Utilities.logInfo("FormActivity", "performAllRulesEnd");
    }

    private void setupTriggers() {
        // Built once. It collects top-level fields with triggers plus those inside each repeating
        // copy of a repeatable section.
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
     * fieldKey is not consulted; every variable and form rule is re-run, and only while calcs are
     * enabled.
     */
    private void performFormRules(String fieldKey) {
        if (!mEnableCalcs) {
            return;
        }
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules();
    }

    private void performCalculations(String calcKey) {
        // Each top-level call starts a fresh history, so cycle detection covers one change at a
        // time.
        buildCalcVariables();
        performCalculationsNew(new ArrayList<String>(), calcKey);
    }

    private void performCalculationsNew(List<String> history, String fieldKey) {
        // History guards against cycles in the dependency chain: with A feeding B and B feeding A,
        // the second visit to A returns here instead of recursing forever.
        if (history.contains(fieldKey)) {
            return;
        }

        history.add(fieldKey);

        this.debugCalcScript = "";
        if (!mEnableCalcs) {
            Log.i("FormActivity", "performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: " + Encode.forJava(fieldKey));
            return;
        }

        // is this field connected to any calculation
        boolean isLinked = mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted;

        if (!isLinked && fieldKey != null) {
            Log.i("FormActivity", "performCalculations, ======RETURN======; fieldKey: " + Encode.forJava(fieldKey) + "; linked: " + isLinked);
            return; // no calc connected
        }

        // The calculation template is read from assets once and reused.
        if (Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        // A null key or executed lookups recompute every calculated field in form order. Each pass
        // runs a single time unless a formula names a calc that comes later in the list.
        if (fieldKey == null || lookupsExecuted) {
            ArrayList<Field> calculatedFieldsForm = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
            Log.i("FormActivity", "performCalculations, Total Calc Fields : "+ calculatedFieldsForm.size());
            JavascriptBridge bridge = new JavascriptBridge();

            boolean referencedLater = false;
            int i = 0;
            for (Field calcField : calculatedFieldsForm) {
                runFieldCalc(calcField, bridge);
                if(!referencedLater){
                    // Once a forward reference is found, no further checks are made.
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
            ArrayList<String> dependentCalcs = mFieldsConnectedToCalculations.get(fieldKey); // get all calcKeys connected to this calcKey
            if (dependentCalcs != null) {
                JavascriptBridge bridge = new JavascriptBridge();

                StringBuilder builder = new StringBuilder();
                for (String nextKey : dependentCalcs) {
                    builder.append(nextKey).append(", ");
                }
                Log.i("FormActivity", "Calcs using this field (" + Encode.forJava(fieldKey) + "): " + builder);

                // Depth-first: each dependent calc runs, then its own dependents run through the
                // recursive call, sharing one history.
                for (String nextKey : dependentCalcs) {
                    // loop through each key and run a calc for them
                    Field fieldToCalc = mFields.get(nextKey);
                    Log.i("FormActivity", "runFieldCalc : " + nextKey);
                    runFieldCalc(fieldToCalc, bridge);
                    Log.i("FormActivity", "Making recursive call for : " + nextKey);
                    performCalculationsNew(history, nextKey);
                }
                this.debugCalcScript += script;
            }
        }
    }


    private boolean referencedLater(String calculationFormula, int index, ArrayList<Field> calculatedFieldsForm) {

        int i = 0;
        boolean referencedLater = false;
        for(Field field : calculatedFieldsForm){
            // Only fields after position index count. Example: index 0 in [A, B, C] checks B and
            // C.
            if(i > index) {
                // Plain substring test, so key "F1" also matches a formula naming "F10"; a false
                // match only costs an extra pass.
                if (calculationFormula != null && calculationFormula.contains(field.getFieldKey())) {
                    referencedLater = true;
                    break;
                }
            }

            i++;
        }

        return referencedLater;
    }

    private void runFieldCalc(Field fieldToCalc, JavascriptBridge bridge) {
        long start_time=System.currentTimeMillis();
        Object result = null;
        String calcFormula = fieldToCalc.getCalculationFormula();

        if(Utilities.stringIsBlank(calcFormula)) {
            return; // no calc formula so nothing to calc
        }

        try {
            // The formula becomes a function body: "a + 1" becomes "return a + 1;". Any occurrence
            // of "return", even inside a name, skips the prefix.
            if (!calcFormula.contains("return")) {
                calcFormula = "return " + calcFormula;
            }

            if (!calcFormula.endsWith(";")) {
                calcFormula += ";";
            }

            String recalcFieldKey = fieldToCalc.getFieldKey();

            JSONObject calcNumberValues = new JSONObject();

            ArrayList<String> mCalculationKeyList = mCalculationsConnectedToFields.get(recalcFieldKey);
            for (String fieldKey : mCalculationKeyList) {
                Field field = mFields.get(fieldKey);

                // For list pickers, the number values of all selected entries are summed under the
                // field key. Example: entries 2 and 3.5 give 5.5 in $CALC_NUMBERS$.
                if (field != null
                        && (field.getFieldType().equalsIgnoreCase("ListPicker")
                        || field.getFieldType().equalsIgnoreCase("GlobalListPicker")
                        || field.getFieldType().equalsIgnoreCase("LookupListPicker"))) {
                    Object entry = field.getValue();

                    if (entry != null) {
                        try {
                            ArrayList<DataSource> settings = (ArrayList<DataSource>) entry;

                            for (DataSource dataSource : settings) {
                                if (dataSource.getNumberValue() != null && dataSource.getNumberValue() != Double.NaN) {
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

                if (field != null && field.getFieldType().equalsIgnoreCase("SubFormPicker")) {
                    calcFormula = calcFormula.replace("$" + fieldKey + "$",
                            String.format("value('%s')", fieldKey));
                }
                else if (field != null) {
                    // Replace the "#$key$" form before the plain "$key$" form; in the other order
                    // "#$F1$" would become "#value('F1')". Example: "#$F1$ + $F1$" becomes
                    // "valueNumber('F1') + value('F1')", or "valueNumber('F1') +
                    // valueAsNumber('F1')" for a numeric entry field.
                    calcFormula = calcFormula.replace("#$" + fieldKey + "$",
                            String.format("valueNumber('%s')",
                                    fieldKey));
                    calcFormula = field.getFieldType().equalsIgnoreCase("SingleLineEntryNumeric")
                            ? calcFormula.replace("$" + fieldKey + "$", String.format("valueAsNumber('%s')", fieldKey))
                            : calcFormula.replace("$" + fieldKey + "$", String.format("value('%s')", fieldKey));
                }
                else {
                    // An unknown key is still turned into a value() call so the formula keeps its
                    // shape; the miss is logged.
                    calcFormula = calcFormula.replace("$" + fieldKey + "$", String.format("value('%s')", fieldKey));
                    Utilities.logError("FormActivity:performCalculations", "Field Does Not Exist : " + fieldKey);
                }
            }

            // Only the fields this calc references are serialised into $CALC_DATA$.
            JSONObject formValues = GlobalState.getInstance().currentForm.fieldValuesToJson(mCalculationKeyList);

            String calcText = mCalculationTemplate.replace("$CALC_DATA$", formValues.toString())
                    .replace("$CALC_RULES$", calcFormula)
                    .replace("$CALC_NUMBERS$", calcNumberValues.toString());


            // Keep the script for the debug display
            if (Constants.DEV_MODE || GlobalState.getInstance().debug) {
                // For the debug view, copy the template up to the first "};" after executeRules()
                // and close it with "}". The same text also builds the executable script below.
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

            // These are regex patterns that match a literal backslash followed by t or r, so
            // escaped tab and return sequences are dropped; then each literal \" becomes a plain
            // quote.
            final String rules = calcText
                    .replaceAll("\\\\t", "")
                    .replaceAll("\\\\r", "")
                    .replace("\\\"", "\"");

            result = bridge.evaluateScript(rules, "executeRules");

            // Normalise the script result before storing it: Undefined becomes null, Boolean
            // becomes "true" or "false", and an array yields its first element. A number that is
            // NaN or Infinity (for example 1/0) becomes null, and any other type that fails the
            // Double cast also becomes null.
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

            // Stored even when null, so a failed or empty result clears the previous value.
            fieldToCalc.setValue(result);
            View fieldObject = mFormFields.get(fieldToCalc.getFieldKey());

            if (fieldObject != null) {
                ((FieldRefreshListener) fieldObject).render(fieldToCalc);
            }

            // Form rules tied to this calc are reset once, then each name runs its variable before
            // its rule.
            if (fieldToCalc.isUsedInFormRule()) {
                // go through rules
                ArrayList<String> rules2 = mFormRulesConnectedToFields.get(fieldToCalc.getFieldKey());
                if (rules2 != null) {
                    ruleUtility.resetAllFormRules();
                    for(String variableName : rules2) {
                        ruleUtility.runVariableByName(variableName);
                        ruleUtility.runFormRuleByName(variableName);
                    }
                }
            }

            // Filter fields that depend on this calc are redrawn with its filtered value. Their
            // views must implement FieldRefreshFilterListener.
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

                        mPageIndex = item.pageIndex;
                        // creatingForm is true only while renderForm() runs.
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
                    // Looked up after any re-render, so this is the view now on screen.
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
                }

                // Dismiss the dialog
                dialog.dismiss();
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

    private void showValidationErrors(final ArrayList<ValidationItem> index) {
        ValidationItemAdapter adapter = new ValidationItemAdapter(this, android.R.layout.select_dialog_item, index);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<font color='#FF7F27'>Validation Errors</font>"));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ValidationItem item = index.get(which);

                Utilities.logInfo("showValidationErrors", "field clicked: " + item.fieldKey);
                // Only "field" items navigate and dismiss; tapping any other item type leaves the
                // dialog open.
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

    private void showScriptDebug(final String script, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
        builder.setTitle(title + " Script");
        builder.setMessage("No Data Available");
        // A script that is the text "null" shows "No Data Available".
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
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", script);
                clipboard.setPrimaryClip(clip);
            }
        });
        builder.setNeutralButton("Email-Script", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + " Script");
                sendIntent.putExtra(Intent.EXTRA_TEXT, script);
                // The later setType wins, so the intent goes out as text/plain.
                sendIntent.setType("text/plain");

                startActivity(Intent.createChooser(sendIntent, "Send Email"));
            }
        });

        if(!isFinishing()) {
            builder.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are compared with the global visible rect, both relative to the
                // screen rather than to the view.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }
}
