// Stand-in for the Android-Image-Cropper library (not served here): crops the image's centre to the asked aspect
// ratio, saves it in the cache dir and returns its file uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Bitmap cropped = crop(decode(in.getParcelableExtra(CropImage.EXTRA_SOURCE)), in.getBooleanExtra(CropImage.EXTRA_FIXED, false),
                    in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            Bitmap b = BitmapFactory.decodeStream(is);
            if (b == null) throw new IOException("Cannot decode image " + uri);
            return b;
        }
    }

    /** Largest centred rectangle of the ratio (the whole image when the ratio is free). */
    static Bitmap crop(Bitmap src, boolean fixed, int aspectX, int aspectY) {
        int w = src.getWidth(), h = src.getHeight(), cw = w, ch = h;
        if (fixed) {
            if ((long) w * aspectY > (long) h * aspectX) cw = Math.max(1, (int) ((long) h * aspectX / aspectY));
            else ch = Math.max(1, (int) ((long) w * aspectY / aspectX));
        }
        return Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }
}
