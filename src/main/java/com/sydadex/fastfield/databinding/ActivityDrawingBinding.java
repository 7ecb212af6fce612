package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;
import com.sydadex.fastfield.views.PanZoomView;

/**
 * Binding of layout activity_drawing: the views ActivityDrawingBindingImpl maps and the
 * "viewmodel" variable it binds to them.
 */
public abstract class ActivityDrawingBinding extends ViewDataBinding {

    @NonNull
    public final BottomNavigationView bottomNavigation;

    @NonNull
    public final DrawingView drawView;

    @NonNull
    public final PanZoomView imageStack;

    @NonNull
    public final AppCompatImageView imageView;

    @Bindable
    protected DrawingViewModel mViewmodel;

    protected ActivityDrawingBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     BottomNavigationView bottomNavigation, DrawingView drawView, PanZoomView imageStack,
                                     AppCompatImageView imageView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomNavigation = bottomNavigation;
        this.drawView = drawView;
        this.imageStack = imageStack;
        this.imageView = imageView;
    }

    public abstract void setViewmodel(@Nullable DrawingViewModel viewmodel);

    /**
     * Inflates activity_drawing and binds it directly. There is no generated binder mapper in this
     * build, so DataBindingUtil cannot be asked for the binding.
     */
    @NonNull
    public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_drawing, null, false);
        return new ActivityDrawingBindingImpl(null, root);
    }
}
