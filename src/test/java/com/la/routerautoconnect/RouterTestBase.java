/*
 * Base for the app's Robolectric tests. Before each test it resets the app's singletons by
 * reflection, points RouterManager at a closed port, pauses AsyncTasks on a queue and starts
 * RouterStandIn on a free port; after each test it stops that server. Tests store settings with
 * useRouter, launch screens, call settle to run queued work, and use the helpers to read views or
 * wait on background threads.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.la.routerautoconnect.bl.MyHttpClient;
import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.services.ConnectionChecker;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import router.RouterStandIn;

/**
 * Starts the router stand-in on a free port of 127.0.0.1 and clears the app's singletons, which
 * outlive one Robolectric test. AsyncTasks run when settle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterTestBase {
    /**
     * The admin password RouterStandIn accepts; tests pass other values to get a rejected login.
     */
    protected static final String PASSWORD = "s3cret";

    protected Context context;
    protected RouterStandIn router;
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startRouter() throws Exception {
        // Each static is set to null so that getInstance builds a fresh object from this test's
        // database and context instead of the previous test's.
        setStatic(RouterDatabase.class, "routerDatabase", null);
        setStatic(RouterManager.class, "routerManager", null);
        setStatic(MyHttpClient.class, "myHttpClient", null);
        setStatic(ConnectionChecker.class, "lastState", null);
        // Until a test stores the stand-in's address, nothing answers there.
        RouterManager.ROUTER_IP = "127.0.0.1:1";
        // Replacing the AsyncTask executor with a paused one queues every task until settle runs
        // it, so tests control when results arrive.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, which routerAddress reads back.
        router = new RouterStandIn(0, "admin", PASSWORD);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    protected String routerAddress() {
        return "127.0.0.1:" + router.port();
    }

    /** Stores router settings as the Settings screen does: notifications on, no night window, sound on. */
    protected RouterDatabase useRouter(String address, String password, boolean autoConnect) {
        return useRouter(address, password, autoConnect, false, false);
    }

    protected RouterDatabase useRouter(String address, String password, boolean autoConnect, boolean night, boolean noSound) {
        RouterDatabase db = RouterDatabase.getInstance(context);
        // The arguments are address, admin user, password, notifications on, auto connect, night
        // window, no sound, and an interval of 3600 seconds, which keeps the checker to its first
        // run within a test.
        db.updateRouterConfig(new RouterSettings(address, "admin", password, true, autoConnect, night, noSound, 3600));
        return db;
    }

    /** Runs the queued AsyncTasks and the main looper until neither has work left. */
    protected void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    protected MainActivity launch() {
        return launch(new Intent(context, MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    protected static View tab(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown in the given tab, or null. */
    protected static String snackbar(View root) {
        View text = root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper on each pass so that work
        // posted from background threads can run and change the condition.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static Object getField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
