package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * ViewPager with a selectable page transition. Only Standard (the plain slide) is used, so no
 * page transformer is installed for it.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard
    }

    private TransitionEffect transitionEffect = TransitionEffect.Standard;
    private final HashMap<Integer, Object> objects = new HashMap<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.transitionEffect = effect;
    }

    /** Remembers which page object the adapter placed at a position. */
    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }
}
