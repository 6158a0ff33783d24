// Stand-in for the MPAndroidChart library (not served here): a series of entries with its colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private int[] mColors;

    public DataSet(List<T> entries, String label) {
        mEntries = entries;
    }

    public List<T> getEntries() {
        return mEntries;
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    /** Colours repeat when there are more entries than colours. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }
}
