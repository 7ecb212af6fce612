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
import com.sydadex.fastfield.data.FormIndexItem;

import java.util.ArrayList;

/**
 * Lists the form index: each page in bold, followed by its sections indented under it.
 */
public class FormIndexItemAdapter extends ArrayAdapter<FormIndexItem> {

    private Context mContext;
    private ArrayList<FormIndexItem> mData;

    public FormIndexItemAdapter(Context context, int layoutResourceId, ArrayList<FormIndexItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mData = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter needs the layout's root to be a TextView (android.R.id.text1 in the
        // framework item layouts). Its toString() text is replaced below.
        View row = super.getView(position, convertView, parent);

        TextView textView = row.findViewById(android.R.id.text1);

        FormIndexItem item = mData.get(position);

        textView.setSingleLine(false);

        if (item.type.equalsIgnoreCase("page")) {

            textView.setText(item.fieldName);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLACK);

        } else {

            // Three leading spaces indent sections under their page.
            textView.setText("   " + item.fieldName);
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.navigation_bar));
        }
        return row;
    }
}
