/*
 * Stores the locations waiting for upload in one SQLite table. It appends batches of GeoRecords,
 * reads them back oldest first in bounded chunks with optional removal, and counts them. Every
 * insert, and every read that removes rows, broadcasts ACTION_DB_RECORDS_CHANGE with the new row
 * count. All public methods synchronize on the instance, so a removing read and an insert from
 * different threads do not interleave.
 */
package net.solledor.geolib.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.types.GeoRecord;

/**
 * The offline records: one table of the locations not yet pushed to the server
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "solledor.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RECORDS = "geo_records";

    private final Context context;

    DatabaseHandler(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = _context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: the query reads columns by index, from 0 for id through 5 for
        // sensor_activity.
        db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, "
                + "longitude REAL, accuracy REAL, time INTEGER, sensor_activity TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DATABASE_VERSION discards every stored record rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        onCreate(db);
    }

    public synchronized void addGeoLocRecords(ArrayList<GeoRecord> _records) {
        SQLiteDatabase db = getWritableDatabase();
        for (GeoRecord record : _records) {
            Location location = record.getLocation();
            ContentValues values = new ContentValues();
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            values.put("time", location.getTime());
            // A null activity leaves the column NULL, which reads back as a null activity.
            if (record.getSensorActivity() != null)
                values.put("sensor_activity", record.getSensorActivity().name());
            db.insert(TABLE_RECORDS, null, values);
        }
        // Sent once after the whole batch, even for an empty list.
        notifyChange();
    }

    /**
     * Up to _chunk records, oldest first; they are deleted from the table when _remove is true.
     */
    public synchronized ArrayList<GeoRecord> getGeoLocRecords(int _chunk, boolean _remove) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        // Ordering by time and then id keeps insertion order for equal timestamps. The limit is
        // the chunk, so a chunk of 100 on 250 rows returns the 100 oldest.
        Cursor cursor = db.query(TABLE_RECORDS, null, null, null, null, null, "time, id", String.valueOf(_chunk));
        try {
            while (cursor.moveToNext()) {
                String activity = cursor.getString(5);
                records.add(new GeoRecord(cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3),
                        cursor.getLong(4), activity == null ? null : GeoRecord.SolleDorSensorActivity.valueOf(activity)));
                if (_remove)
                    db.delete(TABLE_RECORDS, "id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        // No broadcast when nothing was taken out, since the count has not changed.
        if (_remove && !records.isEmpty())
            notifyChange();
        return records;
    }

    public synchronized int getSize() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_RECORDS);
    }

    private void notifyChange() {
        context.sendBroadcast(new Intent(SolleDor.ACTION_DB_RECORDS_CHANGE).putExtra("records", getSize()));
    }
}
