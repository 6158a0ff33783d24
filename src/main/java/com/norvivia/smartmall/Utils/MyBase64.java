package com.norvivia.smartmall.Utils;

import java.util.Base64;

/**
 * Standard Base64 on a single line (no line breaks).
 */
public class MyBase64 {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
