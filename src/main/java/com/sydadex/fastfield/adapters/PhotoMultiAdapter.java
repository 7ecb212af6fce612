/*
 * Shows each MultiPhoto as a row with a thumbnail and its comment, reusing recycled rows through a
 * RowHolder tag. A thumbnail is read from the current form's media directory as "thumb_" plus the
 * photo name, with a jpg, jpeg or png extension turned into ".jpg". When no thumbnail exists but
 * the full photo does, a thumbnail JPEG is written from it and then loaded. GlobalState's
 * currentForm must be set while the list draws.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoMultiAdapter extends ArrayAdapter<MultiPhoto>  {

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<MultiPhoto> mData;

    public PhotoMultiAdapter(Context context, int layoutResourceId, ArrayList<MultiPhoto>data){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder holder = null;
        // A new row gets its views looked up once and stored as the tag. A recycled row gets them
        // back from the tag, so every row must have come from this method.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(mLayoutResourceId, parent, false);

            holder = new RowHolder();
            holder.photo = convertView.findViewById(R.id.photo);
            holder.comment = convertView.findViewById(R.id.comment);

            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        MultiPhoto photo = mData.get(position);

        String comment = photo.getComment();
        // A blank comment is replaced with a prompt, so the text line is never empty.
        if (Utilities.stringIsBlank(comment)){
            comment = "(Click to add notes, edit or view.)";
        }

        holder.comment.setText(comment);

        // accept any sort of image
        String photoFullName = photo.getPhoto();
        // The match ignores case and is anchored to the end of the name. For example, "IMG_1.PNG"
        // and "IMG_1.jpeg" both become "IMG_1.jpg", and a name with any other extension is left
        // unchanged.
        String photoName = photoFullName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ".jpg");

        // check cache first
        Bitmap thumb = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_"+photoName);

        if (thumb != null){
            holder.photo.setImageBitmap(thumb);
            holder.photo.setColorFilter(null);

        } else {
            // Cleared first so that a recycled row does not keep the previous photo's bitmap when
            // no thumbnail can be produced.
            holder.photo.setImageBitmap(null);

            // if the full photo exists then create a new cached thumbnail
            try {

                File file = new File(GlobalState.getInstance().currentForm.mediaDirectory(), photoFullName);
                if (file.exists()) {

                    Bitmap bm = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(),photoFullName);

                    // The name is passed without its extension, for example "IMG_1.PNG" gives
                    // "thumb_IMG_1". The reload on the next line looks for "thumb_IMG_1.jpg", so
                    // it depends on saveImageJPEG adding ".jpg".
                    Utilities.saveImageJPEG(bm,Constants.IMAGE_THUMBNAIL_SAVE_SIZE,"thumb_"+photoName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$",""),GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                    Bitmap bm2 = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_"+photoName);
                    holder.photo.setImageBitmap(bm2);
                    holder.photo.setColorFilter(null);

                }

            } catch (Exception ex) {

                // Any failure while reading or writing the images is logged, and the row keeps its
                // empty image.
                Utilities.logException(ex);
                Utilities.logError("PhotoMultiAdapter, getView(), create thumbnail", ex.getMessage());
            }
        }
        return convertView;
    }

    private class RowHolder {
        ImageView photo;
        TextView comment;
    }

}
