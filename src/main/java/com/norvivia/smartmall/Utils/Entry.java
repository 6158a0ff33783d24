/*
 * Holds the text, subtitle, image resource id and an optional side-click callback for one list
 * entry. Each constructor sets a subset of these and leaves the rest at their field defaults:
 * empty strings, image 0 and no listener. onSideClick forwards to the callback when one is set.
 */
package com.norvivia.smartmall.Utils;

public class Entry {

    String text = "";
    String subtitle = "";
    /**
     * 0 means no image was given; the constructor that takes text, subtitle and a listener leaves
     * it at 0.
     */
    int image = 0;
    private OnSideClickListener onSideClickListener ;

    public Entry(String text, int image) {
        this.text = text;
        this.image = image;
    }

    public Entry(String text, String subtitle, int image) {
        this.text = text;
        this.image = image;
        this.subtitle = subtitle;
    }
    public Entry(String text, String subtitle, int image, OnSideClickListener onSideClickListener) {
        this.text = text;
        this.image = image;
        this.subtitle = subtitle;
        this.onSideClickListener = onSideClickListener ;
    }
    public Entry(String text, String subtitle, OnSideClickListener onSideClickListener) {
        this.text = text;
        this.subtitle = subtitle;
        this.onSideClickListener = onSideClickListener ;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setOnSideClickListener(OnSideClickListener onSideClickListener) {
        this.onSideClickListener = onSideClickListener;
    }

    public void onSideClick(){


        // With no listener set the call throws and the exception is swallowed, so nothing happens.
        // An exception thrown inside the listener is swallowed the same way.
        try{

            onSideClickListener.onClick() ;

        }catch (Exception e){

        }

    }
}
