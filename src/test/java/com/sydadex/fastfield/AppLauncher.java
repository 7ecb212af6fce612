package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sydadex.fastfield.utility.GlobalState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as Android would, under Robolectric: the stand-in server on localhost, the
 * application (GlobalState) made from the manifest, the manifest's launcher activity started from
 * its launcher intent, the server address typed into the login screen, and that first screen
 * saved as a PNG (default target/start-screen.png, or -Dstart.screen=<path>).
 *
 *   mvn -o test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<?> launcher = Class.forName(launch.getComponent().getClassName());
            assertEquals(StartActivity.class, launcher);

            StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
            EditText serverSetting = activity.findViewById(R.id.start_server_url);
            serverSetting.setText(server.baseUrl());
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));

            File png = new File(System.getProperty("start.screen", "target/start-screen.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Server " + server.baseUrl() + " - first screen of " + launcher.getSimpleName() + " saved to " + png);
        } finally {
            server.stop();
        }
    }
}
