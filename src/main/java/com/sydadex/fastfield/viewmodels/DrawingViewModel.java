package com.sydadex.fastfield.viewmodels;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.DrawingView;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the drawing screen that survives a configuration change: the base photo, the overlay
 * bitmap, the drawn and undone shapes, the tool, colour and line size, and the paints built from
 * them. ActivityDrawingBinding hands the LiveData values on to DrawingView.
 */
public class DrawingViewModel extends ViewModel {

    private static final String TAG = "DrawingViewModel";

    /**
     * A highlighter stroke is the pen colour at about 40% opacity and three times as wide.
     */
    private static final int HIGHLIGHTER_ALPHA = 0x66;
    private static final float HIGHLIGHTER_WIDTH_FACTOR = 3.0f;

    private final MutableLiveData<Bitmap> baseImage = new MutableLiveData<>();
    private final MutableLiveData<Drawable> drawableBaseImage = new MutableLiveData<>();
    private final MutableLiveData<Bitmap> drawingBitmap = new MutableLiveData<>();
    private final MutableLiveData<List<DrawingView.DrawAction>> drawnPathList = new MutableLiveData<>();
    private final MutableLiveData<List<DrawingView.DrawAction>> removedPathList = new MutableLiveData<>();
    private final MutableLiveData<DrawingTool> activeTool = new MutableLiveData<>();
    private final MutableLiveData<Boolean> eraseMode = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedLineSize = new MutableLiveData<>();
    private final MutableLiveData<Paint> paint = new MutableLiveData<>();
    private final MutableLiveData<Paint> erasePaint = new MutableLiveData<>();
    private final MutableLiveData<Paint> arrowheadPaint = new MutableLiveData<>();

    private DrawingTool selectedTool = DrawingTool.PEN;
    private int currentPaintColor = Color.RED;
    private Point initialBaseImageSize;

    private int activeToolMenuItem = R.id.drawing_tool_pen;
    private int activeLineMenuItem = R.id.drawing_line_2;
    private int activeColorsMenuItem = R.id.drawing_color_red;

    public DrawingViewModel() {
        drawnPathList.setValue(new ArrayList<DrawingView.DrawAction>());
        removedPathList.setValue(new ArrayList<DrawingView.DrawAction>());
        activeTool.setValue(DrawingTool.PEN);
        eraseMode.setValue(false);
        // Index 1 of Constants.DRAWING_LINE_SIZES_DP, the second entry of the line menu.
        selectedLineSize.setValue(1);
        updatePaints();
    }

    // MARK: - Images

    public MutableLiveData<Bitmap> getBaseImage() {
        return baseImage;
    }

    /**
     * The image view shows the base photo as a drawable, so both are set together.
     */
    public void setBaseImage(Bitmap bitmap) {
        baseImage.setValue(bitmap);
        drawableBaseImage.setValue(bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : null);
    }

    public LiveData<Drawable> getDrawableBaseImage() {
        return drawableBaseImage;
    }

    public LiveData<Bitmap> getDrawingBitmap() {
        return drawingBitmap;
    }

    public void setDrawingBitmap(Bitmap bitmap) {
        drawingBitmap.setValue(bitmap);
    }

    public Point getInitialBaseImageSize() {
        return initialBaseImageSize;
    }

    /**
     * Only the first size is kept: it is the size the overlay bitmap was made for, and a later
     * layout (for example after rotation) scales the canvas by its own size over this one.
     */
    public void setInitialBaseImageSize(Point size) {
        if (initialBaseImageSize == null) {
            initialBaseImageSize = size;
        }
    }

    // MARK: - Shapes, undo and redo

    public LiveData<List<DrawingView.DrawAction>> getDrawnPathList() {
        return drawnPathList;
    }

    public LiveData<List<DrawingView.DrawAction>> getRemovedPathList() {
        return removedPathList;
    }

    /**
     * Moves the newest shape to the removed list, from where redoUndo brings it back.
     */
    public void undoLast() {
        List<DrawingView.DrawAction> drawn = drawnPathList.getValue();
        List<DrawingView.DrawAction> removed = removedPathList.getValue();

        if (drawn != null && removed != null && !drawn.isEmpty()) {
            removed.add(drawn.remove(drawn.size() - 1));
            drawnPathList.setValue(drawn);
            removedPathList.setValue(removed);
        } else {
            Utilities.logInfo(TAG, "undoLast: nothing to undo");
        }
    }

    public void redoUndo() {
        List<DrawingView.DrawAction> drawn = drawnPathList.getValue();
        List<DrawingView.DrawAction> removed = removedPathList.getValue();

        if (drawn != null && removed != null && !removed.isEmpty()) {
            drawn.add(removed.remove(removed.size() - 1));
            drawnPathList.setValue(drawn);
            removedPathList.setValue(removed);
        } else {
            Utilities.logInfo(TAG, "redoUndo: nothing to redo");
        }
    }

    // MARK: - Tool, erase mode, line size and colour

    public LiveData<DrawingTool> getActiveTool() {
        return activeTool;
    }

    /**
     * DrawingView draws pen strokes, lines and shapes. The highlighter is handed to it as a pen
     * with the highlighter paint; the eraser stays ERASER until setEraseMode turns it into an
     * erasing pen there. Any other tool ends erase mode.
     */
    public void setActiveTool(DrawingTool tool) {
        selectedTool = tool;

        if (tool != DrawingTool.ERASER) {
            eraseMode.setValue(false);
        }

        updatePaints();
        activeTool.setValue(tool == DrawingTool.HIGHLIGHTER ? DrawingTool.PEN : tool);
    }

    public LiveData<Boolean> getEraseMode() {
        return eraseMode;
    }

    public void setEraseMode(boolean erase) {
        eraseMode.setValue(erase);
    }

    public LiveData<Integer> getSelectedLineSize() {
        return selectedLineSize;
    }

    public void setSelectedLineSize(int sizeIndex) {
        selectedLineSize.setValue(sizeIndex);
        updatePaints();
    }

    public int getCurrentPaintColor() {
        return currentPaintColor;
    }

    /**
     * The colour arrives as the decimal text of its ARGB int, e.g. "-65536" for opaque red.
     */
    public void setCurrentPaintColor(String color) {
        currentPaintColor = Integer.parseInt(color);
        updatePaints();
    }

    public LiveData<Paint> getPaint() {
        return paint;
    }

    public LiveData<Paint> getErasePaint() {
        return erasePaint;
    }

    public LiveData<Paint> getArrowheadPaint() {
        return arrowheadPaint;
    }

    /**
     * Shapes already drawn keep the Paint they were drawn with, so every change builds new Paint
     * objects instead of changing the current ones.
     */
    private void updatePaints() {
        float width = Utilities.convertDpToPixel(Constants.DRAWING_LINE_SIZES_DP[selectedLineSize.getValue()]);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(currentPaintColor);
        strokePaint.setStrokeWidth(width);

        if (selectedTool == DrawingTool.HIGHLIGHTER) {
            strokePaint.setAlpha(HIGHLIGHTER_ALPHA);
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
            strokePaint.setStrokeWidth(width * HIGHLIGHTER_WIDTH_FACTOR);
        }
        paint.setValue(strokePaint);

        Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        headPaint.setStrokeJoin(Paint.Join.ROUND);
        headPaint.setColor(currentPaintColor);
        headPaint.setStrokeWidth(width);
        arrowheadPaint.setValue(headPaint);

        // Erasing clears the overlay's pixels, so the photo below shows through again.
        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setStrokeWidth(width);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setValue(clearPaint);
    }

    // MARK: - Menu state kept across recreation

    public int getActiveToolMenuItem() {
        return activeToolMenuItem;
    }

    public void setActiveToolMenuItem(int itemId) {
        activeToolMenuItem = itemId;
    }

    public int getActiveLineMenuItem() {
        return activeLineMenuItem;
    }

    public void setActiveLineMenuItem(int itemId) {
        activeLineMenuItem = itemId;
    }

    public int getActiveColorsMenuItem() {
        return activeColorsMenuItem;
    }

    public void setActiveColorsMenuItem(int itemId) {
        activeColorsMenuItem = itemId;
    }
}
