/*
 * Checks connectivity through the system ConnectivityManager at call time and caches nothing.
 */
package com.torbevan.torbevan.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network right now.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting counts as
        // unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
