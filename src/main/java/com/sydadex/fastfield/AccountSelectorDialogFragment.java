/*
 * Shows the accounts passed in through the fragment arguments as a single-choice dialog,
 * preselecting the one flagged as selected, and on SWITCH calls back the host activity, which then
 * reads the chosen account through getSelectedFloatingUserAccount. The host must implement
 * FloatingUserSelectorDialogListener, which onAttach checks before any dialog is built. When the
 * arguments hold no list, an error dialog with a single OK button is shown instead.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectorDialogFragment extends DialogFragment
{
    List<FloatingUserAccount> accountList;
    /**
     * Index of the checked row; it stays 0 when no account is flagged, so the first row is
     * preselected.
     */
    private int selectedItem;
    /**
     * Index flagged at load, or -1 if none; SWITCH compares against it to detect a real change.
     */
    private int selectedItemOnLoad = -1;

    /**
     * Casting the host context here makes a host without the listener fail on attach rather than
     * on the first SWITCH press.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FloatingUserSelectorDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FloatingUserSelectorDialogListener");
        }
    }

    public interface FloatingUserSelectorDialogListener {
        void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog);
    }

    private FloatingUserSelectorDialogListener listener;

    /**
     * Storing the list in the arguments bundle lets onCreateDialog read it back after the fragment
     * is recreated.
     */
    public static AccountSelectorDialogFragment newInstance(ArrayList<? extends Parcelable> accountList)
    {
        AccountSelectorDialogFragment frag = new AccountSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("accountList", accountList);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState)
    {
        if (getArguments() != null) {
            accountList = getArguments().getParcelableArrayList("accountList");
        }

        if (accountList != null) {

            String[] stringArray = new String[accountList.size()];
            for (int i = 0; i < accountList.size(); i++) {
                String accountName = accountList.get(i).getAccountName();
                stringArray[i] = accountName;

                // If several accounts are flagged, the last one wins.
                if (accountList.get(i).isSelected()) {
                    selectedItem = i;
                    selectedItemOnLoad = selectedItem;
                }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // mutate() gives this dialog its own drawable state, so the tint does not leak to
            // other uses of the same icon.
            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.menu_supervisor_account).mutate();
            icon.setColorFilter(getResources().getColor(R.color.navigation_bar), PorterDuff.Mode.MULTIPLY);
            alertDialogBuilder.setIcon(icon);

            alertDialogBuilder
                    .setTitle("Select an Account")
                    .setSingleChoiceItems(stringArray, selectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedItem = which;
                        }
                    })
                    .setPositiveButton("SWITCH", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Notifies the host only when the choice differs from the account
                            // marked selected at load. If no account was marked, the load index
                            // stays -1, so any SWITCH on a non-empty list notifies.
                            if (selectedItem != selectedItemOnLoad && selectedItem < accountList.size()) {
                                listener.onFloatingUserAccountSelect(AccountSelectorDialogFragment.this);
                            }
                            else {
                                dismiss();
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });

            return alertDialogBuilder.create();
        }
        else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Error Retrieving Account List");
            alertDialogBuilder.setMessage("Please check your internet connection and try again.");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                }
            });

            return alertDialogBuilder.create();
        }
    }

    /**
     * Only meaningful after the listener fires, since that path ensures selectedItem is a valid
     * index into accountList.
     */
    public FloatingUserAccount getSelectedFloatingUserAccount() {

        return accountList.get(selectedItem);
    }
}
