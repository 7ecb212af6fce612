package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that displays a list of library items (active forms)
 */
public class LibraryFormAdapter extends ArrayAdapter<FormSimple> {

	/**
	 * Rows show the cached thumbnail, download it once when absent, or fall back to a tinted
	 * placeholder.
	 */
	private Context mContext;
	private int mLayoutResourceId;
    private ArrayList<FormSimple> mData;
    /**
     * Thumbnail names still absent from the cache after a download. Later binds skip the download
     * and show the placeholder. Created lazily and never emptied, so a name is not retried while
     * this adapter lives.
     */
    private HashMap<String, String> mMissingIcons; // Map records missing icon files

    /**
     * mData is the same list handed to ArrayAdapter, so getView reads the items the base class
     * counts.
     */
    public LibraryFormAdapter(Context context, int layoutResourceId, ArrayList<FormSimple> data) {
        super(context, layoutResourceId, data);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
        mData = data;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;

		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new RowHolder();
            holder.formIcon = convertView.findViewById(R.id.formIcon);
            holder.formName = convertView.findViewById(R.id.formName);
            holder.formLastUpdated = convertView.findViewById(R.id.formLastUpdated);

            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder)convertView.getTag();
        }

		// Clears any tint left by a recycled row. Bitmap thumbnails must stay untinted, and the
		// placeholder branches set the tint again.
		holder.formIcon.setColorFilter(null);
		FormSimple item = mData.get(position);
        if (item != null) {

            // Names the thumbnail this row shows, so a download that ends after the row was
            // recycled for another item leaves the row alone.
            holder.formIcon.setTag(item.getFormThumbnail());
            if (!Utilities.stringIsBlank(item.getFormThumbnail())) { // Do we have a thumbnail to display?

                // Check cache first
                Bitmap objBmp = Utilities.loadImageByPath(Utilities.downloadCacheStorageDirectory(), item.getFormThumbnail(), true);

                if (objBmp != null) { // got it

                    // Display image
                    holder.formIcon.setImageBitmap(objBmp);
                }
                else { // Pull thumbnail down from Amazon

                    // Missing icon cache
                    if (mMissingIcons != null && mMissingIcons.containsKey(item.getFormThumbnail())) {

                        holder.formIcon.setImageResource(R.drawable.form_status);
                        holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
                    }
                    else { // Pull it and update the mapping cache

                        // The placeholder shows until the download ends
                        holder.formIcon.setImageResource(R.drawable.form_status);
                        holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));

                        // Pull thumbnail using AsyncTask
                        try {
                            // Arguments are the thumbnail name, then the cache directory. The
                            // download runs in the background, then the cache is read again.
                            new ThumbnailDownloadTask(holder.formIcon, item.getFormThumbnail()) {
                                @Override
                                protected void onThumbnailMissing() {
                                    // Build the cache
                                    if (mMissingIcons == null) {

                                        mMissingIcons = new HashMap<>();
                                    }

                                    // Key and value are both the name; the map is only used for
                                    // its keys. The row already shows the placeholder.
                                    mMissingIcons.put(item.getFormThumbnail(), item.getFormThumbnail());
                                }
                            }.execute(item.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
                        }
                        catch (Exception exception) {

                            Utilities.logError("LibraryFormAdapter:getView", "AmazonDownloadFileTask failed" + exception.getMessage());

                            if (mMissingIcons == null) {

                                mMissingIcons = new HashMap<>();
                            }
                            mMissingIcons.put(item.getFormThumbnail(), item.getFormThumbnail());

                            holder.formIcon.setImageResource(R.drawable.form_status);
                            holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
                        }
                    }
                }
  	        }
            else { // No thumbnail

                holder.formIcon.setImageResource(R.drawable.form_status);
                holder.formIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.bullet));
           }

            holder.formName.setText((item.getFormName()));
            // For version 3 the update text is followed by " (v.3)".
            holder.formLastUpdated.setText(item.getUpdatedAt() + " (v." + item.getVersion() + ")");
        }
        else {

            Utilities.logInfo("LibraryFormAdapter:getView", "Nothing returned from the mData at position");
        }

        return convertView;
    }

    private class RowHolder {
        ImageView formIcon;
        TextView formName;
        TextView formLastUpdated;
    }
}
