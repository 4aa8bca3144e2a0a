/*
 * Encodes text as a QR code with ZXing, forcing UTF-8 so that non-ASCII text survives. It then
 * paints each module of the resulting bit matrix into an ARGB bitmap in the foreground or
 * background colour.
 */
package com.torbevan.torbevan.helper;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code into a Bitmap with ZXing.
 */
public class GenerateQR {

    /**
     * Margin value that leaves the quiet zone to ZXing's default.
     */
    public static final int MARGIN_AUTOMATIC = -1;

    public static Bitmap generateBitmap(String contents, int width, int height, int margin, int color,
                                        int backgroundColor) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin is passed to ZXing only when the caller chose one; MARGIN_AUTOMATIC leaves the
        // hint out.
        if (margin != MARGIN_AUTOMATIC) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);

        // The bitmap takes its size from the matrix, not from the requested width and height; a
        // 300x300 matrix fills 90,000 pixels.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Fills row by row, so pixel (x, y) lands at y*w + x, which matches setPixels with
                // stride w.
                pixels[offset + x] = matrix.get(x, y) ? color : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
