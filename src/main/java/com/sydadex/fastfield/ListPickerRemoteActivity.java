/*
 * Lets the user pick one or more entries for a form field whose list is fetched remotely when a
 * search is submitted. onCreate finds the field in GlobalState's current form from the intent
 * extras, takes its current value as the selection and builds the list through setupDataSource and
 * then setupAdapter; setupDataSource must run first because the adapter reads mDataSource.
 * Submitting a search clears the field's data and value, runs RemoteDataTask in the background and
 * rebuilds the list when it finishes. The selection goes back to the field and to GlobalState's
 * pending key and value on a single-choice tap, on Clear, or in onPause once a change was made.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListPickerRemoteActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String mFieldKey;
    private String mFilterValue;
    /**
     * Current selection; after onCreate it is the same list object the field holds as its value,
     * so changes here alter that list before any save.
     */
    private ArrayList<DataSource> mValues;
    /**
     * Rows shown in the list: the field's data source, narrowed by mFilterValue when the field has
     * a filter key.
     */
    private ArrayList<DataSource> mDataSource;
    private Field mField;
    /**
     * Set by item taps so onPause knows whether the selection must be written back.
     */
    private Boolean mValuesChanged = false;
    private ListView lv;

    @Override
    protected void onPause() {
        Utilities.logInfo("ListPickerRemoteActivity", "onPause");
        super.onPause();
        // When nothing changed, both pending entries are set to null, so no earlier pending key or
        // value stays in GlobalState.
        if (mValuesChanged) {
            saveSelectedValues();
        } else {
            GlobalState.getInstance().pendingFieldKey = null;
            GlobalState.getInstance().pendingFieldValue = null;
        }
    }

    /**
     * Both branches hand mValues to the field. Only the pending value differs: it is derived by
     * ListPicker.getValuesFromList for a non-empty selection and is null for an empty or null one.
     * Requires mField to be set.
     */
    private void saveSelectedValues() {
        GlobalState.getInstance().pendingFieldKey = mFieldKey;
        if (mValues != null && mValues.size() > 0) {
            GlobalState.getInstance().pendingFieldValue = ListPicker.getValuesFromList(mValues);
            mField.setValue(mValues);
        } else {
            GlobalState.getInstance().pendingFieldValue = null;
            mField.setValue(mValues);
        }
    }

    private void setupDataSource(ArrayList<DataSource> dataSource) {
        try {
            // A null or empty list leaves mDataSource as it was. If filtering throws, mDataSource
            // keeps the unfiltered list assigned just before.
            if (dataSource != null && dataSource.size() > 0) {
                mDataSource = dataSource;

                if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("ListPickerRemoteActivity", "setupDataSource() : Exception loading list datasource " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mField != null && mField.getDataSource() != null) {
            // For these two field types the fetched list stays on the field for the next opening
            // unless the system reports low memory, in which case it is dropped.
            if (mField.getFieldType().equalsIgnoreCase("GlobalListPicker") || mField.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                LibraryUtils libraryUtils = new LibraryUtils(this);
                if (libraryUtils.getAvailableMemory().lowMemory) {
                    mField.setDataSource(null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_search);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            String parentFieldKey = extras.getString("parentFieldKey");
            mFilterValue = extras.getString("filterValue");
            // A parent key means the field sits inside a subform and is looked up there.
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mField.getFieldName());
        }

        lv = findViewById(R.id.list_remote_view);

        SearchView mySearchView = findViewById(R.id.list_search);
        mySearchView.setSubmitButtonEnabled(true);

        mySearchView.setOnQueryTextListener(this);
        mySearchView.setQueryHint("Enter the text you want to search for");
        if (mField != null) {
            // With no data yet, the search box opens expanded and focused, and the hint shows the
            // last remote search text if there is one.
            if (mField.getDataSource() == null || mField.getDataSource().size() == 0) {
                mySearchView.setFocusable(true);
                mySearchView.setIconified(false);
                if (!Utilities.stringIsBlank(mField.getRemoteSearchText())) {
                    mySearchView.setQueryHint(mField.getRemoteSearchText());
                }
            }
        }

        if (mField != null && mField.getValue() != null) {
            // Not copied: mValues and the field share this list.
            mValues = (ArrayList<DataSource>)mField.getValue();
        } else {
            mValues = new ArrayList<>();
        }

        try {
            setupDataSource(mField.getDataSource());
            setupAdapter();
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("ListPickerRemoteActivity", "onCreate() " + e.getMessage());
        }
    }

    private void setupAdapter() {
        // Builds nothing while the field has no data; rows come from mDataSource, which may be
        // filtered.
        if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
            if (!mField.getAllowMultiSelect()) {
                ListPickerAdapter adapter;
                adapter = new ListPickerAdapter(ListPickerRemoteActivity.this, android.R.layout.select_dialog_singlechoice, mDataSource);
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Positions refer to the adapter's own list, which the filter may replace,
                        // so the tapped item is read from it and not from mDataSource.
                        ArrayList<DataSource> myList = ((ListPickerAdapter) lv.getAdapter()).getListObjs();
                        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                            lv.setItemChecked(i, false);
                        }
                        lv.setItemChecked(position, true);
                        // Single choice replaces the whole selection, saves it and closes at once,
                        // so onPause then saves the same selection again.
                        mValues.clear();
                        if (myList != null) {
                            mValues.add(myList.get(position));
                        }
                        mValuesChanged = true;
                        saveSelectedValues();
                        setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                        finish();
                    }
                });
                lv.setAdapter(adapter);
            } else {
                ListPickerAdapter adapter;
                adapter = new ListPickerAdapter(ListPickerRemoteActivity.this, android.R.layout.select_dialog_multichoice, mDataSource);
                lv.setItemsCanFocus(false);
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        CheckedTextView tv = ((CheckedTextView) view);
                        // Multi choice toggles the tapped item in the selection; nothing is saved
                        // until Clear or onPause.
                        DataSource item = (((ListPickerAdapter) lv.getAdapter()).getListObjs()).get(position);

                        int index = findIndex(mValues, item);
                        if (index < 0) {
                            mValues.add(item);
                            tv.setChecked(true);
                        } else {
                            mValues.remove(index);
                            tv.setChecked(false);
                        }
                        mValuesChanged = true;
                    }
                });
                lv.setAdapter(adapter);
            }
        }
    }

    /**
     * Linear search by equals that returns the position of the first match or -1. For a list [A,
     * B], B gives 1; for C the count runs to 2 and is replaced by -1.
     */
    private int findIndex(ArrayList<DataSource> list, DataSource item) {
        boolean found = false;
        int result = 0;
        for (DataSource value : list) {
            if (value.equals(item)) {
                found = true;
                break;
            }
            result ++;
        }
        if (!found) {
            result = -1;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up closes without saving here; onPause saves afterwards if a tap changed the
            // selection.
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_clear:
                // Clear empties the selection and hands the field an empty list with a null
                // pending value before closing, then falls through to the superclass handler.
                mValues.clear();
                saveSelectedValues();
                setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                finish();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        try {
            // A blank query shows a dialog and returns true so the search view does nothing else
            // with it.
            if (Utilities.stringIsBlank(s)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListPickerRemoteActivity.this);
                alertDialog.setTitle("No Search Text");
                alertDialog.setMessage("You must provide text for the search. Please enter the text you would like to find.");
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                return true;
            }

            // The stored search text is what RemoteDataTask sends and what the hint shows when the
            // screen reopens.
            mField.setRemoteSearchText(s);

            // Old rows and the old selection are dropped before the fetch, so the list stays empty
            // until the task completes.
            mField.setDataSource(null);
            mField.setValue(null);
            mValues = new ArrayList<>();
            lv.setAdapter(null);

            RemoteDataTask task = new RemoteDataTask(mField) {
                @Override
                protected void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread, so the adapter can be rebuilt here. A
                    // false or null result leaves the list empty.
                    if (result != null && result) {
                        setupDataSource(mField.getDataSource());
                        setupAdapter();
                    } else {
                        Utilities.logError("ListPickerRemoteActivity", "onQueryTextSubmit() : remote data fetch failed");
                    }
                }
            };
            // The fetch runs in the background; the list is rebuilt from the freshly fetched data
            // source when it completes, so the UI does not wait for the remote call.
            task.execute();
            return true;
        } catch (Exception ex) {
            // Any failure is logged, returns false and leaves the list empty.
            Utilities.logException(ex);
            Utilities.logError("ListPickerRemoteActivity", "onQueryTextSubmit() " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing does not search or narrow the list; only a submitted query triggers a fetch.
        return false;
    }

    /**
     * Serves rows from listObjs rather than from ArrayAdapter's own list, so count, items and row
     * text all follow the latest filter result.
     */
    private class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {

        private ArrayList<DataSource> listObjs;

        private ArrayList<DataSource> getListObjs() {
            return listObjs;
        }

        private ListPickerAdapter(Context context, int layout, List<DataSource> objs) {
            super(context, layout, objs);
            // Starts as the same list given to the superclass, which is mDataSource when built by
            // setupAdapter.
            this.listObjs = (ArrayList<DataSource>) objs;
        }

        Filter myFilter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Swaps in the matches; an empty result invalidates the list instead of just
                // refreshing it.
                listObjs = (ArrayList<DataSource>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<DataSource> tempList = new ArrayList<>();

                // Case-insensitive match of the constraint against each item's name
                if (constraint != null && constraint.length() > 0) {
                    if (mDataSource != null) {
                        for (DataSource getObj : mDataSource) {
                            if (getObj != null) {
                                try {
                                    if (getObj.getName() != null) {
                                        // Case-insensitive substring match on the name: constraint
                                        // "ab" matches "Cabin". Items with a null name, or whose
                                        // check throws, are skipped.
                                        if (getObj.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                            tempList.add(getObj);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // An empty or null constraint restores the full mDataSource.
                    filterResults.values = mDataSource;
                    filterResults.count = mDataSource.size();
                }
                return filterResults;
            }
        };

        @Override
        public int getCount() {
            if (listObjs != null) {
                return listObjs.size();
            }
            return 0;
        }

        @Override
        public DataSource getItem(int position) {
            return listObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass supplies the row view; its text is then replaced from listObjs so it
            // matches the filtered position.
            View view = super.getView(position, convertView, parent);
            if (listObjs != null && listObjs.size() > 0) {
                if (position < listObjs.size()) {
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextSize(14);
                    textView.setSingleLine(false);
                    DataSource obj = listObjs.get(position);
                    textView.setText(obj.getName());
                    // Check state is recomputed from mValues each time a row is drawn, so
                    // selections persist across scrolling and filtering.
                    if (com.sydadex.fastfield.fields.ListPicker.inList(mValues, obj)) {
                        lv.setItemChecked(position, true);
                    } else {
                        lv.setItemChecked(position, false);
                    }
                }
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return myFilter;
        }
    }

    /**
     * Static so the background task holds no reference to the activity. It writes its result
     * straight onto the field, logs any failure and reports it through its Boolean.
     */
    private static class RemoteDataTask extends AsyncTask<Object, String, Boolean> {

        /**
         * The field whose data source the task replaces; the activity reads it back in
         * onPostExecute.
         */
        private final Field field;

        RemoteDataTask(Field field) {
            this.field = field;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // The context comes from GlobalState, not from the activity. The URL, search text and
            // search id are all taken from the field at run time.
            LibraryUtils libraryUtils = new LibraryUtils(GlobalState.getInstance().context);
            try {
                field.setDataSource(libraryUtils.getDataSourceRemote(
                        field.getRemoteURL(), field.getRemoteSearchText(),
                        field.getRemoteSearchId(), "RemoteDataTask: doInBackground()")
                );
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("ListPickerRemoteActivity", "RemoteDataTask: doInBackground() " + ex.getMessage());
                // On failure the field keeps the null data source set before the task started.
                return false;
            }
            return true;
        }
    }
}
