/*
 * News article record with an id, title, slug, lead, content, creation time and two image URLs. It
 * is filled by Gson or setters after the no-argument constructor, or in one call through the full
 * constructor. All fields are ints or Strings, so Java serialization for the Bundle needs nothing
 * more.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * News article, parsed with org.json by NewsListFragment under the same keys. It is Serializable
 * so it can be passed in a Bundle under "news".
 */
public class NewsArticle implements Serializable {
    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("slug")
    private String slug;

    @SerializedName("lead")
    private String lead;

    @SerializedName("content")
    private String content;

    /**
     * Expected in the "yyyy-MM-dd HH:mm:ss" pattern, which NewsDetailsFragment parses.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("url_image_main_normal")
    private String imageNormal;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    /**
     * Leaves id 0 and every String null until filled.
     */
    public NewsArticle() {
    }

    /**
     * Arguments are stored as given, in this order. All but id are Strings, so swapping two, such
     * as lead and content, still compiles but mixes up the fields.
     */
    public NewsArticle(int id, String title, String slug, String lead, String content, String createdAt,
                       String imageNormal, String imageThumbnail) {
        this.id = id;
        this.title = title;
        this.slug = slug;
        this.lead = lead;
        this.content = content;
        this.createdAt = createdAt;
        this.imageNormal = imageNormal;
        this.imageThumbnail = imageThumbnail;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the text unchecked, so a value in another pattern only shows up when a caller parses
     * it.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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
}
