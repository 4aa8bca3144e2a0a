/*
 * Plain holder pairing a token with an email and a password, built empty or from all three values
 * and read or changed through getters and setters; nothing is checked, so nulls are stored as
 * given.
 */
package com.torbevan.torbevan.model;

/**
 * The user's credentials and the service token, kept in the local database.
 */
public class ActivationData {
    private String token;
    private String email;
    private String password;

    public ActivationData() {
    }

    public ActivationData(String token, String email, String password) {
        this.token = token;
        this.email = email;
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
