/*
 * Drives the app's real activities under Robolectric to check kiosk mode, anonymous dispatch
 * links, push messages, the form-already-open alert, and audio, video and location capture,
 * reading results back through the server and the shared gs state. The helpers at the top move a
 * test between screens: child builds the activity the current screen started for a result,
 * returnTo hands that result back, and field finds a field view on the current page by its label.
 * The media and location tests set the device state before acting, such as granted permissions,
 * system features, recorder and retriever data, and location fixes, because the shadows produce
 * none of it themselves. Each test starts from the application that freshDevice fetches before it
 * runs.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Kiosk mode, anonymous dispatch links, push alerts, launch-conflict alert, audio, video, location. */
public class KioskAnonPushMediaTest extends AppTest {
    /**
     * Token encoded into the link path by anonLink and used as the key for
     * server.anonDispatchStatus; "anon-000000" serves elsewhere as a token the server does not
     * know.
     */
    private static final String ANON = "anon-7f3c9a";
    /**
     * Form 102 in the kiosk test; its single required text field is the one labelled Visitor that
     * the test types into.
     */
    private static final String VISITOR_LOG = """
        {"formName": "Visitor Log", "page": [{"pageName": "Visit", "section": [{"sectionKey": "visit", "field": [
          {"fieldKey": "visitor", "fieldName": "Visitor", "fieldType": "SingleLineEntryAlpha", "required": true, "enabled": true}]}]}]}
        """;
    /** Opened offline for the capture screens' branches. */
    private static final String CAPTURE_FORM = """
        {"formId": 601, "formName": "Capture check", "page": [{"pageName": "Capture", "section": [{"sectionKey": "c", "field": [
          {"fieldKey": "clip", "fieldName": "Clip", "fieldType": "AudioPicker", "value": "clip.3gp", "enabled": true},
          {"fieldKey": "film", "fieldName": "Film", "fieldType": "VideoPicker", "cameraEnabled": true, "enabled": true},
          {"fieldKey": "spot", "fieldName": "Spot", "fieldType": "LocationPicker", "captureTimeStamp": true, "enabled": true},
          {"fieldKey": "depot", "fieldName": "Depot", "fieldType": "LocationPicker", "enabled": true,
           "value": {"latitude": 47.5, "longitude": -122.3, "horizontal_accuracy": 5, "vertical_accuracy": 5}},
          {"fieldKey": "meter", "fieldName": "Meter", "fieldType": "SingleLineEntryAlpha", "captureGeoLocation": true,
           "captureTimeStamp": true, "enabled": true}]}]}]}
        """;

    /**
     * The Robolectric application, fetched anew before each test; tests grant permissions on it,
     * toggle package manager features through it and drain the activities it started.
     */
    private Application app;
    /**
     * Shadow of the system LocationManager; tests enable the GPS provider and feed it fixes or a
     * last known location through this.
     */
    private ShadowLocationManager locations;

    /**
     * Runs before each test, so app and locations always belong to the current test's application.
     */
    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf(app.getSystemService(LocationManager.class));
    }

    // ---------------------------------------------------------------- moving through the app

    /** Waits for the list's rows and taps the first one that {@code match} accepts. */
    private static void tapRow(Supplier<ListView> list, Predicate<Object> match) {
        // The adapter may be set or filled only after the screen's work finishes, so this polls
        // until rows exist; without it the loop could see zero rows and throw at once.
        waitUntil(() -> list.get().getAdapter() != null && list.get().getAdapter().getCount() > 0);
        ListView rows = list.get();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (match.test(rows.getAdapter().getItem(i))) {
                // The row view comes from the adapter's getView, and position and id are both i,
                // so the list's item click listener runs just as it would for a tap.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        // Thrown when every row fails match, including when the list holds rows that are not of
        // the expected type.
        throw new AssertionError("no such row");
    }

    /** Starts Site Inspection from All Forms and turns to its Evidence page. */
    private FormActivity evidencePage() {
        FormActivity form = startForm(logInAsJane(), 2, 101).get();
        // Next moves off the first page; idling the looper lets the posted page change finish
        // before the caller looks up views.
        form.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** Opens a form offline, as LibraryDetailFragment does: a new instance, then FormActivity. */
    private FormActivity openOffline(String json) throws Exception {
        // The session values are set before the instance is created, and FormActivity is then
        // built with no intent, so the form it shows comes from the state startFormInstance leaves
        // in gs, as later reads of gs.currentForm assume.
        gs.currentUserId = 34;
        gs.currentAccountId = 12;
        gs.workOffline = true;
        new LibraryUtils(app).startFormInstance(new Form(new JSONObject(json)));
        return Robolectric.buildActivity(FormActivity.class).setup().get();
    }

    /** Creates the screen that {@code from} started for a result. */
    private static <T extends Activity> T child(Activity from, Class<T> type) {
        // Pops the result request that from made, which carries the intent the child will be built
        // with.
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        // The same start also sits in the plain started-activity queue, so it is popped here too;
        // otherwise a later getNextStartedActivity, as in next or push, would see it again.
        shadowOf(from).getNextStartedActivity();
        // Fails fast if from opened some other screen than the one the test expects.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Built with the started intent so the child sees the same extras and request as on a
        // device.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the result of the finished screen {@code child} back to {@code from}. */
    private static void returnTo(Activity from, Activity child) {
        // Only a child that called finish has a result to hand back.
        assertTrue(child.isFinishing());
        // receiveResult matches the pending request by the child's intent and calls from's
        // onActivityResult with the child's result code and data; idling then runs any UI updates
        // that onActivityResult posted.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The field view of the current page that shows the given label. */
    private static <T extends View> T field(Activity form, Class<T> type, String label) {
        // Only the direct children of formLayout are searched, so only the current page counts.
        // The first child of the requested type whose subtree holds text containing the label
        // wins; TextView's search ignores case, so a label that is part of another label can match
        // the wrong field.
        LinearLayout layout = form.findViewById(R.id.formLayout);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            // The type test is on the child itself, not on the view whose text matched, so the
            // label must sit inside the field view.
            if (type.isInstance(layout.getChildAt(i)) && !found.isEmpty()) {
                return type.cast(layout.getChildAt(i));
            }
            // Cleared so that a text match under one child is not credited to the next child.
            found.clear();
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * Taps the view with id button inside the labelled field, such as the picker area that opens a
     * capture screen.
     */
    private static void tap(Activity form, Class<? extends View> type, String label, int button) {
        field(form, type, label).findViewById(button).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * AlertDialog puts its message text in android.R.id.message, so this reads the message of the
     * most recent dialog.
     */
    private static String dialogMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * Expects the kiosk password dialog to be the latest dialog; the positive button submits what
     * was typed.
     */
    private static void enterKioskPassword(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.kioskPassword)).setText(password);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private void allow(String... permissions) {
        // Granting on the shadow application makes permission checks in the app report these as
        // granted.
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * The fix is stamped with the current wall clock time, so code that reads the fix's time sees
     * a recent one.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    // ---------------------------------------------------------------- kiosk mode

    @Test
    public void kioskFormSubmitsAndRestartsUntilAdminPasswordExits() {
        // Form 102 must exist on the server and the kiosk menu must be shown for the user before
        // the form can open in kiosk mode.
        server.publishForm(102, VISITOR_LOG);
        server.setMenuHidden(JANE, "kiosk", false);
        FormActivity form = startForm(logInAsJane(), 6, 102).get();
        // Opening the form this way turns kiosk mode on, and the action bar title then offers the
        // exit.
        assertTrue(gs.kioskMode);
        assertEquals("Exit Kiosk (Visitor Log)", form.getSupportActionBar().getTitle().toString());

        type(form, "Visitor", "Ann Lee");
        submit(form);
        // A kiosk submission leads to the completion screen, not back to the library.
        KioskCompleteActivity done = next(form, KioskCompleteActivity.class);
        assertTrue(server.result(server.resultIds().get(0)).contains("Ann Lee"));
        // Back on the completion screen is ignored, so in kiosk mode it cannot be left that way.
        done.onBackPressed();
        assertFalse(done.isFinishing());

        // The button is found by its text, so this breaks if its label changes.
        ArrayList<View> startNew = new ArrayList<>();
        done.getWindow().getDecorView().findViewsWithText(startNew, "Start New Form", View.FIND_VIEWS_WITH_TEXT);
        startNew.get(0).performClick();
        FormActivity again = next(done, FormActivity.class);
        // Start New Form opens the same kiosk form again.
        assertEquals(102, gs.currentForm.getFormId());
        // Back on a kiosk form asks for a password; only the correct one finishes the form and
        // turns kiosk mode off.
        again.onBackPressed();
        enterKioskPassword(JANE_PASSWORD);
        assertTrue(again.isFinishing());
        assertFalse(gs.kioskMode);
    }

    @Test
    public void kioskStartNewWithFormGoneFromDeviceLeavesTheScreenUsable() {
        logInAsJane();
        // Kiosk mode points at form 999, which was never published, so Start New Form has no form
        // to open.
        gs.kioskMode = true;
        gs.kioskFormId = 999;
        KioskCompleteActivity done = Robolectric.buildActivity(KioskCompleteActivity.class).setup().get();
        ArrayList<View> startNew = new ArrayList<>();
        done.getWindow().getDecorView().findViewsWithText(startNew, "Start New Form", View.FIND_VIEWS_WITH_TEXT);
        startNew.get(0).performClick();
        // Whatever dialog the tap shows must close again, and no screen is started, so the
        // completion screen stays in use.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(done).getNextStartedActivity());
    }

    @Test
    public void kioskKeepsFormOnWrongPasswordAndSignsInAgainWhenSessionExpired() {
        server.setMenuHidden(JANE, "kiosk", false);
        ActivityController<FormActivity> controller = startForm(logInAsJane(), 6, 103);
        FormActivity form = controller.get();
        // The home button leaves kiosk mode through the same password prompt as back.
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        enterKioskPassword("not-the-password");
        // A wrong password shows an error message that offers to retry.
        assertTrue(dialogMessage().contains("incorrect"));
        button(DialogInterface.BUTTON_POSITIVE); // RETRY asks again
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.kioskPassword));
        // The negative button abandons the exit, leaving the form open and kiosk mode on.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        assertTrue(gs.kioskMode);

        // Kept so the test can show below that a new form instance replaced this one.
        String before = gs.currentForm.getSubmissionId();
        controller.pause();
        // Credentials dated far in the past make the session invalid, and it is the resume below
        // that notices this.
        GatekeeperApiClient.getInstance().setCredentials("expired-token", "2000-01-01T00:00:00Z");
        controller.resume();
        waitUntil(form::isFinishing); // the kiosk sign-in runs in the background
        // The kiosk sign-in obtains a valid session once more.
        assertTrue(GatekeeperApiClient.getInstance().isSessionTokenValid());
        assertTrue(form.isFinishing());
        next(form, FormActivity.class);
        assertEquals(103, gs.currentForm.getFormId());
        // The form reopens as the same form 103 but with a new submission id, so the instance is
        // new, not the old one resumed.
        assertNotEquals(before, gs.currentForm.getSubmissionId());
    }

    // ---------------------------------------------------------------- anonymous dispatch link

    private Intent anonLink(String token) {
        gs.prodUrl = server.baseUrl(); // the server address setting
        // NO_WRAP keeps Base64 from adding a line break, which would spoil the URI path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("fieldforms://anondispatch/" + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP)));
    }

    private AnonymousDispatchCompleteActivity openLink(String token) {
        Intent link = anonLink(token);
        // Resolving through the package manager checks that the manifest's intent filter sends
        // such a link to this screen, not just that the screen can be built directly.
        assertEquals(AnonymousDispatchCompleteActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(AnonymousDispatchCompleteActivity.class, link).setup().get();
    }

    private static String awaitStatus(AnonymousDispatchCompleteActivity screen) {
        // The exit button turning visible is the sign that the screen has settled on a final
        // status text.
        waitUntil(() -> screen.findViewById(R.id.exitBtn).getVisibility() == View.VISIBLE);
        return text(screen, R.id.status);
    }

    @Test
    public void anonymousLinkOpensDispatchAndSubmitsWithoutLogin() {
        FormActivity form = next(openLink(ANON), FormActivity.class);
        // The server marks the dispatch Started as soon as the link opens its form, before
        // anything is submitted.
        assertEquals("Started", server.anonDispatchStatus(ANON));
        tap(form, ListPicker.class, "Topic", R.id.listPicker);
        ListPickerFilterActivity picker = child(form, ListPickerFilterActivity.class);
        // Picks the row whose data source value is handling; the cast assumes the list's rows are
        // DataSource objects.
        tapRow(() -> picker.findViewById(R.id.list_view), row -> "handling".equals(((DataSource) row).getValue()));
        returnTo(form, picker);
        type(form, "Your name", "Ann Lee");
        // The required acknowledgment must be tapped, or the submit below would not get through.
        tap(form, RequiredAcknowledgment.class, "Understood", R.id.ack_button);
        submit(form);
        AnonymousDispatchCompleteActivity done = next(form, AnonymousDispatchCompleteActivity.class);
        assertEquals("Your form submission was successful!", awaitStatus(done));
        // A successful submit moves the dispatch to Completed on the server.
        assertEquals("Completed", server.anonDispatchStatus(ANON));
        assertTrue(server.result(server.resultIds().get(0)).contains("Ann Lee"));

        // Opening the same link once it is completed shows a notice instead of a form.
        assertTrue(awaitStatus(openLink(ANON)).startsWith("This form has already been completed"));
    }

    @Test
    public void anonymousFormSavedOnDeviceReopensAndUnknownLinkFails() {
        ActivityController<FormActivity> controller = launch(openLink(ANON), FormActivity.class);
        FormActivity form = controller.get();
        type(form, "Your name", "Ann Lee");
        // Exit from the menu, confirmed with the positive button, leaves the form without
        // submitting it.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_formexit));
        button(DialogInterface.BUTTON_POSITIVE);
        controller.pause(); // the next screen covers the form, which saves it
        AnonymousDispatchCompleteActivity saved = next(form, AnonymousDispatchCompleteActivity.class);
        // The status text says the form was saved on the device, not submitted.
        assertTrue(text(saved, R.id.status).startsWith("The form has been saved locally"));
        // Edit reopens the saved form with the name typed earlier.
        saved.findViewById(R.id.editFromBtn).performClick();
        next(saved, FormActivity.class);
        assertEquals("Ann Lee", gs.currentForm.getField("attendee_name").getValue());

        // A token the server does not know fails authentication, and exit finishes the screen and
        // clears the anonymous launch flag.
        AnonymousDispatchCompleteActivity unknown = openLink("anon-000000");
        assertTrue(awaitStatus(unknown).startsWith("Authentication failed"));
        unknown.findViewById(R.id.exitBtn).performClick();
        assertTrue(unknown.isFinishing());
        assertFalse(gs.isAnonDispatchLaunch);
    }

    @Test
    public void linkHandedToTheOpenScreenOpensItsFormAndLogoutSignalOpensNone() {
        // The screen is opened first with an unknown token, so it is already running when the
        // valid link arrives.
        ActivityController<AnonymousDispatchCompleteActivity> screen =
                Robolectric.buildActivity(AnonymousDispatchCompleteActivity.class, anonLink("anon-000000")).setup();
        assertTrue(awaitStatus(screen.get()).startsWith("Authentication failed"));
        // newIntent hands the valid link to the running screen, which then opens its form as a
        // fresh launch would.
        screen.newIntent(anonLink(ANON));
        next(screen.get(), FormActivity.class);
        assertEquals("Started", server.anonDispatchStatus(ANON));

        AnonymousDispatchCompleteActivity closed = Robolectric.buildActivity(AnonymousDispatchCompleteActivity.class,
                anonLink(ANON).putExtra("LOGOUT", true)).setup().get();
        // The screen's work runs in the background, so the checks wait for it to finish first.
        awaitBackgroundTasks();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- push notifications

    /** Hands a data message to the app's messaging service as Firebase delivers it, after the screens started so far. */
    private void push(String type, String userName) {
        // from and google.message_id form the envelope of a delivered message; the other keys are
        // the app's data fields.
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("google.message_id", "0:1700000000000");
        message.putString("MessageType", type);
        message.putString("UserName", userName);
        message.putString("DispatchRecipientId", "55");
        message.putString("FormId", "101");
        // Drains screens started earlier so that after the message only what it started is left in
        // the queue.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // skip them
        }
        // The service is created through Robolectric and given the message directly, without any
        // real delivery.
        Robolectric.buildService(FastFieldFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void dispatchPushAlertsOnlyTheSignedInUserAndClosesItself() {
        logInAsJane();
        // The device token must reach both the server and the preferences before pushes are sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The preference key is prefixed with 34, the user id that openOffline also sets.
        waitUntil(() -> server.deviceRegistrations(JANE).contains(token)
                && token.equals(gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).getString("34_firebase_token", "")));
        // A dispatch for another user and a Recall for this user both start nothing.
        push("Dispatch", "bob@acme.test");
        push("Recall", JANE);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The user name in uppercase still matches, so the name comparison ignores case.
        push("Dispatch", "JANE@ACME.TEST");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertNotificationActivity.class.getName(), started.getComponent().getClassName());
        AlertNotificationActivity alert = Robolectric.buildActivity(AlertNotificationActivity.class, started).setup().get();
        // The expected title includes a trailing space.
        assertEquals("You Have Been Dispatched A Form ", text(alert, R.id.notification_title));
        // Five seconds of looper time is enough for the alert to close itself.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(alert.isFinishing());

        // Once the user is logged out, even a matching dispatch starts nothing.
        gs.isLoggedIn = false;
        push("Dispatch", JANE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dispatchPushTappedWhileLoggedInSyncsAndOpensTheNewDispatch() {
        logInAsJane();
        // The dispatch carries prefilled data; the id it returns goes into the extras below.
        int dispatchId = server.dispatchForm(101, JANE, "Please inspect", "REF-11", "{\"site_name\": \"Pump Station 9\"}");
        // The extras of a tapped dispatch notification, with AutoOpen asking the app to open the
        // dispatch itself.
        Intent tap = new Intent(app, StartActivity.class).putExtra("MessageType", "Dispatch").putExtra("UserName", JANE)
                .putExtra("DispatchRecipientId", String.valueOf(dispatchId)).putExtra("AutoOpen", "true");
        // StartActivity goes through the library list, which opens the new dispatch in a form.
        next(next(Robolectric.buildActivity(StartActivity.class, tap).setup().get(), LibraryListActivity.class), FormActivity.class);
        // The prefilled data from the dispatch reaches the form's field.
        assertEquals("Pump Station 9", gs.currentForm.getField("site_name").getValue());
    }

    // ---------------------------------------------------------------- "form already open" alert

    @Test
    public void formAlreadyOpenAlertLeadsBackToLibraryAfterFiveSecondsOrOnOk() {
        // The type extra selects the form-already-open alert.
        Intent intent = new Intent(app, AlertNotificationActivity.class).putExtra("type", "form_already_open");
        gs.isNotification = true;
        AlertNotificationActivity waited = Robolectric.buildActivity(AlertNotificationActivity.class, intent).setup().get();
        // Creating the alert clears the notification flag.
        assertFalse(gs.isNotification);
        // After five seconds the alert closes itself and opens the library list.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(waited.isFinishing());
        Intent back = shadowOf(waited).getNextStartedActivity();
        assertEquals(LibraryListActivity.class.getName(), back.getComponent().getClassName());
        // Masking with the flag checks that SINGLE_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        AlertNotificationActivity tapped = Robolectric.buildActivity(AlertNotificationActivity.class, intent).setup().get();
        // OK leads to the library list at once, without waiting.
        tapped.findViewById(R.id.notification_ok).performClick();
        assertTrue(tapped.isFinishing());
        assertEquals(LibraryListActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- audio

    /** Opens the voice note's recorder, with the microphone allowed, and taps record. */
    private ActivityController<AudioCaptureViewActivity> record(FormActivity form) {
        // Both the permission and the microphone feature are needed, or the picker shows no
        // recorder screen.
        allow(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        tap(form, AudioPicker.class, "Voice note", R.id.audioPicker);
        // launch gives the controller so the caller can drive the recorder screen's lifecycle
        // itself.
        ActivityController<AudioCaptureViewActivity> screen = launch(form, AudioCaptureViewActivity.class);
        screen.get().findViewById(R.id.recordButton).performClick();
        return screen;
    }

    /** The recorder screen's static recorder or player. */
    private static Object audioField(String name) throws ReflectiveOperationException {
        // getDeclaredField reaches the private field, and get(null) reads it as a static, so this
        // only works while these fields stay static.
        java.lang.reflect.Field field = AudioCaptureViewActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void recordedVoiceNoteFillsAudioField() throws Exception {
        FormActivity form = evidencePage();
        ActivityController<AudioCaptureViewActivity> screen = record(form);
        AudioCaptureViewActivity audio = screen.get();
        // The shadow recorder writes nothing: the test puts the recording where the recorder writes it.
        byte[] sound = {3, 1, 4, 1, 5};
        // Writes the chosen bytes to the output path the recorder was given, and the test later
        // compares the saved file with them byte for byte.
        Files.write(new File(shadowOf((MediaRecorder) audioField("mediaRecorder")).getOutputPath()).toPath(), sound);
        audio.findViewById(R.id.stopButton).performClick();

        // After stop, gs.pendingFieldValue holds the file name of the saved clip, relative to the
        // form's media directory.
        File saved = new File(gs.currentForm.mediaDirectory(), (String) gs.pendingFieldValue);
        // The shadow player only plays a data source it knows; 1000 ms long with no preparation
        // delay, so two seconds of looper time below run it to the end.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio.findViewById(R.id.playButton).performClick();
        // While playing, stop is enabled; when playback ends the screen disables it again.
        assertTrue(audio.findViewById(R.id.stopButton).isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // playback ends
        assertFalse(audio.findViewById(R.id.stopButton).isEnabled());
        // Play again after the end, and again while playing: each earlier player is let go.
        MediaPlayer ended = (MediaPlayer) audioField("mediaPlayer");
        audio.findViewById(R.id.playButton).performClick();
        MediaPlayer playing = (MediaPlayer) audioField("mediaPlayer");
        audio.findViewById(R.id.playButton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        playing = (MediaPlayer) audioField("mediaPlayer");
        // Home while playing, then the rest of the lifecycle, must release the current player too.
        audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // closes while playing
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        returnTo(form, audio);
        // The saved clip is a .3gp file, and its name fills both the field's value and the
        // picker's label.
        assertTrue(saved.getName().endsWith(".3gp"));
        assertEquals(saved.getName(), gs.currentForm.getField("voice_note").getValue());
        assertEquals(saved.getName(), text(field(form, AudioPicker.class, "Voice note"), R.id.audioValue));
        assertArrayEquals(sound, Files.readAllBytes(saved.toPath()));
    }

    /** The device's recorder: stop() throws while no audio has been captured yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowSilentMediaRecorder extends ShadowMediaRecorder {
        /**
         * Replaces the shadow's stop so every call throws, for the tests that install this shadow
         * through Config.
         */
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowSilentMediaRecorder.class)
    public void stopRightAfterRecordKeepsNoClipAndBackReleasesTheRecorder() throws Exception {
        FormActivity form = evidencePage();
        ActivityController<AudioCaptureViewActivity> screen = record(form);
        AudioCaptureViewActivity audio = screen.get();
        // The recorder's output path is only known once recording has started, which record
        // already did.
        File output = new File(shadowOf((MediaRecorder) audioField("mediaRecorder")).getOutputPath());
        Files.write(output.toPath(), new byte[0]); // what the device's recorder has written so far
        // The stop fails, so the screen deletes the empty file and keeps play disabled while
        // record is enabled again.
        audio.findViewById(R.id.stopButton).performClick();
        assertFalse(output.exists());
        assertFalse(audio.findViewById(R.id.playButton).isEnabled());
        assertTrue(audio.findViewById(R.id.recordButton).isEnabled());

        // Recording again and then pressing back must release the new recorder when the screen is
        // destroyed.
        audio.findViewById(R.id.recordButton).performClick(); // records again, then closes with back
        MediaRecorder recording = (MediaRecorder) audioField("mediaRecorder");
        audio.onBackPressed();
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());
        returnTo(form, audio);
        // A failed recording never fills the field.
        assertNull(gs.currentForm.getField("voice_note").getValue());
    }

    @Test
    public void audioNeedsPermissionAndMicrophoneAndDeleteClearsClip() throws Exception {
        FormActivity form = openOffline(CAPTURE_FORM);
        // Without the permission the tap asks for RECORD_AUDIO and opens no recorder screen.
        tap(form, AudioPicker.class, "Clip", R.id.audioPicker);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(form).getLastRequestedPermission().requestedPermissions);
        shadowOf(form).getNextStartedActivityForResult(); // the permission prompt
        allow(Manifest.permission.RECORD_AUDIO);
        // With the permission but without a microphone, the app shows a dialog instead of the
        // recorder.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        tap(form, AudioPicker.class, "Clip", R.id.audioPicker);
        // The expected text is compared exactly as the app shows it.
        assertEquals("You device does not have a microphone.", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The field's value names this file, so putting it in the media directory makes the clip
        // already exist.
        File clip = new File(gs.currentForm.mediaDirectory(), "clip.3gp");
        Files.write(clip.toPath(), new byte[] {1});
        tap(form, AudioPicker.class, "Clip", R.id.audioPicker);
        AudioCaptureViewActivity audio = child(form, AudioCaptureViewActivity.class);
        // While a clip exists, record stays disabled until the clip is deleted.
        assertFalse(audio.findViewById(R.id.recordButton).isEnabled());
        audio.findViewById(R.id.deleteButton).performClick();
        assertFalse(clip.exists());
        assertTrue(audio.findViewById(R.id.recordButton).isEnabled());
        // Delete does not close the screen, so the test finishes it so that returnTo can hand back
        // its result.
        audio.finish();
        returnTo(form, audio);
        assertNull(gs.currentForm.getField("clip").getValue());
    }

    // ---------------------------------------------------------------- video

    /** What the camera app does: writes the clip to the capture file; the shadow retriever then knows its frame. */
    private static String record(Intent camera, boolean readable) throws Exception {
        // The capture file's name is the last path segment of the EXTRA_OUTPUT Uri, and the file
        // sits in the temp cache directory under that name.
        String name = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        String path = new File(Utilities.tempCacheDirectory(), name).getPath();
        // A few fixed bytes, enough for the file to exist and not be empty.
        Files.write(new File(path).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Only with readable set does the retriever know the clip: 640x480, 2000 ms long, and a
        // frame at 1,000,000 microseconds, that is, 1 s in; without it the clip cannot be read.
        if (readable) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        }
        return name;
    }

    @Test
    public void recordedVideoFillsFieldAndPlaysInViewer() throws Exception {
        // The camera permission is granted first, so the capture screen goes straight to the
        // camera.
        allow(Manifest.permission.CAMERA);
        FormActivity form = evidencePage();
        tap(form, VideoPicker.class, "Walk-through video", R.id.videoPicker);
        VideoCaptureViewActivity capture = child(form, VideoCaptureViewActivity.class);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        // The capture screen opens the camera at once with the video capture action.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        String name = record(camera, true);
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The clip is handled in the background, so the test waits until the screen finishes
        // before taking its result.
        waitUntil(capture::isFinishing);
        returnTo(form, capture);
        assertEquals(name, gs.currentForm.getField("walkthrough").getValue());
        // The clip is moved into the form's media directory along with a thumbnail named thumb_
        // plus the clip name plus .jpg.
        assertTrue(new File(gs.currentForm.mediaDirectory(), name).exists());
        assertTrue(new File(gs.currentForm.mediaDirectory(), "thumb_" + name + ".jpg").exists());

        tap(form, VideoPicker.class, "Walk-through video", R.id.videoPicker);
        VideoCaptureViewActivity view = child(form, VideoCaptureViewActivity.class);
        // Tapping the captured thumbnail opens the viewer, which plays the clip from the media
        // directory.
        view.findViewById(R.id.imgCaptured).performClick();
        VideoView video = next(view, VideoViewerActivity.class).findViewById(R.id.videoViewer);
        assertEquals(gs.currentForm.mediaDirectory() + "/" + name, shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // The form is editable, so the video can be deleted.
        RoboMenu menu = new RoboMenu(view);
        // Creating and then preparing the menu, as the framework does, is what sets whether delete
        // shows.
        view.onCreateOptionsMenu(menu);
        view.onPrepareOptionsMenu(menu);
        MenuItem delete = menu.findItem(R.id.photo_delete);
        assertTrue(delete.isVisible());
        view.onOptionsItemSelected(delete);
        // Delete asks for confirmation first, and the positive button clears the field.
        button(DialogInterface.BUTTON_POSITIVE);
        returnTo(form, view);
        assertNull(gs.currentForm.getField("walkthrough").getValue());
    }

    @Test
    public void cancelledOrUnreadableVideoLeavesFieldEmpty() throws Exception {
        allow(Manifest.permission.CAMERA);
        FormActivity form = openOffline(CAPTURE_FORM);
        tap(form, VideoPicker.class, "Film", R.id.videoPicker);
        VideoCaptureViewActivity capture = child(form, VideoCaptureViewActivity.class);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        // A cancelled camera leaves the capture screen open and the field unset.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(capture.isFinishing());

        record(camera, false);
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The check on AlertDialog skips any other kind of dialog the screen shows while it works.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error capturing video file.", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        // After the error the capture screen has finished, and the field stays empty.
        returnTo(form, capture);
        assertNull(gs.currentForm.getField("film").getValue());
    }

    // ---------------------------------------------------------------- location and stamps

    @Test
    public void capturedLocationFillsLocationField() {
        // The fix only arrives with the permissions granted and the GPS provider enabled.
        allow(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FormActivity form = evidencePage();
        tap(form, LocationPicker.class, "Location", R.id.locationPicker);
        LocationCaptureViewActivity capture = child(form, LocationCaptureViewActivity.class);
        ShadowLooper.idleMainLooper(); // the map is ready
        // The fix has 8 m accuracy, which the field stores as its horizontal accuracy.
        locations.simulateLocation(fix(47.6101, -122.2015, 8f));
        ShadowLooper.idleMainLooper();
        // The map fragment's view is cast to TextView here; its text shows the marker at six
        // decimal places.
        TextView map = (TextView) capture.getFragmentManager().findFragmentById(R.id.map_location).getView();
        assertTrue(map.getText().toString().contains("Marker: 47.610100, -122.201500"));

        capture.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        returnTo(form, capture);
        // The field's value is a FastFieldLocation holding the fix's latitude, longitude and
        // accuracy.
        FastFieldLocation saved = (FastFieldLocation) gs.currentForm.getField("location").getValue();
        assertEquals(47.6101, saved.getLatitude(), 1e-9);
        assertEquals(-122.2015, saved.getLongitude(), 1e-9);
        assertEquals(8f, saved.getHorizontal_accuracy(), 0f);
        // The picker shows the coordinates as stored, with no padding to six decimals.
        assertEquals("47.6101, -122.2015", text(field(form, LocationPicker.class, "Location"), R.id.locationValue));
    }

    @Test
    public void locationNeedsFixDeleteClearsItAndChangedFieldsGetStamps() throws Exception {
        // Only fine location is granted and no provider is enabled, so the device has no fix to
        // offer.
        allow(Manifest.permission.ACCESS_FINE_LOCATION);
        FormActivity form = openOffline(CAPTURE_FORM);
        tap(form, LocationPicker.class, "Spot", R.id.locationPicker);
        LocationCaptureViewActivity capture = child(form, LocationCaptureViewActivity.class);
        ShadowLooper.idleMainLooper();
        // Done without a fix shows the error that location services are not available.
        capture.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(dialogMessage().startsWith("The Location Service for your device is either not available"));
        button(DialogInterface.BUTTON_POSITIVE);
        returnTo(form, capture);
        assertNull(gs.currentForm.getField("spot").getValue());
        // Spot asks for a timestamp, so it gets one even though its location stays unset.
        assertNotNull(gs.currentForm.getField("spot").getTimestamp());

        tap(form, LocationPicker.class, "Depot", R.id.locationPicker);
        capture = child(form, LocationCaptureViewActivity.class);
        ShadowLooper.idleMainLooper();
        // Directions open the map app at the stored location.
        capture.onOptionsItemSelected(new RoboMenuItem(R.id.action_directions));
        Intent maps = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The intent names the maps app package explicitly, not just a URL to view.
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?daddr=47.500000,-122.300000"));
        // Delete asks for confirmation, then clears the value, and the picker shows its empty
        // text.
        capture.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        button(DialogInterface.BUTTON_POSITIVE);
        returnTo(form, capture);
        assertNull(gs.currentForm.getField("depot").getValue());
        assertEquals("Location not set", text(field(form, LocationPicker.class, "Depot"), R.id.locationValue));

        // a changed field that asks for stamps: a warning without a location, the location once the device knows one
        type(form, "Meter", "1200");
        assertTrue(dialogMessage().startsWith("This field is requesting a Geo Location timestamp"));
        assertNull(gs.currentForm.getField("meter").getLocation());
        assertNotNull(gs.currentForm.getField("meter").getTimestamp());
        // With the provider enabled and a last known fix, the next change takes its location from
        // that fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.6, -122.3, 12f));
        type(form, "Meter", "1250");
        assertEquals(47.6, gs.currentForm.getField("meter").getLocation().getLatitude(), 1e-9);
    }
}
