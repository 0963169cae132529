/*
 * Shows the router's internet state, IP address and gateway, and lets the user refresh, connect or
 * disconnect. Each action builds an AsyncTask that shows a non-cancellable progress dialog, calls
 * RouterManager on a background thread and turns any exception into a message. It then hands the
 * result and the message to reloadUI on the UI thread. reloadUI either shows the status through
 * refreshUI, or shows a snackbar and a fallback UNKNOWN status. The connect button's label is the
 * only state the click handler reads to choose its action, and refreshUI sets that label from each
 * result.
 */
package com.la.routerautoconnect.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.InternetState;
import com.la.routerautoconnect.domain.InternetStatus;
import com.la.routerautoconnect.exceptions.InternetConnectionError;
import com.la.routerautoconnect.ui.Constants;
import com.la.routerautoconnect.ui.activities.SettingsActivity;
import com.la.routerautoconnect.ui.cache.FontCache.FontName;
import com.la.routerautoconnect.ui.util.CommonUtil;

public class ConnectionTab extends Fragment {

    private static final String LOG_TAG = ConnectionTab.class.getSimpleName();

    private RouterManager routerManager;
    private RouterDatabase routerDatabase;

    private CoordinatorLayout coordinatorLayout;
    private Button connectButton;
    private TextView connectionStatus;
    private TextView ipaddress;
    private TextView gateway;
    private TextView connectionStatusLabel;
    private TextView ipaddressLabel;
    private TextView gatewayLabel;

    /**
     * Holds the last error snackbar shown by reloadUI. refreshUI dismisses it once a CONNECTED or
     * DISCONNECTED status arrives, so it stays up beside an UNKNOWN result.
     */
    private Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        // Both are fetched through getInstance each time the view is created, and the manager is
        // obtained with the database as its argument.
        routerDatabase = RouterDatabase.getInstance(getContext());
        routerManager = RouterManager.getInstance(routerDatabase);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.main_content_connection);
        connectButton = (Button) view.findViewById(R.id.connectButton);
        connectionStatus = (TextView) view.findViewById(R.id.connetionStatus);
        ipaddress = (TextView) view.findViewById(R.id.ipaddress);
        gateway  = (TextView) view.findViewById(R.id.gateway);
        connectionStatusLabel = (TextView) view.findViewById(R.id.connectionStatusLabel);
        ipaddressLabel = (TextView) view.findViewById(R.id.ipaddressLabel);
        gatewayLabel   = (TextView) view.findViewById(R.id.gatewayLabel);

        setFonts();
        // The first status fetch starts as soon as the view is built, so a progress dialog appears
        // when the tab opens.
        fetchConnectionStatus();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "On connect button click");
                // The label set by refreshUI picks the action: BTN_REFRESH re-reads the status,
                // BTN_CONNECT connects, and any other label, such as BTN_DISCONNECT, disconnects.
                // For example, after a CONNECTED result the label is BTN_DISCONNECT, so connect is
                // false.
                if (connectButton.getText().equals(Constants.BTN_REFRESH)) {
                    fetchConnectionStatus();
                } else {
                    boolean connect = connectButton.getText().equals(Constants.BTN_CONNECT);
                    AsyncTask<String, Void, InternetStatus> task = connectDisconnect(connect);
                    task.execute();
                }
            }
        });

        return view;
    }

    private void setFonts() {
        CommonUtil.setFont(connectionStatusLabel, FontName.FONT_AWESOME);
        CommonUtil.setFont(connectionStatus, FontName.FONT_AWESOME);
        CommonUtil.setFont(ipaddressLabel, FontName.FONT_AWESOME);
        CommonUtil.setFont(gatewayLabel, FontName.FONT_AWESOME);
        CommonUtil.setFont(ipaddress, FontName.FONT_AWESOME);
        CommonUtil.setFont(gateway, FontName.FONT_AWESOME);
        CommonUtil.setFont(connectButton, FontName.FONT_AWESOME);
    }

    /**
     * Builds a status-reading task but does not start it. The progress dialog is shown right away,
     * before execute is called, and reloadUI dismisses it later.
     */
    private AsyncTask<String, Void, InternetStatus> getInternetStatus() {

        AsyncTask<String, Void, InternetStatus> task = null;
        try {

            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setMessage("Getting internet status from router...");
            pd.getWindow().setGravity(Gravity.CENTER);
            pd.show();

            task = new AsyncTask<String, Void, InternetStatus>() {

                // Written on the background thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground returns.
                private String errorMsg = null;
                @Override
                protected InternetStatus doInBackground(String... args) {

                    InternetStatus internetStatus = null;
                    try {
                        internetStatus = routerManager.getInternetStatus();
                    } catch (Exception e) {
                        // Only the message is kept, or the exception's name when it has none.
                        errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    return internetStatus;
                }

                protected void onPostExecute(InternetStatus internetStatus) {
                    reloadUI(pd, coordinatorLayout, internetStatus, errorMsg);
                }
            };
        } catch (Exception e) {
            // If creating or showing the dialog throws, the returned task only yields null and has
            // no onPostExecute, so the screen is left as it was.
            Log.e(LOG_TAG, "Error in getInternetStatus", e);
            task = new AsyncTask<String, Void, InternetStatus>() {
                @Override
                protected InternetStatus doInBackground(String... params) {
                    return null;
                }
            };
        }

        return task;
    }

    /**
     * Follows the same flow as getInternetStatus, but has no fallback task. A true connect calls
     * connectInternet and a false one calls disconnectInternet, and the dialog text follows the
     * same flag.
     */
    private AsyncTask<String, Void, InternetStatus> connectDisconnect(final boolean connect) {

        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setCancelable(false);
        pd.setMessage(connect ? "Connecting ..." : "Disconnecting ...");
        pd.getWindow().setGravity(Gravity.CENTER);
        pd.show();

        AsyncTask<String, Void, InternetStatus> task = new AsyncTask<String, Void, InternetStatus>() {

            private String errorMsg = null;

            @Override
            protected InternetStatus doInBackground(String... args) {

                InternetStatus internetStatus = null;
                try {
                    // Both calls return the resulting status, and refreshUI uses it to set the new
                    // button label.
                    internetStatus = connect ? routerManager.connectInternet() :
                            routerManager.disconnectInternet();

                } catch (Exception e) {
                    errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return internetStatus;
            }

            protected void onPostExecute(InternetStatus internetStatus) {

                reloadUI(pd, coordinatorLayout, internetStatus, errorMsg);
            }
        };

        return task;
    }

    /**
     * Does nothing once the fragment has left its activity (rotated or closed while the task ran).
     * Otherwise dismisses the dialog first, then picks how to show the error by matching text in
     * the message.
     */
    private void reloadUI(ProgressDialog pd, CoordinatorLayout coordinatorLayout,
                          InternetStatus internetStatus, String errorMsg) {
        if (!isAdded()) return;
        // Dismiss the progress dialog
        pd.dismiss();

        // A null message means success even when the status itself is null, and refreshUI treats a
        // null status as UNKNOWN.
        if (errorMsg == null) {
            refreshUI(internetStatus);
        } else if(errorMsg != null &&
                errorMsg.contains(Constants.LOGIN_ERROR) ||
                errorMsg.contains(InternetConnectionError.MESSAGE)){
            // Login or connection errors get a Settings action that opens SettingsActivity, while
            // other errors get a retry that fetches the status again. In both cases the fields are
            // reset to UNKNOWN with the not-available placeholders.
            snackbar = CommonUtil.showErrorWithButton(coordinatorLayout, errorMsg, "Settings", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivity(intent);
                }
            });

            refreshUI(new InternetStatus(InternetState.UNKNOWN, Constants.IP_ADDRESS_NOT_AVAILABLE, Constants.GATEWAY_NOT_AVAILABLE));
        } else {
            snackbar = CommonUtil.showErrorWithRetry(coordinatorLayout, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchConnectionStatus();
                }
            });

            refreshUI(new InternetStatus(InternetState.UNKNOWN, Constants.IP_ADDRESS_NOT_AVAILABLE, Constants.GATEWAY_NOT_AVAILABLE));
        }
    }

    /**
     * Maps a status onto the screen. A null or UNKNOWN status shows UNKNOWN in the disconnected
     * colour with the refresh label; CONNECTED shows the connected colour with the disconnect
     * label; DISCONNECTED shows the disconnected colour with the connect label. Any other state
     * matches no branch and leaves the status text and the button unchanged.
     */
    private void refreshUI(InternetStatus internetStatus) {
        Log.i(LOG_TAG, "Refreshing UI with internetStatus: " + internetStatus);

        if (internetStatus == null || internetStatus.getInternetState().equals(InternetState.UNKNOWN) ) {
            connectionStatus.setText(InternetState.UNKNOWN.name());
            connectionStatus.setTextColor(ContextCompat.getColor(this.getContext(), R.color
                    .connection_status_disconnected));
            connectButton.setText(Constants.BTN_REFRESH);
        } else  if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
            connectionStatus.setText(InternetState.CONNECTED.name());
            connectionStatus.setTextColor(ContextCompat.getColor(this.getContext(), R.color
                    .connection_status_connected));
            connectButton.setText(Constants.BTN_DISCONNECT);

            // Dismiss the snack bar
            if (snackbar != null && snackbar.isShownOrQueued()) {
                snackbar.dismiss();
            }
        } else if(internetStatus.getInternetState().equals(InternetState.DISCONNECTED)){
            connectionStatus.setText(InternetState.DISCONNECTED.name());
            connectionStatus.setTextColor(ContextCompat.getColor(this.getContext(), R.color
                    .connection_status_disconnected));
            connectButton.setText(Constants.BTN_CONNECT);

            // Dismiss the snack bar
            if (snackbar != null && snackbar.isShownOrQueued()) {
                snackbar.dismiss();
            }
        }

        // The address fields are filled from the status even when it is UNKNOWN; only a null
        // status uses the placeholders. In the error fallback, the status already carries those
        // placeholders.
        if (internetStatus == null) {
            ipaddress.setText(Constants.IP_ADDRESS_NOT_AVAILABLE);
            gateway.setText(Constants.GATEWAY_NOT_AVAILABLE);
        } else {
            ipaddress.setText(internetStatus.getIpaddress());
            gateway.setText(internetStatus.getGateway());
        }
    }

    /**
     * Each call builds a fresh task, because an AsyncTask instance can be executed only once. The
     * retry action in reloadUI also calls this method.
     */
    public void fetchConnectionStatus() {
        AsyncTask<String, Void, InternetStatus> task = getInternetStatus();
        task.execute();
    }
}
