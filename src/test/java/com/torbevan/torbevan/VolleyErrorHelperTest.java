/*
 * Checks VolleyErrorHelper.getMessage against Volley error types and HTTP statuses, comparing each
 * result with the app's own string resources.
 */
package com.torbevan.torbevan;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.torbevan.torbevan.network.VolleyErrorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The message each kind of failed request maps to (log-in, registration, reminder, medinfo). */
@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mapsEachFailureToItsMessage() {
        // 400 maps to the clock message, 403 to the token one, 404 and 422 to invalid input, while
        // 500 and a timeout without any response fall back to no connection.
        assertEquals(text(R.string.error_timestamp), message(new ServerError(response(400))));
        assertEquals(text(R.string.error_token), message(new AuthFailureError(response(403))));
        assertEquals(text(R.string.error_input_data), message(new ServerError(response(404))));
        assertEquals(text(R.string.error_input_data), message(new ServerError(response(422))));
        assertEquals(text(R.string.no_conn), message(new ServerError(response(500))));
        assertEquals(text(R.string.no_conn), message(new TimeoutError()));

        assertEquals(text(R.string.no_internet), message(new NoConnectionError()));
        // A NoConnectionError also shows a toast besides returning its message, so the latest
        // toast is read right after that call.
        assertEquals(text(R.string.no_internet_action), ShadowToast.getTextOfLatestToast());
    }

    private String message(Object error) {
        return VolleyErrorHelper.getMessage(error, context);
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static NetworkResponse response(int status) {
        // Empty body and null headers: only the status code matters to the mapping.
        return new NetworkResponse(status, new byte[0], false, 0, null);
    }
}
