/*
 * Represents one activity interval returned by the server, either a path or a stay point. It
 * carries a position, start and end times, a status, several optional names and a sensor activity.
 * parseActivities builds instances directly from a JSON object's geoActivities array. The day
 * helpers clip the interval to one calendar day for display strings and durations. Parceling
 * carries only the id, location, location id, the four name strings and the two times, so type,
 * status and sensorActivity come back null from a parcel.
 */
package net.solledor.geolib.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoActivity implements Parcelable {
	
	private static String TAG = "GeoActivity";
	
	private static final String JSON_KEY_ACTIVITIES = 	"geoActivities";
	private static final String JSON_KEY_ACTIVITY_ID = 	"activity_id";
	private static final String JSON_KEY_LATITUDE = 	"latitude";
	private static final String JSON_KEY_LONGITUDE = 	"longitude";
	private static final String JSON_KEY_START_TIME = 	"start_time";
	private static final String JSON_KEY_END_TIME = 	"end_time";
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_FS_NAME = "fs_name";
    private static final String JSON_KEY_INTENDED_TYPE = "personalized_location";
	private static final String JSON_KEY_FS_CATEGORY = "fs_category";
	private static final String JSON_KEY_TYPE = 		"type";
	private static final String JSON_KEY_STATUS = 		"status";
	static final String JSON_KEY_SENSOR_ACTIVITY  = "sensor_activity_all";

    public enum Type{
        PATH, STAYPOINT;

        /**
         * Only "P" or "p" gives PATH; any other string, including an empty one, gives STAYPOINT.
         */
        public static Type parseEnum(String _typeStr){
            if(_typeStr.toUpperCase().equals("P"))
    			return PATH;
            else
                return STAYPOINT;
        }
    };
    private enum Status{
        CURRENT, DETECTED, COMPLETE;

        /**
         * values() returns a new array on every call, so it is cached once for lookups by index.
         */
        private static final Status[] vals = values();

        /**
         * Maps the integer to a constant by declaration order, so 0 is CURRENT, 1 is DETECTED and
         * 2 is COMPLETE. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException, which the
         * JSONException catch in parseActivities does not intercept, so it aborts the whole parse.
         */
        public static Status parseEnum(int _status){
            return vals[_status];
        }
    };

	private int id, locationId;
	private Type type;
	private Location location;
	private Calendar start, end;
    private Status status;
	private String name, fs_name, fs_category, intended_type;

    private GeoRecord.SolleDorSensorActivity sensorActivity;

	public long getEndTimestamp(){
		return this.end.getTime().getTime();
	}
    public int getLocationId() {
        return locationId;
    }
    public int getActivityId() {
        return id;
    }
	/**
	 * Copies the given day so the caller's calendar is not changed, then moves the copy to
	 * midnight. It returns the later of that midnight and the activity start, formatted as a local
	 * time string. For an activity that started at 22:00 the day before, it returns the formatted
	 * midnight.
	 */
	public String getStartTimeInDayStr(Calendar _day){
		Calendar day = Calendar.getInstance();
        day.setTimeInMillis(_day.getTimeInMillis());

        setStartOfDay(day);

        DateFormat dateFormat = DateFormat.getTimeInstance();

        if(start.getTimeInMillis() > day.getTimeInMillis())
            return dateFormat.format(start.getTime());
        else
            return dateFormat.format(day.getTime());
	}

    /**
     * Mirrors getStartTimeInDayStr at the other end. It uses the earlier of the activity end and
     * 23:59:59.999 on the given day, so an activity running past midnight shows the day's last
     * second.
     */
    public String getEndTimeInDayStr(Calendar _day){
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(_day.getTimeInMillis());

        setEndOfDay(day);

        DateFormat dateFormat = DateFormat.getTimeInstance();

        if(end.getTimeInMillis() > day.getTimeInMillis())
            return dateFormat.format(day.getTime());
        else
            return dateFormat.format(end.getTime());
    }

    public Status getStatus(){
        return this.status;
    }

	public long getDuration(){
        return this.end.getTimeInMillis()-this.start.getTimeInMillis();
    }

    /**
     * Computes the overlap of the activity with the given day by clamping the day's bounds to the
     * activity's start and end. Example: an activity from 22:00 to 02:00 the next day, asked for
     * that next day, keeps 00:00 as start and clips the end to 02:00, giving 7,200,000 ms. If the
     * activity lies entirely outside the day, the result is negative.
     */
    public long getDurationInDay(Calendar _Day){
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(_Day.getTimeInMillis());
        setStartOfDay(dayStart);

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTimeInMillis(_Day.getTimeInMillis());
        setEndOfDay(dayEnd);

        if(dayStart.getTimeInMillis() < this.start.getTimeInMillis())
            dayStart.setTimeInMillis(this.start.getTimeInMillis());

        if(dayEnd.getTimeInMillis() > this.end.getTimeInMillis())
            dayEnd.setTimeInMillis(this.end.getTimeInMillis());

        return dayEnd.getTimeInMillis() - dayStart.getTimeInMillis();

    }
	public Type getType(){
		return this.type;
	}

    public GeoRecord.SolleDorSensorActivity getSensorActivity(){
        return this.sensorActivity;
    }

	/**
	 * Picks the first non-empty value of intended_type, name, fs_name and fs_category, in that
	 * order. It falls back to an empty string, never null.
	 */
	public String getName(){
		if(intended_type != null && !intended_type.isEmpty())
			return intended_type;
        else if(this.name != null && !this.name.isEmpty())
            return this.name;
		else if(this.fs_name != null && !this.fs_name.isEmpty())
			return this.fs_name;
		else if(this.fs_category != null && !this.fs_category.isEmpty())
			return this.fs_category;
		else
			return "";
	}

    /**
     * Parse a json string into an array list of GeoActivity objects
     * @param _activitiesJson
     * @return ArrayList of activities
     * @throws JSONException
     */
    public static ArrayList<GeoActivity> parseActivities(String _activitiesJson) throws JSONException {
        ArrayList<GeoActivity> activities = new ArrayList<GeoActivity>();

        // Malformed top-level JSON throws to the caller; a missing or non-array geoActivities key
        // returns the empty list.
        JSONObject newJson = new JSONObject(_activitiesJson);
        JSONArray jActivities = newJson.optJSONArray(JSON_KEY_ACTIVITIES);

        if(jActivities == null) return activities;

        int numOfActs = jActivities.length();

        for(int iActivity=0; iActivity<numOfActs; iActivity++){
            // A JSONException in one entry drops just that entry, and the loop continues with the
            // next.
            try {
                JSONObject jAct = jActivities.getJSONObject(iActivity);

                GeoActivity geoActivity = new GeoActivity();

                //get type
                geoActivity.type = Type.parseEnum(jAct.getString(JSON_KEY_TYPE));
                // When activity_id is absent, the id becomes iActivity minus numOfActs. With three
                // activities the fallbacks are -3, -2 and -1, so they are negative and distinct
                // within one parse.
                geoActivity.id =  jAct.optInt(JSON_KEY_ACTIVITY_ID, numOfActs*-1+iActivity);
                geoActivity.location = new Location("unknown");
                geoActivity.location.setLatitude(jAct.getDouble(JSON_KEY_LATITUDE));
                geoActivity.location.setLongitude(jAct.getDouble(JSON_KEY_LONGITUDE));

                //get start time
                geoActivity.start = Calendar.getInstance();
                // Start and end are required epoch milliseconds; a missing key throws and skips
                // the entry.
                geoActivity.start.setTimeInMillis(jAct.getLong(JSON_KEY_START_TIME));

                //get end time
                geoActivity.end = Calendar.getInstance();
                geoActivity.end.setTimeInMillis(jAct.getLong(JSON_KEY_END_TIME));

                // -1 marks an activity without a location id.
                geoActivity.locationId = jAct.optInt(JSON_KEY_LOCATION_ID, -1);
                geoActivity.status = Status.parseEnum(jAct.getInt(JSON_KEY_STATUS));

                // optString returns an empty string for an absent key and the text "null" for a
                // JSON null; the checks below turn that text back into Java null.
                geoActivity.name = jAct.optString(JSON_KEY_NAME);
                geoActivity.fs_name = jAct.optString(JSON_KEY_FS_NAME);
                geoActivity.intended_type = jAct.optString(JSON_KEY_INTENDED_TYPE);
                geoActivity.fs_category = jAct.optString(JSON_KEY_FS_CATEGORY);

                geoActivity.sensorActivity = GeoRecord.SolleDorSensorActivity.valueOfJson(jAct);

                // Only the literal "null" becomes null; an empty string stays, and getName skips
                // it anyway.
                if("null".equals(geoActivity.name))
                    geoActivity.name = null;
                if("null".equals(geoActivity.intended_type))
                    geoActivity.intended_type = null;
                if("null".equals(geoActivity.fs_category))
                    geoActivity.fs_category = null;
                if("null".equals(geoActivity.fs_name))
                    geoActivity.fs_name = null;

                activities.add(geoActivity);
                Log.d(TAG, "Succ. parse geoAct with ID:"+ geoActivity.getActivityId());

            }catch (JSONException ex){
                Log.e(TAG, "Error parsing one of the activities");
            }
        }


        return activities;
    }

    /**
     * Mutates the given calendar in place, keeping its date and time zone.
     */
    private void setStartOfDay(Calendar _day){
        _day.set(Calendar.HOUR_OF_DAY, 0);
        _day.set(Calendar.MINUTE, 0);
        _day.set(Calendar.SECOND, 0);
        _day.set(Calendar.MILLISECOND, 0);
    }

    private void setEndOfDay(Calendar _day){
        _day.set(Calendar.HOUR_OF_DAY, 23);
        _day.set(Calendar.MINUTE, 59);
        _day.set(Calendar.SECOND, 59);
        _day.set(Calendar.MILLISECOND, 999);
    }

    /** Parcelable impl **/
    public GeoActivity() {

    }

    /**
     * Field order here must match the Parcel constructor exactly. Times travel as epoch
     * milliseconds, so the restored calendars use the receiving side's default time zone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeInt(this.id);
        dest.writeParcelable(this.location, flags);
        dest.writeInt(this.locationId);
        dest.writeString(this.name);
        dest.writeString(this.fs_name);
        dest.writeString(this.fs_category);
        dest.writeString(this.intended_type);
        dest.writeLong(this.start.getTimeInMillis());
        dest.writeLong(this.end.getTimeInMillis());

    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; type, status and sensorActivity
     * stay null.
     */
    protected GeoActivity(Parcel in) {

		this.id  = in.readInt();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.locationId = in.readInt();
        this.name  = in.readString();
        this.fs_name  = in.readString();
        this.fs_category = in.readString();
        this.intended_type = in.readString();
        this.start = Calendar.getInstance();
        this.start.setTimeInMillis(in.readLong());
        this.end = Calendar.getInstance();
        this.end.setTimeInMillis(in.readLong());

    }

    public static final Creator<GeoActivity> CREATOR = new Creator<GeoActivity>() {
        @Override
        public GeoActivity createFromParcel(Parcel in) {
            return new GeoActivity(in);
        }
        @Override
        public GeoActivity[] newArray(int size) {
            return new GeoActivity[size];
        }
    };


    @Override
	public int describeContents() {

		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
}
