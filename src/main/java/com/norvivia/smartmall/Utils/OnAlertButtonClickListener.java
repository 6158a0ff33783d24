package com.norvivia.smartmall.Utils;

/**
 * Positive (onSelect) and negative (onCancel) buttons of an alert.
 */
public interface OnAlertButtonClickListener {
    void onSelect();

    void onCancel();
}
