/*
 * Groups a main ImageProduct with a gallery list of ImageProduct. Both fields stay null until
 * their setters run, so callers must handle null.
 */
package com.torbevan.torbevan.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ImagesProduct implements Serializable {
    private ImageProduct main;
    private ArrayList<ImageProduct> gallery;

    public ImageProduct getMain() {
        return main;
    }

    public void setMain(ImageProduct main) {
        this.main = main;
    }

    public ArrayList<ImageProduct> getGallery() {
        return gallery;
    }

    public void setGallery(ArrayList<ImageProduct> gallery) {
        this.gallery = gallery;
    }
}
