/*
 * Supplies the cells of an inline list picker, one per DataSource. Single-select cells are radio
 * buttons and multi-select cells are checkboxes. A cell is checked when its DataSource appears in
 * the values list, compared with equals. While resetText is true, every cell shows the same text:
 * the longest name among the data sources. After setResetText(false) each cell shows its own name.
 * Background and text colors come from the given color strings, or from the Utilities defaults
 * when a string is blank, and are applied only when a cell is first inflated.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class ListPickerInlineAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<DataSource> dataSources;
    /**
     * Computed once in the constructor, so it does not follow later changes to dataSources.
     */
    private String largestTxt;
    private String bgColor;
    private String fontColor;
    private final ArrayList<DataSource> values;
    /**
     * The constructor always overwrites this from a Boolean parameter. Passing null there throws a
     * NullPointerException when the value is unboxed.
     */
    private boolean multiSelect = true;
    private boolean resetText =true;


    public ListPickerInlineAdapter(Context context, ArrayList<DataSource> dataSources,
                                   ArrayList<DataSource> values, String bgColor, String fontColor,Boolean multiSelect) {
        this.context = context;
        this.dataSources = dataSources;
        this.values = values;
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.multiSelect = multiSelect;

        this.largestTxt = largestField(dataSources);

    }

    /**
     * Takes effect the next time getView binds each cell, whether the cell is new or recycled.
     */
    public void setResetText(boolean value){
        this.resetText = value;
    }

    @Override
    public int getCount() {
        return dataSources.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position. Callers get data only
     * through getCount and getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This empty View is what comes back for a position at or past the end of dataSources.
        View gridView = new View(context);


        if(position >= dataSources.size()){
            gridView = new View(context);
        } else {
            if (convertView == null) {
                if (!multiSelect) {
                    // The radio row is inflated with a null parent, so the layout_ attributes on
                    // its root are not resolved against the grid. The checkbox row below passes
                    // the parent with attachToRoot false, so its layout_ attributes are resolved.
                    gridView = inflater.inflate(R.layout.row_listpicker_inline, null);
                    RadioButton radioBtn = gridView.findViewById(R.id.radioListpicker);
                    if (resetText){
                        radioBtn.setText(largestTxt);
                    } else {
                        radioBtn.setText(dataSources.get(position).getName());
                    }
                    radioBtn.setChecked(inList(values, dataSources.get(position)));
                    // set colors
                    if(!Utilities.stringIsBlank(this.bgColor)) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // read. A value such as "#FF0000" is accepted, but a non-blank malformed
                        // value fails here.
                        radioBtn.setBackgroundColor(Color.parseColor(this.bgColor));
                    } else {
                        radioBtn.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                    }
                    if(!Utilities.stringIsBlank(this.fontColor)) {
                        radioBtn.setTextColor(Color.parseColor(this.fontColor));
                    } else {
                        radioBtn.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                    }
                } else {
                    gridView = inflater.inflate(R.layout.row_checkbox_listpicker_inline, parent, false);
                    CheckBox checkbox = gridView.findViewById(R.id.checkboxListpicker);

                    if (resetText){
                        checkbox.setText(largestTxt);
                    } else {
                        checkbox.setText(dataSources.get(position).getName());
                    }
                    checkbox.setChecked(inList(values, dataSources.get(position)));
                    // set colors
                    if(!Utilities.stringIsBlank(this.bgColor)) {
                        checkbox.setBackgroundColor(Color.parseColor(this.bgColor));
                    } else {
                        checkbox.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                    }
                    if(!Utilities.stringIsBlank(this.fontColor)) {
                        checkbox.setTextColor(Color.parseColor(this.fontColor));
                    } else {
                        checkbox.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                    }
                }
            } else {
                // A recycled view gets its text and checked state set again; its colors are not
                // set again.
                gridView = convertView;
                // The view id is picked from the current multiSelect flag. If the recycled view
                // came from the other layout, findViewById returns null and the view is returned
                // as it was.
                CompoundButton btn = gridView.findViewById(
                        multiSelect ? R.id.checkboxListpicker : R.id.radioListpicker);
                if (btn != null) {
                    btn.setText(resetText ? largestTxt : dataSources.get(position).getName());
                    btn.setChecked(inList(values, dataSources.get(position)));
                }
            }
        }

        return gridView;
    }

    /**
     * Linear scan using DataSource.equals. A null or empty list always gives false.
     */
    public static boolean inList(ArrayList<DataSource> list, DataSource target){

        if(list!=null && list.size()> 0) {
            for (DataSource ds : list) {

               if(ds.equals(target)) {

                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Keeps the first name of the greatest length, because a tie does not replace it. For example,
     * names "ab", "xyz" and "abc" give "xyz". A null or empty list gives "", and a null name
     * throws NullPointerException.
     */
    private static String largestField(ArrayList<DataSource> dsList){
        String result="";
        if(dsList!=null && dsList.size()>0) {
            for (DataSource ds : dsList) {
                if(result.length() < ds.getName().length()){
                    result = ds.getName();
                }
            }
        }
        return result;
    }
}
