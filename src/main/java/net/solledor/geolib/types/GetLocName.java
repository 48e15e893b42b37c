package net.solledor.geolib.types;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name of a place, as the server gives it for a location id
 */
public class GetLocName {
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	private static final String JSON_KEY_NAME = "name";

	private int locationId;
	private String name;

	public int getLocationId() {
		return this.locationId;
	}

	public String getName() {
		return this.name;
	}

	public static GetLocName parse(String _locNameJson) throws JSONException {
		JSONObject json = new JSONObject(_locNameJson);
		GetLocName locName = new GetLocName();
		locName.locationId = json.getInt(JSON_KEY_LOCATION_ID);
		locName.name = json.getString(JSON_KEY_NAME);
		return locName;
	}
}
