/*
 * Lists the entries of a repeating subform, each row showing a tinted icon and a summary. The
 * summary starts as a click prompt. When the field's subform has a display mask, the summary
 * becomes that mask with each $name$ token replaced by the value of the field with that name in
 * the entry. Date pickers are formatted through DatePicker.getDateOrTime, and list values
 * contribute their first element. mField supplies the mask and mData the entries.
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
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubFormMultiAdapter extends ArrayAdapter<SubForm> {

    private Context mContext;
    private int mLayoutResourceId;
    private Field mField;
    private ArrayList<SubForm> mData;

    public SubFormMultiAdapter(Context context, int layoutResourceId, ArrayList<SubForm>data, Field field){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
        mField = field;
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list instead of throwing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With no data, the incoming convertView is returned unchanged, and it may be null.
        if (mData != null && mData.size() > 0) {

            RowHolder holder = null;
            if (convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

                holder = new RowHolder();
                holder.subFormIcon = convertView.findViewById(R.id.subFormIcon);
                holder.subFormText = convertView.findViewById(R.id.subFormText);

                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            holder.subFormIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            // Set on every bind so a recycled row drops its previous summary. It stays as the
            // prompt when there is no mask or no token resolves.
            holder.subFormText.setText("(click to edit or view)");

            // use display mask
            SubForm subForm = mData.get(position);

            if (subForm != null) {

                if (mField.getSubForm().getDisplayMask() != null &&
                        !mField.getSubForm().getDisplayMask().isEmpty()) {

                    try {
                        // replace each $field$ token in the mask with that field's value

                        String mask = mField.getSubForm().getDisplayMask();
                        String result = mask;

                        ArrayList<String> matchList = new ArrayList<String>();
                        // Matches "$", then the fewest word characters, then "$". The mask "$Name$
                        // - $Date$" yields Name and Date. "$$" yields an empty name, which is
                        // skipped. A match consumes both dollar signs, so "$a$b$" yields only "a".
                        Pattern regex = Pattern.compile("\\$(\\w*?)\\$");
                        Matcher regexMatcher = regex.matcher(mask);
                        while (regexMatcher.find()) {
                            String f = regexMatcher.group();
                            f = f.replace("$","");
                            if (f.length() > 0) {
                                matchList.add(f);
                            }
                        }

                        boolean foundMatch = false;
                        for (String name : matchList) {

                            // A token with no field of that name is skipped here and removed by
                            // the cleanup below.
                            Field field= subForm.getField(name);
                            if (field == null) {
                                continue;
                            }

                            Object value = field.getValue();
                            if (field.getFieldType().equalsIgnoreCase("DatePicker")) {
                                value = DatePicker.getDateOrTime(field);
                            }


                            if (value!= null) {

                                ArrayList<Object> results = null;

                                // An empty list is skipped. A DataSource list is converted through
                                // DataSource.getValuesAsList, and a String list is used as it is.
                                if (value instanceof ArrayList) {
                                    if (((ArrayList) value).size() <= 0) {
                                        continue;
                                    }
                                    if (((ArrayList) value).get(0) instanceof DataSource) {
                                        results = new ArrayList<>(DataSource.getValuesAsList((ArrayList<DataSource>) value));
                                    } else if (((ArrayList) value).get(0) instanceof String){
                                        results = (ArrayList<Object>)value;
                                    }
                                    // Only the first element is substituted, so the values ["Red",
                                    // "Blue"] put "Red" in place of the token.
                                    result = result.replace("$" + name + "$", (CharSequence) results.get(0));

                                } else {
                                    // Other values go through String.valueOf, so the Integer 5
                                    // becomes "5".
                                    result = result.replace("$" + name + "$", String.valueOf(value));
                                }

                                foundMatch = true;
                            }
                        }
                        // remove other missed masks
                        if (foundMatch){
                            for (String name : matchList) {
                                result = result.replace("$" + name + "$", "");
                            }

                            holder.subFormText.setText(result);
                        }

                    } catch (Exception ex) {
                        // Any exception during substitution is logged and the row keeps the prompt
                        // text.
                        Utilities.logException(ex);
                    }

                }
            }


        }

        return convertView;
    }

    private class RowHolder {
        ImageView subFormIcon;
        TextView subFormText;
    }
}
