package com.norvivia.smartmall.Utils;

/**
 * Action of a side-menu row.
 */
public interface OnSideClickListener {
    void onClick();
}
