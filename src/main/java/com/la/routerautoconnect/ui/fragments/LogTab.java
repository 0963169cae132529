/*
 * Lists the router's log messages and lets the user reload or clear them. Both actions run an
 * AsyncTask that logs in through RouterManager on a background thread and reads or clears the logs
 * only if login succeeds. A failed login or an exception becomes an error message. On the UI
 * thread, the result either fills the ListView through LogMessageAdaptor or goes to showError,
 * which picks a snackbar with a Settings or a retry action. A successful clear triggers a reload
 * of the list without a dialog.
 */
package com.la.routerautoconnect.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.LogMessage;
import com.la.routerautoconnect.exceptions.InternetConnectionError;
import com.la.routerautoconnect.ui.Constants;
import com.la.routerautoconnect.ui.activities.SettingsActivity;
import com.la.routerautoconnect.ui.cache.FontCache.FontName;
import com.la.routerautoconnect.ui.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class LogTab extends Fragment {

    private static final String LOG_TAG = LogTab.class.getSimpleName();

    private RouterManager routerManager;
    private RouterDatabase routerDatabase;

    private CoordinatorLayout coordinatorLayout;
    private ListView logList;
    private Button clearLogButton;
    private Button refreshLogButton;

    /**
     * Holds the error snackbar from showError; a later successful load dismisses it.
     */
    private Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_log, container, false);

        routerDatabase = RouterDatabase.getInstance(getContext());
        routerManager = RouterManager.getInstance(routerDatabase);

        // Snackbars from showError and from the clear task are attached to this layout.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.main_content_connection);
        refreshLogButton  = (Button) view.findViewById(R.id.refreshLogButton);
        clearLogButton = (Button) view.findViewById(R.id.clearLogButton);
        logList = (ListView) view.findViewById(R.id.logList);

        setFonts();

        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<String, Void, Boolean> clearLogTask = clearLogTask();
                clearLogTask.execute();
            }
        });

        refreshLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A reload started by the user shows the progress dialog, while the load on view
                // creation below runs without one.
                fetchLogs(true);
            }
        });

        fetchLogs(false);
        return view;
    }

    /**
     * Only the clear button gets the FONT_AWESOME typeface; the refresh button keeps its default.
     */
    private void setFonts() {
        CommonUtil.setFont(clearLogButton, FontName.FONT_AWESOME);
    }

    /**
     * Builds a log-loading task without starting it. The dialog is always created, but it is
     * shown, and later dismissed, only when displayProgress is true, so both steps must check the
     * same flag.
     */
    private AsyncTask<String, Void, List<LogMessage>> getLogsTask(final boolean displayProgress) {

        AsyncTask<String, Void, List<LogMessage>> task = null;
        try {

            final ProgressDialog pd = new ProgressDialog(getActivity());
            if (displayProgress) {
                pd.setCancelable(false);
                pd.setMessage("Getting log messages from router...");
                pd.getWindow().setGravity(Gravity.CENTER);
                pd.show();
            }

            task = new AsyncTask<String, Void, List<LogMessage>>() {

                private String errorMsg = null;
                @Override
                protected List<LogMessage> doInBackground(String... args) {

                    List<LogMessage> logMessageList = null;
                    try {
                        // Login is repeated before every read. A false result becomes LOGIN_ERROR,
                        // which showError then matches to offer the Settings action.
                        boolean logged = routerManager.login();
                        if (logged) {
                            logMessageList = routerManager.getLogs();
                        } else {
                            errorMsg = Constants.LOGIN_ERROR;
                        }
                    } catch (Exception e) {
                        errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    return logMessageList;
                }

                protected void onPostExecute(List<LogMessage> logMessageList) {
                    // The fragment has left its activity (rotated or closed while loading).
                    if (!isAdded()) return;

                    // Dismissal mirrors the show step above: with displayProgress false, the
                    // dialog was never shown.
                    if (displayProgress) {
                        pd.dismiss();
                    }

                    if (errorMsg != null) {
                        showError(errorMsg);
                    } else {
                        // A new adapter is set on every successful load, replacing the old rows. A
                        // null list gives an empty view because the adapter counts it as zero.
                        logList.setAdapter(new LogMessageAdaptor(getActivity(), logMessageList));

                        // Dismiss the snackbar if not dismissed
                        if (snackbar != null && snackbar.isShownOrQueued()) {
                            snackbar.dismiss();
                        }
                    }
                }
            };
        } catch (Exception e) {
            // If building the dialog throws, the returned task only yields null and has no
            // onPostExecute, so nothing on screen changes.
            Log.e(LOG_TAG, "Error in getLogs", e);
            task = new AsyncTask<String, Void, List<LogMessage>>() {
                @Override
                protected List<LogMessage> doInBackground(String... params) {
                    return null;
                }
            };
        }

        return task;
    }

    /**
     * Has the same shape as the load task, but always shows its dialog. A null result means login
     * failed or an exception was thrown, while false from clearLogs shows nothing.
     */
    private AsyncTask<String, Void, Boolean> clearLogTask() {

        AsyncTask<String, Void, Boolean> task = null;
        try {

            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setMessage("Clearing log messages on router...");
            pd.getWindow().setGravity(Gravity.CENTER);
            pd.show();

            task = new AsyncTask<String, Void, Boolean>() {

                private String errorMsg = null;
                @Override
                protected Boolean doInBackground(String... args) {

                    Boolean logsCleared = null;
                    try {
                        boolean logon = routerManager.login();
                        if (logon) {
                            logsCleared = routerManager.clearLogs();
                        } else {
                            errorMsg = Constants.LOGIN_ERROR;
                        }
                    } catch (Exception e) {
                        errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    return logsCleared;
                }

                protected void onPostExecute(Boolean clearLogs) {
                    pd.dismiss();

                    // An error and a success message cannot both appear, because errorMsg is set
                    // only on paths where logsCleared stays null.
                    if (errorMsg != null) {
                        showError(errorMsg);
                    }

                    if (clearLogs != null && clearLogs) {
                        CommonUtil.showMessage(coordinatorLayout, "Logs has been cleared.");
                        // Reloads without a dialog, so only the confirmation message is shown.
                        fetchLogs(false);
                    }
                }
            };
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in clearLogs", e);
            task = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return null;
                }
            };
        }

        return task;
    }

    /**
     * Login or connection errors, found by text match, get a Settings action that opens
     * SettingsActivity. Any other message gets a retry that reloads the logs with a dialog.
     */
    private void showError(String errorMsg) {
        if(errorMsg != null &&
                errorMsg.contains(Constants.LOGIN_ERROR) ||
                errorMsg.contains(InternetConnectionError.MESSAGE)){
            snackbar = CommonUtil.showErrorWithButton(coordinatorLayout, errorMsg, "Settings", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            snackbar = CommonUtil.showErrorWithRetry(coordinatorLayout, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchLogs(true);
                }
            });
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask instance runs only once.
     */
    public void fetchLogs(boolean displayProgress) {
        AsyncTask<String, Void, List<LogMessage>> logsTask = getLogsTask(displayProgress);
        logsTask.execute();
    }

    /**
     * Adapter over a fixed snapshot of log messages. Rows reuse recycled views through a
     * ViewHolder stored in each view's tag.
     */
    class LogMessageAdaptor extends BaseAdapter {

        private static final String tag = "LogMessageAdaptor";
        private List<LogMessage> logMessageList = new ArrayList<LogMessage>();
        private LayoutInflater layoutInflater;
        /**
         * Fixed at construction and 0 for a null list. The adapter never changes the list
         * afterwards, so the count stays in step with it.
         */
        private int count;
        private Context context;

        public LogMessageAdaptor(Context context, List<LogMessage> logMessageList) {

            this.layoutInflater = LayoutInflater.from(context);
            this.logMessageList = logMessageList;
            this.count = logMessageList == null ? 0 : logMessageList.size();
            this.context = context;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return logMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            try {
                // Guards positions past the end of the list; such a position returns convertView
                // unchanged, which may be null.
                if (logMessageList.size() > position) {

                    LogMessage logMessage = logMessageList.get(position);

                    //If convertView is null then inflate the appropriate layout file
                    if (convertView == null) {
                        // Inflated without a parent, so the ListView attaches the returned row
                        // itself.
                        convertView = layoutInflater.inflate(R.layout.log_list_item, null);

                        holder = new ViewHolder();
                        holder.logDate = (TextView) convertView.findViewById(R.id.logDate);
                        holder.logMessage = (TextView) convertView.findViewById(R.id.logMessage);
                        convertView.setTag(holder);

                    } else {
                        // A recycled view already carries its holder in the tag, so the lookups by
                        // id are skipped.
                        holder = (ViewHolder) convertView.getTag();
                    }

                    holder.logDate.setText(logMessage.getDateStr());
                    holder.logMessage.setText(logMessage.getMessage());
                }
            } catch (Exception e) {
                // Any failure while binding is logged, and the possibly half-filled view is still
                // returned.
                Log.e(LOG_TAG, "Error in getView", e);
            }
            return convertView;
        }

        class ViewHolder {
            TextView logDate;
            TextView logMessage;
        }
    }

}
