// Stand-in for the Android-Image-Cropper library (not served here): the crop option types the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {RECTANGLE, OVAL}

    public enum Guidelines {ON, OFF}

    private CropImageView() {
    }
}
