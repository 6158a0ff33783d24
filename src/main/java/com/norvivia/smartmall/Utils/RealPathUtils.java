package com.norvivia.smartmall.Utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Reads the display name and size of a content uri from its provider. Throws when the provider
 * has no row for it.
 */
public class RealPathUtils {

    public static String queryName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    public static long querySize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
