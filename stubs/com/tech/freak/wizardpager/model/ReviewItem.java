// Stand-in for the WizardPager library (not served here): one line of the review list (title, typed value, page key).
package com.tech.freak.wizardpager.model;

public class ReviewItem {
    private final String mTitle;
    private final String mDisplayValue;
    private final String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }
}
