package net.solledor.geolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.solledor.geolib.gps.GpsReceiver;
import net.solledor.geolib.types.GeoRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application app;
    private SolleDor solleDor;
    private ShadowAlarmManager alarms;
    /**
     * The proxy listener fills this list, and each entry holds the callback name and its first
     * argument.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();
    private final SolleDorListener listener = TestHost.recordingListener(events);

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        solleDor = SolleDor.getSolleDorInstance(app);
        solleDor.setToken("t");
        solleDor.setProjectToken("p");
        // This schedules the alarm 60000 ms ahead, which startSetsTheAlarmAndStopCancelsIt checks.
        solleDor.start(60000);
        solleDor.addListener(listener);
        solleDor.registerReceivers();
    }

    @After
    public void tearDown() throws Exception {
        solleDor.unregisterReceivers();
        // This does nothing when the test never started the server.
        TestHost.stopServer();
    }

    private void wakeUp(boolean gpsOn, double latitude) {
        // Advancing the clock by one interval makes the next alarm due before it is fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider state is set before the alarm fires, so the wakeup sees GPS as on or off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The shadow alarm manager never fires on its own, so the next scheduled alarm is fired by
        // hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.0);
        fix.setTime(System.currentTimeMillis());
        // The fix keeps longitude 9.0 and takes the current time, so only the latitude differs
        // between callers.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsTheAlarmAndStopCancelsIt() {
        assertTrue(solleDor.isStarted());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        solleDor.stop();
        assertFalse(solleDor.isStarted());
        // stop leaves no alarm scheduled at all.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void receiverAndListenerAreReleased() {
        solleDor.stop();
        solleDor.unregisterReceivers();
        app.sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));
        shadowOf(Looper.getMainLooper()).idle();
        // After stop and unregister, the last-wakeup broadcast reaches no listener.
        assertTrue(events.isEmpty());
        solleDor.registerReceivers();
        solleDor.start();
        solleDor.unregisterReceivers();
        // After this register, unregister and register sequence, each broadcast still yields
        // exactly one event.
        solleDor.registerReceivers();
        app.sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        solleDor.removeListener(listener);
        app.sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast is still received, but the removed listener records nothing.
        assertEquals(1, events.size());
    }

    @Test
    public void wakeUpStoresAndPushesTheFix() throws Exception {
        // The server has to accept connections before the wakeup, or the push fails as in
        // serverDownKeepsTheRecord.
        TestHost.startServer();
        wakeUp(true, 45.0);
        assertEquals(Arrays.asList("onWakeUp", "onLocalLocationDetected", "onDBChangeDetected",
                "onDBChangeDetected", "onLastSentLocation", "onGeoActivityUpdate"), TestHost.names(events));
        // The second database change reports 0, which matches the empty offline store checked
        // below.
        assertEquals(0, events.get(3)[1]);
        assertTrue(solleDor.getLastWakeUp() > 0);
        // The next alarm is set again, one interval ahead of the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, solleDor.getOfflinceRecordsNumber());
    }

    @Test
    public void serverDownKeepsTheRecord() {
        // No server is running here, so the push is rejected.
        wakeUp(true, 45.0);
        assertEquals("onLastRejectedLocation", events.get(events.size() - 1)[0]);
        assertEquals(45.0, ((Location) events.get(events.size() - 1)[1]).getLatitude(), 0);
        // The rejected fix stays stored as one offline record.
        assertEquals(1, solleDor.getOfflinceRecordsNumber());
    }

    @Test
    public void gpsOffPostsTheNotification() {
        solleDor.setNotificationGpsOff(true, android.R.drawable.ic_dialog_alert, Activity.class);
        // With a GPS-off notification enabled, a wakeup with GPS disabled posts it.
        wakeUp(false, 45.0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(android.R.drawable.ic_dialog_alert, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens the activity class that was passed to
        // setNotificationGpsOff.
        assertEquals(Activity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void recognitionResultReachesListenersAndNextRecord() throws Exception {
        DetectedActivity walking = new DetectedActivity(DetectedActivity.WALKING, 90);
        Intent result = new Intent(app, GpsReceiver.class);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(walking, 1, 1), result,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        app.sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onSensorAct", events.get(0)[0]);
        assertEquals(DetectedActivity.WALKING, ((DetectedActivity) events.get(0)[1]).getType());
        // No server is running, so the fix from this wakeup stays stored and can be read back
        // below.
        wakeUp(true, 45.0);
        // The last recognized activity is written into the next stored record as
        // sensor_activity_all.
        assertTrue(GeoRecord.convertToJson(solleDor.getPartLocation(1)).contains("\"sensor_activity_all\":\"WALKING\""));
    }
}
