/*
 * Event record that Gson fills from the annotated keys, including its nested attendance, speakers,
 * sub-events, images and files. It goes into a Bundle through Java serialization, so every object
 * it reaches has to be Serializable too, or writing it throws NotSerializableException. The date
 * helpers parse the raw startsAt and endsAt text on each call, in the device's default time zone,
 * and never throw: a text that fails to parse gives false from isFinished and null from the
 * formatters.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gson-mapped event. It is Serializable so it can be passed in a Bundle under "event".
 */
public class Event implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("lead")
    private String lead;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    /**
     * Expected in the "yyyy-MM-dd HH:mm:ss" pattern, like the sub-event dates.
     */
    @SerializedName("starts_at")
    private String startsAt;

    @SerializedName("ends_at")
    private String endsAt;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    @SerializedName("url_image_main_normal")
    private String imageNormal;

    @SerializedName("url_image_agenda")
    private String imageAgenda;

    /**
     * Both coordinates stay 0.0 when their keys are missing.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("subevents_title")
    private String subeventsTitle;

    /**
     * False when the key is missing.
     */
    @SerializedName("invited")
    private boolean invited;

    /**
     * 1 when the user must confirm attendance, 0 when not.
     */
    @SerializedName("requires_confirmation")
    private int requiresConfirmation;

    /**
     * Null when the JSON has no "attendance" object.
     */
    @SerializedName("attendance")
    private Attendance attendance;

    @SerializedName("speakers")
    private ArrayList<Speaker> speakers;

    /**
     * Starts empty, so an event built without sub-events still gives a list.
     */
    @SerializedName("subevents")
    private List<SubEvent> subEvents = new ArrayList<>();

    @SerializedName("images")
    private ArrayList<Image> images;

    @SerializedName("files")
    private ArrayList<File> files;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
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

    public String getImageAgenda() {
        return imageAgenda;
    }

    public void setImageAgenda(String imageAgenda) {
        this.imageAgenda = imageAgenda;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSubeventsTitle() {
        return subeventsTitle;
    }

    public void setSubeventsTitle(String subeventsTitle) {
        this.subeventsTitle = subeventsTitle;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public int getRequiresConfirmation() {
        return requiresConfirmation;
    }

    public void setRequiresConfirmation(int requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    /**
     * Unlike subEvents, this list has no starting value, so it is null when the key is missing;
     * the same holds for images and files.
     */
    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }

    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    public List<SubEvent> getSubEvents() {
        return subEvents;
    }

    /**
     * Accepts null, which replaces the empty-list default.
     */
    public void setSubEvents(List<SubEvent> subEvents) {
        this.subEvents = subEvents;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    /**
     * True only when endsAt parses and lies before the current time, as in SubEvent.isFinished.
     */
    public boolean isFinished() {
        // A fresh formatter is made on each call, since SimpleDateFormat keeps state while parsing
        // and is not safe to share between threads. Locale.ENGLISH keeps the parse independent of
        // the device's language.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            // A null endsAt makes parse throw, and the catch below turns that into false, so an
            // event with no end never counts as finished.
            Date dateEnd = inputFormat.parse(endsAt);
            // Compared in milliseconds against the device clock, so an end equal to the current
            // moment does not yet count as finished.
            if (dateEnd.getTime() < new Date().getTime()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The start day as "dd/MM/yyyy", as in SubEvent.getFormattedDate. Null when startsAt is null
     * or doesn't match the input pattern.
     */
    public String getFormattedDate() {
        return formatDay(startsAt);
    }

    /**
     * The days the event spans: "dd/MM/yyyy - dd/MM/yyyy", or only the start day when the event
     * ends on that day or endsAt does not parse. Null exactly when getFormattedDate is null.
     */
    public String getFormattedDateV2() {
        // Both ends are formatted first and then compared as day strings.
        String start = formatDay(startsAt);
        String end = formatDay(endsAt);
        // Comparing the formatted days ignores the time of day, so an event that starts and ends
        // on the same calendar day yields a single day.
        if (start == null || end == null || end.equals(start)) {
            return start;
        }
        return start + " - " + end;
    }

    /**
     * Shared by both formatters. The input pattern is lenient by default, so an out-of-range field
     * such as month 13 rolls over instead of failing, and any text after the seconds is ignored.
     */
    private static String formatDay(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            // A ParseException for a non-matching text and a NullPointerException for null both
            // land in the catch.
            return outputFormat.format(inputFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
