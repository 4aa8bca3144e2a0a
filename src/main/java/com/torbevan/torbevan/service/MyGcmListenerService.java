/*
 * Turns incoming GCM messages into a notification that opens MainAppActivity. A message is shown
 * only when activation data with an email exists, the stored notification status equals "on"
 * ignoring case, and the "message" string parses as JSON with a "title" and an "options" object
 * holding an integer id. The title becomes the notification text, and the id and title travel as
 * extras in the tap intent. All notifications share one fixed id, so a new push replaces the one
 * before it.
 */
package com.torbevan.torbevan.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.util.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    private String notificationStatus;
    private LocalStore localStore;
    private DatabaseHelper dbh;

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The "message" value is JSON text, for example {"title":"New
        // article","options":{"push_notification_id":7}}.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        localStore = new LocalStore(this);
        dbh = DatabaseHelper.getInstance(this);
        final ActivationData activationData = dbh.fetchActivationData();

        if (activationData != null && activationData.getEmail() != null) {
            notificationStatus = localStore.getNotificationStatus();

            if (notificationStatus.equalsIgnoreCase("on")) {
                if (message != null && message.length() != 0) {
                    try {
                        JSONObject dataObj = new JSONObject(message);
                        // A missing title throws JSONException, which is caught below, so nothing
                        // is shown.
                        String title = dataObj.getString("title");

                        JSONObject jObjOptions = dataObj.optJSONObject("options");
                        // Without an options object no notification is posted, even when a title
                        // is present.
                        if (jObjOptions != null) {
                            // The same key serves as the JSON field here and as the intent extra
                            // in sendNotification; a missing or non-numeric value throws and the
                            // push is dropped.
                            int pushNotificationId = jObjOptions.getInt(AppConstants.EXTRA_NOTIFICATION_ID);
                            sendNotification(title, pushNotificationId);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The message parameter receives the push title, not the raw message JSON.
     */
    private void sendNotification(String message, int pushNotificationId) {
        Intent intent = new Intent(this, MainAppActivity.class);
        // If MainAppActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppConstants.EXTRA_NOTIFICATION_INTENT_ARTICLE, true);
        intent.putExtra(AppConstants.EXTRA_NOTIFICATION_ID, pushNotificationId);
        intent.putExtra(AppConstants.EXTRA_NOTIFICATION_MESSAGE, message);
        // Request code 0 and FLAG_ONE_SHOT: the tap intent can be used once. FLAG_UPDATE_CURRENT
        // gives a still untapped intent this push's extras, as its notification is replaced too.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title is always the app name and the push title is the body; auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // Lollipop and later use a separate notification icon; older releases fall back to the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.mipmap.notification_icon;

        } else {
            return R.mipmap.ic_launcher;

        }

    }

}
