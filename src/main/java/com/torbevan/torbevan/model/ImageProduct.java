package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One product image, the main one or a gallery one.
 */
public class ImageProduct implements Serializable, ImageInterface {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    /**
     * Returns the same value as getUrl, exposed through ImageInterface.
     */
    @Override
    public String getImageNormalUrl() {
        return url;
    }
}
