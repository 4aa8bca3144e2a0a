/*
 * Static helpers that the screens call directly, with no shared state except the fixed photo file
 * name. Toolbar colour, progress dialogs, keyboard and error alerts act on the views and contexts
 * passed in. Email checking, HMAC signing, image scaling, saving and Base64 encoding turn their
 * inputs into results without touching the UI.
 */
package com.torbevan.torbevan.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torbevan.torbevan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens: toolbar colour, progress dialog, validation, error
 * messages, request signing and photo handling.
 */
public class HelperConfig {

    /**
     * Every savePhoto call writes to this one name, so each save replaces the previous photo.
     */
    private static final String PHOTO_FILE_NAME = "photo_search.jpg";

    public static void changeToolbarColor(Context context, Toolbar toolbar, int colorRes) {
        // The colour resource is resolved to an ARGB value first, because setBackgroundColor takes
        // a colour, not a resource id.
        toolbar.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /**
     * Shows the given dialog, or a new "loading" one when it is null, and returns the dialog shown.
     */
    public static ProgressDialog showProgressDialog(Context context, ProgressDialog pd) {
        // A dialog is built only when null is passed; an existing one is reused, and the isShowing
        // check stops a second show call. Callers keep the returned dialog to pass back next time
        // and to give to hideProgressDialog.
        if (pd == null) {
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.pd_loading));
            pd.setIndeterminate(false);
            pd.setCancelable(false);
        }
        if (!pd.isShowing()) {
            pd.show();
        }
        return pd;
    }

    public static void hideProgressDialog(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty input fails before the pattern runs; otherwise the whole text must match
        // Android's email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the view, so the view must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * HMAC-MD5 of data keyed by key, as lowercase hex. Returns null if the MAC cannot be made.
     */
    public static String sStringToHMACMD5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns the signed byte into 0-255 so that negative bytes print as two
                // hex digits, for example -1 becomes ff. A 16-byte MD5 MAC yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showNetworkErrorAlert(Context context) {
        showErrorAlert(context, R.string.no_internet);
    }

    public static void showServerErrorAlert(Context context) {
        showErrorAlert(context, R.string.no_conn);
    }

    /**
     * A dialog needs an Activity window; any other context (e.g. the application) gets a Toast.
     */
    private static void showErrorAlert(Context context, int messageRes) {
        if (context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The newest image in the MediaStore, or null when there is none.
     */
    public static Uri getLastPhoto(Activity activity) {
        Uri uri = null;
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
        return uri;
    }

    /**
     * Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio keeps both sides inside the box: 4000x3000 into 1024x1024 gives
        // min(0.256, 0.341)=0.256, so 1024x768. A smaller image is scaled up the same way, and
        // Math.max keeps each side at least 1 pixel.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Writes the bitmap as a JPEG into the external pictures folder. Returns null on failure.
     */
    public static File savePhoto(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder must already exist or be created by mkdirs; otherwise null comes back before
        // anything is written.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, PHOTO_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Written as JPEG at quality 90; the finally block closes the stream on both success
            // and failure.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the image file and returns it as Base64 of its JPEG bytes (no line breaks).
     */
    public static String createBitmapBase64(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The file is decoded and compressed again at quality 90, so the result is a new JPEG, not
        // the file's original bytes. NO_WRAP keeps the Base64 text on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static int getPixelsFromDp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 11dp at density 1.33 is 14.63,
        // which becomes 15 rather than 14.
        return (int) (dp * density + 0.5f);
    }
}
