/*
 * Runs the app's launcher activity under Robolectric the way a device would start it, then records
 * what appears on screen. The test grants storage permissions and seeds three tagged songs through
 * Host. It then resolves the launcher from the manifest, drives it to resumed and lets the main
 * looper settle. Finally it draws the decor view into target/start.png and walks the view tree,
 * writing every visible non-empty text to target/start.txt.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the music player as a device would: a few tagged songs in the media store, the launcher
 * activity of the manifest, then a picture of its window and its texts in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so MainActivity's onCreate takes the
        // permission-granted path and loads the grid instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.installMediaStore();
        Host.createPlayService(app);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        Host.addSong(app, new File(music, "morning.mp3"), "Morning Light", "The Harbour Band", "Early Hours", "2018", "Folk", 3);
        Host.addSong(app, new File(music, "evening.mp3"), "Evening Tide", "The Harbour Band", "Early Hours", "2018", "Folk", 4);
        Host.addSong(app, new File(music, "Live/river.mp3"), "River Song", "Mara Quist", "Live at the Hall", "2021", "Jazz", 2);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher, which
        // would end the test here with a NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main thread during setup, such as service connection callbacks,
        // before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws when either size is zero, so the window must already have
        // been laid out by setup.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/start.txt")) {
            printTexts(window, out);
        }
        System.out.println("Started " + launcher.getName() + ": target/start.png, target/start.txt");
    }

    private static void printTexts(View view, PrintWriter out) {
        // Returns before visiting children, so an invisible or gone view hides its whole subtree
        // and none of those texts reach the file.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
