/*
 * Subclasses supply a row layout and a fill method; this class answers count, item and id from the
 * list it was given, which it keeps without copying.
 */
package com.norvivia.smartmall.Utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * ListView adapter over a list: a row is inflated from getLayout() when there is no view to
 * reuse, then filled by getView(View, int).
 */
public abstract class MyBaseAdapter extends BaseAdapter {
    private final ArrayList<?> list;
    private final Activity activity;

    public MyBaseAdapter(ArrayList<?> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    public abstract int getLayout();

    /**
     * Gets a row view that is never null, either recycled or newly inflated, fills it for position
     * and returns it.
     */
    public abstract View getView(View convertView, int position);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row its layout params without
            // adding it to parent, which the list view does itself.
            convertView = LayoutInflater.from(activity).inflate(getLayout(), parent, false);
        }
        return getView(convertView, position);
    }
}
