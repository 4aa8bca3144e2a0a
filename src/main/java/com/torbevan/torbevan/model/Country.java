package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped country for the registration spinner, which shows toString, the name.
 */
public class Country {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
