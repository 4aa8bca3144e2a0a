/*
 * Product category that Gson fills from the annotated keys, with its products nested when the
 * answer carries them. Passing it in a Bundle serializes the products list too, so Product has to
 * stay Serializable, which it is. The transient productsJson is skipped by both Gson and Java
 * serialization, so after either it is null until set again.
 */
package com.torbevan.torbevan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped product category. It is Serializable so it can be passed in a Bundle under
 * "product_category".
 */
public class Category implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("slug")
    private String slug;

    @SerializedName("title")
    private String title;

    @SerializedName("url_image_main_normal")
    private String imageNormal;

    @SerializedName("url_image_main_thumbnail")
    private String imageThumbnail;

    /**
     * Filled in the answer for a single category (catalog-categories/{id}).
     */
    @SerializedName("products")
    private ArrayList<Product> products;

    /**
     * The products as a JSON string, for the local database only.
     */
    private transient String productsJson;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    /**
     * Null when the JSON had no "products" key, since the field has no starting value.
     */
    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * Does not touch productsJson; the list and its JSON string are kept in step only by callers.
     */
    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public String getProductsJson() {
        return productsJson;
    }

    public void setProductsJson(String productsJson) {
        this.productsJson = productsJson;
    }
}
