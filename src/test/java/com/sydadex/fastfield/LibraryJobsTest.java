package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The library screens: All Forms, Libraries, list housekeeping, custom menus, settings, account switch, logout. */
public class LibraryJobsTest extends AppTest {

    /** Taps the left-menu row with the given menu id. */
    private void tapMenu(LibraryListActivity library, int menuId) {
        LibraryListFragment menu = (LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitUntil(() -> menu.getListAdapter() != null);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) list.getAdapter().getItem(i)).id == menuId) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + menuId);
    }

    private static LibraryDetailFragment detail(LibraryDetailActivity activity) {
        return (LibraryDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static void confirm() {
        waitUntil(() -> latestAlert() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @org.junit.Before
    public void logs() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private LibraryDetailActivity open(LibraryListActivity library, int menuId) {
        tapMenu(library, menuId);
        return next(library, LibraryDetailActivity.class);
    }

    @Test
    public void librariesExpandAndStartForm() {
        LibraryListActivity library = logInAsJane();
        LibraryDetailActivity libs = open(library, 1);
        LibraryGroupFragment f = (LibraryGroupFragment) libs.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        android.widget.ExpandableListView ex = f.getView().findViewById(R.id.lvExp);
        waitUntil(() -> ex.getExpandableListAdapter() != null && ex.getExpandableListAdapter().getGroupCount() > 0);
        ex.expandGroup(0);
        waitUntil(() -> ex.getExpandableListAdapter().getChildrenCount(0) > 0);
        System.out.println("CHILDREN " + ex.getExpandableListAdapter().getChildrenCount(0));
        ex.performItemClick(null, 1, 0);
        confirm();
        next(libs, FormActivity.class);
        System.out.println("FORM " + gs.currentForm.getFormId());
    }

    @Test
    public void customMenus() {
        LibraryListActivity library = logInAsJane();
        LibraryListFragment menu = (LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitUntil(() -> menu.getListAdapter() != null);
        for (int i = 0; i < menu.getListAdapter().getCount(); i++) {
            LibraryMenuItem it = (LibraryMenuItem) menu.getListAdapter().getItem(i);
            System.out.println("MENU " + it.id + " " + it.content + " " + it.count);
        }
        tapMenu(library, 11);
        android.content.Intent web = shadowOf(library).getNextStartedActivity();
        System.out.println("WEB " + web);
        System.out.println("WEBURL " + web.getStringExtra("url"));
        tapMenu(library, 10);
        confirm();
        next(library, FormActivity.class);
        System.out.println("FORM " + gs.currentForm.getFormId());
    }

    @Test
    public void settingsAndUpload() {
        LibraryListActivity library = logInAsJane();
        tapMenu(library, 7);
        SettingsActivity settings = next(library, SettingsActivity.class);
        android.widget.Button up = null;
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>();
        q.add(settings.getWindow().getDecorView());
        while (!q.isEmpty()) {
            android.view.View v = q.poll();
            if (v instanceof android.widget.Button && "Upload Database and Data".equals(((android.widget.Button) v).getText().toString())) up = (android.widget.Button) v;
            if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) q.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        up.performClick();
        android.content.Intent[] n = new android.content.Intent[1];
        waitUntil(() -> (n[0] = shadowOf(settings).getNextStartedActivity()) != null || latestAlert() != null);
        System.out.println("UPLOAD " + n[0] + " " + (n[0] != null ? n[0].getExtras() : latestAlert()));
    }

    @Test
    public void switchAccount() {
        LibraryListActivity library = logInAsJane();
        tapMenu(library, 9);
        waitUntil(() -> library.getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog") != null);
        AccountSelectorDialogFragment d = (AccountSelectorDialogFragment) library.getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ad = (AlertDialog) d.getDialog();
        ListView lv = ad.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("ACC " + lv.getAdapter().getItem(i));
        lv.performItemClick(null, 1, 1);
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryListActivity after = next(library, LibraryListActivity.class);
        System.out.println("ACCOUNT " + gs.currentAccountId + " server " + server.activeAccount(JANE));
        System.out.println("LIB " + new com.sydadex.fastfield.utility.LibraryUtils(after).loadLocalFormLibrary(null).size());
    }

    @Test
    public void logoutAndExpiry() {
        server.setSessionLifetimeSeconds(3);
        LibraryListActivity library = logInAsJane();
        waitUntil(() -> !com.sydadex.fastfield.gatekeeper.GatekeeperApiClient.getInstance().isSessionTokenValid());
        LibraryDetailActivity forms = open(library, 2);
        confirm();
        StartActivity s = next(forms, StartActivity.class);
        System.out.println("LOGGEDIN " + gs.isLoggedIn + " " + gs.currentUserId);
    }

    @Test
    public void logoutMenu() {
        LibraryListActivity library = logInAsJane();
        tapMenu(library, 8);
        StartActivity s = next(library, StartActivity.class);
        System.out.println("LOGGEDIN " + gs.isLoggedIn + " " + gs.currentUserId + " finishing " + library.isFinishing());
    }

    @Test
    public void allFormsListsLibraryAndStartsForm() {
        LibraryListActivity library = logInAsJane();
        tapMenu(library, 2);
        LibraryDetailActivity forms = next(library, LibraryDetailActivity.class);
        LibraryDetailFragment list = detail(forms);
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        ListAdapter adapter = list.getListAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("ROW " + ((FormSimple) adapter.getItem(i)).getFormName());
            if (((FormSimple) adapter.getItem(i)).getFormId() == 101) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        list.getListView().performItemClick(null, row, row);
        confirm();
        FormActivity form = next(forms, FormActivity.class);
        assertEquals(101, gs.currentForm.getFormId());
    }
}
