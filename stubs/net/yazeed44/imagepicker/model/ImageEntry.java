// Stand-in for the yazeed44 MultiImagePicker library (not served here): a picked image's file path.
package net.yazeed44.imagepicker.model;

public class ImageEntry {
    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
