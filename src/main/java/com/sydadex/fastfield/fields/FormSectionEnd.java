/*
 * Builds a one-row bar holding an "End of" label and Add and Remove buttons. The buttons call
 * FormSection's static addRepeat and removeRepeat, so the end bar and the header share one copy
 * count, one size limit and one confirmation dialog. The bar is built once in the constructor and
 * is never redrawn, so later changes to the form's read-only flag or to the section's parent do
 * not change which buttons it shows.
 */
package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Closes a long copy of a repeatable section, so the user can add another copy or remove this one
 * without scrolling back to its header. The hosting activity must implement SectionListener.
 */
public class FormSectionEnd extends LinearLayout {

    private Context mContext;
    private Section mSection;

    public FormSectionEnd(Context context, Section section) {
        super(context);
        mContext = context;
        mSection = section;

        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) Utilities.convertDpToPixel(8);
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.navigation_bar));

        TextView name = new TextView(mContext);
        name.setText("End of " + mSection.getSectionHeader());
        name.setTextColor(Color.WHITE);
        // With zero width and weight 1, the label takes the row's spare width, which pushes the
        // buttons to the right end.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        boolean editable = !FormSection.isReadonlyForm();

        Button addButton = new Button(mContext);
        addButton.setText("Add");
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a copy, addRepeat works on its original, so this appends a new copy after
                // the last copy, not directly after this one.
                FormSection.addRepeat(mContext, mSection);
            }
        });
        // Unlike the header, which shows Add only on the original, this bar shows Add on copies
        // too.
        addButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        addView(addButton);

        // Only a copy can be removed.
        Button removeButton = new Button(mContext);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FormSection.removeRepeat(mContext, mSection);
            }
        });
        removeButton.setVisibility(editable && mSection.getParent() != null ? View.VISIBLE : View.GONE);
        addView(removeButton);
    }
}
