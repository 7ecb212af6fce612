/*
 * Drives the library screens through Robolectric against a StubServer. The covered flows are the
 * left menu and its badges, form lists, library groups, search and refresh, custom menus,
 * settings, diagnostic upload, account switching and logout. Private helpers find the menu and
 * list fragments, tap entries by id, answer the showing alert and wait for a list adapter to be
 * replaced. Each test therefore reads as user actions followed by checks on the shared app state,
 * the server's records and the intents that were started. Taps are followed by idling the main
 * looper because the click handlers post their work there. Background loads are awaited by polling
 * until a different adapter instance appears.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Form library, libraries, lists, custom menus, settings, upload, account switch, logout. */
public class LibraryJobsTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static LibraryListFragment menuFragment(LibraryListActivity library) {
        // The fragment is looked up in R.id.library_list on every call rather than kept, so the
        // helpers always read the fragment the activity currently holds.
        return (LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
    }

    /** Rebuilds the left menu as the screen does on resume and returns it. */
    private static Map<Integer, LibraryMenuItem> refreshedMenu(LibraryListActivity library) {
        // The current adapter instance is kept so that the wait below can tell when refreshListing
        // has installed a new one.
        Object old = menuFragment(library).getListAdapter();
        menuFragment(library).refreshListing();
        // This compares identity, not contents, so it is satisfied only if the refresh sets a new
        // adapter object.
        waitUntil(() -> menuFragment(library).getListAdapter() != old);
        // The map is keyed by the menu entry id, as the tests index it (for example 3 for the
        // in-progress badge).
        return menu(library);
    }

    private static void tapMenu(LibraryListActivity library, int menuId) {
        // The returned map is discarded; the call is made before the list view is scanned.
        menu(library);
        ListView list = menuFragment(library).getListView();
        // Entries are matched on LibraryMenuItem.id rather than position, so taps still reach the
        // right entry when entries shift, as when a custom menu drops out after the form cache is
        // cleared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) list.getAdapter().getItem(i)).id == menuId) {
                // With a null view, the position is passed both as position and as row id. Idling
                // then runs what the click posted, so a started activity or a shown dialog is
                // visible to the caller.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An id that is not in the menu fails at once instead of letting a later wait run out.
        throw new AssertionError("no menu entry " + menuId);
    }

    private LibraryDetailActivity open(LibraryListActivity library, int menuId) {
        // Menu entries 1, 2 and 3 each lead to a LibraryDetailActivity, which next() takes from
        // the intents the library screen started.
        tapMenu(library, menuId);
        return next(library, LibraryDetailActivity.class);
    }

    private static LibraryDetailFragment list(LibraryDetailActivity screen) {
        // For entry 1 this container holds a LibraryGroupFragment instead, so this cast suits only
        // the list-style entries.
        return (LibraryDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
    }

    /** Runs the action and returns the forms of the list it loads (the list adapter is replaced). */
    private static List<FormSimple> rowsAfter(LibraryDetailFragment list, Runnable action) {
        // The adapter is captured before the action, so a reload the action triggers is told apart
        // from the list already on screen.
        Object old = list.getListAdapter();
        action.run();
        // Both conditions are needed. The adapter may be null while the fragment first loads, and
        // the old non-null adapter must not count as the new result.
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter() != old);
        return rows(list);
    }

    /** The forms the list shows once it has loaded. */
    private static List<FormSimple> rows(LibraryDetailFragment list) {
        // This waits only for some adapter. If a reload is still pending, the rows may be the old
        // ones, which is why reload checks go through rowsAfter.
        waitUntil(() -> list.getListAdapter() != null);
        List<FormSimple> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // The rows are copied at this moment and do not follow later reloads; every item must
            // be a FormSimple or the cast fails.
            rows.add((FormSimple) list.getListAdapter().getItem(i));
        }
        return rows;
    }

    private static List<Integer> ids(List<FormSimple> rows) {
        // Ids keep the row order, so equality checks on this list also check the sort order.
        return rows.stream().map(FormSimple::getFormId).collect(Collectors.toList());
    }

    private static void tapRow(LibraryDetailFragment list, int row) {
        list.getListView().performItemClick(null, row, row);
        // The item click handler posts its work, which idling runs before the caller looks for a
        // dialog or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one in ShadowDialog, so without the isShowing check
        // an alert that was already answered would be found again. Null means no alert is showing,
        // which tests assert directly.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String alertMessage() {
        waitUntil(() -> alert() != null);
        // android.R.id.message is the AlertDialog's standard message view; the tests compare only
        // the start of the text.
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int button) {
        waitUntil(() -> alert() != null);
        // button is one of the DialogInterface.BUTTON_* constants. Idling afterwards runs what the
        // click posted, such as starting a form.
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity from) {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // returned once and a second call waits for another one.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private AlertDialog accountPicker(LibraryListActivity library) {
        // Menu entry 9 opens the account picker as a dialog fragment tagged accountSwitcherDialog.
        tapMenu(library, 9);
        // The fragment is added by a posted transaction, so the wait comes before the idle that
        // lets it create and show its dialog.
        waitUntil(() -> library.getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((AccountSelectorDialogFragment) library.getSupportFragmentManager()
                .findFragmentByTag("accountSwitcherDialog")).getDialog();
    }

    /** The shown row whose name reads {@code name}, once the list has drawn it. */
    private static View shownRow(ViewGroup rows, String name) {
        // Only children the list has laid out are scanned, so a row that is off screen is not
        // found and the wait keeps polling.
        View[] row = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.formName);
                // contentEquals compares the CharSequence directly, and the match is exact.
                // Children without an R.id.formName view are skipped by the null check.
                if (text != null && name.contentEquals(text.getText())) {
                    row[0] = rows.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static Drawable icon(ViewGroup rows, String name) {
        // Tests tell a downloaded thumbnail from the placeholder by whether this drawable is a
        // BitmapDrawable.
        return ((ImageView) shownRow(rows, name).findViewById(R.id.formIcon)).getDrawable();
    }

    /**
     * Starts a background task that runs until the latch is released (5 s at most). The app's
     * AsyncTasks run one at a time, so a thumbnail download started after it waits, as behind a
     * slow network.
     */
    private static CountDownLatch holdBackgroundTasks() {
        // The caller counts the latch down to let the queued tasks behind this one proceed.
        CountDownLatch release = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    // The 5-second timeout ends the task even if a test never releases the latch.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the executor thread still sees the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return release;
    }

    /** Opens a left-menu list whose form 101 row has no cached thumbnail: the placeholder shows while it downloads. */
    private void thumbnailShowsOnceDownloaded(LibraryListActivity library, int menuId) {
        // the list loads after the first hold ends and is drawn while the second one runs
        CountDownLatch listLoad = holdBackgroundTasks();
        // The list load queues behind the first hold.
        LibraryDetailActivity screen = open(library, menuId);
        // The second hold is queued before the first is released, so it runs ahead of the
        // thumbnail download that drawing the rows will queue.
        CountDownLatch release = holdBackgroundTasks();
        listLoad.countDown();
        ListView rows = list(screen).getListView();
        // The row is drawn but its download has not started, so the icon is still the placeholder.
        assertFalse(icon(rows, "Site Inspection") instanceof BitmapDrawable);
        release.countDown();
        // The download runs once the second hold ends, and this waits for it before the icon is
        // read again.
        awaitBackgroundTasks();
        assertTrue(icon(rows, "Site Inspection") instanceof BitmapDrawable);
    }

    private SharedPreferences prefs() {
        // The settings test reads the offline and autoSyncForms flags from this preferences file,
        // named after the app's storage directory.
        return gs.getSharedPreferences(gs.getStorageDirectoryName(), Context.MODE_PRIVATE);
    }

    private SettingsActivity openSettings(LibraryListActivity library) {
        // Menu entry 7 opens the settings screen.
        tapMenu(library, 7);
        return next(library, SettingsActivity.class);
    }

    // ---------------------------------------------------------------- form library

    @Test
    public void allFormsListsAssignedFormsAndStartsOne() {
        LibraryListActivity library = logInAsJane();
        // The in-progress badge is read before a form is started, so the test can check that it
        // rises by one.
        long inProgress = menu(library).get(3).count;
        // Menu entry 2 lists every form assigned to the current account.
        LibraryDetailActivity screen = open(library, 2);
        LibraryDetailFragment list = list(screen);
        List<Integer> ids = ids(rows(list));
        // sorted by name; 104 is in a library only, 201 belongs to the other account
        assertEquals(Arrays.asList(102, 101, 103, 105), ids);

        // The first tap is answered negative, so the dialog closes and no activity is started.
        tapRow(list, ids.indexOf(101));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        tapRow(list, ids.indexOf(101));
        // The second tap is answered positive, which starts form 101 and makes it gs.currentForm.
        answer(DialogInterface.BUTTON_POSITIVE);
        next(screen, FormActivity.class);
        assertEquals(101, gs.currentForm.getFormId());
        // The badge is read from a rebuilt menu, so the count reflects the form just started.
        assertEquals(inProgress + 1, refreshedMenu(library).get(3).count);
    }

    @Test
    public void allFormsRowsShowWhileTheThumbnailDownloads() {
        // a file that is missing decodes to no bitmap, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        LibraryListActivity library = logInAsJane();
        // This runs against menu entry 2, with form 101's row as the one under test.
        thumbnailShowsOnceDownloaded(library, 2);
    }

    @Test
    public void sessionEndedOnServerWarnsAndKeepsLocalForms() {
        LibraryListActivity library = logInAsJane();
        LibraryDetailFragment list = list(open(library, 2));
        // The first load is awaited, so the reload below replaces a finished list.
        rows(list);
        // Expiring the session makes the next server request fail authentication.
        server.expireSessions(JANE);

        // loadFormsListing is called directly to reload, without a menu tap.
        List<FormSimple> rows = rowsAfter(list, list::loadFormsListing);
        assertTrue(alertMessage().startsWith("Error retrieving new or updated Forms from server because of an authentication error"));
        // The four forms already stored are still listed after the failed sync.
        assertEquals(4, rows.size());
    }

    // ---------------------------------------------------------------- libraries

    @Test
    public void libraryGroupExpandsAndStartsLibraryOnlyForm() {
        // As in the all-forms test, a thumbnail that has not downloaded must not decode to a
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        LibraryListActivity library = logInAsJane();
        // Menu entry 1 shows libraries as expandable groups.
        LibraryDetailActivity screen = open(library, 1);
        LibraryGroupFragment fragment = (LibraryGroupFragment) screen.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        ExpandableListView groups = fragment.getView().findViewById(R.id.lvExp);
        // The adapter is set only after the library load, so the test waits for it.
        waitUntil(() -> groups.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Safety", ((LibraryGroup) adapter.getGroup(0)).getLibraryName());

        groups.expandGroup(0);
        // The hold starts after expanding, so the thumbnail download queued when the children are
        // drawn waits behind it.
        CountDownLatch release = holdBackgroundTasks();
        waitUntil(() -> adapter.getChildrenCount(0) == 2);
        // form 101's thumbnail is not cached yet: the placeholder shows while it downloads
        assertFalse(icon(groups, "Site Inspection") instanceof BitmapDrawable);
        release.countDown();
        awaitBackgroundTasks();
        assertTrue(icon(groups, "Site Inspection") instanceof BitmapDrawable);
        // The order of children within the group is not fixed here, so form 104's index is looked
        // up rather than assumed.
        int child = ((FormSimple) adapter.getChild(0, 0)).getFormId() == 104 ? 0 : 1;
        assertEquals(104, ((FormSimple) adapter.getChild(0, child)).getFormId());

        // In the flat positions of an ExpandableListView, the expanded group header is position 0,
        // so child n is at 1 + n; the id argument carries the child index.
        groups.performItemClick(null, 1 + child, child);
        answer(DialogInterface.BUTTON_POSITIVE);
        next(screen, FormActivity.class);
        assertEquals(104, gs.currentForm.getFormId());
    }

    // ---------------------------------------------------------------- in progress

    @Test
    public void inProgressRowShowsWhileTheThumbnailDownloads() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        LibraryListActivity library = logInAsJane();
        // the custom menu starts form 101 without drawing the forms list, so its thumbnail is not cached
        tapMenu(library, 10);
        // Menu entry 10 starts form 101 after a positive answer.
        answer(DialogInterface.BUTTON_POSITIVE);
        ActivityController<FormActivity> form = launch(library, FormActivity.class);
        menu(form.get(), android.R.id.home);
        // Leaving through home and tearing the form down leaves form 101 counted as in progress.
        form.pause().stop().destroy();

        // Menu entry 3 lists in-progress forms, where the uncached thumbnail is checked.
        thumbnailShowsOnceDownloaded(library, 3);
    }

    @Test
    public void inProgressRowOfAFormNameEndingInTheSeparator() throws Exception {
        String definition = new String(Files.readAllBytes(Paths.get("stubs/server/data/forms/102_parts_order.json")), "UTF-8");
        // The republished form 102 has a name ending in '~'.
        server.publishForm(102, definition.replace("Parts Order", "Parts Order~"));
        LibraryListActivity library = logInAsJane();
        ActivityController<FormActivity> form = startForm(library, 2, 102);
        menu(form.get(), android.R.id.home);
        form.pause().stop().destroy();

        LibraryDetailFragment inProgress = openMenu(library, 3);
        // The stored form name keeps the trailing '~'.
        assertEquals("Parts Order~", rows(inProgress).get(0).getFormName());
        // shownRow matches text exactly, so finding the row by 'Parts Order' shows that the
        // displayed name drops the trailing '~'.
        View row = shownRow(inProgress.getListView(), "Parts Order");
        // The mask line of this row is empty.
        assertEquals("", ((TextView) row.findViewById(R.id.formMask)).getText().toString());
    }

    // ---------------------------------------------------------------- search, refresh, counts

    @Test
    public void countsSearchAndRefresh() throws Exception {
        LibraryListActivity library = logInAsJane();
        Map<Integer, LibraryMenuItem> menu = menu(library);
        // badges: dispatches and libraries synced at log-in
        assertEquals(server.dispatchIds(JANE).size(), menu.get(0).count);
        // Badge 0 must equal the server's dispatch count for the user, and badge 1 must count the
        // one library group.
        assertEquals(1, menu.get(1).count);

        LibraryDetailActivity screen = open(library, 2);
        LibraryDetailFragment list = list(screen);
        rows(list);
        Menu options = shadowOf(screen).getOptionsMenu();
        SearchView search = null;
        // The search box is the action view of an options-menu item; if several items held a
        // SearchView, the last one found would be used.
        for (int i = 0; i < options.size(); i++) {
            if (options.getItem(i).getActionView() instanceof SearchView) {
                search = (SearchView) options.getItem(i).getActionView();
            }
        }
        // The value is copied to an effectively final local so the lambdas below can use it.
        SearchView box = search;
        // typing waits 800 ms before the list reloads; clearing the box reloads at once
        assertEquals(Arrays.asList(102), ids(rowsAfter(list, () -> {
            box.setQuery("parts", false);
            // setQuery with submit false only changes the text. Idling the main looper for 800 ms
            // lets the delayed reload fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        })));
        // Clearing the query brings back all four forms.
        assertEquals(4, rowsAfter(list, () -> box.setQuery("", false)).size());

        String definition = new String(Files.readAllBytes(Paths.get("stubs/server/data/forms/102_parts_order.json")), "UTF-8");
        // publishForm returns the new version number, which is checked against the refreshed row.
        int version = server.publishForm(102, definition.replace("Parts Order", "Parts Request"));
        gs.workOffline = true;
        // With workOffline set, the refresh does not take the server's change, so the old name
        // remains.
        assertEquals("Parts Order", rowsAfter(list, () -> shadowOf(screen).clickMenuItem(R.id.library_forms_refresh)).get(0).getFormName());
        gs.workOffline = false;
        // Back online, the same refresh picks up the renamed definition and its new version.
        FormSimple updated = rowsAfter(list, () -> shadowOf(screen).clickMenuItem(R.id.library_forms_refresh)).get(0);
        assertEquals("Parts Request", updated.getFormName());
        assertEquals(version, updated.getVersion());
    }

    // ---------------------------------------------------------------- custom menus

    @Test
    public void customMenusOpenPageAndStartForm() {
        LibraryListActivity library = logInAsJane();
        Map<Integer, LibraryMenuItem> menu = menu(library);
        // Menu entry 10's label joins the form name with its version in parentheses; entry 11 is a
        // web page link.
        assertEquals("Start Site Inspection(v. 3)", menu.get(10).content);
        assertEquals("Safety Rules", menu.get(11).content);

        tapMenu(library, 11);
        WebLinkActivity page = next(library, WebLinkActivity.class);
        WebView web = page.findViewById(R.id.webLinkView);
        // The page address is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "pages/safety.html", shadowOf(web).getLastLoadedUrl());

        tapMenu(library, 10);
        answer(DialogInterface.BUTTON_POSITIVE);
        next(library, FormActivity.class);
        assertEquals(101, gs.currentForm.getFormId());
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsSwitchesDataDumpAndClearCache() {
        LibraryListActivity library = logInAsJane();
        SettingsActivity settings = openSettings(library);
        button(settings, "Email Database and Data").performClick();
        // The started intent wraps another intent in EXTRA_INTENT, whose EXTRA_STREAM must point
        // to a zip file.
        Intent dump = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(dump.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".zip"));

        SwitchCompat offline = settings.findViewById(R.id.offlinePicker);
        // Turning offline mode on sets both the in-memory flag and the stored preference.
        offline.performClick();
        assertTrue(gs.workOffline);
        assertTrue(prefs().getBoolean("offline", false));
        // An advisory alert appears and is dismissed before the switch is clicked again.
        assertTrue(alertMessage().startsWith("Working offline is best used"));
        answer(DialogInterface.BUTTON_POSITIVE);
        offline.performClick();
        assertFalse(gs.workOffline);

        ((SwitchCompat) settings.findViewById(R.id.syncFormsPicker)).performClick();
        // The auto-sync switch starts on, so one click turns it off in memory and in the
        // preferences.
        assertFalse(gs.autoSyncForms);
        assertFalse(prefs().getBoolean("autoSyncForms", true));
        ((SwitchCompat) settings.findViewById(R.id.debugPicker)).performClick();
        assertTrue(gs.debug);

        // Before clearing, entry 11 is the web page.
        assertEquals("Safety Rules", menu(library).get(11).content);
        button(settings, "Clear Form Cache").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // loadLocalFormLibrary(null) returns no forms once the cache is cleared.
        assertTrue(new LibraryUtils(settings).loadLocalFormLibrary(null).isEmpty());
        // a custom form menu whose form is no longer on the device is left out
        Map<Integer, LibraryMenuItem> menu = refreshedMenu(library);
        // The form-starting menu drops out and the entries shift, so the web page moves to id 10
        // and id 11 is empty.
        assertEquals("Safety Rules", menu.get(10).content);
        assertNull(menu.get(11));
    }

    // ---------------------------------------------------------------- diagnostic upload

    @Test
    public void diagnosticUploadReachesCloudAndOffersEmail() throws Exception {
        SettingsActivity settings = openSettings(logInAsJane());
        button(settings, "Upload Database and Data").performClick();
        Intent email = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("bucket fastfield-device-downloads"));
        // The uploaded file name is the last space-separated word of the email text.
        String file = text.substring(text.lastIndexOf(' ') + 1);
        // The assertion message shows the file name when it does not match the expected prefix and
        // .zip suffix.
        assertTrue(file, file.matches("12_34_.*\\.zip"));

        List<String> entries = new ArrayList<>();
        // The server's copy of the upload is unzipped, so the check covers what reached the server
        // rather than the local file.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.deviceUpload(file)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // The upload must include the account's custom menu file.
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.endsWith("/customMenus/12_menu.json")));
    }

    @Test
    public void diagnosticUploadWithServerDownShowsFailure() {
        SettingsActivity settings = openSettings(logInAsJane());
        // With the server stopped, the upload fails.
        server.stop();
        button(settings, "Upload Database and Data").performClick();
        assertTrue(alertMessage().startsWith("Error uploading diagnostic data to the cloud"));
        // No email intent is started after a failed upload.
        assertNull(shadowOf(settings).getNextStartedActivity());
        // A new server is started and stored in the field after the failure has been checked.
        server = StubServer.start(0);
    }

    // ---------------------------------------------------------------- switch account

    @Test
    public void switchAccountReloadsTheOtherAccount() {
        LibraryListActivity library = logInAsJane();
        AlertDialog picker = accountPicker(library);
        ListView accounts = picker.getListView();
        // The picker lists two accounts, and the one to switch to is row 1.
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals("Acme North", accounts.getAdapter().getItem(1));
        // Selecting a row only marks it; the positive button confirms the switch.
        accounts.performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Switching starts a new library screen.
        LibraryListActivity switched = next(library, LibraryListActivity.class);
        // After the switch, app state, the server's record, the local forms, the data-post URL and
        // the API key all belong to account 15.
        assertEquals(15, gs.currentAccountId);
        assertEquals(15, server.activeAccount(JANE));
        assertEquals(Arrays.asList(201), ids(new LibraryUtils(switched).loadLocalFormLibrary(null)));
        assertEquals(server.baseUrl() + "customer/data/15", Utilities.retrieveDataPostOverrideUrl(switched));
        assertEquals("north-key-1", gs.dataPostAPIKey);
        // the first account's custom menus are gone
        assertNull(menu(switched).get(10));
    }

    @Test
    public void switchAccountWithNoAccountsListedClosesThePicker() {
        LibraryListActivity library = logInAsJane();
        // The picker is shown directly with an empty account list, bypassing the menu entry.
        AccountSelectorDialogFragment.newInstance(new ArrayList<com.sydadex.fastfield.fieldmodels.FloatingUserAccount>())
                .show(library.getSupportFragmentManager(), "accountSwitcherDialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ((AccountSelectorDialogFragment) library.getSupportFragmentManager()
                .findFragmentByTag("accountSwitcherDialog")).getDialog();
        // Confirming with nothing to choose closes the dialog and leaves the server's active
        // account at 12.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(12, server.activeAccount(JANE));
    }

    @Test
    public void switchAccountNeedsAChangeAndANetwork() {
        LibraryListActivity library = logInAsJane();
        AlertDialog picker = accountPicker(library);
        // Confirming without choosing another account closes the picker without a switch.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(12, server.activeAccount(JANE));

        ConnectivityManager cm = (ConnectivityManager) gs.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, menu entry 9 shows an alert instead of the picker.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapMenu(library, 9);
        assertTrue(alertMessage().startsWith("You will need an active internet connection in order to switch accounts"));
    }

    // ---------------------------------------------------------------- logout

    @Test
    public void logoutReturnsToLoginScreen() {
        LibraryListActivity library = logInAsJane();
        // Menu entry 8 logs out, starts a logout intent and finishes the library screen.
        tapMenu(library, 8);
        Intent intent = started(library);
        assertEquals("logout", intent.getStringExtra("type"));
        assertTrue(library.isFinishing());
        // The user and account ids are reset to 0.
        assertEquals(0, gs.currentUserId);
        assertEquals(0, gs.currentAccountId);

        // The logout intent is used to build the start screen, which must show its login view.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        assertFalse(gs.isLoggedIn);
        assertFalse(GatekeeperApiClient.getInstance().isSessionTokenValid());
        assertTrue(start.findViewById(R.id.start_login).isShown());
    }

    @Test
    public void expiredSessionLogsOutUnlessWorkingOffline() {
        // Sessions expire after 3 seconds, and the test waits until the client treats its token as
        // invalid.
        server.setSessionLifetimeSeconds(3);
        LibraryListActivity library = logInAsJane();
        waitUntil(() -> !GatekeeperApiClient.getInstance().isSessionTokenValid());

        // While offline, loading the forms list raises no alert despite the expired session.
        gs.workOffline = true;
        rows(list(open(library, 2)));
        assertNull(alert());

        gs.workOffline = false;
        // Back online, opening libraries meets the expired session and shows the timeout alert.
        LibraryDetailActivity screen = open(library, 1);
        assertTrue(alertMessage().startsWith("Your Session Has Timed Out"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert starts a logout intent and finishes the screen.
        assertEquals("logout", started(screen).getStringExtra("type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchedAccountListsNoLibraryGroupOfTheFirstAccount() {
        LibraryListActivity library = logInAsJane();
        AlertDialog picker = accountPicker(library);
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryListActivity switched = next(library, LibraryListActivity.class);
        assertEquals(15, gs.currentAccountId);

        // A DBAdapter is opened on the switched screen's context to count stored library groups,
        // and closed after the count.
        com.sydadex.fastfield.data.DBAdapter db = new com.sydadex.fastfield.data.DBAdapter(switched);
        db.open();
        // "Safety" (account 12) is stored for Jane; account 15 has no library groups.
        assertEquals(0, db.libraryGroupCount());
        db.close();
    }
}
