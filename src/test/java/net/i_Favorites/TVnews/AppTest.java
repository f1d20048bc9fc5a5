/*
 * Base class for Robolectric tests. Before each test it starts a ForumServer and points the stored
 * feed links and module JSON at it; after each test it stops the server. Tests start MainActivity
 * through startMain and use idle() or waitFor to let posted work run.
 */
package net.i_Favorites.TVnews;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app under Robolectric, with the stand-in server on a free port and the store's feeds and
 * forum pointed at it.
 */
public abstract class AppTest {
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, so the base address has to be read back from the server.
        server = new ForumServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The bound parameter replaces only the fixed prefix, which keeps each link's path intact.
        app.dataStore.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'http://localhost:8089', ?)", new Object[]{server.getBase()});
        app.dataStore.getWritableDatabase().execSQL("UPDATE Module SET JsonData = replace(JsonData, 'http://localhost:8089', ?)", new Object[]{server.getBase()});
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets tasks that were posted during startup run before the test inspects any views.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds (background tasks post
     * their results to it).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second wall-clock deadline, checked after each pass, so a condition is still tested
        // once on the pass that runs late.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass moves the looper clock 50 ms on, which runs delayed posts; the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
