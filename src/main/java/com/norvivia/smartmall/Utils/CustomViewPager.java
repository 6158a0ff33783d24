/*
 * Gates both touch hooks of the pager on one flag, which setPagingEnabled sets and every touch
 * event reads.
 */
package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * JazzyViewPager whose swiping can be switched off; setCurrentItem still changes pages.
 */
public class CustomViewPager extends JazzyViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is off this returns false, so the pager consumes no touch and drags do not
        // move pages.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // False here also stops the pager from taking over drags from its child views while paging
        // is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
