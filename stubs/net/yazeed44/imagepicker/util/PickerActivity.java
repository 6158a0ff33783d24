// Stand-in for the yazeed44 MultiImagePicker library (not served here): opens the system image picker, copies the
// picked images into the cache dir and hands their paths to the listener.
package net.yazeed44.imagepicker.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PickerActivity extends Activity {
    static final String EXTRA_MULTIPLE = "net.yazeed44.imagepicker.multiple";
    private static final int REQUEST_PICK = 1;
    static Picker.PickListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTIPLE, false));
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageEntry> images = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) addImage(images, clip.getItemAt(i).getUri(), i);
            } else if (data.getData() != null) {
                addImage(images, data.getData(), 0);
            }
        }
        Picker.PickListener l = listener;
        listener = null;
        finish();
        if (images.isEmpty()) l.onCancel();
        else l.onPickedSuccessfully(images);
    }

    /** A file uri is used as it is; any other content is copied to a cache file. Unreadable items are skipped. */
    private void addImage(ArrayList<ImageEntry> images, Uri uri, int index) {
        if ("file".equals(uri.getScheme())) {
            images.add(new ImageEntry(uri.getPath()));
            return;
        }
        File out = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            out = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            }
            images.add(new ImageEntry(out.getAbsolutePath()));
        } catch (Exception e) {
            if (out != null) out.delete();
        }
    }
}
