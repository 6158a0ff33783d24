package com.norvivia.smartmall.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Loads an image file scaled down to fit a box (aspect ratio kept) and gives it as a bitmap or as
 * JPEG bytes / Base64 text.
 */
public class ImageLoadingUtils {
    private static final int MAX_SIZE = 816; // box for picked images
    private static final int JPEG_QUALITY = 80;

    public static Bitmap getCompressedImageBitmap(String path) {
        return decodeScaled(path, MAX_SIZE, MAX_SIZE);
    }

    public static String getCompressedBase64ImageString(String path) {
        return new MyBase64().encode(compressImage(path, MAX_SIZE, MAX_SIZE));
    }

    /** JPEG bytes of the image at path, fitted into maxWidth x maxHeight. */
    public static byte[] compressImage(String path, int maxWidth, int maxHeight) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decodeScaled(path, maxWidth, maxHeight).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decode at the largest power-of-two reduction that still covers the box.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        float scale = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
