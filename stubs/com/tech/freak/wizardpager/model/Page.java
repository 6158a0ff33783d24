// Stand-in for the WizardPager library (not served here): one wizard step; its answer lives in a data Bundle.
package com.tech.freak.wizardpager.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public abstract class Page {
    /** Key of the page's single answer in its data Bundle. */
    public static final String SIMPLE_DATA_KEY = "_";

    protected final ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    protected final String mTitle;
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The title doubles as the key, so titles must be unique within a wizard. */
    public String getKey() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public Bundle getData() {
        return mData;
    }

    public void resetData(Bundle data) {
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    /** The typed answer, or "" when none was given yet. */
    public String getValue() {
        String value = mData.getString(SIMPLE_DATA_KEY);
        return value == null ? "" : value;
    }

    public boolean isCompleted() {
        return getValue().length() > 0;
    }

    public abstract Fragment createFragment();

    /** Adds exactly one item: this page's title and its value. */
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), getValue(), getKey()));
    }
}
