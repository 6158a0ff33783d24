package com.norvivia.smartmall.Utils;

/**
 * One entry of a bottom-sheet menu: a title, an optional icon (0 for none) and its tap action.
 */
public class DynamicMenuButton {

    public interface OnClickListener {
        void onItemClicked();
    }

    private final String title;
    private final int image = 0; // no caller sets an icon
    private final OnClickListener onClickListener;

    public DynamicMenuButton(String title, OnClickListener onClickListener) {
        this.title = title;
        this.onClickListener = onClickListener;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
