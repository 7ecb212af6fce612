package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    /** Logs in through the login screen (terms already accepted) and opens the library screen. */
    protected LibraryListActivity logIn(String user, String password, int userId) {
        gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).edit().putBoolean(userId + "_termsAccepted", true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((EditText) start.findViewById(R.id.start_username)).setText(user);
        ((EditText) start.findViewById(R.id.start_password)).setText(password);
        ((EditText) start.findViewById(R.id.start_server_url)).setText(server.baseUrl());
        start.findViewById(R.id.start_login).performClick();
        return next(start, LibraryListActivity.class);
    }

    protected LibraryListActivity logInAsJane() {
        return logIn(JANE, JANE_PASSWORD, 34);
    }

    /** Waits for the activity that {@code from} starts, checks its class and creates it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Runs the main looper until {@code done} holds; background tasks run on their own threads meanwhile. */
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
