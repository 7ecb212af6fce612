/*
 * Signature pad for one form field, found through GlobalState's current form either directly or
 * inside a sub-form. onCreate sets up the pen and tool, then waits for layout to give the pad a
 * bitmap that already shows the field's saved signature. Clearing empties the pad and records that
 * it was cleared. Saving then writes a new PNG, empties the field, or leaves it unchanged, and
 * deletes the files of any signature it replaces. The result goes back through returnValue.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.DrawingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad of a SignatureCapture field. The signature is drawn with a finger and saved as a
 * transparent PNG in the form's media directory; its file name goes back to SignaturePicker's
 * host as "fieldKey" and "fieldValue" with RESULT_OK (null after clearing an old signature).
 */
public class SignatureCaptureViewActivity extends AppCompatActivity {
    private static final String TAG = "SignatureCaptureViewAct";

    private Field mField;
    private String mFieldKey;
    private DrawingView mSignaturePad;
    /**
     * Handed to the pad as its list of drawn paths; clearClicked empties it so cleared strokes do
     * not come back.
     */
    private final List<DrawingView.DrawAction> mStrokes = new ArrayList<DrawingView.DrawAction>();
    /**
     * Set only by clearClicked; lets saveClicked tell a deliberately removed signature from one
     * that was never touched.
     */
    private boolean mCleared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Signature Capture");
        }

        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            // This result code tells the caller the form state was lost, rather than a normal
            // cancel.
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            String parentFieldKey = extras.getString("parentFieldKey");

            // A parent key means the field sits in a sub-form and is looked up by both keys;
            // otherwise by its own key alone.
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is the second entry of DRAWING_LINE_SIZES_DP, converted from dp to pixels.
        ink.setStrokeWidth(Utilities.convertDpToPixel(Constants.DRAWING_LINE_SIZES_DP[1]));

        mSignaturePad = findViewById(R.id.signaturePad);
        mSignaturePad.setPaint(ink);
        mSignaturePad.setDrawnPathList(mStrokes);
        mSignaturePad.setRemovedPathList(new ArrayList<DrawingView.DrawAction>());

        // A read-only form shows the signature only: the pan/zoom tool draws nothing.
        if (GlobalState.getInstance().currentForm.getReadonly()) {
            mSignaturePad.setActiveTool(DrawingTool.PANZOOM);
            findViewById(R.id.signatureClear).setVisibility(View.GONE);
            findViewById(R.id.signatureSave).setVisibility(View.GONE);
        } else {
            mSignaturePad.setActiveTool(DrawingTool.PEN);
        }

        // The pad's bitmap needs the pad's size, known only after layout.
        mSignaturePad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire before the pad is measured, and createBitmap rejects a
                // zero width or height, so it waits for a real size. It then removes itself so
                // later layouts do not replace the drawing.
                if (mSignaturePad.getWidth() > 0 && mSignaturePad.getHeight() > 0) {
                    mSignaturePad.setDrawingBitmap(createPadBitmap(true));
                    mSignaturePad.invalidate();
                    mSignaturePad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * A transparent bitmap the size of the pad, holding the field's current signature (fitted and
     * centred) when asked to.
     */
    private Bitmap createPadBitmap(boolean withCurrentSignature) {
        Bitmap pad = Bitmap.createBitmap(mSignaturePad.getWidth(), mSignaturePad.getHeight(), Bitmap.Config.ARGB_8888);

        // With no saved value, or a file that cannot be loaded, the pad starts blank.
        if (withCurrentSignature && mField.getValue() != null) {
            Bitmap current = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.valueOf(mField.getValue()));
            if (current != null) {
                // Fits the whole signature, keeping its shape: a 1600x400 signature on an 800x400
                // pad gives scale min(0.5, 1.0) = 0.5, so it is drawn 800x200 at left 0, top 100.
                float scale = Math.min((float) pad.getWidth() / current.getWidth(), (float) pad.getHeight() / current.getHeight());
                float width = current.getWidth() * scale;
                float height = current.getHeight() * scale;
                float left = (pad.getWidth() - width) / 2;
                float top = (pad.getHeight() - height) / 2;
                // A null source rectangle draws the whole signature into the centred target
                // rectangle.
                new Canvas(pad).drawBitmap(current, null, new RectF(left, top, left + width, top + height), null);
            }
        }

        return pad;
    }

    public void clearClicked(View view) {
        mStrokes.clear();
        // A fresh bitmap without the saved signature removes it from the pad; the file itself
        // stays until saveClicked deletes it.
        mSignaturePad.setDrawingBitmap(createPadBitmap(false));
        mSignaturePad.clearDrawing();
        mCleared = true;
    }

    /**
     * New strokes save a new file; clearing an old signature without signing again empties the
     * field; otherwise nothing changes. A replaced signature's files are deleted.
     */
    public void saveClicked(View view) {
        // New strokes take priority, even after a clear.
        if (mSignaturePad.isDrawingModified()) {
            Bitmap signature = mSignaturePad.getBitmap();
            // A new unique name each time; the value returned is that name plus ".png".
            String fileName = Utilities.createUniqueIdentifier();
            Utilities.saveImagePNG(signature, signature.getWidth(), signature.getHeight(), fileName, GlobalState.getInstance().currentForm.mediaDirectory());

            // The old files are deleted only after the new signature has been written.
            deleteCurrentSignature();
            returnValue(fileName + ".png");
        } else if (mCleared && mField.getValue() != null) {
            deleteCurrentSignature();
            returnValue(null);
        } else {
            // Finishing without setResult reports a cancel, so the host keeps the field as it was.
            finish();
        }
    }

    private void deleteCurrentSignature() {
        if (mField.getValue() != null) {
            // The stored value is the file name, e.g. "abc.png"; the thumbnail removed below is
            // then "thumb_abc.jpg", since any jpg, jpeg or png ending in any case becomes ".jpg".
            String fileName = String.valueOf(mField.getValue());
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, fileName);
            // SignaturePicker keeps its thumbnail as JPEG whatever the signature's type.
            new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + fileName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ".jpg")).delete();
        }
    }

    /**
     * The field key travels with the value so the host knows which field to update; a null value
     * empties that field.
     */
    private void returnValue(String fileName) {
        Intent data = new Intent();
        data.putExtra("fieldKey", mFieldKey);
        data.putExtra("fieldValue", fileName);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
