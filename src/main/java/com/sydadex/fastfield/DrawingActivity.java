/*
 * Lets the user draw over a form photo and then writes the annotated result back into the form's
 * media directory. onCreate reads the field and file details from the intent, or from the saved
 * bundle after recreation. It loads the base image into a DrawingViewModel and sizes a transparent
 * DrawingView to match the image as it is shown. Four bottom-navigation popups (tools, line sizes,
 * colors, more) change the view model's state. On DONE or home, a background task merges the
 * overlay into the base image, rewrites the photo, its thumbnail and an overlay PNG, and keeps the
 * original EXIF data. The view model keeps bitmaps and menu choices across recreation, so
 * initialization steps skip work when a value already exists.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.databinding.ActivityDrawingBinding;
import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements NotesDialogListener so DrawingPhotoNotesDialog can hand edited note text back. That
 * text only updates mComment, which is returned to the caller in cleanupAndFinish.
 */
public class DrawingActivity extends AppCompatActivity implements DrawingPhotoNotesDialog.NotesDialogListener {
    /**
     * Labels shown in the retake picker; the click handler compares the picked entry against them
     * ignoring case.
     */
    public static final String CAMERA = "CAMERA";
    /**
     * Rebuilt each time showRetakePhotoPickerOptions runs, and the dialog's selected index is
     * looked up in it, so its order must match the items array built from it.
     */
    List<String> pickerItems = null;
    public static final String PHOTO_LIBRARY = "PHOTO LIBRARY";

    /**
     * Holds the base bitmap, the drawing bitmap, the initial display size and the active tool,
     * line and color menu ids. Because it outlives recreation, initializeFiles and the layout
     * listener only initialize values that are still null.
     */
    private DrawingViewModel viewModel;

    private static final String TAG = "DrawingActivity";

    private ImageView imageView;
    private DrawingView drawView;

    /**
     * When false, savePhotoFiles publishes the field key and file name to GlobalState as a pending
     * value.
     */
    private boolean mInlinePhoto;
    private boolean mAllowAnnotation;
    /**
     * Directory used when loading the capture_ and overlay_ files; savePhotoFiles writes to
     * currentForm.mediaDirectory() instead.
     */
    private String mMediaDirectory;
    /**
     * The photo's file name with extension; the capture_, overlay_ and thumb_ file names are all
     * derived from it.
     */
    private String mBaseImageFileNameWithExt;
    private String mPhotoQuality;
    private Field mField;
    private String mFieldKey;
    private String mParentFieldKey;
    private int mPosition;
    private String mComment;
    /**
     * Mutable bitmap decoded from an existing overlay PNG. It is used only when the layout
     * listener finds no drawing bitmap in the view model.
     */
    private Bitmap mOverlayImage;
    /**
     * Only carried through the state bundle; nothing else here reads it.
     */
    private int mRequestCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = null;
        // On recreation the saved bundle stands in for the intent extras, and onSaveInstanceState
        // writes the same keys, so one block below reads both sources.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }

        // Every field lookup goes through the current form, so without one the activity finishes
        // at once with a result code telling the caller the global state is invalid.
        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState currentForm null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        if(extras != null){
            mFieldKey = extras.getString("fieldKey");
            mParentFieldKey = extras.getString("parentFieldKey");
            // A parent key means the photo belongs to a subform field, which is looked up inside
            // that parent; otherwise the key names a top-level field.
            if(mParentFieldKey != null){
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
            mMediaDirectory = extras.getString("mediaDirectory");
            mBaseImageFileNameWithExt = extras.getString("photo");
            mPhotoQuality = extras.getString("photoQuality");
            mAllowAnnotation = extras.getBoolean("allowAnnotation");
            mInlinePhoto = extras.getBoolean("inlinePhoto");
            mPosition = extras.getInt("position");
            mRequestCode = extras.getInt("requestCode");
            mComment = extras.getString("comment");
        }

        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Photo Draw");
        }

        // ViewModelProviders.of(this) hands back the same DrawingViewModel instance for this
        // activity across configuration changes, which is what lets earlier strokes and menu
        // choices survive.
        viewModel = ViewModelProviders.of(this).get(DrawingViewModel.class);

        ActivityDrawingBinding binding = ActivityDrawingBinding.inflate(getLayoutInflater());
        binding.setViewmodel(viewModel);
        // Setting the lifecycle owner lets the binding observe the view model's LiveData and
        // refresh the layout when it changes.
        binding.setLifecycleOwner(this);

        setContentView(binding.getRoot());

        // Must run after viewModel is assigned and the extras are read, because it uses
        // mMediaDirectory and mBaseImageFileNameWithExt and stores the base bitmap into the view
        // model.
        initializeFiles();

        imageView = findViewById(R.id.imageView);
        drawView = findViewById(R.id.draw_view);
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // Each popup is built once, anchored to the bottom navigation, and shown on demand through
        // MenuPopupHelper when its navigation item is tapped.
        final PopupMenu tools = new PopupMenu(this, navigation);
        final PopupMenu lines = new PopupMenu(this, navigation);
        final PopupMenu colors = new PopupMenu(this, navigation);
        final PopupMenu more = new PopupMenu(this, navigation);

        // The displayed image size is unknown until layout, so this listener waits for a non-zero
        // ImageView size. After its first complete pass it unregisters itself, so later layouts do
        // not re-run it.
        drawView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                            // Size of the bitmap as actually drawn inside the ImageView: x is used
                            // as the width and y as the height.
                            Point displayedImage = Utilities.getDisplayedImageSize(imageView);
                            int height = displayedImage.y;
                            int width = displayedImage.x;

                            // Save the dimensions so subsequent bitmap scaling has a reference for calculating new scale
                            viewModel.setInitialBaseImageSize(displayedImage);

                            // Set dimensions for drawing canvas (transparent overlay) to match the displayed image
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)drawView.getLayoutParams();
                            layoutParams.height = height;
                            layoutParams.width = width;
                            drawView.setLayoutParams(layoutParams);

                            // Initialize or rescale canvas bitmap to match image dimensions
                            if (viewModel.getDrawingBitmap().getValue() == null) {
                                if (mOverlayImage != null) {
                                    if (mOverlayImage.getHeight() != height) {
                                        // We found an existing overlay image, but it doesn't match the currently displayed image. Scale as necessary.
                                        Bitmap bmp = Bitmap.createScaledBitmap(mOverlayImage, width, height, false);
                                        viewModel.setDrawingBitmap(bmp);
                                    } else {
                                        viewModel.setDrawingBitmap(mOverlayImage);
                                    }
                                } else {
                                    Bitmap overlayBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    viewModel.setDrawingBitmap(overlayBmp);
                                }
                            }

                            Point initialImageSize = viewModel.getInitialBaseImageSize();
                            // The canvas scale is the ratio of the current displayed size to the
                            // stored initial size. For example, an initial 1000x750 now shown at
                            // 500x375 gives 0.5 on both axes; equal sizes give 1.
                            if (initialImageSize != null && !displayedImage.equals(initialImageSize.x, initialImageSize.y)) {
                                // Scale the canvas when the displayed size differs from the initial size
                                float xScale = (float)width / (float)initialImageSize.x;
                                float yScale = (float)height / (float)initialImageSize.y;
                                drawView.setCanvasScale(xScale, yScale);
                            } else {
                                drawView.setCanvasScale(1, 1);
                            }

                            // Ensure the drawing overlay is centered over the image
                            drawView.setX((imageView.getWidth() - width) / 2);
                            drawView.setY((imageView.getHeight() - height) / 2);

                            // Grays every line-size icon except the active one; this runs here
                            // once the ImageView has been laid out and the lines menu is built.
                            resetLineMenuColors(lines.getMenu(), viewModel.getActiveLineMenuItem());

                            // removeOnGlobalLayoutListener exists from API 16; older releases only
                            // have the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= 16) {
                                drawView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                drawView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
        });

        // A null tint list keeps the icons' own colors, so the colored palette icon set by the
        // color menu shows as drawn.
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Casting each PopupMenu's menu to MenuBuilder lets MenuPopupHelper force icons to
                // show, which a plain PopupMenu does not. Undo acts directly on the view model
                // without a popup.
                switch (item.getItemId()) {
                    case R.id.menu_drawing_item_tool:
                        MenuPopupHelper helper = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder)tools.getMenu(), navigation);
                        helper.setForceShowIcon(true);
                        helper.show();
                        return true;
                    case R.id.menu_drawing_item_line:
                        MenuPopupHelper helper1 = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder)lines.getMenu(), navigation);
                        helper1.setForceShowIcon(true);
                        helper1.show();
                        return true;
                    case R.id.menu_drawing_item_color:
                        MenuPopupHelper helper2 = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder)colors.getMenu(), navigation);
                        helper2.setForceShowIcon(true);
                        helper2.show();
                        return true;
                    case R.id.menu_drawing_item_undo:
                        viewModel.undoLast();
                        return true;
                    case R.id.menu_drawing_item_more:
                        MenuPopupHelper helper3 = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder)more.getMenu(), navigation);
                        helper3.setForceShowIcon(true);
                        helper3.show();
                        return true;
                }
                return true;
            }
        });

        tools.inflate(R.menu.menu_drawing_tools);
        tools.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each tool item sets the matching DrawingTool. Only the eraser case also sets
                // erase mode here.
                switch (item.getItemId()) {
                    case R.id.drawing_tool_arrow:
                        viewModel.setActiveTool(DrawingTool.ARROW);
                        break;
                    case R.id.drawing_tool_circle:
                        viewModel.setActiveTool(DrawingTool.CIRCLE);
                        break;
                    case R.id.drawing_tool_pen:
                        viewModel.setActiveTool(DrawingTool.PEN);
                        break;
                    case R.id.drawing_tool_highlighter:
                        viewModel.setActiveTool(DrawingTool.HIGHLIGHTER);
                        break;
                    case R.id.drawing_tool_eraser:
                        viewModel.setActiveTool(DrawingTool.ERASER);
                        viewModel.setEraseMode(true);
                        break;
                    case R.id.drawing_tool_line:
                        viewModel.setActiveTool(DrawingTool.LINE);
                        break;
                    case R.id.drawing_tool_pan_zoom:
                        viewModel.setActiveTool(DrawingTool.PANZOOM);
                        break;
                    case R.id.drawing_tool_rectangle:
                        viewModel.setActiveTool(DrawingTool.RECTANGLE);
                        break;
                }

                // The chosen item id is stored so a recreated activity can replay it, and the
                // navigation icon is swapped for the tool's icon.
                viewModel.setActiveToolMenuItem(item.getItemId());
                navigation.getMenu().findItem(R.id.menu_drawing_item_tool).setIcon(item.getIcon());

                return true;
            }
        });
        // Apply the active tool selection right away
        tools.getMenu().performIdentifierAction(viewModel.getActiveToolMenuItem(), 0);

        lines.inflate(R.menu.menu_drawing_lines);
        final Menu linesMenu = lines.getMenu();
        // Tints the line icon at the index given by the selected size. This relies on the menu
        // items being in the same order as sizes 0 to 9.
        DrawableCompat.setTint(linesMenu.getItem(viewModel.getSelectedLineSize().getValue()).getIcon(), viewModel.getCurrentPaintColor());
        lines.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Line items map in order to sizes 0 through 9; the tint and gray reset then show
                // that item alone as selected.
                switch (item.getItemId()) {
                    case R.id.drawing_line_1:
                        viewModel.setSelectedLineSize(0);
                        break;
                    case R.id.drawing_line_2:
                        viewModel.setSelectedLineSize(1);
                        break;
                    case R.id.drawing_line_3:
                        viewModel.setSelectedLineSize(2);
                        break;
                    case R.id.drawing_line_4:
                        viewModel.setSelectedLineSize(3);
                        break;
                    case R.id.drawing_line_5:
                        viewModel.setSelectedLineSize(4);
                        break;
                    case R.id.drawing_line_6:
                        viewModel.setSelectedLineSize(5);
                        break;
                    case R.id.drawing_line_7:
                        viewModel.setSelectedLineSize(6);
                        break;
                    case R.id.drawing_line_8:
                        viewModel.setSelectedLineSize(7);
                        break;
                    case R.id.drawing_line_9:
                        viewModel.setSelectedLineSize(8);
                        break;
                    case R.id.drawing_line_10:
                        viewModel.setSelectedLineSize(9);
                        break;
                }

                viewModel.setActiveLineMenuItem(item.getItemId());

                // Highlight currently selected size
                DrawableCompat.setTint(item.getIcon(), viewModel.getCurrentPaintColor());

                resetLineMenuColors(linesMenu, item.getItemId());

                return true;
            }
        });
        // Replays the stored line item through the listener, reapplying its size and icon colors
        // at startup.
        lines.getMenu().performIdentifierAction(viewModel.getActiveLineMenuItem(), 0);

        colors.inflate(R.menu.menu_drawing_colors);
        final MenuItem colorPalette = navigation.getMenu().findItem(R.id.menu_drawing_item_color);
        colors.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.drawing_color_red:
                        // The color is stored as the decimal string of the ARGB int read from
                        // resources, and the navigation icon switches to the matching palette
                        // drawable.
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.red)));
                        colorPalette.setIcon(R.drawable.palette_red);
                        break;
                    case R.id.drawing_color_orange:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.orange)));
                        colorPalette.setIcon(R.drawable.palette_orange);
                        break;
                    case R.id.drawing_color_yellow:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.yellow)));
                        colorPalette.setIcon(R.drawable.palette_yellow);
                        break;
                    case R.id.drawing_color_green:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.green)));
                        colorPalette.setIcon(R.drawable.palette_green);
                        break;
                    case R.id.drawing_color_blue:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.blue)));
                        colorPalette.setIcon(R.drawable.palette_blue);
                        break;
                    case R.id.drawing_color_purple:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.purple)));
                        colorPalette.setIcon(R.drawable.palette_purple);
                        break;
                    case R.id.drawing_color_brown:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.brown)));
                        colorPalette.setIcon(R.drawable.palette_brown);
                        break;
                    case R.id.drawing_color_black:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.black)));
                        colorPalette.setIcon(R.drawable.palette_black);
                        break;
                    case R.id.drawing_color_gray:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.gray)));
                        colorPalette.setIcon(R.drawable.palette_gray);
                        break;
                    case R.id.drawing_color_white:
                        viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.white)));
                        colorPalette.setIcon(R.drawable.palette_white);
                        break;
                }

                // Stores the color item for replay. The loop then retints only the icon whose
                // index equals the draw view's selected size; the other icons keep the gray from
                // resetLineMenuColors.
                viewModel.setActiveColorsMenuItem(item.getItemId());

                // Set the colors of the line menu icons on color change
                Menu lineSizeMenu = lines.getMenu();
                for (int i=0; i < lineSizeMenu.size(); i++) {
                    if (drawView.getSelectedLineSize() == i) {
                        DrawableCompat.setTint(lineSizeMenu.getItem(i).getIcon(), viewModel.getCurrentPaintColor());
                    }
                }

                return true;
            }
        });

        // Replays the stored color item so the paint color and the palette icon are restored at
        // startup.
        colors.getMenu().performIdentifierAction(viewModel.getActiveColorsMenuItem(), 0);

        more.inflate(R.menu.menu_drawing_more);

        // Retake is offered only if the field allows at least one source, camera or photo library.
        if (!mField.getCameraEnabled() && !mField.getPhotoLibraryEnabled()) {
            // Retake Photo option will only be visible if the field has opt ins for both or one of camera and gallery
            more.getMenu().findItem(R.id.drawing_more_retake_photo).setVisible(false);
            more.getMenu().findItem(R.id.drawing_more_retake_photo).setEnabled(false);
        }

        more.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unhandled items return false so other handlers can still process them.
                switch (item.getItemId()) {
                    case R.id.drawing_more_retake_photo:
                        showRetakePhotoPickerOptions();
                        return true;
                    case R.id.drawing_more_redo:
                        viewModel.redoUndo();
                        return true;
                    case R.id.drawing_more_clear_drawing:
                        AlertDialog.Builder builder = new AlertDialog.Builder(DrawingActivity.this);

                        // Set the dialog title and message
                        builder.setTitle("Clear Drawing?")
                                .setMessage("Please confirm you want to clear the drawing. This can't be undone.")
                                // Add the buttons
                                .setPositiveButton("CLEAR", new DialogInterface.OnClickListener() {
                                    public void onClick (DialogInterface dialog,int id){
                                        // Create a new blank bitmap on the view model to be drawn to
                                        Bitmap base = viewModel.getDrawingBitmap().getValue();
                                        Bitmap newLayerBitmap;
                                        newLayerBitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
                                        viewModel.setDrawingBitmap(newLayerBitmap);

                                        // Clear the drawing view canvas
                                        drawView.clearDrawing();
                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Do nothing on Cancel
                                    }
                                });

                        // Create and show the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drawing_options, menu);

        // The options menu can be built before or without a field, so the check is skipped when
        // mField is null.
        if (mField != null){
            // Putting the constant first means a null field type simply counts as not
            // MultiPhotoPicker.
            if (!"MultiPhotoPicker".equals(mField.getFieldType())) {
                // Photo notes are available for MultiPhotoPickers only
                menu.findItem(R.id.menu_drawing_options_notes).setVisible(false);
                menu.findItem(R.id.menu_drawing_options_notes).setEnabled(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Home falls through to DONE, so both save. The task's onPostExecute then calls
            // cleanupAndFinish on the main thread.
            case android.R.id.home:   //Save and exit as if the user clicked DONE
            case R.id.action_done:  // User pressed done checkmark action bar item
                new SavePhotoFilesTask(this).execute();
                break;
            case R.id.menu_drawing_options_notes:
                // The dialog starts with the current comment, and its result returns through
                // onNotesDialogTextUpdate.
                DrawingPhotoNotesDialog notesDialog = new DrawingPhotoNotesDialog(mComment);

                notesDialog.show(getSupportFragmentManager(), "notesDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotesDialogTextUpdate(String result) {
        mComment = result;
    }

    private void showRetakePhotoPickerOptions() {

        pickerItems = new ArrayList<>();

        // Three paths. With both sources enabled, a picker lets the user choose, and the old file
        // name is passed back rather than deleted here. With only the library enabled, the old
        // photo is deleted and the library code is returned. Otherwise the photo is deleted and
        // the camera code is returned; the menu item is hidden when neither source is enabled.
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {

            pickerItems.add(CAMERA);
            pickerItems.add(PHOTO_LIBRARY);

            CharSequence[] items = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Retake Photo");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    // selectedIndex indexes the same list the items array was built from, so the
                    // order matches.
                    String picked = pickerItems.get(selectedIndex);
                    if (CAMERA.equalsIgnoreCase(picked)) {

                        // Pass along the file name of the photo being replaced
                        getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);

                        // The original intent is reused as the result, so the caller gets back its
                        // own extras plus the old file name.
                        setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
                        finish();

                    } else if (PHOTO_LIBRARY.equalsIgnoreCase(picked)) {

                        // Pass along the file name of the photo being replaced
                        getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);

                        setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
                        finish();
                    }
                }
            });

            // The positive button is labelled CANCEL and only dismisses the dialog.
            builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });


            AlertDialog alert = builder.create();

            alert.show();


        } else if (mField.getPhotoLibraryEnabled()) {

            pickerItems.add(PHOTO_LIBRARY);

            // Delete the old photo before choosing a new one
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);

            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();

        } else {

            // The field and position identify which stored photo is removed before the caller
            // captures a replacement.
            Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);   // Delete the old photo before choosing a new one at the same mPosition

            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();

        }

    }

    /**
     * Tints every item except the active one with the selector gray. It never tints the active
     * item; callers do that separately with the paint color.
     */
    private void resetLineMenuColors(Menu lineMenu, int activeMenuItem) {
        for (int i=0; i < lineMenu.size(); i++) {
            if (!(lineMenu.getItem(i).getItemId() == activeMenuItem)){
                // Set the non-selected icons to gray
                DrawableCompat.setTint(lineMenu.getItem(i).getIcon(), getResources().getColor(R.color.lineSelectorGray));
            }
        }
    }

    private void initializeFiles() {
        // Skipped when the view model already has a base image, so recreation does not reload
        // files from disk.
        if (viewModel.getBaseImage().getValue() == null){
            // Baseline copy process:
            //      1) Check to see if a 'capture_' copy exists in the mMediaDirectory. If not, copy it over from the original
            //      2) Next, look for a 'capture_' copy with a PNG extension in the filename.
            //          2a) If found, the PNG file is used as the base image
            //          2b) If not, the 'capture_' copy of the original is used as the base image

            // File copy process
            File noOverlayFile = new File(mMediaDirectory, "capture_" + mBaseImageFileNameWithExt);

            // The capture_ copy is made only once. savePhotoFiles rewrites the original name, not
            // this copy, so the copy keeps the unannotated photo. A failed copy is only logged.
            if (!noOverlayFile.exists()){
                try {
                    Utilities.copyFile(new File(mMediaDirectory, mBaseImageFileNameWithExt), noOverlayFile);
                } catch (IOException e) {
                    Utilities.logException(e);
                }
            }

            // Set the base image. Using the 'capture_' copy of the original file, or an extant PNG
            String filenameWithPng = "capture_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png");
            File existingOverlayFile = new File(mMediaDirectory, filenameWithPng);
            String base;
            if (!existingOverlayFile.exists()) {
                base = "capture_" + mBaseImageFileNameWithExt;
            } else {
                base = filenameWithPng;
            }


            // Load the base image and store it in the view model
            Bitmap baseBitmap = Utilities.loadImageByPath(mMediaDirectory, base);
            // Whichever file was chosen is decoded and kept in the view model; savePhotoFiles
            // later uses it as the full-resolution base.
            viewModel.setBaseImage(baseBitmap);

            // Grab an existing transparent overlay bitmap if one exists
            File overlay = new File(mMediaDirectory, "overlay_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));

            if(overlay.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inMutable lets the decoded overlay be drawn on when the layout listener passes
                // it to the view model unscaled.
                options.inMutable = true;
                mOverlayImage = BitmapFactory.decodeFile(overlay.getPath(), options);
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so a pending save does not keep a destroyed
     * activity alive; if the activity is gone, the save and finish are skipped.
     */
    private static class SavePhotoFilesTask extends AsyncTask<Object, String, Object> {

        private final WeakReference<DrawingActivity> drawingActivity;

        SavePhotoFilesTask (DrawingActivity context) {
            this.drawingActivity = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(String... strings) {

        }

        @Override
        protected void onCancelled() {
            if (drawingActivity.get() != null) {
                drawingActivity.get().isFinishing();
            }
        }

        @Override
        protected Form doInBackground(Object... params) {

            DrawingActivity activity = drawingActivity.get();
            if (activity != null) {
                activity.savePhotoFiles();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            DrawingActivity activity = drawingActivity.get();
            if (activity != null) {
                activity.isFinishing();
                activity.cleanupAndFinish();
            }

        }

    }

    /**
     * Merges the drawing with the full-resolution base image and replaces the photo, thumbnail and
     * overlay files; it returns early without writing if the base image is missing.
     */
    private void savePhotoFiles () {
        // Save the original base image file name as it was passed to the Drawing Activity in onCreate
        String baseImageFileName = mBaseImageFileNameWithExt;

        if (!mInlinePhoto) {
            // Set pending key and value
            GlobalState.getInstance().pendingFieldKey = mFieldKey;
            // The pending value is a one-element list holding the original file name; it is set
            // even when nothing was drawn.
            List<String> imageObject = new ArrayList<>();
            imageObject.add(baseImageFileName);
            GlobalState.getInstance().pendingFieldValue = imageObject;
        }

        // Only overwrite the file if changes have been made to the drawing
        if (drawView.isDrawingModified()) {

            Bitmap drawingBitmap = drawView.getBitmap();

            // Set defaults in case the intent doesn't provide them
            String imageExtension = ".jpg";
            String quality = "jpgmed";

            // Determine the photo extension originally set for this field so we delete the correct file
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("photoFileExt") != null) {
                    imageExtension = extras.getString("photoFileExt");
                }

                if (extras.getString("photoQuality") != null) {
                    quality = extras.getString("photoQuality");
                }
            }

            boolean mLocationPermissionGranted = Utilities.permissionLocation(this);

            // Baseline image is used as the base while the drawing layer is combined on top. Ensures highest possible output image quality
            Bitmap baselineImage = viewModel.getBaseImage().getValue();
            if (baselineImage == null) {
                Utilities.logError(TAG, "Base Image Null. Filename: " + baseImageFileName);
                return;
            }
            // The drawing layer is scaled to the base image size before merging. For example, a
            // 1000x750 drawing over a 4000x3000 photo is scaled 4x on each axis, without
            // filtering.
            Bitmap images = Utilities.flattenImages(baselineImage, Bitmap.createScaledBitmap(drawingBitmap, baselineImage.getWidth(), baselineImage.getHeight(),false));

            // Remove the file extension from the filename so we're left with the base name without an extension. The extension is added when the image is saved
            baseImageFileName = baseImageFileName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");

            // Grab the extant image file (base file before edits are applied). This ensures we preserve the EXIF data
            File originalFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), baseImageFileName + imageExtension);

            ExifInterface originalExif = null;
            if (originalFile.exists())
            {

                // Grab the EXIF data before deleting the image
                try {
                    // EXIF must be read before the file is deleted. A read failure is only logged
                    // and leaves originalExif null, which sends the code to the geotag path.
                    originalExif = new ExifInterface(GlobalState.getInstance().currentForm.mediaDirectory() + "/" + baseImageFileName + imageExtension);
                } catch (IOException e) {
                    Utilities.logException(e);
                }

                originalFile.delete();
            }

            // Delete the extant thumbnail file, Utilities.saveImageJPEG will save an updated one
            File thumbFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + baseImageFileName + ".jpg");
            if (thumbFile.exists()) {
                thumbFile.delete();
            }

            // Save a JPEG thumbnail
            Utilities.saveImageJPEG(images, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + baseImageFileName, GlobalState.getInstance().currentForm.mediaDirectory(), 100);

            // Save the full size image to file
            Utilities.saveImage(images, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, baseImageFileName, GlobalState.getInstance().currentForm.mediaDirectory(), quality);

            // Copy the EXIF data from the old file to the copy
            if (originalExif != null) {

                try {

                    // PNGs don't have or support EXIF data
                    if (!".png".equalsIgnoreCase(imageExtension)) {

                        // Writes the EXIF data now that the image has been moved back into place
                        ExifInterface newExif = new ExifInterface(GlobalState.getInstance().currentForm.mediaDirectory() + "/" + baseImageFileName + imageExtension);

                        // Copy key EXIF metadata from the old file to the new
                        Utilities.copyExif(newExif, originalExif, false);

                        newExif.saveAttributes();
                    }

                } catch (IOException ioe) {
                    Utilities.logException(ioe);
                    Utilities.logError(TAG, ioe.getMessage() + " on file: " + baseImageFileName + imageExtension);
                }

            } else {

                // No EXIF data to copy, so geotag the image if required and permitted
                if (mField.getGpsRequired() && mLocationPermissionGranted) {
                    Utilities.MarkGeoTagImage(GlobalState.getInstance().currentForm.mediaDirectory() + "/" + baseImageFileName + imageExtension, getApplicationContext(), null);
                }

            }

            // Deletes the previous overlay so the PNG saved next replaces it.
            File existingOverlayFile = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "overlay_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpeg$|(?i)\\.jpg$", ".png"));
            if(existingOverlayFile.exists()){
                existingOverlayFile.delete();
            }

            // Now save an overlay image as a PNG which will be used to render the artwork as a transparent overlay on top of the base image
            Utilities.saveImagePNG(drawingBitmap, drawingBitmap.getWidth(), drawingBitmap.getHeight(), "overlay_" + baseImageFileName, GlobalState.getInstance().currentForm.mediaDirectory());
        }
    }

    /**
     * Sends the photo details back to the caller. The field is marked modified even when the
     * drawing was unchanged.
     */
    private void cleanupAndFinish() {
        // Return the field key, position and photo details to the caller
        getIntent().putExtra("fieldKey", mFieldKey);
        getIntent().putExtra("parentFieldKey", mParentFieldKey);
        getIntent().putExtra("position", mPosition);
        getIntent().putExtra("photo", mBaseImageFileNameWithExt);
        getIntent().putExtra("photoQuality", mPhotoQuality);
        getIntent().putExtra("comment", mComment);

        // Send result back to the caller
        setResult(Activity.RESULT_OK, getIntent());

        mField.setModified(true);

        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The field key and photo quality are taken from mField rather than the stored copies; the
        // other keys mirror those read in onCreate.
        outState.putString("fieldKey", mField.getFieldKey());
        outState.putString("parentFieldKey", mParentFieldKey);
        outState.putString("photoQuality", mField.getPhotoQuality());
        outState.putInt("position", mPosition);
        outState.putString("photo", mBaseImageFileNameWithExt);
        outState.putString("comment", mComment);
        outState.putInt("requestCode", mRequestCode);
        outState.putBoolean("allowAnnotation", mAllowAnnotation);
        outState.putBoolean("inlinePhoto", mInlinePhoto);
        outState.putString("mediaDirectory", mMediaDirectory);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back is disabled; the DONE or home action saves and finishes the activity
    }
}
