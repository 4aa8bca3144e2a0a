/*
 * Holds one event speaker as Gson reads it from the service's JSON. Gson fills each field by
 * reflection from the key in its @SerializedName, and a key the JSON lacks leaves the field null,
 * or 0 for the ints. Each getter and setter passes its value through with no check or conversion,
 * so a value comes back exactly as it was set.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped speaker of an event. It is Serializable so it can be passed in a Bundle under
 * "speaker".
 */
public class Speaker implements Serializable {
    /**
     * The speaker's own id from the JSON, separate from eventId, which links the speaker to an
     * event.
     */
    @SerializedName("id")
    private int id;

    /**
     * DatabaseHelper.insertEvent sets it to the id of the event that carries the speaker.
     */
    @SerializedName("event_id")
    private int eventId;

    /**
     * Gson matches this field by the full_name key, so the Java field can be renamed without
     * touching the JSON, but changing the key string breaks the mapping.
     */
    @SerializedName("full_name")
    private String fullName;

    @SerializedName("slug")
    private String slug;

    @SerializedName("position")
    private String position;

    @SerializedName("country")
    private String country;

    @SerializedName("city")
    private String city;

    @SerializedName("description")
    private String description;

    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    @SerializedName("created_at")
    private String createdAt;

    /**
     * The normal-size image address, with the thumbnail one below; both stay plain strings and are
     * neither checked nor loaded here.
     */
    @SerializedName("url_image_main_normal")
    private String imageNormal;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getImageNormal() {
        return imageNormal;
    }

    public void setImageNormal(String imageNormal) {
        this.imageNormal = imageNormal;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }
}
