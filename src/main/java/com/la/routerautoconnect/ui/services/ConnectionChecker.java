/*
 * Runs as a started background service that checks the router's internet link on a fixed schedule
 * and repairs it. onCreate sets up the RouterManager and a single-thread scheduler, and
 * onStartCommand schedules the repeating check. Each run reads fresh router settings, skips the
 * night window, asks the router for its state, and then either verifies real reachability over
 * HTTP or triggers a reconnect. The last seen state is kept in a static field so the user is
 * notified only on changes, and repeated router connection failures eventually force a client
 * refresh. onDestroy stops the scheduler.
 */
package com.la.routerautoconnect.ui.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.bl.ReportManager;
import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.InternetState;
import com.la.routerautoconnect.domain.InternetStatus;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.exceptions.InternetConnectionError;
import com.la.routerautoconnect.ui.activities.MainActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class ConnectionChecker extends Service {
    private static final String LOG_TAG = ConnectionChecker.class.getSimpleName();
    /**
     * Probe targets for validateConnection, tried in this order until one answers.
     */
    private static final String[] URLs = {"http://www.google.co.in", "http://www.bing.com/", "http://www.facebook.com/"};
    public static Long LAST_SCHEDULER_RUN = null;
    public static Integer NUMBER_OF_RUNS = 3;
    /**
     * State from the most recent run that produced one. Being static, it outlives a service
     * instance for as long as the process lives. It stays null until the first successful status
     * read, so the first run never notifies.
     */
    private static InternetState lastState = null;

    private ScheduledExecutorService scheduler;
    private ReportManager reportManager = ReportManager.getInstance();
    private RouterManager routerManager;
    /**
     * Router connection failures since the client was last refreshed, counted across runs.
     */
    private int counter = 0;

    public ConnectionChecker() {
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "Service onCreate");
        RouterDatabase db = RouterDatabase.getInstance(this);
        routerManager = RouterManager.getInstance(db);
        // A single thread runs every scheduled check, so runs never overlap and counter and
        // lastState are only touched from that thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.i(LOG_TAG, "Service onBind");
        // Returning null means the service cannot be bound and is only used through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Service onStartCommand");
        // These settings are read here only for the interval. Each run reads them again, so other
        // setting changes take effect, but a new interval does not until the task is scheduled
        // again.
        final RouterSettings routerSettingsInit = routerManager.getRouterSettings();
        // The first run starts immediately (delay 0), then the task repeats every
        // getAutoConnectIntervalInSecs seconds.
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        // The outer catch matters because with scheduleAtFixedRate, an exception
                        // escaping run would cancel all later runs.
                        try {
                            Log.i(LOG_TAG, "In connection checker run");
                            InternetStatus internetStatus = null;
                            // set during sleep time, when the last known state is left unchanged
                            boolean sleepTime = false;
                            try {
                                RouterSettings routerSettings = routerManager.getRouterSettings();
                                if (isSleepTime(routerSettings)) {
                                    Log.i(LOG_TAG, "Its sleep time!");
                                    sleepTime = true;
                                    // Returning still runs the finally block. sleepTime keeps
                                    // lastState unchanged, so the first check after the night
                                    // window compares against the state from before it.
                                    return;
                                }
                                if (routerSettings.getEnableAutoConnect()) {
                                    Log.i(LOG_TAG, "Login success, getting internet status");
                                    internetStatus = routerManager.getInternetStatus();
                                    // The router reports it is connected, but that does not prove
                                    // traffic flows, so reachability is checked over HTTP.
                                    if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
                                        Log.i(LOG_TAG, "Internet is available");
                                        boolean internetReachable = validateConnection();
                                        if (internetReachable) {
                                            if (needToNotify(internetStatus)) {
                                                Log.i(LOG_TAG, "Internet is available now, notifying user");
                                                notifyUser("Internet is available now", internetStatus.getInternetState(), getApplicationContext().getPackageName(), routerSettings);
                                            }
                                        } else {
                                            // No probe URL answered, so the router link is cycled:
                                            // disconnect first, then connect.
                                            routerManager.disconnectInternet();
                                            routerManager.connectInternet();
                                        }
                                    } else if (internetStatus.getInternetState().equals(InternetState.DISCONNECTED)) {
                                        Log.w(LOG_TAG, "Internet is down, I am re-connecting");
                                        // needToNotify compares against lastState before the
                                        // finally block overwrites it with this run's state.
                                        // Moving that update earlier would suppress every
                                        // notification.
                                        if (needToNotify(internetStatus)) {
                                            Log.w(LOG_TAG, "Internet is down, I am re-connecting, notifying user");
                                            notifyUser("Internet is down, I am re-connecting", internetStatus.getInternetState(), getApplicationContext().getPackageName(), routerSettings);
                                        }
                                        routerManager.connectInternet();
                                    } else {
                                        // Any state other than CONNECTED and DISCONNECTED is only
                                        // logged.
                                        Log.i(LOG_TAG, "Not able to get the internet status: " + internetStatus);
                                    }
                                } else
                                    Log.i(LOG_TAG, "Auto connect is disabled");
                            } catch(InternetConnectionError ie) {
                                // Failures to reach the router add up across runs and are reset
                                // only by the refresh below.
                                counter++;
                                Log.i(LOG_TAG, "No connection to router");
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error running service ", e);
                            } finally {
                                if (!sleepTime) {
                                    if (internetStatus != null && internetStatus.getInternetState() != null)
                                        lastState = internetStatus.getInternetState();
                                }
                            }
                            // Example: the 21st router failure makes counter 21, so the client is
                            // refreshed and counting starts again from 0.
                            if (counter > 20) {
                                counter = 0;
                                routerManager.refreshClient();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error in background thread", e);
                        }
                    }

                    // Returns true only on a transition, for example lastState DISCONNECTED and
                    // now CONNECTED. The first run (lastState null), a null new state or an
                    // unchanged state all give false.
                    private boolean needToNotify(InternetStatus internetStatus) {
                        if (lastState == null || internetStatus.getInternetState() == null || lastState.equals(internetStatus.getInternetState()))
                            return false;
                        else
                            return true;
                    }
                }, 0, routerSettingsInit.getAutoConnectIntervalInSecs(), TimeUnit.SECONDS);

        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onStartCommand again, which schedules the task anew.
        return START_STICKY;
    }

    /**
     * The night window is 23:00 through 06:59 in device local time, and it applies only when the
     * setting to disable auto connect at night is on. For example, hour 6 is sleep time and hour 7
     * is not.
     */
    private boolean isSleepTime(RouterSettings routerSettings) {
        if (routerSettings.getDisableAutoConnectAtNight()) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if (hour >= 23 || hour < 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first URL that answers, so a working first probe skips the others. It
     * returns false only when all three fail.
     */
    private boolean validateConnection() {
        boolean reachable = false;
        for(String url : URLs) {
            boolean internet = validateConnection(url);
            if (internet) {
                reachable = true;
                break;
            }
        }
        return reachable;
    }

    /**
     * Any completed HTTP exchange counts as reachable, whatever the status code. A timeout (5 s to
     * connect, 5 s waiting for data) or any other exception leaves the result false.
     */
    private boolean validateConnection(String url) {
        boolean reachable = false;
        try {
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            HttpGet get = new HttpGet(url);
            client.execute(get);
            client.getConnectionManager().shutdown();

            reachable = true;

        } catch (IOException e) {

        } catch (Exception e) {

        }
        return reachable;
    }

    /**
     * Synchronized on the service instance. A notification is posted only when settings are
     * present and auto connect is on. Tapping it opens MainActivity, and it always uses id 0, so
     * each new status replaces the previous one.
     */
    private synchronized void notifyUser(String message, InternetState internetState, String packageName, RouterSettings routerSettings) {
        if (routerSettings != null && routerSettings.getEnableAutoConnect()) {
            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Builder mBuilder =
                    new android.support.v7.app.NotificationCompat.Builder(this)
                            .setContentTitle("Internet Status Update")
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setSmallIcon(R.drawable.notification_internet);

            // With sound enabled, a fixed resource id is chosen per state: one for CONNECTED, the
            // other for every other state.
            if (!routerSettings.getDisableSound()) {
                Uri uri;
                if (internetState.equals(InternetState.CONNECTED)) {
                    uri = Uri.parse("android.resource://" + packageName + "/2131099652");
                } else {
                    uri = Uri.parse("android.resource://" + packageName + "/2131099649");
                }
                mBuilder = mBuilder.setSound(uri);
            }
            Notification notification = mBuilder.build();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);
        }
        // MainActivity is brought up on every call, whether or not the notification was posted.
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "Service onDestroy");
        // shutdownNow cancels the repeating task and interrupts a run in progress, so no checks
        // continue after the service is gone.
        scheduler.shutdownNow();
    }

}
