package com.norvivia.smartmall.Utils;

import android.util.Base64;

/**
 * Standard Base64 on a single line (no line breaks).
 */
public class MyBase64 {

    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
