/*
 * Keeps one DataHandler per process, built on the application context. It owns the DatabaseHandler
 * of offline records and hears how each push to the server went. After a successful push it
 * broadcasts the newest record of the batch, then each returned GeoActivity on its own. After a
 * failed push it writes the batch back into the table and broadcasts its newest record as
 * rejected.
 */
package net.solledor.geolib.data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.tasks.SendLocToServerTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

/**
 * One per app: holds the offline records and hears how a push of them went
 */
public class DataHandler implements SendLocToServerTask.SendingEvents {

    private static DataHandler instance = null;

    private final Context context;
    private final DatabaseHandler databaseHandler;

    private DataHandler(Context _context) {
        this.context = _context;
        this.databaseHandler = new DatabaseHandler(_context);
    }

    public static synchronized DataHandler getInstance(Context _context) {
        // Only the application context is kept, never an Activity, so the singleton does not hold
        // a screen alive. The first caller's context wins, and later calls ignore their argument.
        if (instance == null)
            instance = new DataHandler(_context.getApplicationContext());
        return instance;
    }

    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

    @Override
    public void sendSuccesful(ArrayList<GeoRecord> locations, SolleDorServerResponse<ArrayList<GeoActivity>> response) {
        broadcastLastLocation(SolleDor.ACTION_LAST_SENT_LOCATION, locations);
        // A missing response or body still counts as sent; only the activity broadcasts are
        // skipped.
        if (response == null || response.getResponseObj() == null)
            return;
        for (GeoActivity geoActivity : response.getResponseObj())
            context.sendBroadcast(new Intent(SolleDor.ACTION_GEO_ACT_UPDATE).putExtra("geoActivity", geoActivity));
    }

    /**
     * The records go back into the table, to be pushed again on a later fix.
     */
    @Override
    public void sendError(ArrayList<GeoRecord> locations) {
        databaseHandler.addGeoLocRecords(locations);
        broadcastLastLocation(SolleDor.ACTION_LAST_REJECTED_LOCATION, locations);
    }

    private void broadcastLastLocation(String _action, ArrayList<GeoRecord> _locations) {
        // Batches come from the table oldest first, so the last element is the newest fix.
        Location last = _locations.get(_locations.size() - 1).getLocation();
        context.sendBroadcast(new Intent(_action).putExtra("location", last));
    }
}
