package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Rows for form instances. The report button, the icon tint and the name/mask split depend on
 * GlobalState.menuSelectedPosition.
 */
public class LibraryFormInstanceAdapter extends ArrayAdapter<FormSimple> {

	private Context mContext;
	private int mLayoutResourceId;
	private ArrayList<FormSimple> mData;

	public LibraryFormInstanceAdapter(Context context, int layoutResourceId, ArrayList<FormSimple> data) {
		super(context,layoutResourceId,data);

		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;

		// See if a data or media post override url has been set
		boolean online = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(mContext)) || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(mContext));
		
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new RowHolder();
			holder.formIcon = convertView.findViewById(R.id.formIcon);
			holder.formName = convertView.findViewById(R.id.formName);
			holder.formMask = convertView.findViewById(R.id.formMask);
			holder.formLastUpdated = convertView.findViewById(R.id.formLastUpdated);
			holder.formReport = convertView.findViewById(R.id.formReport);

			// Hide the report button for these menu positions, offline work, or an override url
			if(GlobalState.getInstance().menuSelectedPosition == Constants.MENU_IN_PROGRESS || 
			   GlobalState.getInstance().menuSelectedPosition == Constants.MENU_SYNC || 
			   GlobalState.getInstance().workOffline || 
			   online) {

				// The online value computed above is only used here. The button is hidden only
				// when a row is first inflated; recycled rows keep the state they were created
				// with.
				convertView.findViewById(R.id.formReport).setEnabled(false);
				convertView.findViewById(R.id.formReport).setVisibility(View.INVISIBLE);
			}

			convertView.setTag(holder);
		}
		else {
			holder = (RowHolder)convertView.getTag();
		}

		holder.formIcon.setColorFilter(null);
		// Decides whether the placeholder is drawn after the lookup. It stays false while the
		// thumbnail downloads, so the placeholder shows until the download ends.
		boolean hasFormThumbnail = false;
		FormSimple item = mData.get(position);
		if (item != null) {
			
			String formNameFull = item.getFormName();
			// "Form~Mask" shows "Form" as the name and "Mask" as the mask. Only the first two
			// pieces are used, so "A~B~C" drops "C". Empty pieces are kept, so "Form~" shows an
			// empty mask.
			if(formNameFull.contains("~")){
				String[] parts = formNameFull.split("~", -1);
				String formPart = parts[0];
				String maskPart = parts[1];
				holder.formName.setText(formPart);
				holder.formMask.setVisibility(View.VISIBLE);
				holder.formMask.setText(maskPart);
			}else{
				holder.formMask.setVisibility(View.GONE);
				holder.formName.setText(formNameFull);
			}
			
			// A preview at version 4 ends with " (v.4) - PREVIEW".
			holder.formLastUpdated.setText(item.getUpdatedAt() + " (v." + item.getVersion() + ")" + (item.isPreview() ? " - PREVIEW" : ""));
			// The tag carries the instance id for the report button. It is not set for position 3,
			// where the button is hidden.
			if(GlobalState.getInstance().menuSelectedPosition != Constants.MENU_IN_PROGRESS) {
				holder.formReport.setImageResource(R.drawable.form_report);
				holder.formReport.setTag(item.getInstanceId());
			}

			// Names the thumbnail this row shows, so a download that ends after the row was
			// recycled for another item leaves the row alone.
			holder.formIcon.setTag(item.getFormThumbnail());
			if(!Utilities.stringIsBlank(item.getFormThumbnail())) { // Do we have a icon to display?

				// Check cache first
				Bitmap objBmp = Utilities.loadImageByPath(Utilities.downloadCacheStorageDirectory(), item.getFormThumbnail(), true);
				if (objBmp != null) { // got it
					holder.formIcon.setImageBitmap(objBmp);
					hasFormThumbnail = true;
	
				}
				else { // Pull thumbnail down from Amazon
										
						// Pull thumbnail using AsyncTask
						try {
							// The download runs in the background, then the cache is read again.
							// No missing-name record is kept here, so each bind of an absent
							// thumbnail downloads again.
							new ThumbnailDownloadTask(holder.formIcon, item.getFormThumbnail()).execute(item.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
						}
						catch (Exception exception) {
		
							Utilities.logError("LibraryFormAdapter:getView", "AmazonDownloadFileTask failed" + exception.getMessage());
						}
				}
				
				// no icon returned, render default image
				if(!hasFormThumbnail){
					
					holder.formIcon.setImageResource(R.drawable.form_status);
					
					// Only positions 3, 4 and 5 tint the placeholder, all with the same color.
					// Other positions leave it untinted, since the filter was cleared above.
					switch(GlobalState.getInstance().menuSelectedPosition) {
						case Constants.MENU_IN_PROGRESS:
							holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
							break;
		
						case Constants.MENU_SYNC:
							holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
							break;
		
						case Constants.MENU_SUBMITTED:
							holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
							break;
					}					
				}
			}
			else { // No icon specified default to built-in

				// Draw a bullet for forms without an icon
				holder.formIcon.setImageResource(R.drawable.form_status);

				switch(GlobalState.getInstance().menuSelectedPosition) {
					case Constants.MENU_IN_PROGRESS:
						holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
						break;
	
					case Constants.MENU_SYNC:
						holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
						break;
	
					case Constants.MENU_SUBMITTED:
						holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
						break;
				}
			}
		}
		else {
			Utilities.logInfo("LibraryFormInstanceAdapter:getView", "Nothing returned from the mData at position");
		}

		return convertView;
	}

	private class RowHolder {
		ImageView formIcon;
		TextView formName;
		TextView formMask;
		TextView formLastUpdated;
		ImageButton formReport;
	}
}
