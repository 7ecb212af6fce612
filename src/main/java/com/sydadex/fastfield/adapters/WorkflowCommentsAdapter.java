package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Lists the comments left at each workflow stage of a form: the stage, who left the comment and
 * when, then the comment itself.
 */
public class WorkflowCommentsAdapter extends ArrayAdapter<Stage> {

    private ArrayList<Stage> mData;

    public WorkflowCommentsAdapter(Context context, int layoutResourceId, ArrayList<Stage> data) {
        super(context, layoutResourceId, data);
        mData = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter needs the row layout's root to be a TextView. Its toString() text is
        // replaced below.
        View row = super.getView(position, convertView, parent);

        TextView textView = (TextView) row;

        Stage stage = mData.get(position);

        // Values are escaped, since the row text is read as HTML.
        String who = Utilities.stringIsBlank(stage.getFullName()) ? stage.getUserName() : stage.getFullName();
        StringBuilder text = new StringBuilder();
        text.append("<b>").append(TextUtils.htmlEncode(String.valueOf(stage.getName()))).append("</b>");
        if (!Utilities.stringIsBlank(who)) {
            text.append("<br>").append(TextUtils.htmlEncode(who));
        }
        if (!Utilities.stringIsBlank(stage.getCreationTimeStamp())) {
            text.append("<br><small>").append(TextUtils.htmlEncode(stage.getCreationTimeStamp())).append("</small>");
        }
        text.append("<br>").append(Utilities.stringIsBlank(stage.getComment()) ? "<i>No comment</i>" : TextUtils.htmlEncode(stage.getComment()).replace("\n", "<br>"));

        textView.setSingleLine(false);
        textView.setText(Html.fromHtml(text.toString()));
        return row;
    }
}
