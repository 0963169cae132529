/*
 * Tests RouterManager and the page metadata that RouterDatabase seeds: login outcomes, logging in
 * and retrying on a call made without a session, filling in the stored address and credentials,
 * extracting fields from a status page, and parsing a log page. manager stores the settings first
 * and then takes the singleton built with that database, since RouterTestBase clears the
 * singletons before each test.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.InternetState;
import com.la.routerautoconnect.domain.InternetStatus;
import com.la.routerautoconnect.domain.LogMessage;
import com.la.routerautoconnect.domain.RouterPageInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RouterManagerTest extends RouterTestBase {

    private RouterManager manager(String address, String password) {
        return RouterManager.getInstance(useRouter(address, password, true));
    }

    private RouterPageInfo page(String name) {
        return RouterDatabase.getInstance(context).getRouterMetadata().getPageMap().get(name);
    }

    @Test
    public void loginSucceedsOnTheWizardRedirectOrAPageWithoutTheBlankMarker() throws Exception {
        assertTrue(manager(routerAddress(), PASSWORD).login());
        assertFalse(manager(routerAddress(), "wrong").login());
        // A 200 page without the marker counts as logged in, while a 302 pointing to index.asp
        // counts as a failed login.
        try (FixedPage page = new FixedPage(200, null, "<html>Welcome</html>")) {
            assertTrue(manager(page.address(), PASSWORD).login());
        }
        try (FixedPage page = new FixedPage(302, "http://" + routerAddress() + "/index.asp", "")) {
            assertFalse(manager(page.address(), PASSWORD).login());
        }
    }

    @Test
    public void aCallWithoutASessionLogsInAndRetriesOnce() {
        router.setLinkUp(false);
        // No login happened before this call, so a router log showing a login followed by a
        // connect means the manager logged in by itself and repeated the call once.
        InternetStatus status = manager(routerAddress(), PASSWORD).connectInternet();

        assertTrue(router.isLinkUp());
        assertEquals(InternetState.CONNECTED, status.getInternetState());
        assertEquals(router.wanIp(), status.getIpaddress());
        List<String> log = router.log();
        assertEquals(2, log.size());
        assertTrue(log.get(0).endsWith("User admin logged in"));
        assertTrue(log.get(1).contains("WAN connected"));
    }

    @Test
    public void pagesFillInTheStoredAddressAndCredentials() {
        manager("127.0.0.1:8080", PASSWORD);
        RouterPageInfo login = page("Login");

        assertEquals("http://127.0.0.1:8080/goform/formLogin", login.getUrl());
        Map<String, String> form = login.getFormMap();
        assertEquals("admin", form.get("login_n"));
        // The stored password appears in an encoded form, not as typed.
        assertEquals("czNjcmV0\n", form.get("login_pass"));
        // curTime must be the current time in milliseconds, within one minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(form.get("curTime"))) < 60000);
        assertEquals("", form.get("login_name"));
    }

    @Test
    public void statusPageExtractsAddressAndGatewayFromXml() {
        RouterPageInfo status = page("InternetStatus");
        Map<String, String> data = status.getExtractDataMap(
                "<wan><wan_ip_address>100.64.0.9</wan_ip_address><wan_gateway>100.64.0.1</wan_gateway></wan>");
        assertEquals("100.64.0.9", data.get("ip_address"));
        assertEquals("100.64.0.1", data.get("gateway"));
        // Text that is not XML yields no ip_address entry rather than an exception, and a page
        // with no fields to extract yields an empty map.
        assertNull(status.getExtractDataMap("not xml").get("ip_address"));
        assertTrue(page("GetLogs").getExtractDataMap("<wan><wan_gateway>1</wan_gateway></wan>").isEmpty());
    }

    @Test
    public void logsAreParsedIntoDatedRowsNewestFirst() throws Exception {
        try (FixedPage page = new FixedPage(200, null, "Jan 05 10:00:00 first event<br>\nshort line<br>\n<br>\n"
                + "Mar 01 09:30:00 third<br>\nFeb 10 08:00:00 second<br>\n")) {
            List<LogMessage> logs = manager(page.address(), PASSWORD).getLogs();

            // Only three of the five lines begin with a date: the short line and the blank line
            // are dropped, and the rest are sorted Mar 01, Feb 10, Jan 05.
            assertEquals(3, logs.size());
            assertEquals("Mar 01 09:30:00", logs.get(0).getDateStr());
            // The date string is the leading 15 characters, and the message keeps the space that
            // followed them.
            assertEquals(" third", logs.get(0).getMessage());
            assertEquals("Feb 10 08:00:00", logs.get(1).getDateStr());
            assertEquals("Jan 05 10:00:00", logs.get(2).getDateStr());
            assertEquals(" first event", logs.get(2).getMessage());
        }
    }
}
