package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10 to J13: fill a form page by page, drafts, submit with media, the Sync folder. */
public class FormJobsTest extends AppTest {

    private LibraryDetailFragment openMenu(LibraryListActivity list, int menuId) {
        LibraryListFragment menu = (LibraryListFragment) list.getSupportFragmentManager().findFragmentById(R.id.library_list);
        ListView lv = menu.getListView();
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) lv.getAdapter().getItem(i)).id == menuId) {
                shadowOf(lv).performItemClick(i);
                LibraryDetailActivity detail = next(list, LibraryDetailActivity.class);
                LibraryDetailFragment f = (LibraryDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
                waitUntil(() -> f.getListAdapter() != null);
                return f;
            }
        }
        throw new AssertionError("no menu " + menuId);
    }

    private FormActivity startForm(LibraryListActivity list, int formId) {
        LibraryDetailFragment forms = openMenu(list, 2);
        for (int i = 0; i < forms.getListAdapter().getCount(); i++) {
            if (((FormSimple) forms.getListAdapter().getItem(i)).getFormId() == formId) {
                shadowOf(forms.getListView()).performItemClick(i);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return next(forms.getActivity(), FormActivity.class);
            }
        }
        throw new AssertionError("no form " + formId);
    }

    private static String page(FormActivity form) {
        return ((TextView) form.findViewById(R.id.pagename)).getText().toString();
    }

    private static void dump(FormActivity form) {
        ViewGroup l = form.findViewById(R.id.formLayout);
        System.out.println("PAGE " + page(form) + " children " + l.getChildCount());
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            TextView name = v.findViewById(R.id.name);
            System.out.println("  " + v.getClass().getSimpleName() + " " + (name == null ? "" : name.getText()));
        }
    }

    @Test
    public void explore() {
        FormActivity form = startForm(logInAsJane(), 101);
        dump(form);
        form.findViewById(R.id.btnNext).performClick();
        dump(form);
        form.findViewById(R.id.btnNext).performClick();
        dump(form);
        System.out.println("next vis " + form.findViewById(R.id.btnNext).getVisibility() + " prev " + form.findViewById(R.id.btnPrev).getVisibility());
        form.findViewById(R.id.btnIndex).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("IDX " + lv.getAdapter().getItem(i));
        form.findViewById(R.id.btnValidation).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("VAL " + lv.getAdapter().getItem(i));
    }
}
