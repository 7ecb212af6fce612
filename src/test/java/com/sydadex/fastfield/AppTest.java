package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Base of the job tests: the stand-in server runs on a free localhost port, and a user reaches the app
 * the way a person does, through StartActivity's login screen with the server address typed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String JANE = "jane@acme.test";
    protected static final String JANE_PASSWORD = "jane-pass-1";

    protected StubServer server;
    protected GlobalState gs;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // Each test is a new install: the app's process-wide singletons must not carry the last test's files.
        Field helper = Class.forName("com.sydadex.fastfield.data.DBAdapter$DatabaseHelper").getDeclaredField("mInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((SQLiteOpenHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        resetStatic(FileProvider.class, "sCache", new HashMap<>());
        LocationServiceHelper.destroy();
        server = StubServer.start(0);
        gs = GlobalState.getInstance();
        GatekeeperApiClient.getInstance().clearAuthorization();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The user has accepted the account's terms on this device. */
    protected void acceptTerms(int userId) {
        gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).edit().putBoolean(userId + "_termsAccepted", true).commit();
    }

    /** Logs in through the login screen (terms already accepted) and opens the library screen. */
    protected LibraryListActivity logIn(String user, String password, int userId) {
        acceptTerms(userId);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        type(start, R.id.start_username, user);
        type(start, R.id.start_password, password);
        type(start, R.id.start_server_url, server.baseUrl());
        start.findViewById(R.id.start_login).performClick();
        return next(start, LibraryListActivity.class);
    }

    protected LibraryListActivity logInAsJane() {
        return logIn(JANE, JANE_PASSWORD, 34);
    }

    /** Waits for the activity that {@code from} starts, checks its class and creates it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        return launch(from, type).get();
    }

    /** Like next(), but keeps the controller so the test can pause and resume the screen. */
    protected <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** The left menu by id, once LibraryListRefreshTask has filled it. */
    protected static Map<Integer, LibraryMenuItem> menu(LibraryListActivity library) {
        LibraryListFragment fragment = (LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.library_list);
        waitUntil(() -> fragment.getListAdapter() != null);
        Map<Integer, LibraryMenuItem> items = new HashMap<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            LibraryMenuItem item = (LibraryMenuItem) fragment.getListAdapter().getItem(i);
            items.put(item.id, item);
        }
        return items;
    }

    /** Taps a left-menu entry and returns the list its detail screen shows, once loaded. */
    protected LibraryDetailFragment openMenu(LibraryListActivity list, int menuId) {
        ListView lv = ((LibraryListFragment) list.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((LibraryMenuItem) lv.getAdapter().getItem(i)).id == menuId) {
                shadowOf(lv).performItemClick(i);
                LibraryDetailActivity detail = next(list, LibraryDetailActivity.class);
                LibraryDetailFragment f = (LibraryDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
                waitUntil(() -> f.getListAdapter() != null);
                return f;
            }
        }
        throw new AssertionError("no menu " + menuId);
    }

    /** The left-menu entry, the row of the form (its id or its name), OK on "Start a New Form?"; returns the form screen. */
    protected ActivityController<FormActivity> startForm(LibraryListActivity list, int menuId, Object form) {
        LibraryDetailFragment forms = openMenu(list, menuId);
        int[] row = {-1};
        waitUntil(() -> {
            for (int i = 0; i < forms.getListAdapter().getCount(); i++) {
                FormSimple f = (FormSimple) forms.getListAdapter().getItem(i);
                if (form.equals(f.getFormId()) || form.equals(f.getFormName())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        shadowOf(forms.getListView()).performItemClick(row[0]);
        button(DialogInterface.BUTTON_POSITIVE);
        return launch(forms.getActivity(), FormActivity.class);
    }

    /** The field view on the current page whose label reads {@code label}. */
    protected static View field(Activity form, String label) {
        ViewGroup layout = form.findViewById(R.id.formLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView name = layout.getChildAt(i).findViewById(R.id.name);
            if (name != null && label.contentEquals(name.getText())) {
                return layout.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Types into a field's text entry; the entry reports its value two seconds after the last key. */
    protected static void type(View field, String text) {
        ((EditText) field.findViewById(R.id.entry)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Types into the text entry of the field on the current page whose label reads {@code label}. */
    protected static void type(Activity form, String label, String text) {
        type(field(form, label), text);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** A menu item as the action bar hands it on (to the activity, then its fragments). */
    protected static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert still showing (progress dialogs come and go beside them). */
    private static AlertDialog showingAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no alert showing");
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the latest alert still showing. */
    protected static void button(int which) {
        showingAlert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button of the screen that reads {@code text}. */
    protected static Button button(Activity activity, String text) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                return (Button) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Taps Submit in the form's menu and OK on "Submit?". */
    protected static void submit(FormActivity form) {
        menu(form, R.id.action_formresult);
        assertEquals("Submit?", ((TextView) showingAlert().findViewById(R.id.alertTitle)).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Runs the main looper until {@code done} holds; background tasks run on their own threads meanwhile. */
    /** Waits until every AsyncTask started before this call has ended, its onPostExecute included. */
    protected static void awaitBackgroundTasks() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done.set(true);
            }
        }.execute();
        waitUntil(done::get);
    }

    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
