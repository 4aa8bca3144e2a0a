/*
 * Plain record that Gson fills from the JSON keys in the annotations: an id, a confirmation code,
 * two timestamps and the ids of the linked event, sub-event and user. Event holds one under
 * "attendance", and being Serializable lets it travel with that Event in a Bundle.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped attendance of the user at an event (eventId set) or a sub-event (subeventId set).
 */
public class Attendance implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("confirmation_code")
    private String confirmationCode;

    /**
     * Both timestamps are kept as raw strings, and nothing here parses them.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * A key missing from the JSON leaves an int at 0, so a 0 here or in subeventId is also what an
     * absent id gives.
     */
    @SerializedName("event_id")
    private int eventId;

    @SerializedName("subevent_id")
    private int subeventId;

    @SerializedName("user_id")
    private int userId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getSubeventId() {
        return subeventId;
    }

    public void setSubeventId(int subeventId) {
        this.subeventId = subeventId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
