/*
 * Checks the Logs tab of MainActivity against the router's own log. rows renders every list row
 * through the adapter, and the router's lines must match those rows in count and content after
 * launch, after a disconnect followed by Refresh, and after Clear.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.la.routerautoconnect.domain.LogMessage;
import com.la.routerautoconnect.ui.Constants;
import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.fragments.ConnectionTab;
import com.la.routerautoconnect.ui.fragments.LogTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogTabTest extends RouterTestBase {

    /** Each row as log_list_item shows it, date and message together, checking they run newest first. */
    private static List<String> rows(View logTab) {
        ListView list = (ListView) logTab.findViewById(R.id.logList);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The joined text is what assertListsTheRoutersLog compares with the router's log
            // lines.
            rows.add(text(row, R.id.logDate) + text(row, R.id.logMessage));
            if (i > 0) {
                // Each date may equal the one above it but must not be later, which gives
                // newest-first order.
                assertFalse(((LogMessage) adapter.getItem(i)).getDate().after(((LogMessage) adapter.getItem(i - 1)).getDate()));
            }
        }
        return rows;
    }

    private void assertListsTheRoutersLog(View logTab) {
        List<String> rows = rows(logTab);
        assertEquals(router.log().size(), rows.size());
        assertTrue(rows.containsAll(router.log()));
    }

    @Test
    public void listsTheLogAndRefreshShowsNewLines() {
        useRouter(routerAddress(), PASSWORD, true);
        MainActivity activity = launch();
        View logTab = tab(activity, LogTab.class);
        // Launch alone leaves two lines in the router's log.
        assertEquals(2, rows(logTab).size());
        assertListsTheRoutersLog(logTab);

        tab(activity, ConnectionTab.class).findViewById(R.id.connectButton).performClick();
        settle();
        logTab.findViewById(R.id.refreshLogButton).performClick();
        settle();
        // The disconnect and the refresh raise the count from two to four, and one of the new rows
        // is the WAN disconnected line.
        assertEquals(4, rows(logTab).size());
        assertListsTheRoutersLog(logTab);
        assertTrue(rows(logTab).stream().anyMatch(row -> row.endsWith(" WAN disconnected")));
    }

    @Test
    public void clearEmptiesTheLogAndReloads() {
        useRouter(routerAddress(), PASSWORD, true);
        View logTab = tab(launch(), LogTab.class);

        // Clear triggers a reload, so the list is checked against the router's log after both.
        logTab.findViewById(R.id.clearLogButton).performClick();
        settle();
        assertEquals("Logs has been cleared.", snackbar(logTab));
        // Only the login of the reload after clearing is left.
        assertEquals(1, router.log().size());
        assertListsTheRoutersLog(logTab);
    }

    @Test
    public void wrongPasswordOffersSettings() {
        useRouter(routerAddress(), "wrong", true);
        View logTab = tab(launch(), LogTab.class);

        // A rejected login shows Constants.LOGIN_ERROR in the Logs tab's snackbar, with a Settings
        // action.
        assertEquals(Constants.LOGIN_ERROR, snackbar(logTab));
        assertEquals("Settings", text(logTab, android.support.design.R.id.snackbar_action));
    }
}
