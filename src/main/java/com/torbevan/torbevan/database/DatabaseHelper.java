/*
 * Caches server content in a local SQLite database behind one shared SQLiteOpenHelper: login data,
 * a delay value, events with their sub-events, attendances and speakers, plus news, congresses,
 * product categories and products. Callers get the helper through getInstance, write data with the
 * insert and upsert methods, and read it back as model objects with the fetch methods. insertEvent
 * spreads one Event over the attendance, speaker, sub-event and event tables, keyed by server ids,
 * and fetchEvents rebuilds that graph with extra queries per event and per sub-event. Only
 * categories and products are upserted, so inserting any other record twice without first calling
 * the matching delete method stores it twice.
 */
package com.torbevan.torbevan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.model.Attendance;
import com.torbevan.torbevan.model.Category;
import com.torbevan.torbevan.model.Congress;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.NewsArticle;
import com.torbevan.torbevan.model.Product;
import com.torbevan.torbevan.model.Speaker;
import com.torbevan.torbevan.model.SubEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method opens the database through getWritableDatabase or getReadableDatabase on every call
 * and never closes it, so the helper's cached connection is reused from call to call; each cursor
 * is closed before its method returns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag; every fetch method logs its full SQL string under it at debug level.
     */
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 7;

    // Database Name
    private static final String DATABASE_NAME = "torbevan_creitive";


    // Table Names
    private static final String TABLE_TIMESTAMP = "timestamp";
    private static final String TABLE_ACTIVATION_DATA = "activation_data";
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_SUB_EVENT = "sub_event";
    private static final String TABLE_ATTENDANCE = "attendance";
    /**
     * Attendances for sub-events live here, apart from the attendance table for events; both
     * tables have the same columns except that this one keys on subEventId instead of eventId.
     */
    private static final String TABLE_ATTENDANCE_SUB_EVENT = "attendanceSubEvent";
    private static final String TABLE_CONGRESSES = "congresses";
    private static final String TABLE_SPEAKER = "speaker";
    private static final String TABLE_NEWS = "news";
    private static final String TABLE_CATEGORY = "category";
    private static final String TABLE_PRODUCT = "product";

    // Common column names
    private static final String ID = "id";

    // tables column name
    private static final String TSP_DELAY = "delay";

    /**
     * The activation_data columns; only the first row is ever read back, by fetchActivationData.
     */
    private static final String AD_EMAIL = "email";
    private static final String AD_PASSWORD = "password";
    private static final String AD_TOKEN = "token";

    /**
     * Every table's local id column is created here and in the other *_DB_ID constants but never
     * written or read by any method; rows are found by their server id columns instead.
     */
    private static final String EVENT_DB_ID = "id";
    /**
     * Server id of an event; the sub_event table reuses this same column name to point at its
     * parent event, and fetchSubEvents filters on it.
     */
    private static final String EVENT_SITE_ID = "eventId";
    private static final String EVENT_NAME = "name";
    private static final String EVENT_LEAD = "lead";
    private static final String EVENT_DESCRIPTION = "description";
    private static final String EVENT_LOCATION = "location";
    private static final String EVENT_STARTS_AT = "startsAt";
    private static final String EVENT_ENDS_AT = "endsAt";
    private static final String EVENT_SUBEVENTS_TITLE = "subevents_title";
    private static final String EVENT_IMAGE_THUMBNAIL = "imageThumbnail";
    private static final String EVENT_IMAGE_NORMAL = "imageNormal";
    /**
     * Holds Event.getImageAgenda for events and SubEvent.getImageOriginal for sub-events.
     */
    private static final String EVENT_IMAGE_ORIGINAL = "imageOriginal";
    private static final String EVENT_LATITUDE = "latitude";
    private static final String EVENT_LONGITUDE = "longitude";
    /**
     * Stored as 1 or 0 by insertEvent; fetchEvents treats only exactly 1 as invited.
     */
    private static final String EVENT_INVITED = "invited";
    private static final String EVENT_REQUIRES_CONFIRMATION = "requires_confirmation";

    private static final String SUB_EVENT_DB_ID = "id";
    private static final String SUB_EVENT_SITE_ID = "sub_eventId";
    /**
     * Same string as ATT_SITE_ID; in the event table it holds the event's attendance server id, or
     * 0 when the event had no attendance, and fetchEvents reads 0 as "no attendance".
     */
    private static final String EVENT_ATT_ID = "attendanceId";
    /**
     * This and the next two column names appear only in the sub_event table, not in the event
     * table.
     */
    private static final String EVENT_SLUG = "slug";
    private static final String EVENT_CREATED_AT = "createdAt";
    private static final String EVENT_AVAILABLE_PLACES = "available_places";

    private static final String ATT_DB_ID = "id";
    private static final String ATT_SITE_ID = "attendanceId";
    private static final String ATT_CONFIRMATION_CODE = "confirmationCode";
    private static final String ATT_UPDATED_AT = "updatedAt";
    private static final String ATT_CREATED_AT = "createdAt";
    /**
     * Event attendances are matched on this column and sub-event attendances on ATT_SUB_EVENT_ID;
     * both are compared with server ids, never with local ids.
     */
    private static final String ATT_EVENT_ID = "eventId";
    private static final String ATT_SUB_EVENT_ID = "subEventId";
    private static final String ATT_USER_ID = "userId";

    // news table - column names
    private static final String NEWS_DB_ID = "id";
    private static final String NEWS_ID = "newsId";
    private static final String NEWS_TITLE = "title";
    private static final String NEWS_SLUG = "slug";
    private static final String NEWS_LEAD = "lead";
    private static final String NEWS_CONTENT = "content";
    private static final String NEWS_CREATED_AT = "createdAt";
    private static final String NEWS_IMAGE_NORMAL = "imageNormal";
    private static final String NEWS_IMAGE_THUMBNAIL = "imageThumbnail";

    // speaker table - column names
    private static final String SPEAKER_DB_ID = "id";
    private static final String SPEAKER_ID = "speakerId";
    /**
     * Server id of the owning event; insertEvent sets it on each Speaker before inserting, and
     * fetchEventSpeakers filters on it.
     */
    private static final String SPEAKER_EVENT_ID = "speakerEventId";
    private static final String SPEAKER_IMAGE_NORMAL = "imageNormal";
    private static final String SPEAKER_IMAGE_THUMBNAIL = "imageThumbnail";
    private static final String SPEAKER_CREATED_AT = "createdAt";
    private static final String SPEAKER_FULL_NAME = "fullName";
    private static final String SPEAKER_SLUG = "slug";
    private static final String SPEAKER_POSITION = "position";
    private static final String SPEAKER_COUNTRY = "country";
    private static final String SPEAKER_CITY = "city";
    private static final String SPEAKER_DESCRIPTION = "description";

    // congress table - column names
    private static final String CONGRESS_DB_ID = "id";
    private static final String CONGRESS_ID = "congressId";
    private static final String CONGRESS_TITLE = "title";
    private static final String CONGRESS_SLUG = "slug";
    private static final String CONGRESS_LEAD = "lead";
    private static final String CONGRESS_DESCRIPTION = "description";
    private static final String CONGRESS_LINK = "link";
    private static final String CONGRESS_CREATED_AT = "createdAt";
    private static final String CONGRESS_IMAGE_NORMAL = "imageNormal";
    private static final String CONGRESS_IMAGE_THUMBNAIL = "imageThumbnail";

    // category table -  column names
    private static final String CATEGORY_DB_ID = "id";
    private static final String CATEGORY_SITE_ID = "categoryId";
    private static final String CATEGORY_SLUG = "slug";
    private static final String CATEGORY_TITLE = "title";
    private static final String CATEGORY_IMAGE_NORMAL = "imageNormal";
    private static final String CATEGORY_IMAGE_THUMBNAIL = "imageThumbnail";
    /**
     * Text column holding Category.getProductsJson; only updateCategoryProducts writes it and only
     * fetchCategoriesById reads it.
     */
    private static final String CATEGORY_PRODUCTS = "products";

    // product table - column names
    private static final String PRODUCTS_DB_ID = "id";
    private static final String PRODUCTS_SITE_ID = "productId";
    private static final String PRODUCTS_TITLE = "title";
    private static final String PRODUCTS_LEAD = "lead";
    /**
     * images, leafletToc, monographToc and files hold the strings from the Product *Json getters
     * exactly as given; no parsing happens in this class.
     */
    private static final String PRODUCTS_IMAGES = "images";
    private static final String PRODUCTS_LEAFLET = "leaflet";
    private static final String PRODUCTS_LEAFLET_TOC = "leafletToc";
    private static final String PRODUCTS_MONOGRAPH = "monograph";
    private static final String PRODUCTS_MONOGRAPH_TOC = "monographToc";
    /**
     * Spelled created_at, unlike the createdAt columns of the other tables, so queries on the
     * product table must use this constant.
     */
    private static final String PRODUCTS_CREATED_AT = "created_at";
    private static final String PRODUCTS_FILES = "files";

    // Table Create Statements
    private static final String CREATE_TABLE_TIMESTAMP = "CREATE TABLE "
            + TABLE_TIMESTAMP + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TSP_DELAY + " INTEGER)";

    /**
     * AUTOINCREMENT tables never reuse a deleted row's id; the tables declared with plain INTEGER
     * PRIMARY KEY use the rowid and may reuse ids after deletes, which makes no difference here
     * since no method reads local ids.
     */
    private static final String CREATE_ACTIVATION_DATA = "CREATE TABLE "
            + TABLE_ACTIVATION_DATA + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AD_EMAIL + " TEXT, " + AD_PASSWORD + " TEXT ," + AD_TOKEN + " TEXT )";

    /**
     * No column besides id is UNIQUE, so the same eventId can appear in several rows if
     * insertEvent runs twice without deleteEvents.
     */
    private static final String CREATE_TABLE_EVENT = "CREATE TABLE "
            + TABLE_EVENT + " ( " + EVENT_DB_ID + "  INTEGER PRIMARY KEY, "
            + EVENT_SITE_ID + " INTEGER, " + EVENT_NAME + " TEXT, " + EVENT_LEAD + " TEXT, "
            + EVENT_DESCRIPTION + " TEXT, " + EVENT_LOCATION + " TEXT, " + EVENT_STARTS_AT + " TEXT, "
            + EVENT_ENDS_AT + " TEXT, " + EVENT_SUBEVENTS_TITLE + " TEXT, " + EVENT_IMAGE_THUMBNAIL
            + " TEXT, " + EVENT_IMAGE_NORMAL + " TEXT, " + EVENT_IMAGE_ORIGINAL + " TEXT, "
            + EVENT_LATITUDE + " REAL, " + EVENT_LONGITUDE + " REAL, " + EVENT_ATT_ID + " INTEGER, "
            + EVENT_INVITED + " INTEGER, " + EVENT_REQUIRES_CONFIRMATION + " INTEGER )";

    /**
     * Each sub-event row carries the parent event's server id in eventId alongside its own
     * sub_eventId.
     */
    private static final String CREATE_TABLE_SUB_EVENT = "CREATE TABLE "
            + TABLE_SUB_EVENT + " ( " + SUB_EVENT_DB_ID + "  INTEGER PRIMARY KEY, "
            + SUB_EVENT_SITE_ID + " INTEGER, " + EVENT_SITE_ID + " INTEGER, " + EVENT_NAME + " TEXT, "
            + EVENT_SLUG + " TEXT, " + EVENT_DESCRIPTION + " TEXT, " + EVENT_LOCATION + " TEXT, "
            + EVENT_CREATED_AT + " TEXT, " + EVENT_STARTS_AT + " TEXT, "
            + EVENT_ENDS_AT + " TEXT, " + EVENT_AVAILABLE_PLACES + " INTEGER, " + EVENT_IMAGE_THUMBNAIL
            + " TEXT, " + EVENT_IMAGE_NORMAL + " TEXT, " + EVENT_IMAGE_ORIGINAL + " TEXT )";

    /**
     * Event attendances; the eventId column here is matched by fetchAttendance against an event's
     * server id.
     */
    private static final String CREATE_TABLE_ATTENDANCE = "CREATE TABLE "
            + TABLE_ATTENDANCE + " ( " + ATT_DB_ID + " INTEGER PRIMARY KEY, "
            + ATT_SITE_ID + " INTEGER, " + ATT_CONFIRMATION_CODE + " TEXT, " + ATT_UPDATED_AT
            + " TEXT, " + ATT_CREATED_AT + " TEXT, " + ATT_EVENT_ID + " INTEGER, " + ATT_USER_ID
            + " INTEGER )";

    /**
     * An instance field, not static like the other statements, yet it is read only in onCreate,
     * which runs after construction, so it is always set when used.
     */
    private String CREATE_TABLE_ATTENDANCE_SUB_EVENT = "CREATE TABLE "
            + TABLE_ATTENDANCE_SUB_EVENT + " ( " + ATT_DB_ID + " INTEGER PRIMARY KEY, "
            + ATT_SITE_ID + " INTEGER, " + ATT_CONFIRMATION_CODE + " TEXT, " + ATT_UPDATED_AT
            + " TEXT, " + ATT_CREATED_AT + " TEXT, " + ATT_SUB_EVENT_ID + " INTEGER, " + ATT_USER_ID
            + " INTEGER )";

    private static final String CREATE_TABLE_CONGRESSES = "CREATE TABLE "
            + TABLE_CONGRESSES + " ( " + CONGRESS_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CONGRESS_ID + " INTEGER, " + CONGRESS_TITLE + " TEXT, " + CONGRESS_SLUG + " TEXT, "
            + CONGRESS_LEAD + " TEXT, " + CONGRESS_DESCRIPTION + " TEXT, " + CONGRESS_LINK + " TEXT, "
            + CONGRESS_CREATED_AT + " TEXT, " + CONGRESS_IMAGE_NORMAL + " TEXT, "
            + CONGRESS_IMAGE_THUMBNAIL + " TEXT )";

    private static final String CREATE_TABLE_SPEAKER = "CREATE TABLE "
            + TABLE_SPEAKER + " ( " + SPEAKER_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SPEAKER_ID + " INTEGER, " + SPEAKER_EVENT_ID + " INTEGER, " + SPEAKER_FULL_NAME + " TEXT, "
            + SPEAKER_SLUG + " TEXT, " + SPEAKER_POSITION + " TEXT, " + SPEAKER_COUNTRY + " TEXT, "
            + SPEAKER_CITY + " TEXT, " + SPEAKER_DESCRIPTION + " TEXT, " + SPEAKER_CREATED_AT + " TEXT, "
            + SPEAKER_IMAGE_NORMAL + " TEXT, " + SPEAKER_IMAGE_THUMBNAIL + " TEXT )";

    private static final String CREATE_TABLE_NEWS = "CREATE TABLE "
            + TABLE_NEWS + " ( " + NEWS_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NEWS_ID + " INTEGER, " + NEWS_TITLE + " TEXT, " + NEWS_SLUG + " TEXT, " + NEWS_LEAD
            + " TEXT, " + NEWS_CONTENT + " TEXT, " + NEWS_CREATED_AT + " TEXT, " + NEWS_IMAGE_NORMAL
            + " TEXT, " + NEWS_IMAGE_THUMBNAIL + " TEXT)";

    /**
     * categoryId has no UNIQUE constraint, which is why insertOrUpdateCategory does its own
     * update-then-insert.
     */
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + TABLE_CATEGORY + " ( " + CATEGORY_DB_ID + "  INTEGER PRIMARY KEY, "
            + CATEGORY_SITE_ID + " INTEGER, " + CATEGORY_SLUG + " TEXT, " + CATEGORY_TITLE + " TEXT, "
            + CATEGORY_IMAGE_NORMAL + " TEXT, " + CATEGORY_IMAGE_THUMBNAIL + " TEXT, "
            + CATEGORY_PRODUCTS + " TEXT )";

    /**
     * Also an instance field; like the attendance sub-event statement, it is read only from
     * onCreate.
     */
    private String CREATE_TABLE_PRODUCT = "CREATE TABLE "
            + TABLE_PRODUCT + " ( " + PRODUCTS_DB_ID + " INTEGER PRIMARY KEY, "
            + PRODUCTS_SITE_ID + " INTEGER, " + PRODUCTS_TITLE + " TEXT, " + PRODUCTS_LEAD + " TEXT, "
            + PRODUCTS_IMAGES + " TEXT, " + PRODUCTS_LEAFLET + " TEXT, " + PRODUCTS_LEAFLET_TOC
            + " TEXT, " + PRODUCTS_FILES + " TEXT, " + PRODUCTS_MONOGRAPH + " TEXT, " + PRODUCTS_MONOGRAPH_TOC
            + " TEXT, " + PRODUCTS_CREATED_AT + " TEXT )";

    /**
     * The single helper, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static DatabaseHelper instance = null;


    /**
     * The first call builds the helper from ctx; every later call returns that same object and
     * ignores the ctx it is passed.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        if (instance == null) {
            instance = new DatabaseHelper(ctx);
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance; the null argument selects the default
     * cursor factory, and the database file is not opened until the first get*Database call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; it creates all
     * eleven tables with no data in them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_TIMESTAMP);
        db.execSQL(CREATE_ACTIVATION_DATA);
        db.execSQL(CREATE_TABLE_EVENT);
        db.execSQL(CREATE_TABLE_SUB_EVENT);
        db.execSQL(CREATE_TABLE_ATTENDANCE);
        db.execSQL(CREATE_TABLE_ATTENDANCE_SUB_EVENT);
        db.execSQL(CREATE_TABLE_CONGRESSES);
        db.execSQL(CREATE_TABLE_SPEAKER);
        db.execSQL(CREATE_TABLE_NEWS);
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(CREATE_TABLE_PRODUCT);
    }

    /**
     * Ignores both version numbers and rebuilds everything; for example, moving from version 6 to
     * 7 drops all eleven tables with their rows and recreates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // No table declares a foreign key, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMESTAMP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVATION_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTENDANCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTENDANCE_SUB_EVENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONGRESSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPEAKER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
        // Reusing onCreate keeps the schema defined in one place, so the recreated tables always
        // match a fresh install.
        onCreate(db);
    }

    /*
        Methods for TABLE_TIMESTAMP
    */

    public void insertTimestamp(long delay) {

        // Each call appends a row, while fetchTimestampDelay reads only the first row, so calling
        // deleteTimestamp before inserting keeps the fetched delay equal to the latest one stored.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(TSP_DELAY, delay);

        db.insert(TABLE_TIMESTAMP, null, cv);
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public void deleteTimestamp() {

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TIMESTAMP, null, null);
    }

    /**
     * Returns the delay from the first row the cursor yields, or 0 when the table is empty; the
     * query has no ORDER BY, so with several rows SQLite decides which one comes first.
     */
    public long fetchTimestampDelay() {

        SQLiteDatabase db = getReadableDatabase();

        long delay = 0;

        String q = "SELECT * FROM " + TABLE_TIMESTAMP;

        Log.d(LOG, q);

        Cursor c = db.rawQuery(q, null);
        // moveToFirst is false on an empty result, which leaves delay at 0.
        if (c != null && c.moveToFirst()) {

            int col = c.getColumnIndex(TSP_DELAY);
            delay = c.getLong(col);
        }

        // The cursor is closed whether or not a row was found.
        if (c != null)
            c.close();

        return delay;
    }

    /*
        Methods for TABLE_ACTIVATION_DATA
    */

    public void insertActivationData(ActivationData ad) {

        // Appends a row; because fetchActivationData reads only the first row, replacing stored
        // credentials takes deleteActivationData before this insert.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(AD_EMAIL, ad.getEmail());
        cv.put(AD_PASSWORD, ad.getPassword());
        cv.put(AD_TOKEN, ad.getToken());

        db.insert(TABLE_ACTIVATION_DATA, null, cv);
    }

    /**
     * Clears every stored activation row.
     */
    public void deleteActivationData() {

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ACTIVATION_DATA, null, null);
    }

    /**
     * Changes only the token, on every row whose email equals ad's email; the password stays.
     * rowsUpdated is the number of rows changed, 0 when that email is not stored.
     */
    public void updateActivationData(ActivationData ad) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(AD_TOKEN, ad.getToken());

        int rowsUpdated = db.update(TABLE_ACTIVATION_DATA, cv, AD_EMAIL + "= ?", new String[] { ad.getEmail() });

        Log.d(LOG, "rowsUpdated: " + rowsUpdated);
    }

    /**
     * Never returns null: with an empty table, the returned object is a fresh ActivationData with
     * none of its setters called, so callers must check its fields.
     */
    public ActivationData fetchActivationData() {

        ActivationData ad = new ActivationData();

        SQLiteDatabase db = getReadableDatabase();

        String q = "SELECT * FROM " + TABLE_ACTIVATION_DATA;

        Log.d(LOG, q);

        Cursor c = db.rawQuery(q, null);

        if (c != null && c.moveToFirst()) {

            ad.setEmail(c.getString(c.getColumnIndex(AD_EMAIL)));
            ad.setPassword(c.getString(c.getColumnIndex(AD_PASSWORD)));
            ad.setToken(c.getString(c.getColumnIndex(AD_TOKEN)));
        }

        if (c != null)
            c.close();

        return ad;
    }

    /*
        Methods for TABLE_CATEGORY
    */

    public void insertOrUpdateCategory(Category category) {

        // Upsert keyed on categoryId. categoryId is not a unique column, so the row with the same
        // categoryId is updated first, and a row is inserted only when none was there.
        SQLiteDatabase db = getWritableDatabase();

        // The products column is left out, so an update keeps the stored products JSON and a new
        // insert leaves it null until updateCategoryProducts runs.
        ContentValues cvCategory = new ContentValues();
        cvCategory.put(CATEGORY_SITE_ID, category.getId());
        cvCategory.put(CATEGORY_SLUG, category.getSlug());
        cvCategory.put(CATEGORY_TITLE, category.getTitle());
        cvCategory.put(CATEGORY_IMAGE_NORMAL, category.getImageNormal());
        cvCategory.put(CATEGORY_IMAGE_THUMBNAIL, category.getImageThumbnail());

        // update returns the number of rows changed; for category 5 the first sync gets 0 and
        // inserts, and a later sync gets 1 and stops there. If duplicate rows with one categoryId
        // exist, all of them are updated.
        if (db.update(TABLE_CATEGORY, cvCategory, CATEGORY_SITE_ID + " = " + category.getId(), null) == 0) {
            db.insert(TABLE_CATEGORY, null, cvCategory);
        }
    }

    /**
     * Does not read the products column, so categories in this list carry no products JSON; use
     * fetchCategoriesById for that.
     */
    public ArrayList<Category> fetchCategories() {

        ArrayList<Category> categories = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_CATEGORY;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        // An empty table gives an empty list, not null.
        if (c.moveToFirst ()) {
            do {

                Category category = new Category ();
                category.setId(c.getInt(c.getColumnIndex(CATEGORY_SITE_ID)));
                category.setSlug(c.getString(c.getColumnIndex(CATEGORY_SLUG)));
                category.setTitle(c.getString(c.getColumnIndex(CATEGORY_TITLE)));
                category.setImageNormal(c.getString(c.getColumnIndex(CATEGORY_IMAGE_NORMAL)));
                category.setImageThumbnail(c.getString(c.getColumnIndex(CATEGORY_IMAGE_THUMBNAIL)));
                categories.add (category);

            } while (c.moveToNext ());
        }

        c.close();

        return categories;
    }

    /**
     * Returns a fresh Category with no fields set when no row matches; if several rows share the
     * id, each overwrites the last, so the final row's values are returned.
     */
    public Category fetchCategoriesById(int categoryId) {
        Category category = new Category();
        String q = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + CATEGORY_SITE_ID + " = " + categoryId;
        Log.d(LOG, q);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(q, null);
        if (c.moveToFirst ()) {
            do {
                category.setId(c.getInt(c.getColumnIndex(CATEGORY_SITE_ID)));
                category.setSlug(c.getString(c.getColumnIndex(CATEGORY_SLUG)));
                category.setTitle(c.getString(c.getColumnIndex(CATEGORY_TITLE)));
                category.setImageNormal(c.getString(c.getColumnIndex(CATEGORY_IMAGE_NORMAL)));
                category.setImageThumbnail(c.getString(c.getColumnIndex(CATEGORY_IMAGE_THUMBNAIL)));
                category.setProductsJson(c.getString(c.getColumnIndex(CATEGORY_PRODUCTS)));
            } while (c.moveToNext());
        }
        c.close();
        return category;
    }

    /**
     * Writes only the products column of rows with this categoryId; when no such row exists
     * nothing is written and nothing is inserted, so the category must be stored first through
     * insertOrUpdateCategory.
     */
    public void updateCategoryProducts(Category category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(CATEGORY_PRODUCTS, category.getProductsJson());
        db.update(TABLE_CATEGORY, newValues, CATEGORY_SITE_ID + " = " + category.getId(), null);
    }

    /**
     * Returns the number of rows deleted, widened from int to long.
     */
    public long deleteCategories() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_CATEGORY, null, null);
    }

    /*
        Methods for TABLE_PRODUCT
    */
    public void insertOrUpdateProducts(Product product) {
        // Upsert keyed on productId, as for categories, but every data column is written each
        // time, so a null from a getter overwrites the stored value with null.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvProduct = new ContentValues();
        cvProduct.put(PRODUCTS_SITE_ID, product.getId());
        cvProduct.put(PRODUCTS_TITLE, product.getTitle());
        cvProduct.put(PRODUCTS_LEAD, product.getLead());
        cvProduct.put(PRODUCTS_IMAGES, product.getImagesJson());
        cvProduct.put(PRODUCTS_LEAFLET, product.getLeaflet());
        cvProduct.put(PRODUCTS_LEAFLET_TOC, product.getLeafletTocJson());
        cvProduct.put(PRODUCTS_MONOGRAPH, product.getMonograph());
        cvProduct.put(PRODUCTS_MONOGRAPH_TOC, product.getMonographTocJson());
        cvProduct.put(PRODUCTS_CREATED_AT, product.getCreatedAt());
        cvProduct.put(PRODUCTS_FILES, product.getFilesJson());
        // For product 9 the first call updates 0 rows and inserts; later calls update the existing
        // row in place.
        if (db.update(TABLE_PRODUCT, cvProduct, PRODUCTS_SITE_ID + " = " + product.getId(), null) == 0) {
            db.insert(TABLE_PRODUCT, null, cvProduct);
        }
    }

    /**
     * Returns a fresh Product with nothing set when no row matches; with duplicate productIds the
     * last row read wins, because the loop keeps overwriting the same object.
     */
    public Product fetchProductById(int productId) {
        Product product = new Product ();
        String q = "SELECT * FROM " + TABLE_PRODUCT + " WHERE " + PRODUCTS_SITE_ID + " = " + productId;
        Log.d(LOG, q);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(q, null);
        if (c.moveToFirst ()) {
            do {
                product.setId(c.getInt(c.getColumnIndex(PRODUCTS_SITE_ID)));
                product.setLead(c.getString(c.getColumnIndex(PRODUCTS_LEAD)));
                product.setTitle(c.getString(c.getColumnIndex(PRODUCTS_TITLE)));
                product.setImagesJson(c.getString(c.getColumnIndex(PRODUCTS_IMAGES)));
                product.setLeaflet(c.getString(c.getColumnIndex(PRODUCTS_LEAFLET)));
                product.setLeafletTocJson(c.getString(c.getColumnIndex(PRODUCTS_LEAFLET_TOC)));
                product.setMonograph(c.getString(c.getColumnIndex(PRODUCTS_MONOGRAPH)));
                product.setMonographTocJson(c.getString(c.getColumnIndex(PRODUCTS_MONOGRAPH_TOC)));
                product.setCreatedAt(c.getString(c.getColumnIndex(PRODUCTS_CREATED_AT)));
                product.setFilesJson(c.getString(c.getColumnIndex(PRODUCTS_FILES)));

            } while (c.moveToNext());
        }
        c.close();
        return product;
    }

    /*
        Methods for TABLE_SUB_EVENT
    */

    public long insertSubEvent(SubEvent event) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cvEvent = new ContentValues();
        cvEvent.put(SUB_EVENT_SITE_ID, event.getId());
        cvEvent.put(EVENT_SITE_ID, event.getEventId());
        cvEvent.put(EVENT_NAME, event.getName());
        cvEvent.put(EVENT_SLUG, event.getSlug());
        cvEvent.put(EVENT_DESCRIPTION, event.getDescription());
        cvEvent.put(EVENT_LOCATION, event.getLocation());
        cvEvent.put(EVENT_CREATED_AT, event.getCreatedAt());
        cvEvent.put(EVENT_STARTS_AT, event.getStartsAt());
        cvEvent.put(EVENT_ENDS_AT, event.getEndsAt());
        cvEvent.put(EVENT_IMAGE_THUMBNAIL, event.getImageThumbnail());
        cvEvent.put(EVENT_IMAGE_NORMAL, event.getImageNormal());
        cvEvent.put(EVENT_IMAGE_ORIGINAL, event.getImageOriginal());
        cvEvent.put(EVENT_AVAILABLE_PLACES, event.getAvailablePlaces());

        // for insert Attendance for subEvent
        if (event.getAttendance() != null)
            insertAttendanceForSub(event);

        // The attendance row is written before the sub-event row, and it stays even if this insert
        // fails; the return value is the new row id, or -1 on failure as SQLiteDatabase.insert
        // reports it.
        return db.insert(TABLE_SUB_EVENT, null, cvEvent);
    }

    /**
     * Reads event.getAttendance without a null check, so callers must pass a sub-event that has
     * one; the stored subEventId is what fetchAttendanceForSubEvent later matches against the
     * sub-event's server id.
     */
    public long insertAttendanceForSub(SubEvent event) {

        SQLiteDatabase db = getWritableDatabase();

        Attendance att = event.getAttendance();

        ContentValues cvAtt = new ContentValues();
        cvAtt.put(ATT_SITE_ID, att.getId());
        cvAtt.put(ATT_CONFIRMATION_CODE, att.getConfirmationCode());
        cvAtt.put(ATT_UPDATED_AT, att.getUpdatedAt());
        cvAtt.put(ATT_CREATED_AT, att.getCreatedAt());
        cvAtt.put(ATT_SUB_EVENT_ID, att.getSubeventId());
        cvAtt.put(ATT_USER_ID, att.getUserId());

        return db.insert(TABLE_ATTENDANCE_SUB_EVENT, null, cvAtt);
    }

    /**
     * Same row layout as the attendance insert done inside insertEvent, written to the event
     * attendance table; the Event must carry a non-null attendance.
     */
    public long insertAttendance(Event event) {

        SQLiteDatabase db = getWritableDatabase();

        Attendance att = event.getAttendance();

        ContentValues cvAtt = new ContentValues();
        cvAtt.put(ATT_SITE_ID, att.getId());
        cvAtt.put(ATT_CONFIRMATION_CODE, att.getConfirmationCode());
        cvAtt.put(ATT_UPDATED_AT, att.getUpdatedAt());
        cvAtt.put(ATT_CREATED_AT, att.getCreatedAt());
        cvAtt.put(ATT_EVENT_ID, att.getEventId());
        cvAtt.put(ATT_USER_ID, att.getUserId());

        return db.insert(TABLE_ATTENDANCE, null, cvAtt);
    }

    /**
     * Removes sub-event rows only; their rows in attendanceSubEvent remain until deleteEvents
     * clears that table.
     */
    public long deleteSubEvents() {

        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_SUB_EVENT, null, null);
    }

    /**
     * Returns the sub-events whose parent eventId equals the given server id, or an empty list;
     * attendance is not filled in here, and fetchEvents attaches it afterwards.
     */
    public ArrayList<SubEvent> fetchSubEvents(int eventId) {

        ArrayList<SubEvent> events = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_SUB_EVENT
                + " WHERE " + EVENT_SITE_ID + " = " + eventId;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {
                SubEvent subEvent = new SubEvent();
                subEvent.setId(c.getInt(c.getColumnIndex(SUB_EVENT_SITE_ID)));
                subEvent.setEventId(c.getInt(c.getColumnIndex(EVENT_SITE_ID)));
                subEvent.setName(c.getString(c.getColumnIndex(EVENT_NAME)));
                subEvent.setSlug(c.getString(c.getColumnIndex(EVENT_SLUG)));
                subEvent.setDescription(c.getString(c.getColumnIndex(EVENT_DESCRIPTION)));
                subEvent.setLocation(c.getString(c.getColumnIndex(EVENT_LOCATION)));
                subEvent.setCreatedAt(c.getString(c.getColumnIndex(EVENT_CREATED_AT)));
                subEvent.setStartsAt(c.getString(c.getColumnIndex(EVENT_STARTS_AT)));
                subEvent.setEndsAt(c.getString(c.getColumnIndex(EVENT_ENDS_AT)));
                subEvent.setImageThumbnail(c.getString(c.getColumnIndex(EVENT_IMAGE_THUMBNAIL)));
                subEvent.setImageNormal(c.getString(c.getColumnIndex(EVENT_IMAGE_NORMAL)));
                subEvent.setImageOriginal(c.getString(c.getColumnIndex(EVENT_IMAGE_ORIGINAL)));
                subEvent.setAvailablePlaces(c.getInt(c.getColumnIndex(EVENT_AVAILABLE_PLACES)));

                events.add(subEvent);

            } while (c.moveToNext());
        }

        c.close();

        return events;
    }

    /*
        Methods for TABLE_EVENT
    */

    public long insertEvent(Event event) {

        // Writes one Event with its children: the attendance row, then its speakers, then its
        // sub-events with their attendances, and the event row last; the result is the event row's
        // id, or -1 on failure.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cvEvent = new ContentValues();
        cvEvent.put(EVENT_SITE_ID, event.getId());
        cvEvent.put(EVENT_NAME, event.getName());
        cvEvent.put(EVENT_LEAD, event.getLead());
        cvEvent.put(EVENT_DESCRIPTION, event.getDescription());
        cvEvent.put(EVENT_LOCATION, event.getLocation());
        cvEvent.put(EVENT_STARTS_AT, event.getStartsAt());
        cvEvent.put(EVENT_ENDS_AT, event.getEndsAt());
        cvEvent.put(EVENT_IMAGE_THUMBNAIL, event.getImageThumbnail());
        cvEvent.put(EVENT_IMAGE_NORMAL, event.getImageNormal());
        // The agenda image goes into the imageOriginal column, and fetchEvents maps it back
        // through setImageAgenda.
        cvEvent.put(EVENT_IMAGE_ORIGINAL, event.getImageAgenda());
        cvEvent.put(EVENT_LATITUDE, event.getLatitude());
        cvEvent.put(EVENT_LONGITUDE, event.getLongitude());
        cvEvent.put(EVENT_SUBEVENTS_TITLE, event.getSubeventsTitle());

        // Booleans are stored as integers: invited true becomes 1, false becomes 0.
        int invited = event.isInvited() ? 1 : 0;
        cvEvent.put(EVENT_INVITED, invited);
        cvEvent.put(EVENT_REQUIRES_CONFIRMATION, event.getRequiresConfirmation());

        // For an event with server id 12 whose attendance has id 40 and eventId 12, the event row
        // gets attendanceId 40 and an attendance row with eventId 12 is added; fetchEvents sees
        // 40, which is not 0, and finds the row by eventId 12, so the attendance's eventId must
        // match the event's id to be found. An attendance whose id is 0 is stored but read back as
        // absent.
        if (event.getAttendance() != null) {
            Attendance att = event.getAttendance();
            cvEvent.put(EVENT_ATT_ID, att.getId());
            // for insert Attendance for this event
            ContentValues cvAtt = new ContentValues();
            cvAtt.put(ATT_SITE_ID, att.getId());
            cvAtt.put(ATT_CONFIRMATION_CODE, att.getConfirmationCode());
            cvAtt.put(ATT_UPDATED_AT, att.getUpdatedAt());
            cvAtt.put(ATT_CREATED_AT, att.getCreatedAt());
            cvAtt.put(ATT_EVENT_ID, att.getEventId());
            cvAtt.put(ATT_USER_ID, att.getUserId());
            db.insert(TABLE_ATTENDANCE, null, cvAtt);
        }
        else
            cvEvent.put(EVENT_ATT_ID, 0);

        // insert speakers
        if (event.getSpeakers() != null && !event.getSpeakers().isEmpty()) {

            ArrayList<Speaker> speakers = event.getSpeakers();
            for (int i =0; i < speakers.size(); i++) {

                Speaker speaker = speakers.get(i);
                // Changes the caller's Speaker objects in place so that each points at this
                // event's server id before it is stored.
                speaker.setEventId(event.getId());
                insertSpeaker(speaker);
            }
        }

        // set sub events
        if (event.getSubEvents().size()>0) {
            // The size check above calls getSubEvents without a null check, so an Event needs at
            // least an empty list; each sub-event keeps its own eventId as given and, unlike
            // speakers, it is not overwritten.
            for (SubEvent subEvent : event.getSubEvents()) {
                insertSubEvent(subEvent);
            }
        }

        // The event row goes in after its children, so a failure here leaves attendance, speaker
        // and sub-event rows without a parent row.
        return db.insert(TABLE_EVENT, null, cvEvent);
    }

    /**
     * Clears all five event-related tables, children first; only the number of event rows deleted
     * is returned.
     */
    public long deleteEvents() {

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ATTENDANCE, null, null);
        db.delete(TABLE_ATTENDANCE_SUB_EVENT, null, null);
        db.delete(TABLE_SPEAKER, null, null);
        db.delete(TABLE_SUB_EVENT, null, null);

        return db.delete(TABLE_EVENT, null, null);
    }

    /**
     * Rebuilds each stored event with its attendance, speakers and sub-events, issuing nested
     * queries while the outer cursor is open; with 3 events that each have an attendance and 2
     * sub-events, that is 1 + 3 × (1 + 1 + 1 + 2) = 16 queries.
     */
    public ArrayList<Event> fetchEvents() {

        ArrayList<Event> events = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_EVENT;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {
                Event event = new Event();
                event.setId(c.getInt(c.getColumnIndex(EVENT_SITE_ID)));
                event.setName(c.getString(c.getColumnIndex(EVENT_NAME)));
                event.setLead(c.getString(c.getColumnIndex(EVENT_LEAD)));
                event.setDescription(c.getString(c.getColumnIndex(EVENT_DESCRIPTION)));
                event.setLocation(c.getString(c.getColumnIndex(EVENT_LOCATION)));
                event.setStartsAt(c.getString(c.getColumnIndex(EVENT_STARTS_AT)));
                event.setEndsAt(c.getString(c.getColumnIndex(EVENT_ENDS_AT)));
                event.setImageThumbnail(c.getString(c.getColumnIndex(EVENT_IMAGE_THUMBNAIL)));
                event.setImageNormal(c.getString(c.getColumnIndex(EVENT_IMAGE_NORMAL)));
                event.setImageAgenda(c.getString(c.getColumnIndex(EVENT_IMAGE_ORIGINAL)));
                event.setLatitude(c.getDouble(c.getColumnIndex(EVENT_LATITUDE)));
                event.setLongitude(c.getDouble(c.getColumnIndex(EVENT_LONGITUDE)));
                event.setSubeventsTitle(c.getString(c.getColumnIndex(EVENT_SUBEVENTS_TITLE)));

                // Any stored value other than 1, such as 0, reads as not invited.
                boolean isInvited = c.getInt(c.getColumnIndex(EVENT_INVITED)) == 1;
                event.setInvited(isInvited);
                event.setRequiresConfirmation(c.getInt(c.getColumnIndex(EVENT_REQUIRES_CONFIRMATION)));

                int attendanceId = c.getInt(c.getColumnIndex(EVENT_ATT_ID));

                Attendance attendance = null;

                // The stored attendanceId only decides whether to look; the lookup itself goes by
                // the event's server id against the attendance's eventId column.
                if (attendanceId != 0)
                    attendance = fetchAttendance(event.getId());

                event.setAttendance(attendance);

                // get all speakers for event
                ArrayList<Speaker> speakers = fetchEventSpeakers(event.getId());
                event.setSpeakers(speakers);

                // add all sub events for this event
                List<SubEvent> subEventList = fetchSubEvents(event.getId());
                // add attendance for this sub event
                for (int i =0; i < subEventList.size(); i++) {

                    // Null when the sub-event has no stored attendance.
                    Attendance subEventAttendance = fetchAttendanceForSubEvent(subEventList.get(i).getId());
                    subEventList.get(i).setAttendance(subEventAttendance);
                }
                event.setSubEvents(subEventList);

                events.add(event);

            } while (c.moveToNext());
        }

        c.close();

        return events;
    }

    /**
     * Never returns null: with no matching row, the result is a fresh Attendance with no setters
     * called; with several matches, only the first row is used.
     */
    public Attendance fetchAttendance(int eventId) {

        Attendance attendance = new Attendance();

        SQLiteDatabase db = getReadableDatabase();

        String q = "SELECT * FROM " + TABLE_ATTENDANCE + " WHERE "
                + ATT_EVENT_ID + " = " + eventId;

        Log.d(LOG, q);

        Cursor c = db.rawQuery(q, null);

        if (c != null && c.moveToFirst()) {

            attendance.setId(c.getInt(c.getColumnIndex(ATT_SITE_ID)));
            attendance.setConfirmationCode(c.getString(c.getColumnIndex(ATT_CONFIRMATION_CODE)));
            attendance.setCreatedAt(c.getString(c.getColumnIndex(ATT_CREATED_AT)));
            attendance.setUpdatedAt(c.getString(c.getColumnIndex(ATT_UPDATED_AT)));
            attendance.setEventId(c.getInt(c.getColumnIndex(ATT_EVENT_ID)));
            attendance.setUserId(c.getInt(c.getColumnIndex(ATT_USER_ID)));
        }

        if (c != null)
            c.close();

        return attendance;
    }

    /**
     * Unlike fetchAttendance, this returns null when nothing matches; with several matches, only
     * the first row is used.
     */
    public Attendance fetchAttendanceForSubEvent(int subEventId) {

        Attendance attendance = null;

        SQLiteDatabase db = getReadableDatabase();

        String q = "SELECT * FROM " + TABLE_ATTENDANCE_SUB_EVENT + " WHERE "
                + ATT_SUB_EVENT_ID + " = " + subEventId;

        Log.d(LOG, q);

        Cursor c = db.rawQuery(q, null);

        if (c != null && c.moveToFirst()) {

            attendance = new Attendance();
            attendance.setId(c.getInt(c.getColumnIndex(ATT_SITE_ID)));
            attendance.setConfirmationCode(c.getString(c.getColumnIndex(ATT_CONFIRMATION_CODE)));
            attendance.setCreatedAt(c.getString(c.getColumnIndex(ATT_CREATED_AT)));
            attendance.setUpdatedAt(c.getString(c.getColumnIndex(ATT_UPDATED_AT)));
            attendance.setSubeventId(c.getInt(c.getColumnIndex(ATT_SUB_EVENT_ID)));
            attendance.setUserId(c.getInt(c.getColumnIndex(ATT_USER_ID)));

            // The cursor is closed in both branches before returning.
            if (c != null)
                c.close();
        } else {
            if (c != null)
                c.close();
        }

        return attendance;
    }

    /**
     * Covers only event attendances; sub-event attendances in attendanceSubEvent are not included.
     */
    public ArrayList<Attendance> fetchAllAttendances() {

        ArrayList<Attendance> attendances = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_ATTENDANCE;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {

                Attendance attendance = new Attendance();

                attendance.setId(c.getInt(c.getColumnIndex(ATT_SITE_ID)));
                attendance.setConfirmationCode(c.getString(c.getColumnIndex(ATT_CONFIRMATION_CODE)));
                attendance.setCreatedAt(c.getString(c.getColumnIndex(ATT_CREATED_AT)));
                attendance.setUpdatedAt(c.getString(c.getColumnIndex(ATT_UPDATED_AT)));
                attendance.setEventId(c.getInt(c.getColumnIndex(ATT_EVENT_ID)));
                attendance.setUserId(c.getInt(c.getColumnIndex(ATT_USER_ID)));

                attendances.add(attendance);

            } while (c.moveToNext());
        }

        c.close();

        return attendances;
    }

    /*
        Methods for TABLE_SPEAKER
    */

    private void insertSpeaker(Speaker speaker) {

        // Private and called only from insertEvent, which sets the speaker's event id just before;
        // a plain insert, so the same speaker stored for two events appears twice.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(SPEAKER_ID, speaker.getId());
        cv.put(SPEAKER_EVENT_ID, speaker.getEventId());
        cv.put(SPEAKER_FULL_NAME, speaker.getFullName());
        cv.put(SPEAKER_SLUG, speaker.getSlug());
        cv.put(SPEAKER_POSITION, speaker.getPosition());
        cv.put(SPEAKER_COUNTRY, speaker.getCountry());
        cv.put(SPEAKER_CITY, speaker.getCity());
        cv.put(SPEAKER_DESCRIPTION, speaker.getDescription());
        cv.put(SPEAKER_CREATED_AT, speaker.getCreatedAt());
        cv.put(SPEAKER_IMAGE_NORMAL, speaker.getImageNormal());
        cv.put(SPEAKER_IMAGE_THUMBNAIL, speaker.getImageThumbnail());

        db.insert(TABLE_SPEAKER, null, cv);
    }

    /**
     * Returns the speakers stored for one event's server id, or an empty list.
     */
    public ArrayList<Speaker> fetchEventSpeakers(int eventId) {

        ArrayList<Speaker> speakers = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_SPEAKER
                + " WHERE " + SPEAKER_EVENT_ID + " = " + eventId;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {
                Speaker speaker = new Speaker();

                speaker.setId(c.getInt(c.getColumnIndex(SPEAKER_ID)));
                speaker.setEventId(c.getInt(c.getColumnIndex(SPEAKER_EVENT_ID)));
                speaker.setFullName(c.getString(c.getColumnIndex(SPEAKER_FULL_NAME)));
                speaker.setSlug(c.getString(c.getColumnIndex(SPEAKER_SLUG)));
                speaker.setPosition(c.getString(c.getColumnIndex(SPEAKER_POSITION)));
                speaker.setCountry(c.getString(c.getColumnIndex(SPEAKER_COUNTRY)));
                speaker.setCity(c.getString(c.getColumnIndex(SPEAKER_CITY)));
                speaker.setDescription(c.getString(c.getColumnIndex(SPEAKER_DESCRIPTION)));
                speaker.setCreatedAt(c.getString(c.getColumnIndex(SPEAKER_CREATED_AT)));
                speaker.setImageNormal(c.getString(c.getColumnIndex(SPEAKER_IMAGE_NORMAL)));
                speaker.setImageThumbnail(c.getString(c.getColumnIndex(SPEAKER_IMAGE_THUMBNAIL)));

                speakers.add(speaker);

            } while (c.moveToNext());
        }

        c.close();

        return speakers;
    }

    /*
        Methods for TABLE_NEWS
    */
    public void insertNewsArticle(NewsArticle article) {

        // Plain insert with no check on newsId, so storing the same article twice gives two rows
        // unless deleteNews runs first.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(NEWS_ID, article.getId());
        cv.put(NEWS_TITLE, article.getTitle());
        cv.put(NEWS_SLUG, article.getSlug());
        cv.put(NEWS_LEAD, article.getLead());
        cv.put(NEWS_CONTENT, article.getContent());
        cv.put(NEWS_CREATED_AT, article.getCreatedAt());
        cv.put(NEWS_IMAGE_NORMAL, article.getImageNormal());
        cv.put(NEWS_IMAGE_THUMBNAIL, article.getImageThumbnail());

        db.insert(TABLE_NEWS, null, cv);
    }

    /**
     * Returns how many news rows were removed.
     */
    public long deleteNews() {

        SQLiteDatabase db = getWritableDatabase();

        return db.delete(TABLE_NEWS, null, null);
    }

    /**
     * No ORDER BY, so the list comes back in whatever order SQLite returns the rows.
     */
    public ArrayList<NewsArticle> fetchAllNews() {

        ArrayList<NewsArticle> newsArticles = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_NEWS;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {
                NewsArticle newsArticle = new NewsArticle();

                newsArticle.setId(c.getInt(c.getColumnIndex(NEWS_ID)));
                newsArticle.setTitle(c.getString(c.getColumnIndex(NEWS_TITLE)));
                newsArticle.setSlug(c.getString(c.getColumnIndex(NEWS_SLUG)));
                newsArticle.setLead(c.getString(c.getColumnIndex(NEWS_LEAD)));
                newsArticle.setContent(c.getString(c.getColumnIndex(NEWS_CONTENT)));
                newsArticle.setCreatedAt(c.getString(c.getColumnIndex(NEWS_CREATED_AT)));
                newsArticle.setImageNormal(c.getString(c.getColumnIndex(NEWS_IMAGE_NORMAL)));
                newsArticle.setImageThumbnail(c.getString(c.getColumnIndex(NEWS_IMAGE_THUMBNAIL)));

                newsArticles.add(newsArticle);

            } while (c.moveToNext());
        }

        c.close();

        return newsArticles;
    }

    /*
        Methods for TABLE_CONGRESSES
    */
    public void insertCongress(Congress congress) {

        // Plain insert with no check on congressId; call deleteCongresses first to replace the
        // stored list.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(CONGRESS_ID, congress.getId());
        cv.put(CONGRESS_TITLE, congress.getTitle());
        cv.put(CONGRESS_SLUG, congress.getSlug());
        cv.put(CONGRESS_LEAD, congress.getLead());
        cv.put(CONGRESS_DESCRIPTION, congress.getDescription());
        cv.put(CONGRESS_LINK, congress.getLink());
        cv.put(CONGRESS_CREATED_AT, congress.getCreatedAt());
        cv.put(CONGRESS_IMAGE_NORMAL, congress.getImageNormal());
        cv.put(CONGRESS_IMAGE_THUMBNAIL, congress.getImageThumbnail());

        db.insert(TABLE_CONGRESSES, null, cv);
    }

    /**
     * Returns how many congress rows were removed.
     */
    public long deleteCongresses() {

        SQLiteDatabase db = getWritableDatabase();

        return db.delete(TABLE_CONGRESSES, null, null);
    }

    /**
     * Reads every stored congress with no ordering, returning an empty list when none are stored.
     */
    public ArrayList<Congress> fetchAllCongresses() {

        ArrayList<Congress> congresses = new ArrayList<>();

        String q = "SELECT * FROM " + TABLE_CONGRESSES;

        Log.d(LOG, q);

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(q, null);

        if (c.moveToFirst()) {
            do {
                Congress congress = new Congress();

                congress.setId(c.getInt(c.getColumnIndex(CONGRESS_ID)));
                congress.setTitle(c.getString(c.getColumnIndex(CONGRESS_TITLE)));
                congress.setSlug(c.getString(c.getColumnIndex(CONGRESS_SLUG)));
                congress.setLead(c.getString(c.getColumnIndex(CONGRESS_LEAD)));
                congress.setDescription(c.getString(c.getColumnIndex(CONGRESS_DESCRIPTION)));
                congress.setLink(c.getString(c.getColumnIndex(CONGRESS_LINK)));
                congress.setCreatedAt(c.getString(c.getColumnIndex(CONGRESS_CREATED_AT)));
                congress.setImageNormal(c.getString(c.getColumnIndex(CONGRESS_IMAGE_NORMAL)));
                congress.setImageThumbnail(c.getString(c.getColumnIndex(CONGRESS_IMAGE_THUMBNAIL)));

                congresses.add(congress);

            } while (c.moveToNext());
        }

        c.close();

        return congresses;
    }
}
