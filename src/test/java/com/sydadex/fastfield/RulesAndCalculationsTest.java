/*
 * Tests how a form's rules react to values, in two ways. Some tests open a JSON form definition in
 * a real FormActivity under Robolectric and type into its field views. Others build only the Form
 * model and run variables and form rules through RuleUtilities, in the order
 * FormActivity.performFormRules uses. ORDER_FORM links one entered quantity to a rule script, two
 * chained calculated labels, a variable with condition blocks, a form rule and a field trigger, so
 * one typed value checks all of them together. Both open() and form() leave the form in the
 * GlobalState singleton, which the activity and the rule code read, so setUp seeds the user
 * identity there before each test.
 */
package com.sydadex.fastfield;

import static com.sydadex.fastfield.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Rule scripts (rules.js), calculations (calculation.js), form rules, variables and triggers. */
@RunWith(RobolectricTestRunner.class)
public class RulesAndCalculationsTest {

    /**
     * With qty at 5, total is 5 * 2.50 = 12.50 and each is total / qty. The rule script shows
     * "reason" and makes it required only when qty > 10. The field trigger adds the BULK alert
     * only when qty equals 12. The form rule big_order shows big_note when qty > 10 and hides it
     * otherwise. The variable grade starts as Pending. The test expects Routine at qty 5, even
     * though the "always" block would also match, so the first matching block decides.
     */
    private static final String ORDER_FORM = """
        {"formId": 501, "formName": "Order", "page": [{"pageName": "Order", "section": [{"sectionKey": "order", "field": [
          {"fieldKey": "qty", "fieldName": "Quantity", "fieldType": "SingleLineEntryNumeric", "enabled": true,
           "ruleScript": "if ($qty$ > 10) { action('reason', 'show'); action('reason', 'required'); } else { action('reason', 'hide'); action('reason', 'notrequired'); }",
           "fieldRules": [{"condition": "equals", "values": ["12"], "action": "addalert", "targetKeys": [],
                           "actionAlerts": [{"code": "BULK", "description": "Bulk order", "alertType": "warning"}]}]},
          {"fieldKey": "price", "fieldName": "Price", "fieldType": "SingleLineEntryNumeric", "decimalPositions": 2, "value": "2.50", "enabled": true},
          {"fieldKey": "total", "fieldName": "Total", "fieldType": "ComputedLabel", "calculationFormula": "$qty$ * $price$", "decimalPositions": 2, "enabled": true},
          {"fieldKey": "each", "fieldName": "Each", "fieldType": "ComputedLabel", "calculationFormula": "$total$ / $qty$", "decimalPositions": 2, "enabled": true},
          {"fieldKey": "reason", "fieldName": "Why so many?", "fieldType": "MultiLineEntry", "hidden": true, "enabled": true},
          {"fieldKey": "big_note", "fieldName": "Bulk orders ship later.", "fieldType": "TextLabel", "hidden": true, "enabled": true},
          {"fieldKey": "grade_view", "fieldName": "Grade", "fieldType": "Variable", "defaultValue": "grade", "enabled": true}]}]}],
         "rules": [{"name": "big_order", "conditionBlocks": [{"matchType": "all",
           "conditions": [{"key": "qty", "keyType": "field", "evalType": "gt", "values": ["10"]}],
           "actions": [{"action": "showelsehide", "targetKeys": ["big_note"]}]}]}],
         "variables": [{"name": "grade", "dataType": "alphanumeric",
           "initialFunction": {"functionType": "SetValue", "parameters": [{"type": "constant", "value": "Pending"}]},
           "conditionBlocks": [
             {"matchType": "all", "conditions": [{"key": "qty", "keyType": "field", "evalType": "le", "values": ["10"]}],
              "conditionFunction": {"functionType": "SetValue", "parameters": [{"type": "constant", "value": "Routine"}]}},
             {"matchType": "always", "conditions": [],
              "conditionFunction": {"functionType": "SetValue", "parameters": [{"type": "constant", "value": "Major"}]}}]}]}
        """;

    /**
     * The shared singleton that FormActivity, the rule code and submission all read; tests assert
     * on gs.currentForm rather than on a local copy.
     */
    private GlobalState gs;

    @Before
    public void setUp() {
        gs = GlobalState.getInstance();
        // The user and account ids and the user name are copied into form instances and
        // submissions; the last test changes currentUserName and depends on this value.
        gs.currentUserId = 34;
        gs.currentAccountId = 12;
        gs.currentUserName = "jane@acme.test";
        // Without a session FormActivity.onResume logs out unless the user works offline.
        gs.workOffline = true;
    }

    /** Starts the form as LibraryDetailFragment does: a new instance in GlobalState, then FormActivity. */
    private FormActivity open(String json) throws Exception {
        // startFormInstance puts the new instance in GlobalState, where FormActivity reads it;
        // setup() then runs create, start and resume, so the form is laid out before any typing.
        new LibraryUtils(RuntimeEnvironment.getApplication()).startFormInstance(new Form(new JSONObject(json)));
        return Robolectric.buildActivity(FormActivity.class).setup().get();
    }

    /**
     * Only direct children of formLayout are checked, in layout order, so index 0 of a type is the
     * first field of that type in the JSON; views nested deeper are not found.
     */
    private static <T extends View> List<T> views(FormActivity activity, Class<T> type) {
        LinearLayout layout = activity.findViewById(R.id.formLayout);
        List<T> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                found.add(type.cast(layout.getChildAt(i)));
            }
        }
        return found;
    }

    private static String computed(FormActivity activity, int index) {
        // Returns the label's shown text, already formatted to decimalPositions; in ORDER_FORM
        // index 0 is total and index 1 is each.
        return ((TextView) views(activity, ComputedLabel.class).get(index).findViewById(R.id.value)).getText().toString();
    }

    /**
     * No activity is created; setting currentForm lets code that reads GlobalState see this model.
     */
    private static Form form(String json) throws Exception {
        Form form = new Form(new JSONObject(json));
        GlobalState.getInstance().currentForm = form;
        return form;
    }

    /** Runs variables and form rules on the model as FormActivity.performFormRules does (no views). */
    private static void runFormRules(Form form) {
        // The empty maps and list take the place of the view collections FormActivity passes, so
        // only model values and hidden flags change. The order matters: rules are reset first,
        // then variables run before form rules, so a condition such as vgt compares against a
        // variable that has already been computed.
        RuleUtilities rules = new RuleUtilities(new LinkedHashMap<>(), form.getFieldMap(), form.getSectionMap(), new ArrayList<>(),
                form.formRulesConnectedToRules(form.fieldsConnectedToFormRules()), form.getRules(), form.getVariables(),
                form.variablesConnectedToFields(), new LinkedHashMap<>());
        rules.resetAllFormRules();
        rules.runAllVariables();
        rules.runAllFormRules();
    }

    /**
     * Builds one rule with a single condition block that has one action and one target. The
     * conditions text is inserted as it is, so it may hold several cond() results joined by
     * commas.
     */
    private static String rule(String name, String match, String conditions, String action, String target) {
        return "{\"name\": \"" + name + "\", \"conditionBlocks\": [{\"matchType\": \"" + match + "\", \"conditions\": [" + conditions
                + "], \"actions\": [{\"action\": \"" + action + "\", \"targetKeys\": [\"" + target + "\"]}]}]}";
    }

    /**
     * keyType is always "field". The values text goes between the brackets unchanged, so callers
     * quote it themselves, e.g. "\"3\"" or "\"red\", \"green\"".
     */
    private static String cond(String key, String evalType, String values) {
        return "{\"key\": \"" + key + "\", \"keyType\": \"field\", \"evalType\": \"" + evalType + "\", \"values\": [" + values + "]}";
    }

    @Test
    public void enteredQuantityDrivesRuleScriptCalculationVariableFormRuleAndTrigger() throws Exception {
        FormActivity activity = open(ORDER_FORM);
        Form form = gs.currentForm;
        SingleLineEntryNumeric qty = views(activity, SingleLineEntryNumeric.class).get(0);
        MultiLineEntry reason = views(activity, MultiLineEntry.class).get(0);
        TextLabel bigNote = views(activity, TextLabel.class).get(0);
        // The Variable view is found by its shown name "Grade", and its description TextView holds
        // the computed value.
        TextView grade = null;
        for (Variable v : views(activity, Variable.class)) {
            if ("Grade".contentEquals(((TextView) v.findViewById(R.id.name)).getText())) {
                grade = v.findViewById(R.id.description);
            }
        }

        // 5 * 2.50 = 12.50. At 5 the script's else branch hides reason, the first variable block
        // (qty <= 10) gives Routine, and big_order is false, so big_note stays hidden.
        type(qty, "5");
        assertEquals("12.50", computed(activity, 0));
        assertEquals(View.GONE, reason.getVisibility());
        assertEquals("Routine", grade.getText().toString());
        assertEquals(View.GONE, bigNote.getVisibility());

        // 12 * 2.50 = 30.00 is shown, and the model keeps the unformatted Double 30.0. At 12 the
        // script shows reason and makes it required, grade falls through to the "always" block and
        // becomes Major, and the rule's value is stored as a field named after the rule.
        type(qty, "12");
        assertEquals("30.00", computed(activity, 0));
        assertEquals(30.0, (Double) form.getField("total").getValue(), 0.001);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertTrue(form.getField("reason").getRequired());
        assertEquals("Major", grade.getText().toString());
        assertEquals(Boolean.TRUE, form.getField("big_order").getValue());
        assertEquals(View.VISIBLE, bigNote.getVisibility());
        // The submission includes the alerts list, which the qty equals 12 trigger filled with
        // BULK.
        JSONObject submission = form.formValuesToJSONObject(form, activity);
        assertEquals("BULK", submission.getJSONArray("alerts").getJSONObject(0).getString("code"));
    }

    @Test
    public void triggerOnTypedTextFieldShowsItsTargetAsTheUserTypes() throws Exception {
        // The trigger shows gate_note only when site equals "Depot"; gate_note starts hidden.
        FormActivity activity = open("""
            {"formId": 502, "formName": "Visit", "page": [{"pageName": "Visit", "section": [{"sectionKey": "visit", "field": [
              {"fieldKey": "site", "fieldName": "Site", "fieldType": "SingleLineEntryAlpha", "enabled": true,
               "fieldRules": [{"condition": "equals", "values": ["Depot"], "action": "show", "targetKeys": ["gate_note"]}]},
              {"fieldKey": "gate_note", "fieldName": "Sign in at the gate.", "fieldType": "TextLabel", "hidden": true, "enabled": true}]}]}]}
            """);
        // Typing into the field itself must fire the trigger, with no separate save or focus
        // change.
        type(views(activity, SingleLineEntryAlpha.class).get(0), "Depot");
        assertEquals(View.VISIBLE, views(activity, TextLabel.class).get(0).getVisibility());
    }

    @Test
    public void blankQuantityCountsAsZeroAndDivisionByItGivesNoValue() throws Exception {
        FormActivity activity = open(ORDER_FORM);
        SingleLineEntryNumeric qty = views(activity, SingleLineEntryNumeric.class).get(0);
        // 4 * 2.50 = 10.00, and 10.00 / 4 = 2.50.
        type(qty, "4");
        assertEquals("10.00", computed(activity, 0));
        assertEquals("2.50", computed(activity, 1));

        // Clearing the field stores null rather than zero, yet the formula treats the blank as 0,
        // so 0 * 2.50 shows 0.00.
        type(qty, "");
        assertNull(gs.currentForm.getField("qty").getValue());
        assertEquals("0.00", computed(activity, 0));
        // 0 / 0 is NaN, which FormActivity stores as no value.
        assertNull(gs.currentForm.getField("each").getValue());
        assertEquals("", computed(activity, 1));
    }

    @Test
    public void brokenRuleScriptLeavesCalculationsRunningAndShowsInDebugView() throws Exception {
        // The debug flag makes the btnDebug button usable for the check below.
        gs.debug = true;
        // The broken comparison is a syntax error in the rule script, while the calculation
        // formulas stay valid.
        FormActivity activity = open(ORDER_FORM.replace("if ($qty$ > 10) {", "if ($qty$ > ) {"));
        // The total still becomes 30.00, but reason stays hidden because the script's show action
        // never ran.
        type(views(activity, SingleLineEntryNumeric.class).get(0), "12");
        assertEquals("30.00", computed(activity, 0));
        assertEquals(View.GONE, views(activity, MultiLineEntry.class).get(0).getVisibility());

        activity.findViewById(R.id.btnDebug).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the script dialog, opened by the neutral button, show before it is read.
        ShadowLooper.idleMainLooper();
        Dialog script = ShadowDialog.getLatestDialog();
        String shown = ((TextView) script.findViewById(android.R.id.message)).getText().toString();
        // The shown script has $qty$ already rewritten to valueAsNumber('qty').
        assertTrue(shown, shown.contains("if (valueAsNumber('qty') > ) {"));
    }

    @Test
    public void matchAllNeedsEveryConditionMatchAnyOne() throws Exception {
        // qty 5 > 3 is true, while "North Yard" eq "South Yard" is false. So "all" gives false and
        // hides t_all through showelsehide, and "any" gives true and shows t_any.
        String both = cond("qty", "gt", "\"3\"") + ", " + cond("site", "eq", "\"South Yard\"");
        Form form = form("{\"page\": [{\"section\": [{\"sectionKey\": \"s\", \"field\": ["
                + "{\"fieldKey\": \"qty\", \"fieldType\": \"SingleLineEntryNumeric\", \"value\": \"5\"},"
                + "{\"fieldKey\": \"site\", \"fieldType\": \"SingleLineEntryAlpha\", \"value\": \"North Yard\"},"
                + "{\"fieldKey\": \"t_all\", \"fieldType\": \"TextLabel\", \"hidden\": true},"
                + "{\"fieldKey\": \"t_any\", \"fieldType\": \"TextLabel\", \"hidden\": true}]}]}],"
                + "\"rules\": [" + rule("r_all", "all", both, "showelsehide", "t_all") + ", "
                + rule("r_any", "any", both, "showelsehide", "t_any") + "]}");
        runFormRules(form);
        assertEquals(Boolean.FALSE, form.getField("r_all").getValue());
        assertTrue(form.getField("t_all").getHidden());
        assertEquals(Boolean.TRUE, form.getField("r_any").getValue());
        assertFalse(form.getField("t_any").getHidden());
    }

    @Test
    public void evalTypes() throws Exception {
        // The form's values are qty 5, site "North Yard", a blank note and colors [red, blue]. The
        // limit variable is 3, and old_site is hidden. For example, "one" with green and blue
        // matches on blue; "all" fails because green is not chosen; "vgt" checks 5 > limit 3. The
        // "in" case finds "yard" inside "North Yard", whose capital Y does not stop the match.
        String[][] cases = {
                // rule, condition, expected
                {"eq_trims_and_ignores_case", cond("site", "eq", "\" north YARD \""), "true"},
                {"in_is_substring", cond("site", "in", "\"yard\""), "true"},
                {"notnull_0_wants_blank", cond("note", "notnull", "\"0\""), "true"},
                {"all_needs_each_value", cond("colors", "all", "\"red\", \"green\""), "false"},
                {"one_needs_any_value", cond("colors", "one", "\"green\", \"blue\""), "true"},
                {"none_rejects_any_value", cond("colors", "none", "\"blue\""), "false"},
                {"vgt_against_variable", cond("qty", "vgt", "\"limit\""), "true"},
                {"hidden_field_never_matches", cond("old_site", "eq", "\"North Yard\""), "false"},
        };
        StringBuilder rules = new StringBuilder();
        for (String[] c : cases) {
            // Every rule targets site with "show"; only each rule's own true or false value is
            // checked.
            rules.append(rules.length() > 0 ? ", " : "").append(rule(c[0], "all", c[1], "show", "site"));
        }
        Form form = form("{\"page\": [{\"section\": [{\"sectionKey\": \"s\", \"field\": ["
                + "{\"fieldKey\": \"qty\", \"fieldType\": \"SingleLineEntryNumeric\", \"value\": \"5\"},"
                + "{\"fieldKey\": \"site\", \"fieldType\": \"SingleLineEntryAlpha\", \"value\": \"North Yard\"},"
                + "{\"fieldKey\": \"old_site\", \"fieldType\": \"SingleLineEntryAlpha\", \"value\": \"North Yard\", \"hidden\": true},"
                + "{\"fieldKey\": \"note\", \"fieldType\": \"SingleLineEntryAlpha\"},"
                + "{\"fieldKey\": \"colors\", \"fieldType\": \"ListPicker\", \"allowMultiSelect\": true, \"value\": [\"red\", \"blue\"],"
                + " \"dataSource\": [{\"name\": \"Red\", \"value\": \"red\"}, {\"name\": \"Green\", \"value\": \"green\"}, {\"name\": \"Blue\", \"value\": \"blue\"}]}]}]}],"
                + "\"variables\": [{\"name\": \"limit\", \"dataType\": \"numeric\", \"initialFunction\": {\"functionType\": \"SetValue\","
                + " \"parameters\": [{\"type\": \"constant\", \"value\": \"3\"}]}}],"
                + "\"rules\": [" + rules + "]}");
        runFormRules(form);
        for (String[] c : cases) {
            // Each rule's result is stored as a field keyed by the rule's name, so a rule named
            // like a field key would collide.
            assertEquals(c[0], Boolean.valueOf(c[2]), form.getField(c[0]).getValue());
        }
    }

    @Test
    public void addDaysToConstantDateCanBeReadByDayFunction() throws Exception {
        // due is built from a constant date plus 3 days. due_day reads it through a "field"
        // parameter that names a variable, and its day of month is 5 + 3 = 8.
        Form form = form("{\"page\": [{\"section\": [{\"sectionKey\": \"s\", \"field\": ["
                + "{\"fieldKey\": \"note\", \"fieldType\": \"SingleLineEntryAlpha\"}]}]}],"
                + "\"variables\": ["
                + "{\"name\": \"due\", \"dataType\": \"date\", \"initialFunction\": {\"functionType\": \"AddDaysToDate\","
                + " \"parameters\": [{\"type\": \"constant\", \"value\": \"2024-01-05\"}, {\"type\": \"constant\", \"value\": \"3\"}]}},"
                + "{\"name\": \"due_day\", \"dataType\": \"numeric\", \"initialFunction\": {\"functionType\": \"Day\","
                + " \"parameters\": [{\"type\": \"field\", \"value\": \"due\"}]}}]}");
        // Variables run in JSON order here, so due is set before due_day reads it.
        runFormRules(form);
        assertEquals(8.0, form.getField("due_day").getValue());
    }

    @Test
    public void concatenatedThreeStateAnswersGiveTheirScores() throws Exception {
        // Each ThreeState value maps to a score: 1 gives yesScore Y, 0 gives noScore N and -1
        // gives naScore X. Joined in parameter order, this gives "YNX".
        String scores = "\"yesScore\": \"Y\", \"noScore\": \"N\", \"naScore\": \"X\"";
        Form form = form("{\"page\": [{\"section\": [{\"sectionKey\": \"s\", \"field\": ["
                + "{\"fieldKey\": \"yes\", \"fieldType\": \"ThreeState\", \"value\": 1},"
                + "{\"fieldKey\": \"no\", \"fieldType\": \"ThreeState\", \"value\": 0},"
                + "{\"fieldKey\": \"na\", \"fieldType\": \"ThreeState\", \"value\": -1}]}]}],"
                + "\"variables\": [{\"name\": \"answers\", \"dataType\": \"alphanumeric\", \"initialFunction\": {\"functionType\": \"ConcatenateFields\","
                + " \"parameters\": [{\"type\": \"field\", \"value\": \"yes\", " + scores + "}, {\"type\": \"field\", \"value\": \"no\", " + scores + "},"
                + " {\"type\": \"field\", \"value\": \"na\", " + scores + "}]}}]}");
        runFormRules(form);
        assertEquals("YNX", form.getField("answers").getValue());
    }

    @Test
    public void submissionCarriesCurrentUserNameWhenFormHasNone() throws Exception {
        // Blanking the name while the form is built, then restoring it, checks that submission
        // reads the current user name when it is made, not a value saved with the form.
        gs.currentUserName = "";
        Form form = form("{\"formId\": 501, \"formName\": \"Order\", \"page\": [{\"section\": [{\"sectionKey\": \"s\", \"field\": ["
                + "{\"fieldKey\": \"note\", \"fieldType\": \"SingleLineEntryAlpha\", \"value\": \"x\"}]}]}]}");
        gs.currentUserName = "jane@acme.test";
        // A null activity is passed, so the JSON is built from the model alone.
        JSONObject sent = form.formValuesToJSONObject(form, null);
        assertEquals("jane@acme.test", sent.optString("userName"));
    }
}
