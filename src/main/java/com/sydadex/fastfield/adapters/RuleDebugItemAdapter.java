/*
 * Styles each row of a rule debugging list according to the item's type string. Variables and form
 * rules are large bold black text on white. Blocks are bold white on orange. Functions and actions
 * are green when they succeeded and blue otherwise, with an indent or a prefix. Conditions are
 * green or red. ArrayAdapter inflates and recycles the rows, and the layout is expected to provide
 * android.R.id.text1.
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

import com.sydadex.fastfield.data.RuleDebugItem;

import java.util.ArrayList;

public class RuleDebugItemAdapter  extends ArrayAdapter<RuleDebugItem> {

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<RuleDebugItem> mData;

    public RuleDebugItemAdapter(Context context, int layoutResourceId, ArrayList<RuleDebugItem>data){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;

    }
    public View getView(int position, View convertView, ViewGroup parent){

        // super.getView inflates or reuses the row and fills text1 from the item's toString. The
        // branches below overwrite that text for the known types.
        View row = super.getView(position, convertView, parent);

        TextView textView = row.findViewById(android.R.id.text1);

        RuleDebugItem rdi = mData.get(position);

        // Lets long debug text wrap onto several lines.
        textView.setSingleLine(false);

        // Types are compared ignoring case, except "Condition", which must match exactly. An
        // unknown type keeps super's text and whatever styling a recycled row already carries.
        if (rdi.type.equalsIgnoreCase("Variable")) {

            textView.setText(rdi.ruleDebugText);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.white));
            textView.setTextColor(Color.BLACK);

        } else if (rdi.type.equalsIgnoreCase("FormRule")){

            textView.setText(rdi.ruleDebugText);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            row.setBackgroundColor(Color.WHITE);

            textView.setTextColor(Color.BLACK);

        } else if (rdi.type.equalsIgnoreCase("Block")){

            textView.setText(rdi.ruleDebugText);
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.BOLD);
            row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.holo_orange_light));
            textView.setTextColor(Color.WHITE);
        } else if (rdi.type.equalsIgnoreCase("Function")){

            textView.setTextSize(16);

            // A successful function is indented five spaces; otherwise it gets the "Init " prefix.
            // Actions below use a ten-space indent or "Pre-", so a failed action "SetValue" shows
            // "Pre-SetValue".
            if (rdi.success){
                row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.holo_green_light));
                textView.setText("     " + rdi.ruleDebugText);
            } else {

                row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.holo_blue_bright));
                textView.setText("Init " + rdi.ruleDebugText);
            }
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(this.mContext,android.R.color.white));

        } else if (rdi.type.equalsIgnoreCase("Action")){

            textView.setTextSize(16);

            if (rdi.success){
                row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.holo_green_light));
                textView.setText("          " + rdi.ruleDebugText);
            } else {

                row.setBackgroundColor(ContextCompat.getColor(this.mContext,android.R.color.holo_blue_bright));
                textView.setText("Pre-" + rdi.ruleDebugText);
            }
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(this.mContext,android.R.color.white));
         } else if (rdi.type.equals("Condition")) {

            textView.setText("     " + rdi.ruleDebugText);
            textView.setTextSize(16);
            // Style 0 is Typeface.NORMAL, which clears the bold that a recycled header row may
            // still have.
            textView.setTypeface(null, 0);

            if (rdi.success) {
                row.setBackgroundColor(ContextCompat.getColor(this.mContext, android.R.color.holo_green_light));
            } else {
                row.setBackgroundColor(ContextCompat.getColor(this.mContext, android.R.color.holo_red_light));
            }
            textView.setTextColor(ContextCompat.getColor(this.mContext,android.R.color.white));
        }
        return row;
    }
}
