/*
 * Checks the offline table under Robolectric. Reads come back oldest first in chunks, and only a
 * removing read deletes rows and reports the new count. A record's sensor activity survives
 * conversion to JSON and back, and so does its absence.
 */
package net.solledor.geolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.data.DatabaseHandler;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GeoRecord.SolleDorSensorActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineRecordsTest {

    @Test
    public void recordsReadBackInChunks() throws Exception {
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        SolleDor solleDor = SolleDor.getSolleDorInstance(app);
        DatabaseHandler db = DataHandler.getInstance(app).getDatabaseHandler();
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        // Inserted newest first, at times 3, 2 and 1 with longitudes 12, 11 and 10, with RUNNING
        // only at time 2. The checks below therefore prove that the read sorts by time, not by
        // insertion order.
        for (long time = 3; time > 0; time--)
            records.add(new GeoRecord(45.0, 9.0 + time, 4f, time, time == 2 ? SolleDorSensorActivity.RUNNING : null));
        db.addGeoLocRecords(records);

        assertEquals(3, solleDor.getOfflinceRecordsNumber());
        List<GeoRecord> part = solleDor.getPartLocation(2);
        assertEquals(1, part.get(0).getLocation().getTime());
        assertEquals(SolleDorSensorActivity.RUNNING, part.get(1).getSensorActivity());
        // The unchanged count shows that getPartLocation reads without removing.
        assertEquals(3, solleDor.getOfflinceRecordsNumber());

        assertEquals(2, db.getGeoLocRecords(2, true).size());
        // Only the time-3 record, at longitude 12, is left after the oldest two are removed.
        assertEquals(12.0, solleDor.getPartLocation(5).get(0).getLocation().getLongitude(), 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(SolleDor.ACTION_DB_RECORDS_CHANGE, sent.get(1).getAction());
        // The second broadcast is the removing read's notice, carrying the one row left.
        assertEquals(1, sent.get(1).getIntExtra("records", -1));
    }

    @Test
    public void recordJsonGivesItsSensorActivity() throws Exception {
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        records.add(new GeoRecord(45.0, 9.0, 4f, 1, SolleDorSensorActivity.ON_BICYCLE));
        records.add(new GeoRecord(45.0, 9.0, 4f, 2, null));
        JSONArray json = new JSONArray(GeoRecord.convertToJson(records));
        assertEquals(SolleDorSensorActivity.ON_BICYCLE, SolleDorSensorActivity.valueOfJson(json.getJSONObject(0)));
        // The second record had no activity, so its key was left out and reads back as null.
        assertNull(SolleDorSensorActivity.valueOfJson(json.getJSONObject(1)));
    }
}
