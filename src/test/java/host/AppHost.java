/*
 * Runs the app under Robolectric and walks its screens: the launcher activity found through the
 * package manager is built, marked visible, given three seconds of fake time on the main looper,
 * and its decor view is drawn to a PNG. The activity that screen started becomes the next screen,
 * so the walk follows one chain of startActivity calls. The server replacement runs for the whole
 * walk and is stopped in a finally block even when a screen throws.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.AppServer;

/**
 * The start command's host (README): runs the app under Robolectric from the manifest's launcher
 * activity, follows each activity that it starts and saves a screenshot of each screen under
 * target/screens, with the server replacement running. It is not a test; the default test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {
    private static final int MAX_SCREENS = 10;

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(AppServer.APP_SETTINGS, AppServer.SERVER_SETTINGS, Paths.get("target/server-media"));
        server.start();
        try {
            follow();
        } finally {
            server.stop();
        }
    }

    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when no activity answers the launcher intent; when several answer, the
        // first one listed is used.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = new Intent(launch).setClassName(app, launcher.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Stops once a screen starts no activity, since getNextStartedActivity then gives null, or
        // after MAX_SCREENS screens.
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = HostWindow.show(Robolectric.buildActivity(type, intent).setup().get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Screen 3 showing a LoginActivity is saved as 03-LoginActivity.png, so the files sort
            // in visit order up to screen 99.
            File png = new File(dir, String.format("%02d-%s.png", screen, type.getSimpleName()));
            save(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + screen + ": " + type.getName() + " -> " + png);
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void save(View view, File png) throws Exception {
        // A view that was never measured reports 0, and a bitmap of size 0 cannot be created, so a
        // 480 by 800 bitmap is drawn instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
