/*
 * Fetches this device's GCM registration token and posts it to the backend's devices endpoint. A
 * 200 or 201 response, or a 400 error response, marks the token as sent, stores it and turns
 * notifications on. Any exception while fetching the token marks it as not sent. The POST is only
 * queued, so onHandleIntent returns before the outcome is known and the stored state changes
 * later, in a listener.
 */
package com.torbevan.torbevan.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.network.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private Context context;
    private LocalStore localStore;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        localStore = new LocalStore(context);
        try {
            // Locking on the static TAG string lets only one thread fetch the token and queue the
            // POST at a time; the response is handled outside the lock.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                InstanceID instanceID = InstanceID.getInstance(this);
                // The sender id comes from resources, and INSTANCE_ID_SCOPE asks for a token that
                // GCM can deliver to.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token: " + token);

                sendRegistrationToServer(token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            localStore.setSentTokenToServer(false);
        }
    }

    /**
     * Sends the GCM registration token to the backend and stores it locally once accepted.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {

        String url = "https://portal.app-backend.example/api/v1/devices";
        Map<String, String> params = new HashMap<>();
        // The token is sent as the single form field "device_token".
        params.put("device_token", token);

        CustomRequest postTokenRequest = new CustomRequest(Request.Method.POST, url, null, params, context, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                Log.d("status", String.valueOf(response.statusCode));
                // Both 200 and 201 count as accepted; any other success code leaves the stored
                // state unchanged.
                if (response.statusCode == 200 || response.statusCode == 201) {
                    localStore.setSentTokenToServer(true);

                    localStore.changeDeviceToken(token);
                    localStore.changeNotificationStatus("on");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null) {
                    Log.d("status", String.valueOf(errorResponse.statusCode));
                    // A 400 is handled exactly like acceptance. Other codes, or an error with no
                    // response, change nothing beyond the log.
                    if (errorResponse.statusCode == 400) {
                        localStore.setSentTokenToServer(true);

                        localStore.changeDeviceToken(token);
                        localStore.changeNotificationStatus("on");
                    }
                }

                Log.d("error", error.toString());
            }
        });
        // The policy matches the PDF download: a 5 s timeout with one retry at the same timeout.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000,1,1.0f);
        postTokenRequest.setRetryPolicy(retryPolicy);
        postTokenRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(postTokenRequest, "device_token");
    }
}
