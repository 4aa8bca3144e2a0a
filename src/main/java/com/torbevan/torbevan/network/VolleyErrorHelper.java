/*
 * Turns a Volley error into a user-facing string resource. Checks run in order: timeouts first,
 * then server and auth errors chosen by HTTP status, then network errors. Only the network branch
 * also shows a toast. Any other object, including null, gets the generic no-connection message.
 */
package com.torbevan.torbevan.network;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;

public class VolleyErrorHelper {

    /**
     * instanceof is false for null, so a null error gives no_conn. The context must be non-null in
     * every branch.
     */
    public static String getMessage(Object error, Context context) {

        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.no_conn);
        }

        else if (isServerProblem(error)) {
            return handleServerError(error, context);
        }

        else if (isNetworkProblem(error)) {
            // The toast is an extra side effect of this branch, shown as well as returning the
            // message.
            Toast.makeText(context, context.getResources()
                    .getString(R.string.no_internet_action),Toast.LENGTH_SHORT).show();
            return context.getResources().getString(R.string.no_internet);
        }

        return context.getResources().getString(R.string.no_conn);
    }

    //Determines whether the error is related to network
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    //Determines whether the error is related to server
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }


    private static String handleServerError(Object err, Context context) {
        // The cast holds because isServerProblem accepts only Volley error types.
        VolleyError error = (VolleyError) err;
        NetworkResponse response = error.networkResponse;

        if (response != null) {
            switch (response.statusCode) {
                // For 401 the message comes from the error itself and can be null if the error
                // carries none.
                case 401:
                    return error.getMessage();
                case 400:
                    return context.getResources().getString(R.string.error_timestamp);
                case 403:
                    return context.getResources().getString(R.string.error_token);
                case 404:
                case 422:
                    return context.getResources().getString(R.string.error_input_data);
            }
        }

        // Reached when there is no response or the status is not one of the listed codes.
        return context.getResources().getString(R.string.no_conn);
    }
}
