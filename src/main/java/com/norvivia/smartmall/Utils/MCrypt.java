package com.norvivia.smartmall.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's saved records: AES/CBC with a fixed key and IV, stored as one line of Base64
 * text. decryptToStringAndBase64Decode(new String(encrypt(s))) gives s back.
 */
public class MCrypt {
    private static final byte[] KEY = "nv5m4rtm4llK3y16".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "sm4rtm4ll1V00016".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    /** UTF-8 text in, Base64 text of the cipher bytes out (as ASCII bytes). */
    public byte[] encrypt(String text) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return new MyBase64().encode(encrypted).getBytes(StandardCharsets.US_ASCII);
    }

    /** Reverses encrypt: Base64 text in, the original UTF-8 text out. */
    public String decryptToStringAndBase64Decode(String base64Text) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(new MyBase64().decode(base64Text));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
