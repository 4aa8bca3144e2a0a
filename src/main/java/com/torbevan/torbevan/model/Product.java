/*
 * Catalog product that Gson fills from the annotated keys, including its two tables of contents,
 * its image set and its files. Passing it in a Bundle serializes every nested object, so TocItem,
 * ImagesProduct and File all have to be Serializable. The four transient *Json strings are skipped
 * by Gson and by Java serialization, so after either they are null until set again. Each is also
 * set apart from its parsed twin: setLeafletToc does not change leafletTocJson, for instance.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped catalog product. It is Serializable so it can be passed in a Bundle under "product".
 * The *Json fields hold the nested parts as JSON strings for the local database only.
 */
public class Product implements Serializable {
    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    /**
     * HTML.
     */
    @SerializedName("lead")
    private String lead;

    /**
     * HTML document; the TOC item ids are element ids in it.
     */
    @SerializedName("leaflet")
    private String leaflet;

    /**
     * Null when the JSON has no "leaflet_toc" key; the same holds for monographToc, images and
     * files.
     */
    @SerializedName("leaflet_toc")
    private ArrayList<TocItem> leafletToc;

    /**
     * HTML document; the TOC item ids are element ids in it.
     */
    @SerializedName("monograph")
    private String monograph;

    @SerializedName("monograph_toc")
    private ArrayList<TocItem> monographToc;

    /**
     * A single object, not a list, under "images".
     */
    @SerializedName("images")
    private ImagesProduct images;

    @SerializedName("files")
    private ArrayList<File> files;

    /**
     * Raw text from the JSON, and not parsed here.
     */
    @SerializedName("created_at")
    private String createdAt;

    private transient String imagesJson;
    private transient String filesJson;
    private transient String leafletTocJson;
    private transient String monographTocJson;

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

    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    public String getLeaflet() {
        return leaflet;
    }

    public void setLeaflet(String leaflet) {
        this.leaflet = leaflet;
    }

    public ArrayList<TocItem> getLeafletToc() {
        return leafletToc;
    }

    /**
     * Stores the list as given, null included.
     */
    public void setLeafletToc(ArrayList<TocItem> leafletToc) {
        this.leafletToc = leafletToc;
    }

    public String getMonograph() {
        return monograph;
    }

    public void setMonograph(String monograph) {
        this.monograph = monograph;
    }

    public ArrayList<TocItem> getMonographToc() {
        return monographToc;
    }

    public void setMonographToc(ArrayList<TocItem> monographToc) {
        this.monographToc = monographToc;
    }

    public ImagesProduct getImages() {
        return images;
    }

    public void setImages(ImagesProduct images) {
        this.images = images;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getImagesJson() {
        return imagesJson;
    }

    public void setImagesJson(String imagesJson) {
        this.imagesJson = imagesJson;
    }

    public String getFilesJson() {
        return filesJson;
    }

    public void setFilesJson(String filesJson) {
        this.filesJson = filesJson;
    }

    public String getLeafletTocJson() {
        return leafletTocJson;
    }

    public void setLeafletTocJson(String leafletTocJson) {
        this.leafletTocJson = leafletTocJson;
    }

    public String getMonographTocJson() {
        return monographTocJson;
    }

    public void setMonographTocJson(String monographTocJson) {
        this.monographTocJson = monographTocJson;
    }
}
