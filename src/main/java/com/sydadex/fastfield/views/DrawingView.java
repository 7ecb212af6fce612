/*
 * A custom View that lets the user draw lines, arrows, freehand pen strokes (optionally with an
 * erase paint), rectangles, squares, circles and two-gesture triangles over a background bitmap.
 * onTouchEvent maps each touch into unscaled coordinates, stores the point in mx/my and routes the
 * event to the handler for currentTool. Each handler records the start point on down, invalidates
 * on move, and on up appends a finished DrawAction to drawnPathList. onDraw paints the bitmap,
 * then every stored action, then a live preview of the shape in progress built from the same
 * shared start and current coordinates. Callers must supply the paints, both action lists, the
 * bitmap and an active tool before touches arrive.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

public class DrawingView extends View {

    /**
     * Arrowhead length is the line's dp size times ARROWHEAD_STROKE_RATIO, and its half-width is
     * that length divided by ARROWHEAD_WIDTH_LENGTH_RATIO. For example, a 2 dp line gives a 10 dp
     * head with 3.33 dp on each side of the tip axis.
     */
    private static final float ARROWHEAD_WIDTH_LENGTH_RATIO = 3.0f;
    private static final float ARROWHEAD_STROKE_RATIO = 5.0f;
    /**
     * Movements shorter than a third of the system touch slop are ignored by the preview and
     * pen-smoothing checks; a slop of 24 px gives an 8 px tolerance.
     */
    private static final float TOUCH_TOLERANCE_DIVISOR = 3.0f;

    /**
     * Indexed by selectedLineSize, so any index passed to setSelectedLineSize must fall within
     * this array.
     */
    private static final float[] lineSizesDp = Constants.DRAWING_LINE_SIZES_DP;

    private Paint mArrowheadPaint;
    /**
     * Finished shapes in drawing order. Both lists are supplied by the caller through the setters
     * and must be set before a bitmap is set, because onDraw iterates or clears them whenever
     * mBitmap is non-null.
     */
    private List<DrawAction> drawnPathList;
    private List<DrawAction> removedPathList;

    /**
     * tmpDrawPath feeds the on-screen pen preview, while tmpSavePath accumulates the stroke that
     * is stored on ACTION_UP; both begin at the down point.
     */
    private Path tmpDrawPath;
    private Path tmpSavePath;
    private Bitmap mBitmap;
    private Paint mGenericPaint;
    private Paint mErasePaint;
    private Canvas mDrawingCanvas;
    private Paint mPaint;
    private float touchTolerance;
    private float arrowheadWidth;
    private float arrowheadLength;
    private int selectedLineSize = 1;
    private boolean isErasing;
    private DrawingTool currentTool;
    private boolean isDoClearCanvas = false;
    /**
     * Start of the current gesture for lines, arrows and shapes. For the pen it advances to each
     * accepted point, so it is the last smoothing control point rather than the stroke's origin.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Current touch point in unscaled coordinates. It is overwritten on every event and also moved
     * by adjustSquare for the square tool.
     */
    private float mx;
    private float my;
    private boolean isDrawing = false;
    private float canvasScaleX = 1.0f;
    private float canvasScaleY = 1.0f;
    /**
     * matrix holds the canvas scale and invertedMatrix its inverse, which maps touch points back
     * into drawing coordinates. Both are refreshed only in onDraw, so touches use the scale from
     * the last frame drawn.
     */
    private Matrix matrix = new Matrix();
    private Matrix invertedMatrix = new Matrix();


    public DrawingView(Context context) {
        super(context);
        init(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.touchTolerance = getTouchTolerance(context);
        updateArrowSize();
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mGenericPaint = new Paint(Paint.DITHER_FLAG);
        mGenericPaint.setAntiAlias(true);
        mGenericPaint.setDither(true);
    }

    private void updateArrowSize() {
        arrowheadLength = getArrowheadLengthPx();
        arrowheadWidth = getArrowheadWidthPx();
    }

    private float getArrowheadLengthPx() {
        return Utilities.convertDpToPixel(lineSizesDp[selectedLineSize] * ARROWHEAD_STROKE_RATIO);
    }

    private float getArrowheadWidthPx() {
        return Utilities.convertDpToPixel((lineSizesDp[selectedLineSize] * ARROWHEAD_STROKE_RATIO) / ARROWHEAD_WIDTH_LENGTH_RATIO);
    }

    private float getTouchTolerance(Context context) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        return touchSlop / TOUCH_TOLERANCE_DIVISOR;
    }

    /**
     * Triangle gesture counter, incremented on both down and up. It runs 1 on the first down, 2 on
     * the first up (base stored), 3 on the second down and 4 on the second up (apex lines stored),
     * then resets to 0. It is also zeroed whenever a tool is chosen.
     */
    int countTouch = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is scaled before anything is drawn, so the bitmap and all paths stay in
        // unscaled units; at scale 1 the matrices are left untouched.
        if (canvasScaleX != 1.0f || canvasScaleY != 1.0f) {
            canvas.scale(canvasScaleX, canvasScaleY);
            matrix.setScale(canvasScaleX, canvasScaleY);
            matrix.invert(invertedMatrix);
        }

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mGenericPaint);

            // Clearing happens inside the draw pass: this frame shows only the bitmap, both lists
            // are emptied, and invalidate schedules a fresh frame.
            if (isDoClearCanvas) {
                removedPathList.clear();
                drawnPathList.clear();
                isDoClearCanvas = false;
                invalidate();
            } else {
                for (DrawAction action : drawnPathList) {
                    canvas.drawPath(action.path, action.paint);
                    if (action.arrowheadPath != null) {
                        canvas.drawPath(action.arrowheadPath, action.arrowheadPaint);
                    }
                }

                // The live preview is drawn after the stored actions so the shape being dragged
                // appears on top. ERASER, and any other tool without a case, draws no preview.
                if (isDrawing) {
                    switch (currentTool) {
                        case LINE:
                            onDrawLine(canvas);
                            break;

                        case ARROW:
                            onDrawArrow(canvas);
                            break;

                        case PEN:
                            onDrawPen(canvas);
                            break;

                        case RECTANGLE:
                            onDrawRectangle(canvas);
                            break;

                        case SQUARE:
                            onDrawSquare(canvas);
                            break;

                        case CIRCLE:
                            onDrawCircle(canvas);
                            break;

                        case TRIANGLE:
                            onDrawTriangle(canvas);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MotionEvent.transform maps the raw point through the inverse scale. At scale 2, for
        // example, a touch at (200, 100) becomes (100, 50), matching where the scaled canvas drew
        // that spot.
        if (canvasScaleX != 1.0f || canvasScaleY != 1.0f)
            event.transform(invertedMatrix);

        mx = event.getX();
        my = event.getY();

        // currentTool must be set before the first touch. Every event is consumed by returning
        // true, even for tools that do nothing with it.
        switch (currentTool) {
            case LINE:
                onTouchEventLine(event);
                break;

            case ARROW:
                onTouchEventArrow(event);
                break;

            case PEN:
                onTouchEventPen(event);
                break;

            case RECTANGLE:
                onTouchEventRectangle(event);
                break;

            case SQUARE:
                onTouchEventSquare(event);
                break;

            case CIRCLE:
                onTouchEventCircle(event);
                break;

            case TRIANGLE:
                onTouchEventTriangle(event);
                break;
            default:
                break;
        }

        return true;
    }

    private void onDrawLine(Canvas canvas) {
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        // Taps below the tolerance show no preview line, though ACTION_UP still stores a line from
        // the start point to the release point.
        if (dx >= touchTolerance || dy >= touchTolerance) {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
        }
    }

    private void onTouchEventLine(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                //save starting coordinates
                mStartX = mx;
                mStartY = my;
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                //set path and save it
                Path linePath = new Path();
                linePath.moveTo(mStartX, mStartY);
                linePath.lineTo(mx, my);
                // The DrawAction keeps a reference to the mPaint object itself. Mutating that
                // Paint later changes how lines already stored render, while setPaint with a new
                // object leaves them as they were.
                drawnPathList.add(new DrawAction(linePath, mPaint, null, null));
                invalidate();

                break;
        }
    }

    private void onDrawArrow(Canvas canvas) {
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance) {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
            Path arrowheadPath = renderAndReturnArrowHead();
            canvas.drawPath(arrowheadPath, mArrowheadPaint);
        }
    }

    private void onTouchEventArrow(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                mStartX = mx;
                mStartY = my;
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                //set path and save it
                Path arrowPath = new Path();
                arrowPath.moveTo(mStartX, mStartY);
                arrowPath.lineTo(mx, my);
                // The arrowhead is computed from the final start and release points and stored
                // alongside the shaft with its own paint.
                drawnPathList.add(new DrawAction(arrowPath, mPaint, renderAndReturnArrowHead(), mArrowheadPaint));
                invalidate();

                break;
        }
    }

    /**
     * Builds a triangular head at mx/my, first pointing straight up (tip arrowheadLength above,
     * base arrowheadWidth to each side), then rotated about mx/my to follow the line. Dragging
     * from (0,0) to (0,10) gives angle 0 and rotation 180, so the head points down the screen.
     * Dragging to (10,0) gives angle 90 and rotation 90, turning the tip to the right.
     */
    private Path renderAndReturnArrowHead() {
        double angle = calculateAngle(mStartX, mStartY, mx, my);
        double rotation = 180 - angle;

        Path arrowheadPath = new Path();

        Matrix rotator = new Matrix();
        rotator.postRotate((float) rotation, mx, my);
        //draw arrowhead
        arrowheadPath.moveTo(mx, my - arrowheadLength);
        arrowheadPath.lineTo(mx - arrowheadWidth, my);

        // draw the other side and close the base
        arrowheadPath.moveTo(mx, my - arrowheadLength);
        arrowheadPath.lineTo(mx + arrowheadWidth, my);
        arrowheadPath.lineTo(mx - arrowheadWidth, my);

        arrowheadPath.transform(rotator);
        return arrowheadPath;
    }

    /**
     * Extends tmpDrawPath through drawPen, which reads and advances the same mStartX/mStartY as
     * the ACTION_MOVE handler. It then adds a straight segment to that control point before
     * painting with the erase or normal paint.
     */
    private void onDrawPen(Canvas canvas) {
        Paint paint = (isErasing) ? mErasePaint : mPaint;
        drawPen(tmpDrawPath);
        tmpDrawPath.lineTo(mStartX, mStartY);
        canvas.drawPath(tmpDrawPath, paint);
    }

    private void onTouchEventPen(MotionEvent event) {
        // The paint is chosen per event, so the stored stroke uses whichever paint matches
        // isErasing when the finger lifts.
        Paint paint = (isErasing) ? mErasePaint : mPaint;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                mStartX = mx;
                mStartY = my;
                tmpSavePath = new Path();
                tmpSavePath.moveTo(mx, my);
                tmpDrawPath = new Path();
                tmpDrawPath.moveTo(mx, my);

                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                drawPen(tmpSavePath);
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                //set path and save it
                tmpSavePath.lineTo(mStartX, mStartY);
                // The lineTo just above finishes the smoothed curve with a straight segment to the
                // last control point, since each quadTo stops at a midpoint. Copying into a new
                // Path lets tmpSavePath be reset below without emptying the stored stroke.
                Path path = new Path();
                path.addPath(tmpSavePath);
                drawnPathList.add(new DrawAction(path, paint, null, null));
                tmpSavePath.reset();

                invalidate();

                break;
        }
    }

    /**
     * Smooths freehand input: each accepted point adds a quadratic curve whose control point is
     * the previous point and whose end is the midpoint between the two. With tolerance 8, a
     * previous point (0,0) and a new point (10,4) add a curve ending at (5,2) and advance the
     * control point to (10,4). A move to (3,2) is below tolerance on both axes and is skipped.
     */
    private void drawPen(Path path) {
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance) {
            path.quadTo(mStartX, mStartY, (mx + mStartX) / 2, (my + mStartY) / 2);
            mStartX = mx;
            mStartY = my;
        }
    }

    /**
     * End of the triangle base, saved when the first gesture lifts; mStartX/mStartY hold the other
     * end.
     */
    float basexTriangle;
    float baseyTriangle;

    private void onDrawTriangle(Canvas canvas) {

        // During the base gesture (count 1) a line follows the finger. During the apex gesture
        // (count 3) two lines join the finger to both base ends.
        if (countTouch < 3) {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
        } else if (countTouch == 3) {
            canvas.drawLine(mx, my, mStartX, mStartY, mPaint);
            canvas.drawLine(mx, my, basexTriangle, baseyTriangle, mPaint);
        }
    }

    /**
     * The first gesture sets the base from its down point to its up point. The second gesture's up
     * point is the apex. The base is stored after the first gesture, and the second stored path
     * holds the two lines from the apex to each end of the base.
     */
    private void onTouchEventTriangle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                countTouch++;

                if (countTouch == 1) {
                    isDrawing = true;
                    mStartX = mx;
                    mStartY = my;

                } else if (countTouch == 3) {
                    // The apex gesture only turns the preview on; mStartX/mStartY keep the base
                    // start, and this down point is not used.
                    isDrawing = true;
                }

                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                // After this increment, 2 means the base gesture just ended, and any higher value
                // means the apex gesture ended.
                countTouch++;
                isDrawing = false;

                //set path and save it
                final Path trianglePath = new Path();
                if (countTouch < 3) {

                    basexTriangle = mx;
                    baseyTriangle = my;

                    trianglePath.moveTo(mStartX, mStartY);
                    trianglePath.lineTo(mx, my);
                    drawnPathList.add(new DrawAction(trianglePath, mPaint, null, null));
                } else {
                    trianglePath.moveTo(mx, my);
                    trianglePath.lineTo(mStartX, mStartY);

                    trianglePath.moveTo(mx, my);
                    trianglePath.lineTo(basexTriangle, baseyTriangle);

                    drawnPathList.add(new DrawAction(trianglePath, mPaint, null, null));

                    countTouch = 0;
                }

                invalidate();

                break;
        }
    }

    private void onDrawCircle(Canvas canvas) {
        // Lollipop and later draw an oval inscribed in the drag rectangle. Older versions draw a
        // circle centred on the down point with the drag distance as radius; for example, (0,0) to
        // (3,4) gives radius 5. The stored path in onTouchEventCircle makes the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
        } else {
            float radius = calculateRadius(mStartX, mStartY, mx, my);
            canvas.drawCircle(mStartX, mStartY, radius, mPaint);
        }
    }

    private void onTouchEventCircle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                //save starting coordinates
                mStartX = mx;
                mStartY = my;
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                //set path and save it
                Path path = new Path();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    path.addOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                } else {
                    float radius = calculateRadius(mStartX, mStartY, mx, my);
                    path.addCircle(mStartX, mStartY, radius, Path.Direction.CW);
                }

                drawnPathList.add(new DrawAction(path, mPaint, null, null));

                invalidate();

                break;
        }
    }

    private float calculateRadius(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private void onDrawRectangle(Canvas canvas) {
        canvas.drawRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
    }

    private void onTouchEventRectangle(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                //save starting coordinates
                mStartX = mx;
                mStartY = my;
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                //set path and save it
                Path path = new Path();
                path.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                drawnPathList.add(new DrawAction(path, mPaint, null, null));
                invalidate();

                break;
        }
    }

    /**
     * The four getters order the start and current points so the rectangle is valid whichever way
     * the finger dragged. For example, start (50,80) and current (20,100) give left 20, top 80,
     * right 50, bottom 100.
     */
    private float getRectangleRight() {
        return (mStartX > mx) ? mStartX : mx;
    }

    private float getRectangleLeft() {
        return (mStartX > mx) ? mx : mStartX;
    }

    private float getRectangleBottom() {
        return (mStartY > my) ? mStartY : my;
    }

    private float getRectangleTop() {
        return (mStartY > my) ? my : mStartY;
    }

    private void onDrawSquare(Canvas canvas) {
        // adjustSquare is called while dragging.
        onDrawRectangle(canvas);
    }

    private void onTouchEventSquare(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                //save starting coordinates
                mStartX = mx;
                mStartY = my;
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                adjustSquare(mx, my);
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;

                // Applied again on release because onTouchEvent just overwrote mx/my with the raw
                // up point.
                adjustSquare(mx, my);

                //set path and save it
                Path path = new Path();
                path.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                drawnPathList.add(new DrawAction(path, mPaint, null, null));

                invalidate();

                break;
        }
    }

    /**
     * Forces a square by pushing the current point out along each axis to the larger of the two
     * drag distances, keeping the drag direction. Start (100,100) with the finger at (130,110)
     * makes both distances 30, moving the point to (130,130); a finger at (80,140) becomes
     * (60,140).
     */
    private void adjustSquare(float x, float y) {
        // move mx or my to make it match longest dimension
        float difOfMX = mStartX - x;
        float difOfMY = mStartY - y;
        float maxDif = Math.max(Math.abs(difOfMX), Math.abs(difOfMY));

        if (difOfMX < 0.0f) {
            mx = mStartX + maxDif;
        } else {
            mx = mStartX - maxDif;
        }

        if (difOfMY < 0.0f) {
            my = mStartY + maxDif;
        } else {
            my = mStartY - maxDif;
        }
    }

    /**
     * Returns the line's direction in degrees, measured from the positive y axis (screen down)
     * because dx is passed to atan2 first. A drag straight right gives 90, straight up gives 180,
     * and straight left gives a raw -90 that becomes 270.
     */
    private double calculateAngle(double cx, double cy, double ex, double ey) {
        double dy = ey - cy;
        double dx = ex - cx;
        double theta = Math.atan2(dx, dy); // range (-PI, PI]
        theta = Math.toDegrees(theta); // rads to degs, range (-180, 180]
        theta += Math.ceil(-theta / 360) * 360; // range [0, 360)

        return theta;
    }

    private void reset() {
        this.countTouch = 0;
    }

    /**
     * Passing true switches to the pen with the erase paint. Passing false changes nothing;
     * erasing is turned off only by setActiveTool with a tool other than ERASER.
     */
    public void setEraseMode(boolean isEraseMode) {
        if (isEraseMode) {
            isErasing = true;
            currentTool = DrawingTool.PEN;
        }
    }

    /**
     * Selecting ERASER leaves isErasing as it is, and every selection restarts the triangle
     * gesture count.
     */
    public void setActiveTool(DrawingTool tool) {
        currentTool = tool;

        if (!tool.equals(DrawingTool.ERASER)) {
            isErasing = false;
        }

        reset();
    }

    public DrawingTool getActiveTool() {
        return currentTool;
    }

    /**
     * Recomputes the arrowhead dimensions for the new size; arrows already stored keep the head
     * built at their own size.
     */
    public void setSelectedLineSize(final int sizeIndex) {
        selectedLineSize = sizeIndex;

        updateArrowSize();
    }

    public int getSelectedLineSize() {
        return selectedLineSize;
    }

    /**
     * Deferred: the lists are emptied during the next onDraw, and only if a bitmap is set.
     */
    public void clearDrawing() {
        isDoClearCanvas = true;
        invalidate();
    }

    /**
     * Renders only stored actions onto a mutable ARGB_8888 copy, leaving mBitmap and any
     * in-progress shape untouched. The copy is unscaled whatever canvasScaleX/Y are, and mBitmap
     * must be set first.
     */
    public Bitmap getBitmap() {
        Bitmap copiedBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas newCanvas = new Canvas(copiedBitmap);
        for (DrawAction action : drawnPathList) {
            newCanvas.drawPath(action.path, action.paint);
            if (action.arrowheadPath != null) {
                newCanvas.drawPath(action.arrowheadPath, action.arrowheadPaint);
            }
        }
        return copiedBitmap;
    }

    /**
     * A null bitmap leaves the previous mDrawingCanvas in place and stops onDraw from drawing
     * anything.
     */
    public void setDrawingBitmap(Bitmap bm) {
        mBitmap = bm;
        if (bm != null) {
            mDrawingCanvas = new Canvas(bm);
        }
    }

    public List<DrawAction> getDrawnPathList() {
        return drawnPathList;
    }

    public void setDrawnPathList(List<DrawAction> drawnPathList) {
        this.drawnPathList = drawnPathList;
        this.invalidate();
    }

    public List<DrawAction> getRemovedPathList() {
        return removedPathList;
    }

    public void setRemovedPathList(List<DrawAction> removedPathList) {
        this.removedPathList = removedPathList;
        this.invalidate();
    }

    public PointF getCanvasScale() {
        return new PointF(canvasScaleX, canvasScaleY);
    }

    /**
     * Takes effect on the next draw, which also rebuilds the matrix that touch mapping depends on;
     * no invalidate is issued here.
     */
    public void setCanvasScale(float scaleX, float scaleY) {
        this.canvasScaleX = scaleX;
        this.canvasScaleY = scaleY;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public Paint getArrowheadPaint() {
        return mArrowheadPaint;
    }

    public void setArrowheadPaint(Paint paint) {
        mArrowheadPaint = paint;
    }

    public Paint getErasePaint() {
        return mErasePaint;
    }

    public void setErasePaint(Paint paint) {
        mErasePaint = paint;
    }

    /**
     * Reports only whether stored actions exist; an in-progress shape and the contents of
     * removedPathList do not count.
     */
    public boolean isDrawingModified() {
        return drawnPathList != null && !drawnPathList.isEmpty();
    }

    /**
     * One finished shape: the main path with its paint, plus an arrowhead path and paint that
     * every tool except the arrow leaves null. The fields hold the references passed in.
     */
    public static class DrawAction {
        Path path;
        Paint paint;
        Path arrowheadPath;
        Paint arrowheadPaint;

        DrawAction(Path path, Paint paint, Path arrowheadPath, Paint arrowheadPaint) {
            this.path = path;
            this.paint = paint;
            this.arrowheadPath = arrowheadPath;
            this.arrowheadPaint = arrowheadPaint;
        }
    }
}
