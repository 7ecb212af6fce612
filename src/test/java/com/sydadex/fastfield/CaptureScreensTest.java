/*
 * Drives the form's capture and viewer screens end to end under Robolectric with native graphics.
 * Each test taps a field on a started form and reads the intent that the tap started for a result.
 * It then builds that screen from the intent and plays the outside side: the camera app, the NFC
 * dispatch or finger strokes. The finished screen's result code and intent are handed back to the
 * caller, and checks look at the model in gs.currentForm and at files in its media directory. The
 * helpers field, open, takePicture and returnResult are used in that order, and returnResult only
 * reads a screen's result once it is finishing.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.DrawingView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The capture and viewer screens, started from their fields. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreensTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Granted before each test so the capture screens can go on to start the camera intent
        // that takePicture expects as the next intent started for a result.
        shadowOf(gs).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The field view of the given type on the form's current page. */
    private static <T extends View> T field(FormActivity form, Class<T> type) {
        // Looks only at direct children of formLayout, so a field nested deeper is not found, and
        // the first match in child order wins when a page holds several of one type.
        ViewGroup layout = form.findViewById(R.id.formLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        // Failing here points at the page, for example a test that looks for a photo field without
        // first pressing Next.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Creates the screen that a tap started for a result. */
    private static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> type) {
        // Checks that the tap started exactly this screen class, then builds it from that same
        // intent so its extras reach onCreate; setup takes it through create, start and resume.
        assertNotNull(started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The camera app: writes its picture to EXTRA_OUTPUT and answers RESULT_OK without data. */
    private static void takePicture(Activity activity, Bitmap picture) throws Exception {
        // The next intent the screen started for a result must be the camera capture action, whose
        // EXTRA_OUTPUT Uri names where the picture has to go.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the JPEG through the content resolver to that Uri, as a camera app would, and
        // closes the stream before the result is delivered so the whole file is on disk when the
        // screen reads it.
        try (OutputStream stream = activity.getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        // RESULT_OK with null data is how the camera answers when EXTRA_OUTPUT was given, so the
        // screen has to read the picture from the Uri it chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity screen) {
        // The screen can finish only after its own work completes, so this waits for isFinishing;
        // reading the result earlier could give the default canceled result.
        waitUntil(screen::isFinishing);
        // Delivers the result against the original request intent, so the caller's
        // onActivityResult sees the request code it used.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void barcodeInCameraPictureFillsFieldAfterPictureWithoutOne() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        field(form, BarCodeReader.class).findViewById(R.id.barcodeReader).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        BarCodeScanActivity scan = open(started, BarCodeScanActivity.class);

        // A picture without a barcode keeps the screen open to try again.
        takePicture(scan, picture(800, 400, Color.WHITE));
        // The retry buttons show once the decode has run and failed, so isFinishing is checked
        // only after this wait.
        waitUntil(() -> scan.findViewById(R.id.scanButtons).getVisibility() == View.VISIBLE);
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.scanRetry).performClick();

        // Encodes the text as a 600 by 200 Code 128 matrix and paints it into an 800 by 400 white
        // picture at offset 100,100, which leaves a white margin of 100 pixels on every side (100
        // + 600 = 700 of 800, 100 + 200 = 300 of 400) around the bars.
        BitMatrix code = new Code128Writer().encode("ASSET-0042", BarcodeFormat.CODE_128, 600, 200);
        Bitmap picture = picture(800, 400, Color.WHITE);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                picture.setPixel(100 + x, 100 + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        takePicture(scan, picture);
        returnResult(form, started, scan);

        // Read from the form model rather than the view, which proves the returned intent was
        // applied to gs.currentForm.
        assertEquals("ASSET-0042", gs.currentForm.getField("asset_tag").getValue());
    }

    @Test
    public void nfcTagTextRecordFillsFieldAndValueCanBeTypedByHand() {
        // Turns NFC on in both places the platform reports it, the shadow adapter and the
        // FEATURE_NFC system feature, before the form is started.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(gs.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        NFCReader reader = field(form, NFCReader.class);
        reader.findViewById(R.id.nfcReader).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        // Kept as a controller instead of a built activity so that newIntent can deliver the tag
        // later, as onNewIntent does for a screen in foreground dispatch.
        ActivityController<NFCCaptureActivity> nfc = Robolectric.buildActivity(NFCCaptureActivity.class, started.intent).setup();

        // Android fills the tag into the foreground-dispatch intent and delivers it to the screen.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(nfc.get())).getIntent();
        // Copies the intent wrapped in the screen's dispatch PendingIntent so the tag goes to the
        // component the screen registered, then marks it as an NDEF discovery.
        Intent tag = new Intent(shadowOf(dispatch).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // One text record in language en; the field must take the record's text, not the tag ID
        // placed in EXTRA_ID.
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "GATE-7"))});
        tag.putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, (byte) 0xA2, 0x1F});
        nfc.newIntent(tag);
        returnResult(form, started, nfc.get());
        assertEquals("GATE-7", gs.currentForm.getField("nfc_tag").getValue());

        // Fetched again after the result so the checks read the view that is on the page now.
        reader = field(form, NFCReader.class);
        reader.findViewById(R.id.nfcValue).performClick();
        // Idles the main looper so the DialogFragment transaction runs and its dialog exists
        // before it is looked up by the tag nfcDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typed = (AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("nfcDialog")).getDialog();
        ((EditText) typed.findViewById(R.id.manualEntryValue)).setText("GATE-9");
        // The positive button must write the typed text to both the model and the field's value
        // label, as the two asserts after the idle show.
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GATE-9", gs.currentForm.getField("nfc_tag").getValue());
        assertEquals("GATE-9", ((TextView) reader.findViewById(R.id.nfcValue)).getText().toString());
    }

    @Test
    public void photoTakenWithCameraFillsPhotoField() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        // The photo picker is on the second page, and field only searches the current page, so
        // Next is pressed first.
        form.findViewById(R.id.btnNext).performClick();
        field(form, PhotoSinglePicker.class).findViewById(R.id.photoPicker).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        PhotoCaptureViewActivity capture = open(started, PhotoCaptureViewActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // Item 0 of the chooser dialog must lead to the camera, since takePicture requires the
        // next intent started for a result to be the capture action.
        takePicture(capture, picture(640, 480, Color.BLUE));
        returnResult(form, started, capture);

        // The field holds a file name relative to the form's media directory, so existence is
        // checked on the two joined.
        String photo = (String) gs.currentForm.getField("photo").getValue();
        assertNotNull(photo);
        assertTrue(new File(gs.currentForm.mediaDirectory(), photo).exists());
    }

    @Test
    public void photosTakenOneAfterAnotherAreAddedToMultiPhotoField() throws Exception {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        form.findViewById(R.id.btnNext).performClick();
        field(form, PhotoMultiPicker.class).findViewById(R.id.photoAdd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        PhotoMultiCaptureActivity multi = open(started, PhotoMultiCaptureActivity.class);
        // The multi screen starts the camera screen on its own as soon as it opens, with no tap in
        // between.
        ShadowActivity.IntentForResult cameraScreen = shadowOf(multi).getNextStartedActivityForResult();
        CameraCaptureActivity camera = open(cameraScreen, CameraCaptureActivity.class);

        takePicture(camera, picture(640, 480, Color.RED));
        // Take another keeps the camera screen open for a second shot; the second is portrait, 480
        // by 640, against the first's landscape 640 by 480.
        camera.findViewById(R.id.cameraTakeAnother).performClick();
        takePicture(camera, picture(480, 640, Color.GREEN));
        assertEquals("2 photos taken", ((TextView) camera.findViewById(R.id.cameraPhotoCount)).getText().toString());
        camera.findViewById(R.id.cameraDone).performClick();

        // Results unwind innermost first, camera to the multi screen and then the multi screen to
        // the form, because the multi screen only finishes after it has the camera's result.
        returnResult(multi, cameraScreen, camera);
        returnResult(form, started, multi);

        // Unchecked cast: a multi-photo field's value is a list of MultiPhoto, each naming a file
        // in the media directory.
        ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) gs.currentForm.getField("photos").getValue();
        assertEquals(2, photos.size());
        assertTrue(new File(gs.currentForm.mediaDirectory(), photos.get(1).getPhoto()).exists());

        // The photo listing keeps its field when the device is rotated.
        field(form, PhotoMultiPicker.class).findViewById(R.id.photoEdit).performClick();
        // Built from the intent that the Edit tap started; recreate then runs a full destroy and
        // create, and the list must still show both rows afterwards.
        ActivityController<PhotoMultiListingActivity> listing = Robolectric.buildActivity(
                PhotoMultiListingActivity.class, shadowOf(form).getNextStartedActivityForResult().intent).setup();
        listing.recreate();
        assertEquals(2, ((ListView) listing.get().findViewById(R.id.listItems)).getAdapter().getCount());
    }

    /** A finger stroke across the view, as the touch screen delivers it. */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        // All events share one down time t, as one gesture must; moves are 10 ms apart, so the
        // last comes at t + 100 and the up at t + 120.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced points in float arithmetic, for example from (20,100) to (200,200)
            // step 5 is at (110,150).
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idles so any redraw or save posted by the touch handling runs before the caller checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pixels of the drawing's red (#E53935) in the image file. */
    private static int redPixels(File file) {
        // Decodes the file on every call so the count reflects what is on disk now.
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        int red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int c = image.getPixel(x, y);
                // A loose colour band rather than an exact match, since the photo is stored as
                // JPEG and compression shifts colours; #E53935 is red 229, green 57, blue 53,
                // inside the band.
                if (Color.red(c) > 190 && Color.green(c) < 100 && Color.blue(c) < 100) {
                    red++;
                }
            }
        }
        return red;
    }

    @Test
    public void drawingOnInlinePhotoIsFlattenedIntoItsFile() {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        form.findViewById(R.id.btnNext).performClick();
        com.sydadex.fastfield.fieldmodels.Field sitePlan = gs.currentForm.getField("site_plan");
        // The inline photo's file name is filled in the background, so the test waits for a .jpg
        // name, then confirms the file starts with no red pixels.
        waitUntil(() -> String.valueOf(sitePlan.getValue()).endsWith(".jpg"));
        File photo = new File(gs.currentForm.mediaDirectory(), (String) sitePlan.getValue());
        assertEquals(0, redPixels(photo));

        field(form, PhotoStatic.class).findViewById(R.id.photoStatic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        DrawingActivity drawing = open(started, DrawingActivity.class);
        View canvas = drawing.findViewById(R.id.imageStack);
        DrawingView drawView = drawing.findViewById(R.id.draw_view);
        BottomNavigationView navigation = drawing.findViewById(R.id.bottom_navigation);

        // The first stroke is undone to show that undo clears the modified flag; only the second
        // stroke is left to be saved.
        stroke(canvas, 20, 100, 200, 200);
        assertTrue(drawView.isDrawingModified());
        // Undo is fired through the bottom navigation menu, and the looper is idled so its handler
        // runs before the flag is read.
        navigation.getMenu().performIdentifierAction(R.id.menu_drawing_item_undo, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawView.isDrawingModified());
        stroke(canvas, 30, 250, 250, 120);
        shadowOf(drawing).clickMenuItem(R.id.action_done);
        returnResult(form, started, drawing);

        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        // Red in the photo file itself shows the stroke was flattened into the JPEG; an overlay
        // PNG is also kept, named overlay_ plus the photo name with .png, for example a.jpg gives
        // overlay_a.png.
        assertTrue(redPixels(photo) > 0);
        assertTrue(new File(gs.currentForm.mediaDirectory(), "overlay_" + photo.getName().replace(".jpg", ".png")).exists());
    }

    @Test
    public void signatureDrawnWithFingerIsSavedForField() {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        form.findViewById(R.id.btnNext).performClick();
        field(form, SignaturePicker.class).findViewById(R.id.signaturePicker).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        SignatureCaptureViewActivity signature = open(started, SignatureCaptureViewActivity.class);

        // One stroke from (30,60) to (220,90) on the pad; save must leave a PNG named by the field
        // in the media directory.
        stroke(signature.findViewById(R.id.signaturePad), 30, 60, 220, 90);
        signature.findViewById(R.id.signatureSave).performClick();
        returnResult(form, started, signature);

        String file = (String) gs.currentForm.getField("signature").getValue();
        assertTrue(file.endsWith(".png"));
        assertTrue(new File(gs.currentForm.mediaDirectory(), file).exists());
    }

    @Test
    public void reportWithoutPdfViewerAppIsShownInApp() throws Exception {
        // Copies a sample PDF into the temp cache and points both gs.pdfFilePath and the intent
        // extra at that copy.
        File pdf = new File(Utilities.tempCacheDirectory(), "report.pdf");
        Files.copy(new File("stubs/server/data/media/safety_manual.pdf").toPath(), pdf.toPath());
        gs.pdfFilePath = pdf.getPath();
        // With checkActivities on, starting an activity that nothing can handle throws as on a
        // device, so with no outside PDF viewer installed the report has to open in the app.
        shadowOf(gs).checkActivities(true);

        PDFReportActivity pdfReport = Robolectric.buildActivity(PDFReportActivity.class,
                new Intent(gs, PDFReportActivity.class).putExtra("pdfFilePath", pdf.getPath())).setup().get();
        ReportDefaultActivity report = next(pdfReport, ReportDefaultActivity.class);

        PDFView pdfView = report.findViewById(R.id.reportPdfView);
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        // A page count above zero shows the PDF was actually loaded, not only that the view is
        // visible.
        assertTrue(pdfView.getPageCount() > 0);
    }

    @Test
    public void webLinkFieldOpensItsPageInApp() {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        field(form, WebLink.class).findViewById(R.id.webLink).performClick();
        WebLinkActivity web = open(shadowOf(form).getNextStartedActivityForResult(), WebLinkActivity.class);
        // The shadow WebView records the last URL it was asked to load, which must equal the
        // field's value.
        String url = shadowOf((WebView) web.findViewById(R.id.webLinkView)).getLastLoadedUrl();
        assertEquals(gs.currentForm.getField("manual_link").getValue(), url);
        assertTrue(url.endsWith("/pages/safety.html"));
    }

    /**
     * A solid-colour ARGB_8888 bitmap stands in for a camera shot; it holds no barcode or red
     * strokes unless some are painted in later.
     */
    private static Bitmap picture(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    @Test
    public void dateDialogDismissedOnEmptyDateFieldLeavesItEmpty() {
        FormActivity form = startForm(logInAsJane(), 2, "Site Inspection").get();
        field(form, DatePicker.class).findViewById(R.id.datePicker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling closes the dialog without a date being chosen, so the field's value must stay
        // null.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(gs.currentForm.getField("inspection_date").getValue());
    }
}
