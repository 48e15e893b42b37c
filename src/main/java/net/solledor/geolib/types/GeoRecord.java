/*
 * Holds one location fix as four plain values plus an optional sensor activity. It converts
 * between that form, Android Location objects and the JSON the server takes.
 * SolleDorSensorActivity maps Play Services activity type codes to names, which are stored in the
 * table, the preferences and the JSON, and reads them back.
 */
package net.solledor.geolib.types;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location as the device gave it, with the sensor activity of that moment (may be null)
 */
public class GeoRecord {

	/**
	 * These keys, with GeoActivity.JSON_KEY_SENSOR_ACTIVITY, make up each record object in
	 * convertToJson.
	 */
	static final String JSON_KEY_LATITUDE = 	"latitude";
	static final String JSON_KEY_LONGITUDE = 	"longitude";
	static final String JSON_KEY_ACCURACY = 	"accuracy";
	static final String JSON_KEY_TIME = 		"time";

	public enum SolleDorSensorActivity {
		IN_VEHICLE(DetectedActivity.IN_VEHICLE), ON_BICYCLE(DetectedActivity.ON_BICYCLE),
		ON_FOOT(DetectedActivity.ON_FOOT), STILL(DetectedActivity.STILL), UNKNOWN(DetectedActivity.UNKNOWN),
		TILTING(DetectedActivity.TILTING), WALKING(DetectedActivity.WALKING), RUNNING(DetectedActivity.RUNNING);

		private final int type;

		SolleDorSensorActivity(int _type) {
			this.type = _type;
		}

		public static SolleDorSensorActivity valueOf(DetectedActivity _activity) {
			// A linear search over the eight constants by type code; a code with no constant maps
			// to UNKNOWN rather than failing.
			for (SolleDorSensorActivity activity : values())
				if (activity.type == _activity.getType())
					return activity;
			return UNKNOWN;
		}

		/**
		 * The activity named under GeoActivity.JSON_KEY_SENSOR_ACTIVITY, null where it is missing.
		 */
		public static SolleDorSensorActivity valueOfJson(JSONObject _json) {
			// isNull is true both for a missing key and for JSON null, so a record written without
			// an activity reads back as null.
			if (_json.isNull(GeoActivity.JSON_KEY_SENSOR_ACTIVITY))
				return null;
			// An unrecognised name throws IllegalArgumentException from the enum's own
			// valueOf(String).
			return valueOf(_json.optString(GeoActivity.JSON_KEY_SENSOR_ACTIVITY));
		}
	}

	private final double latitude, longitude;
	private final float accuracy;
	private final long time;
	private final SolleDorSensorActivity sensorActivity;

	public GeoRecord(double _latitude, double _longitude, float _accuracy, long _time,
					 SolleDorSensorActivity _sensorActivity) {
		this.latitude = _latitude;
		this.longitude = _longitude;
		this.accuracy = _accuracy;
		this.time = _time;
		this.sensorActivity = _sensorActivity;
	}

	public GeoRecord(Location _location, SolleDorSensorActivity _sensorActivity) {
		this(_location.getLatitude(), _location.getLongitude(), _location.getAccuracy(), _location.getTime(),
				_sensorActivity);
	}

	public Location getLocation() {
		// Builds a fresh Location on each call, with provider gps. Only the four stored values are
		// set, so other fix data such as altitude or speed is not carried.
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	public SolleDorSensorActivity getSensorActivity() {
		return this.sensorActivity;
	}

	/**
	 * The records as a JSON array, in the form the server's locations call takes
	 */
	public static String convertToJson(ArrayList<GeoRecord> _records) throws JSONException {
		JSONArray jRecords = new JSONArray();
		for (GeoRecord record : _records) {
			JSONObject jRecord = new JSONObject();
			jRecord.put(JSON_KEY_LATITUDE, record.latitude);
			jRecord.put(JSON_KEY_LONGITUDE, record.longitude);
			jRecord.put(JSON_KEY_ACCURACY, record.accuracy);
			jRecord.put(JSON_KEY_TIME, record.time);
			// Leaving the key out, rather than writing null, is what valueOfJson reads back as no
			// activity.
			if (record.sensorActivity != null)
				jRecord.put(GeoActivity.JSON_KEY_SENSOR_ACTIVITY, record.sensorActivity.name());
			jRecords.put(jRecord);
		}
		return jRecords.toString();
	}
}
