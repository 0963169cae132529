/*
 * Tests ConnectionChecker under Robolectric by starting it the way the app does, through a
 * broadcast. Each test then checks what a check did: notifications, the started MainActivity, log
 * lines under the ConnectionChecker tag, and whether the RouterStandIn link came back up. Tests
 * set ConnectionChecker's static lastState by reflection to decide whether a state change is seen.
 * checkOnce runs one check and then shuts the service's scheduler down, and the @After method
 * stops every scheduler collected, so no check outlives its test.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.la.routerautoconnect.bl.MyHttpClient;
import com.la.routerautoconnect.domain.InternetState;
import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.services.ConnectionChecker;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Every test leaves the stand-in's link down when a check starts, so no check reaches the
 * CONNECTED branch, which probes public hosts. The one-hour interval lets only the first,
 * immediate check run.
 */
public class ConnectionCheckerTest extends RouterTestBase {
    private final List<ExecutorService> schedulers = new ArrayList<>();

    @After
    public void stopSchedulers() throws Exception {
        for (ExecutorService scheduler : schedulers) {
            // shutdownNow interrupts a check that is still running, unlike the plain shutdown in
            // checkOnce; awaiting termination keeps a leftover thread from touching the next
            // test's singletons.
            scheduler.shutdownNow();
            assertTrue(scheduler.awaitTermination(20, TimeUnit.SECONDS));
        }
    }

    /** A broadcast reaches MyReceiver, which asks for the service; the system then starts it. */
    private void checkOnce(String action, BooleanSupplier done) throws Exception {
        context.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast, so the receiver has asked for the service
        // before the next line reads the started-service queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConnectionChecker.class.getName(), intent.getComponent().getClassName());
        ServiceController<ConnectionChecker> service =
                Robolectric.buildService(ConnectionChecker.class, intent).create().startCommand(0, 1);
        // The service's own scheduler is read by reflection because the test must both wait on its
        // check and shut it down.
        ExecutorService scheduler = (ExecutorService) getField(service.get(), "scheduler");
        schedulers.add(scheduler);
        waitFor(done);
        // Lets the check that is under way finish; later ones are not run.
        scheduler.shutdown();
        assertTrue(scheduler.awaitTermination(20, TimeUnit.SECONDS));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("ConnectionChecker").stream().filter(log -> log.msg.equals(message)).count();
    }

    private void store(boolean autoConnect, boolean night, boolean noSound) {
        useRouter(routerAddress(), PASSWORD, autoConnect, night, noSound);
    }

    @Test
    public void bootStartsTheCheckerWhichNotifiesAndReconnects() throws Exception {
        router.setLinkUp(false);
        store(true, false, false);
        // Setting the previous state to CONNECTED makes this down link a change, which the test
        // expects to produce the notification.
        setStatic(ConnectionChecker.class, "lastState", InternetState.CONNECTED);
        checkOnce(Intent.ACTION_BOOT_COMPLETED, router::isLinkUp);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Internet is down, I am re-connecting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With noSound false the notification carries a sound URI, and the next line checks that
        // its resource id names the raw sound_other resource.
        assertEquals(Uri.parse("android.resource://com.la.routerautoconnect/2131099649"), notification.sound);
        assertEquals("com.la.routerautoconnect:raw/sound_other", context.getResources().getResourceName(2131099649));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notifiesOnlyOnAChangeBetweenTwoKnownStates() throws Exception {
        router.setLinkUp(false);
        store(true, false, false);
        // The first check after start knows no earlier state.
        checkOnce(Intent.ACTION_BOOT_COMPLETED, router::isLinkUp);
        // It left DISCONNECTED as the last state, and the link is down again.
        router.setLinkUp(false);
        // Waiting for the link to come up shows that this second check reconnected as well, even
        // though it produced no notification.
        checkOnce(ConnectivityManager.CONNECTIVITY_ACTION, router::isLinkUp);
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        store(true, false, true);
        // Forcing CONNECTED again turns the next down link into a change; with noSound now true,
        // the resulting notification must have no sound.
        setStatic(ConnectionChecker.class, "lastState", InternetState.CONNECTED);
        router.setLinkUp(false);
        checkOnce(ConnectivityManager.CONNECTIVITY_ACTION, router::isLinkUp);
        assertEquals(1, notifications().size());
        assertNull(notifications().get(0).sound);
    }

    @Test
    public void autoConnectOffOrTheNightWindowLeaveTheLinkAlone() throws Exception {
        router.setLinkUp(false);
        setStatic(ConnectionChecker.class, "lastState", InternetState.CONNECTED);
        store(false, false, false);
        checkOnce(Intent.ACTION_BOOT_COMPLETED, () -> logged("Auto connect is disabled") > 0);

        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now between 02:00 and 03:59.
            int offset = Math.floorMod(2 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            store(true, true, false);
            checkOnce(Intent.ACTION_BOOT_COMPLETED, () -> logged("Its sleep time!") > 0);
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails,
            // keeping later tests on the real zone.
            TimeZone.setDefault(zone);
        }
        assertFalse(router.isLinkUp());
        // An empty router log shows that neither check even logged in, so both stopped before any
        // request reached the router.
        assertTrue(router.log().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void moreThanTwentyRunsWithoutTheRouterRefreshTheClient() throws Exception {
        router.setLinkUp(false);
        useRouter("127.0.0.1:1", PASSWORD, true);
        ServiceController<ConnectionChecker> service = Robolectric.buildService(ConnectionChecker.class).create();
        schedulers.add((ExecutorService) getField(service.get(), "scheduler"));
        MyHttpClient first = MyHttpClient.getInstance();
        // Each start, as on a connectivity change, adds a run at once.
        for (int run = 1; run <= 21; run++) {
            final long failures = run;
            service.startCommand(0, run);
            // Waiting for exactly that many failure lines before the next start keeps the runs one
            // at a time, so after run n the count is n.
            waitFor(() -> logged("No connection to router") == failures);
            // After 20 failures the client is still the first one; only the 21st failure, awaited
            // below, brings a new instance.
            if (run == 20) assertSame(first, MyHttpClient.getInstance());
        }
        waitFor(() -> MyHttpClient.getInstance() != first);

        // The new client reaches the router once its address is right.
        useRouter(routerAddress(), PASSWORD, true);
        service.startCommand(0, 22);
        waitFor(router::isLinkUp);
    }
}
