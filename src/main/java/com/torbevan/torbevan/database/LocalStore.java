/*
 * Wraps one private SharedPreferences file holding app flags, the device token, the notification
 * status, the cached about-us HTML and the signed-in user stored as Gson JSON. A single Editor is
 * created in the constructor and reused by every setter. Every setter except deleteCurrentUser
 * writes with a synchronous commit; deleteCurrentUser uses apply. Getters return fixed defaults
 * when a key has never been written.
 */
package com.torbevan.torbevan.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torbevan.torbevan.model.User;

/**
 * storing and retrieving data from device
 */
public class LocalStore {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "Torbevan";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    private static final String FIRST_OPEN = "firstOpen";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String NOTIFICATION_STATUS = "notification_status";
    private static final String ABOUT_CONTENT = "about_content";
    private static final String CURRENT_USER = "current_user";

    /**
     * The editor is taken once and shared, so any put staged on it goes to disk with whichever
     * commit or apply runs next.
     */
    public LocalStore(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public boolean isFirstOpening() {
        // Reads true until setFirstOpeningFalse has stored false.
        return pref.getBoolean(FIRST_OPEN, true);
    }

    public void setFirstOpeningFalse() {
        editor.putBoolean(FIRST_OPEN, false);
        editor.commit();
    }

    public void setSentTokenToServer(boolean isSend){
        editor.putBoolean(SENT_TOKEN_TO_SERVER, isSend);
        editor.commit();
    }

    public boolean isTokenSentToServer(){
        return pref.getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public void changeDeviceToken(String token) {
        editor.putString(DEVICE_TOKEN, token);
        editor.commit();
    }

    public String getDeviceToken(){
        // Returns an empty string when no token has been stored.
        return pref.getString(DEVICE_TOKEN, "");
    }

    public void changeNotificationStatus(String notf){
        editor.putString(NOTIFICATION_STATUS, notf);
        editor.commit();
    }

    public String getNotificationStatus(){
        // Defaults to the string "no" when no status has been saved.
        return pref.getString(NOTIFICATION_STATUS, "no");
    }

    public void saveAboutUsContent(String content) {
        editor.putString(ABOUT_CONTENT, content);
        editor.commit();
    }

    public String getAboutUsContent(){
        return pref.getString(ABOUT_CONTENT, "");
    }


    /**
     * The whole User object is turned into a JSON string and stored under one key, replacing any
     * earlier user.
     */
    public void saveCurrentUser(User user) {
        Gson gson = new Gson();
        String jsonUser = gson.toJson(user);
        editor.putString(CURRENT_USER, jsonUser);
        editor.commit();
    }

    public User getCurrentUser() {
        Gson gson = new Gson();
        // When nothing is stored, the empty default is passed to Gson, which returns null for
        // empty input, so callers must handle a null user.
        String jsonUser = pref.getString(CURRENT_USER, "");
        return gson.fromJson(jsonUser, User.class);
    }

    public void deleteCurrentUser() {
        editor.remove(CURRENT_USER);
        // Unlike the other setters, apply queues the write to disk without blocking.
        editor.apply();
    }

}
