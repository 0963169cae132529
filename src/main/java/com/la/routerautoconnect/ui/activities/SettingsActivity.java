/*
 * Shows the router settings form, fills it from RouterDatabase on creation and saves it back when
 * the save button is pressed. onCreate binds the views, applies fonts and loads any stored
 * RouterSettings. The click listener reads and checks the form on the UI thread, then
 * getSaveRouterConfigTask shows a progress dialog and returns an AsyncTask that writes a new
 * RouterSettings on a background thread. onPostExecute dismisses the dialog, reports the outcome
 * in the coordinator layout and opens MainActivity: at once on success, or after OK on failure.
 */
package com.la.routerautoconnect.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.ui.activities.base.BaseActivity;
import com.la.routerautoconnect.ui.cache.FontCache;
import com.la.routerautoconnect.ui.util.CommonUtil;

public class SettingsActivity extends BaseActivity {
    private static final String LOG_TAG = "SettingsActivity";

    /**
     * The toolbar's up arrow only finishes this screen; nothing typed into the form is saved.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * These fields are assigned in onCreate and read again by setFonts and the save listener, so
     * they must be bound before either of those runs.
     */
    private RouterDatabase routerDatabase;
    private TextInputEditText routerIpAddress;
    private TextInputEditText username;
    private TextInputEditText password;
    private Switch enableNotification;
    private Switch enableAutoConnect;
    private Switch disableAutoConnectAtNight;
    private Switch disableSound;
    private TextInputEditText autoConnectTimeInSecs;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.i(LOG_TAG, "In onCreate");
            setContentView(R.layout.activity_settings);
            routerDatabase = RouterDatabase.getInstance(this);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Needs the toolbar installed on the previous line, so that there is an action bar to
            // configure.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            // Final so that the click listener and the save task can post messages into it.
            final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
            routerIpAddress = (TextInputEditText) findViewById(R.id.ipaddress);
            username = (TextInputEditText) findViewById(R.id.username);
            password = (TextInputEditText) findViewById(R.id.password);
            enableNotification = (Switch) findViewById(R.id.enableNotification);
            enableAutoConnect = (Switch) findViewById(R.id.enableAutoConnect);
            disableAutoConnectAtNight = (Switch) findViewById(R.id.disableAutoConnectAtNight);
            disableSound = (Switch) findViewById(R.id.disableSound);
            autoConnectTimeInSecs = (TextInputEditText) findViewById(R.id.autoConnectTimeInSecs);
            saveButton = (Button) findViewById(R.id.saveButton);

            // Must follow the findViewById calls, because setFonts reads the view fields.
            setFonts();

            // A null result leaves the form showing whatever the layout defines.
            RouterSettings routerSettings = routerDatabase.getRouterConfig();
            Log.i(LOG_TAG, "In Settings activity: routerSettings loaded: " + (routerSettings != null));
            if (routerSettings != null) {
                routerIpAddress.setText(routerSettings.getIpaddress());
                username.setText(routerSettings.getAdminUsername());
                password.setText(routerSettings.getAdminPassword());

                // These Boolean getters are unboxed, so a null stored value throws here and ends
                // in the outer catch.
                enableNotification.setChecked(routerSettings.getEnableNotification());
                enableAutoConnect.setChecked(routerSettings.getEnableAutoConnect());
                disableAutoConnectAtNight.setChecked(routerSettings.getDisableAutoConnectAtNight());
                disableSound.setChecked(routerSettings.getDisableSound());

                // A null interval shows as the text "null", which the save listener then rejects
                // as not a number.
                autoConnectTimeInSecs.setText("" + routerSettings.getAutoConnectIntervalInSecs());
            }

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Log.i(LOG_TAG, "In saveButton click");
                        // Values are captured now, on the UI thread, so edits made while saving do
                        // not change what is stored. An interval that is not a number of seconds,
                        // at least 1, throws before the task starts and is reported below.
                        Integer autoConnectIntervalInSecs = Integer.valueOf(autoConnectTimeInSecs.getText().toString().trim());
                        if (autoConnectIntervalInSecs < 1) throw new NumberFormatException("" + autoConnectIntervalInSecs);
                        // Building the task already shows the progress dialog, before execute is
                        // called.
                        AsyncTask<String, Void, String> saveRouterConfigTask = getSaveRouterConfigTask(
                                routerIpAddress.getText().toString(),
                                username.getText().toString(),
                                password.getText().toString(),
                                enableNotification.isChecked(),
                                enableAutoConnect.isChecked(),
                                disableAutoConnectAtNight.isChecked(),
                                disableSound.isChecked(),
                                autoConnectIntervalInSecs,
                                coordinatorLayout);
                        // Each click builds a new task and dialog. The dialog cannot be cancelled,
                        // so it stays up until this save finishes.
                        saveRouterConfigTask.execute();
                    } catch (NumberFormatException e) {
                        CommonUtil.showMessage(coordinatorLayout, "Please enter the auto connect interval in seconds.");
                    } catch (Exception e) {
                        // Any other failure here, such as one while showing the dialog, ends the
                        // activity with an error.
                        CommonUtil.showErrorAndExit(SettingsActivity.this, "Error saving config");
                    }
                }
            });
        } catch (Exception e) {
            // Logs the cause before showErrorAndExit closes the screen; failures from unboxing
            // stored settings also land here.
            Log.e(LOG_TAG, "Error in create", e);
            CommonUtil.showErrorAndExit(this, "Unknown error while opening settings! Press Ok to exit");
        }
    }

    /**
     * Runs on the UI thread. It shows a non-cancellable dialog right away and returns a task that
     * has not started, so the caller must execute it. The dialog is dismissed only in
     * onPostExecute, and the String params and result are unused.
     */
    private AsyncTask<String, Void, String> getSaveRouterConfigTask(final String routerIpAddress, final String username, final String password,
                                                                    final Boolean enableNotification,
                                                                    final Boolean enableAutoConnect, final Boolean disableAutoConnectAtNight,
                                                                    final Boolean disableSound,
                                                                    final Integer autoConnectIntervalInSecs,
                                                                    final CoordinatorLayout coordinatorLayout) {
        final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
        pd.setCancelable(false);
        pd.setMessage("Saving...");
        pd.getWindow().setGravity(Gravity.CENTER);
        pd.show();

        return new AsyncTask<String, Void, String>() {
            // Set in doInBackground and read in onPostExecute. AsyncTask makes the background
            // write visible on the UI thread, and a non-null value marks a failed save.
            private String errorMsg = null;

            @Override
            protected String doInBackground(String... params) {
                try {
                    // Only the database write runs off the UI thread; every value was read from
                    // the views beforehand.
                    RouterSettings routerSettings = new RouterSettings(routerIpAddress, username, password, enableNotification, enableAutoConnect, disableAutoConnectAtNight, disableSound, autoConnectIntervalInSecs);
                    routerDatabase.updateRouterConfig(routerSettings);
                } catch (Exception e) {
                    // The exception text serves only as a failure flag; the user sees a fixed
                    // message instead.
                    errorMsg = e.toString();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Dismissed before either outcome is shown.
                pd.dismiss();
                if (errorMsg != null) {
                    // On failure, MainActivity opens only when the user taps OK; until then the
                    // form keeps its entries.
                    CommonUtil.showErrorWithOk(coordinatorLayout, "Error saving the settings into database. Please try again later!", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    CommonUtil.showMessage(coordinatorLayout, "Configuration has been saved successfully.");
                    // On success, MainActivity opens right after the confirmation message is
                    // posted.
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Applies one font to all nine bound widgets, so each field must already be assigned.
     */
    private void setFonts() {
        CommonUtil.setFont(this.routerIpAddress, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.username, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.password, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.enableNotification, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.enableAutoConnect, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.disableAutoConnectAtNight, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.disableSound, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.autoConnectTimeInSecs, FontCache.FontName.FONT_AWESOME);
        CommonUtil.setFont(this.saveButton, FontCache.FontName.FONT_AWESOME);
    }
}
