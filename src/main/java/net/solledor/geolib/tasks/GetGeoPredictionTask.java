/*
 * Fetches location predictions for a time range and a location from the server in the background.
 * It then passes the result to a GeoPredictionReceiver on the main thread. Any exception inside
 * the API call is printed and becomes a null result for the receiver.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoPrediction;

public class GetGeoPredictionTask extends AsyncTask<Object, String, ArrayList<GeoPrediction>> {

    Context context;
    String token, projToken;
    SolleDor.GeoPredictionReceiver receiver;

    public GetGeoPredictionTask(Context context, SolleDor.GeoPredictionReceiver _receiver, String _token, String _projToken) {

        this.token = _token;
        this.projToken = _projToken;
        this.context = context;
        this.receiver = _receiver;
    }

    @Override
    protected ArrayList<GeoPrediction> doInBackground(Object... params) {

        // execute must receive a Calendar, a Calendar and an Integer, in that order. These casts
        // sit before the try, so a wrong type or a short array throws instead of yielding null.
        Calendar from = (Calendar) params[0];
        Calendar to = (Calendar) params[1];
        Integer locationId = (Integer) params[2];

        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projToken);
            SolleDorServerResponse<ArrayList<GeoPrediction>> res = api.getPrediction(from, to, locationId);
            return res.getResponseObj();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<GeoPrediction> geoPredictions) {
        super.onPostExecute(geoPredictions);
        receiver.receiveGeoPrediction(geoPredictions);
    }
}
