/*
 * Tests SettingsActivity and the settings storage in RouterDatabase. Save must store every field
 * and pass it on to RouterManager, a bad interval must be refused with nothing stored, seeding
 * must restore missing defaults while keeping stored rows, and an update must reach registered
 * listeners. open creates RouterManager first, because the first test relies on its listener to
 * see the new address.
 */
package com.la.routerautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.RouterMetadata;
import com.la.routerautoconnect.domain.RouterPageInfo;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.ui.activities.MainActivity;
import com.la.routerautoconnect.ui.activities.SettingsActivity;
import com.la.routerautoconnect.ui.fragments.ConnectionTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends RouterTestBase {

    private SettingsActivity open() {
        // The app has already read its settings, so RouterManager is listening for changes.
        RouterManager.getInstance(RouterDatabase.getInstance(context));
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void type(SettingsActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static Switch toggle(SettingsActivity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    @Test
    public void saveStoresEverySettingAndTheNextRouterCallUsesThem() {
        SettingsActivity activity = open();
        View screen = activity.getWindow().getDecorView();
        assertEquals("192.168.0.1", text(screen, R.id.ipaddress));
        assertEquals("admin", text(screen, R.id.username));
        assertEquals("30", text(screen, R.id.autoConnectTimeInSecs));
        assertTrue(toggle(activity, R.id.enableAutoConnect).isChecked());
        assertTrue(toggle(activity, R.id.disableAutoConnectAtNight).isChecked());
        assertFalse(toggle(activity, R.id.disableSound).isChecked());

        type(activity, R.id.ipaddress, routerAddress());
        type(activity, R.id.password, PASSWORD);
        // The spaces around 45 check that the interval is trimmed before parsing, and it is stored
        // as 45.
        type(activity, R.id.autoConnectTimeInSecs, " 45 ");
        toggle(activity, R.id.enableNotification).setChecked(false);
        toggle(activity, R.id.enableAutoConnect).setChecked(false);
        toggle(activity, R.id.disableAutoConnectAtNight).setChecked(false);
        toggle(activity, R.id.disableSound).setChecked(true);
        activity.findViewById(R.id.saveButton).performClick();
        settle();

        assertEquals("Configuration has been saved successfully.", snackbar(screen));
        // The stored settings are compared through toString, which spells out every field on one
        // line, so a single assertion covers all eight.
        assertEquals("RouterSettings{ipaddress='" + routerAddress() + "', adminUsername='admin', adminPassword='" + PASSWORD
                + "', enableNotification=false, enableAutoConnect=false, disableAutoConnectAtNight=false, disableSound=true,"
                + " autoConnectIntervalInSecs=45}", RouterDatabase.getInstance(context).getRouterConfig().toString());
        // RouterManager took the new address through its listener before any router call.
        assertEquals(routerAddress(), RouterManager.ROUTER_IP);
        // A successful save opens MainActivity, and launching that same intent shows that the
        // stored address and password reach the router.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        View connection = tab(launch(next), ConnectionTab.class);
        assertEquals("CONNECTED", text(connection, R.id.connetionStatus));
        assertEquals(router.wanIp(), text(connection, R.id.ipaddress));
    }

    @Test
    public void intervalThatIsNoCountOfSecondsIsAskedForAgainAndNothingIsStored() {
        SettingsActivity activity = open();
        type(activity, R.id.ipaddress, routerAddress());
        // An interval of 0 would make the checker's scheduler throw when the service starts.
        for (String interval : new String[] {"often", "0"}) {
            type(activity, R.id.autoConnectTimeInSecs, interval);
            activity.findViewById(R.id.saveButton).performClick();
            settle();

            // Both a word and zero get the same snackbar, no dialog and no finish, which leaves
            // the screen open for another try.
            assertEquals("Please enter the auto connect interval in seconds.", snackbar(activity.getWindow().getDecorView()));
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(activity.isFinishing());
        }
        // The stored address is still the default even though the field was changed to the test
        // router's address, so nothing was saved.
        assertEquals("192.168.0.1", RouterDatabase.getInstance(context).getRouterConfig().getIpaddress());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void seedingFillsInWhatIsMissingAndKeepsWhatIsStored() {
        RouterDatabase db = RouterDatabase.getInstance(context);
        db.deleteRouterConfig();
        // The database file named router is opened directly to remove the Login and ClearLogs page
        // rows, so seeding finds two pages missing.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(context.getDatabasePath("router").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            sql.delete("router_metadata", "page IN (?, ?)", new String[] {"Login", "ClearLogs"});
        }
        // A Login row with different content goes back in, to show that seeding keeps an existing
        // page rather than replacing it.
        db.insertRouterMetadata(new RouterPageInfo("Login", "post", "http://{RouterIp}/login.cgi", "{}", "", ""));
        db.setInitialConfig();

        assertEquals("RouterSettings{ipaddress='192.168.0.1', adminUsername='admin', adminPassword='',"
                + " enableNotification=true, enableAutoConnect=true, disableAutoConnectAtNight=true, disableSound=false,"
                + " autoConnectIntervalInSecs=30}", db.getRouterConfig().toString());
        RouterMetadata metadata = db.getRouterMetadata();
        // Six pages means the removed ClearLogs page came back alongside the rest.
        assertEquals(6, metadata.getPageMap().size());
        assertTrue(metadata.getPageMap().containsKey("ClearLogs"));
        // Login keeps the form data "{}" inserted above.
        assertEquals("{}", metadata.getPageMap().get("Login").getFormData());
    }

    @Test
    public void updateNotifiesTheListenerWithWhatWasStored() {
        RouterDatabase db = RouterDatabase.getInstance(context);
        List<Object[]> changes = new ArrayList<>();
        // Each notification is recorded as its settings and metadata, so both the count and both
        // arguments can be checked.
        db.registerListener((settings, metadata) -> changes.add(new Object[] {settings, metadata}));
        db.updateRouterConfig(new RouterSettings("127.0.0.1:8080", "root", "pw", false, true, false, true, 60));

        assertEquals(1, changes.size());
        RouterSettings settings = (RouterSettings) changes.get(0)[0];
        // The settings passed to the listener match what getRouterConfig reads back, compared
        // field by field through toString.
        assertEquals(db.getRouterConfig().toString(), settings.toString());
        assertEquals(6, ((RouterMetadata) changes.get(0)[1]).getPageMap().size());
    }
}
