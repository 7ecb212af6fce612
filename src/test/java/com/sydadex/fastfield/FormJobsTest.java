package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10 to J13: fill a form page by page, drafts, submit with media, the Sync folder. */
public class FormJobsTest extends AppTest {

    private LibraryDetailActivity openMenu(LibraryListActivity list, int menuId) {
        LibraryListFragment menu = (LibraryListFragment) list.getSupportFragmentManager().findFragmentById(R.id.library_list);
        ListView lv = menu.getListView();
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) lv.getAdapter().getItem(i)).id == menuId) {
                shadowOf(lv).performItemClick(i);
                return next(list, LibraryDetailActivity.class);
            }
        }
        throw new AssertionError("no menu " + menuId);
    }

    @Test
    public void explore() {
        LibraryListActivity list = logInAsJane();
        LibraryDetailActivity detail = openMenu(list, 2);
        LibraryDetailFragment f = (LibraryDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
        waitUntil(() -> f.getListAdapter() != null);
        System.out.println("ROWS " + f.getListAdapter().getCount());
        for (int i = 0; i < f.getListAdapter().getCount(); i++) System.out.println(f.getListAdapter().getItem(i));
        shadowOf(f.getListView()).performItemClick(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FormActivity form = next(detail, FormActivity.class);
        System.out.println("FORM " + gs.currentForm.getFormName());
    }
}
