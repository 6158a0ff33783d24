// Stand-in for the MaterialBarcodeScanner library (camera device, not served here): a screen where the code is typed.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.vision.barcode.Barcode;

/** Closes after the first code unless the scan is continuous; the app may also close it with cancelAllEventsAndClose. */
public class MaterialBarcodeScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MaterialBarcodeScanner scanner = MaterialBarcodeScanner.current;
        scanner.activity = this;
        EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setInputType(InputType.TYPE_CLASS_TEXT);
        code.setHint(scanner.builder.text);
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText("Scan");
        scan.setOnClickListener(v -> {
            String value = code.getText().toString().trim();
            if (value.isEmpty()) return;
            Barcode barcode = new Barcode();
            barcode.rawValue = value;
            code.setText("");
            scanner.builder.resultListener.onResult(barcode);
            if (!scanner.builder.continuous) finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }

    public void cancelAllEventsAndClose() {
        finish();
    }
}
