package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped home page banner. It is Serializable so it can travel in the slider's Bundle under
 * "banner".
 */
public class Banner implements Serializable {
    @SerializedName("title")
    private String title;

    @SerializedName("url_image_main_normal")
    private String imageNormal;

    /**
     * Target opened on a tap; a URL containing "medinfo" opens the in-app Medinfo screen.
     */
    @SerializedName("url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getImageNormal() {
        return imageNormal;
    }

    public String getUrl() {
        return url;
    }
}
