/*
 * Shows a field's list options as an inline grid of checkboxes when multi-select is allowed, or
 * radio buttons otherwise, and reports the chosen DataSource items to the hosting activity. The
 * constructor first runs initialize, which resolves the option list through loadDataSources and
 * builds the grid. It then calls render, which may filter the options by the filter value and
 * rebuilds the adapter. mValues holds the selection and mDataSource the options shown; taps edit
 * mValues, and pushValues writes it to the field and notifies the FieldListener. A layout listener
 * labels the cells and evens out row heights until the grid has cells to work on.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.adapters.ListPickerInlineAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ExtendedGridView;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class ListPickerInline extends LinearLayout implements
        FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener {

    private TextView mName;
    private ExtendedGridView mGridView;
    private Context mContext;
    private Field mField;
    /**
     * Selected items. When the field already holds a value this is that same list object, since
     * the cast copies nothing, so taps change the field's value in place.
     */
    private ArrayList<DataSource> mValues;
    /**
     * Options shown in the grid, after any filtering by mFilterValue; the field's own data source
     * keeps the unfiltered list.
     */
    private ArrayList<DataSource> mDataSource;
    private ListPickerInlineAdapter mAdapter;
    private FieldListener mListener;
    private String mFilterValue;
    private int mNumberOfColumns = 0;
    /**
     * Row count from calcRows at initialize; determineCellHeight sizes its per-row array from it.
     */
    private int mRows = 0;
    /**
     * Set once fixGridView has labelled a cell; the layout listener then removes itself on the
     * next layout pass.
     */
    private boolean fixed = false;
    /**
     * True until the first render call, which the constructor makes; it tells render whether the
     * grid was only just built.
     */
    private boolean init = true;

    public ListPickerInline(Context context, Field field, String filterValue) {
        super(context);
        mContext = context;
        mField = field;
        mFilterValue = filterValue;
        initialize();
        render(mField, mFilterValue);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_list_picker_inline, this);
        mName = findViewById(R.id.name);

        // The context must be an Activity that implements FieldListener; a plain Context fails
        // this cast, and an activity that is not a listener gets the more descriptive
        // ClassCastException below.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        if (mField.getValue() != null) {
            mValues = (ArrayList<DataSource>)mField.getValue();
        } else {
            mValues = new ArrayList<DataSource>();
        }

        // Fills mDataSource; the grid is only set up when it ends up non-empty, so mGridView stays
        // null otherwise and render, setEnabled and fixGridViewColors check for that.
        loadDataSources();

        if (mDataSource != null && mDataSource.size() > 0) {
            mGridView = findViewById(R.id.gridListPicker);
            if (GlobalState.getInstance().isTwoPane) {
                mNumberOfColumns = mField.getColumnsForTablets();
            } else {
                mNumberOfColumns = mField.getColumnsForPhones();
            }
            mGridView.setNumColumns(mNumberOfColumns);
            // mRows is computed once from this list, before render may filter it.
            mRows = calcRows(mDataSource, mNumberOfColumns);

            mAdapter = new ListPickerInlineAdapter(mContext, mDataSource, mValues,
                    mField.getBgColor(), mField.getFontColor(), mField.getAllowMultiSelect());
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Multi-select toggles the tapped checkbox and mirrors it in mValues, using
                    // inList so an item is never added twice.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox chkBox = v.findViewById(R.id.checkboxListpicker);
                        chkBox.setChecked(!chkBox.isChecked());
                        if (chkBox.isChecked()) {
                            if (!ListPickerInlineAdapter.inList(mValues, mDataSource.get(position))) {
                                mValues.add(mDataSource.get(position));
                            }
                        } else {
                            if (ListPickerInlineAdapter.inList(mValues, mDataSource.get(position))) {
                                // indexForListValue returns an int, so this calls remove(int) and
                                // drops the item at that position rather than searching by object.
                                mValues.remove(ListPickerInline.indexForListValue(mValues, mDataSource.get(position)));
                            }
                        }
                    } else {
                        // Single-select reads the tapped button's state before every on-screen
                        // button is cleared. Tapping the selected item therefore deselects it and
                        // empties mValues, while tapping another item makes it the only value.
                        RadioButton radioBtn = v.findViewById(R.id.radioListpicker);
                        boolean is_checked = radioBtn.isChecked();
                        for (int i=0; i < mGridView.getChildCount(); i++) {
                            View cell = mGridView.getChildAt(i);
                            RadioButton btn = cell.findViewById(R.id.radioListpicker);
                            btn.setChecked(false);
                        }
                        if (!is_checked) {
                            radioBtn.setChecked(true);
                            mValues.clear();
                            mValues.add(mDataSource.get(position));
                        } else {
                            // leave unchecked.
                            mValues.clear();
                        }
                    }
                    // Runs after both branches so the field and listener see every change,
                    // including a deselection that leaves the list empty.
                    pushValues();
                }
            });
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener stays registered until a pass finds at least one cell; the
                        // pass after that removes it but still runs fixGridView once more below.
                        if (fixed) {
                            // Ensure you call it only once :
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                        // Set the cell labels and equalize the row heights
                        if (mDataSource != null && mDataSource.size() > 0) {
                            fixGridView();
                        }
                    }
                });
        }
    }

    /**
     * Writes each option's name into its cell's checkbox or radio button, then equalizes row
     * heights. It walks adapter positions, but getChildAt returns null for positions without a
     * child view on screen, and those are skipped.
     */
    private void fixGridView() {
        for (int i=0; i < mGridView.getCount(); i++) {
            LinearLayout cell = (LinearLayout) mGridView.getChildAt(i);
            if (cell == null || cell.getChildAt(0) == null) { continue; }
            View child = cell.getChildAt(0);
            if (mField.getAllowMultiSelect()) {
                CheckBox chkBx = (CheckBox) child;
                chkBx.setText(mDataSource.get(i).getName());
                fixed = true; //break out of global layout listener
            } else {
                RadioButton radioBt = (RadioButton) child;
                radioBt.setText(mDataSource.get(i).getName());
                fixed = true; //break out of global layout listener
            }
        }
        // Height equalizing needs laid-out children, since it reads each cell's current height.
        if (mGridView.getChildCount() > 0) {
            determineCellHeight(mGridView, mNumberOfColumns, mRows);
        }
    }

    /**
     * Resolves the options from source, falling back by field type when source is null or empty.
     * GlobalListPicker loads the list by list id and LookupListPicker loads lookup entries, and
     * both store the result back on the field. ListPicker reads the field's own data source, and
     * any other type with an empty source keeps mDataSource as given.
     */
    private void setupDataSource(ArrayList<DataSource> source) {

        mDataSource = source;

        if (mField.getFieldType().equalsIgnoreCase("GlobalListPicker") &&
                (source == null || source.size() == 0)) {
            LibraryUtils utility = new LibraryUtils(GlobalState.getInstance().context);
            mDataSource = utility.getDataSources(mField.getListId());

            // Set the field data source
            mField.setDataSource(mDataSource);

        } else if (mField.getFieldType().equalsIgnoreCase("LookupListPicker") &&
                (source == null || source.size() == 0)) {
            LibraryUtils utility = new LibraryUtils(GlobalState.getInstance().context);
            mDataSource = utility.getLookupListDataSources(mField);

            // Set the field data source
            mField.setDataSource(mDataSource);

        } else if (mField.getFieldType().equalsIgnoreCase("ListPicker") &&
                (source == null || source.size() == 0)) {
            mDataSource = mField.getDataSource();
        }

        // If we have a filter value, filter the list
        if (mDataSource != null && mDataSource.size() > 0 &&
                !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
            mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
        }
    }

    /**
     * Picks where the options come from at construction. The field's own list is used unfiltered
     * in two cases: it is already non-empty and no filter value is given, or the type is neither
     * GlobalListPicker nor LookupListPicker. Otherwise setupDataSource loads and filters the
     * options and fixValues trims the selection. For example, a GlobalListPicker with an empty
     * source and filter value "A" takes the else branch.
     */
    private void loadDataSources() {
        boolean loadGlobal;

        loadGlobal = (mField.getDataSource() != null &&
                mField.getDataSource().size() != 0 && Utilities.stringIsBlank(mFilterValue)) ||
                (!mField.getFieldType().equalsIgnoreCase("GlobalListPicker") && 
                 !mField.getFieldType().equalsIgnoreCase("LookupListPicker"));

        if (loadGlobal) {
            // mDataSource is still null on the one call from initialize, so this branch always
            // copies the field's list there.
            if (mDataSource == null) {
                // Just load supplied datasource for field.
                mDataSource = mField.getDataSource();
            }
        } else {
            setupDataSource(mField.getDataSource());
            fixValues();
        }
        // If the data source is still null, call the library for it
        if ((mField.getDataSource() == null || mField.getDataSource().size() == 0)) {
            LibraryUtils utility = new LibraryUtils(GlobalState.getInstance().context);
            mField.setDataSource(utility.getDataSources(mField.getListId()));
            mDataSource = mField.getDataSource();
        }
    }

    /**
     * Drops selected items that are not among the current options, keeping their order, and writes
     * the result to the field without notifying the listener. It runs only with a non-blank filter
     * value and two non-empty lists; for example, selection [A, C] over options [A, B] becomes
     * [A]. Matching uses DataSource.equals.
     */
    private void fixValues() {
        if (!Utilities.stringIsBlank(mFilterValue) && mValues != null && mValues.size() > 0 &&
                mDataSource != null && mDataSource.size() > 0) {
            ArrayList<DataSource> temp = new ArrayList<DataSource>();
            for (DataSource current : mValues) {
                for (DataSource src : mDataSource) {
                    if (current.equals(src)) {
                        temp.add(current);
                        break;
                    }
                }
            }
            mValues = temp;
            mField.setValue(mValues);
        }
    }

    @Override
    public void render(Field field, String filterValue) {

        if (field != null) {
            mField = field;
        }
        mFilterValue = filterValue;
        if (mField != null) {
            if (mField.getValue() != null) {
                mValues = (ArrayList<DataSource>)mField.getValue();
            } else {
                mValues = new ArrayList<DataSource>();
            }
            // Options are resolved again only when the field holds a value or is a plain
            // ListPicker; otherwise the list from initialize stays.
            if (mField.getValue() != null || mField.getFieldType().equalsIgnoreCase("ListPicker")) {
                setupDataSource(mField.getDataSource());
                fixValues();
            }
            // The first call comes from the constructor, right after initialize built the adapter
            // over the source before filtering, so it is rebuilt here over the current source.
            if (init) {
                init = false;
                if (mGridView != null) {
                    mAdapter = new ListPickerInlineAdapter(mContext, mDataSource, mValues, mField.getBgColor(),
                            mField.getFontColor(), mField.getAllowMultiSelect());
                    mGridView.setAdapter(mAdapter);
                }
            } else if (mGridView != null) {
                // Later calls build a fresh adapter over the current options and selection, with
                // setResetText(false) set before it is attached.
                mAdapter = new ListPickerInlineAdapter(mContext, mDataSource, mValues, mField.getBgColor(),
                        mField.getFontColor(), mField.getAllowMultiSelect());
                mGridView.invalidateViews();
                mAdapter.setResetText(false);
                mGridView.setAdapter(mAdapter);
            }
            String label = mField.getFieldName();
            // An empty name leaves the previous label text in place.
            if (label.length() > 0) {
                mName.setText(label);
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                // Colors must be strings Color.parseColor accepts, otherwise it throws
                // IllegalArgumentException.
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
            // Cell colors are refreshed only when something is selected, and only for cells
            // already on screen.
            if (mValues.size() > 0) {
                fixGridViewColors();
            }
            // Hiding is one-way: no render path sets the label visible again.
            if (mField.getLabelHidden()) {
                mName.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void render(Field field) {
        if (field != null) {
            mField = field;
        }
        if (mField != null) {
            if (mField.getValue() != null) {
                mValues = (ArrayList<DataSource>)mField.getValue();
            } else {
                mValues = new ArrayList<DataSource>();
            }
            if (mValues.size() != 0 || mField.getFieldType().equalsIgnoreCase("ListPicker")) {
                setupDataSource(mField.getDataSource());
                fixValues();
            }
            // The constructor's call to the two-argument render clears init, so once constructed
            // this method rebuilds the adapter.
            if (init) {
                init = false;
            } else if (mGridView != null) {
                mAdapter = new ListPickerInlineAdapter(mContext, mDataSource, mValues, mField.getBgColor(),
                        mField.getFontColor(), mField.getAllowMultiSelect());
                mGridView.invalidateViews();
                mAdapter.setResetText(false);
                mGridView.setAdapter(mAdapter);
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
            fixGridViewColors();
        }
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the selection on the field and reports it by field key, passing null instead of an
     * empty list.
     */
    private void pushValues() {
        mField.setValue(mValues);
        if (mValues.size() > 0) {
            mListener.onValueChanged(mField.getFieldKey(), mValues);
        } else {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    /**
     * Linear search with DataSource.equals, returning the first matching position, or -1 when the
     * value is absent or the list is empty.
     */
    private static int indexForListValue(ArrayList<DataSource> sourceList, DataSource value) {
        int index = 0;
        if (sourceList.size() > 0) {
            for (DataSource current : sourceList) {
                if (current.equals(value)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public void setFocus() {

    }

    @Override
    public void setEnabled(Boolean enabled) {
        // mGridView is null when there were no options, and only the grid, not the label, is
        // toggled.
        if (mGridView != null) {
            mGridView.setEnabled(enabled);
        }
    }

    @Override
    public void clearValue() {
    }

    /**
     * Ceiling division of item count by columns. For example, 7 items in 3 columns gives 7 / 3 =
     * 2, plus one for the remainder, so 3 rows. columns must be non-zero or the division throws
     * ArithmeticException.
     */
    private static int calcRows(ArrayList<DataSource> list, int columns) {
        int rows = list.size() / columns;
        // We have a remainder, add one additional row
        if (list.size() % columns != 0) {
            rows++;
        }
        return rows;
    }

    /**
     * Sets every cell's first child to the tallest height in its row and returns the sum of those
     * row heights. rows must be at least the item count divided by columns, rounded up, or the row
     * array overflows.
     */
    private static int determineCellHeight(ExtendedGridView grid, int columns, int rows) {
        int totalHeight = 0;

        // Iterate through the children and get the max height of each row
        if (grid != null && grid.getCount() > 0) {
            int counter = 0;
            int[] rowMaxHeight = new int[rows];
            for (int j=0; j < grid.getCount(); j++) {

                // Increment the row slot when we hit a new row
                if (j != 0 && j % columns == 0) {
                    counter++;
                    rowMaxHeight[counter] = 0;
                }

                LinearLayout container = (LinearLayout) grid.getChildAt(j);
                View child = container.getChildAt(0);
                if (rowMaxHeight[counter] < child.getHeight()) {
                    rowMaxHeight[counter] = child.getHeight();
                }
            }

            // Update the grid layout
            for (int j = 0; j < grid.getCount(); j++) {
                LinearLayout container = (LinearLayout) grid.getChildAt(j);
                View child = container.getChildAt(0);

                int row = j / columns;
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // Only the layout params are changed; the new height shows on the grid's next
                // layout pass.
                params.height = rowMaxHeight[row];
            }

            // Determine the overall max height and the sum of the row heights
            int maxHeight = 0;
            int height = 0;
            for (int current : rowMaxHeight) {
                if (maxHeight < current) {
                    maxHeight = current;
                }
                height = height + current;
            }

            totalHeight = height;
        }

        return totalHeight;
    }

    /**
     * Applies the field background and font colors, or the defaults, to each on-screen cell's
     * checkbox or radio button, skipping positions with no child view.
     */
    private void fixGridViewColors() {
        if (mGridView == null) { return; }
        for (int i=0; i < mGridView.getCount(); i++) {
            LinearLayout cell = (LinearLayout) mGridView.getChildAt(i);
            if (cell == null || cell.getChildAt(0) == null) { continue; }
            View child = cell.getChildAt(0);
            if (mField.getAllowMultiSelect()) {
                CheckBox chkBx = (CheckBox) child;
                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    chkBx.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                } else {
                    chkBx.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                }
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    chkBx.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    chkBx.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            } else {
                RadioButton radioBt = (RadioButton) child;
                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    radioBt.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                } else {
                    radioBt.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                }
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    radioBt.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    radioBt.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
