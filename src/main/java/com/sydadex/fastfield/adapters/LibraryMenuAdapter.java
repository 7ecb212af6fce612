/*
 * Builds each row of a side menu list from a LibraryMenuItem, filling in its label, count and
 * icon. The icon, and whether the count shows, depend on the item's id. Fixed ids map straight to
 * drawables. Ids at or above Constants.CUSTOM_MENU look up a CustomMenu in GlobalState and get a
 * form or URL icon based on its type. In two-pane mode the row whose id equals GlobalState's
 * menuSelectedPosition is drawn white with tinted text, and every other row is drawn light gray
 * with black text. GlobalState's two-pane flag, selection and custom menus must be set before the
 * list draws.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryMenuAdapter  extends ArrayAdapter<LibraryMenuItem> {

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<LibraryMenuItem> mData;

    public LibraryMenuAdapter(Context context, int layoutResourceId, ArrayList<LibraryMenuItem>data){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;

    }
    /**
     * A new row is inflated on every call and convertView is not used, so each row starts from the
     * layout's default colors, icon and count visibility. The RowHolder stored as the tag only
     * groups the three child views for this call; nothing here reads it back.
     */
    public View getView(int position, View convertView, ViewGroup parent){

        View row = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

        RowHolder holder = new RowHolder();
        holder.sectionIcon = row.findViewById(R.id.sectionIcon);
        holder.sectionText = row.findViewById(R.id.sectionText);
        holder.sectionCount = row.findViewById(R.id.sectionCount);

        row.setTag(holder);
        // In two-pane mode this item must be non-null, because the block below compares its id
        // before the null check further down.
        LibraryMenuItem lmi = mData.get(position);

        // if two-pane, change background color if selected
        if(GlobalState.getInstance().isTwoPane) {
            // Selection is matched on the item's id, not on the list position, so
            // menuSelectedPosition has to hold a menu id such as Constants.MENU_INBOX.
            if (lmi.id == GlobalState.getInstance().menuSelectedPosition) {
                row.setBackgroundColor(Color.WHITE);
                holder.sectionText.setTextColor(ContextCompat.getColor(mContext,R.color.menu_tint));
                holder.sectionCount.setTextColor(ContextCompat.getColor(mContext,R.color.menu_tint));
            } else {
                // Outside two-pane mode neither branch runs, so the row keeps the layout's own
                // background and text colors.
                row.setBackgroundColor(Color.LTGRAY);
                holder.sectionText.setTextColor(Color.BLACK);
                holder.sectionCount.setTextColor(Color.BLACK);
            }
        }

        if (lmi != null) {

            holder.sectionText.setText(lmi.content);

            // The count is shown as a decimal string, for example 3 becomes "3". Several cases
            // below hide it with INVISIBLE rather than GONE, so the count's space stays in the
            // row.
            holder.sectionCount.setText(String.valueOf(lmi.count));
            holder.sectionIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.menu_tint));

            // The switch needs every Constants menu id to be a compile-time constant. Each case
            // sets the icon, and some also hide the count.
            switch (lmi.id) {
                case Constants.MENU_INBOX:
                    // Dispatch
                    holder.sectionIcon.setImageResource(R.drawable.menu_dispatch);
                    break;
                case Constants.MENU_LIBRARIES:
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    break;
                // This entry reuses the library icon, but unlike MENU_LIBRARIES it hides its
                // count.
                case Constants.MENU_ALL_FORMS:
                    holder.sectionIcon.setImageResource(R.drawable.menu_library);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.MENU_IN_PROGRESS:
                    // In Progress
                    holder.sectionIcon.setImageResource(R.drawable.menu_inprogress);
                    break;
                case Constants.MENU_SYNC:
                    // Sync
                    holder.sectionIcon.setImageResource(R.drawable.menu_sync);
                    break;
                case Constants.MENU_SUBMITTED:
                    // Archived
                    holder.sectionIcon.setImageResource(R.drawable.menu_archived);
                    break;
                case Constants.MENU_KIOSK:
                    // Kiosk
                    holder.sectionIcon.setImageResource(R.drawable.menu_kiosk);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.MENU_SETTINGS:
                    // About
                    holder.sectionIcon.setImageResource(R.drawable.menu_about);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.MENU_LOGOUT:
                    // Logout
                    holder.sectionIcon.setImageResource(R.drawable.menu_logout);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                case Constants.SWITCH_ACCOUNTS:
                    // Supervisor
                    holder.sectionIcon.setImageResource(R.drawable.menu_supervisor_account);
                    holder.sectionCount.setVisibility(View.INVISIBLE);
                    break;
                // An id that matches no case and is below CUSTOM_MENU keeps the layout's default
                // icon and a visible count. The same happens when no CustomMenu is found, or when
                // its type is neither "form" nor "url", compared ignoring case.
                default:

                    // custom menu that opens a form or URL
                    if (lmi.id >= Constants.CUSTOM_MENU) {
                        CustomMenu customMenu = GlobalState.getCustomMenu(lmi.id);
                        if (customMenu != null) {
                            if (customMenu.getMenuType().equalsIgnoreCase("form")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_form);
                                holder.sectionCount.setVisibility(View.INVISIBLE);
                            } else if (customMenu.getMenuType().equalsIgnoreCase("url")) {
                                holder.sectionIcon.setImageResource(R.drawable.menu_url);
                                holder.sectionCount.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
            }
        } else {
            // For a null item the row still comes back, showing only the layout defaults.
            Utilities.logInfo("LibraryMenuAdapter:getView", "Nothing returned from the mData at position");
        }

        return row;
    }

    /**
     * Holds the row's icon, label and count views after one lookup.
     */
    private class RowHolder {
        ImageView sectionIcon;
        TextView sectionText;
        TextView sectionCount;
    }
}
