package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped downloadable file of an event or a product. It is Serializable so it can be passed
 * to DownloadPdfService under "file".
 */
public class File implements Serializable {
    /**
     * Human-readable title, shown in the event download list.
     */
    @SerializedName("title")
    private String title;

    /**
     * File name with extension, e.g. "leaflet.pdf": shown for product files and used as the name
     * of the downloaded file.
     */
    @SerializedName("file_name")
    private String name;

    /**
     * Absolute download URL.
     */
    @SerializedName("url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
