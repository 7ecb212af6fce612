/*
 * Walks form instances through their life in the app: paging, repeated sections, the index and
 * validation lists, drafts kept and deleted, and submission with a photo both online and offline.
 * Tests drive the UI with helpers that find field views by label or text and tap rows in the
 * latest alert's list. Results are checked in three places: local storage through LibraryUtils,
 * the stub server, and files in the media directory. The offline tests switch the shadow network
 * off and submit, so the instance lands in SYNC, then switch it on and let a refresh or a new
 * library screen send it.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Fill a form page by page, drafts, submit with media, the Sync folder. */
public class FormJobsTest extends AppTest {

    /** Form 101 as a new version with one required text field and a photo field. */
    private static final String PHOTO_FORM = """
        {"formName": "Site Inspection", "displayReferenceMask": "$site_name$", "allowFormSubmissionsWithErrors": false,
         "page": [{"pageName": "Site", "section": [{"sectionKey": "site", "sectionHeader": "Site", "field": [
           {"fieldKey": "site_name", "fieldName": "Site name", "fieldType": "SingleLineEntryAlpha", "required": true, "enabled": true},
           {"fieldKey": "photo", "fieldName": "Main photo", "fieldType": "PhotoPicker", "cameraEnabled": true, "enabled": true}]}]}]}
        """;

    /**
     * A new LibraryUtils on each call, bound to the application, used to read saved instances
     * straight from storage.
     */
    private LibraryUtils lu() {
        return new LibraryUtils(gs);
    }

    /** The latest alert still showing (progress dialogs come and go beside them). */
    private static AlertDialog dialog() {
        // Scans from the newest shown dialog backwards, skipping closed ones and any that are not
        // AlertDialog; null when none is showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    private static String dialogTitle() {
        AlertDialog d = dialog();
        // Empty rather than null when no alert shows, so callers can use equals or startsWith on
        // it while waiting.
        return d == null ? "" : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static int indexOf(ListAdapter adapter, Predicate<Object> match) {
        // Linear search over the adapter; -1 when no item matches, which callers treat as not in
        // the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (match.test(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The list row of a form instance; -1 when the list does not show it. (The database outlives a test.) */
    private static int row(LibraryDetailFragment list, String instanceId) {
        // Matched by instance ID rather than position, because rows saved by earlier tests can be
        // in the same list.
        return indexOf(list.getListAdapter(), f -> instanceId.equals(((FormSimple) f).getInstanceId()));
    }

    /** Taps the row of the latest dialog's list that shows {@code text}. */
    private static void choose(String text) {
        // Rows are compared through String.valueOf, so the text must match a row exactly, trailing
        // spaces included.
        ListView lv = dialog().getListView();
        shadowOf(lv).performItemClick(indexOf(lv.getAdapter(), item -> text.equals(String.valueOf(item))));
        // Idles so the click handler, which may change page or open another dialog, runs before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page(FormActivity form) {
        return ((TextView) form.findViewById(R.id.pagename)).getText().toString();
    }

    /** The field views on the current page whose label reads {@code label}. */
    private static List<View> fields(FormActivity form, String label) {
        ViewGroup layout = form.findViewById(R.id.formLayout);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView name = layout.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares against the CharSequence itself, so the label matches
            // whatever kind of text the view holds.
            if (name != null && label.contentEquals(name.getText())) {
                found.add(layout.getChildAt(i));
            }
        }
        return found;
    }

    private static EditText entry(FormActivity form, String label) {
        // Takes the first field with that label when several carry it, as with repeated sections.
        return fields(form, label).get(0).findViewById(R.id.entry);
    }

    /** Taps the first view showing {@code text} on the current page. */
    private static void tap(FormActivity form, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, and
        // the first found in layout order is tapped.
        form.findViewById(R.id.formLayout).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fillFormPageByPageWithIndexAndValidation() {
        // Without publishForm, form 101 here has at least the pages Site, Evidence and Details.
        FormActivity form = startForm(logInAsJane(), 2, 101).get();
        assertEquals("Site", page(form));
        // Prev is hidden on the first page and Next on the last.
        assertEquals(View.GONE, form.findViewById(R.id.btnPrev).getVisibility());
        type(form, "Site name", "North Yard");

        form.findViewById(R.id.btnNext).performClick();
        assertEquals("Evidence", page(form));
        assertEquals(1, fields(form, "Main photo").size());
        form.findViewById(R.id.btnNext).performClick();
        assertEquals("Details", page(form));
        assertEquals(View.GONE, form.findViewById(R.id.btnNext).getVisibility());
        // Add repeats the section to give two Point fields; the count survives leaving the page
        // and coming back, so the repeat is kept across pages.
        tap(form, "Add");
        assertEquals(2, fields(form, "Point").size());
        form.findViewById(R.id.btnPrev).performClick();
        assertEquals("Evidence", page(form));
        form.findViewById(R.id.btnNext).performClick();
        assertEquals(2, fields(form, "Point").size());
        tap(form, "Remove");
        // Remove asks first, and only the positive button drops the repeat, back to one.
        assertEquals("Remove Section", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, fields(form, "Point").size());
        form.findViewById(R.id.btnPrev).performClick();

        form.findViewById(R.id.btnIndex).performClick();
        // The index row Costs lands on the Site page, where the typed name is still in place.
        choose("Costs");
        assertEquals("Site", page(form));
        assertEquals("North Yard", entry(form, "Site name").getText().toString());

        form.findViewById(R.id.btnValidation).performClick();
        ListAdapter errors = dialog().getListView().getAdapter();
        // The site name was typed, so its error is absent; the inspection date error is present
        // but not the first row (index above 0).
        assertEquals(-1, indexOf(errors, item -> "Site name is required".equals(String.valueOf(item))));
        assertTrue(indexOf(errors, item -> "Inspection date is required".equals(String.valueOf(item))) > 0);
        // Choosing an error moves to the page that holds its field, here Evidence.
        choose("Inspector signature is required");
        assertEquals("Evidence", page(form));

        String sid = gs.currentForm.getSubmissionId();
        // Saving happens off the main flow, so the test waits until storage shows the typed value.
        waitUntil(() -> "North Yard".equals(lu().retrieveFormInstanceForm(sid).getField("site_name").getValue()));
    }

    @Test
    public void draftIsSavedContinuedAndDeleted() {
        LibraryListActivity list = logInAsJane();
        ActivityController<FormActivity> started = startForm(list, 2, 101);
        String sid = gs.currentForm.getSubmissionId();
        type(started.get(), "Site name", "Depot 9");
        // Home finishes the form; pause, stop and destroy are then driven by hand, and the stored
        // value is awaited afterwards.
        menu(started.get(), android.R.id.home);
        assertTrue(started.get().isFinishing());
        started.pause().stop().destroy();
        waitUntil(() -> "Depot 9".equals(lu().retrieveFormInstanceForm(sid).getField("site_name").getValue()));

        LibraryDetailFragment inProgress = openMenu(list, 3);
        int at = row(inProgress, sid);
        // The row name joins the form name and display reference with ~ and ends in a space, as in
        // Site Inspection~Depot 9 .
        assertEquals("Site Inspection~Depot 9 ", ((FormSimple) inProgress.getListAdapter().getItem(at)).getFormName());
        shadowOf(inProgress.getListView()).performItemClick(at);
        // Tapping the row reopens the same instance: both the submission ID and the typed value
        // come back.
        FormActivity again = launch(inProgress.getActivity(), FormActivity.class).get();
        assertEquals(sid, gs.currentForm.getSubmissionId());
        assertEquals("Depot 9", entry(again, "Site name").getText().toString());

        ListView rows = inProgress.getListView();
        // The long-click listener is called directly, with a null view and the row found by ID.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, at, 0);
        assertEquals("Delete Form?", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        // The adapter can be null while the list reloads, so the wait checks it before looking for
        // the row.
        waitUntil(() -> inProgress.getListAdapter() != null && row(inProgress, sid) == -1);
        assertNull(lu().retrieveFormInstanceForm(sid));
        // Deleting also removes the instance's folder under the media storage directory, named by
        // its submission ID.
        assertFalse(new File(Utilities.mediaStorageDirectory(), sid).exists());
    }

    /** Taps the photo field, "takes" a picture with the camera and hands the result back to the form. */
    private void takePhoto(FormActivity form) throws Exception {
        // Granted here so the capture screen can start the camera intent that is asserted below.
        shadowOf(gs).grantPermissions(Manifest.permission.CAMERA);
        fields(form, "Main photo").get(0).findViewById(R.id.photoPicker).performClick();
        ShadowActivity.IntentForResult toCapture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(PhotoCaptureViewActivity.class.getName(), toCapture.intent.getComponent().getClassName());
        PhotoCaptureViewActivity capture = Robolectric.buildActivity(PhotoCaptureViewActivity.class, toCapture.intent).setup().get();

        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // Writes to the temp cache file named by the Uri's last path segment rather than through
        // the Uri; the capture screen has to find the picture there.
        try (FileOutputStream os = new FileOutputStream(new File(Utilities.tempCacheDirectory(), out.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits for the capture screen to finish, then hands its result to the form against the
        // original request intent.
        waitUntil(capture::isFinishing);
        shadowOf(form).receiveResult(toCapture.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** Starts form 101 (published as PHOTO_FORM) and types the site name, if any. */
    private FormActivity photoForm(LibraryListActivity list, String siteName) {
        FormActivity form = startForm(list, 2, 101).get();
        // A null name leaves the required field empty, which the submit test relies on for its
        // validation error.
        if (siteName != null) {
            type(form, "Site name", siteName);
        }
        return form;
    }

    private void network(boolean connected) {
        // A connected Wi-Fi NetworkInfo means online; a null active network means offline.
        ConnectivityManager cm = (ConnectivityManager) gs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    private FormStatus status(String sid) {
        // Checks each status list in declared order and returns the first that holds the instance,
        // or null when none does, as after a delete.
        for (FormStatus s : FormStatus.values()) {
            ArrayList<FormSimple> forms = lu().retrieveFormInstancesByStatus(s, false);
            if (forms != null && forms.stream().anyMatch(f -> sid.equals(f.getInstanceId()))) {
                return s;
            }
        }
        return null;
    }

    /** Fills the photo form and submits it without a network: it goes to the Sync folder. */
    private String submitWithoutNetwork(LibraryListActivity list, String siteName) {
        FormActivity form = photoForm(list, siteName);
        String sid = gs.currentForm.getSubmissionId();
        network(false);
        // Offline, submit must show No Internet Connection; confirming closes the form and leaves
        // the instance in SYNC.
        submit(form);
        assertEquals("No Internet Connection", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(FormStatus.SYNC, status(sid));
        return sid;
    }

    @Test
    public void submitWithPhotoUploadsMediaAndResult() throws Exception {
        server.publishForm(101, PHOTO_FORM);
        FormActivity form = photoForm(logInAsJane(), null);
        String sid = gs.currentForm.getSubmissionId();
        // The first submit runs with the required name empty: confirming lists the errors, and
        // choosing one leaves nothing on the server.
        menu(form, R.id.action_formresult);
        assertEquals("Form Submit", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        choose("Site name is required");
        assertNull(server.result(sid));

        type(form, "Site name", "North Yard");
        // The photo field's value is the file name, a .jpg, used below to match both the server's
        // result and the uploaded media.
        takePhoto(form);
        String photo = (String) gs.currentForm.getField("photo").getValue();
        assertTrue(photo, photo.endsWith(".jpg"));
        form.findViewById(R.id.btnValidation).performClick();
        assertEquals("No Validation Errors", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);

        submit(form);
        waitUntil(form::isFinishing);

        JSONObject result = new JSONObject(server.result(sid));
        assertEquals("North Yard", result.getString("site_name"));
        // displayReferenceValue comes from the $site_name$ mask in PHOTO_FORM, so it equals the
        // typed name.
        assertEquals("North Yard", result.getString("displayReferenceValue"));
        assertEquals(photo, result.getString("photo"));
        // No missing media means the server holds every file the result names; the uploaded bytes
        // must equal the local file in the submission's folder.
        assertTrue(server.missingMedia(sid).isEmpty());
        byte[] uploaded = server.mediaObject(photo);
        assertArrayEquals(Files.readAllBytes(new File(Utilities.mediaStorageDirectory() + "/" + sid, photo).toPath()), uploaded);
        assertEquals(FormStatus.SUBMITTED, status(sid));
    }

    @Test
    public void expiredSessionOnSubmitLogsOutAndKeepsTheForm() {
        server.publishForm(101, PHOTO_FORM);
        FormActivity form = photoForm(logInAsJane(), "North Yard");
        String sid = gs.currentForm.getSubmissionId();
        // Expires the user's sessions on the stub server so the submit's request is refused.
        server.expireSessions(JANE);
        submit(form);
        // Waits on the title's prefix, then checks the full title for the Authentication kind.
        waitUntil(() -> dialogTitle().startsWith("Error Submitting Form"));
        assertEquals("Error Submitting Form - Authentication", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts StartActivity with type logout, while the form stays IN_PROGRESS and
        // nothing reaches the server.
        Intent logout = shadowOf(form).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("logout", logout.getStringExtra("type"));
        assertNull(server.result(sid));
        assertEquals(FormStatus.IN_PROGRESS, status(sid));
    }

    @Test
    public void syncFolderSendsPendingFormOnceOnline() throws Exception {
        server.publishForm(101, PHOTO_FORM);
        LibraryListActivity list = logInAsJane();
        String sid = submitWithoutNetwork(list, "East Gate");

        LibraryDetailFragment sync = openMenu(list, 4);
        assertTrue(row(sync, sid) >= 0);
        // A refresh while offline only warns, and the result is still absent from the server.
        menu(sync.getActivity(), R.id.library_forms_sync_refresh);
        assertEquals("No Internet Connection", dialogTitle());
        assertNull(server.result(sid));

        network(true);
        menu(sync.getActivity(), R.id.library_forms_sync_refresh);
        // Once the network is back, the same refresh submits and the status moves to SUBMITTED.
        waitUntil(() -> status(sid) == FormStatus.SUBMITTED);
        assertEquals("East Gate", new JSONObject(server.result(sid)).optString("site_name"));
    }

    @Test
    public void pendingFormIsSentAutomaticallyBackOnline() {
        server.publishForm(101, PHOTO_FORM);
        String sid = submitWithoutNetwork(logInAsJane(), "West Pier");
        network(true);
        // Only a new library screen is created, with no refresh, yet the pending form is sent, and
        // the server must count exactly one submit for it.
        Robolectric.buildActivity(LibraryListActivity.class).setup();
        waitUntil(() -> status(sid) == FormStatus.SUBMITTED);
        assertEquals(1, server.resultSubmitCount(sid));
    }

    @Test
    public void syncFolderMovesFormBackOrDeletesIt() {
        server.publishForm(101, PHOTO_FORM);
        LibraryListActivity list = logInAsJane();
        String moved = submitWithoutNetwork(list, "Moved");
        String deleted = submitWithoutNetwork(list, "Deleted");

        LibraryDetailFragment sync = openMenu(list, 4);
        ListView rows = sync.getListView();
        // Each row is looked up by ID because both forms share the list; the moved one must return
        // to IN_PROGRESS.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row(sync, moved), 0);
        choose("Move to In-Progress");
        assertEquals("Move Form?", dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(sync, moved) == -1);
        assertEquals(FormStatus.IN_PROGRESS, status(moved));

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row(sync, deleted), 0);
        // The menu row's text ends in a space, and choose needs an exact match.
        choose("Delete Form ");
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> row(sync, deleted) == -1);
        // A deleted form is in no status list, and neither form ever reached the server.
        assertNull(status(deleted));
        assertTrue(server.resultIds().isEmpty());
    }
}
