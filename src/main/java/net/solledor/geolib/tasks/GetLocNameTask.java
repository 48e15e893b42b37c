/*
 * Looks up a location's name by its integer id through the server API in the background. It
 * delivers the result to a GeoLocNameReceiver on the main thread, or null after any exception in
 * the call.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GetLocName;

public class GetLocNameTask extends AsyncTask<Integer, String, GetLocName> {

    Context context;
    String token, projToken;
    SolleDor.GeoLocNameReceiver receiver;
    Integer locId;

    public GetLocNameTask(Context context, SolleDor.GeoLocNameReceiver _receiver, String token, String projToken) {
        this.token = token;
        this.projToken = projToken;
        this.context = context;
        this.receiver = _receiver;
    }

    @Override
    protected GetLocName doInBackground(Integer... params) {
        // Only the first id passed to execute is used; a call with no arguments throws before the
        // try block.
        Integer loc = params[0];

        locId = loc;

        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projToken);
            SolleDorServerResponse<GetLocName> res = api.getLocName(loc);
            return res.getResponseObj();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(GetLocName locName) {
        super.onPostExecute(locName);
        // The receiver must handle null, which arrives whenever the request or the parsing failed.
        receiver.receiveGeoLocName(locName);
    }
}
