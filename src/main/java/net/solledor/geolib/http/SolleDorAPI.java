/*
 * Wraps the server's four calls: activities and a prediction over a time range, a place name by
 * id, and a POST of location records. Every call goes through request. It appends the two tokens
 * as query parameters and sends an optional JSON body. It returns the HTTP status and message,
 * with a body parsed by the call's Parser only on 200. Connection failures reach the caller as
 * IOException, and bad bodies as JSONException.
 */
package net.solledor.geolib.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

import net.solledor.geolib.R;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GetLocName;

/**
 * The calls of the SolleDor server. Its base URL is the string resource solledor_server_url.
 */
public class SolleDorAPI {

    /**
     * Turns a 200 response body into the call's result type; each public call passes a static
     * parse method of its result type.
     */
    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    private final String baseUrl, token, projectToken;

    private SolleDorAPI(String _baseUrl, String _token, String _projectToken) {
        this.baseUrl = _baseUrl;
        this.token = _token;
        this.projectToken = _projectToken;
    }

    public static SolleDorAPI getAPI(Context context, String token, String projectToken) {
        return new SolleDorAPI(context.getString(R.string.solledor_server_url), token, projectToken);
    }

    public SolleDorServerResponse<ArrayList<GeoActivity>> getActivities(Calendar from, Calendar to)
            throws IOException, JSONException {
        // Times go as epoch milliseconds taken from the Calendars, plain numbers that need no
        // encoding.
        return request("GET", "activities?from=" + from.getTimeInMillis() + "&to=" + to.getTimeInMillis(),
                null, GeoActivity::parseActivities);
    }

    public SolleDorServerResponse<ArrayList<GeoPrediction>> getPrediction(Calendar from, Calendar to, Integer locationId)
            throws IOException, JSONException {
        return request("GET", "prediction?from=" + from.getTimeInMillis() + "&to=" + to.getTimeInMillis()
                + "&location_id=" + locationId, null, GeoPrediction::parsePrediction);
    }

    public SolleDorServerResponse<GetLocName> getLocName(Integer locationId) throws IOException, JSONException {
        return request("GET", "locname?location_id=" + locationId, null, GetLocName::parse);
    }

    public SolleDorServerResponse<ArrayList<GeoActivity>> pushLocations(String json) throws IOException, JSONException {
        return request("POST", "locations", json, GeoActivity::parseActivities);
    }

    private <T> SolleDorServerResponse<T> request(String method, String path, String body, Parser<T> parser)
            throws IOException, JSONException {
        // A path that already has a query gets & before the tokens, else ?. So locations becomes
        // locations?token=...&project_token=..., while activities?from=1&to=2 gains &token=....
        String url = baseUrl + path + (path.indexOf('?') < 0 ? "?" : "&")
                + "token=" + encode(token) + "&project_token=" + encode(projectToken);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            if (body != null) {
                // setDoOutput switches the connection to sending a body; it and the header must be
                // set before getOutputStream.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            SolleDorServerResponse<T> response = new SolleDorServerResponse<T>();
            // getResponseCode sends the request and waits for the status. A non-200 answer keeps
            // responseObj null, and its body is not read.
            response.setErrorCode(conn.getResponseCode());
            response.setErrorMessage(conn.getResponseMessage());
            if (response.getErrorCode() == HttpURLConnection.HTTP_OK)
                response.responseObj = parser.parse(read(conn.getInputStream()));
            return response;
        } finally {
            // Runs on every path, a parse error included, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // A null token becomes an empty parameter rather than the text null.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; )
            buffer.write(chunk, 0, n);
        in.close();
        // Decoded once at the end, so a multi-byte UTF-8 character split across two 4096-byte
        // chunks stays whole.
        return buffer.toString("UTF-8");
    }
}
