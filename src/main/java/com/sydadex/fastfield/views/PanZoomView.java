package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.sydadex.fastfield.enums.DrawingTool;

/**
 * A FrameLayout that zooms (pinch) and pans (drag) its children. Over a DrawingView it does so
 * only while the pan/zoom tool is active; otherwise it passes the touches on to the children,
 * mapped into the zoomed content, so drawing lands where the finger is.
 */
public class PanZoomView extends FrameLayout {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix inverseMatrix = new Matrix();

    private float scale = 1.0f;
    private float translateX = 0.0f;
    private float translateY = 0.0f;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Keeps the point between the fingers where it is while the scale changes.
                float ratio = newScale / scale;
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * ratio;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * ratio;
                scale = newScale;
                applyTransform();
                return true;
            }
        });
    }

    /**
     * Pan and zoom are on when no child is a DrawingView, or when its active tool is PANZOOM.
     */
    private boolean isPanZoomActive() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DrawingView) {
                return ((DrawingView) getChildAt(i)).getActiveTool() == DrawingTool.PANZOOM;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isPanZoomActive()) {
            // The children see the touch in their own, unzoomed coordinates.
            MotionEvent mapped = MotionEvent.obtain(event);
            mapped.transform(inverseMatrix);
            boolean handled = super.dispatchTouchEvent(mapped);
            mapped.recycle();
            return handled;
        }

        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    // One finger pans; while two fingers pinch the scale detector moves the view.
                    if (!scaleDetector.isInProgress()) {
                        translateX += x - lastX;
                        translateY += y - lastY;
                        applyTransform();
                    }
                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked finger lifts, the pan continues from one still down.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        return true;
    }

    /**
     * Keeps the zoomed content covering the view (no empty margin can be dragged in), then
     * redraws.
     */
    private void applyTransform() {
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        translateX = Math.max(minX, Math.min(0.0f, translateX));
        translateY = Math.max(minY, Math.min(0.0f, translateY));

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        matrix.invert(inverseMatrix);

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
