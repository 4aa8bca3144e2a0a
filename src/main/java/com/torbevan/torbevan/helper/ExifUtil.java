/*
 * Reads the EXIF orientation tag of the file the bitmap came from and redraws the bitmap through a
 * matching Matrix so that it displays upright. If the file can't be read, or the orientation is
 * normal or unknown, the same bitmap object comes back untouched.
 */
package com.torbevan.torbevan.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a decoded bitmap upright using the EXIF orientation of its source file.
 */
public class ExifUtil {

    public static Bitmap rotateBitmap(String filePath, Bitmap bitmap) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag defaults to ORIENTATION_NORMAL, which reaches the default branch and
            // returns the input.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                // A 180-degree turn followed by a horizontal mirror gives a vertical flip. The
                // transpose and transverse cases combine a quarter turn with the same mirror.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // Builds a new filtered bitmap. In the 90 and 270 cases width and height swap, so
        // 4000x3000 becomes 3000x4000. The source bitmap is left for the caller to release.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
