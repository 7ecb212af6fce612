package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J22 list pickers, J25 lookups, J26 sub-forms. */
public class ListsLookupsSubformsTest extends AppTest {

    /** Logs in, opens All Forms from the left menu and starts the named form. */
    private FormActivity startForm(String formName) {
        LibraryListActivity lib = logInAsJane();
        LibraryListFragment menu = (LibraryListFragment) lib.getSupportFragmentManager().findFragmentById(R.id.library_list);
        ListView items = menu.getListView();
        waitUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) items.getAdapter().getItem(i)).id == 2) {
                items.performItemClick(null, i, i);
            }
        }
        LibraryDetailActivity detail = next(lib, LibraryDetailActivity.class);
        LibraryDetailFragment forms = (LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        int[] row = {-1};
        waitUntil(() -> {
            ListView lv = forms.getListView();
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                if (formName.equals(((FormSimple) lv.getAdapter().getItem(i)).getFormName())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        forms.getListView().performItemClick(null, row[0], row[0]);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return next(detail, FormActivity.class);
    }

    private static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
    }

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FormActivity form = startForm("Parts Order");
        LinearLayout layout = form.findViewById(R.id.formLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            System.out.println("VIEW " + layout.getChildAt(i).getClass().getSimpleName());
        }
        layout.getChildAt(1).findViewById(R.id.listPicker).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(form).getNextStartedActivity();
        System.out.println("STARTED " + started + " dlg " + ShadowDialog.getLatestDialog());
        ListPickerFilterActivity picker = org.robolectric.Robolectric.buildActivity(ListPickerFilterActivity.class, started).setup().get();
        ListView lv = picker.findViewById(R.id.list_view);
        System.out.println("ITEMS " + lv.getAdapter().getCount());
        lv.performItemClick(null, 1, 1);
        System.out.println("finishing " + picker.isFinishing() + " " + org.robolectric.Shadows.shadowOf(picker).getResultCode());
        org.robolectric.Shadows.shadowOf(form).receiveResult(started, org.robolectric.Shadows.shadowOf(picker).getResultCode(), null);
        waitUntil(() -> true);
        System.out.println("DESC " + gs.currentForm.getField("part_desc").getValue() + " PRICE " + gs.currentForm.getField("part_price").getValue());
    }
}
