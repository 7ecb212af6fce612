/*
 * Lists library groups in an expandable list and lets the user start a new form from any of them.
 * The three AsyncTasks share fragment state. LoadLibraryGroupListingTask refreshes lookup lists
 * and groups from the server, fills mLibraries from local storage and sets the adapter. Expanding
 * a group runs LoadLibraryGroupFormsTask, which syncs that group's forms and stores them in the
 * group. Confirming a child click runs LoadFormByIdentifierTask, which loads the form, stamps it,
 * registers an instance and opens FormActivity. Each task's background step writes errorCode and
 * its onPostExecute reads it, showing an authentication dialog on 401.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sydadex.fastfield.adapters.LibraryGroupAdapter;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A fragment showing the Library Groups as an expandable list, with the
 * forms of each group as its children.
 */
public class LibraryGroupFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private static final String LOG_TAG = LibraryGroupFragment.class.getSimpleName();
    /**
     * Stays null until the listing task finishes. Group positions in the list are indexes into it,
     * because the adapter is built from this same list.
     */
    private ArrayList<LibraryGroup> mLibraries = null;
    /**
     * Shared by all three tasks: each sets it to 0 before its server call and stores the call's
     * result, and the value 401 makes onPostExecute show an authentication dialog. When tasks
     * overlap, the last writer wins.
     */
    private int errorCode = 0;

    private ExpandableListView expListView;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment.
     */
    Handler progressHandler;
    TaskProgressDialog progressDialog;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryGroupFragment() {
        progressHandler = new Handler();
        progressDialog = new TaskProgressDialog(progressHandler, getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registering here is what makes the framework call onCreateOptionsMenu, so the refresh
        // item can appear.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.row_library_list_group, container, false);

        // Show the info representing this fragment
        expListView = rootView.findViewById(R.id.lvExp);

        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                try {
                    // Every expansion starts a new task for that position, so reopening a group
                    // syncs its forms again.
                    new LoadLibraryGroupFormsTask(LibraryGroupFragment.this, progressDialog).execute(groupPosition );
                }
                catch (Exception ex)
                {
                    Utilities.logError(LOG_TAG, ex.getMessage());
                }

            }
        });

        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        final int groupPosition, final int childPosition, long id) {

                // Nothing is loaded on the click itself; the form starts only when the user
                // confirms with OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Start a New Form?");
                builder.setMessage("Are you sure you want to start a new form?");
                builder.setNegativeButton("CANCEL", null);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // These checks cover a tap that comes before the listing task has filled
                        // mLibraries, or before the group's forms have been set.
                        if(mLibraries != null
                                && mLibraries.get(groupPosition) != null
                                && mLibraries.get(groupPosition).getForms() != null) {

                            // childPosition indexes the forms list that LoadLibraryGroupFormsTask
                            // stored on this group.
                            FormSimple simpleForm = mLibraries.get(groupPosition).getForms().get(childPosition);

                            if (simpleForm != null) {
                                new LoadFormByIdentifierTask(LibraryGroupFragment.this, progressDialog).execute(simpleForm.getFormId());
                            }
                        }
                    }
                });
                builder.show();

                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // In two-pane mode the list loads once when the view is built; in single-pane mode
        // onResume loads it instead.
        if( GlobalState.getInstance().isTwoPane ) {
            new LoadLibraryGroupListingTask(this, progressDialog).execute();
        }

        return rootView;
    }

    // Initialize the contents of the Activity's standard options menu.  You
    // should place your menu items in to <var>menu</var>.  For this method
    // to be called, you must have first called {@link #setHasOptionsMenu}.  See
    // {@link android.app.Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu}
    // for more information.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        // Clearing first removes any items already in the menu, so only the library_groups items
        // are shown.
        menu.clear();

        MenuInflater menuInflater = inflater;
        menuInflater.inflate(R.menu.library_groups, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();


        try
        {
            // An invalid session forces a logout unless the user works offline; offline mode skips
            // the session check altogether.
            if(!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().workOffline) {

                // When attached, the user confirms the logout in a dialog; otherwise StartActivity
                // starts at once with the same "type"="logout" extra.
                if( getActivity() != null ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Your Session Has Timed Out");
                    builder.setMessage("Your Session Has Timed Out. Please login again to continue working on your forms.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK button pressed, do the logout
                            Intent mainIntent = new Intent();
                            mainIntent.putExtra("type", "logout");
                            if (getActivity() != null) {

                                mainIntent.setClass(getActivity(), StartActivity.class);
                                startActivity(mainIntent);
                                getActivity().finish();
                            }
                        }
                    });
                    builder.show();
                }
                else
                {
                    Intent mainIntent = new Intent();
                    mainIntent.putExtra("type", "logout");
                    mainIntent.setClass(getActivity(), StartActivity.class);
                    startActivity(mainIntent);
                }
            }
            else if(!GlobalState.getInstance().isTwoPane) {
                // This runs on every resume in single-pane mode, so coming back to the fragment
                // reloads the groups.
                new LoadLibraryGroupListingTask(this, progressDialog).execute();
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logError("LibraryGroupFragment:onResume()", ex.getMessage());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.library_groups_refresh) {

            Utilities.logInfo("LibraryGroupFragment", "library group refresh");

            new LoadLibraryGroupListingTask(this, progressDialog).execute();
        }

        return true; // every menu item is reported as handled
    }



    // loading of Libraries from the local db
    private static class LoadLibraryGroupListingTask extends AsyncTask<Object, String, ArrayList<LibraryGroup>>
    {
        /**
         * A strong reference, so the fragment stays in memory until the task ends; the isAdded
         * checks keep the task from touching a detached fragment's UI.
         */
        private final LibraryGroupFragment libraryGroupFragment;
        private TaskProgressDialog progressDialog;
        LoadLibraryGroupListingTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog){
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress text is pushed only while the fragment is attached.
            if(this.libraryGroupFragment.isAdded()) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled()
        {
            if(this.libraryGroupFragment.isAdded()) {
                if(this.libraryGroupFragment.getActivity() != null)
                {
                    if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                        this.progressDialog.hideProgress();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if(this.libraryGroupFragment.isAdded()) {
                this.progressDialog.showProgress("Loading Libraries...");
            }
        }

        @Override
        protected ArrayList<LibraryGroup> doInBackground(Object... parms)
        {
            LibraryUtils libUtils = new LibraryUtils(libraryGroupFragment.getActivity());

            // Resetting first keeps a 401 from an earlier task from showing again.
            libraryGroupFragment.errorCode = 0;

            try
            {
                // Lookup lists refresh only when the device is online and offline mode is off; the
                // library group call below runs in either case.
                if(Utilities.isOnline(libraryGroupFragment.getActivity()) && !GlobalState.getInstance().workOffline) {
                    publishProgress( new String[]{ "Loading Lookup Lists..."} );

                    // loadLists gets the same progress dialog, so it can report its own steps in
                    // the dialog that is already showing.
                    new LoadLookupGlobalLists(libraryGroupFragment.getActivity()).loadLists(progressDialog);
                }

                // return all the Library Groups from the server
                publishProgress( new String[]{ "Loading Library Group..."} );

                // The return value of returnLibraryGroup becomes the error code, and onPostExecute
                // reacts to 401.
                libraryGroupFragment.errorCode = libUtils.returnLibraryGroup();
            }
            catch (Exception ex)
            {
                Utilities.logException(ex);
                Utilities.logError("LibraryGroupFragment", "loadFormSimpleListingTask() : "+ex.getMessage());
            }

            // The local load is outside the try, so stored groups are still returned when the
            // server step throws or is skipped.
            return libUtils.loadLocalLibraryGroup();
        }

        @Override
        protected void onPostExecute(ArrayList<LibraryGroup> libraries)
        {
            // The progress dialog is hidden before any error dialog is built, so the two are not
            // shown together.
            if(this.libraryGroupFragment.isAdded()) {
                if(this.libraryGroupFragment.getActivity() != null) {
                    if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                        this.progressDialog.hideProgress();
                    }
                }
            }

            if(this.libraryGroupFragment.isAdded()) {
                // A 401 only adds a warning; the locally stored groups are still shown below.
                if( libraryGroupFragment.errorCode == 401 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle("Library Group Retrieval Error - Authentication");
                    builder.setMessage("Error retrieving new or updated Libraries from server because of an authentication error." +
                            " Please confirm you are not logged into another device and try to login again.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing but close the dialog
                        }
                    });

                    builder.show();
                }

                if (libraries != null) {

                    if (libraryGroupFragment.getActivity() != null) {
                        // The list is stored before the adapter is set, so child clicks and the
                        // forms task index the same list the adapter displays.
                        libraryGroupFragment.mLibraries = libraries;

                        // setting list adapter
                        libraryGroupFragment.expListView.setAdapter( new LibraryGroupAdapter(libraryGroupFragment.getActivity(), libraries) );
                    }

                }
            }
        }
    }

    // loading list of forms for a Library Group
    private static class LoadLibraryGroupFormsTask extends AsyncTask<Object, String, ArrayList<FormSimple>>
    {
        private final LibraryGroupFragment libraryGroupFragment;
        private TaskProgressDialog progressDialog;
        /**
         * Set in doInBackground and read again in onPostExecute, so the result is written back to
         * the group that was expanded.
         */
        private int mLibIndex = 0;
        LoadLibraryGroupFormsTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog){
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }
        @Override
        protected void onPreExecute() {
            if(this.libraryGroupFragment.isAdded()) {
                this.progressDialog.showProgress("Loading Library Forms...");
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if(this.libraryGroupFragment.isAdded()) {
                progressDialog.updateProgressMessage(values[0]);
            }
        }

        @Override
        protected void onCancelled()
        {
            if(this.libraryGroupFragment.isAdded()) {
                if(this.libraryGroupFragment.getActivity() != null) {
                    if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                        this.progressDialog.hideProgress();
                    }
                }
            }
        }

        @Override
        protected ArrayList<FormSimple> doInBackground(Object... parms)
        {

            // The group position from the expand listener is also the index into mLibraries,
            // because the adapter was built from that list.
            mLibIndex = (Integer)parms[0];
            ArrayList<FormSimple> simpleForms = new ArrayList<>();

            // When no groups are loaded, an empty list comes back, and onPostExecute changes
            // nothing because mLibraries is still null.
            if(libraryGroupFragment.mLibraries != null) {

                LibraryGroup selectedLibrary = libraryGroupFragment.mLibraries.get(mLibIndex);

                LibraryUtils libUtils = new LibraryUtils(libraryGroupFragment.getActivity());

                libraryGroupFragment.errorCode = 0;

                // try and retrieve the latest form data from the server
                try {
                    publishProgress( new String[]{ "Retrieving Library Group Data..."} );

                    // Unlike the listing task, this sync runs without checking the network or
                    // offline mode; a thrown error is only logged.
                    libraryGroupFragment.errorCode = libUtils.syncAndReturnLibraryGroup(selectedLibrary.getLibraryId(), progressDialog);
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError("LibraryGroupFragment", "loadFormSimpleListingTask() : " + ex.getMessage());
                }

                publishProgress( new String[]{ "Loading Library Group Forms..."} );
                // The local read sits outside the try, so the group's stored forms are shown even
                // when the sync failed.
                simpleForms = libUtils.loadLocalLibraryGroupForms(selectedLibrary.getLibraryId());
            }

            return simpleForms;
        }

        @Override
        protected void onPostExecute(ArrayList<FormSimple> simpleForms)
        {
            if(this.libraryGroupFragment.isAdded()) {
                if(this.libraryGroupFragment.getActivity() != null) {
                    if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                        this.progressDialog.hideProgress();
                    }
                }
            }

            if(this.libraryGroupFragment.isAdded()) {
                if( libraryGroupFragment.errorCode == 401 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(libraryGroupFragment.getActivity());
                    builder.setTitle("Library Group Forms Retrieval Error - Authentication");
                    builder.setMessage("Error retrieving new or updated Library Forms from server because of an authentication error." +
                            " Please confirm you are not logged into another device and try to login again.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing but close the dialog
                        }
                    });

                    builder.show();
                }

                if (simpleForms != null) {
                    if (libraryGroupFragment.getActivity() != null) {

                        if (libraryGroupFragment.mLibraries != null) {

                            LibraryGroup selectedLibrary = libraryGroupFragment.mLibraries.get(mLibIndex);

                            if (selectedLibrary != null) {

                                selectedLibrary.setForms(simpleForms);
                            }

                            // force the list to redraw after updating the forms data
                            LibraryGroupAdapter adapter = (LibraryGroupAdapter) libraryGroupFragment.expListView.getExpandableListAdapter();
                            adapter.setLibraryGroupList(libraryGroupFragment.mLibraries);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form>
    {
        private final LibraryGroupFragment libraryGroupFragment;
        private TaskProgressDialog progressDialog;
        LoadFormByIdentifierTask(LibraryGroupFragment libraryGroupFragment, TaskProgressDialog progressDialog){
            this.libraryGroupFragment = libraryGroupFragment;
            this.progressDialog = progressDialog;
        }
        @Override
        protected void onCancelled()
        {
            if(this.libraryGroupFragment.isAdded()) {
                if(this.libraryGroupFragment.getActivity() != null) {
                    if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                        this.progressDialog.hideProgress();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if(this.libraryGroupFragment.isAdded()) {
                this.progressDialog.showProgress("Loading Forms...");
            }
        }

        @Override
        protected Form doInBackground(Object... params) {
            // The id is the FormSimple's form id that the child click passed in, boxed as an
            // Integer.
            int formId = (Integer)params[0];

            try {
                Form f = new LibraryUtils(libraryGroupFragment.getActivity()).retrieveLibraryForm(formId);

                // The new form's creation stamp is the current time in the device's default zone,
                // written by DateTime.toString() in ISO 8601 form.
                DateTime now = new DateTime();
                now = now.withZone(DateTimeZone.getDefault());

                f.setCreationTimeStamp( now.toString() );
                return f;
            }
            catch (Exception ex)
            {
                Utilities.logException(ex);
                Utilities.logError("LibraryGroupFragment:LoadFormByIdentifierTask", ex.getMessage());
            }

            // Null tells onPostExecute that loading failed; it then only hides the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Form form)
        {
            // If the fragment has been detached by the time the form is ready, neither the form
            // instance nor the dialog is touched.
            if(this.libraryGroupFragment.isAdded()) {

                if(form != null)
                {

                    // The form instance is registered before FormActivity starts; the intent
                    // carries no extras, so this call is the only handover.
                    new LibraryUtils( libraryGroupFragment.getActivity() ).startFormInstance(form);

                    Intent formIntent = new Intent(this.libraryGroupFragment.getActivity(), FormActivity.class);

                    if (this.libraryGroupFragment.isAdded()) {
                        if (this.libraryGroupFragment.getActivity() != null) {
                            if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                                this.progressDialog.hideProgress();
                            }
                        }
                    }

                    // The fragment's startActivity is used, which needs the fragment to still be
                    // attached, as checked above.
                    this.libraryGroupFragment.startActivity(formIntent);

                } else {
                    if (this.libraryGroupFragment.isAdded()) {
                        if (this.libraryGroupFragment.getActivity() != null) {
                            if (!this.libraryGroupFragment.getActivity().isFinishing()) {
                                this.progressDialog.hideProgress();
                            }
                        }
                    }
                }
            }
        }
    }
}
