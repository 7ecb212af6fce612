/*
 * Builds the navigation menu for the library list off the UI thread and then installs it in the
 * list fragment. doInBackground reads counts through LibraryUtils and adds the fixed entries,
 * skipping any whose hidden flag is set in GlobalState. It then appends custom menus, loading them
 * from a JSON file the first time and caching them in GlobalState, and ends with Settings,
 * optional Switch Accounts and Logout. onPostExecute wraps the list in a LibraryMenuAdapter and
 * sets it on the fragment found by R.id.library_list.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryListRefreshTask extends AsyncTask<Void, String, ArrayList<LibraryMenuItem>> {
    /**
     * Held weakly so a pending task does not keep a finished activity alive; onPostExecute checks
     * for null before using it.
     */
    private WeakReference<FragmentActivity> mActivity;
    private String mLibraryName;

    public LibraryListRefreshTask(Activity activity, String libraryName) {
        // The cast runs here, so passing an activity that is not a FragmentActivity fails with a
        // ClassCastException when the task is constructed.
        this.mActivity = new WeakReference<>((FragmentActivity)activity);
        this.mLibraryName = libraryName;
    }

    @Override
    protected ArrayList<LibraryMenuItem> doInBackground(Void... params) {
        Utilities.logInfo("LibraryListRefreshTask", "doInBackground");

        LibraryUtils libUtils = new LibraryUtils(mActivity.get());
        long formInboxCount = libUtils.retrieveFormDispatchCount(this);
        long formInProgressCount = libUtils.retrieveFormInstanceCountByStatus(FormStatus.IN_PROGRESS);
        long formLibraryCount = libUtils.retrieveLibraryGroupCount();
        long formSyncCount = libUtils.retrieveFormInstanceCountByStatus(FormStatus.SYNC);
        long formSubmitCount = libUtils.retrieveFormInstanceCountByStatus(FormStatus.SUBMITTED);

        ArrayList<LibraryMenuItem> menuItems = new ArrayList<>();

        // Build the left menu

        // Inbox menu
        if (!GlobalState.getInstance().inBoxMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.MENU_INBOX, "Inbox", formInboxCount));
        }
        // Libraries menu
        if (!GlobalState.getInstance().libraryMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.MENU_LIBRARIES, "Libraries", formLibraryCount));
        }

        // All Forms menu
        if (!GlobalState.getInstance().formsMenuHidden) {
            // With the Libraries entry shown and a library name containing "Library" or "Forms",
            // the entry gets the generic label; otherwise the name itself is shown, e.g. "Safety
            // Forms" becomes "All Forms" when Libraries is visible and stays "Safety Forms" when
            // it is hidden.
            if (!GlobalState.getInstance().libraryMenuHidden &&
                    (mLibraryName.contains("Library") || mLibraryName.contains("Forms"))) {
                menuItems.add(new LibraryMenuItem(Constants.MENU_ALL_FORMS, "All Forms", 0));
            }
            else {
                menuItems.add(new LibraryMenuItem(Constants.MENU_ALL_FORMS, mLibraryName, 0));
            }
        }

        // In-Progress menu
        menuItems.add(new LibraryMenuItem(Constants.MENU_IN_PROGRESS, "In-Progress", formInProgressCount));

        // Sync menu
        if (!GlobalState.getInstance().syncMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.MENU_SYNC, "Sync", formSyncCount));
        }

        // Submitted menu
        if (!GlobalState.getInstance().submittedMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.MENU_SUBMITTED, "Submitted", formSubmitCount));
        }

        // Kiosk menu
        if (!GlobalState.getInstance().kioskMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.MENU_KIOSK, "Kiosk Mode", 0));
        }

        // Custom menus
        ArrayList<CustomMenu> customMenus = GlobalState.getInstance().customMenus;
        // The file is parsed only when nothing is cached and a file name is configured; later
        // refreshes reuse the cached list.
        if (customMenus == null && !Utilities.stringIsBlank(GlobalState.getInstance().customMenuFile)) {
            try {
                String fileText = Utilities.readFileString(Utilities.customMenuStorageDirectory() + "/" + GlobalState.getInstance().customMenuFile);
                JSONObject jsonObject = new JSONObject(fileText);

                // A file without a "customMenus" array leaves customMenus null, so nothing is
                // added and nothing is cached.
                if (jsonObject.optJSONArray("customMenus") != null) {
                    customMenus = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.optJSONArray("customMenus");

                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject json = jsonArray.optJSONObject(i);
                            // Array elements that are not JSON objects are skipped.
                            if (json != null) {
                                customMenus.add(new CustomMenu(json));
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("LibraryListRefreshTask:doInBackground()", ex.getMessage());
            }
            finally {
                // Runs even after an exception, so a list built partway through the loop is cached
                // as is, while a failure before the array was found caches null and the file is
                // read again on the next refresh.
                GlobalState.getInstance().customMenus = customMenus;
            }
        }

        if (customMenus != null && customMenus.size() > 0) {
            LibraryUtils menuUtils = new LibraryUtils(mActivity.get());
            // i counts only the entries actually added, so custom ids stay consecutive. For a
            // valid form, a url and a missing form, the ids are CUSTOM_MENU+0 and CUSTOM_MENU+1,
            // and the third menu gets -1.
            int i = 0;
            for (CustomMenu menu : customMenus) {
                // Menu types are compared case-insensitively; any type other than form or url is
                // marked -1 and not shown.
                if (menu.getMenuType().equalsIgnoreCase("form")) {
                    // Check that menu entry is still valid. If not, leave it out of the menu.
                    if (menuUtils.formExists(menu.getFormId())) {
                        int formVersion = libUtils.getFormVersionFromLibrary(menu.getFormId());
                        // The label carries the library's form version, e.g. a menu named
                        // "Inspection" with version 3 reads "Inspection(v. 3)".
                        menuItems.add(new LibraryMenuItem(Constants.CUSTOM_MENU+i, menu.getMenuName() + "(v. " + formVersion + ")", 0));
                        // The assigned id is written back into the cached CustomMenu, so the menu
                        // can later be matched to its list entry.
                        menu.setMenuIndex(Constants.CUSTOM_MENU+i);
                        i++;
                    }
                    else {
                        // -1 marks a form menu whose form no longer exists, so it has no list
                        // entry.
                        menu.setMenuIndex(-1);
                    }
                }
                else if (menu.getMenuType().equalsIgnoreCase("url")) {
                    menuItems.add(new LibraryMenuItem(Constants.CUSTOM_MENU+i, menu.getMenuName(), 0));
                    menu.setMenuIndex(Constants.CUSTOM_MENU+i);
                    i++;
                }
                else {
                    menu.setMenuIndex(-1);
                }
            }
        }

        // Settings menu
        menuItems.add(new LibraryMenuItem(Constants.MENU_SETTINGS, "Settings", 0));

        // Switch Accounts menu
        if (!GlobalState.getInstance().switchAccountsMenuHidden) {
            menuItems.add(new LibraryMenuItem(Constants.SWITCH_ACCOUNTS, "Switch Accounts", 0));
        }

        // Logout menu
        menuItems.add(new LibraryMenuItem(Constants.MENU_LOGOUT, "Logout", 0));

        return menuItems;
    }

    @Override
    protected void onPostExecute(ArrayList<LibraryMenuItem> result) {
        // If the activity is gone or the layout has no library_list fragment, the built list is
        // dropped and the old adapter stays.
        if (result != null) {
            if (mActivity.get() != null) {
                LibraryMenuAdapter adapter = new LibraryMenuAdapter(mActivity.get(), R.layout.row_library_menu, result);

                LibraryListFragment listFragment = (LibraryListFragment)
                        mActivity.get().getSupportFragmentManager().findFragmentById(R.id.library_list);

                if (listFragment != null) {
                    listFragment.setListAdapter(adapter);
                }
            }
        }
    }
}
