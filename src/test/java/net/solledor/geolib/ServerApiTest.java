/*
 * Tests the server calls under Robolectric, against a server that TestHost starts before each test
 * and stops after it. Pushes go through SendLocToServerTask with a recorder of the sending events.
 * Queries go through SolleDor, with their callbacks collected into received and the main looper
 * idled before checking. A shared seven-fix trail from yesterday feeds the activity, prediction
 * and name checks. Further tests pin how the parsers handle missing, null and malformed fields,
 * and how a stay across midnight is counted.
 */
package net.solledor.geolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.tasks.SendLocToServerTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private static final long HOUR = 3600000;

    private Application app;
    private SolleDor solleDor;
    private final List<Object> received = new ArrayList<Object>();
    private Calendar yesterday;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        solleDor = SolleDor.getSolleDorInstance(app);
        solleDor.setToken("t");
        solleDor.setProjectToken("p");
        Calendar now = Calendar.getInstance();
        // Midnight at the start of yesterday. On the first of a month, the day minus 1 rolls back
        // into the previous month through GregorianCalendar's lenient fields.
        yesterday = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) - 1);
        TestHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stopServer();
    }

    /** Yesterday from 8:00: place 1, 2, 1, 3, 1, an hour at each stay of place 1. */
    private void pushTrail() throws Exception {
        // Each latitude pairs by index with an hour: 45.0 at 8, 9, 12, 13 and 15, 45.01 at 10 and
        // 45.02 at 14. No fix falls at 11.
        double[] lat = {45.0, 45.0, 45.01, 45.0, 45.0, 45.02, 45.0};
        int[] hour = {8, 9, 10, 12, 13, 14, 15};
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        for (int i = 0; i < lat.length; i++)
            records.add(new GeoRecord(lat[i], 9.0, 5f, yesterday.getTimeInMillis() + hour[i] * HOUR, null));
        SendingRecorder events = send(records);
        assertEquals(Arrays.asList("sendSuccesful"), events.calls);
    }

    private SendingRecorder send(ArrayList<GeoRecord> records) {
        SendingRecorder events = new SendingRecorder();
        // The recorder takes the place that DataHandler has in GpsReceiver, so a failed push is
        // only recorded, not written back to the table.
        new SendLocToServerTask(app, events, null, records, "t", "p").execute();
        // Idled so that anything the task posts to the main looper has run before the calls are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /**
     * Keeps the order of the event calls, and the last success response, for the assertions.
     */
    private static class SendingRecorder implements SendLocToServerTask.SendingEvents {
        final List<String> calls = new ArrayList<String>();
        SolleDorServerResponse<ArrayList<GeoActivity>> response;

        public void sendSuccesful(ArrayList<GeoRecord> locations, SolleDorServerResponse<ArrayList<GeoActivity>> r) {
            calls.add("sendSuccesful");
            response = r;
        }

        public void sendError(ArrayList<GeoRecord> locations) {
            calls.add("sendError");
        }
    }

    @Test
    public void pushRecordsGivesTheirStays() throws Exception {
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        records.add(new GeoRecord(45.0, 9.0, 5f, 1000, GeoRecord.SolleDorSensorActivity.WALKING));
        records.add(new GeoRecord(45.0005, 9.0, 5f, 2000, GeoRecord.SolleDorSensorActivity.STILL));
        // Two fixes 0.0005 degrees and one second apart, with the activity changing from WALKING
        // to STILL.
        SendingRecorder events = send(records);
        assertEquals(200, events.response.getErrorCode());
        GeoActivity stay = events.response.getResponseObj().get(0);
        assertEquals(1, events.response.getResponseObj().size());
        // One stay lasting 2000 minus 1000 ms, tagged with the later fix's activity.
        assertEquals(1000, stay.getDuration());
        assertEquals(GeoRecord.SolleDorSensorActivity.STILL, stay.getSensorActivity());
    }

    @Test
    public void activitiesOfADay() throws Exception {
        pushTrail();
        solleDor.getGeoActivities(received::add, yesterday);
        shadowOf(Looper.getMainLooper()).idle();
        // The callback received the whole list as one object, so received holds it at index 0.
        List<GeoActivity> stays = (List<GeoActivity>) received.get(0);
        assertEquals(5, stays.size());
        assertEquals(2, stays.get(1).getLocationId());
        // Index 2 is the stay at place 1 from 12 to 13, one hour inside yesterday.
        assertEquals(HOUR, stays.get(2).getDurationInDay(yesterday));
        assertEquals(GeoActivity.Type.STAYPOINT, stays.get(0).getType());
    }

    @Test
    public void predictionForAPlace() throws Exception {
        pushTrail();
        solleDor.getGeoPrediction(received::add, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<GeoPrediction> predictions = (List<GeoPrediction>) received.get(0);
        assertEquals(2, predictions.size());
        // The trail leaves place 1 twice, once for place 2 and once for place 3, hence 0.5 for the
        // first entry.
        assertEquals(0.5, predictions.get(0).getProbability(), 1e-9);
        assertEquals(HOUR, predictions.get(1).getTimeToJump(), 1e-9);
        // The jump to place 3 comes one hour after the 13:00 fix at place 1, which matches the
        // expected time.
        assertEquals(3, predictions.get(1).getJumpTo());
    }

    @Test
    public void nameOfAPlace() throws Exception {
        pushTrail();
        solleDor.getGeoLocName(received::add, 2);
        // Id 9 matches no place in the trail, so its callback receives null.
        solleDor.getGeoLocName(received::add, 9);
        shadowOf(Looper.getMainLooper()).idle();
        // Place 2's name spells out its coordinates, 45.01 and 9.0, to four decimals.
        assertEquals("Place at 45.0100, 9.0000", ((GetLocName) received.get(0)).getName());
        assertNull(received.get(1));
    }

    @Test
    public void serverDownGivesNullAndSendError() throws Exception {
        // Stopped before any call, so every request fails to connect.
        TestHost.stopServer();
        solleDor.getGeoActivities(received::add, yesterday);
        solleDor.getGeoPrediction(received::add, 1);
        solleDor.getGeoLocName(received::add, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, null, null), received);
        ArrayList<GeoRecord> records = new ArrayList<GeoRecord>();
        records.add(new GeoRecord(45.0, 9.0, 5f, 1000, null));
        assertEquals(Arrays.asList("sendError"), send(records).calls);
    }

    @Test
    public void requestWithoutTokensIsRefused() throws Exception {
        // A null token is sent as an empty parameter; the status comes back on the response with
        // no body parsed.
        assertEquals(401, SolleDorAPI.getAPI(app, null, "p").getLocName(1).getErrorCode());
    }

    @Test
    public void parseActivitiesRules() throws Exception {
        // The fields of a complete stay; the entries below add name fields to it or leave it out.
        String stay = "\"type\":\"S\",\"latitude\":1,\"longitude\":2,\"start_time\":0,\"end_time\":1,\"status\":0";
        ArrayList<GeoActivity> acts = GeoActivity.parseActivities("{\"geoActivities\":["
                + "{" + stay + ",\"name\":null,\"fs_name\":\"fs\",\"fs_category\":\"cat\"},"
                + "{\"type\":\"S\",\"latitude\":1},"
                + "{" + stay + ",\"name\":\"home\",\"personalized_location\":\"mine\"},"
                + "{" + stay + ",\"name\":\"null\",\"fs_category\":\"cat\",\"type\":\"p\"}]}");
        // The second entry, with only type and latitude, is dropped, which leaves three.
        assertEquals(3, acts.size());
        assertEquals(Arrays.asList(-4, -2, -1), Arrays.asList(acts.get(0).getActivityId(),
                acts.get(1).getActivityId(), acts.get(2).getActivityId()));
        // The name fallbacks pinned here: a JSON null name gives fs_name, personalized_location
        // wins over name, and the text null as a name gives fs_category.
        assertEquals("fs", acts.get(0).getName());
        assertEquals("mine", acts.get(1).getName());
        assertEquals("cat", acts.get(2).getName());
        // The fourth entry carries type twice and is expected to come out as PATH.
        assertEquals(GeoActivity.Type.PATH, acts.get(2).getType());
        assertEquals(-1, acts.get(0).getLocationId());
        // An object without geoActivities parses to an empty list, not to an error.
        assertEquals(0, GeoActivity.parseActivities("{}").size());
    }

    @Test
    public void durationInDayAcrossMidnight() throws Exception {
        long midnight = yesterday.getTimeInMillis();
        // A stay from 22:00 on the day before yesterday to 02:00 yesterday.
        GeoActivity night = GeoActivity.parseActivities("{\"geoActivities\":[{\"type\":\"S\",\"latitude\":1,"
                + "\"longitude\":2,\"status\":2,\"start_time\":" + (midnight - 2 * HOUR) + ",\"end_time\":"
                + (midnight + 2 * HOUR) + "}]}").get(0);
        assertEquals(2 * HOUR, night.getDurationInDay(yesterday));
        Calendar before = (Calendar) yesterday.clone();
        before.add(Calendar.DATE, -1);
        // The part before midnight counts one ms less than the two hours after it.
        assertEquals(2 * HOUR - 1, night.getDurationInDay(before));
        assertEquals(4 * HOUR, night.getDuration());
    }

    @Test
    public void parsePredictionRules() throws Exception {
        ArrayList<GeoPrediction> predictions = GeoPrediction.parsePrediction(
                "{\"prediction\":[{\"jumpTo\":3,\"probability\":0.25,\"timeToJump\":60}]}");
        assertEquals(3, predictions.get(0).getJumpTo());
        assertEquals(0, GeoPrediction.parsePrediction("{}").size());
        try {
            // Unlike activities, a single prediction entry with missing fields fails the whole
            // parse with JSONException.
            GeoPrediction.parsePrediction("{\"prediction\":[{\"jumpTo\":3,\"probability\":0.25,\"timeToJump\":60},"
                    + "{\"jumpTo\":4}]}");
            fail("a malformed entry ends the parse");
        } catch (JSONException expected) {
        }
    }
}
