package com.sydadex.fastfield.adapters;

/**
 * One image of the gallery grid: its file path and whether it is picked. GalleryAdapter keeps the
 * pick here so it survives row recycling.
 */
public class CustomGallery {

	public String sdcardPath;
	public boolean isSelected = false;
}
