/*
 * Holds one sub-event as Gson reads it from JSON: identifiers, text, image URLs per size,
 * attendance data, and start and end times stored as strings. Besides plain accessors it derives
 * several values: a check-in photo flag from an integer, whether the sub-event has ended, a
 * day/month/year start date, and a line of text with the free places. The date helpers parse the
 * pattern yyyy-MM-dd HH:mm:ss and catch parse failures, so a bad or missing time gives false or
 * null instead of throwing.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubEvent implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("event_id")
    private int eventId;

    @SerializedName("name")
    private String name;

    @SerializedName("slug")
    private String slug;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    /**
     * This is an integer flag; isTakePhotoOnCheckIn treats only 1 as true, so 0, 2 or a missing
     * value give false.
     */
    @SerializedName("photo_on_checkin")
    private int photoOnCheckin;

    @SerializedName("created_at")
    private String createdAt;

    /**
     * The start and end times stay as raw strings, and getFormattedDate and isFinished parse them
     * on each call.
     */
    @SerializedName("starts_at")
    private String startsAt;

    @SerializedName("ends_at")
    private String endsAt;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    @SerializedName("url_image_main_normal")
    private String imageNormal;

    @SerializedName("url_image_main_original")
    private String imageOriginal;

    @SerializedName("attendance")
    private Attendance attendance;

    /**
     * The field is boxed so that a missing or null JSON value stays null instead of becoming 0.
     */
    @SerializedName("attendance_available_places")
    private Integer availablePlaces;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getPhotoOnCheckin() {
        return photoOnCheckin;
    }

    public void setPhotoOnCheckin(int photoOnCheckin) {
        this.photoOnCheckin = photoOnCheckin;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(String endsAt) {
        this.endsAt = endsAt;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getImageNormal() {
        return imageNormal;
    }

    public void setImageNormal(String imageNormal) {
        this.imageNormal = imageNormal;
    }

    public String getImageOriginal() {
        return imageOriginal;
    }

    public boolean isTakePhotoOnCheckIn() {
        return photoOnCheckin == 1;
    }

    public void setImageOriginal(String imageOriginal) {
        this.imageOriginal = imageOriginal;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    /**
     * No time zone is set on the format, so endsAt is read in the device's default zone and then
     * compared in milliseconds with now; an end equal to now does not count as finished.
     */
    public boolean isFinished() {
        SimpleDateFormat inputFormatEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date dateEnd = inputFormatEnd.parse(endsAt);
            if (dateEnd.getTime() < new Date().getTime()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts the start to day/month/year and drops the time of day; the result is null when
     * startsAt is missing or does not match the input pattern.
     */
    public String getFormattedDate() {
        SimpleDateFormat inputFormatStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormatStart = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String day;
        try {
            Date dateStart = inputFormatStart.parse(startsAt);
            day = outputFormatStart.format(dateStart);
        } catch (Exception e) {
            e.printStackTrace();
            day = null;
        }
        return day;
    }

    /**
     * String concatenation prints a null count as the word null, so 12 gives "Number of available
     * spaces: 12" and a missing value ends in "null".
     */
    public String getAvailablePlacesString() {
        return "Number of available spaces: " + availablePlaces;
    }

    public Integer getAvailablePlaces() {
        return availablePlaces;
    }

    public void setAvailablePlaces(Integer availablePlaces) {
        this.availablePlaces = availablePlaces;
    }
}
