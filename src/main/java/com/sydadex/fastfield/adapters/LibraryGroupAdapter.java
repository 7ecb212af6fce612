/*
 * Drives a two-level list in which each LibraryGroup is a header and its FormSimple forms are the
 * child rows. Child rows show the form's thumbnail from the download cache when it is there, or
 * else a tinted placeholder while a ThumbnailDownloadTask is started; they also show the name and
 * the update time with the version. Headers show the library name, with " Library" added when it
 * is not already present. The group list is held by reference and can be swapped with
 * setLibraryGroupList; that setter does not refresh the view, so the caller has to notify
 * afterwards.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Expandable list adapter that supports a tiered library approach.
 */
public class LibraryGroupAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	/**
	 * Children are read through get(childPosition) on each group, and they are counted through
	 * getForms().
	 */
	private ArrayList<LibraryGroup> mListDataHeader; // library groups

	public LibraryGroupAdapter(Context context, ArrayList<LibraryGroup> listDataHeader) {
		this.mContext = context;
		this.mListDataHeader = listDataHeader;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return this.mListDataHeader.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are plain positions; hasStableIds reports false to match.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		RowHolder holder = null;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.row_library_form, parent, false);

			holder = new RowHolder();
			holder.formIcon = convertView.findViewById(R.id.formIcon);
			holder.formName = convertView.findViewById(R.id.formName);
			holder.formLastUpdated = convertView.findViewById(R.id.formLastUpdated);

			convertView.setTag(holder);
		}
		else {
			holder = (RowHolder)convertView.getTag();
		}

		// Clears any tint left from the row's earlier use before the icon for this child is
		// chosen.
		holder.formIcon.setColorFilter(null);
		// A null child returns the row unchanged, so it keeps what it showed for its previous
		// child.
		if (mListDataHeader.get(groupPosition).get(childPosition) != null) {

			FormSimple item = mListDataHeader.get(groupPosition).get(childPosition);
			if (item != null) {
				// Names the thumbnail this row shows, so a download that ends after the row was
				// recycled for another item leaves the row alone.
				holder.formIcon.setTag(item.getFormThumbnail());
				// A blank thumbnail name goes to the tinted placeholder below.
				if (!Utilities.stringIsBlank(item.getFormThumbnail())) { // Do we have a thumbnail to display?

					// Check cache first
					Bitmap objBmp = Utilities.loadImageByPath(Utilities.downloadCacheStorageDirectory(), item.getFormThumbnail(), true);

					// On a cache hit the bitmap is shown untinted, since the filter was cleared
					// above.
					if (objBmp != null) { // got it

						// Display image
						holder.formIcon.setImageBitmap(objBmp);
					}
					else { // Pull thumbnail down from Amazon

						// The placeholder shows until the download ends
						holder.formIcon.setImageResource(R.drawable.form_status);
						// The placeholder is tinted the bullet colour, the same as for a form with
						// no thumbnail.
						holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));

						// Pull thumbnail using AsyncTask
						try {
							// The download runs in the background, then the cache is read again.
							// Absent thumbnails are downloaded again on every bind.
							new ThumbnailDownloadTask(holder.formIcon, item.getFormThumbnail()).execute(item.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
						}
						catch (Exception exception) {

							// If the task cannot be started, the error is logged and the row keeps
							// the placeholder.
							Utilities.logError("LibraryFormAdapter:getView", "AmazonDownloadFileTask failed" + exception.getMessage());
						}
					}
				}
				else { // No thumbnail

					holder.formIcon.setImageResource(R.drawable.form_status);
					holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
				}

				holder.formName.setText((item.getFormName()));
				// An update time of "Today" with version 4 shows as "Today (v.4)".
				holder.formLastUpdated.setText(item.getUpdatedAt() + " (v." + item.getVersion() + ")");
			}
			else {

				Utilities.logInfo("LibraryFormAdapter:getView", "Nothing returned from the mData at position");
			}
		}

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// A null group or a null form list counts as zero children rather than throwing.
		return (mListDataHeader.get(groupPosition) != null && mListDataHeader.get(groupPosition).getForms() != null) ?
				(mListDataHeader.get(groupPosition).getForms()).size() : 0;
	}

	public Object getGroup(int groupPosition) {
		return mListDataHeader.get(groupPosition);
	}

	public int getGroupCount() {
		return mListDataHeader.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = ((LibraryGroup)getGroup(groupPosition)).getLibraryName();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The header layout is inflated only on first use, but the label is looked up and set
			// on every bind.
			convertView = inflater.inflate(R.layout.row_library_group,
					parent, false);
		}

		// Set appropriate heading
		TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		// The check is case-sensitive: "Safety" becomes "Safety Library", "Shared Libraries" and
		// "Main library" stay as they are, and "LIBRARY" becomes "LIBRARY Library".
		if(headerTitle.endsWith("Library") || headerTitle.endsWith("Libraries") || headerTitle.endsWith("library")) {
			lblListHeader.setText(headerTitle);
		}
		else {
			lblListHeader.setText(headerTitle + " Library");
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}

	private class RowHolder {
		ImageView formIcon;
		TextView formName;
		TextView formLastUpdated;
	}

	public ArrayList<LibraryGroup> getLibraryGroupList() {

		// Returns the live list itself, so changes made by the caller affect this adapter.
		return mListDataHeader;
	}
	
	public void setLibraryGroupList(ArrayList<LibraryGroup> listDataHeader) {
		// Only swaps the reference; notifyDataSetChanged is not called here.
		this.mListDataHeader = listDataHeader;
	}
}
