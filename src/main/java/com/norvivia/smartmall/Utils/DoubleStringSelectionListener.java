package com.norvivia.smartmall.Utils;

/**
 * Delivers a chosen value with its id and an extra string; onCancel fires when nothing is chosen.
 */
public interface DoubleStringSelectionListener {
void onSelection(String requiredcollapse,String selected, String id);
void onCancel();



}
