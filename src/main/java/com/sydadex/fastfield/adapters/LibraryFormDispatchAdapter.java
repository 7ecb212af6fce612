/*
 * Lists FormDispatch items, each row showing a tinted placeholder icon, the form name with its
 * version, and the dispatch message when there is one. Rows are built once and reused through a
 * RowHolder kept in the view tag.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Adapter that displays a list of library dispatches
 */
public class LibraryFormDispatchAdapter extends ArrayAdapter<FormDispatch>{

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * The same list is given to ArrayAdapter, so getView reads the list whose size the base
     * adapter reports.
     */
    private ArrayList<FormDispatch> mData;

    public LibraryFormDispatchAdapter(Context context, int layoutResourceId, ArrayList<FormDispatch> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
    }

    /**
     * Creates the view for each row in the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new RowHolder();
            holder.formIcon = convertView.findViewById(R.id.formIcon);
            holder.formName = convertView.findViewById(R.id.formName);
            holder.dispatchMessage = convertView.findViewById(R.id.dispatchMessage);

            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder)convertView.getTag();
        }

        // Clears any tint left by the row's earlier use; a null item then keeps the old image
        // untinted.
        holder.formIcon.setColorFilter(null);
        final FormDispatch item = mData.get(position);
        if (item != null) {

            holder.formIcon.setImageResource(R.drawable.form_status);
            holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
            // A form named "Inspection" at version 3 reads "Inspection (v.3)".
            holder.formName.setText(item.getFormName() + " (v." + item.getVersion() + ")");
            // Visibility is set on both branches because a recycled row may have hidden or shown
            // the message for another item.
            if (Utilities.stringIsBlank(item.getDispatchMessage())) {

                holder.dispatchMessage.setVisibility(View.GONE);
            }
            else {

                holder.dispatchMessage.setVisibility(View.VISIBLE);
                holder.dispatchMessage.setText(item.getDispatchMessage());
            }
        }
        else {

            // For a null item the row keeps the text from its previous use.
            Utilities.logInfo("LibraryFormDispatchAdapter:getView", "Nothing returned from the mData at position");
        }

        return convertView;
    }

    private class RowHolder {

        ImageView formIcon;
        TextView formName;
        TextView dispatchMessage;
    }

}
