package com.norvivia.smartmall.Utils;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Delivers a picked image: its file, a compressed bitmap and that bitmap as Base64 JPEG text.
 */
public interface OnImageSelectListener {
    void onImageSelected(File image, Bitmap bitmap, String base64Encoded);
}
