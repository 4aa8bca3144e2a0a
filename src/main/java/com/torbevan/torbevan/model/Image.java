/*
 * Holds an image id and four URLs for the same picture in different sizes, which Gson fills from
 * the url_image_main_* keys. Through ImageInterface it gives code that needs only one URL the
 * large-size one.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable, ImageInterface {

    private int id;

    @SerializedName("url_image_main_original")
    private String imageOriginal;

    /**
     * The field named imageNormal is filled from the "large" key, and getImageNormalUrl returns
     * this same value.
     */
    @SerializedName("url_image_main_large")
    private String imageNormal;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    @SerializedName("url_image_main_dropzone")
    private String imageDropzone;

    /**
     * Gson uses this no-argument constructor when it builds an Image, so fields with no matching
     * key stay null or zero.
     */
    public Image() {
    }

    public Image(int id, String imageOriginal, String imageNormal, String imageThumbnail, String imageDropzone) {
        this.id = id;
        this.imageOriginal = imageOriginal;
        this.imageNormal = imageNormal;
        this.imageThumbnail = imageThumbnail;
        this.imageDropzone = imageDropzone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageOriginal() {
        return imageOriginal;
    }

    public void setImageOriginal(String imageOriginal) {
        this.imageOriginal = imageOriginal;
    }

    public String getImageNormal() {
        return imageNormal;
    }

    public void setImageNormal(String imageNormal) {
        this.imageNormal = imageNormal;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getImageDropzone() {
        return imageDropzone;
    }

    public void setImageDropzone(String imageDropzone) {
        this.imageDropzone = imageDropzone;
    }

    @Override
    public String getImageNormalUrl() {
        return imageNormal;
    }
}
