/*
 * Receives the three PendingIntent deliveries that Scheduler sets up and turns each into a
 * tracking step. An alarm wake-up records its time, may warn that GPS is off, asks for one GPS fix
 * and rearms the alarm. The fix comes back here and is stored with the last recognised activity.
 * It then starts a push of the oldest stored records unless one is already running. Activity
 * recognition results only update the saved activity, which the next fix picks up, so the two
 * paths share state through the private SolleDor preferences.
 */
package net.solledor.geolib.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import net.solledor.geolib.R;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.tasks.SendLocToServerTask;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GeoRecord.SolleDorSensorActivity;
import net.solledor.geolib.utils.Scheduler;

/**
 * Tracking: the wake-up alarm, the GPS fix it asks for, and the activity recognition results
 */
public class GpsReceiver extends BroadcastReceiver {

    private static final String TAG = "GpsReceiver";

    public static final String ACTION_ALARM = "net.solledor.geolib.gps.ALARM";
    public static final String ACTION_FIX = "net.solledor.geolib.gps.FIX";
    public static final String ACTION_SENSOR_ACT = "net.solledor.geolib.gps.SENSOR_ACT";

    private static final String CHANNEL_GPS_OFF = "net.solledor.geolib.GPS_OFF";
    private static final int NOTIFICATION_GPS_OFF = 1;
    private static final int RECORDS_CHUNK = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch goes by content, not by action. A recognition result or a location extra is
        // checked before the alarm action, and an intent with none of these is ignored.
        if (ActivityRecognitionResult.hasResult(intent))
            onSensorAct(context, ActivityRecognitionResult.extractResult(intent).getMostProbableActivity());
        else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
            onFix(context, intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
        else if (ACTION_ALARM.equals(intent.getAction()))
            onWakeUp(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        // A separate preferences file from the default one that Scheduler uses; its keys reuse
        // SolleDor action constants.
        return context.getSharedPreferences("SolleDor", Context.MODE_PRIVATE);
    }

    private void onWakeUp(Context context) {
        // commit writes synchronously, so the stored time is in place before the broadcast goes
        // out.
        getPrefs(context).edit().putLong(SolleDor.ACTION_LAST_WAKEUP, System.currentTimeMillis()).commit();
        context.sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && SolleDor.getNotificationGpsOff())
            notifyGpsOff(context);
        try {
            // Asked even when GPS is disabled. The fix returns to onReceive through the ACTION_FIX
            // PendingIntent, under KEY_LOCATION_CHANGED.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                    Scheduler.getPendingIntent(context, ACTION_FIX));
        } catch (SecurityException ex) {
            Log.e(TAG, "No permission to ask for a location: " + ex.getMessage());
        }
        // Rearms the chain even after a permission failure. The alarm is one-shot, so skipping
        // this would end all later wake-ups.
        Scheduler.setNextAlarm(context);
    }

    private void notifyGpsOff(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, where a notification needs one to be
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_GPS_OFF,
                    context.getString(R.string.gps_off_channel), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, SolleDor.getCls()),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_GPS_OFF)
                .setSmallIcon(SolleDor.getIcon())
                .setContentTitle(context.getString(R.string.gps_off_title))
                .setContentText(context.getString(R.string.gps_off_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // A fixed id makes each warning replace the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_GPS_OFF, notification);
    }

    /**
     * The fix is stored with the last sensor activity, then the stored records are pushed.
     */
    private void onFix(Context context, Location location) {
        context.sendBroadcast(new Intent(SolleDor.ACTION_NEW_LOCATION).putExtra("location", location));

        // The name saved by onSensorAct; null until a recognition result has arrived.
        String sensorAct = getPrefs(context).getString(SolleDor.ACTION_LAST_SENSOR_ACT, null);
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        records.add(new GeoRecord(location, sensorAct == null ? null : SolleDorSensorActivity.valueOf(sensorAct)));
        DataHandler dh = DataHandler.getInstance(context);
        // Stored before any push, so the fix survives if the push fails or is skipped.
        dh.getDatabaseHandler().addGeoLocRecords(records);

        // The oldest 100 records are removed from the table before sending, and on failure
        // DataHandler.sendError writes them back. While a push is running, the new fix waits in
        // the table for a later push.
        if (!SendLocToServerTask.isTaskRunning())
            new SendLocToServerTask(context, dh, dh, dh.getDatabaseHandler().getGeoLocRecords(RECORDS_CHUNK, true),
                    SolleDor.getToken(context), SolleDor.getProjectToken(context)).execute();
    }

    private void onSensorAct(Context context, DetectedActivity activity) {
        getPrefs(context).edit()
                .putString(SolleDor.ACTION_LAST_SENSOR_ACT, SolleDorSensorActivity.valueOf(activity).name()).commit();
        context.sendBroadcast(new Intent(SolleDor.ACTION_LAST_SENSOR_ACT).putExtra("detectedActivity", activity));
    }
}
