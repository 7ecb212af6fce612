package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KioskAnonPushMediaTest extends AppTest {

    /** Taps the left-menu entry with the given id and returns the list screen it opens. */
    private LibraryDetailActivity openMenu(LibraryListActivity library, int menuId) {
        LibraryListFragment menu = (LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitUntil(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 0);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) list.getAdapter().getItem(i)).id == menuId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return next(library, LibraryDetailActivity.class);
            }
        }
        fail("no menu entry " + menuId);
        return null;
    }

    /** Taps the form's row in the list screen and OK in the confirmation; returns the form screen. */
    private FormActivity startForm(LibraryDetailActivity screen, int formId) {
        LibraryDetailFragment fragment = (LibraryDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        waitUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        ListAdapter rows = fragment.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((FormSimple) rows.getItem(i)).getFormId() == formId) {
                ListView list = fragment.getListView();
                list.performItemClick(rows.getView(i, null, list), i, i);
                clickDialog(DialogInterface.BUTTON_POSITIVE);
                return next(screen, FormActivity.class);
            }
        }
        fail("no form " + formId);
        return null;
    }

    private static void clickDialog(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(button).performClick();
    }

    @Test
    public void explore() {
        long t0 = System.currentTimeMillis();
        LibraryListActivity lib = logInAsJane();
        long t1 = System.currentTimeMillis();
        FormActivity form = startForm(openMenu(lib, 2), 101);
        System.out.println("TIMES login " + (t1 - t0) + " form " + (System.currentTimeMillis() - t1));
        assertNotNull(gs.currentForm);
    }
}
