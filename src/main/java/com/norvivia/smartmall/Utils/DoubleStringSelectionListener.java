package com.norvivia.smartmall.Utils;

/**
 * Gets the texts entered in a text-provider dialog's fields, in order (the third field is hidden in
 * two-field dialogs but its text is still passed); onCancel fires on the dialog's negative button.
 */
public interface DoubleStringSelectionListener {
void onSelection(String firstEntry,String secondEntry, String thirdEntry);
void onCancel();



}
