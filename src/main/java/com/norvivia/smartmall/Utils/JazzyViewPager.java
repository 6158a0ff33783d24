package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager with a selectable page transition. Only Standard (the plain slide) is used, so no
 * page transformer is installed and no page objects need to be kept.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
    }

    public void setObjectForPosition(Object object, int position) {
    }
}
