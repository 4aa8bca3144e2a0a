package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped table-of-contents entry of a product leaflet or monograph.
 */
public class TocItem implements Serializable {
    /**
     * Id of the HTML element the entry points to.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    /**
     * Depth of the entry, 1 for the top level.
     */
    @SerializedName("level")
    private int level;

    @SerializedName("children")
    private ArrayList<TocItem> children;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<TocItem> getChildren() {
        return children;
    }
}
