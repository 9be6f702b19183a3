/*
 * Runs one whole app start as a single test. Every station URL is registered with
 * ShadowMediaPlayer, both services are bound through ServiceHost and the launcher activity is
 * built. Started services are then stepped until the audio PLAY request is next in the queue. The
 * screen is printed before and after two simulated seconds, and the decor view is then drawn into
 * a PNG.
 */
package com.ralteza.schlagerantenne;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the Android host here (run by name, see README): it starts
 * the manifest's launcher activity, plays the system's part for the services it starts
 * (ServiceHost), prints what the screen shows once the station list is there and again once the
 * autoplay has begun, and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the services bound in start() are shut
        // down after every run.
        ServiceHost.shutdown();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String url : app.getResources().getStringArray(R.array.Radio254204_track_files)) {
            // MediaInfo takes a duration and a preparation delay. Integer.MAX_VALUE ms means the
            // autoplayed station never reaches its end during the run, and 500 ms is how long each
            // prepare takes.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
        }
        // Both services are bound before the activity is built, so they are already hosted when
        // its setup asks for them.
        ServiceHost.bind(AudioService.class);
        ServiceHost.bind(AudioCacheService.class);
        // The activity comes from the package manager's launch intent rather than a fixed class,
        // so the test follows whatever the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // peekNextStartedService only looks at the queue and does not remove anything. The loop
        // ends when nothing is queued or when the next intent is the PLAY action, which is left
        // unrun, so the first print shows the list before playback.
        for (Intent next; (next = shadowOf(app).peekNextStartedService()) != null
            && !"com.ralteza.schlagerantenne.audio.action.PLAY".equals(next.getAction()); ) {
            ServiceHost.step();
        }
        print(activity);
        // Two simulated seconds cover the queued PLAY and the 500 ms prepare, so the second print
        // shows the playing state and a counting time.
        ServiceHost.advance(2000);
        print(activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size. The class's NATIVE graphics mode makes
        // draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(Activity activity) {
        // Runs main-looper tasks due within 100 ms, so pending layout and UI updates have landed
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("== " + activity.getTitle() + " ==");
        // The recycler container's first child is the list itself. Only the rows it currently
        // holds as children are printed.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, android.R.id.text1) + " - " + text(row, android.R.id.text2));
        }
        // The state comes from the pause button's visibility, not from the service.
        boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        System.out.println("Player: " + (playing ? "playing" : "stopped") + ", title \""
            + text(activity.getWindow().getDecorView(), R.id.track_title) + "\", time "
            + text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    /**
     * Expects the id to exist and to be a TextView. A missing id gives a NullPointerException and
     * any other view type a ClassCastException.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
