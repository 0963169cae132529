/*
 * Makes sure the ConnectionChecker service is running whenever a broadcast arrives. It scans the
 * running services and starts ConnectionChecker only when no live instance of it is found.
 */
package com.la.routerautoconnect.ui.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.la.routerautoconnect.ui.services.ConnectionChecker;

import java.util.Iterator;
import java.util.List;

// Receives a broadcast and starts the internet checkup service if it is not already running.
public class MyReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = MyReceiver.class.getSimpleName();
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Log.i(LOG_TAG, "Received the event: " + intent.getAction());
        if (isMyServiceRunning(context)) {
            Log.i(LOG_TAG, "Connection checker is already running");
        } else {
            Log.i(LOG_TAG, "Connection checker is stopped, starting service");
            Intent serviceIntent = new Intent(context, ConnectionChecker.class);
            // Calling startService on a service that is already running would call its
            // onStartCommand again, so the check above decides whether to reach this line.
            context.startService(serviceIntent);
        }
    }

    /**
     * Asks ActivityManager for every running service entry, using Integer.MAX_VALUE as the limit.
     * Returns true only if an entry names ConnectionChecker and has a non-zero pid. An entry with
     * pid 0 counts as not running, and a null list gives false.
     */
    public boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfo = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceInfo != null) {
            for (ActivityManager.RunningServiceInfo svcInfo : serviceInfo) {
                if (svcInfo.service.getClassName().equals(ConnectionChecker.class.getName())) {
                    if (svcInfo.pid != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
