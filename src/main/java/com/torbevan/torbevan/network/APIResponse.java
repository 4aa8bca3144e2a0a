/*
 * Gives read-only access to one parsed reply. Gson sets the fields from the reply's keys and
 * nothing here changes them afterwards, so a caller reads the getter that matches its own call and
 * treats the rest as absent. toString lists every field for logging.
 */
package com.torbevan.torbevan.network;

import com.google.gson.annotations.SerializedName;
import com.torbevan.torbevan.model.Banner;
import com.torbevan.torbevan.model.Category;
import com.torbevan.torbevan.model.Country;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.Product;
import com.torbevan.torbevan.model.RecognizedProduct;
import com.torbevan.torbevan.model.Specialty;

import java.util.ArrayList;

/**
 * Gson body of the APIService calls. Each call fills only its own key; the others stay null (0
 * for version).
 */
public class APIResponse {
    /**
     * Because version is an int, a reply without the key reads as 0, and a caller cannot tell that
     * apart from a real version 0.
     */
    @SerializedName("version")
    private int version;

    @SerializedName("events")
    private ArrayList<Event> events;

    @SerializedName("banners")
    private ArrayList<Banner> banners;

    @SerializedName("recognized_products")
    private ArrayList<RecognizedProduct> recognizedProducts;

    /**
     * product and category each hold one object, while categories holds a list. They come from
     * separate keys, so filling one never fills another.
     */
    @SerializedName("product")
    private Product product;

    @SerializedName("category")
    private Category category;

    @SerializedName("categories")
    private ArrayList<Category> categories;

    @SerializedName("countries")
    private ArrayList<Country> countries;

    @SerializedName("specialties")
    private ArrayList<Specialty> specialties;

    public int getVersion() {
        return version;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public ArrayList<RecognizedProduct> getRecognizedProducts() {
        return recognizedProducts;
    }

    public Product getProduct() {
        return product;
    }

    public Category getCategory() {
        return category;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public ArrayList<Specialty> getSpecialties() {
        return specialties;
    }

    @Override
    public String toString() {
        // Concatenation calls each list's and model's toString, and a null field prints as the
        // word null rather than throwing.
        return "APIResponse{version=" + version
                + ", events=" + events
                + ", banners=" + banners
                + ", recognizedProducts=" + recognizedProducts
                + ", product=" + product
                + ", category=" + category
                + ", categories=" + categories
                + ", countries=" + countries
                + ", specialties=" + specialties + "}";
    }
}
