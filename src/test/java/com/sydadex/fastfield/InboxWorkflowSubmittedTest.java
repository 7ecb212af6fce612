/*
 * Robolectric tests drive the app's screens against the test server. Each test logs in, opens a
 * list fragment, taps or long-presses rows, answers the dialogs that appear, and then checks what
 * the app shows and what the server recorded. Static helpers find a row by dispatch, instance or
 * form id, click it, run the main looper's queued work and read or answer the latest dialog, so a
 * test reads as a sequence of user actions. Within a test, state carries between steps through
 * gs.currentForm, the gs.workOffline flag and the server's stored results and dispatch statuses.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Workflow, inbox dispatches, PDF report, document viewer and attach, submitted list. */
public class InboxWorkflowSubmittedTest extends AppTest {

    /** Form 102 republished as a short report: a required text field and a document attached from the device. */
    private static final String REPORT = "{\"formName\": \"Contractor Report\", \"displayReferenceMask\": \"$company$\", \"page\": [{\"pageName\": \"Report\","
            + " \"section\": [{\"sectionKey\": \"report\", \"sectionHeader\": \"Report\", \"field\": ["
            + "{\"fieldKey\": \"company\", \"fieldName\": \"Company\", \"fieldType\": \"SingleLineEntryAlpha\", \"required\": true, \"enabled\": true},"
            + "{\"fieldKey\": \"certificate\", \"fieldName\": \"Certificate\", \"fieldType\": \"DocumentViewer\", \"allowDeviceUpload\": true, \"enabled\": true}]}]}]}";

    // ------------------------------------------------------------------ screens, lists and dialogs

    /** Row of the dispatch (inbox) or of the instance or form (other lists) with the given id; -1 when absent. */
    private static int row(LibraryDetailFragment list, Object id) {
        // Dispatch items match on dispatch id; any other item is cast to FormSimple and matches on
        // instance id or form id. equals depends on type, so an int argument boxes to Integer and
        // only matches an Integer id, and a String submission id only matches a String.
        ListAdapter a = list.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // The ternary picks the comparison for each item, so one helper serves the inbox and
            // the other lists; an item of neither type fails the cast with ClassCastException.
            if (item instanceof FormDispatch ? id.equals(((FormDispatch) item).getDispatchId())
                    : id.equals(((FormSimple) item).getInstanceId()) || id.equals(((FormSimple) item).getFormId())) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(LibraryDetailFragment list, Object id) {
        // Clicks through the list's shadow so the fragment's item-click listener runs, then idles
        // so any dialog or activity start it posts has happened before the caller checks.
        shadowOf(list.getListView()).performItemClick(row(list, id));
        idle();
    }

    private static void longPress(LibraryDetailFragment list, Object id) {
        ListView lv = list.getListView();
        // Calls the long-click listener directly with a null view and id 0, so the listener can
        // only rely on the position; touch handling is skipped.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(list, id), 0);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; without this, UI work the app posts, such as
        // showing a dialog, would not yet have run when the next assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // Most recently shown dialog; the other dialog helpers all read from it, so a dialog
        // opened later hides an earlier one.
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog d) {
        // AppCompat alert dialogs put their title in the alertTitle view; other dialogs have no
        // such view, so the title is read from the shadow instead. String.valueOf turns a missing
        // title into the text null rather than throwing.
        TextView alertTitle = d.findViewById(R.id.alertTitle);
        return alertTitle != null ? alertTitle.getText().toString() : String.valueOf(shadowOf(d).getTitle());
    }

    private static String title() {
        return title(dialog());
    }

    /** Taps the row that reads {@code text} in the latest dialog's list. */
    private static void choose(String text) {
        // Works only when the latest dialog is an AppCompat AlertDialog built with a list; any
        // other dialog fails the cast.
        choose(((AlertDialog) dialog()).getListView(), text);
    }

    private static void choose(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Compares each adapter item's string form with the exact text and clicks the first
            // match. A trailing space counts, which is why the delete operation is passed as
            // "Delete Form ".
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        // Throwing here gives a clear failure instead of clicking an unrelated row.
        throw new AssertionError("no row " + text);
    }

    private void networkDown(boolean down) {
        // A null active network means no connection; otherwise a connected Wi-Fi network is
        // installed, so code that asks the connectivity manager sees a live link. A test that
        // takes the network down must bring it back up itself.
        shadowOf((ConnectivityManager) gs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(down ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ------------------------------------------------------------------ forms

    private static String text(Activity form, String label) {
        // Reads the entry view inside the field with this label; fails with ClassCastException if
        // that entry is not an EditText.
        return ((EditText) field(form, label).findViewById(R.id.entry)).getText().toString();
    }

    /** Inbox row of the dispatch, OK on "Start Form?". */
    private FormActivity openDispatch(LibraryDetailFragment inbox, int dispatchId) {
        // Dispatches arrive later, so the row is awaited before the tap. Tapping a dispatch asks
        // "Start Form?", and the positive button starts the form activity that next() returns.
        waitUntil(() -> row(inbox, dispatchId) >= 0);
        tap(inbox, dispatchId);
        assertEquals("Start Form?", title());
        button(DialogInterface.BUTTON_POSITIVE);
        return next(inbox.getActivity(), FormActivity.class);
    }

    /** "Choose" on the Certificate field, then the file's row in the file chooser, which opens on shared storage. */
    private void attach(FormActivity form, String fileName, byte[] bytes) throws Exception {
        // The file goes into shared storage first because the chooser lists that directory, and
        // choose() fails if the row is not there.
        Files.write(new File(Environment.getExternalStorageDirectory(), fileName).toPath(), bytes);
        field(form, "Certificate").findViewById(R.id.chooseDocument).performClick();
        idle();
        // The chooser's ListView is the first child of the dialog's content root, and rows are
        // matched on their string form.
        choose((ListView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0), fileName);
    }

    private byte[] manual() {
        return server.mediaObject("safety_manual.pdf");
    }

    /** Fills and submits the report (form 102 republished), with the manual attached when asked. */
    private String submitReport(LibraryListActivity list, String company, boolean withDocument) throws Exception {
        // Opens form 102 from menu entry 2 and reads the submission id while this form is current,
        // so the id can be checked on the server after the activity closes.
        FormActivity form = startForm(list, 2, 102).get();
        String sid = gs.currentForm.getSubmissionId();
        type(form, "Company", company);
        if (withDocument) {
            attach(form, "manual.pdf", manual());
        }
        submit(form);
        waitUntil(form::isFinishing);
        // Waiting for the form to finish and then asserting a server result means callers always
        // get a submission the server already holds.
        assertNotNull(server.result(sid));
        return sid;
    }

    private long count(FormStatus status) {
        // Counts form instances on the device by status, so tests can check local state apart from
        // what the server received.
        return new LibraryUtils(gs).retrieveFormInstanceCountByStatus(status);
    }

    // ------------------------------------------------------------------ dispatches

    @Test
    public void inboxReceivesDispatchesAndOpensOnePrefilled() {
        LibraryListActivity list = logInAsJane();
        LibraryDetailFragment inbox = openMenu(list, 0);
        // Jane is expected to have exactly two dispatches; the test waits for both before reading
        // dispatch 55's message from its adapter item.
        waitUntil(() -> inbox.getListAdapter().getCount() == 2);
        assertEquals("Please inspect pump station 4 today", ((FormDispatch) inbox.getListAdapter().getItem(row(inbox, 55))).getDispatchMessage());
        // Receiving a dispatch sets its server status to OnDevice, and opening it sets it to
        // Started; the form opens prefilled with the dispatched Site name.
        assertEquals("OnDevice", server.dispatchStatus(55));

        FormActivity form = openDispatch(inbox, 55);
        assertEquals(55, gs.currentForm.getDispatchId());
        assertEquals("Pump Station 4", text(form, "Site name"));
        assertEquals("Started", server.dispatchStatus(55));

        // A new dispatch for form 103 is created on the server during the test. Refresh installs a
        // new adapter, so the test waits for a different adapter instance rather than a row count.
        int sent = server.dispatchForm(103, JANE, "Approve the fence", "WO-9", "{\"request_title\": \"New fence\"}");
        ListAdapter old = inbox.getListAdapter();
        menu(inbox.getActivity(), R.id.library_dispatch_refresh);
        waitUntil(() -> inbox.getListAdapter() != old);
        // After the refresh the started dispatch 55 is gone, the new one is listed, and the
        // started form is the single in-progress instance.
        assertEquals(-1, row(inbox, 55));
        assertTrue(row(inbox, sent) >= 0);
        assertEquals(1, count(FormStatus.IN_PROGRESS));
    }

    @Test
    public void deletingADispatchRecallsItAndKeepsItWhenTheRecallFails() {
        LibraryDetailFragment inbox = openMenu(logInAsJane(), 0);
        waitUntil(() -> row(inbox, 56) >= 0);
        // Long-pressing a dispatch asks to delete it; confirming recalls it on the server and
        // removes only that row, which is why the test also waits for 55 to still be listed.
        longPress(inbox, 56);
        assertEquals("Delete Dispatched Form?", title());
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(inbox, 56) < 0 && row(inbox, 55) >= 0);
        assertEquals("Recalled", server.dispatchStatus(56));

        // With Jane's sessions expired the recall fails. Both an authentication dialog and a
        // delete error dialog appear and title() sees only the latest, so the shown dialogs are
        // searched for the delete error.
        server.expireSessions(JANE);
        longPress(inbox, 55);
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> title().equals("Form Dispatch Retrieval Error - Authentication"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> title(d).equals("Error Deleting Dispatch (Inbox) Form")));
        // A failed recall leaves the server status and the inbox row as they were.
        assertEquals("OnDevice", server.dispatchStatus(55));
        assertTrue(row(inbox, 55) >= 0);
    }

    @Test
    public void previewDispatchEndsByRecallAndOnlyOnline() {
        FormActivity form = openDispatch(openMenu(logInAsJane(), 0), 56);
        // Dispatch 56 opens as a preview; with workOffline set, ending it is refused with "Cannot
        // End Preview".
        assertTrue(gs.currentForm.isPreview());
        gs.workOffline = true;
        menu(form, R.id.action_formresult);
        assertEquals("Cannot End Preview", title());
        button(DialogInterface.BUTTON_POSITIVE);

        gs.workOffline = false;
        menu(form, R.id.action_formresult);
        assertEquals("End Preview?", title());
        // Online, ending the preview recalls the dispatch and uploads no result at all.
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(form::isFinishing);
        assertEquals("Recalled", server.dispatchStatus(56));
        assertTrue(server.resultIds().isEmpty());
    }

    // ------------------------------------------------------------------ workflow

    /** Fills the request (form 103) and submits; returns the recipient picker. */
    private static Dialog requestApproval(FormActivity form) {
        // Submitting form 103 does not close it; it opens the workflow picker, whose title names
        // the Request stage.
        type(form, "Work requested", "Replace valve");
        submit(form);
        assertEquals("Workflow - Additional Information Needed - Request", title());
        return dialog();
    }

    private static void forward(Dialog picker, String comment) {
        ((EditText) picker.findViewById(R.id.comments)).setText(comment);
        picker.findViewById(R.id.dialogButtonOK).performClick();
    }

    @Test
    public void workflowForwardsToTheRecipientPickedFromASearch() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, 103).get();
        String sid = gs.currentForm.getSubmissionId();
        Dialog picker = requestApproval(form);
        ListView recipients = picker.findViewById(R.id.emaillist);
        assertEquals(2, recipients.getAdapter().getCount());
        // Two recipients are listed, and OK stays disabled until one is picked.
        assertFalse(picker.findViewById(R.id.dialogButtonOK).isEnabled());
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("bob", false);
        // The search filter is applied later, so the test waits until only one recipient is left
        // before clicking it.
        waitUntil(() -> recipients.getAdapter().getCount() == 1);
        shadowOf(recipients).performItemClick(0);
        forward(picker, "Please approve");
        waitUntil(form::isFinishing);

        // The result stores the forward target and the comment as stage 0. Bob then has one
        // dispatch at the Approval stage that carries the same submission id, so both stages
        // belong to one submission.
        JSONObject wf = new JSONObject(server.result(sid)).getJSONObject("workflowData");
        assertEquals(35, wf.getInt("forwardTo"));
        assertEquals("Please approve", wf.getJSONArray("stages").getJSONObject(0).getString("comment"));
        assertEquals(1, server.dispatchIds("bob@acme.test").size());
        JSONObject next = new JSONObject(server.dispatchFormJson(server.dispatchIds("bob@acme.test").get(0)));
        assertEquals("Approval", next.getJSONObject("workflowData").getString("stage"));
        assertEquals(sid, next.getString("submissionId"));
    }

    @Test
    public void lastWorkflowStageShowsPriorCommentsAndEndsTheWorkflow() throws Exception {
        LibraryListActivity list = logInAsJane();
        FormActivity form = startForm(list, 2, 103).get();
        String sid = gs.currentForm.getSubmissionId();
        Dialog picker = requestApproval(form);
        // Jane forwards the request to herself, so the next stage arrives in her own inbox.
        choose(picker.findViewById(R.id.emaillist), "Jane Doe - jane@acme.test");
        forward(picker, "Please approve");
        waitUntil(form::isFinishing);

        // The newest dispatch to Jane is taken as the highest id, which holds only if ids grow
        // with each dispatch.
        int stage2 = server.dispatchIds(JANE).stream().mapToInt(Integer::intValue).max().getAsInt();
        FormActivity approval = openDispatch(openMenu(list, 0), stage2);
        assertEquals(sid, gs.currentForm.getSubmissionId());
        assertEquals("Replace valve", text(approval, "Work requested"));
        // Prior comments appear as a list dialog, and the first row's view holds the comment given
        // at the Request stage.
        approval.findViewById(R.id.btnComments).performClick();
        assertEquals("Prior Form Comments", title());
        TextView comment = (TextView) ((AlertDialog) dialog()).getListView().getAdapter().getView(0, null, null);
        assertTrue(comment.getText().toString().contains("Please approve"));
        button(DialogInterface.BUTTON_POSITIVE);

        submit(approval);
        // At the last stage the picker hides the recipient list. Forwarding ends the workflow: the
        // result is submitted a second time with two stages, the dispatch is Completed and bob
        // receives nothing.
        assertEquals(View.GONE, dialog().findViewById(R.id.emaillist).getVisibility());
        forward(dialog(), "Approved");
        waitUntil(() -> server.resultSubmitCount(sid) == 2);
        assertEquals(2, new JSONObject(server.result(sid)).getJSONObject("workflowData").getJSONArray("stages").length());
        assertEquals("Completed", server.dispatchStatus(stage2));
        assertTrue(server.dispatchIds("bob@acme.test").isEmpty());
    }

    @Test
    public void workflowStageForwardedByAFormFieldGoesToTheUserItNames() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, 105).get();
        String sid = gs.currentForm.getSubmissionId();
        // Form 105 takes the next user from an email field, so the picker hides the recipient list
        // and the dispatch goes to the typed address at the Takeover stage.
        type(form, "Job", "Swap the pump");
        type(form, "Hand over to (email)", "bob@acme.test");
        submit(form);
        assertEquals("Workflow - Additional Information Needed - Handover", title());
        assertEquals(View.GONE, dialog().findViewById(R.id.emaillist).getVisibility());
        forward(dialog(), "Over to you");
        waitUntil(form::isFinishing);

        assertEquals(1, server.dispatchIds("bob@acme.test").size());
        JSONObject next = new JSONObject(server.dispatchFormJson(server.dispatchIds("bob@acme.test").get(0)));
        assertEquals("Takeover", next.getJSONObject("workflowData").getString("stage"));
        assertEquals(sid, next.getString("submissionId"));
    }

    @Test
    public void workflowNeedsAConnectionAndCanBeCancelled() {
        FormActivity form = startForm(logInAsJane(), 2, 103).get();
        String sid = gs.currentForm.getSubmissionId();
        // With no network the submit stops before the picker, the form stays open and remains the
        // single in-progress instance.
        networkDown(true);
        type(form, "Work requested", "Replace valve");
        submit(form);
        assertEquals("No Internet Connection", title());
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(form.isFinishing());
        assertEquals(1, count(FormStatus.IN_PROGRESS));

        networkDown(false);
        // Back online the picker appears. Cancel asks "Cancelling Submit", and confirming closes
        // the picker without any result reaching the server.
        Dialog picker = requestApproval(form);
        picker.findViewById(R.id.dialogButtonCancel).performClick();
        idle();
        assertEquals("Cancelling Submit", title());
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(picker.isShowing());
        assertNull(server.result(sid));
    }

    // ------------------------------------------------------------------ PDF report

    @Test
    public void submittedRowOpensThePdfReport() throws Exception {
        // Publishing REPORT as form 102 means startForm opens the report layout, with a required
        // Company field and a Certificate document field.
        server.publishForm(102, REPORT);
        LibraryListActivity list = logInAsJane();
        String sid = submitReport(list, "Acme Pipes", false);
        LibraryDetailFragment submitted = openMenu(list, 5);
        tap(submitted, sid);
        // Tapping a submitted row starts PDFReportActivity, which then starts an ACTION_VIEW
        // intent for application/pdf.
        Intent viewer = shadowOf(next(submitted.getActivity(), PDFReportActivity.class)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        String path = LibraryUtils.getPdfReportFilePathIfExists(new LibraryUtils(gs).retrieveFormInstanceForm(sid));
        // The file name is the Company value followed by the first 8 characters of the submission
        // id with no separator. For an id starting abcdef12 that gives "Acme Pipesabcdef12.pdf".
        assertTrue(path, path.endsWith("/Acme Pipes" + sid.substring(0, 8) + ".pdf"));
        // Checking the %PDF header shows a real PDF was written, not an empty file.
        assertEquals("%PDF", new String(Files.readAllBytes(new File(path).toPath()), 0, 4));
    }

    @Test
    public void emailOnSubmitSendsThePdf() throws Exception {
        server.publishForm(102, REPORT);
        // The flag is stored in the preferences named after the storage directory; commit writes
        // it before submit reads it.
        gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).edit().putBoolean("emailOnSubmit", true).commit();
        FormActivity form = startForm(logInAsJane(), 2, 102).get();
        type(form, "Company", "Acme Pipes");
        submit(form);
        waitUntil(() -> "Email PDF".equals(title()));
        button(DialogInterface.BUTTON_POSITIVE);
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does. Its
        // stream is a provider URI under external_storage with the space escaped as %20, and this
        // name has no submission id suffix.
        Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.sydadex.fastfield.provider/external_storage/Acme%20Pipes.pdf", String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(form.isFinishing());
    }

    // ------------------------------------------------------------------ document viewer

    @Test
    public void documentFieldDownloadsAndSharesTheManual() {
        FormActivity form = startForm(logInAsJane(), 2, 101).get();
        // The Safety manual field is on form 101's second page.
        form.findViewById(R.id.btnNext).performClick();
        field(form, "Safety manual").findViewById(R.id.documentPicker).performClick();
        DocumentViewerActivity viewer = next(form, DocumentViewerActivity.class);
        PDFView pdf = viewer.findViewById(R.id.pdfView);
        // The viewer downloads the manual into the download cache and renders it; a page count
        // above zero means it loaded.
        waitUntil(() -> pdf.getPageCount() > 0);
        assertTrue(new File(Utilities.downloadCacheStorageDirectory(), "safety_manual.pdf").exists());
        menu(viewer, R.id.action_share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        // Sharing points at the cached copy through the app's provider under downloads.
        assertEquals(Uri.parse("content://com.sydadex.fastfield.provider/downloads/safety_manual.pdf"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void attachedDocumentIsCheckedRemovedAndUploaded() throws Exception {
        server.publishForm(102, REPORT);
        FormActivity form = startForm(logInAsJane(), 2, 102).get();
        String sid = gs.currentForm.getSubmissionId();
        type(form, "Company", "Acme Pipes");
        attach(form, "notes.txt", "not a pdf".getBytes());
        // The stored value and file name are the prefix 12_, then the submission id, then the
        // original file name.
        assertEquals("12_" + sid + "_notes.txt", gs.currentForm.getField("certificate").getValue());
        field(form, "Certificate").findViewById(R.id.documentPicker).performClick();
        DocumentViewerActivity viewer = next(form, DocumentViewerActivity.class);
        // A file that is not a PDF can't be shown, so the viewer reports "Cannot Open Document"
        // and finishes once it is confirmed.
        assertEquals("Cannot Open Document", title());
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());

        // Deleting asks for confirmation, then clears the field and removes the file from the
        // form's media directory.
        field(form, "Certificate").findViewById(R.id.deleteDocument).performClick();
        idle();
        assertEquals("Deleting Uploaded Document", title());
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(gs.currentForm.getField("certificate").getValue());
        assertFalse(new File(gs.currentForm.mediaDirectory(), "12_" + sid + "_notes.txt").exists());

        attach(form, "manual.pdf", manual());
        field(form, "Certificate").findViewById(R.id.documentPicker).performClick();
        // A real PDF attached afterwards renders, and after submit the server's copy has the
        // manual's length and no media is listed as missing for the submission.
        assertTrue(((PDFView) next(form, DocumentViewerActivity.class).findViewById(R.id.pdfView)).getPageCount() > 0);
        submit(form);
        waitUntil(form::isFinishing);
        assertEquals(manual().length, server.mediaObject("12_" + sid + "_manual.pdf").length);
        assertTrue(server.missingMedia(sid).isEmpty());
    }

    // ------------------------------------------------------------------ submitted list

    /** Long-press on a Submitted row, then one of its operations. */
    private static void operation(LibraryDetailFragment submitted, String sid, String op) {
        // Long-pressing a submitted row opens the operations list; the operation is picked by its
        // exact row text.
        longPress(submitted, sid);
        assertEquals("Perform One Of The Following Operations On This Form", title());
        choose(op);
    }

    @Test
    public void submittedFormOpensReadOnlyAndIsResubmitted() throws Exception {
        server.publishForm(102, REPORT);
        LibraryListActivity list = logInAsJane();
        String sid = submitReport(list, "Acme Pipes", true);
        LibraryDetailFragment submitted = openMenu(list, 5);
        operation(submitted, sid, "Open Form Read-Only");
        assertEquals("Open Form Read Only?", title());
        button(DialogInterface.BUTTON_POSITIVE);
        FormActivity form = next(submitted.getActivity(), FormActivity.class);
        // A read-only form disables its entries, so Company can't be edited.
        assertTrue(gs.currentForm.getReadonly());
        assertFalse(field(form, "Company").findViewById(R.id.entry).isEnabled());

        operation(submitted, sid, "Resubmit Form");
        button(DialogInterface.BUTTON_POSITIVE);
        // Resubmit sends the result a second time with resubmit set, and the attached media
        // reaches the server again.
        waitUntil(() -> server.resultSubmitCount(sid) == 2);
        assertTrue(new JSONObject(server.result(sid)).getBoolean("resubmit"));
        assertTrue(server.missingMedia(sid).isEmpty());
    }

    @Test
    public void copyAndEditWithAndWithoutMedia() throws Exception {
        server.publishForm(102, REPORT);
        LibraryListActivity list = logInAsJane();
        String sid = submitReport(list, "Acme Pipes", true);
        LibraryDetailFragment submitted = openMenu(list, 5);
        // Publishing form 102 again after the submit makes the submitted copy outdated, which the
        // confirmation warns about; its title is awaited because it appears later.
        server.publishForm(102, REPORT);
        operation(submitted, sid, "Copy and Edit Form");
        waitUntil(() -> title().equals("Copy and Edit This Form?"));
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("WARNING: You are about to copy and edit an outdated form"));
        button(DialogInterface.BUTTON_POSITIVE);
        next(submitted.getActivity(), FormActivity.class);
        String copy = gs.currentForm.getSubmissionId();
        // The copy gets a new submission id, keeps the field values, and its media file is copied
        // under a name built from the new id.
        assertNotEquals(sid, copy);
        assertEquals("Acme Pipes", gs.currentForm.getField("company").getValue());
        assertEquals("12_" + copy + "_manual.pdf", gs.currentForm.getField("certificate").getValue());
        assertTrue(new File(gs.currentForm.mediaDirectory(), "12_" + copy + "_manual.pdf").exists());

        operation(submitted, sid, "Copy and Edit Form without Media");
        waitUntil(() -> title().equals("Copy and Edit This Form Without its Media?"));
        button(DialogInterface.BUTTON_POSITIVE);
        next(submitted.getActivity(), FormActivity.class);
        // Without media the document field starts empty; with both copies open, two instances are
        // in progress.
        assertNull(gs.currentForm.getField("certificate").getValue());
        assertEquals(2, count(FormStatus.IN_PROGRESS));
    }

    @Test
    public void submittedFormsAreDeletedOneOrAll() throws Exception {
        server.publishForm(102, REPORT);
        LibraryListActivity list = logInAsJane();
        String first = submitReport(list, "Acme Pipes", false);
        String second = submitReport(list, "Bay Valves", false);
        LibraryDetailFragment submitted = openMenu(list, 5);
        assertEquals(2, submitted.getListAdapter().getCount());
        tap(submitted, first);
        // Opening the report once creates its PDF, whose path is kept to check that deleting the
        // form also removes that file.
        next(submitted.getActivity(), PDFReportActivity.class);
        String pdf = LibraryUtils.getPdfReportFilePathIfExists(new LibraryUtils(gs).retrieveFormInstanceForm(first));

        operation(submitted, first, "Delete Form ");
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(submitted, first) < 0 && row(submitted, second) >= 0);
        assertFalse(new File(pdf).exists());

        // Delete all empties the list and leaves no submitted instance on the device.
        menu(submitted.getActivity(), R.id.delete_all);
        assertEquals("Delete All Submitted Forms?", title());
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> submitted.getListAdapter().getCount() == 0);
        assertEquals(0, count(FormStatus.SUBMITTED));
    }

    @Test
    public void offlineTapOpensReadOnlyAndMissingMediaBlocksResubmit() throws Exception {
        server.publishForm(102, REPORT);
        LibraryListActivity list = logInAsJane();
        String sid = submitReport(list, "Acme Pipes", true);
        LibraryDetailFragment submitted = openMenu(list, 5);
        gs.workOffline = true;
        // Offline, tapping a submitted row offers read-only opening instead of the PDF report.
        tap(submitted, sid);
        assertEquals("Open Form Read Only?", title());
        button(DialogInterface.BUTTON_POSITIVE);
        next(submitted.getActivity(), FormActivity.class);
        assertTrue(gs.currentForm.getReadonly());
        gs.workOffline = false;

        // Removing the media file from the submission's directory makes resubmit fail with a MEDIA
        // error; the form is then counted as in progress and the server still holds only the first
        // submission.
        assertTrue(new File(Utilities.mediaStorageDirectory() + "/" + sid, "12_" + sid + "_manual.pdf").delete());
        operation(submitted, sid, "Resubmit Form");
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> title().equals("Form ReSubmit Error - MEDIA"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(FormStatus.IN_PROGRESS));
        assertEquals(1, server.resultSubmitCount(sid));
    }
}
