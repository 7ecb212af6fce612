package com.sydadex.fastfield.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * The header of a section: its title and description. A repeatable section's header has an Add
 * button that appends a copy of the section; each copy's header has a Remove button. The hosting
 * activity must implement SectionListener, which puts the copy's views in place.
 */
public class FormSection extends LinearLayout implements FieldRefreshListener {

    private Context mContext;
    private Section mSection;
    private TextView mHeader;
    private TextView mDescription;
    private Button mAddButton;
    private Button mRemoveButton;

    public FormSection(Context context, Section section) {
        super(context);
        mContext = context;
        mSection = section;

        initialize();
        render(null);
    }

    private void initialize() {
        setOrientation(VERTICAL);
        int padding = (int) Utilities.convertDpToPixel(8);
        setPadding(padding, padding, padding, padding);

        mHeader = new TextView(mContext);
        mHeader.setTextSize(18);
        mHeader.setTypeface(null, Typeface.BOLD);
        addView(mHeader);

        mDescription = new TextView(mContext);
        mDescription.setTextSize(14);
        addView(mDescription);

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.END);

        mAddButton = new Button(mContext);
        mAddButton.setText("Add");
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addRepeat(mContext, mSection);
            }
        });
        buttons.addView(mAddButton);

        mRemoveButton = new Button(mContext);
        mRemoveButton.setText("Remove");
        mRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRepeat(mContext, mSection);
            }
        });
        buttons.addView(mRemoveButton);

        addView(buttons);
    }

    /**
     * Redraws the header from the section. The field argument is not used: callers pass null, or
     * a field when a rule recolors it.
     */
    @Override
    public void render(Field field) {
        mHeader.setText(mSection.getSectionHeader());

        if (Utilities.stringIsBlank(mSection.getSectionDescription())) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(mSection.getSectionDescription());
            mDescription.setVisibility(View.VISIBLE);
        }

        // The original of a repeatable section adds copies; a copy (it has a parent) can be
        // removed. A read-only form shows neither.
        boolean editable = !isReadonlyForm();
        mAddButton.setVisibility(editable && mSection.isRepeatable() && mSection.getParent() == null ? View.VISIBLE : View.GONE);
        mRemoveButton.setVisibility(editable && mSection.getParent() != null ? View.VISIBLE : View.GONE);

        setBackgroundColor(ContextCompat.getColor(mContext, R.color.navigation_bar));
        mHeader.setTextColor(Color.WHITE);
        mDescription.setTextColor(Color.WHITE);
    }

    static boolean isReadonlyForm() {
        return GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly();
    }

    /**
     * Appends a copy of the repeatable section (of its original, when called for a copy) after the
     * last copy. The original's counter gives the copy's key suffix and is moved on until the
     * host reports the copy's field keys unused. With maxSections set, the original and its
     * copies may not exceed it.
     */
    static void addRepeat(Context context, Section section) {
        SectionListener listener = (SectionListener) context;
        Section original = section.getParent() != null ? section.getParent() : section;
        ArrayList<Section> copies = original.getRepeatingSections();
        int total = 1 + (copies == null ? 0 : copies.size());

        if (original.getMaxSections() > 0 && total >= original.getMaxSections()) {
            Boast.makeText(context, "No more than " + original.getMaxSections() + " \"" + original.getSectionHeader() + "\" sections can be added.", Toast.LENGTH_SHORT).show();
            return;
        }

        int tries = 0;
        do {
            original.incrementSectionCount();
            if (++tries > Section.TOO_MANY) {
                Utilities.logError("FormSection", "addRepeat() : no unused field keys for a copy of " + original.getSectionKey());
                return;
            }
        } while (!listener.namesUnique(original));

        String prevKey = (copies == null || copies.isEmpty()) ? original.getSectionKey() : copies.get(copies.size() - 1).getSectionKey();
        // A copy that directly follows the original is a parent copy.
        Section copy = Section.copySection(original, false, prevKey.equals(original.getSectionKey()));
        original.addChild(copy);

        Utilities.logInfo("FormSection", "addRepeat() : adding " + copy.getSectionKey() + " after " + prevKey);
        listener.addSection(prevKey, copy);
    }

    /**
     * Asks, then removes a copy of a repeatable section with its fields.
     */
    static void removeRepeat(final Context context, final Section section) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Remove Section");
        alert.setMessage("Remove \"" + section.getSectionHeader() + "\" and the values entered in it?");
        alert.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Section original = section.getParent();
                // The original drops the copy first, so the host redraws only the copies left.
                if (original != null && original.getRepeatingSections() != null) {
                    original.getRepeatingSections().remove(section);
                    if (original.getSubSectionKeys() != null) {
                        original.getSubSectionKeys().remove(section.getSectionKey());
                    }
                }

                Utilities.logInfo("FormSection", "removeRepeat() : removing " + section.getSectionKey());
                ((SectionListener) context).removeSection(section.getSectionKey(), section);
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }
}
