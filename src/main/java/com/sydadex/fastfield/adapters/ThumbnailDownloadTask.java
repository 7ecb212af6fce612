package com.sydadex.fastfield.adapters;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Downloads a list row's form thumbnail in the background; execute it with the thumbnail name and
 * the download cache directory. When the download ends, the cache is read again and the bitmap is
 * drawn only if the row's icon still names this thumbnail in its tag, so a row recycled for another
 * item is left alone. A thumbnail still missing goes to onThumbnailMissing, and the row keeps its
 * placeholder.
 */
class ThumbnailDownloadTask extends LibraryUtils.AmazonDownloadFileTask {
    private final ImageView icon;
    private final String thumbnail;

    ThumbnailDownloadTask(ImageView icon, String thumbnail) {
        this.icon = icon;
        this.thumbnail = thumbnail;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Re-retrieve bitmap from cache
        try {
            Bitmap objBmp = Utilities.loadImageByPath(Utilities.downloadCacheStorageDirectory(), thumbnail, true);
            if (objBmp == null) {
                onThumbnailMissing();
            } else if (thumbnail.equals(icon.getTag())) {
                icon.setColorFilter(null);
                icon.setImageBitmap(objBmp);
            }
        }
        catch(Exception error) {

            Utilities.logError("LibraryFormAdapter:getView", "mediaDownloadFile failed" + error.getMessage());
        }
    }

    /** Called when the thumbnail is still not in the cache after the download. */
    protected void onThumbnailMissing() {
    }
}
