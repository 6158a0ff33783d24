package com.norvivia.smartmall.Utils;

/**
 * One entry of a bottom-sheet menu: a title and its tap action. No entry has an icon.
 */
public class DynamicMenuButton {

    public interface OnClickListener {
        void onItemClicked();
    }

    private final String title;
    private final OnClickListener onClickListener;

    public DynamicMenuButton(String title, OnClickListener onClickListener) {
        this.title = title;
        this.onClickListener = onClickListener;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return 0;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
