/*
 * Shows device image files as selectable tiles, each CustomGallery item carrying a file path and
 * its own selection flag. addAll replaces the whole list, selectAll and changeSelection flip the
 * flags, and isAllSelected, isAnySelected and getSelected read them back. getView reuses rows
 * through a ViewHolder kept in the view tag and loads each image through the supplied ImageLoader.
 * The multiple-pick mode sets the marker's visibility only when a row is first inflated, so
 * setMultiplePick has to be called before any rows are built; recycled rows keep the visibility
 * they were given.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Adapter over CustomGallery items. Selection lives in each item's isSelected flag rather than in
 * the views, so it survives row recycling.
 */
public class GalleryAdapter extends BaseAdapter {
	/**
	 * Read when a row is inflated, to show or hide the selection marker, and at each bind, to
	 * decide whether the marker's selected state is updated.
	 */
	private boolean isActionMultiplePick;

	private ArrayList<CustomGallery> data = new ArrayList<>();
	private ImageLoader imageLoader;
	private LayoutInflater inflater;

	/**
	 * The context is used only to get the inflater; the loader is kept for every bind and for
	 * clearCache.
	 */
	public GalleryAdapter(Context context, ImageLoader imageLoader) {
		inflater = (LayoutInflater) context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
	}

	public int getCount() {
		return data.size();
	}

	public CustomGallery getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so the same item can get a new id after addAll replaces the list.
		return position;
	}
	
	public void setMultiplePick(boolean isMultiplePick){
		this.isActionMultiplePick = isMultiplePick;
	}
	
	/**
	 * Sets every item's flag, then refreshes all visible rows so their markers match.
	 */
	public void selectAll(boolean selection){
		
		for (int i = 0; i < data.size(); i++) {
			data.get(i).isSelected = selection;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * On an empty list this returns true because no item fails the check, while isAnySelected
	 * returns false.
	 */
	public boolean isAllSelected(){
		boolean isAllSelected = true;
		
		for (int i = 0; i < data.size(); i++) {
			if(!data.get(i).isSelected){
				isAllSelected = false;
				break;
			}
		}
		
		return isAllSelected;
	}
	
	public boolean isAnySelected(){
		boolean isAnySelected = false;
		
		for (int i = 0; i < data.size(); i++) {
			if(data.get(i).isSelected){
				isAnySelected = true;
				break;
			}
		}
		
		return isAnySelected;
	}
	
	/**
	 * Builds a new list in data order; it holds the same item objects, so later flag changes show
	 * through it.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> dataT = new ArrayList<>();

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSelected) {
				dataT.add(data.get(i));
			}
		}

		return dataT;
	}
	
	/**
	 * If files is null, addAll throws after clear has run, the exception is logged and the list
	 * stays empty; the refresh still happens.
	 */
	public void addAll(ArrayList<CustomGallery> files) {

		try {
			this.data.clear();
			this.data.addAll(files);

		} catch (Exception e) {
			Utilities.logException(e);
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Updates only the marker of the row passed in, without notifyDataSetChanged; v must be a row
	 * built by getView so its tag is a ViewHolder.
	 */
	public void changeSelection(View v, int position) {
		
		data.get(position).isSelected = !data.get(position).isSelected;
		((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(data.get(position).isSelected);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.gallery_item, null);
			holder = new ViewHolder();
			holder.imgQueue = convertView.findViewById(R.id.imgQueue);
			holder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);
			
			if(isActionMultiplePick) {
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			} else {
				holder.imgQueueMultiSelected.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.imgQueue.setTag(position);

		try {

			imageLoader.displayImage("file://" + data.get(position).sdcardPath, holder.imgQueue,
					new SimpleImageLoadingListener(){
						public void onLoadingStarted(String imageUri, View view) {
							holder.imgQueue.setImageResource(R.drawable.form_photo);
							super.onLoadingStarted(imageUri, view);
						}
					});
			
			if(isActionMultiplePick) {
				holder.imgQueueMultiSelected.setSelected(data.get(position).isSelected);
			}

		} catch (Exception e) {
			// A failed bind is logged and the row is returned as it is.
			Utilities.logException(e);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
	}
	
	public void clearCache() {
		// Clears both the disc and the memory cache of the loader given to this adapter.
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

}
