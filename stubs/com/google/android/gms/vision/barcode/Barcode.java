// Stand-in for Google Play services vision (not served here): a scanned code, as the barcode scanner stand-in hands it on.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
}
