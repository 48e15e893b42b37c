/*
 * Robolectric tests of the SolleDor library's configuration and host-facing helpers: the stored
 * token, project token and interval, the missing-permission message, the permission request,
 * intent lookup and wifi broadcast delivery. Each test first clears the library singletons through
 * TestHost.reset() and then works against Robolectric's application as the context.
 */
package net.solledor.geolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.solledor.geolib.otherData.wifi.WifiBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolleDorTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a SolleDor instance left over from an earlier test would carry its
        // token and interval into this one.
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configure() {
        SolleDor solleDor = SolleDor.getSolleDorInstance(app);
        // 30000 is the interval read back before anything has been set.
        assertEquals(30000, SolleDor.getInterval(app));
        solleDor.setToken("t1");
        // The token is set through the instance and the project token through the static setter,
        // yet both are read back through static getters that take only the context.
        SolleDor.setProjectToken("p1", app);
        SolleDor.setInterval(5000, app);
        assertEquals("t1", SolleDor.getToken(app));
        assertEquals("p1", SolleDor.getProjectToken(app));
        assertEquals(5000, SolleDor.getInterval(app));
    }

    @Test
    public void permissionsMessageUntilAllGranted() {
        // With no permission granted, this exact message is expected.
        assertEquals("SolleDor requires access to the location services in order to work properly",
                SolleDor.checkForMissingPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine and coarse location alone still leave the message non-empty.
        assertFalse(SolleDor.checkForMissingPermissions(app).isEmpty());
        // Clearing the label resource and setting a plain label makes the message begin with that
        // label, so its leading name comes from the application label.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Tracker";
        assertTrue(SolleDor.checkForMissingPermissions(app).startsWith("Tracker requires"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The empty string means nothing is missing, and read storage is not needed to reach it.
        assertEquals("", SolleDor.checkForMissingPermissions(app));
    }

    @Test
    public void requestPermissionsAsksForAllFour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The return value is expected to be 2, and the four permissions are requested in this
        // order.
        assertEquals(2, SolleDor.requestPermissions(activity));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void intentAvailableOnlyWhereAnActivityHandlesIt() {
        assertFalse(SolleDor.isIntentAvailable(app, "net.solledor.SHOW"));
        IntentFilter filter = new IntentFilter("net.solledor.SHOW");
        // The filter carries the default category, which activity filters normally need to match
        // implicit intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName handler = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        assertTrue(SolleDor.isIntentAvailable(app, "net.solledor.SHOW"));
    }

    @Test
    public void wifiBroadcastReachesItsReceiver() {
        List<String> received = new ArrayList<String>();
        // The receiver hands each scan-results broadcast to its callback, which here adds to the
        // list.
        app.registerReceiver(new WifiBroadcastReceiver(received::add),
                new IntentFilter("android.net.wifi.SCAN_RESULTS"));
        app.sendBroadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        // Broadcast delivery is queued on the main looper, so it has to idle before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
