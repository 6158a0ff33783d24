package com.norvivia.smartmall.Utils;

/**
 * Delivers the text entered in a dialog; onCancel when the dialog is dismissed.
 */
public interface StringSelectionListener {
    void onSelection(String selected);

    void onCancel();
}
