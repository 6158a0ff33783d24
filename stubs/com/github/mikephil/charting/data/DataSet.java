// Stand-in for the MPAndroidChart library (not served here): a labelled series of entries with its colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private final String mLabel;
    private int[] mColors = {0xFF3366CC};

    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
    }

    public List<T> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    /** Colours repeat when there are more entries than colours. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }
}
