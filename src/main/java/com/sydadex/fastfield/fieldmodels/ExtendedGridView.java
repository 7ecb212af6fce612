package com.sydadex.fastfield.fieldmodels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView for use inside a ScrollView. It measures itself with all rows laid out, so it takes
 * the height of its content instead of scrolling on its own, and every cell exists as a child
 * after layout.
 */
public class ExtendedGridView extends GridView {

    public ExtendedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, as an upper bound: the grid then reports the
        // full height of its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
