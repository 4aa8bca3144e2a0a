package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped product found by the photo search. The id is an int because it is put in a Bundle
 * and read back with getInt.
 */
public class RecognizedProduct {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
