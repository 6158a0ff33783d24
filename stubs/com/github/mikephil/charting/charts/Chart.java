// Stand-in for the MPAndroidChart library (not served here): base chart view that keeps the data set it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends Entry> extends View {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    private DataSet<T> mData;
    private String mDescription = "";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(11 * mDensity);
    }

    public void setData(DataSet<T> data) {
        mData = data;
        invalidate();
    }

    public DataSet<T> getData() {
        return mData;
    }

    /** The entries last given to the chart (empty when none). */
    public List<T> getEntries() {
        return mData == null ? new ArrayList<T>() : mData.getEntries();
    }

    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    public String getDescription() {
        return mDescription;
    }
}
