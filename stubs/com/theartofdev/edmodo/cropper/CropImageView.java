// Stand-in for the Android-Image-Cropper library (not served here): the crop option types the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {RECTANGLE}

    public enum Guidelines {ON}

    private CropImageView() {
    }
}
