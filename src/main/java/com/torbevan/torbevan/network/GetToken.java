/*
 * Background task that gets a new auth token by posting the stored email and password to the
 * tokens endpoint. On a 201 reply it reads "token" from the JSON. It then saves new ActivationData
 * with the same credentials through DatabaseHelper, where the request classes read it when they
 * sign requests. The result is the HTTP status code. It is null when credentials are missing or
 * the call fails with an I/O error.
 */
package com.torbevan.torbevan.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.model.ActivationData;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetToken extends AsyncTask<String, String, Integer> {

    private Context context;
    private DatabaseHelper dbh;
    private ActivationData activationData;

    public GetToken(Context context) {
        super();

        this.context = context;
        dbh = DatabaseHelper.getInstance(context);
        // Read once on the thread that builds the task, and doInBackground uses this copy.
        activationData = dbh.fetchActivationData();
    }

    @Override
    protected Integer doInBackground(String... params) {

        // If the email or password is missing, no request is sent and the result is null.
        if (activationData != null && activationData.getEmail() != null
                && activationData.getPassword() != null) {
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody = new FormEncodingBuilder()
                    .add("email", activationData.getEmail())
                    .add("password", activationData.getPassword())
                    .build();
            Request request = new Request.Builder()
                    .url("https://service.example/api/v1/tokens")
                    .header("Host", "service.example")
                    .header("X-Client-Platform", "Android")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .post(formBody)
                    .build();
            try {
                // The blocking execute is acceptable because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();
                // string() reads the body once, so the code keeps the text for both logging and
                // parsing.
                String jsonData = response.body().string();
                Log.d("res", String.valueOf(response.code()));
                // Only 201 counts as success, and any other code is returned with the stored data
                // left unchanged.
                if (response.code() == 201) {
                    try {
                        JSONObject jObject = new JSONObject(jsonData);
                        String token = jObject.getString("token");

                        ActivationData newActData = new ActivationData(
                                token, activationData.getEmail(), activationData.getPassword());
                        dbh.updateActivationData(newActData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return response.code();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
