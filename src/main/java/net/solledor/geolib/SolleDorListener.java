/*
 * Callbacks that SolleDor's broadcast receiver calls on every added listener, one per broadcast
 * action, passing the location, record count, detected activity or geo activity that broadcast
 * carries.
 */
package net.solledor.geolib;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import net.solledor.geolib.types.GeoActivity;

public interface SolleDorListener {
    public void onLocalLocationDetected(Location location);
    public void onDBChangeDetected(int records);
    public void onLastSentLocation(Location location);
    public void onLastRejectedLocation(Location location);
    public void onNewStayPoint();
    public void onEditStaypPoint();
    public void onWakeUp();
    public void onSensorAct(DetectedActivity da);
    public void onGeoActivityUpdate(GeoActivity ga);
}
