/*
 * Shared UI helpers: Snackbar messages styled with the bold Raleway font, an error dialog that
 * ends the app, a font setter, a quiet sleep and UTF-8 Base64 encoding. Every Snackbar helper
 * finds the standard snackbar_text view inside the bar to restyle its text before showing it.
 */
package com.la.routerautoconnect.ui.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.ui.cache.FontCache;

import java.io.UnsupportedEncodingException;

public class CommonUtil {
    private static final String LOG_TAG = CommonUtil.class.getSimpleName();
    /**
     * A short-lived (LENGTH_LONG) message. The Snackbar view and its text view both get the
     * #FFA000 background so the text area matches the bar.
     */
    public static void showMessage(CoordinatorLayout coordinatorLayout, String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FFA000"));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setBackgroundColor(Color.parseColor("#FFA000"));
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(FontCache.getInstance().getFont(FontCache.FontName.RALEWAY_REGULAR), Typeface.BOLD);
        snackbar.show();
    }

    /**
     * LENGTH_INDEFINITE keeps the bar up until the Retry action is tapped or the caller dismisses
     * the returned Snackbar.
     */
    public static Snackbar showErrorWithRetry(CoordinatorLayout coordinatorLayout, String message, View.OnClickListener clickListener) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", clickListener);

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTypeface(FontCache.getInstance().getFont(FontCache.FontName.RALEWAY_REGULAR), Typeface.BOLD);
        textView.setTextSize(12);
        snackbar.show();
        return snackbar;
    }

    /**
     * Same styling as showErrorWithRetry, but with an action label chosen by the caller.
     */
    public static Snackbar showErrorWithButton(CoordinatorLayout coordinatorLayout, String message, String button, View.OnClickListener clickListener) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(button, clickListener);

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTypeface(FontCache.getInstance().getFont(FontCache.FontName.RALEWAY_REGULAR), Typeface.BOLD);
        textView.setTextSize(12);
        snackbar.show();
        return snackbar;
    }

    /**
     * Works like showErrorWithRetry with an Ok action, but returns nothing, so the caller gets no
     * handle to dismiss the indefinite bar.
     */
    public static void showErrorWithOk(CoordinatorLayout coordinatorLayout, String message, View.OnClickListener clickListener) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Ok", clickListener);

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTypeface(FontCache.getInstance().getFont(FontCache.FontName.RALEWAY_REGULAR), Typeface.BOLD);
        textView.setTextSize(12);
        snackbar.show();
    }

    /**
     * Shows a modal alert titled with the app name. Pressing Ok finishes the activity and then
     * ends the whole process with System.exit(0).
     */
    public static void showErrorAndExit(final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setTitle(activity.getString(R.string.app_name));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
                System.exit(0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void setFont(TextView textView, FontCache.FontName regularFont) {
        textView.setTypeface(FontCache.getInstance().getFont(regularFont));
    }

    /**
     * Blocks the calling thread. An interrupt just ends the wait early and is not passed on.
     */
    public static void sleep(long waitTimeInMs) {
        try {
            Thread.sleep(waitTimeInMs);
        } catch (InterruptedException exc) {
        } catch (Exception e) {
        }
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which wraps long output and ends it with a
     * newline. If UTF-8 were unsupported, the input string comes back unchanged.
     */
    public static String base64Encoded(String str) {
        String encodedData = str;
        try {
            byte[] data = str.getBytes("UTF-8");
            encodedData = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Unsupported error", e);
        }
        return encodedData;
    }
}
