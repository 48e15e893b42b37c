/*
 * Holds one predicted jump from the server: a target jumpTo value, its probability and a time to
 * jump. It also has a location name that parsing never fills and only the setter sets.
 * parsePrediction reads the prediction array from a JSON object and converts every entry.
 */
package net.solledor.geolib.types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPrediction {
	public static final String JSON_KEY_ACTIVITIES = 	"prediction";
	private static final String JSON_KEY_TIMETOJUMP = 	"timeToJump";
	private static final String JSON_KEY_JUMPTO = 	"jumpTo";
	private static final String JSON_KEY_PROBABILITY = 	"probability";
	String nameLocation;
	int jumpTo;
	double probability, timeToJump;

	public void setNameLocation(String _nameLocation) {
		this.nameLocation = _nameLocation;
	}

	public String getNameLocation() {
		return this.nameLocation;
	}

	public double getProbability() {
		return this.probability;
	}

	public double getTimeToJump() {
		return this.timeToJump;
	}

	public int getJumpTo() {
		return this.jumpTo;
	}

	/**
	 * Parse a json string into an array list of GeoPrediction objects
	 * @param _predictionsJson
	 * @return ArrayList of predictions
	 * @throws JSONException
	 */
	public static ArrayList<GeoPrediction> parsePrediction(String _predictionsJson) throws JSONException {
		ArrayList<GeoPrediction> predictions = new ArrayList<GeoPrediction>();

        JSONObject newJson = new JSONObject(_predictionsJson);
        // A missing or non-array prediction key yields an empty list rather than an error.
        JSONArray jPredictions = newJson.optJSONArray(JSON_KEY_ACTIVITIES);

        if(jPredictions == null) return predictions;

		int numOfPredictions = jPredictions.length();

        for(int iPrediction=0; iPrediction<numOfPredictions; iPrediction++){
            // Unlike GeoActivity.parseActivities, there is no per-entry catch here. A single
            // malformed entry or missing key throws JSONException and discards the whole list.
            JSONObject jPrediction = jPredictions.getJSONObject(iPrediction);

			GeoPrediction geoPrediction = new GeoPrediction();

			//get prediction values
			geoPrediction.jumpTo = jPrediction.getInt(JSON_KEY_JUMPTO);
			geoPrediction.probability =  jPrediction.getDouble(JSON_KEY_PROBABILITY);
			geoPrediction.timeToJump = jPrediction.getDouble(JSON_KEY_TIMETOJUMP);

			predictions.add(geoPrediction);
        }
        return predictions;
    }

}
