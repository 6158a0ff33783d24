package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.norvivia.smartmall.R;

import java.util.ArrayList;

/**
 * Fills the dashboard charts with their data, axis labels and target lines.
 */
public class GraphPlotterAndTextLoader {
    private static GraphPlotterAndTextLoader instance;

    public static GraphPlotterAndTextLoader getInstance() {
        if (instance == null) {
            instance = new GraphPlotterAndTextLoader();
        }
        return instance;
    }

    /**
     * Plots values (x = index) under title. high and low become the "Target" and "Minimum" lines, the
     * y axis runs from 0 to max (raised to high if lower), and formatter labels the x axis (null
     * gives plain numbers).
     */
    public void setUpLineChart(Context context, LineChart chart, ArrayList<Entry> values, String title,
                               float high, float low, IAxisValueFormatter formatter, int max) {
        LineDataSet dataSet = new LineDataSet(values, title);
        dataSet.setColors(ContextCompat.getColor(context, R.color.colorPrimary));
        chart.setDescription(title);
        chart.getXAxis().setValueFormatter(formatter);
        AxisBase axis = chart.getAxisLeft();
        axis.setAxisMinimum(0f);
        axis.setAxisMaximum(Math.max(max, high));
        axis.removeAllLimitLines();
        axis.addLimitLine(new LimitLine(high, "Target"));
        axis.addLimitLine(new LimitLine(low, "Minimum"));
        chart.setData(dataSet);
    }

    public void setUpPieChart(PieChart chart, ArrayList<PieEntry> values) {
        PieDataSet dataSet = new PieDataSet(values, "");
        Context context = chart.getContext();
        dataSet.setColors(ContextCompat.getColor(context, R.color.red), ContextCompat.getColor(context, R.color.darkgreen),
                ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.gray));
        chart.setData(dataSet);
    }
}
