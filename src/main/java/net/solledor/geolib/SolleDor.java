/*
 * Public entry point of the library: one instance, built on the application context, keeps tokens,
 * the interval and a started flag in the default shared preferences. start and stop switch that
 * flag and then ask Scheduler to set or stop alarms. While the flag is set, registerReceivers
 * attaches one broadcast receiver to seven action strings, and each broadcast it gets is forwarded
 * to every SolleDorListener added with addListener. Query methods build a one-day or 30-day range
 * and hand it, with the stored tokens and a receiver callback, to task classes. Static helpers
 * check and request location and storage permissions, and static fields hold a notification flag,
 * icon and class for other code to read.
 */
package net.solledor.geolib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.tasks.GetGeoActivitiesTask;
import net.solledor.geolib.tasks.GetGeoPredictionTask;
import net.solledor.geolib.tasks.GetLocNameTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;
import net.solledor.geolib.utils.Scheduler;

/**
 * The singleton class with interface that users should use
 */

public class SolleDor {

    private static final String TAG =".SolleDor";

    /**
     * Obtained once in the constructor; the record count and record chunks are read through its
     * database handler.
     */
    private DataHandler dh;

    private Context context;

    /**
     * Static, so a value set through any instance is seen process-wide; they start as false, 0 and
     * null and are not persisted, so they are back to those values after a process restart until
     * setNotificationGpsOff runs again.
     */
    static boolean notificationGpsOff;
    static int icon;
    static Class<?> cls;

    /**
     * Broadcast actions the receiver below listens for; in onReceive each one selects exactly one
     * SolleDorListener callback, and ACTION_LAST_WAKEUP is also the preference key read by
     * getLastWakeUp.
     */
    public static final String ACTION_NEW_LOCATION =
            "net.solledor.geolib.gps.NEW_LOCATION";
    public static final String ACTION_LAST_SENT_LOCATION =
            "net.solledor.geolib.gps.ACTION_SENT_LOCATION";
    public static final String ACTION_LAST_REJECTED_LOCATION =
            "net.solledor.geolib.gps.ACTION_LAST_REJECTED_LOCATION";
    public static final String ACTION_DB_RECORDS_CHANGE =
            "net.solledor.geolib.gps.DB_RECORDS_CHANGE";
    public static final String ACTION_LAST_WAKEUP =
            "net.solledor.geolib.gps.ACTION_LAST_WAKEUP";
    public static final String ACTION_LAST_SENSOR_ACT =
            "net.solledor.geolib.gps.ACTION_LAST_SENSOR_ACT";
    public static final String ACTION_GEO_ACT_UPDATE =
            "net.solledor.geolib.gps.ACTION_GEO_ACT_UPDATE";

    // passed params
    public static final String PREFS_TOKEN = "net.solledor.geolib.TOKEN";
    /**
     * Keys in the default shared preferences; the token getters return null until a token is set,
     * and isStarted returns false until start has run once.
     */
    public static final String PREFS_PROJECT_TOKEN = "net.solledor.geolib.PROJECT_TOKEN";
    public static final String PREFS_INTERVAL = "net.solledor.geolib.INTERVAL";
    public static final String PREFS_STARTED = "net.solledor.geolib.STARTED";
    /**
     * Returned by getInterval when no interval is stored or the stored value cannot be read as a
     * long.
     */
    private static long DEFAULT_INTERVAL = 30000;


    private static SolleDor solleDorInstance = null;
    /**
     * Creates the instance on the first call and keeps the application context rather than the
     * caller's, so a passed Activity is not held; contexts passed on later calls are ignored.
     */
    public static SolleDor getSolleDorInstance(Context _context){
        if (solleDorInstance == null)
            solleDorInstance = new SolleDor(_context.getApplicationContext());
        return solleDorInstance;

    }

    // only places with Android GUI can ask for permissions
    public static String checkForMissingPermissions(Context context) {
        // Returns an empty string when none of the three permissions is denied, otherwise a
        // message naming the app, so callers test for emptiness rather than null.
        int fineLoc = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLoc = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int writePermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (fineLoc != PackageManager.PERMISSION_DENIED
                && coarseLoc != PackageManager.PERMISSION_DENIED
                && writePermission != PackageManager.PERMISSION_DENIED) {
            return "";
        }
        // labelRes is 0 when the label is a literal rather than a string resource, and the label
        // is then loaded through the package manager instead.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = stringId != 0 ? context.getString(stringId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return appName + " requires access to the location services in order to work properly";
    }
    public static int requestPermissions(Activity activity) {
        // The request code is returned so the Activity can match it in its permission-result
        // callback; read storage is requested as well as the three permissions checked above.
        int code = 2;
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, code
        );
        return code;
    }
    public static int getIcon(){
        return icon;
    }
    public static Class<?> getCls(){
        return cls;
    }

    public static boolean getNotificationGpsOff() { return notificationGpsOff; }

    private SolleDor(Context _context){
        context = _context;
        dh = DataHandler.getInstance(context);
    }

    public void setToken(String _token) { setToken(_token, context); }
    public void setProjectToken(String _token) { setProjectToken(_token, context); }
    /**
     * The interval is committed first, so it is already in preferences when start schedules the
     * next alarm.
     */
    public void start(long _msGPS) throws Exception {
        setInterval(_msGPS, context);
        start();
    }

    public void start(){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean(PREFS_STARTED, true);
        // commit writes synchronously, so the flag is stored before Scheduler is asked for the
        // next alarm.
        editor.commit();

        Scheduler.setNextAlarm(context);
    }

    public void stop(){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean(PREFS_STARTED, false);
        // Once this commits, isStarted returns false and registerReceivers does nothing until
        // start runs again.
        editor.commit();
        Scheduler.stopAlarms(context);
    }

    /**
     * Although called on an instance, this writes the static fields returned by
     * getNotificationGpsOff, getIcon and getCls.
     */
    public void setNotificationGpsOff(boolean notificationGpsOff , @DrawableRes int icon, Class<?> cls) {
        SolleDor.notificationGpsOff = notificationGpsOff;
        SolleDor.icon = icon;
        SolleDor.cls = cls;
    }

    public boolean isStarted(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isStarted = pref.getBoolean(PREFS_STARTED, false);
        return isStarted;
    }

    // Check if the device has
    // an application that supports the given action
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // Only activities that match the action with the default category count; an empty list
        // gives false.
        return list.size() > 0;
    }

    /**
     * Guards unregisterReceivers, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiversRegistered;

    public void unregisterReceivers() {
        // One unregisterReceiver call removes every filter the receiver was registered with, so
        // the seven registrations below need only this call.
        if (receiversRegistered)
            context.unregisterReceiver(mMessageReceiver);
        receiversRegistered = false;
    }

    public void registerReceivers() {
        // When the started flag is not set nothing is registered and the flag stays false, so a
        // later unregisterReceivers does nothing.
        if (isStarted()) {
            receiversRegistered = true;
            // Each action gets its own IntentFilter on the same receiver; onReceive tells them
            // apart by the action string.
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_NEW_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_DB_RECORDS_CHANGE));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_LAST_SENT_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_LAST_WAKEUP));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_LAST_SENSOR_ACT));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_LAST_REJECTED_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(SolleDor.ACTION_GEO_ACT_UPDATE));
        }
    }

    public int getOfflinceRecordsNumber(){
        return dh.getDatabaseHandler().getSize();
    }

    public ArrayList<GeoRecord> getPartLocation(int chunk){
        return dh.getDatabaseHandler().getGeoLocRecords(chunk, false);
    }

    /**
     * Reads the private preferences file named SolleDor, not the default preferences used
     * elsewhere; returns 0 when no value was ever stored.
     */
    public long getLastWakeUp(){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "SolleDor", Context.MODE_PRIVATE);
        long defaultValue = 0;
        long result = sharedPref.getLong(ACTION_LAST_WAKEUP, defaultValue);
        return result;
    }


    /**
     * The static variants accept any context and use its application context; the instance methods
     * pass the stored one.
     */
    public static void setToken(String _token, Context _context){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putString(PREFS_TOKEN, _token);
        editor.commit();
    }

    public static void setProjectToken(String _token, Context _context){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putString(PREFS_PROJECT_TOKEN, _token);
        editor.commit();
    }

    public static String getToken(Context _context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        return pref.getString(PREFS_TOKEN, null);
    }

    public static String getProjectToken(Context _context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        return pref.getString(PREFS_PROJECT_TOKEN, null);
    }

    public static void setInterval(long _interval, Context _context) {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putLong(PREFS_INTERVAL, _interval);
        // The stored next-alarm time is zeroed in the same commit as the new interval.
        editor.putLong("time_of_the_next_alarm_in_elapsed_realtime", 0);
        editor.commit();
    }

    public static long getInterval(Context _context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        Long interval = DEFAULT_INTERVAL;
        // getLong throws ClassCastException when the key holds another type; the default is then
        // returned and also written back, replacing that value. With no stored interval at all,
        // 30000 is returned and nothing is written.
        try {
            interval = pref.getLong(PREFS_INTERVAL, DEFAULT_INTERVAL);
        } catch(Exception e) {
            // set default interval
            setInterval(DEFAULT_INTERVAL, _context);
        }
        return interval;
    }

    public interface GeoActivityReceiver {
        void receiveGeoActivities(List<GeoActivity> activities);
    }

    public interface GeoPredictionReceiver {
        void receiveGeoPrediction(List<GeoPrediction> predictions);
    }

    public interface GeoLocNameReceiver {
        void receiveGeoLocName(GetLocName locName);
    }

    /**
     * Called in insertion order; a listener added twice is called twice per broadcast, and
     * removeListener drops only its first entry.
     */
    private ArrayList<SolleDorListener> listeners = new ArrayList<SolleDorListener>();
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forward the broadcast to every registered listener
            ListIterator<SolleDorListener> iter = listeners.listIterator();
            // Extras are read by fixed keys: location for the three location actions, records for
            // the database change (-1 when absent), detectedActivity and geoActivity for the last
            // two; a missing parcelable extra reaches the listener as null.
            if (intent.getAction().equals(ACTION_NEW_LOCATION)){
                Log.d(TAG,"Detected ACTION_NEW_LOCATION broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onLocalLocationDetected(intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_LAST_SENT_LOCATION)){
                Log.d(TAG,"Detected ACTION_LAST_SENT_LOCATION broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onLastSentLocation(intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_LAST_REJECTED_LOCATION)){
                Log.d(TAG,"Detected ACTION_LAST_REJECTED_LOCATION broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onLastRejectedLocation(intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_DB_RECORDS_CHANGE)) {
                Log.d(TAG,"Detected ACTION_DB_RECORDS_CHANGE broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onDBChangeDetected(intent.getIntExtra("records",-1));
                }
            } else if (intent.getAction().equals(ACTION_LAST_WAKEUP)) {
                Log.d(TAG,"Detected ACTION_LAST_WAKEUP broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onWakeUp();
                }
            } else if (intent.getAction().equals(ACTION_LAST_SENSOR_ACT)) {
                Log.d(TAG,"Detected ACTION_LAST_SENSOR_ACT broadcast");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onSensorAct(intent.getParcelableExtra("detectedActivity"));
                }
            } else if (intent.getAction().equals(ACTION_GEO_ACT_UPDATE)) {
                Log.d(TAG,"Detected ACTION_GEO_ACT_UPDATE");
                while (iter.hasNext()){
                    SolleDorListener listener = iter.next();
                    listener.onGeoActivityUpdate(intent.getParcelableExtra("geoActivity"));
                }
            }

            Log.d("----------receiver", "Got message: ");
        }
    };

    public void addListener(SolleDorListener listener){
        listeners.add(listener);
    }

    public void removeListener(SolleDorListener listener){
        listeners.remove(listener);
    }


    public void getGeoActivities(GeoActivityReceiver _receiver, Calendar _day) {
        // Example: a _day at 14:30 gives a range from 00:00:00.000 to 23:59:59.999 of that date,
        // with fields set in the device's default time zone.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(_day.getTimeInMillis());
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(_day.getTimeInMillis());
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        getGeoActivities(_receiver, start, end);
    }

    /**
     * Tokens are read from preferences at call time and may be null; start and end are the task's
     * two execute arguments, in that order.
     */
    public void getGeoActivities(GeoActivityReceiver _receiver, Calendar _start, Calendar _end) {
        (new GetGeoActivitiesTask(context, _receiver, getToken(context), getProjectToken(context))).execute(_start, _end);
    }

    /**
     * A null _LocationId throws NullPointerException when unboxed. Called on the 31st, start is
     * midnight of the 1st and end is 23:59:59.999 on the 31st, covering 31 calendar days with
     * today.
     */
    public void getGeoPrediction(GeoPredictionReceiver _receiver, Integer _LocationId) {
        Date date = new Date();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(date.getTime());
        start.add(Calendar.DATE, -30);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(date.getTime());
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        getGeoPrediction(_receiver, start, end, _LocationId.intValue());
    }

    /**
     * Start, end and the location id are passed, in that order, as the task's execute arguments.
     */
    public void getGeoPrediction(GeoPredictionReceiver _receiver, Calendar _start, Calendar _end, int _locationId) {
        (new GetGeoPredictionTask(context, _receiver, getToken(context), getProjectToken(context))).execute(_start, _end, _locationId);
    }

    /**
     * The id is the only execute argument given to GetLocNameTask, which also receives the stored
     * tokens and _receiver.
     */
    public void getGeoLocName(GeoLocNameReceiver _receiver, int _locationId) {
        (new GetLocNameTask(context, _receiver, getToken(context), getProjectToken(context))).execute(_locationId);
    }


}
