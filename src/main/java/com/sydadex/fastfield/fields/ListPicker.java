/*
 * Shows a form field as a label with its current selection, and opens a picker when the button is
 * tapped. The constructor inflates the layout and binds the host activity as FieldListener, then
 * render copies the field's stored value into mValues and sets the colours and text. A tap on a
 * remote field starts ListPickerRemoteActivity. Otherwise the tap builds the local list through
 * setupDataSource and fixValues and starts ListPickerFilterActivity. When the list is empty and
 * the device is online, one of the two AsyncTasks can download a global or lookup list, and its
 * onPostExecute reopens the list. Picks made in the in-view dialogs are stored on the field and
 * reported to the host by pushValues.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.ListPickerFilterActivity;
import com.sydadex.fastfield.ListPickerRemoteActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A view for ListPicker fields. It will display the field label and value. Allows user to select
 * list items using a dialog.
 */

public class ListPicker extends LinearLayout implements FieldRefreshFilterListener,
        FieldRuleListener, FieldRefreshListener {

    /**
     * Must be an Activity: initialize casts it to FieldListener, and the picker launches cast it
     * to Activity to call startActivityForResult.
     */
    private Context mContext;
    /**
     * The host activity, told of each change by pushValues with the field key and the selected
     * values.
     */
    private FieldListener mListener;

    private TextView mName;
    /**
     * Shows the first selected name in single-select mode, the number of selections in
     * multi-select mode, or the placeholder text when nothing is selected.
     */
    private TextView mListValue;
    /**
     * The button whose click listener, set in initialize, drives the whole selection flow;
     * setEnabled toggles it.
     */
    private ImageButton mListPicker;
    /**
     * setupDataSource and the tap handler store the loaded list on this object, and pushValues and
     * fixValues store the selection on it, so later reads go through the field.
     */
    private Field mField;
    /**
     * Value of the parent field this list is filtered by. When it is non-null it makes global and
     * lookup lists reload on each tap, and when it is non-blank it lets fixValues prune the
     * selection.
     */
    private String mFilterValue;
    /**
     * Only passed on, unchanged, as an extra to the picker activities.
     */
    private String mParentFieldKey;
    /**
     * The list offered to the user after loading, filtering and de-duplication; null until
     * setupDataSource or the tap handler fills it.
     */
    private ArrayList<DataSource> mDataSource;
    /**
     * The current selection. After render it is never null, because a missing field value is
     * replaced by an empty list.
     */
    private ArrayList<DataSource> mValues;

    private static final int MAX_ITEMS = 10;

    /*
   Represents a dynamic list picker field.
    */
    public ListPicker(Context context, Field field, String filterValue, String parentFieldKey) {
        super(context);
        this.mContext = context;
        this.mField = field;
        this.mFilterValue = filterValue;
        this.mParentFieldKey = parentFieldKey;

        // initialize must run first: it inflates the layout and finds mName and mListValue, which
        // render writes to.
        initialize();
        render(this.mField, this.mFilterValue);
    }

    /*
    Method to setup the Data Source for the list picker. Here you supply an arraylist of data source
    objects. If the supplied list is empty it is loaded from local data for the field type, filtered
    when a filterkey has been defined and cleared of duplicates.
     */
    private void setupDataSource(ArrayList<DataSource> dataSource) {
        this.mDataSource = dataSource;
        // A non-empty list passed in is kept as it is: it is not reloaded, filtered or
        // de-duplicated, and it is not written back to the field.
        if (mDataSource == null || (mDataSource != null && mDataSource.size() == 0)) {
            // Local lookups go through the application-wide context from GlobalState, not through
            // mContext.
            LibraryUtils utilsAdapter = new LibraryUtils(GlobalState.getInstance().context);
            if (mField.getFieldType().equalsIgnoreCase("GlobalListPicker")) {
                this.mDataSource = utilsAdapter.getDataSources(mField.getListId());
                mField.setDataSource(this.mDataSource);
            } else if (mField.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                this.mDataSource = utilsAdapter.getLookupListDataSources(mField);
                mField.setDataSource(this.mDataSource);
            } else if (mField.getFieldType().equalsIgnoreCase("ListPicker")) {
                // A plain ListPicker can only fall back to the list already stored on the field.
                // An unrecognised type keeps the null or empty list it was given.
                this.mDataSource = mField.getDataSource();
            }
            if (this.mDataSource == null || (mDataSource != null && mDataSource.size() == 0)) {
                // Only plain ListPicker fields and unrecognised types get this dialog. Global and
                // lookup lists stay silent here, so the tap handler can offer its LOAD dialog
                // instead.
                if (!mField.getFieldType().equalsIgnoreCase("GlobalListPicker")
                        && !mField.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("No Data for List");
                    builder.setMessage("This List has no data associated with it. The most likely reason" +
                            " for this is that the list does not have values assigned. Please review the " +
                            "form definition to identify the problem.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.show();
                }
            } else {
                    // Only fields with a filter key are narrowed, by LibraryUtils.filterList using
                    // mFilterValue; other fields keep the whole loaded list.
                    if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                        this.mDataSource = LibraryUtils.filterList(this.mDataSource, mFilterValue);
                    }
            }
            // Only lists of two or more items are deduplicated. A single item cannot contain
            // duplicates. The resulting list is always written back to the field.
            if (this.mDataSource != null && this.mDataSource.size() > 1) {
                this.mDataSource = Utilities.removeDataSourceDuplicates(this.mDataSource);
            }
            mField.setDataSource(mDataSource);
        }
    }

    /*
    Opens the list picker activity for this field if it has data.
     */
    /**
     * Shows the list once a LOAD has finished. The field's data source may still be null or empty
     * here, and setupDataSource reloads it from the local tables when it is.
     */
    private void displayReloadedList() {
        try {
            setupDataSource(mField.getDataSource());
            // fixValues runs after the reload, so when a filter value is set, a selection that is
            // not in the new list is dropped before the picker opens.
            fixValues();
            displayList();
        } catch (Exception ex) {
            // A failure while rebuilding or launching is only logged. The user sees nothing beyond
            // any error dialog the load task already showed.
            Utilities.logException(ex);
        }
    }

    /**
     * Starts ListPickerFilterActivity only when the field holds a non-empty list; otherwise it
     * does nothing. Single-select and multi-select fields open the same activity with the same
     * extras.
     */
    private void displayList() {
        if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
        if (!mField.getAllowMultiSelect()) {
                @SuppressWarnings("rawtypes")
                Bundle data = new Bundle();
                // These three extras are all that the picker activity receives; the list itself
                // stays on the field.
                data.putString("fieldKey", mField.getFieldKey());
                data.putString("parentFieldKey", this.mParentFieldKey);
                data.putString("filterValue", this.mFilterValue);
                Intent selectListPicker = new Intent(mContext, ListPickerFilterActivity.class);
                // The result is delivered to the host activity's onActivityResult under
                // FIELD_LISTPICKERFILTER_REQUEST_CODE, not to this view.
                selectListPicker.putExtras(data);
                ((Activity) mContext).startActivityForResult(selectListPicker, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
            } else {
                @SuppressWarnings("rawtypes")
                Bundle data = new Bundle();
                data.putString("fieldKey", mField.getFieldKey());
                data.putString("parentFieldKey", this.mParentFieldKey);
                data.putString("filterValue", this.mFilterValue);
                Intent selectListPicker = new Intent(mContext, ListPickerFilterActivity.class);
                selectListPicker.putExtras(data);
                ((Activity) mContext).startActivityForResult(selectListPicker, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initialize() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) mContext.getSystemService(inflater);
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, so the findViewById calls below find them.
        li.inflate(R.layout.field_list_picker, this);

        try {
            // Fails early with a clearer message when the host does not implement FieldListener.
            // If mContext is not an Activity at all, the cast inside the catch throws a plain
            // ClassCastException instead.
            mListener = (FieldListener) ((Activity) mContext);
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) mContext).toString()
                    + " must implement FieldListener");
        }

        mName = findViewById(R.id.name);
        mListValue = findViewById(R.id.listValue);
        mListValue.setFocusable(true);
        mListPicker = findViewById(R.id.listPicker);
        mListPicker.setFocusable(true);
        // The icon tells multi-select fields from single-select ones; mField must already be set,
        // which the constructor ensures.
        if (mField.getAllowMultiSelect()) {
            mListPicker.setImageResource(R.drawable.form_listmulti);
        } else {
            mListPicker.setImageResource(R.drawable.form_list);
        }
        mListPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mListPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // If we have filter value passed but this is not a list picker, then we must reload data source
                if (mFilterValue != null && !mField.getFieldType().equalsIgnoreCase("ListPicker")) {
                    // Clearing the list makes the branch below reload it with the current filter.
                    // A plain ListPicker keeps its list, since the field is its only source.
                    mField.setDataSource(null);
                }

                // Remote fields are never loaded locally. With a network they go to
                // ListPickerRemoteActivity; without one the user is told to go online.
                if (mField.isRemoteData()) {
                    if (Utilities.isNetworkAvailable()) {
                        Bundle data = new Bundle();
                        data.putString("fieldKey", mField.getFieldKey());
                        data.putString("parentFieldKey", mParentFieldKey);
                        data.putString("filterValue", mFilterValue);
                        Intent selectListPicker = new Intent(mContext, ListPickerRemoteActivity.class);
                        selectListPicker.putExtras(data);
                        ((Activity) mContext).startActivityForResult(selectListPicker, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Not Online");
                        builder.setMessage("To populate this list you cannot be in Offline Mode" +
                                " and must have network connectivity.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        builder.show();
                    }
                } else {
                    // Global and lookup lists are rebuilt when they are empty or when a filter
                    // value is set. A filter value has already cleared the list above, so
                    // setupDataSource reloads and re-filters it instead of keeping a stale list.
                    if ((mField.getDataSource() == null || mField.getDataSource().size() == 0
                            || !Utilities.stringIsBlank(mFilterValue))
                            && (mField.getFieldType().equalsIgnoreCase("GlobalListPicker")
                            || mField.getFieldType().equalsIgnoreCase("LookupListPicker"))) {
                        setupDataSource(mField.getDataSource());
                        //verify values
                        fixValues();
                    } else {
                        // Other types only copy the field's list into mDataSource when none is
                        // loaded yet; an existing mDataSource is kept.
                        if (mDataSource == null) {
                            mDataSource = mField.getDataSource();
                        }
                    }

                    // Fallback for any non-remote field that has a list id: an empty list is
                    // replaced by the locally stored global list with that id, without filtering
                    // or de-duplication.
                    if (mField.getDataSource() == null || mField.getDataSource().size() == 0) {
                        if (!Utilities.stringIsBlank(mField.getListId())) {
                            LibraryUtils utilsAdapter = new LibraryUtils(GlobalState.getInstance().context);
                            mField.setDataSource(utilsAdapter.getDataSources(mField.getListId()));
                        }
                    }

                    // Same launch as displayList. With items, both single-select and multi-select
                    // fields open ListPickerFilterActivity.
                    if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                        if (!mField.getAllowMultiSelect()) {
                            Bundle data = new Bundle();
                            data.putString("fieldKey", mField.getFieldKey());
                            data.putString("parentFieldKey", mParentFieldKey);
                            data.putString("filterValue", mFilterValue);
                            Intent selectListPicker = new Intent(mContext, ListPickerFilterActivity.class);
                            selectListPicker.putExtras(data);
                            ((Activity) mContext).startActivityForResult(selectListPicker, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                        } else {
                            @SuppressWarnings("rawtypes")
                            Bundle data = new Bundle();
                            data.putString("fieldKey", mField.getFieldKey());
                            data.putString("parentFieldKey", mParentFieldKey);
                            data.putString("filterValue", mFilterValue);
                            Intent selectListPicker = new Intent(mContext, ListPickerFilterActivity.class);
                            selectListPicker.putExtras(data);
                            ((Activity) mContext).startActivityForResult(selectListPicker, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                        }
                    } else {
                        // With an empty list, only online users with a global or lookup list are
                        // offered a LOAD. Offline users and other list types only get an
                        // explanation.
                        if (Utilities.isNetworkAvailable()) {
                            if (mField.getFieldType().equalsIgnoreCase("GlobalListPicker")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for Global List");
                                builder.setMessage("This Global List, " + mField.getFieldName()
                                        + ", has no data associated with it. Do you want to attempt to " +
                                        "reload the list data now?");
                                // LOAD downloads the list by the field's list id and then retries
                                // opening it.
                                builder.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            dialog.dismiss();
                                            // The lines in onPostExecute run once the load task
                                            // has finished, so they read the list values that
                                            // doInBackground has just stored.
                                            new LoadGlobalListByIdTask(mContext) {
                                                @Override
                                                protected void onPostExecute(final String errorMessage) {
                                                    super.onPostExecute(errorMessage);
                                                    // Runs even when the load failed. It then rebuilds
                                                    // the list from whatever local data exists, and it
                                                    // opens the picker only if that list has items.
                                                    displayReloadedList();
                                                }
                                            }.execute(mField.getListId());
                                        } catch (Exception ex) {
                                            Utilities.logException(ex);
                                        }
                                    }
                                });
                                // Cancel leaves the list empty, and nothing is opened.
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else if (mField.getFieldType().equalsIgnoreCase("LookupListPicker")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for Lookup List");
                                builder.setMessage("This Lookup List, " + mField.getFieldName() +
                                        ", has no data associated with it. Do you want to attempt" +
                                        " to reload the list data now?");
                                builder.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            dialog.dismiss();
                                            // Works like the global-list LOAD above, but downloads
                                            // by the field's lookup list id instead of its list
                                            // id.
                                            new LoadLookupByIdTask(mContext) {
                                                @Override
                                                protected void onPostExecute(final String errorMessage) {
                                                    super.onPostExecute(errorMessage);
                                                    displayReloadedList();
                                                }
                                            }.execute(mField.getLookupListId());
                                        } catch (Exception ex) {
                                            Utilities.logException(ex);
                                        }
                                    }
                                });
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                // A plain list cannot be reloaded from here, so the dialog only
                                // offers OK.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("No Data for List");
                                builder.setMessage("This List " + mField.getFieldName() + " has no data " +
                                        "associated with it. This could be because of value filters " +
                                        "or that the list does not have Global List data or values " +
                                        "assigned. Please review the form definition to identify the problem.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                builder.show();
                            }
                        } else {
                            // Offline, no reload is possible, so every list type gets the same
                            // explanation.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("No Data for List");
                            builder.setMessage("This List " + mField.getFieldName() + " has no data " +
                                    "associated with it. This could be because of value filters or " +
                                    "that the list does not have Global List data or values assigned. " +
                                    "Please review the form definition to identify the problem.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        });
    }

    //keep only selected values in mValues that are still in the data source
    private void fixValues() {
        //make sure all the values are valid
        if (!Utilities.stringIsBlank(mFilterValue)) {
            // Pruning runs only when a filter value is set and both lists have items; otherwise
            // mValues and the field's value stay as they are, even if a selection is missing from
            // the list.
            if (mValues != null && mValues.size() > 0) {
                if (mDataSource != null && mDataSource.size() > 0) {
                    ArrayList<DataSource> validDataSources = new ArrayList<>();
                    // Matches by DataSource.equals and keeps the order of mValues. Example:
                    // selections A, B, C against a list of B, C, D leave B, C.
                    for (DataSource theValue : mValues) {
                        for (DataSource currentValue : mDataSource) {
                            if (theValue.equals(currentValue)) {
                                validDataSources.add(theValue);
                                break;
                            }
                        }
                    }
                    mValues = validDataSources;
                    // Only the field is updated here. The listener is not called, so the host is
                    // not told of the pruned selection.
                    mField.setValue(mValues);
                }
            }
        }
    }

    /*
    Update content of the rendered field when a new field and/or filter value is passed.
     */
    public void render(Field field, String filter) {
        // A null field keeps the current one, but the filter is always replaced, even by null.
        if (field != null) {
            this.mField = field;
        }
        this.mFilterValue = filter;
        if (mField != null) {
            if (mField.getValue() != null) {
                // The cast only checks that the value is an ArrayList; its elements are not
                // checked until they are read as DataSource. mValues then shares the field's list
                // object, so later edits to mValues also change the field's value.
                mValues = (ArrayList<DataSource>) mField.getValue();
            } else {
                mValues = new ArrayList<>();
            }
            String fieldName = mField.getFieldName();
            // fieldName must not be null; an empty name keeps the label that is already shown.
            if (fieldName.length() > 0) {
                mName.setText(fieldName);
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            // A field font colour applies to both the label and the value. Without one, only the
            // label gets the default colour, and setDisplayValue picks the value colour from the
            // selection state.
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }
        // Runs after mValues is refreshed, so the shown text matches the new selection.
        setDisplayValue();
    }

    /**
     * Same as the two-argument render, except that mFilterValue and the label text stay unchanged,
     * and nothing is redrawn when no field is known.
     */
    public void render(Field field) {
        if (field != null) {
            this.mField = field;
        }

        if (this.mField != null) {
            if (mField.getValue() != null) {
                mValues = (ArrayList<DataSource>) mField.getValue();
            } else {
                mValues = new ArrayList<>();
            }

            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }

            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }

            setDisplayValue();
        }
    }

    public void clearValue() {

    }

    /**
     * Single-select shows the first selection's name in black. Multi-select shows the count in
     * dark orange, for example 3 after three picks. With no selection, both show the placeholder
     * in grey. These default colours apply only when the field has no font colour of its own.
     */
    private void setDisplayValue() {
        if (!mField.getAllowMultiSelect()) {
            if (mValues != null && mValues.size() > 0) {
                DataSource source = mValues.get(0);
                String name = source.getName();
                mListValue.setText(name);

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.BLACK);
                }
            } else {
                mListValue.setText(mField.getPlaceholderText());

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            if (mValues.size() > 0) {
                mListValue.setText(String.valueOf(mValues.size()));

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(ContextCompat.getColor(mContext,
                            android.R.color.holo_orange_dark));
                }
            } else {
                mListValue.setText(mField.getPlaceholderText());

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mListValue.setTextColor(Color.GRAY);
                }
            }
        }

        // Hiding is one-way: a later render never makes mName visible again.
        if (mField.getLabelHidden())
            mName.setVisibility(View.GONE);
    }

    /*
    Dialog for picking a single value from the data source.
     */
    private void showPickerSingle() {
        // Builds the dialog only when a list is loaded. Row positions map one to one onto
        // mDataSource, and the click handler relies on that.
        if (mDataSource != null) {
            ArrayList<String> names = getNamesFromList(mDataSource);
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(mContext, android.R.layout
                    .select_dialog_singlechoice, names) {
                // Each row allows several lines at 14sp, so long names wrap instead of being cut
                // off.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextSize(14.0f);
                    tv.setSingleLine(false);
                    return v;
                }
            };

            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setTitle(mField.getFieldName());
            // -1 means no row is checked; it stays -1 when the current selection is not found in
            // mDataSource.
            Integer index = -1;
            if (mValues != null && mValues.size() > 0) {
                index = indexForListValue(mDataSource, mValues.get(0));
            }
            b.setSingleChoiceItems(listAdapter, index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A pick replaces the selection, so single-select keeps at most one value. The
                    // change is shown and pushed before the dialog closes.
                    mValues.clear();
                    DataSource value = mDataSource.get(whichButton);
                    mValues.add(value);
                    setDisplayValue();
                    pushValues();
                    dialog.dismiss();
                }
            });
            // Done only closes the dialog; the pick was already saved when the row was tapped.
            b.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            b.setNegativeButton("Clear Selection", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Clearing sends a null value to the listener through pushValues.
                    mValues.clear();
                    setDisplayValue();
                    pushValues();
                }
            });

            AlertDialog dialog = b.create();
            dialog.getListView().setItemsCanFocus(false);
            dialog.show();
        }
    }

    /**
     * Downloads one global list by id, replaces its local copy, and returns an error message, or
     * null on success, to onPostExecute. The class is static and holds only a WeakReference, so
     * the running task does not keep the view or the activity alive.
     */
    private static class LoadGlobalListByIdTask extends AsyncTask<String, String, String> {
        private final WeakReference<Context> context;
        private ProgressDialog pDialog;

        LoadGlobalListByIdTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
            // showing during the download.
            this.pDialog = new ProgressDialog(context.get());
            this.pDialog.setMessage("Loading Global List...");
            this.pDialog.show();
        }

        @Override
        protected String doInBackground(String... listIds) {
            String errorMessage = null;
            String listId = listIds[0];

            try {
                GlobalListData gListData;
                // Anonymous dispatch launches use retrieveAnonymousGlobalListById; every other
                // session uses retrieveGlobalListById.
                if (GlobalState.getInstance().isAnonDispatchLaunch) {
                    gListData = GatekeeperApiClient.getInstance()
                            .retrieveAnonymousGlobalListById(listId);
                } else {
                    gListData = GatekeeperApiClient.getInstance()
                            .retrieveGlobalListById(listId);
                }
                if (gListData != null) {
                    // Add / update the global list in the local database
                    DBAdapter dba = null;
                    try {
                        dba = new DBAdapter(context.get());
                        dba.open();
                        // Deletion happens only after createGlobalListTables succeeds. Old values
                        // and the old lookup record are removed before new ones are added, so a
                        // refresh leaves no stale entries.
                        if (dba.createGlobalListTables()) {
                            // Delete existing values if this is a refresh operation
                            dba.deleteGlobalListLookupRecord(listId);
                            dba.deleteGlobalListValues(listId);

                            ArrayList<DataSource> values = new LibraryUtils(context.get())
                                    .loadFile(gListData.getPath());
                            // A missing list file returns an error. The lookup record is
                            // still added.
                            if (values == null) {
                                errorMessage = "Global List file missing!  " +
                                        gListData.getListName() + "...";
                            } else {
                                dba.addGlobalListValues(listId, values);
                            }

                            dba.addGlobalListLookupRecord(gListData);
                        } else {
                            errorMessage = "Failed to find or create Global List Tables";
                        }
                    } catch (Exception ex) {
                        // A database error replaces any earlier message, such as the missing-file
                        // one.
                        errorMessage = "Failed to load Global List Tables : " + ex.getMessage();
                        Utilities.logException(ex);
                        Utilities.logError("StartActivity",
                                "Error in loadGlobalLists " + ex.getMessage());
                    } finally {
                        if (dba != null) {
                            // Closes the adapter on every path once it was created, including
                            // after an exception.
                            dba.close();
                        }
                    }
                } else {
                    errorMessage = "Global list was not found. Please verify that it has not been deleted.";
                }
            } catch (GatekeeperException ex) {
                errorMessage = ex.getMessage();
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }

            // null means success; onPostExecute then shows no dialog.
            return errorMessage;
        }

        protected void onPostExecute(final String errorMessage) {
            // Runs on the UI thread. The subclasses in the tap handler call this first, so the
            // progress dialog is gone before the picker opens.
            this.pDialog.dismiss();
            if (!Utilities.stringIsBlank(errorMessage)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                builder.setTitle("Error Loading Global List");
                builder.setMessage("There was an error attempting to load the global list. " + errorMessage);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        }
    }

    /*
    Handles the load or refresh of a Lookup List by its id.
     */
    private static class LoadLookupByIdTask extends AsyncTask<String, String, String> {
        private final WeakReference<Context> context;
        ProgressDialog pDialog;

        LoadLookupByIdTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            this.pDialog = new ProgressDialog(context.get());
            this.pDialog.setMessage("Loading Lookup List...");
            this.pDialog.show();
        }

        @Override
        protected String doInBackground(String... listIds) {
            String errorMessage = null;
            String listId = listIds[0];

            try {
                // Unlike the global-list task, there is no anonymous variant: the definition is
                // always fetched through retrieveLookupListDefinitionById.
                LookupData lookupData = GatekeeperApiClient.getInstance()
                        .retrieveLookupListDefinitionById(listId);
                if (lookupData != null) {
                    // Add / update record in Lookup table
                    DBAdapter dba = null;
                    try {
                        dba = new DBAdapter(context.get());
                        dba.open();
                        // The old definition and data table are removed before a new table is
                        // created and filled from lookupData.
                        if (dba.createLookupListTable()) {
                            // Delete existing definition if this is a refresh operation
                            dba.deleteLookupListDefinition(listId);

                            // Delete existing data table
                            dba.deleteLookupListDataTable(listId);

                            // Add data table and insert data values
                            try {
                                // A false return and an exception give the same message; only the
                                // exception is logged with the list id and name.
                                if (!dba.createAndLoadLookupDataTable(lookupData)) {
                                    errorMessage = "Error in loading the Lookup List. Please verify that it has not been deleted on the server.";
                                }
                            } catch (Exception ex) {
                                errorMessage = "Error in loading the Lookup List. Please verify that it has not been deleted on the server.";
                                Utilities.logException(ex);
                                Utilities.logError("LoadLookupGlobalLists", "LoadLookupByIdTask - Error in loadLookupData. listId = " +
                                        lookupData.getListId() + ", listName = " + lookupData.getName() + ". Exception : " + ex.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        // Other database errors are logged and returned to the user.
                        errorMessage = "Failed to load Lookup List : " + ex.getMessage();
                        Utilities.logError("LoadLookupGlobalLists", "Error in loadLookupData task : " + ex.getMessage());
                    } finally {
                        // Close the database
                        if (dba != null) {
                            dba.close();
                        }
                    }
                } else {
                    errorMessage = "Lookup list was not found. Please verify that it has not been deleted.";
                }
            } catch (GatekeeperException ex) {
                errorMessage = ex.getMessage();
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }

            return errorMessage;
        }

        protected void onPostExecute(final String errorMessage) {
            // Same handling as the global-list task: dismiss the progress dialog, then show the
            // message when there is one.
            this.pDialog.dismiss();
            if (!Utilities.stringIsBlank(errorMessage)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                builder.setTitle("Error Loading Lookup List");
                builder.setMessage("There was an error attempting to load the lookup list. " + errorMessage);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        }
    }

    /*
    Dialog for picking multiple values from the data source.
     */
    private void showPickerMultiple() {
        // Rows toggle items in and out of mValues. Each toggle updates the display and notifies
        // the listener at once, so DONE only closes the dialog. mDataSource must not be null here.
        ArrayList<String> names = getNamesFromList(mDataSource);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(mContext, android.R.layout
                .select_dialog_multichoice, names) {
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                v.setTextSize(14.0f);
                v.setSingleLine(false);
                // The check state is recomputed from mValues for each row, because list rows are
                // recycled and would otherwise show another item's check.
                boolean isSelected = inList(mValues, mDataSource.get(position));
                if (isSelected) {
                    v.setChecked(true);
                } else {
                    v.setChecked(false);
                }
                return v;
            }
        };

        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(mField.getFieldName());
        // Taps are handled by the item listener set on the list view below, not through the
        // builder.
        b.setAdapter(listAdapter, null);
        b.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = b.create();
        dialog.getListView().setItemsCanFocus(false);

        dialog.getListView().setOnItemClickListener((new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView ctv = (CheckedTextView) view;
                // The row's current check state decides whether the item is removed or added.
                // Example: tapping a checked B removes the first equal entry from mValues and
                // unchecks the row.
                if (ctv.isChecked()) {
                    DataSource value = mDataSource.get(position);
                    mValues.remove(value);
                    ctv.setChecked(false);
                    setDisplayValue();
                    pushValues();
                } else {
                    DataSource value = mDataSource.get(position);
                    mValues.add(value);
                    ctv.setChecked(true);
                    setDisplayValue();
                    pushValues();
                }
            }
        }));

        dialog.show();
    }

    //return index for list Value in data source
    private Integer indexForListValue(ArrayList<DataSource> dataSource, DataSource value) {
        // Returns the position of the first entry equal to value, or -1 when there is none;
        // dataSource must not be null. Example: C in A, B, C gives 2.
        Integer index = -1;
        if (dataSource.size() > 0) {
            int count = 0;
            for (DataSource dataSourceValue : dataSource) {
                if (dataSourceValue.equals(value)) {
                    index = count;
                    break;
                }
                count++;
            }
        }
        return index;
    }

    //return T/F check if list picker value is in list of list values
    public static boolean inList(ArrayList<DataSource> list, DataSource value) {
        // A linear scan using DataSource.equals. list must not be null, and an empty list gives
        // false.
        if (list.size() > 0) {
            for (DataSource listValue : list) {
                if (listValue.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the selection on the field, then reports the items' values, not their names, to the
     * listener. An empty selection is reported as null, not as an empty list.
     */
    private void pushValues() {
        mField.setValue(mValues);
        if (mValues.size() > 0) {
            mListener.onValueChanged(mField.getFieldKey(), getValuesFromList(mValues));
        } else {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    /**
     * Collects each item's value in order; this is the form the listener receives.
     */
    public static ArrayList<String> getValuesFromList(ArrayList<DataSource> items) {
        ArrayList<String> names = new ArrayList<>();
        for (DataSource item : items) {
            names.add(item.getValue());
        }
        return names;
    }

    /**
     * Collects display names in the same order as the items, using an empty string for a null
     * name, so the row count matches mDataSource.
     */
    private static ArrayList<String> getNamesFromList(ArrayList<DataSource> items) {
        ArrayList<String> names = new ArrayList<>();
        for (DataSource item : items) {
            names.add(item.getName() != null ? item.getName() : "");
        }
        return names;
    }

    /**
     * Takes a Boolean, so it overloads View.setEnabled(boolean) rather than overriding it; a call
     * with a primitive argument reaches View's method. Only the button and the label are toggled;
     * mListValue keeps its state.
     */
    public void setEnabled(Boolean enabled) {
        mListPicker.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

}
