package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Medical specialty for the registration spinners, which show toString, the name. Mapped by Gson
 * and also parsed with org.json by SignUpActivity under the same keys.
 */
public class Specialty {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public Specialty(int id, String name) {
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
