/*
 * Drives the Connection tab of a launched MainActivity against the RouterStandIn server and reads
 * back the four texts it shows: state, WAN address, gateway and button label. press clicks the
 * button and then settles, so the AsyncTask it starts and its result on the main looper have both
 * run before any assertion.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.la.routerautoconnect.exceptions.InternetConnectionError;
import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.activities.SettingsActivity;
import com.la.routerautoconnect.ui.fragments.ConnectionTab;
import com.la.routerautoconnect.ui.fragments.LogTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConnectionTabTest extends RouterTestBase {

    private View connectionTab() {
        return tab(launch(), ConnectionTab.class);
    }

    private void press(View tab) {
        tab.findViewById(R.id.connectButton).performClick();
        settle();
    }

    private static void assertShows(View tab, String state, String ip, String gateway, String button) {
        assertEquals(state, text(tab, R.id.connetionStatus));
        assertEquals(ip, text(tab, R.id.ipaddress));
        assertEquals(gateway, text(tab, R.id.gateway));
        assertEquals(button, text(tab, R.id.connectButton));
    }

    @Test
    public void linkDownShowsDisconnected() {
        router.setLinkUp(false);
        useRouter(routerAddress(), PASSWORD, true);
        View tab = connectionTab();

        // A down link is a known state, so the tab shows DISCONNECTED in the disconnected colour
        // and offers Connect, with both addresses shown as Not Available.
        assertShows(tab, "DISCONNECTED", "Not Available", "Not Available", "Connect");
        assertEquals(context.getColor(R.color.connection_status_disconnected),
                ((TextView) tab.findViewById(R.id.connetionStatus)).getCurrentTextColor());
    }

    @Test
    public void connectAndDisconnectChangeTheLink() {
        router.setLinkUp(false);
        useRouter(routerAddress(), PASSWORD, true);
        View tab = connectionTab();

        press(tab);
        assertTrue(router.isLinkUp());
        // The expected address and gateway are read from RouterStandIn itself, so the test holds
        // for whatever WAN values it serves.
        assertShows(tab, "CONNECTED", router.wanIp(), router.wanGateway(), "Disconnect");

        press(tab);
        assertFalse(router.isLinkUp());
        assertShows(tab, "DISCONNECTED", "Not Available", "Not Available", "Connect");
    }

    @Test
    public void unreachableRouterOffersSettings() {
        useRouter("127.0.0.1:1", PASSWORD, true);
        MainActivity activity = launch();
        View tab = tab(activity, ConnectionTab.class);
        // An unreachable router leaves the state UNKNOWN and turns the button into Refresh.
        assertShows(tab, "UNKNOWN", "Not Available", "Not Available", "Refresh");

        // At launch the Logs tab's snackbar replaces this one; Refresh shows it here again.
        press(tab);
        assertEquals(InternetConnectionError.MESSAGE, snackbar(tab));
        TextView action = (TextView) tab.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Settings", action.getText().toString());
        action.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsUnknownUntilRefreshReadsAgain() {
        useRouter(routerAddress(), "wrong", true);
        View tab = connectionTab();
        // With a rejected login the addresses are empty strings, not the Not Available shown when
        // the router cannot be reached.
        assertShows(tab, "UNKNOWN", "", "", "Refresh");

        useRouter(routerAddress(), PASSWORD, true);
        press(tab);
        assertShows(tab, "CONNECTED", router.wanIp(), router.wanGateway(), "Disconnect");
    }

    @Test
    public void rotatingWhileBothTabsLoadShowsTheResultsOnTheNewScreen() {
        useRouter(routerAddress(), PASSWORD, true);
        // setup() queues the tabs' AsyncTasks without running them, because the base class keeps
        // their executor paused until settle.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The first screen's loads finish after its tabs have left it.
        screen.recreate();
        settle();

        assertShows(tab(screen.get(), ConnectionTab.class), "CONNECTED", router.wanIp(), router.wanGateway(), "Disconnect");
        ListView logs = (ListView) tab(screen.get(), LogTab.class).findViewById(R.id.logList);
        // The log list must hold one row per router log line, showing that the new screen's LogTab
        // received the result.
        assertEquals(router.log().size(), logs.getAdapter().getCount());
    }
}
