/*
 * Runs the main form-listing screen, in either a two-pane layout (a list fragment beside a detail
 * container) or a one-pane layout that opens a detail activity for each menu. Menu picks from the
 * list fragment arrive in onItemSelected, which swaps the detail fragment, opens settings, logs
 * out, switches accounts or runs a custom menu. After every resume, onPostResume picks a default
 * menu from shared GlobalState flags and the local in-progress count, then calls checkRemoteOpen
 * to use up any pending launch token and open a dispatch or library form. Network and storage work
 * runs in static AsyncTask classes that hold the activity through a WeakReference and report back
 * on the main thread. The shared progressDialog is shown before a task starts and hidden in that
 * task's onPostExecute or in onDestroy.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.FloatingUserSwitchResult;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements both the list fragment's callbacks and the account selector's listener, so menu taps
 * and account picks from those components arrive here.
 */
public class LibraryListActivity extends AppCompatActivity implements LibraryListFragment.Callbacks
        , AccountSelectorDialogFragment.FloatingUserSelectorDialogListener {
    private static final String TAG = "LibraryListActivity";

    /**
     * The handler is passed into the progress dialog at construction time. The nested tasks reach
     * that same dialog through their weak activity reference, so one dialog instance serves every
     * task started from this screen.
     */
    private Handler progressHandler = new Handler();
    private TaskProgressDialog progressDialog = new TaskProgressDialog(this.progressHandler, this);
    /**
     * Set to true only in onCreate, when the layout has a detail container and an action bar
     * exists. It decides, in every menu path, whether a fragment is replaced in place or a
     * separate detail activity is started.
     */
    private boolean mTwoPane;

    @Override
    protected void onResume() {
        super.onResume();
        Utilities.logInfo(TAG, "onResume");
    }

    @Override
    protected void onPostResume() {
        // Runs after every resume, including a return from any activity this screen started. It
        // rebuilds the menu selection from global state each time, so the selection is recomputed
        // rather than kept from the last visit.
        super.onPostResume();

        // Cleared so that checkRemoteOpen's currentForm != null test only sees a form loaded
        // during this pass. Without this line, a form left over from an earlier screen could
        // reopen FormActivity.
        GlobalState.getInstance().currentForm = null;

        // In two-pane mode, pick the menu to display
        if (mTwoPane == true) {

            // Check to see if also in offline mode
            RelativeLayout vLayout = findViewById(R.id.bottomOfflineTwoPane);
            // The offline banner may be missing from the inflated layout, so it is null-checked
            // first. It is visible only while workOffline is true and is hidden otherwise.
            if (vLayout != null) {
                if (GlobalState.getInstance().workOffline == true) {
                    vLayout.setVisibility(View.VISIBLE);
                } else {
                    vLayout.setVisibility(View.GONE);
                }
            }

            // Default menu for the two-pane layout:
            // 1. Form Inbox for dispatch or inbox launches, unless the inbox menu is hidden
            // 2. Else In-Progress if there are in-progress forms
            // 3. Else Forms, else Libraries, else In-Progress
            int menuIdx = GlobalState.getInstance().menuSelectedPosition;

            //  ** Custom menus are handled as a special case here... **
            int tempMenuIdx = menuIdx >= Constants.CUSTOM_MENU ? Constants.MENU_ALL_FORMS : menuIdx; // Set non-2-panel menus to default

            // tempMenuIdx maps every id at or above CUSTOM_MENU to MENU_ALL_FORMS, so custom menus
            // also get a freshly computed default. The listed ids, such as SETTINGS or LOGOUT, are
            // recomputed too, so a resume never repeats their action. Ids that are not listed, for
            // example MENU_SUBMITTED, fall to default and are selected again as they are.
            switch (tempMenuIdx) {
                case Constants.MENU_INBOX: // Inbox
                case Constants.MENU_LIBRARIES: // Libraries
                case Constants.MENU_ALL_FORMS: // Forms
                case Constants.MENU_IN_PROGRESS: // In progress
                case Constants.MENU_KIOSK: //Kiosk
                case Constants.MENU_SETTINGS: //Settings menu
                case Constants.MENU_LOGOUT: // logout
                case Constants.SWITCH_ACCOUNTS: // FLoating user account switcher

                    // Any of the three launch flags selects the inbox, unless the inbox menu is
                    // hidden. The flags themselves are cleared later, at the end of
                    // checkRemoteOpen.
                    if ((GlobalState.getInstance().isDispatchLaunch || GlobalState.getInstance().isDispatchRefLaunch || GlobalState.getInstance().isOpenInBox) && !GlobalState.getInstance().inBoxMenuHidden) {
                        menuIdx = Constants.MENU_INBOX;
                    } else {
                        LibraryUtils libraryUtils = new LibraryUtils(LibraryListActivity.this);
                        // Counts in-progress instances in local storage on each resume. Example: a
                        // count of 3 selects IN_PROGRESS. A count of 0 with the forms menu visible
                        // selects ALL_FORMS. A count of 0 with forms hidden but libraries visible
                        // selects LIBRARIES. With both hidden it falls back to IN_PROGRESS.
                        long progressCount = libraryUtils.retrieveFormInstanceCountByStatus(FormStatus.IN_PROGRESS);
                        if (progressCount > 0) {
                            menuIdx = Constants.MENU_IN_PROGRESS;
                        } else if (!GlobalState.getInstance().formsMenuHidden) {
                            menuIdx = Constants.MENU_ALL_FORMS;
                        } else if (!GlobalState.getInstance().libraryMenuHidden) {
                            menuIdx = Constants.MENU_LIBRARIES;
                        } else {//default menu
                            menuIdx = Constants.MENU_IN_PROGRESS;
                        }
                    }

                    // The global selection is stored before the detail view changes, because
                    // onItemSelected only receives the id and does not write menuSelectedPosition
                    // itself.
                    GlobalState.getInstance().menuSelectedPosition = menuIdx;
                    onItemSelected(menuIdx);
                    break;
                default:
                    // This branch re-selects the stored menu unchanged, for example SYNC or
                    // SUBMITTED.
                    onItemSelected(GlobalState.getInstance().menuSelectedPosition);
            }

            // Skipped while isOpenInBox is set, because the inbox has already been chosen above
            // and shown through onItemSelected.
            if (!GlobalState.getInstance().isOpenInBox) {
                checkRemoteOpen();
            }

        } else {

            // The one-pane layout uses its own offline banner, with the same null check and the
            // same workOffline rule as the two-pane banner.
            RelativeLayout vLayout = findViewById(R.id.bottomOfflineOnePane);
            if (vLayout != null) {
                if (GlobalState.getInstance().workOffline == true) {
                    vLayout.setVisibility(View.VISIBLE);
                } else {
                    vLayout.setVisibility(View.GONE);
                }
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // In one-pane mode the action bar shows the home area and the custom main layout
                // in place of the title that onCreate set.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(R.layout.action_bar_main);
            }

            // In one-pane mode the detail view is not opened here. Only the stored selection
            // changes: IN_PROGRESS when at least one in-progress instance exists, otherwise
            // ALL_FORMS. The list is then refreshed.
            LibraryUtils libraryUtils = new LibraryUtils(LibraryListActivity.this);
            long progressCount = libraryUtils.retrieveFormInstanceCountByStatus(FormStatus.IN_PROGRESS);
            if (progressCount > 0) {
                GlobalState.getInstance().menuSelectedPosition = Constants.MENU_IN_PROGRESS;
            } else {
                GlobalState.getInstance().menuSelectedPosition = Constants.MENU_ALL_FORMS;
            }
            // The list fragment is looked up by its id in the layout set in onCreate, and its
            // listing is refreshed on every resume.
            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager().findFragmentById(R.id.library_list);
            libraryListFragment.refreshListing();

            // In one-pane mode this always runs, so an isOpenInBox request is handled by
            // checkRemoteOpen's last branch.
            checkRemoteOpen();
        }

        // A new, unattached detail fragment is created only to call syncPendingFormQueueIfOnline
        // with this activity. It is never added to the fragment manager, and the call is made only
        // when autoSyncForms is on.
        LibraryDetailFragment libraryDetailFragment = new LibraryDetailFragment();
        if (GlobalState.getInstance().autoSyncForms)
            libraryDetailFragment.syncPendingFormQueueIfOnline(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.logInfo(TAG, "onCreate");

        ActionBar actionBar = getSupportActionBar();
        // The content view must be set before the findViewById lookup below. The action bar
        // reference is taken first and is not affected by the content view.
        setContentView(R.layout.activity_library_list);

        // Two-pane mode needs both the detail container and an action bar. A large layout that has
        // no action bar stays in one-pane mode, with mTwoPane left false.
        if (findViewById(R.id.library_detail_container) != null && actionBar != null) {
            // The detail container view will be present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // The title comes from the stored selection. Ids that are not listed, such as
            // settings, logout or custom menus, leave the title unchanged until onItemSelected
            // sets it through setMenuTitle.
            switch (GlobalState.getInstance().menuSelectedPosition) {
                case Constants.MENU_INBOX:
                    actionBar.setTitle("Form Inbox");
                    break;
                case Constants.MENU_LIBRARIES:
                    actionBar.setTitle("Libraries");
                    break;
                case Constants.MENU_ALL_FORMS:
                    actionBar.setTitle("All Forms");
                    break;
                case Constants.MENU_IN_PROGRESS:
                    actionBar.setTitle("In-Progress");
                    break;
                case Constants.MENU_SYNC:
                    actionBar.setTitle("Ready To Sync");
                    break;
                case Constants.MENU_SUBMITTED:
                    actionBar.setTitle("Submitted");
                    break;
                case Constants.MENU_KIOSK:
                    actionBar.setTitle("Kiosk Mode");
                    break;
            }


            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            GlobalState.getInstance().isTwoPane = true;

            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);
            // In two-pane mode the list fragment is told to mark tapped items as activated.
            libraryListFragment.setActivateOnItemClick(true);
        } else if (actionBar != null) {
            // The one-pane title is fixed and does not depend on the stored selection.
            actionBar.setTitle("Forms");
        }
    }

    /**
     * Handles a click on a form instance's report button.
     */
    public void onShowFormReportClick(View view) {
        // The tapped button's tag holds the form instance identifier, which is taken through
        // toString. The instance is then loaded from local storage.
        String formInstanceIdentifier = ((ImageButton) view).getTag().toString();
        LibraryUtils libraryUtils = new LibraryUtils(LibraryListActivity.this);
        Form selectedFormInstance = libraryUtils.retrieveFormInstanceForm(formInstanceIdentifier);

        // A PDF report already stored for this instance is preferred. Only when there is none, or
        // the activity is finishing, does the download branch below run, and then only if the
        // instance was found.
        String pdfFilePath = LibraryUtils.getPdfReportFilePathIfExists(selectedFormInstance);

        if (pdfFilePath != null && !isFinishing()) {

            Bundle bundle = new Bundle();
            // The report path goes into the extras under the key "pdfFilePath" for the viewer
            // activity.
            bundle.putString("pdfFilePath", pdfFilePath);

            Intent mIntent = new Intent(this.getApplicationContext(), PDFReportActivity.class);
            mIntent.putExtras(bundle);
            startActivity(mIntent);

        } else if (selectedFormInstance != null) {
            try {
                // The download task is given the shared progress dialog. An exception while
                // creating or starting the task is only logged, and the user sees no message.
                new LibraryUtils.DownloadAndViewPDFTask(this, this.progressDialog).execute(selectedFormInstance);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, "onShowFormReportClick: " + e.getMessage());
            }
        }
    }

    /** Tells the user that the dispatch a launch asked for cannot be found. */
    private void showDispatchNotFound() {
        // The button has no listener, so it just dismisses the dialog. This dialog is used by
        // checkRemoteOpen and by both dispatch-loading tasks.
        new AlertDialog.Builder(this)
                .setTitle("Dispatch Not Found")
                .setMessage("The requested Form Dispatch cannot be found. Contact your Administrator to ensure that the Form has not been recalled.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Handles at most one pending launch request from GlobalState, in this order: dispatch by id,
     * dispatch by reference, opening a library form, then opening the inbox. Each token branch
     * clears its flags and the token before the work, so a failure does not repeat on the next
     * resume. The resets at the end clear the remaining flags whichever branch ran.
     */
    private void checkRemoteOpen() {

        LibraryUtils libraryUtils = new LibraryUtils(LibraryListActivity.this);

        // This branch needs a non-blank token and the isDispatchLaunch flag. It is checked before
        // the reference launch, so when both flags are set it wins.
        if (!Utilities.stringIsBlank(GlobalState.getInstance().launchToken) && GlobalState.getInstance().isDispatchLaunch) {
            try {

                if (GlobalState.getInstance().isNotification) {
                    // For a notification launch, only the user named in notificationUser may
                    // continue. A null or different name returns before the token and flags are
                    // cleared, and also before the final resets, so the launch stays pending for a
                    // later resume.
                    if (GlobalState.getInstance().notificationUser == null || !GlobalState.getInstance().notificationUser.equalsIgnoreCase(GlobalState.getInstance().currentUserName)) {
                        return;
                    }
                }

                GlobalState.getInstance().isNotification = true;
                //Consume the trigger right after assigning the references to the local variables
                GlobalState.getInstance().isDispatchLaunch = false;
                GlobalState.getInstance().isDispatchRefLaunch = false;

                // The token is copied to a local and then cleared globally. This uses up the
                // request even if parsing or loading fails below.
                String launchToken = GlobalState.getInstance().launchToken;
                GlobalState.getInstance().launchToken = null;

                // If an instance of this dispatch is already in progress locally, that instance is
                // reopened and no new one is created from the inbox.
                boolean dispatchInProgress = libraryUtils.formDispatchInProgress(launchToken);
                if (dispatchInProgress) {
                    GlobalState.getInstance().menuSelectedPosition = Constants.MENU_IN_PROGRESS;
                    String localFormIdent = libraryUtils.getFormDispatchInProgressInstanceId(launchToken);
                    GlobalState.getInstance().currentForm = libraryUtils.retrieveFormInstanceForm(localFormIdent);
                } else {
                    GlobalState.getInstance().menuSelectedPosition = Constants.MENU_INBOX;
                    // Integer.valueOf parses the token into the dispatch id, and the raw string
                    // travels with it for the anonymous status update. Example: token "42" passes
                    // Integer 42 and "42". A non-numeric token throws NumberFormatException, which
                    // the catch below logs.
                    new LoadFormDispatchByIdentifierTask(LibraryListActivity.this).execute(Integer.valueOf(launchToken), launchToken);
                }

                // Only the in-progress branch sets currentForm synchronously, and onPostResume
                // cleared it before. So FormActivity is started here only for an existing local
                // instance; in the inbox case the async task starts it itself.
                if (GlobalState.getInstance().currentForm != null) {
                    startActivity(new Intent(LibraryListActivity.this, FormActivity.class));
                } else if (dispatchInProgress) {
                    // An in-progress record whose instance could not be loaded shows the not-found
                    // dialog.
                    showDispatchNotFound();
                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG + ":checkRemoteOpen - open dispatch", e.getMessage());
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().launchToken) && GlobalState.getInstance().isDispatchRefLaunch) {
            try {
                //Consume the trigger right after assigning the references to the local variables
                GlobalState.getInstance().isDispatchLaunch = false;
                GlobalState.getInstance().isDispatchRefLaunch = false;

                String launchToken = GlobalState.getInstance().launchToken;
                GlobalState.getInstance().launchToken = null;

                // The in-progress lookup here is by reference id, not by numeric dispatch id.
                boolean dispatchInProgress = libraryUtils.formDispatchInProgressRef(launchToken);
                if (dispatchInProgress) {
                    GlobalState.getInstance().menuSelectedPosition = Constants.MENU_IN_PROGRESS;
                    String localFormIdent = libraryUtils.getFormDispatchRefInProgressInstanceId(launchToken);
                    GlobalState.getInstance().currentForm = libraryUtils.retrieveFormInstanceForm(localFormIdent);
                } else {
                    GlobalState.getInstance().menuSelectedPosition = Constants.MENU_INBOX;
                    new LoadFormDispatchByReferenceIdTask(LibraryListActivity.this).execute(launchToken);
                }

                if (GlobalState.getInstance().currentForm != null) {
                    startActivity(new Intent(LibraryListActivity.this, FormActivity.class));
                } else if (dispatchInProgress) {
                    showDispatchNotFound();
                }

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG + ":checkRemoteOpen - open dispatch", e.getMessage());
            }
        } else if (!Utilities.stringIsBlank(GlobalState.getInstance().launchToken) && GlobalState.getInstance().isOpenFormLaunch) {

            try {
                GlobalState.getInstance().isOpenFormLaunch = false;
                String launchToken = GlobalState.getInstance().launchToken;
                GlobalState.getInstance().launchToken = null;

                // isOpenFormLoading is set only around the library form retrieval.
                GlobalState.getInstance().isOpenFormLoading = true;
                Form openForm = libraryUtils.retrieveLibraryForm(Integer.parseInt(launchToken));
                GlobalState.getInstance().isOpenFormLoading = false;

                // openFormFields is dropped after retrieveLibraryForm has run, whether or not a
                // form was found.
                if (GlobalState.getInstance().openFormFields != null) {//The processing of client open is consumed right a way.
                    GlobalState.getInstance().openFormFields = null;
                }

                if (openForm != null) {
                    // The creation timestamp is the current time in the device's default zone,
                    // stored as Joda's ISO-8601 string form.
                    DateTime dateCreated = new DateTime().withZone(DateTimeZone.getDefault());
                    openForm.setCreationTimeStamp(dateCreated.toString());
                    // The instance is started before FormActivity is launched.
                    libraryUtils.startFormInstance(openForm);

                    startActivity(new Intent(LibraryListActivity.this, FormActivity.class));
                } else {
                    // A form that was not found only informs the user; the empty listener just
                    // closes the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LibraryListActivity.this);
                    alertDialogBuilder.setTitle("Form Not Found");
                    alertDialogBuilder.setMessage("The requested Form cannot be found. Contact your Administrator to ensure that the Form assigned to you.");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialogBuilder.show();
                }

            } catch (Exception e) {
                // Any exception in this branch, including a failed parse of the token, shows the
                // error variant of the not-found dialog and is logged.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LibraryListActivity.this);
                alertDialogBuilder.setTitle("Error - Form Not Found");
                alertDialogBuilder.setMessage("The requested Form cannot be found. Contact your Administrator to ensure that the Form assigned to you.");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialogBuilder.show();
                Utilities.logException(e);
                Utilities.logError(TAG + ":checkRemoteOpen - open form", e.getMessage());
            }

        } else if (GlobalState.getInstance().isOpenInBox) {
            // Only reached from the one-pane path of onPostResume, because the two-pane path skips
            // this method when isOpenInBox is set. There, setDetailFragmentContainer starts the
            // detail activity on the inbox.
            GlobalState.getInstance().menuSelectedPosition = Constants.MENU_INBOX;
            setDetailFragmentContainer(GlobalState.getInstance().menuSelectedPosition);
        }

        // These resets run after every branch except the early return for another user.
        // isOpenFormLaunch is not reset here; only its own branch clears it.
        GlobalState.getInstance().isNotification = false;
        GlobalState.getInstance().isDispatchLaunch = false;
        GlobalState.getInstance().isDispatchRefLaunch = false;
        GlobalState.getInstance().isOpenInBox = false;

    }

    /**
     * In two-pane mode, replace leaves a single detail fragment in the container. With no
     * addToBackStack, Back does not return to the previous menu. The commit is asynchronous, so
     * refreshListing runs before the new fragment is attached. In one-pane mode the same "item_id"
     * goes to a new detail activity.
     */
    private void setDetailFragmentContainer(int menuIdx) {
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putInt("item_id", menuIdx);
            LibraryDetailFragment fragment = new LibraryDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.library_detail_container, fragment)
                    .commit();
            // Refresh the new list with the appropriate selection
            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager().findFragmentById(R.id.library_list);
            libraryListFragment.refreshListing();

        } else {
            Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
            detailIntent.putExtra("item_id", menuIdx);
            startActivity(detailIntent);
        }
    }

    /**
     * Callback method from {@link LibraryListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(int id) {
        // The action bar may be null. It is passed on as it is to the list fragment, which sets
        // the title for every id, including settings and logout.
        ActionBar actionBar = getSupportActionBar();

        // Update title of action bar based on menu item selected
        LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.library_list);
        libraryListFragment.setMenuTitle(actionBar, id);

        // List-style menus share one detail fragment keyed by "item_id". Libraries differ only in
        // showing a group fragment in two-pane mode.
        switch (id) {
            case Constants.MENU_INBOX: // Form Inbox
            case Constants.MENU_ALL_FORMS: // Forms
            case Constants.MENU_IN_PROGRESS: // In progress
            case Constants.MENU_SYNC: // Outbox
            case Constants.MENU_SUBMITTED: // Submitted
            case Constants.MENU_KIOSK:
                setDetailFragmentContainer(id);
                break;

            case Constants.MENU_LIBRARIES: // Libraries
                if (mTwoPane) {
                    Bundle arguments = new Bundle();
                    arguments.putInt("item_id", id);
                    LibraryGroupFragment groupFragment = new LibraryGroupFragment();
                    groupFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.library_detail_container, groupFragment)
                            .commit();
                    // Refresh the new list with the appropriate selection
                    libraryListFragment.refreshListing();

                } else {
                    Intent detailIntent = new Intent(this, LibraryDetailActivity.class);
                    detailIntent.putExtra("item_id", id);
                    startActivity(detailIntent);
                }
                break;
            case Constants.MENU_SETTINGS: //settings menu
                // When settings are password protected, the dialog opens SettingsActivity only
                // after the correct password; otherwise settings open at once.
                if (GlobalState.getInstance().isPasswordProtectSettings()) {
                    showPasswordDialog();
                } else {
                    Intent mIntent = new Intent(this, SettingsActivity.class);
                    startActivity(mIntent);
                }
                break;
            case Constants.MENU_LOGOUT: // Logout
                // Custom menus are cleared on every logout path, before any SSO prompt, because
                // both SSO buttons also end in logout.
                GlobalState.getInstance().customMenus = null;

                // With SSO, both buttons log out. YES also sets clearCookies, turns off offline
                // mode, and blanks ssoUrl and offline in the preferences file named after the
                // storage directory.
                if (Utilities.isSingleSignOn(this)) {
                    //Always prompt to allow user to decide on clearing the SSO settings, mainly for case when SSO user needs to switch user.
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(LibraryListActivity.this);
                    mBuilder.setTitle("Logging Out of SSO");
                    mBuilder.setMessage("Do you wish to reset your SSO setting? If you select Yes, then your SSO login information will be cleared and you can login as a different user.");
                    mBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalState.getInstance().clearCookies = true;
                            GlobalState.getInstance().workOffline = false;
                            String prefsName = GlobalState.getInstance().getStorageDirectoryName();
                            SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("ssoUrl", "");
                            editor.putBoolean("offline", false);
                            // apply writes the preferences in the background. The logout intent
                            // right after does not wait for the write to finish.
                            editor.apply();

                            // StartActivity receives type "logout", and finish removes this screen
                            // from the stack.
                            Intent mIntent = new Intent(LibraryListActivity.this, StartActivity.class);
                            mIntent.putExtra("type", "logout");
                            startActivity(mIntent);
                            finish();
                        }
                    });
                    mBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent mIntent = new Intent(LibraryListActivity.this, StartActivity.class);
                            mIntent.putExtra("type", "logout");
                            startActivity(mIntent);
                            finish();
                        }
                    });
                    mBuilder.show();
                } else {
                    // Only the non-SSO path zeroes the current account and user ids before logging
                    // out.
                    GlobalState.getInstance().currentAccountId = 0;
                    GlobalState.getInstance().currentUserId = 0;
                    Intent mIntent = new Intent(this, StartActivity.class);
                    mIntent.putExtra("type", "logout");
                    startActivity(mIntent);
                    finish();
                }
                break;
            case Constants.SWITCH_ACCOUNTS: // Account Switcher
                // Account switching starts only with a network connection; see
                // showFloatingUserAccountSwitcherDialog.
                showFloatingUserAccountSwitcherDialog();
                break;
            default:
                // Handle custom menus
                if (id >= Constants.CUSTOM_MENU) {
                    // Custom menus use ids from CUSTOM_MENU upward and are looked up by id. A null
                    // result does nothing.
                    CustomMenu menu = GlobalState.getCustomMenu(id);

                    if (menu != null) {

                        // The menu type is compared without regard to case. "form" asks for
                        // confirmation and then loads the form, "url" opens WebLinkActivity, and
                        // any other type is ignored.
                        if (menu.getMenuType().equalsIgnoreCase("form")) {
                            // Show alert to notify user a new form is being started

                            AlertDialog.Builder startFormBuilder = new AlertDialog.Builder(this);
                            startFormBuilder.setTitle("Start a New Form?");
                            startFormBuilder.setMessage("Are you sure you want to start a new form?");
                            startFormBuilder.setNegativeButton("CANCEL", null);

                            startFormBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Utilities.logInfo("KioskCompleteActivity", "Starting new custom menu form");
                                    // The form id from the menu is passed to the task, which casts
                                    // it to int before loading the library form.
                                    new LoadFormByIdentifierTask(LibraryListActivity.this).execute(menu.getFormId());
                                }
                            });

                            startFormBuilder.show();
                        } else if (menu.getMenuType().equalsIgnoreCase("url")) {
                            // Open url in a WebLinkActivity
                            Bundle bundle = new Bundle();
                            bundle.putString("fieldKey", "");
                            // The menu's URL is passed to WebLinkActivity under the "url" key.
                            bundle.putString("url", menu.getUrl());

                            Intent mIntent = new Intent(this, WebLinkActivity.class);
                            mIntent.putExtras(bundle);
                            startActivity(mIntent);
                        }
                    }
                }
        }
    }

    /**
     * Builds a new password dialog on each call, because RETRY calls this method again. Button
     * roles are swapped: OK is registered as the negative button and CANCEL as the positive, so
     * they appear where those roles place them.
     */
    private void showPasswordDialog() {
        final LayoutInflater li = LayoutInflater.from(this);
        View settingsPasswordDialog = li.inflate(R.layout.dialog_settings_password, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsPasswordDialog);
        builder.setTitle("Please enter the Settings Password");
        final EditText userInput = settingsPasswordDialog.findViewById(R.id.settings_password);
        // The dialog cannot be cancelled with Back or an outside tap, so one of the two buttons
        // must be pressed.
        builder.setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is compared exactly, with case mattering, to getSettingsPwd. A
                // mismatch shows a retry dialog, whose CANCEL simply closes it.
                if (userInput.getText().toString().equals(GlobalState.getInstance().getSettingsPwd())) {
                    Intent mIntent = new Intent(LibraryListActivity.this, SettingsActivity.class);
                    startActivity(mIntent);
                } else {
                    AlertDialog.Builder retryBuilder = new AlertDialog.Builder(LibraryListActivity.this);
                    retryBuilder.setTitle("Error");
                    retryBuilder.setMessage("The password you have entered is incorrect. If you do not have the password please contact your Account Adminstrator. \n \nPlease try again!");
                    retryBuilder.setNegativeButton("CANCEL", null);

                    retryBuilder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPasswordDialog();
                        }
                    });

                    AlertDialog d = retryBuilder.create();
                    d.show();
                }
            }
        })
                .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CANCEL moves the selection to In-Progress so the settings entry does not
                        // stay selected. In two-pane mode, onItemSelected has already refreshed
                        // the list, and it is refreshed once more here.
                        GlobalState.getInstance().menuSelectedPosition = Constants.MENU_IN_PROGRESS;
                        onItemSelected(Constants.MENU_IN_PROGRESS);
                        if (GlobalState.getInstance().isTwoPane) {
                            // Refresh the new list with the appropriate selection
                            LibraryListFragment libraryListFragment = (LibraryListFragment) getSupportFragmentManager().findFragmentById(R.id.library_list);
                            libraryListFragment.refreshListing();
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog d = builder.create();
        d.show();
    }

    private void showFloatingUserAccountSwitcherDialog() {
        // Account switching requires a network connection. The progress dialog is shown before the
        // task starts, and the task's onPostExecute hides it.
        if (Utilities.isNetworkAvailable()) {
            this.progressDialog.showProgress("Retrieving Account List...");
            new RetrieveFloatingAccountsTask(this).execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Account Switch Needs Internet Connection");
            builder.setMessage("You will need an active internet connection in order to switch accounts. Please check your work-offline status and your internet connection and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    @Override
    public void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog) {
        // A null dialog or a missing selection is ignored, and no task starts.
        if (dialog != null && dialog.getSelectedFloatingUserAccount() != null) {
            FloatingUserAccount selectedAccount = dialog.getSelectedFloatingUserAccount();

            this.progressDialog.showProgress("Switching to account: " + selectedAccount.getAccountName() + "...");
            // The account goes both to the constructor and to execute. doInBackground reads the
            // execute argument, and onPostExecute reads the stored field.
            new SwitchFloatingAccountTask(this, selectedAccount).execute(selectedAccount);
        }
    }

    @Override
    protected void onDestroy() {

        // The shared progress dialog is hidden when the activity is destroyed, even if a task
        // started from here has not finished.
        if (this.progressDialog != null) {
            this.progressDialog.hideProgress();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the root content view is invalidated and re-laid out. The
        // offline banner may be missing, so it is null-checked.
        View view = findViewById(android.R.id.content);
        View offlineView = findViewById(R.id.bottomOfflineLayoutDetailActivity2);

        view.invalidate();
        view.requestLayout();
        if (offlineView != null) offlineView.invalidate();
    }

    /**
     * Fetches the floating user's accounts on a worker thread, then shows the account selector
     * dialog, which reports its pick to onFloatingUserAccountSelect.
     */
    private static class RetrieveFloatingAccountsTask extends AsyncTask<Void, String, ArrayList<FloatingUserAccount>> {
        private static final String LOG_TAG = RetrieveFloatingAccountsTask.class.getSimpleName();

        /**
         * Despite its name, this field refers to the activity.
         */
        private WeakReference<LibraryListActivity> fragment;

        RetrieveFloatingAccountsTask(LibraryListActivity fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<FloatingUserAccount> doInBackground(Void... params) {
            GatekeeperApiClient client = GatekeeperApiClient.getInstance();
            ArrayList<FloatingUserAccount> accounts = null;

            try {
                // On a GatekeeperException the error is logged and null is returned, and that null
                // is what newInstance receives.
                accounts = client.getFloatingUserAccounts();
            } catch (GatekeeperException e) {
                Utilities.logError(LOG_TAG, e.getMessage());
            }

            return accounts;
        }

        @Override
        protected void onPostExecute(ArrayList<FloatingUserAccount> accounts) {
            super.onPostExecute(accounts);

            // The progress dialog is hidden only while the activity still exists and is not
            // finishing.
            if (this.fragment.get() != null && !this.fragment.get().isFinishing()) {
                this.fragment.get().progressDialog.hideProgress();
            }

            // isStateSaved is checked because showing a DialogFragment after the state has been
            // saved throws IllegalStateException. In that case the selector is simply not shown.
            if (this.fragment.get() != null && !this.fragment.get().isFinishing()
                    && !this.fragment.get().getSupportFragmentManager().isStateSaved()) {
                AccountSelectorDialogFragment.newInstance(accounts)
                        .show(fragment.get().getSupportFragmentManager(), "accountSwitcherDialog");
            }
        }
    }

    // Switches the floating user's account, then re-authenticates the current user.
    private static class SwitchFloatingAccountTask extends AsyncTask<FloatingUserAccount, String, FloatingUserSwitchResult> {
        private static final String LOG_TAG = SwitchFloatingAccountTask.class.getSimpleName();

        private WeakReference<LibraryListActivity> activity;
        /**
         * Kept so onPostExecute can read the account id and override flags after the background
         * work has finished.
         */
        private FloatingUserAccount selectedAccount;

        SwitchFloatingAccountTask(LibraryListActivity activity, FloatingUserAccount selectedAccount) {
            this.activity = new WeakReference<>(activity);
            this.selectedAccount = selectedAccount;
        }

        @Override
        protected FloatingUserSwitchResult doInBackground(FloatingUserAccount... params) {
            FloatingUserSwitchResult result = new FloatingUserSwitchResult();
            LibraryUtils lu = new LibraryUtils(this.activity.get());
            GlobalState gs = GlobalState.getInstance();

            // With no account given, the result is returned as constructed and no network call is
            // made.
            if (params != null && params[0] != null) {
                GatekeeperApiClient client = GatekeeperApiClient.getInstance();

                try {
                    // The data-post override is fetched before the switch, and only when the
                    // account flags a data-post override. It is carried in the result for
                    // onPostExecute.
                    if (params[0].isHasDataPostUrlOverride()) {
                        DataPostOverride dataPostOverride = client.getDataPostOverride(params[0].getAccountId());
                        result.setDataPostOverride(dataPostOverride);
                    }

                    // Only a successful switch leads to re-authenticating with the stored user
                    // name and password.
                    boolean isSwitchAccountSuccess = client.setFloatingUserAccount(params[0]);
                    result.setSuccess(isSwitchAccountSuccess);

                    if (result.isSuccess()) {
                        lu.authenticate(gs.currentUserName, gs.currentPassword, null);
                    }
                } catch (GatekeeperException e) {
                    // A GatekeeperException from the calls above marks the switch as failed, and
                    // onPostExecute then shows the error dialog.
                    result.setSuccess(false);
                    Utilities.logError(LOG_TAG, e.getMessage());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(FloatingUserSwitchResult result) {
            super.onPostExecute(result);

            // Only hiding the dialog depends on the activity being present; the rest of this
            // method runs either way.
            if (this.activity.get() != null && !this.activity.get().isFinishing()) {
                this.activity.get().progressDialog.hideProgress();
            }

            if (result.isSuccess()) {
                GlobalState.getInstance().currentAccountId = this.selectedAccount.getAccountId();

                //Clear out custom menu
                GlobalState.getInstance().customMenus = null;

                // Crash-report keys are updated with the new account id except in DEV_MODE.
                if (!Constants.DEV_MODE) {
                    // Crashlytics account is set on successful account switch
                    Crashlytics.setUserIdentifier("Account Id = " + this.selectedAccount.getAccountId());
                    Crashlytics.setInt("account_id", this.selectedAccount.getAccountId());
                }

                // Reset data post override urls, these will be re-configured if override is set
                if (this.selectedAccount.isHasDataPostUrlOverride() || this.selectedAccount.isHasMediaPostUrlOverride()) {
                    DataPostOverride dataPostOverride = result.getDataPostOverride();

                    if (dataPostOverride != null) {
                        Utilities.saveDataPostOverrideUrl(this.activity.get(), dataPostOverride.getDataPostURLOverride());
                        Utilities.saveMediaPostOverrideUrl(this.activity.get(), dataPostOverride.getMediaPostURLOverride());
                        // User name and password are copied only when the security method equals
                        // BASIC_AUTH, ignoring case; otherwise the previous global credentials
                        // stay. The API key is replaced whenever an override is present.
                        if (dataPostOverride.getDataPostSecurityMethod() != null
                                && dataPostOverride.getDataPostSecurityMethod().equalsIgnoreCase(AuthenticateResult.BASIC_AUTH)) {
                            GlobalState.getInstance().dataPostSecurityMethod = dataPostOverride.getDataPostSecurityMethod();
                            GlobalState.getInstance().dataPostUserName = dataPostOverride.getDataPostUserName();
                            GlobalState.getInstance().dataPostPassword = dataPostOverride.getDataPostPassword();
                        }

                        GlobalState.getInstance().dataPostAPIKey = dataPostOverride.getDataPostAPIKey();
                    }
                } else {
                    // Clear out saved overrides
                    Utilities.saveDataPostOverrideUrl(this.activity.get(), null);
                    Utilities.saveMediaPostOverrideUrl(this.activity.get(), null);
                    GlobalState.getInstance().dataPostSecurityMethod = null;
                    GlobalState.getInstance().dataPostUserName = null;
                    GlobalState.getInstance().dataPostPassword = null;
                    GlobalState.getInstance().dataPostAPIKey = null;
                }

                // Reload form and libraries for user account
                try {
                    // Form and library listings are reloaded with the StartActivity task and the
                    // shared progress dialog. An exception while creating or starting it shows the
                    // error dialog.
                    new StartActivity.LoadFormSimpleListingStartTask(this.activity.get(), this.activity.get().progressDialog).execute();
                } catch (Exception e) {
                    Utilities.logError(LOG_TAG, e.getMessage());
                    displayErrorDialog();
                }
            } else {
                displayErrorDialog();
            }
        }

        /**
         * The dialog is built with the activity from the weak reference. Its button has an empty
         * listener, so it only closes the dialog.
         */
        private void displayErrorDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
            builder.setTitle("Error Switching Account");
            builder.setMessage("Please check your internet connection and try again. If the problem persists please contact support.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Loads a dispatched form by numeric id on a worker thread. params[0] is the boxed id and
     * params[1] is the raw token. On success it starts a dispatch instance and opens FormActivity;
     * otherwise it shows the not-found dialog.
     */
    private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {
        private static final String LOG_TAG = LoadFormDispatchByIdentifierTask.class.getSimpleName();

        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByIdentifierTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form dispatchForm;
            // The cast unboxes the Integer passed in by checkRemoteOpen.
            int formDispatchId = (int) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                dispatchForm = libraryUtils.retrieveDispatchForm(formDispatchId);

                boolean isNetworkAvailable = Utilities.isNetworkAvailable();
                try {
                    // The remote status is set to Started only when online, the form was found and
                    // its dispatch status is blank. Failures of that call are ignored, so the
                    // local start still goes ahead.
                    if (isNetworkAvailable && dispatchForm != null && Utilities.stringIsBlank(dispatchForm.getDispatchStatus())) {
                        boolean isAnonymous = GlobalState.getInstance().isAnonDispatchLaunch;
                        if (isAnonymous) {
                            //Call back to gateway to mark remote form and local form that has been loaded (Anonymous)
                            GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus((String) params[1], "Started");
                        } else {
                            //Call back to gateway to mark remote form and local form that has been loaded (as a result of an user action)
                            GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().currentUserId, dispatchForm.getDispatchId(), "Started");
                        }
                    }
                } catch (Exception ex) {

                }

                //Changing the references in local copy of the form
                //Set status for dispatch
                if (dispatchForm != null) {
                    // The local copy is marked Started whether or not the remote update ran.
                    dispatchForm.setDispatchStatus("Started");

                    // A blank display mask base falls back to the form name.
                    if (Utilities.stringIsBlank(dispatchForm.getDisplayMaskNameBase())) {
                        dispatchForm.setDisplayMaskNameBase(dispatchForm.getFormName());
                    }

                    //Reset creation date
                    DateTime dateCreated = new DateTime().withZone(DateTimeZone.getDefault());
                    // The creation time is reset to now, so the instance is dated when it is
                    // opened, not when it was dispatched.
                    dispatchForm.setCreationTimeStamp(dateCreated.toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, e.getMessage());
                // Any other failure yields null, which onPostExecute turns into the not-found
                // dialog.
                dispatchForm = null;
            }

            return dispatchForm;
        }

        @Override
        protected void onPostExecute(Form dForm) {
            // A null result starts nothing and shows the not-found dialog instead.
            if (dForm != null) {
                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                // The dispatch instance is started before FormActivity is launched.
                libraryUtils.startFormDispatchInstance(dForm);

                Intent mIntent = new Intent(this.libraryListActivity.get(), FormActivity.class);
                this.libraryListActivity.get().startActivity(mIntent);
            } else if (this.libraryListActivity.get() != null && !this.libraryListActivity.get().isFinishing()) {
                this.libraryListActivity.get().showDispatchNotFound();
            }
        }
    }

    /**
     * Same flow as the id-based task, but the reference string in params[0] is used both for the
     * lookup and for the anonymous status update.
     */
    private static class LoadFormDispatchByReferenceIdTask extends AsyncTask<Object, String, Form> {
        private static final String LOG_TAG = LoadFormDispatchByReferenceIdTask.class.getSimpleName();

        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormDispatchByReferenceIdTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form dispatchForm;
            String referenceId = (String) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                dispatchForm = libraryUtils.retrieveDispatchFormByReferenceId(referenceId);

                boolean isNetworkAvailable = Utilities.isNetworkAvailable();
                try {
                    // The same rule applies: the remote status is updated only when online, the
                    // form was found and its status is blank, and any failure is ignored.
                    if (isNetworkAvailable && dispatchForm != null && Utilities.stringIsBlank(dispatchForm.getDispatchStatus())) {
                        boolean isAnonymous = GlobalState.getInstance().isAnonDispatchLaunch;
                        if (isAnonymous) {
                            //Call back to gateway to mark remote form and local form that has been loaded (Anonymous)
                            GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(referenceId, "Started");
                        } else {
                            //Call back to gateway to mark remote form and local form that has been loaded (as a result of an user action)
                            GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().currentUserId, dispatchForm.getDispatchId(), "Started");
                        }
                    }
                } catch (Exception ex) {

                }

                //Changing the references in local copy of the form
                //Set status for dispatch
                if (dispatchForm != null) {
                    // The local copy is marked Started, given a display mask base fallback and
                    // re-dated, as in the id-based task.
                    dispatchForm.setDispatchStatus("Started");

                    if (Utilities.stringIsBlank(dispatchForm.getDisplayMaskNameBase())) {
                        dispatchForm.setDisplayMaskNameBase(dispatchForm.getFormName());
                    }

                    //Reset creation date
                    DateTime dateCreated = new DateTime().withZone(DateTimeZone.getDefault());
                    dispatchForm.setCreationTimeStamp(dateCreated.toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, "LoadFormDispatchByIdentifierTask: " + e.getMessage());
                // Any failure yields null, which onPostExecute reports with the not-found dialog.
                dispatchForm = null;
            }

            return dispatchForm;
        }

        @Override
        protected void onPostExecute(Form dForm) {
            if (dForm != null) {
                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                // A found form starts a dispatch instance and opens FormActivity.
                libraryUtils.startFormDispatchInstance(dForm);

                Intent mIntent = new Intent(this.libraryListActivity.get(), FormActivity.class);
                this.libraryListActivity.get().startActivity(mIntent);
            } else if (this.libraryListActivity.get() != null && !this.libraryListActivity.get().isFinishing()) {
                this.libraryListActivity.get().showDispatchNotFound();
            }
        }
    }

    /**
     * Loads a library form for a custom "form" menu on a worker thread, then starts a new instance
     * and opens FormActivity.
     */
    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        private final WeakReference<LibraryListActivity> libraryListActivity;

        LoadFormByIdentifierTask(LibraryListActivity activity) {
            this.libraryListActivity = new WeakReference<>(activity);
        }

        @Override
        protected Form doInBackground(Object... params) {
            Form libForm;
            // The cast unboxes the form id passed in by the custom-menu handler.
            int formId = (int) params[0];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(this.libraryListActivity.get());
                libForm = libraryUtils.retrieveLibraryForm(formId);

                //Reset creation date
                DateTime dateCreated = new DateTime().withZone(DateTimeZone.getDefault());
                // When retrieveLibraryForm returns null, this call throws, and the catch below
                // turns that into a null result.
                libForm.setCreationTimeStamp(dateCreated.toString());
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("LibraryListActivity:LoadFormByIdentifierTask - custom menu", e.getMessage());
                libForm = null;
            }

            return libForm;
        }

        @Override
        protected void onPostExecute(Form lForm) {
            // A null result does nothing: unlike the dispatch tasks, no dialog is shown.
            if (lForm != null) {
                LibraryUtils lUtils = new LibraryUtils(this.libraryListActivity.get());
                lUtils.startFormInstance(lForm);

                Intent mIntent = new Intent(this.libraryListActivity.get(), FormActivity.class);
                this.libraryListActivity.get().startActivity(mIntent);
            }
        }
    }
}
