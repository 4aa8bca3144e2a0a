/*
 * Wraps one image string, passed in as imageBase64, in a serializable object with no accessors.
 */
package com.torbevan.torbevan.model;

import java.io.Serializable;

public class ImageUploadProduct implements Serializable {

    private String image;

    public ImageUploadProduct(String imageBase64) {
        this.image = imageBase64;
    }
}
