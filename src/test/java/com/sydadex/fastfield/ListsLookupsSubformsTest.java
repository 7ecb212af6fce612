/*
 * Tests form fields that draw on lists, lookups and sub-forms: list pickers and their filter
 * screen, an inline colour grid, cascading global lists, remote and local lookups that fill other
 * fields, and single and multi-row sub-forms. A child screen is opened by taking the intent the
 * form started for a result and building that activity by hand. It is closed by finishing it and
 * handing its result code and data back to the starter. The request field holds the most recent
 * intent taken by opened, and closed uses it. Tests publish form definitions to the server, work
 * the fields through their views, and check field values, the on-screen text, or the JSON result
 * the server received.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SubFormPicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** List pickers, lookups that fill fields, sub-forms (forms 101 and 102 of the stand-in). */
public class ListsLookupsSubformsTest extends AppTest {

    /** A tone list whose colour list (global list "colors", filter column warm/cool/neutral) cascades from it. */
    private static final String PAINT_JOB = """
        {"formName": "Paint Job", "page": [{"pageName": "Paint", "section": [{"sectionKey": "paint", "field": [
          {"fieldKey": "tone", "fieldName": "Tone", "fieldType": "ListPicker", "enabled": true, "dataSource": [
            {"name": "Warm", "value": "warm"}, {"name": "Cool", "value": "cool"}]},
          {"fieldKey": "colour", "fieldName": "Colours", "fieldType": "GlobalListPicker", "listId": "colors",
           "fieldFilterKey": "tone", "allowMultiSelect": true, "enabled": true}]}]}]}
        """;

    /**
     * This form's one field is a multi-row sub-form with a required item name and a numeric
     * quantity; the multi-row test publishes it as form 102.
     */
    private static final String EQUIPMENT_LOG = """
        {"formName": "Equipment Log", "page": [{"pageName": "Kit", "section": [{"sectionKey": "kit", "field": [
          {"fieldKey": "items", "fieldName": "Items", "fieldType": "SubFormPicker", "allowMulti": true, "enabled": true,
           "subForm": {"formId": 106, "isSubForm": true, "formName": "Item", "fieldKey": "items", "fieldName": "Items",
             "section": [{"sectionKey": "it", "field": [
               {"fieldKey": "item_name", "fieldName": "Item", "fieldType": "SingleLineEntryAlpha", "required": true, "enabled": true},
               {"fieldKey": "item_qty", "fieldName": "Quantity", "fieldType": "SingleLineEntryNumeric", "enabled": true}]}]}}]}]}]}
        """;

    /**
     * Set by opened and passed by closed to receiveResult; each opened call replaces it.
     */
    private ShadowActivity.IntentForResult request;

    /** Creates the screen that {@code from} started for a result. */
    private <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // Idling first lets the click's posted work start the activity before the for-result queue
        // is read.
        ShadowLooper.idleMainLooper();
        // The intent is removed from the queue, so each request is consumed once.
        request = shadowOf(from).getNextStartedActivityForResult();
        // The test fails at once when the tap opened a different screen.
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume so its views can be
        // used.
        return Robolectric.buildActivity(type, request.intent).setup();
    }

    /** Leaves the screen opened last (it pauses, then its starter gets the result, as on a device). */
    private void closed(Activity to, ActivityController<?> child) {
        // A screen that already finished itself, for example on Back, is not finished again.
        if (!child.get().isFinishing()) {
            child.get().finish();
        }
        child.pause().stop().destroy();
        // The child's result code and data reach the starter's result handling through
        // receiveResult, keyed by the request intent.
        shadowOf(to).receiveResult(request.intent, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        // Idling runs whatever the result handling posted.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog opened by posted work exist. The cast fails if the latest
        // dialog is not an AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // The AppCompat title id is used because the dialogs are AppCompat AlertDialogs.
        return text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    private static <T extends View> T field(Activity activity, Class<T> type, int index) {
        // Only direct children of R.id.formLayout are searched.
        LinearLayout layout = activity.findViewById(R.id.formLayout);
        List<T> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                found.add(type.cast(layout.getChildAt(i)));
            }
        }
        // The index counts only fields of the given class, in layout order; asking past the last
        // one throws IndexOutOfBoundsException.
        return found.get(index);
    }

    private static String text(View field, int id) {
        return ((TextView) field.findViewById(id)).getText().toString();
    }

    private String value(String fieldKey) {
        Object value = gs.currentForm.getField(fieldKey).getValue();
        // A null value stays null instead of becoming the text "null", so tests can tell an unset
        // field from an empty one.
        return value == null ? null : String.valueOf(value);
    }

    /** Opens a list picker's screen and returns its rows once the search text has filtered them. */
    private ActivityController<ListPickerFilterActivity> openList(FormActivity form, View picker, String search) {
        picker.findViewById(R.id.listPicker).performClick();
        ActivityController<ListPickerFilterActivity> list = opened(form, ListPickerFilterActivity.class);
        ((EditText) list.get().findViewById(R.id.inputSearch)).setText(search);
        // Idling applies the search filter before the rows are read.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static List<String> names(ActivityController<ListPickerFilterActivity> list) {
        ListView rows = list.get().findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row item is a DataSource, and its display name is collected.
            names.add(((DataSource) rows.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void tapRow(ActivityController<ListPickerFilterActivity> list, int row) {
        ListView rows = list.get().findViewById(R.id.list_view);
        // The view at that child index is passed together with the position.
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    /** Types a shelf code by hand into the barcode field (its manual entry dialog). */
    private static void typeBarcode(FormActivity form, String code) {
        // Tapping the value opens the manual entry dialog; the code is typed into it and confirmed
        // with the positive button.
        field(form, BarCodeReader.class, 0).findViewById(R.id.barcodeValue).performClick();
        ((EditText) dialog().findViewById(R.id.manualEntryValue)).setText(code);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    // ------------------------------------------------------------------ pick from lists

    @Test
    public void partsOrderPicksLookupPartByNameSearchAndInlineColourThenSubmits() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, "Parts Order").get();
        ListPicker part = field(form, ListPicker.class, 0);
        // The search "GAUGE" matches "Pressure gauge", so filtering ignores case.
        ActivityController<ListPickerFilterActivity> list = openList(form, part, "GAUGE");
        assertEquals(List.of("Pressure gauge"), names(list));
        tapRow(list, 0);
        closed(form, list);
        assertEquals("Pressure gauge", text(part, R.id.listValue));

        GridView colours = field(form, ListPickerInline.class, 0).findViewById(R.id.gridListPicker);
        // This taps the third cell of the inline colour grid.
        colours.performItemClick(colours.getChildAt(2), 2, 2);

        submit(form);
        waitUntil(() -> !server.resultIds().isEmpty());
        JSONObject result = new JSONObject(server.result(server.resultIds().get(0)));
        // List picks are submitted as JSON arrays of values, while the lookup-filled description
        // is plain text.
        assertEquals("[\"P-300\"]", result.getJSONArray("part_code").toString());
        assertEquals("[\"blue\"]", result.getJSONArray("part_color").toString());
        assertEquals("Pressure gauge", result.getString("part_desc"));
        assertEquals("P-300", result.getString("displayReferenceValue"));
    }

    @Test
    public void cascadedListOffersOnlyRowsOfTheParentChoiceAndIsClearedWhenTheParentChanges() {
        server.publishForm(102, PAINT_JOB);
        FormActivity form = startForm(logInAsJane(), 2, "Paint Job").get();
        ActivityController<ListPickerFilterActivity> tones = openList(form, field(form, ListPicker.class, 0), "");
        // Row 1 of the tone list is Cool, so the cascaded colour list offers only cool rows.
        tapRow(tones, 1);
        closed(form, tones);

        ActivityController<ListPickerFilterActivity> colours = openList(form, field(form, ListPicker.class, 1), "");
        assertEquals(List.of("Blue", "Green"), names(colours));
        tapRow(colours, 0);
        tapRow(colours, 1);
        // Multi-select stays open after taps, and the home item closes it.
        colours.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        closed(form, colours);
        // With two picks the field shows their count.
        assertEquals("2", text(field(form, ListPicker.class, 1), R.id.listValue));

        tones = openList(form, field(form, ListPicker.class, 0), "");
        // Choosing Warm clears the colour value and refilters the colour list.
        tapRow(tones, 0);
        closed(form, tones);
        assertNull(value("colour"));
        colours = openList(form, field(form, ListPicker.class, 1), "");
        assertEquals(List.of("Red", "Orange"), names(colours));
    }

    @Test
    public void emptyGlobalListAlertsOfflineAndReloadsFromTheServerOnLoad() {
        // An empty list body leaves the global list "colors" with no rows.
        server.updateList("colors", "");
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        View paint = field(form, ListPicker.class, 1);
        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network, the picker shows an alert instead of opening.
        shadowOf(cm).setActiveNetworkInfo(null);
        paint.findViewById(R.id.listPicker).performClick();
        assertEquals("No Data for List", title(dialog()));
        button(DialogInterface.BUTTON_POSITIVE);

        // The saved network info is restored, and the server gets two CSV rows.
        shadowOf(cm).setActiveNetworkInfo(online);
        server.updateList("colors", "Teal,teal,cool,6\nSand,sand,warm,7\n");
        paint.findViewById(R.id.listPicker).performClick();
        // Online, a different alert offers to load the list; its positive button starts that load.
        assertEquals("No Data for Global List", title(dialog()));
        button(DialogInterface.BUTTON_POSITIVE);
        // LOAD runs in the background; the list opens once the task has finished.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null
                && ListPickerFilterActivity.class.getName().equals(shadowOf(form).peekNextStartedActivity().getComponent().getClassName()));
        ActivityController<ListPickerFilterActivity> list = opened(form, ListPickerFilterActivity.class);
        assertEquals(List.of("Teal", "Sand"), names(list));
    }

    // ------------------------------------------------------------------ lookups

    @Test
    public void shelfCodeTypedByHandFillsStockFieldsFromTheRemoteLookup() {
        FormActivity form = startForm(logInAsJane(), 2, "Parts Order").get();
        // The code is typed in lower case, yet the price is filled, so the lookup matches
        // regardless of case.
        typeBarcode(form, "p-300");
        waitUntil(() -> value("stock_price") != null); // the remote lookup answers in the background
        // The stand-in's lookup service answers 401 unless the Basic credentials from RemoteLookupAuth came along.
        assertEquals("38.00", value("stock_price"));
        assertEquals("Pressure gauge", value("stock_desc"));
        // The lookup also writes into the third numeric field on screen, which must show the same
        // price.
        assertEquals("38.00", text(field(form, SingleLineEntryNumeric.class, 2), R.id.entry));
    }

    @Test
    public void clearingTheChosenPartEmptiesTheFieldsItsLocalLookupFilled() {
        FormActivity form = startForm(logInAsJane(), 2, "Parts Order").get();
        ListPicker part = field(form, ListPicker.class, 0);
        ActivityController<ListPickerFilterActivity> list = openList(form, part, "bolt");
        tapRow(list, 0);
        closed(form, list);
        assertEquals("Hex bolt M8", value("part_desc"));
        assertEquals("0.35", value("part_price"));

        list = openList(form, part, "");
        // The picker's clear action empties the fields the local lookup filled, leaving empty
        // strings rather than null.
        shadowOf(list.get()).clickMenuItem(R.id.action_clear);
        closed(form, list);
        assertEquals("", value("part_desc"));
        assertEquals("", value("part_price"));
        assertEquals("", text(field(form, SingleLineEntryAlpha.class, 0), R.id.entry));
    }

    @Test
    public void remoteLookupFillsNothingForUnknownCodeExpiredSessionOrNoNetwork() {
        FormActivity form = startForm(logInAsJane(), 2, "Parts Order").get();
        typeBarcode(form, "P-999");
        // awaitBackgroundTasks makes sure the lookup has finished before the unset price is
        // checked.
        awaitBackgroundTasks();
        assertNull(value("stock_price"));

        // With an expired session, a known code fills nothing either.
        server.expireSessions(JANE);
        typeBarcode(form, "P-200");
        awaitBackgroundTasks();
        assertNull(value("stock_price"));

        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        typeBarcode(form, "P-400");
        // Offline, no request is made and a toast gives the reason.
        assertEquals("Cannot retrieve Remote Lookup Warehouse stock when offline or have no connectivity.", ShadowToast.getTextOfLatestToast());
        assertNull(value("stock_price"));
    }

    // ------------------------------------------------------------------ sub-forms

    /** Fills the open sub-form item and leaves it with Back. */
    private void fillItem(Activity parent, ActivityController<SubFormActivity> item, String name, String qty) {
        // A null name leaves the item name unchanged, which is used when editing a copied row.
        if (name != null) {
            type(field(item.get(), SingleLineEntryAlpha.class, 0), name);
        }
        type(field(item.get(), SingleLineEntryNumeric.class, 0), qty);
        // Back runs the sub-form's close handling, after which closed hands its result to the rows
        // screen.
        item.get().onBackPressed();
        closed(parent, item);
    }

    private static void longPressRow(ListView rows, int row, int choice) {
        // The long-press listener is called directly. The choice index picks the action in the
        // dialog, and the positive button confirms it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(row), row, row);
        dialog().getListView().performItemClick(null, choice, choice);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void multiRowSubFormAddsCopiesAndDeletesRowsThenSubmitsThem() throws Exception {
        server.publishForm(102, EQUIPMENT_LOG);
        FormActivity form = startForm(logInAsJane(), 2, "Equipment Log").get();
        field(form, SubFormPicker.class, 0).findViewById(R.id.subformPicker).performClick();
        // The rows screen opens the first item on its own, and action_add_new opens another.
        ActivityController<SubFormMultiActivity> rows = opened(form, SubFormMultiActivity.class);
        fillItem(rows.get(), opened(rows.get(), SubFormActivity.class), "Ladder", "1");
        shadowOf(rows.get()).clickMenuItem(R.id.action_add_new);
        fillItem(rows.get(), opened(rows.get(), SubFormActivity.class), "Rope", "3");

        ListView list = rows.get().findViewById(R.id.listItems);
        // Choice 0 on row 1 copies Rope into a new item, whose quantity is then set to 5.
        longPressRow(list, 1, 0);
        ActivityController<SubFormActivity> copy = opened(rows.get(), SubFormActivity.class);
        assertEquals("Rope", text(field(copy.get(), SingleLineEntryAlpha.class, 0), R.id.entry));
        fillItem(rows.get(), copy, null, "5");
        // Choice 1 on row 0 deletes Ladder, leaving two rows.
        longPressRow(list, 0, 1);
        assertEquals(2, list.getAdapter().getCount());
        rows.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        closed(form, rows);
        // The picker field shows the number of rows.
        assertEquals("2", text(field(form, SubFormPicker.class, 0), R.id.subformValue));

        submit(form);
        waitUntil(() -> !server.resultIds().isEmpty());
        JSONArray items = new JSONObject(server.result(server.resultIds().get(0))).getJSONArray("items");
        assertEquals(2, items.length());
        // The submitted items keep row order: Rope with 3, then the copy with 5.
        assertEquals("Rope", items.getJSONObject(0).getString("item_name"));
        assertEquals(3, items.getJSONObject(0).getInt("item_qty"));
        assertEquals(5, items.getJSONObject(1).getInt("item_qty"));
    }

    @Test
    public void singleSubFormWarnsOfItsEmptyRequiredFieldAndShowsItsMaskOnceFilled() {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        // Two Next taps reach the page holding the equipment sub-form.
        form.findViewById(R.id.btnNext).performClick();
        form.findViewById(R.id.btnNext).performClick();
        SubFormPicker equipment = field(form, SubFormPicker.class, 0);
        assertEquals("(click to add subform)", text(equipment, R.id.subformValue));
        equipment.findViewById(R.id.subformPicker).performClick();
        ActivityController<SubFormActivity> item = opened(form, SubFormActivity.class);
        type(field(item.get(), SingleLineEntryNumeric.class, 0), "2");
        item.get().onBackPressed();
        // Back with the required name empty shows this dialog and keeps the item open. After the
        // negative answer the same item is filled and left.
        assertEquals("Sub Form Close", title(dialog()));
        assertFalse(item.get().isFinishing());
        button(DialogInterface.BUTTON_NEGATIVE);

        fillItem(form, item, "Ladder", "2");
        // The field summary joins the name and the quantity with " x ".
        assertEquals("Ladder x 2", text(field(form, SubFormPicker.class, 0), R.id.subformValue));
        field(form, SubFormPicker.class, 0).findViewById(R.id.subformPicker).performClick();
        item = opened(form, SubFormActivity.class);
        // Reopening the sub-form shows the name saved before.
        assertEquals("Ladder", text(field(item.get(), SingleLineEntryAlpha.class, 0), R.id.entry));
    }
}
