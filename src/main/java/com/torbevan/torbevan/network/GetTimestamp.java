package com.torbevan.torbevan.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torbevan.torbevan.database.DatabaseHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the service's time and stores its offset from the local clock (service seconds minus
 * local seconds), which CustomRequest and RestClient add when they sign requests. The result is
 * the service's time in seconds; when it cannot be read, the local time, and the stored offset stays.
 */
public class GetTimestamp extends AsyncTask<Void, Void, Long> {

    private DatabaseHelper dbh;

    public GetTimestamp(Context context) {
        super();

        dbh = DatabaseHelper.getInstance(context);
    }

    @Override
    protected Long doInBackground(Void... params) {

        long localTimestamp = System.currentTimeMillis() / 1000;
        long serverTimestamp = localTimestamp;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://service.example/api/v1/timestamp")
                .header("Host", "service.example")
                .header("X-Client-Platform", "Android")
                .header("Accept", "application/json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            String jsonData = response.body().string();
            Log.d("res", String.valueOf(response.code()));
            if (response.code() == 200) {
                serverTimestamp = new JSONObject(jsonData).getLong("timestamp");
                dbh.deleteTimestamp();
                dbh.insertTimestamp(serverTimestamp - localTimestamp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return serverTimestamp;
    }

}
