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
