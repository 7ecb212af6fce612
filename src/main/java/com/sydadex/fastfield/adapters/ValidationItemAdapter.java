/*
 * Styles the rows of a validation error list according to the item's type. Page headings are large
 * bold black, section headings are bold in the navigation bar color, and field errors are indented
 * plain black text. ArrayAdapter inflates and recycles the rows around android.R.id.text1.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.ValidationItem;

import java.util.ArrayList;

public class ValidationItemAdapter extends ArrayAdapter<ValidationItem>{

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<ValidationItem> mData;

    public ValidationItemAdapter(Context context, int layoutResourceId, ArrayList<ValidationItem>data){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;

    }
    public View getView(int position, View convertView, ViewGroup parent){

        View row = super.getView(position, convertView, parent);

        TextView textView = row.findViewById(android.R.id.text1);

        ValidationItem vi = mData.get(position);

        textView.setSingleLine(false);

        // "page" and "section" are compared ignoring case, but "field" must match exactly. Any
        // other type keeps super's text and whatever styling a recycled row already has.
        if (vi.type.equalsIgnoreCase("page")) {

            textView.setText(vi.validationErrorText);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLACK);

        } else if (vi.type.equalsIgnoreCase("section")){

            textView.setText(vi.validationErrorText);
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(this.mContext,R.color.navigation_bar));

        } else if (vi.type.equals("field")){

            // The three-space indent sets field errors under their heading. Style 0 is
            // Typeface.NORMAL, which clears the bold from a recycled heading row.
            textView.setText("   " + vi.validationErrorText);
            textView.setTextSize(14);
            textView.setTypeface(null, 0);
            textView.setTextColor(Color.BLACK);

        }
        return row;
    }
}
