// Stand-in for the MaterialBarcodeScanner library (camera device, not served here): builds the typed-code scanner.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;

public class MaterialBarcodeScannerBuilder {
    String text;
    boolean continuous;
    MaterialBarcodeScanner.OnResultListener resultListener;

    public MaterialBarcodeScannerBuilder withText(String text) {
        this.text = text;
        return this;
    }

    public MaterialBarcodeScannerBuilder withResultListener(MaterialBarcodeScanner.OnResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    // The rest sets up the camera (and the activity, which startScan is given again): nothing to keep here.
    public MaterialBarcodeScannerBuilder withActivity(Activity activity) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withEnableAutoFocus(boolean enabled) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withBleepEnabled(boolean enabled) {
        return this;
    }

    /** Continuous: the screen stays open after each code until the app closes it. */
    public MaterialBarcodeScannerBuilder setContinousScan(boolean continuous) {
        this.continuous = continuous;
        return this;
    }

    public MaterialBarcodeScannerBuilder withBackfacingCamera() {
        return this;
    }

    public MaterialBarcodeScannerBuilder withCenterTracker() {
        return this;
    }

    public MaterialBarcodeScannerBuilder withFlashLightEnabledByDefault() {
        return this;
    }

    public MaterialBarcodeScanner build() {
        return new MaterialBarcodeScanner(this);
    }
}
