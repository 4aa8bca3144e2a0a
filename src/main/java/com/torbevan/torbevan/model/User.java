package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped signed-in user, the "user" object of users/me. LocalStore keeps it as Gson JSON.
 */
public class User {
    @SerializedName("email")
    private String email;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("title")
    private String title;

    /**
     * Put in the QR code as its "confirmation_code".
     */
    @SerializedName("qr_code_token")
    private String qrCodeToken;

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTitle() {
        return title;
    }

    public String getQrCodeToken() {
        return qrCodeToken;
    }
}
