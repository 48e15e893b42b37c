/*
 * Uploads a batch of location records to the server as JSON in the background and reports the
 * outcome to a SendingEvents listener. A static flag is set in onPreExecute and cleared in
 * onPostExecute, so callers can ask through isTaskRunning whether an upload is in progress.
 * Exceptions during conversion or sending become a response with error code 400. As a result, the
 * listener hears back through one of its two callbacks either way.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.utils.Utils;

public class SendLocToServerTask extends AsyncTask<String, Void, SolleDorServerResponse> {
	private static final String TAG = SendLocToServerTask.class.getName();
    /**
     * Static, so every instance shares it; it reflects whichever task most recently started or
     * finished.
     */
    private static boolean isRunning = false;

	private ArrayList<GeoRecord> locations;
	private Context context;
    private String token, projToken;
	private DataHandler datahandler;
	private SendingEvents listener;

    public interface SendingEvents{
        public void sendSuccesful(ArrayList<GeoRecord> locations, SolleDorServerResponse<ArrayList<GeoActivity>> response);

        public void sendError(ArrayList<GeoRecord> locations);
    }

    /**
     * Main constructor. Invoked when a new instance of the Async task is created.
     * @param _c Application Context
     * @param _listener Call backs of the events
     * @param _dataH Instance of datahandler
     * @param _locations Locations to push to server
     * @param _token API token
     * @param _projToken Project token
     */
    public SendLocToServerTask(Context _c, SendingEvents _listener, DataHandler _dataH, ArrayList<GeoRecord> _locations, String _token, String _projToken){

        this.datahandler = _dataH;
        this.locations = _locations;
        this.token = _token;
        this.projToken = _projToken;
        this.listener = _listener;
        this.context = _c;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        setTaskRunning(true);
    }

	@Override
	protected SolleDorServerResponse doInBackground(String... urls) {
        String jsonStr = null;

        Utils.write("pushLocations - Before. LocationsNum: " + locations.size());

        SolleDorServerResponse<ArrayList<GeoActivity>> response = null;

        try{
            jsonStr = GeoRecord.convertToJson(locations);
            SolleDorAPI api = SolleDorAPI.getAPI(context, this.token, this.projToken);
            response = api.pushLocations(jsonStr);

        }catch (Exception ex){
            Utils.write("pushLocationsErr: " + ex.getMessage());
            Log.e(TAG, "Error calling pushLocations:" + ex.getMessage());
            ex.printStackTrace();
            // Builds a synthetic failure response so that onPostExecute sees a non-200 code and
            // calls sendError. A null here would instead be reported as success.
            response = new SolleDorServerResponse<ArrayList<GeoActivity>>(){};
            response.setErrorCode(400);
            response.setErrorMessage(ex.getMessage());
        }

		return response;
    }

	@Override
	protected void onPostExecute(SolleDorServerResponse result) {

        //Report the result to the listener
        if(result == null || result.getErrorCode() == 200)
            listener.sendSuccesful(locations, result);
        else
            listener.sendError(locations);

        // Cleared only after the listener returns, so isTaskRunning stays true during the
        // callbacks. A null result or code 200 reaches sendSuccesful, and any other code reaches
        // sendError.
        setTaskRunning(false);
	}

    private synchronized void setTaskRunning(boolean _isRunning){
        isRunning = _isRunning;
    }

    public static boolean isTaskRunning(){
        return isRunning;
    }

}
