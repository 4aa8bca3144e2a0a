/*
 * Holds constants shared across the app: the backend domain and host, intent extra keys, type and
 * request codes, a default image size, the download folder name, and two choice lists. Senders and
 * receivers read each extra key from here, so changing a key's text changes both ends together.
 * Stored or pushed data that holds the old text would then no longer match.
 */
package com.torbevan.torbevan.util;

import java.util.ArrayList;

public class AppConstants {

    public static final String DOMAIN = "https://portal.app-backend.example/";
    public static final String HOST = "portal.app-backend.example";
    public static final int CURRENT_APP_VERSION = 2;
    /**
     * DownloadPdfService reads the file model and the product flag under these two keys.
     */
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_FILE_IS_PRODUCT = "file_product";
    public static final String EXTRA_TOC_TYPE = "toc_type";
    public static final String EXTRA_NOTIFICATION_INTENT_ARTICLE = "ni_article";
    /**
     * Used both as the JSON field inside a push's "options" object and as the extra that carries
     * that id to MainAppActivity.
     */
    public static final String EXTRA_NOTIFICATION_ID = "push_notification_id";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_CONGRESS = "congress";
    public static final String EXTRA_SPEAKER = "speaker";
    public static final String EXTRA_SUB_EVENT = "subevent";
    public static final String EXTRA_AGENDA_IMG_URL = "agenda_img_url";
    public static final String EXTRA_PRODUCT = "product";
    public static final String EXTRA_PRODUCT_CATEGORY = "product_category";
    public static final String EXTRA_BANNER = "banner";
    public static final String EXTRA_NEWS = "news";
    public static final String EXTRA_LOGIN = "login";
    /**
     * This has the same text as the bundle key MyGcmListenerService reads, but there the key is
     * written as a literal.
     */
    public static final String EXTRA_NOTIFICATION_MESSAGE = "message";
    public static final String EXTRA_VIEW_PAGER = "notInViewPager";
    /**
     * Monograph and leaflet codes are 1 and 2, the same values as the photo request codes below,
     * so the two sets cannot be told apart by value.
     */
    public static final int TYPE_MONOGRAPH = 1;
    public static final int TYPE_LEAFLET = 2;
    public static final int IMAGE_NORMAL_WIDTH = 800;
    public static final int IMAGE_NORMAL_HEIGHT = 600;
    /**
     * The leading dot makes the folder hidden; DownloadPdfService creates it under the external
     * storage root.
     */
    public static final String FILE_DIR = ".TorbevanDownloads";

    public static final int ADD_PHOTO_CAMERA = 1;
    public static final int ADD_PHOTO_GALLERY = 2;

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass; final fixes only the
     * reference, so the list itself can still be changed.
     */
    public static final ArrayList<String> COUNTRIES = new ArrayList<String>() {{
        // Twelve countries come first, and the "Select country" placeholder sits last at index 12.
        add("KSA");
        add("Algeria");
        add("Jordan");
        add("Morocco");
        add("Kenya");
        add("Lebanon");
        add("Egypt");
        add("UAE");
        add("Kuwait");
        add("Qatar");
        add("Bahrain");
        add("Oman");
        add("Select country");
    }};

    public static final ArrayList<String> SPECIALITIES = new ArrayList<String>() {{
        // Eight specialties come first, and the "Select specialty" placeholder sits last at index
        // 8.
        add("MP Staff");
        add("Oncologist");
        add("Hematologist");
        add("Palliative Care");
        add("Anesthetist");
        add("Pain Specialist");
        add("Professor");
        add("Speaker");
        add("Select specialty");
    }};
}
