/*
 * Launches MainActivity against the RouterStandIn server and checks that the tab strip holds
 * Connection and then Logs. It also checks that the Connection tab shows CONNECTED with the
 * router's WAN address, its gateway and a Disconnect button.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.fragments.ConnectionTab;

import org.junit.Test;

public class MainActivityTest extends RouterTestBase {

    @Test
    public void opensOnTwoTabsAndShowsTheRoutersStatus() {
        useRouter(routerAddress(), PASSWORD, true);
        MainActivity activity = launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Connection", tabs.getTabAt(0).getText());
        assertEquals("Logs", tabs.getTabAt(1).getText());
        View connection = tab(activity, ConnectionTab.class);
        // Prints what the tab shows before the assertions, so even a failing run reports every
        // value at once.
        System.out.println("Connection tab, router " + routerAddress() + ": " + text(connection, R.id.connetionStatus)
                + ", IP " + text(connection, R.id.ipaddress) + ", gateway " + text(connection, R.id.gateway)
                + ", button " + text(connection, R.id.connectButton));
        assertEquals("CONNECTED", text(connection, R.id.connetionStatus));
        assertEquals(router.wanIp(), text(connection, R.id.ipaddress));
        assertEquals(router.wanGateway(), text(connection, R.id.gateway));
        assertEquals("Disconnect", text(connection, R.id.connectButton));
    }
}
