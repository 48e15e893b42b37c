/*
 * Arms the tracking cycle: a one-shot wake-up alarm and activity recognition updates, each a
 * broadcast PendingIntent aimed at GpsReceiver. It also cancels them, together with any pending
 * GPS fix request. setNextAlarm is called again on each wake-up, so it keeps the chain going one
 * alarm at a time.
 */
package net.solledor.geolib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.gps.GpsReceiver;

/**
 * The wake-up alarms of tracking and the activity recognition updates, all delivered to GpsReceiver
 */
public class Scheduler {

    private static final String PREFS_NEXT_ALARM = "time_of_the_next_alarm_in_elapsed_realtime";

    /**
     * The alarm goes off at the saved time while it is still ahead, else one interval from now.
     */
    public static void setNextAlarm(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long interval = SolleDor.getInterval(context);
        long now = SystemClock.elapsedRealtime();
        // Defaults to 0, so the first call always schedules one interval ahead. With a 60000 ms
        // interval and now at 100000, a saved 130000 is kept and a saved 90000 becomes 160000.
        long next = pref.getLong(PREFS_NEXT_ALARM, 0);
        if (next <= now)
            next = now + interval;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm and the saved time both use the elapsed-realtime clock.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, getPendingIntent(context, GpsReceiver.ACTION_ALARM));
        // Saved so that calls made before the alarm fires keep its time instead of pushing it
        // later.
        pref.edit().putLong(PREFS_NEXT_ALARM, next).commit();

        ActivityRecognition.getClient(context)
                .requestActivityUpdates(interval, getPendingIntent(context, GpsReceiver.ACTION_SENSOR_ACT));
    }

    public static void stopAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, GpsReceiver.ACTION_ALARM));
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(getPendingIntent(context, GpsReceiver.ACTION_FIX));
        ActivityRecognition.getClient(context)
                .removeActivityUpdates(getPendingIntent(context, GpsReceiver.ACTION_SENSOR_ACT));
    }

    /**
     * Mutable, so that the location and the recognition result can be added to it.
     */
    public static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, GpsReceiver.class).setAction(action);
        // Request code 0 and the explicit receiver are shared, so only the action tells the three
        // PendingIntents apart. Building one again returns the same registration, which is how
        // stopAlarms can cancel them.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
