/*
 * Queries the server for geo activities off the main thread and delivers the list to a
 * GeoActivityReceiver. doInBackground builds the API client from the context and both tokens,
 * requests the activities between two calendars, and returns the parsed list. onPostExecute then
 * hands that list to the receiver on the main thread. Failures are logged and reach the receiver
 * as null.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoActivity;

/**
 * Async task that fetches the geo activities between two dates and hands them to the receiver
 */
public class GetGeoActivitiesTask extends AsyncTask<Calendar, String, ArrayList<GeoActivity>>{
	
	private static String TAG = "GetGeoActivitiesTask";
	
	Context context;
	String token, projectToken;
	SolleDor.GeoActivityReceiver receiver;

	public GetGeoActivitiesTask(Context context, SolleDor.GeoActivityReceiver _receiver, String _token, String _projectToken) {
		this.token = _token;
        this.projectToken = _projectToken;
		this.context = context;
		this.receiver = _receiver;
	}

    @Override
    protected ArrayList<GeoActivity> doInBackground(Calendar... params) {
        // Callers must pass at least two calendars to execute, start first and end second; fewer
        // throws before the try block is reached.
        Calendar from   = params[0];
        Calendar to = params[1];

        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projectToken);
            SolleDorServerResponse<ArrayList<GeoActivity>> res = api.getActivities(from, to);
            return res.getResponseObj();
        }catch (Exception ex){
            Log.e(TAG, String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<GeoActivity> geoActivities) {
        super.onPostExecute(geoActivities);
        receiver.receiveGeoActivities(geoActivities);
    }
}
