// Stand-in for the MPAndroidChart library (not served here): draws its entries as labelled pie slices.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieEntry> {
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<PieEntry> entries = getEntries();
        float total = 0;
        for (PieEntry e : entries) {
            total += e.getValue();
        }
        if (total <= 0) {
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f - 8 * mDensity;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float start = -90;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360 * e.getValue() / total;
            mPaint.setColor(getData().getColor(i));
            // Slices fill the whole circle and carry only their labels, whereas the library
            // PieChart by default leaves a centre hole and also draws each slice's value.
            canvas.drawArc(oval, start, sweep, true, mPaint);
            double mid = Math.toRadians(start + sweep / 2);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(e.getLabel(), cx + (float) Math.cos(mid) * radius / 2 - mPaint.measureText(e.getLabel()) / 2,
                    cy + (float) Math.sin(mid) * radius / 2, mPaint);
            start += sweep;
        }
    }
}
