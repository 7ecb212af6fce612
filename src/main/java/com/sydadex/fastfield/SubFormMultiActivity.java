/*
 * Shows the repeated item pages of one subform field from the form held in the GlobalState
 * singleton, and lets the user open, add, copy or delete those pages. A tap or the add action
 * stores the chosen index in GlobalState.currentSubformIndex and starts SubFormActivity; -1 asks
 * for a new item. Copy and delete change the field's page list in place, then save the whole
 * current form through saveFormInstanceTask in the background. The activity and its children share
 * state only through GlobalState fields such as currentForm, pendingFieldKey and refreshFieldKey,
 * and onDestroy resets several of those flags.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.adapters.SubFormMultiAdapter;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Expects a "fieldKey" extra naming a field of GlobalState.currentForm, and shows that field's
 * subform pages.
 */
public class SubFormMultiActivity extends AppCompatActivity {

    /**
     * Resolved from currentForm by mFieldKey. Its page list is the same list the adapter displays,
     * so in-place edits appear after notifyDataSetChanged.
     */
    private Field mField;
    /**
     * Null when the starting intent carries no extras.
     */
    private String mFieldKey;
    /**
     * Created only in onCreate when a current form exists, so it can stay null; later uses check
     * for that.
     */
    SubFormMultiAdapter adapter;


    /**
     * Clears the GlobalState flags tied to multi-item subform editing so they do not carry over to
     * the next screen.
     */
    @Override
    protected void onDestroy() {
        GlobalState.getInstance().addNewMenuItem = null;
        GlobalState.getInstance().pendingValueReports = 0;
        GlobalState.getInstance().isMultiSubform = false;
        Utilities.hideKeyBoard(this);
        super.onDestroy();
    }

    /**
     * Handles every return from a child activity, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent){
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Without a form or a field there is nothing to refresh, so the parent is told through
        // RESULT_GLOBAL_STATE_INVALID.
        if ((GlobalState.getInstance().currentForm==null)||(mField==null)) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // Marks this field as possibly changed for the parent. The refresh then shows pages the
        // child added or edited, because the adapter shares the field's list.
        GlobalState.getInstance().pendingFieldKey = mField.getFieldKey();
        if (adapter!=null){adapter.notifyDataSetChanged();}
    }

    /**
     * subformIndex is a position in the field's page list, or -1 for a new item. The index is
     * written to GlobalState before the mField check, so it is set even when the activity finishes
     * instead.
     */
    private void subFormItemSelected(int subformIndex) {

        GlobalState.getInstance().currentSubformIndex = subformIndex;

        // setup the activity and launch it
        if (mField == null) {
            this.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            this.finish();
            return;
        }

        Bundle args = new Bundle();
        args.putString("fieldKey", mField.getFieldKey());
        args.putInt("itemIndex", subformIndex);

        Intent intent = new Intent(this, SubFormActivity.class);
        intent.putExtras(args);
        // The result arrives in onActivityResult under FIELD_SUBFORMPICKER_REQUEST_CODE.
        this.startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
    }



    /**
     * The list, banner and handlers are wired only when a current form exists. Afterwards, a field
     * with no pages launches a new-item editor straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_form_multi);
        Utilities.hideKeyBoard(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
        }

        if (GlobalState.getInstance() != null && GlobalState.getInstance().currentForm != null) {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mField.getFieldName()+" Items");
            }

            ListView listView = findViewById(R.id.listItems);
            RelativeLayout offlineView = findViewById(R.id.bottomOfflineListSubform);

            // Read-only takes precedence over offline for the banner text: the banner shows for
            // either state, but its text is replaced only when the form is read-only.
            if (GlobalState.getInstance().workOffline || GlobalState.getInstance().currentForm.getReadonly()) {
                if (GlobalState.getInstance().currentForm.getReadonly()) {
                    TextView textView = findViewById(R.id.offlineOnePane);
                    textView.setText("READ-ONLY MODE");
                }
                offlineView.setVisibility(View.VISIBLE);
            } else {
                offlineView.setVisibility(View.GONE);
            }

            // Setup a listener for clicks on the subform
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The list position equals the page index, because the adapter is backed by
                    // the field's page list.
                    subFormItemSelected(position);
                }
            });


            // populate the listview
            if ((mField.getSubformPages()==null)||(mField.getSubformPages().size()==0))
                mField.setSubformPages(new ArrayList<SubForm>());

            // Just before this, a null or empty page list is replaced with a fresh ArrayList, so
            // the adapter always receives a non-null list that the field also owns.
            this.adapter = new SubFormMultiAdapter(this, R.layout.row_subform_multi, mField.getSubformPages(), mField);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Long press offers to copy or delete a subform row

            listView.setLongClickable(true);

            // Builds a two-entry chooser. The entry order fixes the which values, 0 for copy and 1
            // for delete, that the click handler tests.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {

                    List<String> listItems = new ArrayList<String>();
                    listItems.add("Copy SubForm");
                    listItems.add("Delete SubForm");
                    final CharSequence[] itemsArray = listItems.toArray(new CharSequence[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubFormMultiActivity.this);

                    builder.setTitle("Copy or Delete this SubForm");
                    builder.setItems(itemsArray, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which==0) {     // copy subform


                                AlertDialog.Builder builder = new AlertDialog.Builder(SubFormMultiActivity.this);
                                builder.setTitle("Copy SubForm");
                                builder.setMessage("Are you sure you want to copy this SubForm Item? " +

                                        "Note: All data will be copied to the new row except for image, audio and video fields.");
                                builder.setNegativeButton("CANCEL", null);
                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // tmpArray is the adapter's backing list, so appending
                                        // here adds a row to the view.
                                        ArrayList<SubForm> tmpArray = mField.getSubformPages();
                                        if (tmpArray.size() > 0) {
                                            //  Creating a new subform page struct from current struct, not just copying pointer

                                            String tmpStr = subformToJSonString(tmpArray.get(position));

                                            try {
                                                JSONObject json = new JSONObject(tmpStr);
                                                SubForm copySubform = new SubForm(json);
                                                SubForm.fixMediaFields(copySubform);

                                                //  subform pages are now unique, can be modified
                                                tmpArray.add(copySubform);

                                            } catch (Exception ex) {

                                                // When the copy fails, nothing is appended, but the
                                                // refresh, save and navigation below still run.
                                                Utilities.logException(ex);

                                                Utilities.logError("SubFormMultiActivity", "onItemLongClick() : error copying subform for " + mFieldKey+", "+ex.getMessage());
                                            }
                                        }

                                        if (adapter!=null) {
                                            adapter.notifyDataSetChanged();
                                            GlobalState.getInstance().pendingFieldKey = mFieldKey; // tell parent that form has been updated, even tho the field may not have changed
                                        }

                                        // Saves the entire current form, not only this field.
                                        saveFormInstanceTask saveInstanceTask = new saveFormInstanceTask(SubFormMultiActivity.this, mFieldKey);
                                        saveInstanceTask.execute();

                                        // Opens the last page. For example, copying index 1 of 3
                                        // pages makes the size 4, so index 3, the new copy, opens.
                                        // If the copy failed, the size stays 3 and index 2 opens.
                                        subFormItemSelected(tmpArray.size() - 1);  // go to the subform we just copied
                                    }
                                });
                                builder.show();

                            } else if (which==1) {  // delete the selected subform

                                // get confirmation
                                AlertDialog.Builder builder = new AlertDialog.Builder(SubFormMultiActivity.this);
                                builder.setTitle("Delete Subform Row");
                                builder.setMessage("Are you sure you want to delete this Subform Item? If you do it cannot be recovered");
                                builder.setNegativeButton("CANCEL", null);
                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // position is the final value captured from the
                                        // long-press, so the confirmed delete removes the row that
                                        // was pressed.
                                        Utilities.logInfo("click", "Delete SubForm Row " + position);

                                        ArrayList<SubForm> tmpArray = mField.getSubformPages();
                                        // The size check skips removal on an empty list. Any other
                                        // index is passed straight to remove.
                                        if (tmpArray.size() > 0) {
                                            tmpArray.remove(position);
                                        }

                                        if (adapter!=null) {
                                            adapter.notifyDataSetChanged();
                                            GlobalState.getInstance().pendingFieldKey = mFieldKey; // tell parent that form has been updated, even tho the field may not have changed
                                        }

                                        // write the form to local cache
                                        saveFormInstanceTask saveInstanceTask = new saveFormInstanceTask(SubFormMultiActivity.this, mFieldKey);
                                        saveInstanceTask.execute();
                                    }
                                });
                                builder.show(); // end confirmation dialog
                            }
                        }
                    });

                    // This button only dismisses the chooser; neither copy nor delete runs.
                    builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    // Back or tapping outside just closes the chooser without changes.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                    // Returning true consumes the long-press, so the normal item click does not
                    // also open the page.
                    return true;
                }
            });

        }

        // For subforms without any page yet, open a new item right away
        if (mField != null) {
            // mField is non-null here only if a current form was found above. Index -1 opens
            // SubFormActivity to create the first item, and onActivityResult refreshes the list
            // afterwards.
            if ((mField.getSubformPages() == null) || (mField.getSubformPages().size() == 0)) {

                GlobalState.getInstance().currentSubformIndex = -1;

                Bundle args = new Bundle();
                args.putString("fieldKey", mField.getFieldKey());
                args.putInt("itemIndex", -1);

                Intent intent = new Intent(this, SubFormActivity.class);
                intent.putExtras(args);
                this.startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
        }
    }

    /**
     * serializeSpecialFloatingPointValues lets Gson write NaN and infinite doubles instead of
     * throwing. The resulting string is parsed back with JSONObject when a page is copied.
     */
    public String subformToJSonString(SubForm theSubform) {

        // convert subform to json, keeping NaN and infinite values
        GsonBuilder gsonBuilder = new GsonBuilder().serializeSpecialFloatingPointValues();
        Gson gson = gsonBuilder.create();

        String jsonStr = gson.toJson(theSubform);

        return jsonStr;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sub_form_multi, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Runs whenever the menu is prepared, so the add action is hidden for read-only forms.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide the add new button if this is the readonly mode

        if ((GlobalState.getInstance().currentForm!=null)&&(GlobalState.getInstance().currentForm.getReadonly())) {
            // Relies on the sub_form_multi menu containing action_add_new.
            MenuItem itemAdd = menu.findItem(R.id.action_add_new);
            itemAdd.setVisible(false);
        }
        return true;
    }


    /**
     * Home closes the screen directly. Add opens a new-item editor, then falls through to the
     * superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_add_new:
                // add new item
                subFormItemSelected(-1);

                Boast.makeText(this, "New Item Created", Toast.LENGTH_SHORT).show();

                // startActivityForResult returns at once, so this marks the field as pending
                // before the new item is edited.
                GlobalState.getInstance().pendingFieldKey = mField.getFieldKey();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves GlobalState.currentForm to the local database with IN_PROGRESS status off the UI
     * thread. The context is held only weakly, so the task does not keep the activity alive. The
     * field key is kept to report in refreshFieldKey.
     */
    private static class saveFormInstanceTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<Context> context;
        private final String fieldKey;

        saveFormInstanceTask(final Context context,
                          final String currentFieldKey) {
            this.context = new WeakReference<>(context);
            this.fieldKey = currentFieldKey;
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo("SubFormMultiActivity", "SaveFormInstanceTask");
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            LibraryUtils libUtils = new LibraryUtils(context.get());
            // Saves whatever form is current when the background step runs, including the page
            // list as changed by the dialog handlers.
            libUtils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
            // Always reports success, so the post-execute step always runs its updates.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the pending key and value the handlers set, and hands the field key to
            // refreshFieldKey instead.
            if (success) {
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
                GlobalState.getInstance().refreshFieldKey = fieldKey;
                Utilities.logInfo("SubFormMultiActivity", "Form Instance Saved");
            }
        }

    }
}
