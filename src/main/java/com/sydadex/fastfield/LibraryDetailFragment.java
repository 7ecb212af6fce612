/*
 * Shows one folder of forms (dispatched inbox, all forms, kiosk, in progress, sync or submitted),
 * chosen by the item id argument, as a list, and runs the actions the user picks on its rows.
 * loadFormsListing starts one AsyncTask per folder, and each task's onPostExecute stores the rows
 * in mForms or mFormsDispatch and installs a matching adapter. Click, long-click and menu handlers
 * then index those lists by row position, so the lists must stay in adapter order. The GlobalState
 * singleton supplies offline mode, two-pane layout and the current form handed to FormActivity.
 * onCreate must read the item id and onCreateView must build the progress dialog before any
 * listing task runs.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.adapters.LibraryFormAdapter;
import com.sydadex.fastfield.adapters.LibraryFormDispatchAdapter;
import com.sydadex.fastfield.adapters.LibraryFormInstanceAdapter;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * A fragment representing a single Library detail (detail screen for use
 * on very small screen devices) or RH pane (on tablets).
 * 
 */
public class LibraryDetailFragment extends ListFragment {

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Tag for this class's logs; the static nested tasks use it as well, since they cannot reach
	 * instance fields without their fragment reference.
	 */
	private static final String LOG_TAG = LibraryDetailFragment.class.getSimpleName();

	/**
	 * Folder this fragment shows, read from ARG_ITEM_ID in onCreate. Every switch on it in the
	 * lifecycle, click and menu methods picks the behaviour of the whole fragment. It stays 0 when
	 * no argument is supplied.
	 */
	private int mItemId = 0;
	/**
	 * Menu passed to onCreateOptionsMenu, kept so the delete-all handler can clear it when no
	 * submitted forms remain.
	 */
	private Menu mMenu = null;
	/**
	 * Rows of every folder except the inbox, replaced wholesale by a load task's onPostExecute.
	 * Click and long-click handlers call get(position) on it, so its order must match the
	 * adapter's.
	 */
	private ArrayList<FormSimple> mForms = null;
	/**
	 * Inbox rows, replaced by LoadFormDispatchListingTask; inbox clicks index it by position.
	 */
	private ArrayList<FormDispatch> mFormsDispatch = null;
	
	/**
	 * Current search text, or null for no filter. Each load task copies it in its constructor, so
	 * a change made while a task is running affects only the next load.
	 */
	private String searchFilter = null;
	/**
	 * SearchView built in onCreateOptionsMenu. setSelection dereferences it, so the options menu
	 * must have been created before setSelection is called.
	 */
	private SearchView sv = null;
	
	/**
	 * Progress dialog built in onCreateView on a main-looper handler and shared by the listing,
	 * form-load, copy and PDF tasks. Several tasks may show and hide this one dialog.
	 */
	private TaskProgressDialog progressDialog;
	
	/**
	 * True when the account has a data or media post override URL, set in onAttach. It decides
	 * whether server error text is shown after a resubmit, and how a submitted form without a
	 * local PDF is opened.
	 */
	private boolean isDirectPostAccount;
	
	/**
	 * Row last long-pressed in the sync or submitted folder; -1 until the first long press.
	 * Confirmation dialogs read it when the user answers, not when the long press happened.
	 */
	private int listPosition = -1;	

	/**
	 * Starts a background upload of every form in SYNC status without showing any dialog; it does
	 * nothing when the user chose to work offline, when there is no network, or when the queue is
	 * empty. Unlike syncPendingFormQueue, the task receives the activity passed in by the caller.
	 */
	public void syncPendingFormQueueIfOnline(FragmentActivity activity){
		
		boolean workOffline = GlobalState.getInstance().workOffline;
		
		if (!workOffline && Utilities.isNetworkAvailable()){
			LibraryUtils lu = new LibraryUtils(getActivity());
			// Second argument false is the same flag every other status query in this class
			// passes.
			ArrayList<FormSimple> forms = lu.retrieveFormInstancesByStatus(FormStatus.SYNC, false);
		  // An empty sync queue starts no task, so no progress dialog appears.
		  if (forms.size() > 0){
            // start an async task to sync the pending forms.
            try { SyncPendingFormsResultTask app = new SyncPendingFormsResultTask(activity, LibraryDetailFragment.this);
                  // Any exception thrown while constructing or starting the task is logged, and
                  // the method returns without retrying.
                  app.execute(forms);
            } catch (Exception e) { Utilities.logError("LibraryDetailFragment", "syncPendingFormQueueIfOnline : Error syncing forms, Error: " + e);
            }
		  }
		}
	}
	
	
	/**
	 * Menu-triggered version of the sync upload: instead of returning silently, it explains with a
	 * dialog why nothing was sent when offline mode is on or the network is down.
	 */
	private void syncPendingFormQueue(){
		
		boolean workOffline = GlobalState.getInstance().workOffline;
		// Offline mode is checked before connectivity, so a user who chose to work offline sees
		// the offline message even when a network is available.
		if (workOffline){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Working Offline");
			builder.setMessage("You are currently working offline. This form will be saved in the Sync folder and can then be submitted when you are online again (not working offline)");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { }
			});
			builder.show();
		} else if (!Utilities.isNetworkAvailable()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("No Internet Connection");
			builder.setMessage("Please verify you have a connected mobile data connection or that your wifi is connected and working.  Please try again when you have better internet access.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { }
			});
			builder.show();		
		} else {		
			// Same SYNC query as the silent variant; an empty result starts nothing and shows no
			// message.
			LibraryUtils lu = new LibraryUtils(getActivity());
			ArrayList<FormSimple> forms = lu.retrieveFormInstancesByStatus(FormStatus.SYNC, false);
			if (forms.size() > 0){
	           // start an async task to sync the pending forms.
	           try { SyncPendingFormsResultTask app = new SyncPendingFormsResultTask(getActivity(), LibraryDetailFragment.this);
	                 app.execute(forms);
	           } catch (Exception e) {Utilities.logError(LOG_TAG,e.getMessage());
	           }
			}
		}
	}
	
	
	/**
	 * Reloads the list for the current folder. The old adapter is detached first, so the list
	 * stays empty until the new task's onPostExecute installs fresh rows. Each call builds a new
	 * task that captures the current searchFilter and the shared progressDialog. The library
	 * folder has no load here, and any exception is only logged.
	 */
	public void loadFormsListing(){
			
		Utilities.logInfo("LibraryDetailFragment", "loadFormsListing");
		
		try {
			// Detach only when an adapter is present; before the first load there is nothing to
			// clear.
			if (this.getListAdapter() != null){
				this.getListView().setAdapter(null);
			}
			
			switch (mItemId) {
	        case Constants.MENU_INBOX:
	        	Utilities.logInfo("LibraryDetailFragment", "implement load dispatch");
	        	// Inbox rows come from the dispatch task, which syncs with the server first and
	        	// fills mFormsDispatch rather than mForms.
	        	LoadFormDispatchListingTask loadDispatch = new LoadFormDispatchListingTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            loadDispatch.execute();       	
	            break; 
	        case Constants.MENU_LIBRARIES:
	        	break;
	        case Constants.MENU_ALL_FORMS:
	        	LoadFormSimpleListingTask loadSimple = new LoadFormSimpleListingTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            loadSimple.execute();
	            break;
	        case Constants.MENU_IN_PROGRESS:
	        	LoadFormInstancesByStatusTask loadForms = new LoadFormInstancesByStatusTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            // The status travels as the execute argument, so one task class serves the
	            // in-progress, sync and submitted folders.
	            loadForms.execute(FormStatus.IN_PROGRESS);
	            break;
	        case Constants.MENU_SYNC:
	            LoadFormInstancesByStatusTask loadByStatus = new LoadFormInstancesByStatusTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            loadByStatus.execute(FormStatus.SYNC);
	            break;
	            
	        case Constants.MENU_SUBMITTED:
	            LoadFormInstancesByStatusTask loadBySubmittedStatus = new LoadFormInstancesByStatusTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            loadBySubmittedStatus.execute(FormStatus.SUBMITTED);
	            break;
	            
	        case Constants.MENU_KIOSK:
	        	// The kiosk folder lists the same library as all forms; only its row click
	        	// differs, by turning kiosk mode on.
	        	LoadFormSimpleListingTask loadSimpleForKiosk = new LoadFormSimpleListingTask(LibraryDetailFragment.this, searchFilter, progressDialog);
	            loadSimpleForKiosk.execute();
	            break;
			}
			
		} catch (Exception e){
			Utilities.logError(LOG_TAG,e.getMessage());
		}
		
		
	}

	/**
	 * Sets the direct-post flag from the stored override URLs each time the fragment attaches.
	 * Example: blank data URL and non-blank media URL gives true; both blank gives false.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	
		String dataPostOverrideUrl = Utilities.retrieveDataPostOverrideUrl(context.getApplicationContext());
		String mediaPostOverrideUrl = Utilities.retrieveMediaPostOverrideUrl(context.getApplicationContext());
		// Reset first so a previous attach cannot leave the flag set once both URLs are blank.
		this.isDirectPostAccount = false;
		if (!Utilities.stringIsBlank(dataPostOverrideUrl) || !Utilities.stringIsBlank(mediaPostOverrideUrl)){
			this.isDirectPostAccount = true;
		}
	}

	/**
	 * Requests an options menu and reads the folder id from the arguments; without ARG_ITEM_ID the
	 * id stays 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
			mItemId = getArguments().getInt(ARG_ITEM_ID);

		}
	}

	/**
	 * Builds the progress dialog before any load can use it. In two-pane layout the list loads
	 * here; in single-pane layout onResume loads it, so each layout loads once per visit.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Handler handler = new Handler(Looper.getMainLooper());
		progressDialog = new TaskProgressDialog(handler, getActivity());

		if (GlobalState.getInstance().isTwoPane) {
			loadFormsListing();
		} 
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	/**
	 * Makes the list visible and installs the long-press actions for the current folder. The
	 * all-forms, library and kiosk folders get none.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListShown(true);

		
		switch (mItemId) {
		case Constants.MENU_INBOX:
			// Inbox long press asks for confirmation, then recalls the dispatch on the server and
			// removes it from the device.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					
			        if (getActivity() != null){
		                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                builder.setTitle("Delete Dispatched Form?");
		                builder.setMessage("Are you sure you want to delete this dispatched form? It will no longer be available on your device unless it is dispatched again. ");
		                builder.setNegativeButton("CANCEL", null);
		                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	try {
		                    		LibraryUtils lu = new LibraryUtils(getActivity());
		                    		// Re-reads the local dispatch library with the current filter
		                    		// and takes the row at the pressed position, which matches the
		                    		// inbox only while the stored data and filter are unchanged
		                    		// since the last load. An out-of-range position throws and is
		                    		// caught below.
		                    		FormDispatch formDispatch = lu.loadLocalFormDispatchLibrary(searchFilter).get(position);
		                    		
		                    		// the listing is reloaded once the recall has finished
		                    		RecallDispatchTask recallTask = new RecallDispatchTask(getActivity()) {
		                    			// Overrides the task's result handler; the super call
		                    			// shows the error dialog when the recall failed.
		                    			@Override
		                    			protected void onPostExecute(Boolean result) {
		                    				super.onPostExecute(result);
		                    				// This runs after doInBackground returns, so the refresh
		                    				// and loadFormsListing see the dispatch already removed,
		                    				// or still present if the recall failed.
		                    				if (!isAdded()) {
		                    					return;
		                    				}
		                    				// In two-pane layout the left-hand list fragment is
		                    				// refreshed as well, so both panes reflect the change.
		                    				if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
		                    					LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
		                    					if ( listFragment != null){
		                    						listFragment.refreshListing();
		                    					}
		                    				}
		                    				loadFormsListing();
		                    			}
		                    		};
		                    		// The recall runs in the background, and the log entry after
		                    		// it is written as soon as the task is started, before the
		                    		// outcome is known.
		                    		recallTask.execute(formDispatch.getDispatchId());
		                    		
		                    		Utilities.logRemote(LOG_TAG, "User Deleting dispatched form " + formDispatch.getFormName() + ", dispatchId = " + formDispatch.getDispatchId() + ", " + formDispatch.getFormName() + " from FormInstance Table");
		                    		
		                    	} catch (Exception e) {
		                    		// A failure before the task starts is logged, and the listing
		                    		// is reloaded so it matches the stored data.
		                    		Utilities.logException(e);
		                    		Utilities.logError("LibraryDetailFragment:loadFormInstancesByStatus", e.getMessage());
		                    		loadFormsListing();
		                    	}
		                    }
		                });
		                builder.show();  
			        }
			        // Returning true consumes the long press, so the ordinary item click does not
			        // also fire.
			        return true;
			    }
			});
			break;
		case Constants.MENU_LIBRARIES:
			break;
		case Constants.MENU_ALL_FORMS:

			break;
		case Constants.MENU_IN_PROGRESS:
			// In-progress long press deletes the instance and all its data once confirmed.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					
			        if (getActivity() != null){
		                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                // Html.fromHtml renders the font tags, giving the red title and the red
		                // WARNING word.
		                builder.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
		                builder.setMessage(Html.fromHtml("Are you sure you want to delete this form? <font color=red>WARNING:</font> Once the form is deleted ALL data for the form will be permanently removed!"));
		                builder.setNegativeButton("CANCEL", null);
		                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// position is captured at the long press and read when OK is
		                    	// tapped; it assumes mForms has not been reloaded shorter in
		                    	// between.
		                    	FormSimple form = mForms.get(position);
								LibraryUtils lu = new LibraryUtils(getActivity());
								lu.deleteFormInstance(form.getInstanceId());
								
								Utilities.logRemote(LOG_TAG, "User Deleting form " + form.getInstanceId() + ", " + form.getFormName() +  " from FormInstance Table");
								
		                        // Refreshes the left pane in two-pane layout before the local
		                        // reload, as every delete and move handler here does.
		                        if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
									LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
									if ( listFragment != null){
										listFragment.refreshListing();
									}
								}    
		                    	loadFormsListing();
		                    }
		                });
		                builder.show();  
			        }
			        return true;
			    }
			});
			break;
		case Constants.MENU_SYNC:
			// Sync long press offers two actions; the row is stored in listPosition for the
			// follow-up confirmation dialogs.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			        listPosition = position;

			        final List<CharSequence> operations = new ArrayList<CharSequence>();

			        // The order of these entries defines the which values handled below: 0 moves
			        // the form, 1 deletes it.
			        operations.add("Move to In-Progress");
					operations.add("Delete Form ");

					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getActivity() != null) {
								if (which == 0){
									// Guards against a selection made before any long press; after
									// a long press listPosition is never -1 again.
									if (listPosition != -1) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle("Move Form?");
										builder.setMessage("Are you sure you want to move this form to the In-Progress folder? Once moved you will be able to edit again.");
										builder.setNegativeButton("CANCEL", null);
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												FormSimple form = mForms.get(listPosition);
												LibraryUtils lu = new LibraryUtils(getActivity());
												// Moving the instance back to IN_PROGRESS makes it
												// editable again and removes it from the sync
												// listing on reload.
												lu.changeFormInstanceStatus(FormStatus.IN_PROGRESS, form.getInstanceId());
												
												if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
													LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
													if ( listFragment != null){
														listFragment.refreshListing();
													}
												}      
												loadFormsListing();
											}
										});
										builder.show();
									}
									
								} else if (which == 1){
									
									
									if (listPosition != -1) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
										builder.setMessage("Are you sure you want to delete this form?");
										builder.setNegativeButton("CANCEL", null);
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												FormSimple form = mForms.get(listPosition);
												LibraryUtils lu = new LibraryUtils(getActivity());
												// Deletes the instance by its instance id; unlike
												// the submitted folder, no PDF report is removed
												// here.
												lu.deleteFormInstance(form.getInstanceId());
												
												Utilities.logRemote(LOG_TAG, "User Deleting form " + form.getInstanceId() + ", " + form.getFormName() + " from FormInstance Table");
												
												if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
													LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
													if ( listFragment != null){
														listFragment.refreshListing();
													}
												}      
												loadFormsListing();
											}
										});
										builder.show();
									}							
								
								}  
								
							} // not null
						}
					};

			        // The CharSequence list becomes the array that setItems needs; item positions
			        // become which in dialogListener.
			        CharSequence[] servicesArray = operations.toArray(new CharSequence[]{});
			        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        
			        builder.setTitle("Move or Delete this Form");
			        builder.setItems(servicesArray, dialogListener);

			        String cancelLabel = "CANCEL";
			       
			        // The positive button is labelled CANCEL and does nothing, so tapping it only
			        // dismisses the dialog.
			        builder.setPositiveButton(cancelLabel, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                // cancel option.
			            }
			        });

			        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialogInterface) {
			                // cancel option.
			            }
			        });
				
			        AlertDialog dialog = builder.create();
			        dialog.show();
			        return true;
			    }
			});
			break;
		case Constants.MENU_SUBMITTED:
			// Submitted long press offers five actions, or six when editing submitted forms is
			// allowed. The sixth entry, which 5, exists only in that case, so the edit branch can
			// only be reached then.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			        // Stored in the field because the nested confirmation listeners run later and
			        // read listPosition, not this parameter.
			        listPosition = position;
			        final List<CharSequence> operations = new ArrayList<CharSequence>();

			        operations.add("Open Form Read-Only");
			        operations.add("Resubmit Form");
					operations.add("Delete Form ");
					operations.add("Copy and Edit Form"); // 3
					operations.add("Copy and Edit Form without Media"); // 4

					if(GlobalState.getInstance().isAllowEditSubmittedForms())
						operations.add("Edit Form"); // 5
					
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Read-only open: the instance is loaded, flagged read-only, placed in
							// GlobalState.currentForm, and FormActivity is started.
							if(which == 0){ // Open in Read-Only Mode
								if (listPosition != -1 && getActivity() != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Open Form Read Only?");
									builder.setMessage(("Are you sure you want to open this form in Read Only mode?"));
									builder.setNegativeButton("CANCEL", null);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											FormSimple form = null;
											// The size check guards against mForms having been
											// replaced by a shorter list between the long press
											// and the confirmation.
											if (mForms.size() > listPosition) {
												form = mForms.get(listPosition);

											}
											if (form != null) {

												if (getActivity() != null) {
													LibraryUtils lu = new LibraryUtils(getActivity());
													GlobalState.getInstance().currentForm = lu.retrieveFormInstanceForm(form.getInstanceId());
													// Both setReadonly and makeReadOnly are called on
													// the form before FormActivity is started.
													GlobalState.getInstance().currentForm.setReadonly(true);
													GlobalState.getInstance().currentForm.makeReadOnly();

													Intent formActivityIntent = new Intent(getActivity(), FormActivity.class);
													startActivity(formActivityIntent);
												}
											}
										}
									});
									builder.show();
								}
							} // end open in read only mode

							else if (which == 1){ // Resubmit
								
								// Resubmit loads the full form on the UI thread, then hands it to
								// ResubmitFormResultTask for the upload.
								if (listPosition != -1 && getActivity() != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Resubmit Form?");
									builder.setMessage(("Are you sure you want to resubmit this form? Existing media files on the server will be overwritten."));
									builder.setNegativeButton("CANCEL", null);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											FormSimple form = null;
											if (mForms.size() > listPosition) {
												form = mForms.get(listPosition);
											}
											if (form != null) {
												LibraryUtils lu = new LibraryUtils(getActivity());
												Form currentForm = lu.retrieveFormInstanceForm(form.getInstanceId());
												
												// A missing instance starts no task, and no message
												// is shown.
												if (currentForm != null){
													LibraryDetailFragment.ResubmitFormResultTask app = new LibraryDetailFragment.ResubmitFormResultTask(LibraryDetailFragment.this);
													app.execute(currentForm);
												}	
											}
										}
									});
									builder.show();
								}
							
							} else if (which == 2){ // Delete
								
								// Delete removes the form's PDF report and then its database
								// instance.
								if (listPosition != -1 && getActivity() != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(Html.fromHtml("<font color=red>Delete Form?</font>"));
									builder.setMessage("Are you sure you want to delete this form? Once deleted it cannot be recovered.");
									builder.setNegativeButton("CANCEL", null);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											FormSimple form = mForms.get(listPosition);
											LibraryUtils lu = new LibraryUtils(getActivity());
											// The full form is loaded first, while the instance
											// still exists, because deleteFormReportPdf takes the
											// Form.
											Form currentForm = lu.retrieveFormInstanceForm(form.getInstanceId());
											
											LibraryUtils.deleteFormReportPdf(currentForm);
											lu.deleteFormInstance(form.getInstanceId());
											
											Utilities.logRemote(LOG_TAG, "User Deleting form " + form.getInstanceId() + ", " + form.getFormName() + " from FormInstance Table");
											
											if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
												LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
												if ( listFragment != null){
													listFragment.refreshListing();
												}
											}
											loadFormsListing();
										}
									});
									builder.show();
								}	
							} else if (which == 5){
								// Allow Editing
								if (getActivity() != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

									builder.setTitle("Edit Form?");
									builder.setMessage(("Are you sure you want to open this form to Edit?"));
									builder.setNegativeButton("CANCEL", null);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											FormSimple form = null;
											if (mForms.size() > listPosition) {
												form = mForms.get(listPosition);

											}
											if (form != null) {
												LibraryUtils lu = new LibraryUtils(getActivity());
												// The status changes before the reload, so the form
												// placed in GlobalState.currentForm is read after
												// the move to IN_PROGRESS.
												lu.changeFormInstanceStatus(FormStatus.IN_PROGRESS, form.getInstanceId());

												Form currentForm = lu.retrieveFormInstanceForm(form.getInstanceId());
												GlobalState.getInstance().currentForm = currentForm;

												LibraryUtils.deleteFormReportPdf(currentForm);

												Intent formActivityIntent = new Intent(getActivity(), FormActivity.class);
												startActivity(formActivityIntent);
											}
										}
									});
									builder.show();
								}

							} else { // copy and edit (with or without media)
							
								// Only which 3 (copy with media), or which 4 (copy without media)
								// while the activity is alive and not finishing, continue past
								// this check.
								if (which != 3 && (which != 4 || getActivity() == null || getActivity().isFinishing())) { // not copy and edit with or without media
					            	return;
					            }
								
								FormSimple form = mForms.get(listPosition);
								
								String formName = form.getFormName();
								String associatedName = "";
								
								// A name of the form "base~associated" is shown as two lines.
								// Example: "Inspection~Unit 4" gives formName "Inspection" and
								// associatedName "Unit 4"; text after a second "~" is dropped, and
								// a name ending in "~" leaves associatedName empty.
								if (formName.contains("~")){
									String[] names = form.getFormName().split("~");
									formName = names[0];
									associatedName = names.length > 1 ? names[1] : "";
								}
					            
					            // Builds the HTML prompt; the associated name gets its own line
					            // only when it is not blank.
					            String promptText = "<br>" + formName;
					            
								if (!Utilities.stringIsBlank(associatedName)){
									promptText += "<br>" + associatedName;
								}
								
					            String actionText = "";
					            // Starts true for copying with media; set to false below when the
					            // without-media entry was picked.
					            Boolean copyAndEditMedia = true;
					            
					            if(which == 3){ // copy and EDIT WITH media
					            	actionText = promptText + "<p>Are you sure you want to copy and edit this form?";
					            } else { // copy and EDIT WITHOUT media
					            	actionText = promptText + "<p>Are you sure you want to copy and edit this form, without the associated media (photos, video and audio files)?";
					            	copyAndEditMedia = false;
					            }
					            
					            // Final copies so the anonymous task below can read the prompt and
					            // media choice.
					            final String baseActionText = actionText;
					            final Boolean withMedia = copyAndEditMedia;
					            // The confirmation is built only after the server's form version
					            // is known, so it can warn about an outdated copy. The dialog work
					            // runs in onPostExecute on the UI thread.
					            GetFormVersionTask utilities = new GetFormVersionTask(getActivity()) {
					                @Override
					                protected void onPostExecute(Integer formVersion) {
					                // The dialog is built once the server version is fetched. A
					                // failed fetch returns 0, which never exceeds a non-negative
					                // local version, so no outdated warning is added.
					            String actionText = baseActionText;
					            // Fresh locals per callback, so appending warnings never changes
					            // the captured base text.
					            Boolean copyAndEditMedia = withMedia;
					            // The version lookup may finish after the activity has gone; then
					            // no dialog is shown.
					            if (getActivity() == null || getActivity().isFinishing()) {
					            	return;
					            }  
					            
					            // Online, a server version above the row's version adds the
					            // outdated warning. Example: row version 3, server 4 adds it;
					            // server 3 does not. Offline, a no-connectivity warning is added
					            // instead and the fetched version is not compared.
					            if (Utilities.isOnline(getActivity())){
					            	if (formVersion > form.getVersion()){
					            		actionText += "<p><font color='#FF7F27'> <b>WARNING: You are about to copy and edit an outdated form. To use the latest form access it in the All Forms or Library menu.</b></font>";
					            	}
								} else {
									actionText += "<p><font color='#FF7F27'> <b>WARNING: You have no connectivity currently, so there is no way to verify if a newer version of the form exists. </b></font>";
								}
							
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					            
					            // which here is the submitted menu's choice captured from the
					            // enclosing listener, since this code runs inside the version
					            // task's callback.
					            if(which == 3){ // copy and EDIT WITH media
					            	builder.setTitle("Copy and Edit This Form?");
					            } else {
					            	builder.setTitle("Copy and Edit This Form Without its Media?");
					            }
					            
					            final Boolean copyWithMedia = copyAndEditMedia;
					            builder.setMessage(Html.fromHtml(actionText));					            
					            builder.setNegativeButton("CANCEL", null);	
					            
					            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                @Override
					                public void onClick(DialogInterface dialog, int which) {
					                	FormSimple form = null;
										// Re-reads the row at confirmation time with the same size
										// guard as the other confirmations.
										if (mForms.size() > listPosition) {
											form = mForms.get(listPosition);

										}
					                	
					                	if (form != null) {
										    try {
												// Copying runs in the background on the shared
												// progress dialog; FormActivity opens only if the
												// copy succeeds.
												LibraryDetailFragment.NewFormFromSubmittedTask copyTask = new LibraryDetailFragment.NewFormFromSubmittedTask(LibraryDetailFragment.this, progressDialog);
												copyTask.execute(form, copyWithMedia);
											} catch (Exception e) {
												Utilities.logException(e);

												Utilities.logError("LibraryDetailFragment:onActivityCreated", e.getMessage());
				
											}
									    
					                	}
					                }
					            });
					            builder.show();
					                }
					            };
								try {
					                // Starts the version lookup with the row's form id; an
					                // exception from starting it is logged and no dialog appears.
					                utilities.execute(form.getFormId());
					            } catch (Exception e) {Utilities.logError(LOG_TAG,  e.getMessage());
					            }
				                 
							}
						}	
					};

			        if (getActivity() != null) {
				        // The options dialog is built only while an activity exists, though the
				        // long press is consumed either way.
				        CharSequence[] servicesArray = operations.toArray(new CharSequence[]{});
				        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        
				        builder.setTitle("Perform One Of The Following Operations On This Form");
				        builder.setItems(servicesArray, dialogListener);

				        String cancelLabel = "Cancel";
				       
				        builder.setPositiveButton(cancelLabel, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                // cancel option.
				            }
				        });

				        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				            @Override
				            public void onCancel(DialogInterface dialogInterface) {
				                // cancel option.
				            }
				        });
					
				        AlertDialog dialog = builder.create();
				        dialog.show();
			        }
			        return true;
			    }
			});
			break;
		case Constants.MENU_KIOSK:
			break;
		}

	}

	/**
	 * On each resume, checks the server session. An expired session while online sends the user to
	 * the logout flow; otherwise single-pane layout reloads the list here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			
			boolean sessionTokenValid = GatekeeperApiClient.getInstance().isSessionTokenValid();
			boolean workingOffline = GlobalState.getInstance().workOffline;

			// Offline mode keeps working even with an invalid session token, since nothing is sent
			// to the server then.
			if (!sessionTokenValid && !workingOffline) {

				if (getActivity() != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Your Session Has Timed Out");
					builder.setMessage("Your Session Has Timed Out. Please login again to continue working on your forms.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	// The activity is checked again because the user may answer the
				            	// dialog after the fragment has been detached.
				            	if (getActivity() != null) {
					            	Intent intent = new Intent();
					            	// The "type" extra with value "logout" is what StartActivity
					            	// receives to start the logout flow.
					            	intent.putExtra("type", "logout");
									intent.setClass(getActivity(), StartActivity.class);
									startActivity(intent);
									
									// Finishing the current activity after starting StartActivity
									// keeps the expired screen off the back stack.
									getActivity().finish();	            		
				            	}
				            }
					});
					builder.show();	
				} else {
					Intent intent = new Intent();
	            	intent.putExtra("type", "logout");
					intent.setClass(getActivity(), StartActivity.class);
					startActivity(intent);					
				}
			} else {
				// Two-pane layout loads in onCreateView instead, so it skips a second load here.
				if (!GlobalState.getInstance().isTwoPane) {
					loadFormsListing();
				} 		
			}
		} catch (Exception e){
			Utilities.logException(e);
			Utilities.logError("LibraryDetailFragment:onResume()", e.getMessage());
			
		}
		

	}
	
	/**
	 * Row tap per folder: inbox and all forms confirm, then load and start a form; in progress
	 * opens directly; kiosk starts a kiosk-mode form; submitted shows a PDF report or the
	 * read-only form; sync rows do nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
       switch (mItemId) {
        case Constants.MENU_INBOX:
        	Utilities.logInfo("LibraryDetailFragment", "List click inbox - dispatch");
        	// The size check before the dialog and again inside it guard against the inbox list
        	// being replaced while the dialog is open.
        	if (mFormsDispatch != null && mFormsDispatch.size() > position){
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle("Start Form?");
        		builder.setMessage("Are you sure you want to start this form?");
        		builder.setNegativeButton("CANCEL", null);
        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				if (mFormsDispatch != null){
        					if (mFormsDispatch.size() > position){
		        				FormDispatch formDispatch = mFormsDispatch.get(position);
		        				LoadFormDispatchByIdentifierTask loadForm = new LoadFormDispatchByIdentifierTask(LibraryDetailFragment.this);
		        				// Loading the dispatch may also report its status to the server,
		        				// so it runs in a background task.
		        				loadForm.execute(formDispatch.getDispatchId());
        					}
        				}
        			}
        		});
				builder.show();
        		
        	} else {
        		Utilities.logError(LOG_TAG, "onListItemClick - Unexpected: mFormsDispatch.size <= position");
        	}
            break; 
        case Constants.MENU_LIBRARIES:
        	break;
        case Constants.MENU_ALL_FORMS:
        	if (mForms != null && mForms.size() > position){
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle("Start a New Form?");
        		builder.setMessage("Are you sure you want to start a new form?");
        		builder.setNegativeButton("CANCEL", null);
        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				if(mForms != null){
							if (mForms.size() > position){
								FormSimple formSimple = mForms.get(position);
								// Loads the library form by its form id, starts a new instance
								// from it and opens FormActivity.
								LoadFormByIdentifierTask loadForm = new LoadFormByIdentifierTask(LibraryDetailFragment.this, progressDialog);
								loadForm.execute(formSimple.getFormId());
							}
        				} 
        			}
        		});
				builder.show();       		
        	} else {
        		Utilities.logError(LOG_TAG, "onListItemClick - Unexpected: mForms.size <= position");
        		
        	}
            break;
        case Constants.MENU_IN_PROGRESS:
            // In-progress rows open without confirmation, by loading the saved instance by its
            // instance id.
            final FormSimple form = mForms.get(position);
            LoadFormInstanceByInstanceIdTask loadInstance = new LoadFormInstanceByInstanceIdTask(LibraryDetailFragment.this);
            loadInstance.execute(form.getInstanceId());
            break;
        case Constants.MENU_SYNC:
        	break;
        	
        case Constants.MENU_SUBMITTED:
			// Submitted rows prefer an existing local PDF report; without one, offline or
			// direct-post accounts get the read-only form, and others download the report.
			FormSimple form2 = this.mForms.get(position);
			Form currentForm = null;

			if (form2 != null) {

				if (getActivity() != null && !getActivity().isFinishing()) {
					// The application context is used for this synchronous lookup; while the
					// activity is missing or finishing, currentForm stays null.
					LibraryUtils lu = new LibraryUtils(getActivity().getApplicationContext());
					currentForm = lu.retrieveFormInstanceForm(form2.getInstanceId());
				}
				
				
			}

			
			// A non-null path means a report file is already on the device, and it is opened in
			// PDFReportActivity.
			String filePath = LibraryUtils.getPdfReportFilePathIfExists(currentForm);

			if(filePath != null && getActivity() != null  && !getActivity().isFinishing()){
				Bundle data = new Bundle();
				data.putString("pdfFilePath", filePath);
				   
				Context context = getActivity().getApplicationContext();
				Intent intent = new Intent(context, com.sydadex.fastfield.PDFReportActivity.class);
				   
				intent.putExtras(data);
				startActivity(intent);

			} else {
				
				// Offline and direct-post accounts cannot download the report, so they are offered
				// the read-only form instead; a missing activity leads to no action.
				if (GlobalState.getInstance().workOffline || getActivity() == null || this.isDirectPostAccount ){
				
					if ((GlobalState.getInstance().workOffline || this.isDirectPostAccount) && getActivity() != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
						builder.setTitle("Open Form Read Only?");
						builder.setMessage(("Are you sure you want to open this form in Read Only mode?"));
						builder.setNegativeButton("CANCEL", null);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	
	
								if (getActivity() != null && mForms != null) {
	
									if (mForms.size() > position) {
	
	
										FormSimple formSimple = mForms.get(position);
										if (formSimple != null) {
	
	
											LibraryUtils lu = new LibraryUtils(getActivity());
											GlobalState.getInstance().currentForm = lu.retrieveFormInstanceForm(formSimple.getInstanceId());
											// The instance is flagged read-only and locked before
											// FormActivity is started, as in the submitted
											// read-only menu action.
											GlobalState.getInstance().currentForm.setReadonly(true);
											GlobalState.getInstance().currentForm.makeReadOnly();
	
	
											Intent formActivityIntent = new Intent(getActivity(), FormActivity.class);
											startActivity(formActivityIntent);
	
										}
									}
								}
	
							}
						});
						builder.show();
					}
					
				} else if (getActivity() != null && currentForm != null){
					// The download task receives the full form and the shared progress dialog, and
					// shows the report once it has been fetched.
					try {
						LibraryUtils.DownloadAndViewPDFTask downloadTask = new LibraryUtils.DownloadAndViewPDFTask(getActivity(), progressDialog);
						downloadTask.execute(currentForm);
					} catch (Exception e){
						Utilities.logException(e);
						Utilities.logError("LibraryDetailFragment:onListItemClick()", e.getMessage());
					}
				}
			}
			break; // end case 5
        case Constants.MENU_KIOSK:  
    		// Kiosk taps show the confirmation without a size check; the row bounds are checked
    		// only when OK is tapped.
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle("Start a New Kiosk Form?");
    		builder.setMessage("Are you sure you want to start a new kiosk form?");
    		builder.setNegativeButton("CANCEL", null);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which1) {
    				if(mForms != null){
						if (mForms.size() > position){
							FormSimple formSimple = mForms.get(position);
							// Kiosk mode and the kiosk form id are set in GlobalState before the
							// form is loaded, so they are already in place when FormActivity
							// starts.
							GlobalState.getInstance().kioskMode = true;
							GlobalState.getInstance().kioskFormId = formSimple.getFormId();  							
							LoadFormByIdentifierTask loadForm = new LoadFormByIdentifierTask(LibraryDetailFragment.this, progressDialog);
							loadForm.execute(formSimple.getFormId());
						}
    				} 
    			}
    		});
			builder.show();       		
            break;      
        }
	}

	/**
	 * After moving the list selection, the search view gives up focus and the soft keyboard is
	 * toggled through the input method manager.
	 */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		
        sv.setFocusable(false);
        
        if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown,
				// so the result depends on the keyboard's current state.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}
	}
	
	


	/**
	 * Rebuilds the menu for the current folder and appends a search box in every case. The menu is
	 * cleared first so repeated calls do not stack items, and the menu is kept for the delete-all
	 * handler.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		menu.clear();
		mMenu = menu;
		
		switch (mItemId) {
        case Constants.MENU_INBOX:
        	// Add items to the action bar.
        	inflater.inflate(R.menu.library_dispatch, menu);
            break;
        case Constants.MENU_LIBRARIES:
        	// Add items to the action bar.
        	inflater.inflate(R.menu.library_groups, menu);
            break;
        case Constants.MENU_ALL_FORMS:
        	// Add items to the action bar.
        	inflater.inflate(R.menu.library_forms, menu);
            break;
        case Constants.MENU_IN_PROGRESS:
            break;
        case Constants.MENU_SYNC:
        	// Add items to the action bar.
        	if (!GlobalState.getInstance().workOffline){
        	  inflater.inflate(R.menu.library_sync, menu);
        	}
        	break;
        case Constants.MENU_SUBMITTED:
        	if (getActivity() != null) {
				LibraryUtils lu = new LibraryUtils(getActivity().getApplicationContext());
				// Counts submitted instances in the database, independent of the current search
				// filter; zero means no delete-all item.
				long count = lu.retrieveFormInstanceCountByStatus(FormStatus.SUBMITTED);
				if (count > 0L) {
					// "Delete All" option should only be shown if there are submitted forms to do something with
					inflater.inflate(R.menu.library_submitted, menu);
				}
			}
        	break;
        case Constants.MENU_KIOSK:
        	// Add items to the action bar.
        	inflater.inflate(R.menu.library_forms, menu);
            break;
		}
		
		
		// The search item is added after the folder's inflated items, so it appears in every
		// folder, including in-progress, which inflates none.
		MenuItem searchItem = menu.add("Search");
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		sv = new SearchView(getActivity());

		// Two-pane layout shows the search field expanded; single-pane layout shows only the
		// search icon until it is tapped.
		if(GlobalState.getInstance().isTwoPane){
			sv.setIconifiedByDefault(false);
		} else {
			sv.setIconifiedByDefault(true);
		}
		
        sv.setFocusable(false);
        
        
          // change the hint text color.
        int searchTextViewId = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = sv.findViewById(searchTextViewId);
        searchTextView.setHint("Form or Reference Number");
        searchTextView.setHintTextColor(Color.WHITE);
        searchTextView.setTextColor(Color.WHITE);

        // setImageTintList exists only from API 21, so older devices keep the default colour on
        // the search icon.
        if (Build.VERSION.SDK_INT >= 21) {
        	int magId1 = sv.getContext().getResources().getIdentifier("android:id/search_button", null, null);
			ImageView magImage1 = sv.findViewById(magId1);
			magImage1.setImageTintList(ColorStateList.valueOf(Color.WHITE));
		}

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

		// One handler per menu creation, shared by every query callback, so a new query can cancel
		// the reload queued by the previous one.
		Handler stopTypingHandler = new Handler();
  
            @Override
            public boolean onQueryTextSubmit(String query) {               
            	// Cancels any queued reload so only the last query typed within 800 ms reloads.
            	// Example: typing "ab" then "abc" quickly gives one reload that reads "abc",
            	// because loadFormsListing reads searchFilter when the delayed call runs.
            	stopTypingHandler.removeCallbacksAndMessages(null);
            	
                // A blank submit clears the pending reload but leaves searchFilter as it was.
                if (query != null && query.trim().length() > 0){
                	searchFilter = query;
  				  stopTypingHandler.postDelayed(new Runnable() {
		  				  public void run() {
		  					loadFormsListing();
		  				  }
						}, (long) 800);
                }
                
                Log.i(LOG_TAG, "onQueryTextSubmit searchFilter: " + query);
                return true;
            }
  
            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the search box drops the filter and reloads at once, with no delay.
                if(query == null || query.trim().length() == 0){
                	searchFilter = null;  
                	loadFormsListing();
                } else {
                	// Non-blank changes reuse the submit path, so every keystroke is debounced the
                	// same way.
                	onQueryTextSubmit(query);
                }
  
                return true;
            }
        });
        
        searchItem.setActionView(sv);
	}
	
	/**
	 * Handles the refresh, sync and delete-all menu items. Every item, including unknown ones,
	 * returns true, so the event is always reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.library_dispatch_refresh:
			Utilities.logInfo("LibraryDetailFragment", "inbox - dispatch refresh");
			loadFormsListing();
			return true;
		case R.id.library_groups_refresh:
			Utilities.logInfo("LibraryDetailFragment", "library group refresh");
			loadFormsListing();
			return true;
		case R.id.library_forms_refresh:
			Utilities.logInfo("LibraryDetailFragment", "library forms refresh");
			loadFormsListing();
			return true;
		case R.id.library_forms_sync_refresh:
			Utilities.logInfo("LibraryDetailFragment", "sync refresh");
			// The sync item runs the variant that explains offline or no-network states with a
			// dialog.
			syncPendingFormQueue();
			return true;
        case R.id.delete_all:
			Utilities.logInfo("LibraryDetailFragment", "submitted delete all");

			// Delete-all asks for confirmation first; the deletion itself runs only in the OK
			// listener.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Delete All Submitted Forms?");
			builder.setMessage("Are you sure you want to delete all forms in the Submitted list?");
			builder.setNegativeButton("CANCEL", null);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {		
	    		
				// each form's PDF report is deleted along with its instance
				if (mForms != null)
				{
					// mForms holds the rows currently shown, which were loaded with the search
					// filter, so with a filter active only the matching submitted forms are
					// deleted.
					ListIterator<FormSimple> listIterator = mForms.listIterator();

					LibraryUtils lu = new LibraryUtils(getActivity());

					Utilities.logRemote(LOG_TAG, "User Deleting ALL SUBMITTED FORMS from FormInstance Table");
						
					while (listIterator.hasNext()) {
						FormSimple nextForm = listIterator.next();
						
						// Each form is loaded before its instance is deleted, because removing the
						// PDF report needs the full Form.
						Form currentForm = lu.retrieveFormInstanceForm(nextForm.getInstanceId());
						LibraryUtils.deleteFormReportPdf(currentForm);
						lu.deleteFormInstance(nextForm.getInstanceId());
						
						Utilities.logRemote(LOG_TAG, "User Deleting form " + nextForm.getInstanceId() + ", " +  nextForm.getFormName() +  " from FormInstance Table");
					}
				}
					        
								
                	if (GlobalState.getInstance().isTwoPane && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
						LibraryListFragment listFragment = (LibraryListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
						if ( listFragment != null){
							listFragment.refreshListing();
						}
					}      
                	loadFormsListing();	
                }
			});
			builder.show();
			
			// This count runs as soon as the dialog is shown, before the user answers, so it
			// reflects the submitted forms present before any deletion; the menu is cleared only
			// when none exist.
			if (getActivity() != null && getActivity().getApplicationContext() != null) {
				LibraryUtils lu = new LibraryUtils(getActivity().getApplicationContext());
				long count = lu.retrieveFormInstanceCountByStatus(FormStatus.SUBMITTED);
				if (count <= 0L) {
					// Delete All item should not be shown at this point
					mMenu.clear();
				}
			}
	
			return true;
		}
		return true;
	}
	
	
	/**
	 * Re-uploads a submitted form: media files first, in sorted name order, then the form data
	 * marked as a resubmit. doInBackground records the failure kind in errorType, the HTTP code
	 * and the server message. onPostExecute then reloads the list on success or shows the matching
	 * error dialog. It holds its fragment strongly and checks isAdded before each UI step.
	 */
	private static class ResubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Set only when a media file is missing from the device, so the MEDIA dialog can move that
		 * form back to IN_PROGRESS.
		 */
		private Form currentForm;
		private int errorCode;
		private String errorMessage;
		private String exceptionMessage;
		/**
		 * Process-wide progress dialog; unlike the fragment's dialog it is shown with an explicit
		 * activity.
		 */
		private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
		/**
		 * Starts as OTHER, so any failure not classified below shows the OTHER message.
		 */
		private ErrorType errorType = ErrorType.OTHER;
		private final LibraryDetailFragment listFragment;

		ResubmitFormResultTask(LibraryDetailFragment fragment) {
			listFragment = fragment;
		}

		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded())
				sharedProgressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.hideProgress();
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				sharedProgressDialog.showProgress(this.listFragment.getActivity(), "Resubmitting Form...");
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// params[0] must be the full Form; the resubmit menu action passes it that way.
				Form form = (Form) params[0];
				
				int accountId = GlobalState.getInstance().currentAccountId;
				int userId = GlobalState.getInstance().currentUserId;
				
				// An account id of 0 fails as SESSION_BAD before anything is uploaded; a user id
				// of 0 fails too unless the launch is an anonymous dispatch.
				if (accountId == 0 || userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch) {
					Utilities.logError("ResubmitFormResultTask", "Resubmit FAILED - accountId and/or userId was 0. accountId: " + accountId + ", userId: " + userId);
					this.errorType = ErrorType.SESSION_BAD;
					return false;
				}
				
				LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
				// The upload credentials are fetched once and reused for every media file and for
				// the data save.
				JSONObject authParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();
				
				// Media names are sorted so uploads always happen in the same order by name.
				ArrayList<String> mediaFiles = form.formMediaFiles();
				Collections.sort(mediaFiles);
				
				if (mediaFiles.size() > 0) {
					Utilities.logRemote(LOG_TAG, "ResubmitFormResultTask : uploading " + mediaFiles.size() + " media files");
					publishProgress("Uploading Media...");
					
					int totalMedia = mediaFiles.size();
					Iterator<String> mediaIterator = mediaFiles.iterator();
					int mediaIndex = 1;
					
					while (mediaIterator.hasNext()) {
						String mediaFile = mediaIterator.next();
						
						// the progress and the upload both use the current position
						int nextIndex = mediaIndex + 1;
						publishProgress("Uploading Media, ..." + mediaIndex + " of " + totalMedia + " media files\nFor Form\"" + form.getFormName() + "\"");
						
						try {
							lu.saveFormMedia(accountId, authParams, form, mediaFile, mediaIndex, totalMedia);
							mediaIndex = nextIndex;
						} catch (GatekeeperException e) {
							this.errorCode = e.getStatusCode();
							Utilities.logError(LOG_TAG, "ResubmitFormResultTask : Submitting form FAILED, Error: " + this.errorType);
							
							// Maps the HTTP status to the dialog shown later: 301 client protocol
							// auth, 401 authentication, 403 bad session; any other status is
							// classified by whether the file is on the device.
							if (this.errorCode == 301) {
								this.errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
								this.errorMessage = e.getMessage();
							} else if (this.errorCode == 401) {
								this.errorType = ErrorType.AUTHENTICATION;
								this.errorMessage = e.getMessage();
							} else if (this.errorCode == 403) {
								this.errorType = ErrorType.SESSION_BAD;
								this.errorMessage = e.getMessage();
							} else {
								// A file that exists locally points to a server-side data failure;
								// a missing file means the media must be fixed on the device.
								if (new File(form.mediaDirectory(), mediaFile).exists()) {
									this.errorType = ErrorType.FORM_DATA;
								} else {
									// media file is missing on the device
									this.errorType = ErrorType.MEDIA;
									this.currentForm = form;
								}
								this.errorMessage = e.getMessage();
							}
							return false;
						}
					}
					
					Utilities.logRemote(LOG_TAG, "ResubmitFormResultTask : uploading media files SUCCESSFUL");
				}
				
				publishProgress("Re-Submitting Data for Form \n\"" + form.getFormName() + "\"");
				
				Boolean saved;
				try {
					// The resubmit flag is set on the form before saving, and the save is made
					// with the same account, user and credentials as the media uploads.
					form.setResubmit(true);
					Utilities.logRemote("FormActivity", "ResubmitFormResultTask : re-Submitting form, has workflow : " + (form.getWorkflow() != null));
					saved = lu.saveFormDataResult(authParams, form, false, this.listFragment.getActivity(), accountId, userId);
					Utilities.logRemote("FormActivity", "ResubmitFormResultTask : Form ReSubmit SUCCESS");
				} catch (GatekeeperException e) {
					this.errorCode = e.getStatusCode();
					// The server's error text is kept apart from errorMessage because only
					// direct-post accounts are shown it.
					this.exceptionMessage = e.getErrorMessage();
					saved = false;
					Utilities.logError(LOG_TAG, "ResubmitFormResultTask : Submitting form FAILED, Error: " + this.errorType);
				}
				
				// No earlier step has changed errorType on this path, so a failed data save
				// reports through the OTHER dialog.
				if (!saved) {
					this.errorMessage = "Error Saving Form : \"" + form.getFormName() + "\"";
					return false;
				}
			} catch (Exception e) {
				// Any other exception, including a bad cast of params[0], ends as a failure with
				// errorType still OTHER.
				Utilities.logException(e);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog is hidden only while the fragment and an unfinished activity
			// exist; otherwise it is left as is.
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.hideProgress();
			
			if (this.listFragment.isAdded()) {
				if (result) {
					// Success just reloads the list, which drops the resubmitted row only if its
					// status changed.
					this.listFragment.loadFormsListing();
				} else {
					// server messages are only shown to direct post accounts
					String message;
					// A non-blank server message replaces the default text in every dialog below,
					// but only for direct-post accounts; for other accounts it is blank and each
					// case supplies its own text.
					if (!Utilities.stringIsBlank(this.exceptionMessage) && this.listFragment.isDirectPostAccount) {
						message = this.exceptionMessage;
					} else {
						message = "";
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this.listFragment.getActivity());
					
					switch (this.errorType) {
					case MEDIA:
						String mediaMessage = "The form is missing one or media files, which were probably manually deleted outside of the application. It is suggested that you move the form back to the In-Progress folder where you can fix the errors. Would you like to do this now?";
						Utilities.logError("Form ReSubmit Error - MEDIA", mediaMessage);
						builder.setTitle("Form ReSubmit Error - MEDIA");
						builder.setMessage(mediaMessage);
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// YES moves the form whose media is missing back to IN_PROGRESS,
								// using its submission id, then refreshes both panes.
								LibraryUtils lu = new LibraryUtils(listFragment.getActivity());
								lu.changeFormInstanceStatus(FormStatus.IN_PROGRESS, currentForm.getSubmissionId());
								// Cleared after use, so the task no longer holds the form.
								currentForm = null;
								
								if (GlobalState.getInstance().isTwoPane) {
									LibraryListFragment libraryListFragment = (LibraryListFragment) listFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
									if (libraryListFragment != null) {
										libraryListFragment.refreshListing();
									}
								}
								listFragment.loadFormsListing();
							}
						});
						builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// NO still refreshes both panes, so the list reflects any state
								// the failed upload changed.
								if (GlobalState.getInstance().isTwoPane) {
									LibraryListFragment libraryListFragment = (LibraryListFragment) listFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
									if (libraryListFragment != null) {
										libraryListFragment.refreshListing();
									}
								}
								listFragment.loadFormsListing();
							}
						});
						builder.show();
						break;
					case DIRECT_POST:
						if (Utilities.stringIsBlank(message)) {
							message = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  Please check your account settings or check with your account administrator.  You will need to logout and login again once the account settings are corrected.";
						}
						Utilities.logError("Form ReSubmit Error - Direct Post", message);
						builder.setTitle("Form ReSubmit Error - Direct Post");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					case CLIENT_PROTOCOL_AUTH:
						if (Utilities.stringIsBlank(message)) {
							message = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device. Exit the application and try to login again. [LDF Resubmit - ClientProtocol]";
						}
						Utilities.logError("Error ReSubmit Form - Authentication, Session Invalidated", message);
						builder.setTitle("Error ReSubmit Form - Authentication, Session Invalidated");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					case AUTHENTICATION:
						if (Utilities.stringIsBlank(message)) {
							message = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device and try to login again. [LDF Resubmit - Authentication]";
						}
						Utilities.logError("Form ReSubmit Error - Authentication", message);
						builder.setTitle("Form ReSubmit Error - Authentication");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					case SESSION_BAD:
						if (Utilities.stringIsBlank(message)) {
							message = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device and try to login again. [LDF Resubmit - Authentication]";
						}
						Utilities.logError("Form ReSubmit Error - Authentication", message);
						builder.setTitle("Form ReSubmit Error - Authentication");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					case FORM_DATA:
						if (Utilities.stringIsBlank(message)) {
							message = "The form submission has failed to submit the form data. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF Resubmit - Form Data]";
						}
						Utilities.logError("Form ReSubmit Error - Form Data", message);
						builder.setTitle("Form ReSubmit Error - Form Data");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					case OTHER:
						if (Utilities.stringIsBlank(message)) {
							message = "The form submission has failed with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF Resubmit - Other]";
						}
						Utilities.logError("Form ReSubmit Error - Other", message);
						builder.setTitle("Form ReSubmit Error - Other");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					default:
						if (Utilities.stringIsBlank(message)) {
							message = "The form submission has failed, with an unknown error. Verify that the device has connectivity. Login again and attempt to resubmit the form. [LDF  Resubmit - Unknown]";
						}
						Utilities.logError("Form ReSubmit Error - Default", message);
						builder.setTitle("Form ReSubmit Error - Default");
						builder.setMessage(message);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Loads a dispatched form from local storage, marks it Started on the server the first time it
	 * is opened while online, stamps its creation time, then starts a dispatch instance and opens
	 * FormActivity. The shared progress dialog is hidden in every outcome while the fragment is
	 * added and the activity is alive.
	 */
	private static class LoadFormDispatchByIdentifierTask extends AsyncTask<Object, String, Form> {
		private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
		private final LibraryDetailFragment listFragment;

		LoadFormDispatchByIdentifierTask(LibraryDetailFragment fragment) {
			listFragment = fragment;
		}

		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded())
				sharedProgressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				sharedProgressDialog.showProgress(this.listFragment.getActivity(), "Loading Form from Dispatch...");
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.hideProgress();
		}
		
		@Override
	    protected Form doInBackground(Object... args) {
			// args[0] must be the Integer dispatch id; the inbox row click passes it.
			int dispatchId = (Integer) args[0];

			Form form = null;

			try {
				LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
				form = lu.retrieveDispatchForm(dispatchId);
				// Only a dispatch with a blank status is reported; a form already marked Started
				// is not reported again.
				if (Utilities.isNetworkAvailable() && form != null && Utilities.stringIsBlank(form.getDispatchStatus())){
					try {
						// Anonymous dispatch launches identify the dispatch by the launch token;
						// otherwise the current user id and the dispatch id are used.
						if(GlobalState.getInstance().isAnonDispatchLaunch)
							GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().launchToken,"Started");

						else
							GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().currentUserId, form.getDispatchId(), "Started");

						// The local status changes only after the server call returned without
						// throwing, so local and server state agree.
						form.setDispatchStatus("Started");

						// the display name falls back to the form name when blank
						if (Utilities.stringIsBlank(form.getDisplayMaskNameBase()))
							form.setDisplayMaskNameBase(form.getFormName());
					} catch (Exception e1){
						Utilities.logError(LOG_TAG, e1.getMessage());
					}
				}
				
	    	  // The creation stamp is the current time in the device's default zone, written as
	    	  // Joda's ISO-8601 string.
	    	  if (form != null)
	    	    form.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString()); 
	       	  
		  	} catch (Exception e){
		  		Utilities.logException(e);
		  		Utilities.logError("LibraryDetailFragment:LoadFormDispatchByIdentifierTask", e.getMessage());
		  		return null;
		  	}
			
			return form;
		}
	
		@Override
		protected void onPostExecute(Form result) {
			if (this.listFragment.isAdded()){
				if (result != null) {
					LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
				    // The instance is started before FormActivity is launched, and the progress
				    // dialog is hidden between the two.
				    lu.startFormDispatchInstance(result);
	            	Intent intent = new Intent(this.listFragment.getActivity(), FormActivity.class);
					if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
					 sharedProgressDialog.hideProgress();
					this.listFragment.startActivity(intent);
				} else if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing()){
					sharedProgressDialog.hideProgress();
				}				
			}
		}
	}
	
	/**
	 * Builds the inbox: when online and not in offline mode it refreshes lookup lists and syncs
	 * the dispatch library with the server, then always reads the local dispatch library with the
	 * search filter. A 401 from the sync produces an authentication dialog; the rows found locally
	 * are still shown.
	 */
	private static class LoadFormDispatchListingTask extends AsyncTask<Object, String, ArrayList<FormDispatch>> {
		private int errorCode;
		private final LibraryDetailFragment listFragment;
		private final String searchFilter;
		private TaskProgressDialog progressDialog;

		LoadFormDispatchListingTask(LibraryDetailFragment fragment, String searchFilter, TaskProgressDialog progressDialog) {
			listFragment = fragment;
			this.searchFilter = searchFilter;
			this.progressDialog = progressDialog;
		}

		
		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded())
				progressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				progressDialog.hideProgress();
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				progressDialog.showProgress("Loading Forms from Dispatch...");
                
		}
		
		@Override
		protected ArrayList<FormDispatch> doInBackground(Object... params) {
			// Cleared at the start so a reused field cannot report an old 401.
			this.errorCode = 0; 
			
			
			LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
			
			try {
				// Lookup lists are refreshed only when online and offline mode is off; otherwise
				// the steps below still run.
				if (Utilities.isOnline(this.listFragment.getActivity()) && !GlobalState.getInstance().workOffline) {					
					publishProgress("Loading Lookup Lists...");
					LoadLookupGlobalLists listLoader = new LoadLookupGlobalLists(this.listFragment.getActivity());
					listLoader.loadLists(this.progressDialog);
				}
				
				publishProgress("Syncing Form Dispatch Library...");
				
				// The sync returns an HTTP-style code that onPostExecute checks for 401; an
				// exception here skips the code and leaves it 0.
				this.errorCode = lu.syncAndReturnFormDispatchLibrary(this.progressDialog);				
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:LoadFormDispatchListingTask", e.getMessage());
			}
			
			
			// Runs even when the sync threw, so cached dispatches are shown when the server cannot
			// be reached.
			publishProgress("Loading Local Dispatch Library...");
			
			return lu.loadLocalFormDispatchLibrary(this.searchFilter);
		}
	
		@Override
		protected void onPostExecute(ArrayList<FormDispatch> result) {
			if (this.listFragment.isAdded()){
				if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
					this.progressDialog.hideProgress();
				
				// The authentication dialog is shown first, and the rows are still installed
				// below.
				if (this.errorCode == 401){
					AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
		            builder.setTitle("Form Dispatch Retrieval Error - Authentication");
		            builder.setMessage("Error retrieving new Dispatched forms from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) { }
		            });
		            builder.show();
				}
				
				if(result != null){   
					// Replaces the inbox rows that inbox clicks index by position, then installs
					// the adapter over them.
					this.listFragment.mFormsDispatch = result;
					LibraryFormDispatchAdapter adapter = new LibraryFormDispatchAdapter(this.listFragment.getActivity(), R.layout.row_library_dispatch, this.listFragment.mFormsDispatch);
			        this.listFragment.setListAdapter(adapter);
			        if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
			        	this.progressDialog.hideProgress();
			        
			        if (GlobalState.getInstance().isTwoPane && this.listFragment.getActivity() != null) {
						LibraryListFragment listFragment = (LibraryListFragment) this.listFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
						if ( listFragment != null){
							listFragment.refreshListing();
						}
					}    
				} else if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing()) {
					this.progressDialog.hideProgress();
				}	
			}
		}
	}
	
	/**
	 * Loads a library form by form id, stamps its creation time, starts a new instance from it and
	 * opens FormActivity. A null form from the lookup throws when stamped, and the catch turns
	 * that into a null result that just hides the progress dialog.
	 */
	private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
	
		private final LibraryDetailFragment listFragment;
		private TaskProgressDialog progressDialog;

		LoadFormByIdentifierTask(LibraryDetailFragment fragment, TaskProgressDialog progressDialog) {
			listFragment = fragment;
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded())
				progressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				progressDialog.hideProgress();
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				progressDialog.showProgress("Loading Forms...");
                
		}
		
		@Override
	    protected Form doInBackground(Object... args) {
			// args[0] must be the Integer form id from the row.
			int formId = (Integer) args[0];
		
			Form form = null;
			
			try {
		    	LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
		    	form = lu.retrieveLibraryForm(formId);
		    	// Creation time in the device's default zone, as Joda's ISO-8601 string.
		    	DateTime currentTime = new DateTime().withZone(DateTimeZone.getDefault());
		    	form.setCreationTimeStamp(currentTime.toString());
      	  
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:LoadFormByIdentifierTask", e.getMessage());
				return null;
			}
			return form;
		}
	
		@Override
		protected void onPostExecute(Form result) {
			if (this.listFragment.isAdded()){
				if (result != null) {
					LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
				    // The instance is started before FormActivity is launched.
				    lu.startFormInstance(result);
	            	Intent intent = new Intent(this.listFragment.getActivity(), FormActivity.class);
					if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
						progressDialog.hideProgress();
					this.listFragment.startActivity(intent);
				} else if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing()){
					progressDialog.hideProgress();
				}				
			}
		}
	}
	
	/**
	 * Fetches the server's current version number for one form id. There is no onPostExecute here;
	 * the submitted copy action supplies one as an anonymous subclass.
	 */
	private static class GetFormVersionTask extends AsyncTask<Object, Integer, Integer> {

		/**
		 * Weak reference so a slow version request does not keep the context alive.
		 */
		private final WeakReference<Context> context;

		GetFormVersionTask(Context context) {
			this.context = new WeakReference<Context>(context);
		}

		@Override
		protected Integer doInBackground(Object... params) {

			// 0 is returned when the lookup throws, which never exceeds a non-negative local
			// version, so no outdated warning follows.
			int formVersion = 0;

			int formId = (Integer) params[0];

			try {
				LibraryUtils lu = new LibraryUtils(context.get());
				formVersion = lu.getFormVersionFromServer(formId);
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:GetFormVersionTask", e.getMessage());
			}

			return formVersion;
		}
	}
	
	/**
	 * Builds the all-forms and kiosk listings: when online and not in offline mode it refreshes
	 * lookup lists and syncs the form library, then reads the local library with the search
	 * filter. A 401 from the sync shows an authentication dialog, and the progress dialog is
	 * hidden at the end whenever the fragment is added and the activity is alive.
	 */
	private static class LoadFormSimpleListingTask extends AsyncTask<Object, String, ArrayList<FormSimple>> {
		private int errorCode;
		private final LibraryDetailFragment libraryDetailFragment;
		private final String searchFilter;
		private TaskProgressDialog progressDialog;

		LoadFormSimpleListingTask(LibraryDetailFragment fragment, String searchFilter, TaskProgressDialog progressDialog) {
			libraryDetailFragment = fragment;
			this.searchFilter = searchFilter;
			this.progressDialog = progressDialog;
		}

		
		@Override
		protected void onPreExecute() {
			if (this.libraryDetailFragment.isAdded())
				progressDialog.showProgress("Loading Form Library...");
                
		}
		
		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.libraryDetailFragment.isAdded())
				progressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected ArrayList<FormSimple> doInBackground(Object... params) {
			LibraryUtils lu = new LibraryUtils(this.libraryDetailFragment.getActivity());
			// Cleared so only a 401 from this run produces the dialog.
			this.errorCode = 0; 
			
			try {
				if (Utilities.isOnline(this.libraryDetailFragment.getActivity()) && !GlobalState.getInstance().workOffline) {	                		
					publishProgress("Loading Lookup Lists...");
	                LoadLookupGlobalLists listLoader = new LoadLookupGlobalLists(this.libraryDetailFragment.getActivity());
					listLoader.loadLists(this.progressDialog);
				}
				
				publishProgress("Syncing Form Library...");
				
				// The sync's returned code is kept for onPostExecute; an exception leaves it 0 and
				// is only logged.
				this.errorCode = lu.syncAndReturnFormLibrary(this.progressDialog);				
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment", "LoadFormSimpleListingTask() : " + e.getMessage());
			}
			
			publishProgress("Loading Local Form Library...");
			
			// The local read runs after a failed sync too, so previously stored forms stay listed.
			return lu.loadLocalFormLibrary(this.searchFilter);
		}
	
		@Override
		protected void onPostExecute(ArrayList<FormSimple> result) {
			if (this.libraryDetailFragment.isAdded()){
				if (this.errorCode == 401){
					AlertDialog.Builder builder = new AlertDialog.Builder(this.libraryDetailFragment.getActivity());
		            builder.setTitle("Form Retrieval Error - Authentication");
		            builder.setMessage("Error retrieving new or updated Forms from server because of an authentication error. Please confirm you are not logged into another device and try to login again.");
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) { }
		            });
		            builder.show();
				}
				
				if(result != null && this.libraryDetailFragment.getActivity() != null){
					// mForms is replaced before the adapter, keeping the click handlers' positions
					// in step with the new rows.
					this.libraryDetailFragment.mForms = result;
					LibraryFormAdapter adapter = new LibraryFormAdapter(this.libraryDetailFragment.getActivity(), R.layout.row_library_form, result);
					this.libraryDetailFragment.setListAdapter(adapter);
					if (GlobalState.getInstance().isTwoPane) {
						LibraryListFragment listFragment = (LibraryListFragment) this.libraryDetailFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.library_list);
						if ( listFragment != null){
							listFragment.refreshListing();
						}
					}
				} else {
					Utilities.logError("LibraryDetailFragment", "LoadFormSimpleListingTask() onPostExecute: Result or Activity null");
				}
				if (this.libraryDetailFragment.isAdded() && this.libraryDetailFragment.getActivity() != null && !this.libraryDetailFragment.getActivity().isFinishing())
					progressDialog.hideProgress();
			}
		}
	}
		
	/**
	 * Lists stored form instances of one status with no server call. A non-blank search filter
	 * selects the filtered query; null or whitespace-only filters list everything in that status.
	 */
	private static class LoadFormInstancesByStatusTask extends AsyncTask<FormStatus, String, ArrayList<FormSimple>> {
		private final LibraryDetailFragment listFragment;
		private final String searchFilter;
		private TaskProgressDialog progressDialog;

		LoadFormInstancesByStatusTask(LibraryDetailFragment fragment, String searchFilter, TaskProgressDialog progressDialog) {
			listFragment = fragment;	
			this.searchFilter = searchFilter;
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				progressDialog.hideProgress();
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				progressDialog.showProgress("Loading Forms...");
		}
		
		@Override
	    protected ArrayList<FormSimple> doInBackground(FormStatus... params) {	
			try {
				// params[0] is the status passed by loadFormsListing.
				FormStatus status = params[0];
				LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
				if (this.searchFilter != null && this.searchFilter.trim().length() > 0){
					return lu.retrieveFormInstancesByStatus(status, false, this.searchFilter);	
				} else {
					return lu.retrieveFormInstancesByStatus(status, false);
				}
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:loadFormInstancesByStatus", e.getMessage());
			}
	    	// Any lookup failure returns null, which leaves the list and mForms unchanged.
	    	return null;
	    }
	
		@Override
	    protected void onPostExecute(ArrayList<FormSimple> result) {
			if (this.listFragment.isAdded()){
				// The rows and the adapter are replaced together, so the row handlers see the new
				// list in the same order.
				if(result != null  && this.listFragment.getActivity() != null){   
					this.listFragment.mForms = result;
					LibraryFormInstanceAdapter adapter = new LibraryFormInstanceAdapter(this.listFragment.getActivity(), R.layout.row_library_form_instance, result);
					this.listFragment.setListAdapter(adapter);
				} else {
					Log.e(LOG_TAG,"onPostExecute - Result or Activity null");
				}
				if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
					progressDialog.hideProgress();
			}
	    }
	}
	
	/**
	 * Opens a stored in-progress instance by its instance id; a missing instance shows a Form Not
	 * Found dialog instead of opening FormActivity.
	 */
	private static class LoadFormInstanceByInstanceIdTask extends AsyncTask<Object, String, Form> {
		private SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
		private final LibraryDetailFragment listFragment;

		LoadFormInstanceByInstanceIdTask(LibraryDetailFragment fragment) {
			listFragment = fragment;
			
		}

		
		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.hideProgress();
		}
		
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.showProgress(this.listFragment.getActivity(), "Loading Form...");
                
		}
		
		@Override
	    protected Form doInBackground(Object... params) {	
			// Instance ids are strings, unlike the integer form and dispatch ids used by the other
			// tasks.
			String instanceId = (String) params[0];
			
			
			try {
	    		LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
	        	return lu.retrieveFormInstanceForm(instanceId);
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logInfo("LibraryDetailFragment:LoadFormInstanceByInstanceIdTask", e.getMessage());
			}
	    	return null;
	    }
		
		@Override
		protected void onPostExecute(Form result) {
			
			// The shared dialog is hidden before either outcome, so it is not left on screen
			// behind FormActivity or the error dialog.
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				sharedProgressDialog.hideProgress();
			
			if (this.listFragment.isAdded()){
				if(result != null){
					// The loaded form becomes the shared current form before FormActivity is
					// started.
					GlobalState.getInstance().currentForm = result;
					Intent formActivityIntent = new Intent(this.listFragment.getActivity(), FormActivity.class);  
					this.listFragment.startActivity(formActivityIntent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.listFragment.getActivity());
					builder.setTitle("Form Not Found");
					builder.setMessage("This instance of the form was not found on the device. It is likely that the form was corrupted upon creation. Either delete the form from the 'In Progress' list or contact technical support.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) { }
					});
					builder.show();
				}
			}
	    }
	}
	
	/**
	 * Copies a submitted form into a new one, with or without its media. FormActivity is opened
	 * afterwards only when the copy succeeded.
	 */
	private static class NewFormFromSubmittedTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Held strongly, so the fragment stays reachable until the copy finishes; isAdded is
		 * checked before each UI step.
		 */
		private final LibraryDetailFragment listFragment;
		private TaskProgressDialog progressDialog;

		NewFormFromSubmittedTask(LibraryDetailFragment fragment, TaskProgressDialog progressDialog) {
			listFragment = fragment;
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected void onProgressUpdate(String... progressMessage) {
			if (this.listFragment.isAdded())
				progressDialog.updateProgressMessage(progressMessage[0]);
		}
		
		@Override
		protected void onCancelled() {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				progressDialog.hideProgress();
		}
		@Override
		protected void onPreExecute() {
			if (this.listFragment.isAdded())
				progressDialog.showProgress("Creating New Form from Submitted Form...");
                
		}
		
		@Override
	    protected Boolean doInBackground(Object... params) {	
			
			// The parameters arrive in the order the submitted menu passes them: params[0] the
			// FormSimple row, params[1] the media flag.
			FormSimple formSimple = (FormSimple) params[0];
			Boolean copyWithMedia = (Boolean) params[1];
			
		   	try {
	    		LibraryUtils lu = new LibraryUtils(this.listFragment.getActivity());
	        	// Copies the submitted form, keeping or dropping its media per the flag and
	        	// reporting progress on the shared dialog; any exception makes the result false.
	        	lu.copySubmittedForm(formSimple, copyWithMedia, this.progressDialog);
	    		
			} catch (Exception e){
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:NewFormFromSubmittedTask", e.getMessage());
				return false;
			}
			return true;
	    }
		
		@Override
	    protected void onPostExecute(Boolean result) {
			if (this.listFragment.isAdded() && this.listFragment.getActivity() != null && !this.listFragment.getActivity().isFinishing())
				progressDialog.hideProgress();
			// Only the activity's presence is checked before FormActivity is started, not whether
			// the fragment is still added.
			if (result && this.listFragment.getActivity() != null) {
				Intent i = new Intent(this.listFragment.getActivity(), FormActivity.class);
				this.listFragment.startActivity(i);
			}
	    }
	}
	

	//Task for back end operation to change status of dispatch so that it can
	//be removed from the inbox
	private static class RecallDispatchTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Weak reference, so the recall does not keep a closed activity alive; get() may return
		 * null once it is gone.
		 */
		private final WeakReference<Activity> activity;
		
		private RecallDispatchTask(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);

		}

		@Override
	    protected Boolean doInBackground(Object... params) {
			// Stays false unless the server confirms the recall and the local delete completes.
			Boolean mSuccess = false;			
	        int dispatchId = (Integer) params[0];
	        
            try {
				LibraryUtils lu = new LibraryUtils(this.activity.get());
				boolean apiCall = false;
				try{
				// A GatekeeperException from the server is logged and counts as a failed recall.
				apiCall = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
				}catch (GatekeeperException ge) {
						Utilities.logError("LibraryDetailFragment:RecallDispatchTask() - formDispatchRecall", ge.getMessage());	
				}			
				if(apiCall){ // delete locally only when the server recall succeeded
					// The local instance is removed using the dispatch id as its string instance
					// id.
					lu.deleteFormInstance(Integer.toString(dispatchId));
					mSuccess = true;
				}
	            
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("LibraryDetailFragment:RecallDispatchTask", e.getMessage());
			}	
		    return mSuccess; 
	    }
	
		@Override
	    protected void onPostExecute(Boolean result) {
			// Only failure shows a dialog here; reloading after a successful recall is left to the
			// inbox's subclass.
			if(!result){
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
				builder.setTitle("Error Deleting Dispatch (Inbox) Form");
				builder.setMessage("There was an error deleting the selected dispatch. Make sure you are are in online mode.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) { }
				});
				builder.show();
			}
		}
	}
	
}
