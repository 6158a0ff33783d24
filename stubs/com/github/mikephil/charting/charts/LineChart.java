// Stand-in for the MPAndroidChart library (not served here): draws its entries as a polyline with x labels and limit lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public class LineChart extends Chart<Entry> {
    private final AxisBase mXAxis = new AxisBase();
    private final AxisBase mAxisLeft = new AxisBase();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AxisBase getXAxis() {
        return mXAxis;
    }

    public AxisBase getAxisLeft() {
        return mAxisLeft;
    }

    /**
     * Draws no legend and handles no touch, whereas the library chart shows a legend and allows
     * dragging and pinch zoom by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        List<Entry> entries = getEntries();
        float pad = 24 * mDensity;
        float left = pad, top = pad, right = getWidth() - pad / 2, bottom = getHeight() - pad;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawText(getDescription(), left, top - 8 * mDensity, mPaint);
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        if (entries.isEmpty()) {
            return;
        }
        float minX = entries.get(0).getX(), maxX = minX, minY = 0, maxY = 0;
        for (Entry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        // Relies on this stub's AxisBase giving NaN for an unset bound, whereas the library's
        // getAxisMinimum returns the computed minimum instead.
        if (!Float.isNaN(mAxisLeft.getAxisMinimum())) minY = mAxisLeft.getAxisMinimum();
        if (!Float.isNaN(mAxisLeft.getAxisMaximum())) maxY = mAxisLeft.getAxisMaximum();
        float spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
        float sx = (right - left) / spanX, sy = (bottom - top) / spanY;
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = bottom - (line.getLimit() - minY) * sy;
            mPaint.setColor(Color.RED);
            canvas.drawLine(left, y, right, y, mPaint);
            canvas.drawText(line.getLabel(), right - mPaint.measureText(line.getLabel()), y - 2 * mDensity, mPaint);
        }
        mPaint.setStrokeWidth(2 * mDensity);
        float lastX = 0, lastY = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = left + (e.getX() - minX) * sx, y = bottom - (e.getY() - minY) * sy;
            mPaint.setColor(getData().getColor(0));
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, mPaint);
            }
            canvas.drawCircle(x, y, 3 * mDensity, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(mXAxis.getFormattedLabel(e.getX()), x, bottom + 14 * mDensity, mPaint);
            lastX = x;
            lastY = y;
        }
        mPaint.setStrokeWidth(0);
    }
}
