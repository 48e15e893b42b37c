/*
 * Drives the library end to end under Robolectric, printing what happens instead of asserting. The
 * app part sets the tokens, checks and grants permissions, enables the GPS-off notice, adds a
 * listener that prints every callback, and starts tracking. The device part delivers one
 * recognition result, then four times fires the next alarm and answers the GPS request with a fix.
 * Finally it asks the server for activities, predictions and a place name, and stops.
 */
package net.solledor.geolib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import net.solledor.geolib.gps.GpsReceiver;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library as an app runs it, with Robolectric as the device, against the stand-in server that
 * must already run: python3 stubs/server.py &amp; mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void run() throws Exception {
        // AsyncTasks then run inline on the calling thread, so each push and query finishes within
        // the looper idles below.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Enabled so that onWakeUp does not post the GPS-off notification.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The app's part
        SolleDor solleDor = SolleDor.getSolleDorInstance(app);
        solleDor.setToken("example-token");
        solleDor.setProjectToken("example-project");
        // Printed before and after the grant, so the two lines show the missing-permissions string
        // changing.
        System.out.println("missing permissions: '" + SolleDor.checkForMissingPermissions(app) + "'");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("after the user granted them: '" + SolleDor.checkForMissingPermissions(app) + "'");
        solleDor.setNotificationGpsOff(true, android.R.drawable.ic_dialog_alert, Activity.class);
        // A dynamic proxy implements every SolleDorListener method at once; each call prints its
        // name and arguments and returns null.
        solleDor.addListener((SolleDorListener) Proxy.newProxyInstance(SolleDorListener.class.getClassLoader(),
                new Class<?>[]{SolleDorListener.class}, (proxy, method, args) -> {
                    System.out.println("event " + method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        solleDor.start(60000);
        solleDor.registerReceivers();

        // The device's part: an activity recognition result, then wake-ups with fixes at two places
        Intent result = new Intent(app, GpsReceiver.class);
        // Serialised under the extra key that ActivityRecognitionResult.hasResult looks for, so
        // GpsReceiver treats the intent as a recognition result. STILL at confidence 80 becomes
        // the activity stored with every later fix.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.STILL, 80), 1, 1), result,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        app.sendBroadcast(result);
        // The first two fixes lie 0.0001 degrees apart, and the last two share one latitude about
        // 0.014 degrees further north, which gives the two places.
        double[] latitudes = {45.4642, 45.4643, 45.4781, 45.4781};
        for (int i = 0; i < latitudes.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // Fires the next scheduled alarm; GpsReceiver's onWakeUp then asks for a single GPS
            // update and rearms the alarm.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitudes[i]);
            fix.setLongitude(9.19);
            // Times step back from now: fix i is (4 - i) times ten minutes old, so the fixes are
            // 40, 30, 20 and 10 minutes old.
            fix.setTime(System.currentTimeMillis() - (latitudes.length - i) * 600000L);
            gps.simulateLocation(fix);
            // Delivers the fix broadcast, whose handler stores the fix and pushes the stored
            // records.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // What the app asks the server
        System.out.println("offline records: " + solleDor.getOfflinceRecordsNumber());
        Calendar today = Calendar.getInstance();
        solleDor.getGeoActivities(activities -> {
            for (GeoActivity activity : activities)
                System.out.println("activity at place " + activity.getLocationId() + " from "
                        + activity.getStartTimeInDayStr(today) + " to " + activity.getEndTimeInDayStr(today));
        }, today);
        solleDor.getGeoPrediction(predictions -> {
            for (GeoPrediction prediction : predictions)
                System.out.println("from place 1 to place " + prediction.getJumpTo() + ": probability "
                        + prediction.getProbability() + ", after " + prediction.getTimeToJump() + " ms");
        }, 1);
        solleDor.getGeoLocName(locName -> System.out.println("place 2 is " + locName.getName()), 2);
        // Runs whatever the three queries posted to the main looper before tracking stops.
        shadowOf(Looper.getMainLooper()).idle();

        solleDor.stop();
        System.out.println("started: " + solleDor.isStarted());
    }
}
