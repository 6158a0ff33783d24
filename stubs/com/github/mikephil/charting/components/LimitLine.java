// Stand-in for the MPAndroidChart library (not served here): a labelled horizontal marker line at a value.
package com.github.mikephil.charting.components;

public class LimitLine {
    private final float mLimit;
    private final String mLabel;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }
}
