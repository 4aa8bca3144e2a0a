/*
 * Volley request that passes the raw NetworkResponse to its listener without changing it, and
 * callers decode the body with parseToString. The constructor without a Context always sends
 * unsigned default headers. The constructor with a Context reads the clock offset and activation
 * data from DatabaseHelper once, when the request is built. getHeaders then adds a Date header, a
 * token hash of that exact date string and the user email. Headers supplied by the caller replace
 * all of this.
 */
package com.torbevan.torbevan.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//volley requests class
public class CustomRequest extends Request<NetworkResponse> {

    private Response.Listener<NetworkResponse> listener;
    private Map<String, String> headers;
    private Map<String, String> params;
    /**
     * getHeaders consults this only when no caller headers were given.
     */
    private boolean requestingAuthorization;
    private Context context;
    private DatabaseHelper dbh;
    /**
     * Number of seconds added to the local clock to estimate server time.
     */
    private long delay;
    /**
     * This is a snapshot taken at construction, so a token saved after the request is built is not
     * used by it.
     */
    private ActivationData activationData;

    /**
     * Makes no database access and never signs the request.
     */
    public CustomRequest(int method, String url, Map<String, String> headers, Map<String,
            String> params, Response.Listener<NetworkResponse> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestingAuthorization = false;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
    }

    public CustomRequest(int method, String url, Map<String, String> headers, Map<String,
            String> params, Context context, Response.Listener<NetworkResponse> listener, Response
            .ErrorListener errorListener) {
        super(method, url, errorListener);
        requestingAuthorization = true;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
        this.context = context;

        dbh = DatabaseHelper.getInstance(context);
        delay = dbh.fetchTimestampDelay();
        activationData = dbh.fetchActivationData();

        //check if request is for disclaimer just get it without headers
        if (context == null || url.contains("disclaimer")) {
            requestingAuthorization = false;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Caller-supplied headers are returned as they are, so no defaults or signature are added
        // to them.
        if (headers != null) {
            return headers;
        } else if (!requestingAuthorization) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Host", "service.example");
            headers.put("X-Client-Platform", "Android");
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Accept", "application/json");
            Log.d("headers", headers.toString());
            return headers;
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Host", "service.example");
            headers.put("X-Client-Platform", "Android");
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Accept", "application/json");

            // Without stored activation data, the request goes out with the default headers only.
            if (activationData != null) {

                // The Date header and the hash use the same string, so both describe one moment. A
                // new date is made on each call to getHeaders.
                String date = calculateDate();
                headers.put("Date", date);

                String accessToken = HelperConfig.sStringToHMACMD5(date, activationData.getToken());
                headers.put("X-Authorize", "TokenHash " + accessToken);
                headers.put("X-User-Email", activationData.getEmail());
            }
            // Only the header names are logged, so the hash and email values stay out of the log.
            Log.d("headers", headers.keySet().toString());
            return headers;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A null params map falls back to Volley's default, which sends no form body.
        if (params != null)
            return params;
        else
            return super.getParams();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Stores the response unchanged and builds the cache entry from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        this.listener.onResponse(response);
    }

    /**
     * Decodes the body with the charset from the Content-Type header, or the platform default
     * charset if that charset is not supported.
     */
    public static String parseToString(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return parsed;
    }

    /**
     * Works in whole seconds. For example, a local time of 1000 s with a delay of -30 gives 970 s,
     * which becomes 970000 ms. The result is formatted in the device's default time zone with its
     * numeric offset.
     */
    private String calculateDate() {
        long timestamp = System.currentTimeMillis() / 1000;
        long timestampWithDelay = timestamp + (delay);

        Log.d("Local timestamp", String.valueOf(timestamp));
        Log.d("Time difference", String.valueOf(delay));
        Log.d("Calculated server time", String.valueOf(timestampWithDelay));

        // Timestamp and java.sql.Date only hold the millisecond value here, and the text depends
        // only on those milliseconds.
        Timestamp stamp = new Timestamp(timestampWithDelay * 1000);
        Log.d("Timestamp stamp", stamp.toString());

        java.sql.Date date = new java.sql.Date(stamp.getTime());
        Log.d("Date date", date.toString());

        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
        return dateFormat.format(date);
    }
}
