package com.norvivia.smartmall.Utils;

/**
 * Positive, negative and neutral buttons of an alert.
 */
public interface OnTrippleButtonClickListener {
    void onSelect();

    void onCancel();

    void onNeutral();
}
