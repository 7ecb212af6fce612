/*
 * Shows a form field's data source as a searchable single- or multi-choice list and passes the
 * chosen DataSource items back through GlobalState and the field itself. onCreate finds the field
 * from the intent extras and the current form, loads its current value into mValues and narrows
 * the data source by the passed filter value. It then builds a ListPickerAdapter whose Filter
 * matches item names against the search box text. A single-choice tap saves and finishes at once,
 * while multi-choice taps only toggle mValues and the save happens in onPause because
 * mValuesChanged is set. The click handlers, getView's checked state and saveSelectedValues all
 * share mValues.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListPickerFilterActivity extends AppCompatActivity {

    /**
     * Stays null when the extras or the current form are missing, and then onCreate sets up no
     * list at all.
     */
    private Field mField;
    /**
     * Null until a non-empty data source exists; the search box only filters when it is set.
     */
    private ArrayAdapter<?> mAdapter;
    private String mFieldKey;
    private String mFilterValue;
    /**
     * Full list after the optional filterValue narrowing. Each search always starts from this
     * list, not from the subset currently shown.
     */
    private ArrayList<DataSource> mDataSource;
    /**
     * Set by any change to the selection. onPause reads it to choose between saving and clearing
     * the pending global values.
     */
    private Boolean mValuesChanged = false;
    private ListView lv;
    /**
     * Working selection, loaded from the field's value in onCreate.
     */
    private ArrayList<DataSource> mValues;



    /**
     * When nothing changed, the pending key and value are cleared so no earlier pending value is
     * applied for this visit.
     */
    protected void onPause(){
        Utilities.logInfo("ListPickerFilterActivity","onPause");
        super.onPause();
        if (mValuesChanged) {
            saveSelectedValues();
        }else {
            GlobalState.getInstance().pendingFieldKey = null;
            GlobalState.getInstance().pendingFieldValue = null;
        }
    }

    // Called when a selection is made or cleared, and when we exit this activity if the values have changed.
    // Hands the selected values to the global state and the field.
    private void saveSelectedValues(){
        GlobalState.getInstance().pendingFieldKey = mFieldKey;
        // An empty selection stores null as the pending value but still hands the empty list to
        // the field.
        if (mValues.size()> 0) {
            GlobalState.getInstance().pendingFieldValue = ListPicker.getValuesFromList(mValues);
            mField.setValue(mValues);
        }else{
            GlobalState.getInstance().pendingFieldValue = null;
            mField.setValue(mValues);
        }
    }

    private void setupDataSource(ArrayList<DataSource> dataSource){

        try {
            // If we have a data source only then we will do anything. If no data the user will be shown a no data alert.
            if (dataSource != null && dataSource.size() > 0) {
                mDataSource = dataSource;
                // If we have a data source filter on it
                if (mDataSource.size() > 0 && !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
                }
            } else {
                // Report no data to user
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("No Data for List");
                alertDialogBuilder
                        .setMessage("This List has no data associated with it. The most likely reason for this is that the list does not have Global List data or values assigned. Please review the form definition to identify the problem.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }catch(Exception ex){
            Utilities.logException(ex);
            Utilities.logError("ListPickerFilterActivity","setupDataSource() : Exception loading list datasource " + ex.getMessage());
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        // For global and lookup list pickers, the field's data source is dropped only when the
        // system reports low memory; otherwise it is kept on the field.
        if (mField!= null) {
            if (mField.getDataSource() != null) {
                if (mField.getFieldType().equalsIgnoreCase("GlobalListPicker") || mField.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                    LibraryUtils lutils = new LibraryUtils(this);
                    if (lutils.getAvailableMemory().lowMemory)
                        mField.setDataSource(null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_picker_filter);

        // Stays null for a top-level field, which selects form.getField instead of the sub-form
        // lookup.
        String parentFieldKey = null;
        Bundle extras = getIntent().getExtras();
        if (extras !=null)
        {
            mFieldKey = extras.getString("fieldKey");
            parentFieldKey = extras.getString("parentFieldKey"); // NULL if top level field
            mFilterValue = extras.getString("filterValue"); // Used to filter the list
        }

        Form currentForm = GlobalState.getInstance().currentForm;
        if (currentForm != null && mFieldKey != null) {
            if (parentFieldKey != null) {
                mField = currentForm.getSubFormField(parentFieldKey, mFieldKey);
            }
            else {
                mField = currentForm.getField(mFieldKey);
            }
        }

        if(mField != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mField.getFieldName());
            }

            lv = findViewById(R.id.list_view);
            EditText myFilter = findViewById(R.id.inputSearch);
            // Each keystroke re-runs the adapter's filter over mDataSource with the whole current
            // text.
            myFilter.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (mAdapter != null) {
                        mAdapter.getFilter()
                                .filter(s);
                    }
                }
            });

            //Add all the values to a working list for selection
            if (mField.getValue() != null) {
                // Raw cast: the field's value is expected to be a list of DataSource items.
                mValues = (ArrayList) mField.getValue();
            }else{
                mValues = new ArrayList<>(); // Nothing selected yet
            }

            try {
                // Must run before the adapter is built so that mDataSource already holds the
                // narrowed list.
                setupDataSource(mField.getDataSource());

                // Tests the field's own source, so mDataSource can still be empty here if the
                // filterValue narrowing removed everything.
                if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                    // One Choice list
                    if (!mField.getAllowMultiSelect()) {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_singlechoice, mDataSource);

                        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {
                                // listObjs is the currently filtered list, so position indexes the
                                // visible subset. Example: if a search leaves two matches, tapping
                                // position 1 picks the second match, not the second item of
                                // mDataSource.
                                ArrayList<DataSource> listObjs = ((ListPickerAdapter) lv.getAdapter()).getListObjs();
                                // Every row is unchecked first so that only the tapped row shows
                                // as chosen.
                                for (int i = 0; i < lv.getAdapter().getCount(); i++)
                                    lv.setItemChecked(i, false);
                                lv.setItemChecked(position, true);

                                mValues.clear(); // clear the list of values
                                // Add the one item we care about
                                if (listObjs != null) {
                                    mValues.add(listObjs.get(position));
                                }
                                // Saves at once and finishes. onPause then sees mValuesChanged and
                                // saves the same selection again.
                                mValuesChanged = true;
                                saveSelectedValues();
                                setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                                finish();
                            } // onItemClick
                        }); //setOnItemClickListener(
                        lv.setAdapter(mAdapter);
                    } else {// Multichoice list
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_multichoice, mDataSource);

                        lv.setItemsCanFocus(false);
                        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {

                                // The cast holds because the multichoice layout's rows are
                                // CheckedTextViews.
                                CheckedTextView checkbox = ((CheckedTextView) view);
                                DataSource item = ((ListPickerAdapter) lv.getAdapter()).getListObjs().get(position);
                                // Toggle: an item that is not yet selected is added and checked;
                                // an item that is already selected is removed and unchecked.
                                // Matching uses DataSource.equals.
                                int index = findIndex(mValues, item);
                                if (index <0) {
                                    mValues.add(item);
                                    checkbox.setChecked(true);
                                }
                                else {
                                    mValues.remove(index); // Remove the item
                                    checkbox.setChecked(false);
                                }
                                // Nothing is saved here; leaving the activity triggers the save in
                                // onPause.
                                mValuesChanged = true;
                            }// onItemClick
                        }); //setOnItemClickListener(

                        lv.setAdapter(mAdapter);
                    } //multi select
                } //data sources exist
            }catch(Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("ListPickerFilterActivity", "onCreate() " + ex.getMessage());
            }
        } //mField != null
    } //onCreate

    /**
     * Linear search by equals that returns the first matching position or -1. Example: for values
     * [A, B, C], target B stops with counter 1; for target D the loop counts to 3, found stays
     * false, and -1 is returned.
     */
    public int findIndex(ArrayList<DataSource> values, DataSource target){
        boolean found = false;
        int counter = 0;
        for (DataSource ds: values){
            if (ds.equals(target)){
                found = true;
                break;
            }else{
                counter+=1;
            }
        }
        if (!found)
            counter = -1;

        return counter;
    }
    /**
     * Keeps its own listObjs apart from the ArrayAdapter's list. getCount, getItem and getView
     * read listObjs, so the filter can swap the shown items by replacing only this reference.
     */
    public class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {
        private ArrayList<DataSource> listObjs;
        public ArrayList<DataSource> getListObjs() {
            return listObjs;
        }

        public void setListObjs(ArrayList<DataSource> listObjs) {
            this.listObjs = listObjs;
        }

        public ListPickerAdapter(Context context, int textViewResourceId,
                                  List<DataSource> objects) {
            super(context, textViewResourceId, objects);
            // The cast requires callers to pass an ArrayList; the constructor here receives
            // mDataSource.
            listObjs = (ArrayList<DataSource>) objects;
        }

        @Override
        public int getCount() {
            if (listObjs != null)
                return listObjs.size();
            else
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
        // Sets the text size, allows multi-line text and restores the checked state
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or recycles the row; its text is then overwritten from
            // listObjs.
            View view = super.getView(position, convertView, parent);

            if (listObjs != null) {
                // Since we are recycling objects we must be careful to set all elements
                if ((listObjs.size() > 0) && (position < listObjs.size())) {
                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextSize(14.0f);
                    text.setSingleLine(false);
                    DataSource ds = listObjs.get(position);
                    text.setText(ds.getName());
                    // Null number and filter values are filled in with defaults on the shared
                    // DataSource objects themselves, so the change is seen wherever those objects
                    // are used.
                    if (ds.getNumberValue() == null)
                        ds.setNumberValue(0.0);
                    if (ds.getFilterValue() == null)
                        ds.setFilterValue("");

                    // The checked state is re-applied from mValues on every bind, because recycled
                    // rows and filtering change which item sits at each position.
                    if (ListPicker.inList(mValues, ds)) {
                        lv.setItemChecked(position, true);
                    } else {
                        lv.setItemChecked(position, false);
                    }
                }
            }
            return view;
        }
        Filter myFilter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list with the results. An empty result invalidates the list
                // rather than only notifying a change.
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
                ArrayList<DataSource> tempList=new ArrayList<>();
                //constraint is the text you want to filter against.
                //mDataSource is the data set you will filter from
                if(constraint != null && constraint.length()>0) {
                    if (mDataSource != null) {
                        for (DataSource ds : mDataSource) {
                            try {
                                if ((ds != null) && (ds.getName() != null)) {
                                    if (ds.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                        tempList.add(ds);
                                } // (ds != null) && (ds.getName() != null)
                            }
                            catch (Exception ex) {
                                // Dont' do anything.. try to continue
                            }
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                else{
                    filterResults.values = mDataSource;
                    filterResults.count = mDataSource.size();

                }
                return filterResults;
            }
        };
        @Override
        public Filter getFilter() {
            return myFilter;
        }
    } //end class

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes; onPause still saves if the selection changed.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            // Clearing empties the selection and saves it before finishing with the result code.
            // The break then hands the item to the superclass as well.
            case R.id.action_clear:
                if (mValues != null) {
                    mValues.clear();
                    mValuesChanged = true;
                    saveSelectedValues();
                }
                setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listpicker_filter_view, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
