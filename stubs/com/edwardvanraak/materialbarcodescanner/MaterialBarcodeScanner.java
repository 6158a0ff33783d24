// Stand-in for the MaterialBarcodeScanner library (camera device, not served here): opens a screen where the code is typed.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.vision.barcode.Barcode;

public class MaterialBarcodeScanner {

    public interface OnResultListener {
        void onResult(Barcode barcode);
    }

    /** The scanner whose screen is open; the screen reads it (same process). */
    static MaterialBarcodeScanner current;

    final MaterialBarcodeScannerBuilder builder;
    MaterialBarcodeScannerActivity activity;

    MaterialBarcodeScanner(MaterialBarcodeScannerBuilder builder) {
        this.builder = builder;
    }

    public Activity getMaterialBarCodeScannerActivity() {
        return activity;
    }

    public void startScan(Activity from) {
        current = this;
        from.startActivity(new Intent(from, MaterialBarcodeScannerActivity.class));
    }
}
