/*
 * Runs the app as a demonstration rather than asserting anything. It starts a ForumServer on port
 * 8089, builds MainActivity, syncs all feeds and waits until syncing ends. It then hands the
 * intent the sync started back to the activity and settles. It clicks the bottom-bar button whose
 * text equals the "module" system property, prints the shown texts and draws the window into
 * target/start.png. The server is stopped in finally even when a step throws.
 */
package net.i_Favorites.TVnews;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: the stand-in server on the port of assets/metadata.json, then MainActivity
 * under Robolectric. It syncs the feeds, opens the module named by -Dmodule (else the first),
 * prints the texts the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer(8089);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.appContext.syncManager.syncAll(true);
            AppTest.waitFor(() -> !activity.appContext.syncing);
            // The intent that the sync started on the application context is delivered to the
            // running activity through newIntent.
            controller.newIntent(shadowOf(activity.appContext).getNextStartedActivity());
            settle();
            LinearLayout bar = activity.findViewById(R.id.bottom_bar);
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Without -Dmodule, getProperty gives null, equals() is false for every button,
                // and the first module stays open.
                if (((Button) bar.getChildAt(i)).getText().toString().equals(System.getProperty("module"))) {
                    bar.getChildAt(i).performClick();
                }
            }
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of MainActivity, \"" + activity.getTitle() + "\":");
            print(root);
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Thirty rounds of idling the main looper, then sleeping 50 ms, about 1.5 s in all, let
     * background work post its results and have them run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            AppTest.idle();
            Thread.sleep(50);
        }
    }

    /**
     * Walks the views depth first. It prints only shown TextViews with text, and marks buttons
     * with "[button] ".
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
