package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the workflow recipients ("Full Name - email") to forward a form to. The picked row is
 * highlighted; ArrayAdapter's own filter narrows the list as the user searches.
 */
public class WorkflowAdapter extends ArrayAdapter<String> {

    // -1 while no row is picked.
    private int mSelectedPosition = -1;

    public WorkflowAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
    }

    /**
     * The position counts rows of the list as currently filtered. Call notifyDataSetChanged to
     * redraw.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // Rows are recycled, so every row sets its background.
        if (position == mSelectedPosition) {
            row.setBackgroundColor(Color.LTGRAY);
        } else {
            row.setBackgroundColor(Color.WHITE);
        }
        return row;
    }
}
