/*
 * Keeps a DrawingView and an image view in step with a DrawingViewModel's ten LiveData sources,
 * using one bit of mDirtyFlags per source. onFieldChange sets the bit for a changed source and
 * returns true. setViewmodel sets 0x400 and invalidateAll sets 0x800, and each of these requests a
 * rebind. executeBindings takes and clears the flags under the lock. It then reads and
 * re-registers only the sources whose mask matches, and pushes those values into the views. The
 * views reach the superclass through the bindings array: the constructor clears the tags on slots
 * 0 to 2, and slots 3 and 4 come from the id map below.
 */
package com.sydadex.fastfield.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.views.DrawingView;

/**
 * drawView, imageView and mViewmodel are not declared here. They come from ActivityDrawingBinding,
 * whose constructor receives the cast views.
 */
public class ActivityDrawingBindingImpl extends ActivityDrawingBinding {

    /**
     * Passed to mapBindings as null, so no included-layout information is supplied.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to fixed slots of the bindings array: imageStack fills slot 3, cast to
        // PanZoomView, and bottom_navigation fills slot 4, cast to BottomNavigationView. Changing
        // a slot here requires the same change to the casts in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imageStack, 3);
        sViewsWithIds.put(R.id.bottom_navigation, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityDrawingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the length of the bindings array that mapBindings builds. It must cover every slot
        // the private constructor reads, indexes 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityDrawingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 is the number of local observable slots. It matches localFieldIds 0 to 9 used by
        // onFieldChange and by the updateLiveDataRegistration calls in executeBindings, so adding
        // a source means raising it.
        super(bindingComponent, root, 10
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[4]
            , (com.sydadex.fastfield.views.DrawingView) bindings[2]
            , (com.sydadex.fastfield.views.PanZoomView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            );
        // The tags on slot 2 (drawView) and slot 1 (imageView) are cleared once these views are
        // held directly.
        this.drawView.setTag(null);
        this.imageView.setTag(null);
        // Slot 0 is the root LinearLayout. It is kept only so its tag can be cleared before
        // setRootTag runs on root.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings pass reads every source and sets
        // every view, even before a viewmodel is supplied.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x800 instead of OR-ing it is enough because every mask in
                // executeBindings includes 0x800 (0xc01 is 0x800 | 0x400 | 0x1, and so on). This
                // one bit therefore selects all ten reads and all ten view updates.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a pass is pending, including a bit that onFieldChange set after
            // the last executeBindings cleared the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only variable id 1 is handled. Any other id returns false and leaves the binding
        // unchanged, so callers can tell the variable was not applied.
        boolean variableSet = true;
        // 1 is the id of the "viewmodel" variable
        if (1 == variableId) {
            setViewmodel((com.sydadex.fastfield.viewmodels.DrawingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.sydadex.fastfield.viewmodels.DrawingViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // 0x400 appears in every mask, so a new viewmodel, or null, causes all ten LiveData
            // sources to be fetched and re-registered. With null, each value falls back to null,
            // false or 0 before it reaches the views.
            mDirtyFlags |= 0x400L;
        }
        // Property id 1 is the same id that setVariable accepts, so listeners on this binding hear
        // that the viewmodel variable changed.
        notifyPropertyChanged(1);
        // requestRebind schedules the pass that consumes bit 0x400.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration in executeBindings. Each
        // case casts the object to that slot's LiveData type and sets its dirty bit. An unknown
        // slot returns false, meaning nothing needs rebinding.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelDrawingBitmap((androidx.lifecycle.LiveData<android.graphics.Bitmap>) object, fieldId);
            case 1 :
                return onChangeViewmodelErasePaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 2 :
                return onChangeViewmodelPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 3 :
                return onChangeViewmodelArrowheadPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 4 :
                return onChangeViewmodelDrawableBaseImage((androidx.lifecycle.LiveData<android.graphics.drawable.Drawable>) object, fieldId);
            case 5 :
                return onChangeViewmodelDrawnPathList((androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>>) object, fieldId);
            case 6 :
                return onChangeViewmodelActiveTool((androidx.lifecycle.LiveData<DrawingTool>) object, fieldId);
            case 7 :
                return onChangeViewmodelRemovedPathList((androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>>) object, fieldId);
            case 8 :
                return onChangeViewmodelEraseMode((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 9 :
                return onChangeViewmodelSelectedLineSize((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelDrawingBitmap(androidx.lifecycle.LiveData<android.graphics.Bitmap> ViewmodelDrawingBitmap, int fieldId) {
        // Only fieldId 0 marks the source dirty; other ids return false. Bit 0x1 is picked up by
        // mask 0xc01, which reads drawingBitmap and calls setDrawingBitmap.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelErasePaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelErasePaint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelPaint, int fieldId) {
        // Bit 0x4 feeds mask 0xc04, which re-reads paint and calls only setPaint; the other nine
        // sources are not touched.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelArrowheadPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelArrowheadPaint, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelDrawableBaseImage(androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> ViewmodelDrawableBaseImage, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelDrawnPathList(androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>> ViewmodelDrawnPathList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelActiveTool(androidx.lifecycle.LiveData<DrawingTool> ViewmodelActiveTool, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelRemovedPathList(androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>> ViewmodelRemovedPathList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelEraseMode(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelEraseMode, int fieldId) {
        // Bit 0x100 selects mask 0xd00 (0x800 | 0x400 | 0x100), so an eraseMode change re-reads
        // only eraseMode and calls setEraseMode.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSelectedLineSize(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSelectedLineSize, int fieldId) {
        // Bit 0x200 is the last per-source bit. The 0x400 and 0x800 bits above it are the
        // viewmodel and full-refresh bits that every mask shares.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags inside the lock means a change arriving during this pass
        // sets a fresh bit for the next pass instead of being wiped by this one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.Bitmap viewmodelDrawingBitmapGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.Bitmap> viewmodelDrawingBitmap = null;
        int viewmodelSelectedLineSizeGetValueJavaLangObjectNull = 0;
        // mViewmodel is read once, so every source in this pass comes from the same viewmodel even
        // if setViewmodel runs meanwhile.
        com.sydadex.fastfield.viewmodels.DrawingViewModel viewmodel = mViewmodel;
        android.graphics.Paint erasePaintValue = null;
        android.graphics.Paint viewmodelPaintValue = null;
        androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>> viewmodelDrawnPathList = null;
        boolean viewmodelEraseModeGetValueJavaLangObjectNull = false;
        android.graphics.Paint viewmodelArrowheadPaintValue = null;
        java.util.List<DrawingView.DrawAction> viewmodelDrawnPathListGetValue = null;
        java.util.List<DrawingView.DrawAction> viewmodelRemovedPathListGetValue = null;
        androidx.lifecycle.LiveData<DrawingTool> viewmodelActiveTool = null;
        androidx.lifecycle.LiveData<java.util.List<DrawingView.DrawAction>> viewmodelRemovedPathList = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelArrowheadPaint = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelEraseMode = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelErasePaint = null;
        java.lang.Integer viewmodelSelectedLineSizeGetValueJavaLangObject = null;
        android.graphics.Bitmap viewmodelDrawingBitmapValue = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelPaint = null;
        androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> viewmodelDrawableBaseImage = null;
        android.graphics.drawable.Drawable viewmodelDrawableBaseImageGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelSelectedLineSize = null;
        DrawingTool viewmodelActiveToolGetValue = null;
        java.lang.Boolean viewmodelEraseModeGetValueJavaLangObject = null;

        // 0xfff covers bits 0 to 11. With none of them set, no source is read and every local
        // keeps its null, false or 0 default.
        if ((dirtyFlags & 0xfffL) != 0) {


            // 0xc01 combines full refresh 0x800, new viewmodel 0x400 and the drawingBitmap bit
            // 0x1. For example, flags of 0x400 after setViewmodel pass this test and every other
            // read below.
            if ((dirtyFlags & 0xc01L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.drawingBitmap
                        viewmodelDrawingBitmap = viewmodel.getDrawingBitmap();
                    }
                    // Slot 0 is the localFieldId that onFieldChange maps to
                    // onChangeViewmodelDrawingBitmap. The call happens whether or not the
                    // viewmodel or its LiveData is null.
                    updateLiveDataRegistration(0, viewmodelDrawingBitmap);


                    // A null LiveData leaves the value null, and that null still reaches
                    // setDrawingBitmap below.
                    if (viewmodelDrawingBitmap != null) {
                        // read viewmodel.drawingBitmap.getValue()
                        viewmodelDrawingBitmapGetValue = viewmodelDrawingBitmap.getValue();
                    }

                    viewmodelDrawingBitmapValue = viewmodelDrawingBitmapGetValue;
            }
            if ((dirtyFlags & 0xc02L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.erasePaint
                        viewmodelErasePaint = viewmodel.getErasePaint();
                    }
                    updateLiveDataRegistration(1, viewmodelErasePaint);


                    if (viewmodelErasePaint != null) {
                        // read viewmodel.erasePaint.getValue()
                        erasePaintValue = viewmodelErasePaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc04L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.paint
                        viewmodelPaint = viewmodel.getPaint();
                    }
                    updateLiveDataRegistration(2, viewmodelPaint);


                    if (viewmodelPaint != null) {
                        // read viewmodel.paint.getValue()
                        viewmodelPaintValue = viewmodelPaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc08L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.arrowheadPaint
                        viewmodelArrowheadPaint = viewmodel.getArrowheadPaint();
                    }
                    updateLiveDataRegistration(3, viewmodelArrowheadPaint);


                    if (viewmodelArrowheadPaint != null) {
                        // read viewmodel.arrowheadPaint.getValue()
                        viewmodelArrowheadPaintValue = viewmodelArrowheadPaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc10L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.drawableBaseImage
                        viewmodelDrawableBaseImage = viewmodel.getDrawableBaseImage();
                    }
                    updateLiveDataRegistration(4, viewmodelDrawableBaseImage);


                    if (viewmodelDrawableBaseImage != null) {
                        // read viewmodel.drawableBaseImage.getValue()
                        viewmodelDrawableBaseImageGetValue = viewmodelDrawableBaseImage.getValue();
                    }
            }
            if ((dirtyFlags & 0xc20L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.drawnPathList
                        viewmodelDrawnPathList = viewmodel.getDrawnPathList();
                    }
                    // Slot numbers must stay in step with onFieldChange, where slot 5 is also
                    // drawnPathList. A mismatch would route changes to the wrong handler and dirty
                    // bit.
                    updateLiveDataRegistration(5, viewmodelDrawnPathList);


                    if (viewmodelDrawnPathList != null) {
                        // read viewmodel.drawnPathList.getValue()
                        viewmodelDrawnPathListGetValue = viewmodelDrawnPathList.getValue();
                    }
            }
            if ((dirtyFlags & 0xc40L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.activeTool
                        viewmodelActiveTool = viewmodel.getActiveTool();
                    }
                    updateLiveDataRegistration(6, viewmodelActiveTool);


                    if (viewmodelActiveTool != null) {
                        // read viewmodel.activeTool.getValue()
                        viewmodelActiveToolGetValue = viewmodelActiveTool.getValue();
                    }
            }
            if ((dirtyFlags & 0xc80L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.removedPathList
                        viewmodelRemovedPathList = viewmodel.getRemovedPathList();
                    }
                    updateLiveDataRegistration(7, viewmodelRemovedPathList);


                    if (viewmodelRemovedPathList != null) {
                        // read viewmodel.removedPathList.getValue()
                        viewmodelRemovedPathListGetValue = viewmodelRemovedPathList.getValue();
                    }
            }
            if ((dirtyFlags & 0xd00L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.eraseMode
                        viewmodelEraseMode = viewmodel.getEraseMode();
                    }
                    updateLiveDataRegistration(8, viewmodelEraseMode);


                    if (viewmodelEraseMode != null) {
                        // read viewmodel.eraseMode.getValue()
                        viewmodelEraseModeGetValueJavaLangObject = viewmodelEraseMode.getValue();
                    }

                    // safeUnbox turns a null Boolean into false, whether the null came from the
                    // viewmodel, the LiveData or the value. setEraseMode therefore always gets a
                    // primitive.
                    viewmodelEraseModeGetValueJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelEraseModeGetValueJavaLangObject);
            }
            if ((dirtyFlags & 0xe00L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.selectedLineSize
                        viewmodelSelectedLineSize = viewmodel.getSelectedLineSize();
                    }
                    updateLiveDataRegistration(9, viewmodelSelectedLineSize);


                    if (viewmodelSelectedLineSize != null) {
                        // read viewmodel.selectedLineSize.getValue()
                        viewmodelSelectedLineSizeGetValueJavaLangObject = viewmodelSelectedLineSize.getValue();
                    }

                    // A null Integer unboxes to 0 here, so setSelectedLineSize receives 0 when no
                    // size is available.
                    viewmodelSelectedLineSizeGetValueJavaLangObjectNull = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSelectedLineSizeGetValueJavaLangObject);
            }
        }

        // Each view update uses the same mask as its read above, so a setter only runs with a
        // value read in this pass. A mismatched mask would push a default null or 0 into drawView.
        if ((dirtyFlags & 0xc40L) != 0) {

            this.drawView.setActiveTool(viewmodelActiveToolGetValue);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            this.drawView.setDrawingBitmap(viewmodelDrawingBitmapValue);
        }
        if ((dirtyFlags & 0xc20L) != 0) {

            this.drawView.setDrawnPathList(viewmodelDrawnPathListGetValue);
        }
        if ((dirtyFlags & 0xc80L) != 0) {

            this.drawView.setRemovedPathList(viewmodelRemovedPathListGetValue);
        }
        if ((dirtyFlags & 0xc04L) != 0) {

            this.drawView.setPaint(viewmodelPaintValue);
        }
        if ((dirtyFlags & 0xc08L) != 0) {

            this.drawView.setArrowheadPaint(viewmodelArrowheadPaintValue);
        }
        if ((dirtyFlags & 0xc02L) != 0) {

            this.drawView.setErasePaint(erasePaintValue);
        }
        if ((dirtyFlags & 0xe00L) != 0) {

            this.drawView.setSelectedLineSize(viewmodelSelectedLineSizeGetValueJavaLangObjectNull);
        }
        if ((dirtyFlags & 0xd00L) != 0) {

            this.drawView.setEraseMode(viewmodelEraseModeGetValueJavaLangObjectNull);
        }
        if ((dirtyFlags & 0xc10L) != 0) {

            // The base image goes to imageView through ImageViewBindingAdapter rather than through
            // a DrawingView setter. A null Drawable is passed on as is.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageView, viewmodelDrawableBaseImageGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.drawingBitmap
        flag 1 (0x2L): viewmodel.erasePaint
        flag 2 (0x4L): viewmodel.paint
        flag 3 (0x8L): viewmodel.arrowheadPaint
        flag 4 (0x10L): viewmodel.drawableBaseImage
        flag 5 (0x20L): viewmodel.drawnPathList
        flag 6 (0x40L): viewmodel.activeTool
        flag 7 (0x80L): viewmodel.removedPathList
        flag 8 (0x100L): viewmodel.eraseMode
        flag 9 (0x200L): viewmodel.selectedLineSize
        flag 10 (0x400L): viewmodel
        flag 11 (0x800L): null
    flag mapping end*/
}
