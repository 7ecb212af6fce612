package com.sydadex.fastfield;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports allowing list items to be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class LibraryListFragment extends ListFragment {
    private final String LOG_TAG = LibraryDetailFragment.class.getSimpleName();
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private String libraryName;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Runs the menu rebuild and blocks the calling thread until its background work ends. The
     * adapter is set later in onPostExecute, so the list has not changed yet when this returns.
     * Failures, including interruption, are only logged.
     */
    public void refreshListing() {
        Utilities.logInfo(LOG_TAG, "refreshListing");

        try {
            AsyncTask<Void, String, ArrayList<LibraryMenuItem>> task =
                    new LibraryListRefreshTask(getActivity(), libraryName).execute();

            task.get();

        } catch (Exception ex) {
            Utilities.logError(LOG_TAG, ex.getMessage());
        }

    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(int position);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public LibraryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // Read here so refreshListing can pass it to the task. The task calls contains on it, so
        // it must be set before any refresh.
        libraryName = res.getString(R.string.library_name);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Kept until onDetach swaps back to the no-op callbacks, so clicks after detach notify
        // nothing.
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Every path returns true. Ids without a case, such as 7, 8, 9 and custom ids from 10, leave
     * the title unchanged.
     */
    public Boolean setMenuTitle(ActionBar supportActionBar, int menuId) {

        // Manage Action Bar Title based on selected menu
        switch (menuId) {
            case Constants.MENU_INBOX:
                supportActionBar.setTitle("Form Inbox");
                return true;
            case Constants.MENU_LIBRARIES:
                supportActionBar.setTitle("Libraries");
                return true;
            case Constants.MENU_ALL_FORMS:
                // The title is the library_name string plus a suffix, for example "Safety" becomes
                // "Safety Library".
                supportActionBar.setTitle(getResources().getString(R.string.library_name) + " Library");
                return true;
            case Constants.MENU_IN_PROGRESS:
                supportActionBar.setTitle("In-Progress");
                return true;
            case Constants.MENU_SYNC:
                supportActionBar.setTitle("Ready To Sync");
                return true;
            case Constants.MENU_SUBMITTED:
                supportActionBar.setTitle("Submitted");
                return true;
            case Constants.MENU_KIOSK:
                supportActionBar.setTitle("Kiosk Mode");
                return true;
        }

        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Handle Nav Selection based on position
        int menuId = getMenuId(position);
        // In two-pane layout a tap on the entry that is already selected is ignored. Id 9 is
        // exempt, so it always reaches the activity.
        if (GlobalState.getInstance().isTwoPane && menuId != Constants.SWITCH_ACCOUNTS &&
                menuId == GlobalState.getInstance().menuSelectedPosition) {
            Utilities.logInfo("LibraryListFragment",
                "Menu is already in selected positioning. returning.");
            return;
        }

        // Make Action Bar Title based on selected menu
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity != null ? activity.getSupportActionBar() : null;
        Boolean menuTitleSet = setMenuTitle(supportActionBar, menuId);

        // Notify the activity of the selection
        mCallbacks.onItemSelected(menuId);

        // Keep track of the selected position
        if (menuTitleSet) {
            // Stores the menu id, not the list row. The row is used only for the list's own check
            // state.
            GlobalState.getInstance().menuSelectedPosition = menuId;
            listView.setItemChecked(position, true);
            listView.setSelection(position);
            listView.setSelected(true);
        }
        else {
            GlobalState.getInstance().menuSelectedPosition = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored for INVALID_POSITION, so onViewCreated restores only a real row.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION clears the check on the previously activated row instead of checking a row.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Maps a list row to its menu id. With no adapter or no item the result is 0, the Inbox id.
     */
    private int getMenuId(int listPosition) {
        int menuId = 0;

        LibraryMenuAdapter listAdapter = (LibraryMenuAdapter) getListAdapter();
        if (listAdapter != null && listAdapter.getItem(listPosition) != null) {
            LibraryMenuItem item = listAdapter.getItem(listPosition);
            menuId = item.id;
        }
        return menuId;
    }
}
