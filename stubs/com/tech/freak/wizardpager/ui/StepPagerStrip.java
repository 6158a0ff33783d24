// Stand-in for the WizardPager library (not served here): a bar of step tabs; done/current/pending steps in three colours, tap picks a step.
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StepPagerStrip extends View {
    private int mPageCount;
    private int mCurrentPage;
    private OnPageSelectedListener mOnPageSelectedListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        mOnPageSelectedListener = listener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (8 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float tabWidth(float gap) {
        // Tabs stretch to fill the width, whereas the library strip caps each tab's width.
        return (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (mPageCount - 1)) / mPageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount == 0) {
            return;
        }
        float gap = 4 * mDensity;
        float width = tabWidth(gap);
        for (int i = 0; i < mPageCount; i++) {
            // Colours are fixed here, whereas the library reads them from resources and gives a
            // selected last tab its own colour.
            mPaint.setColor(i < mCurrentPage ? Color.rgb(0x66, 0x99, 0xCC)
                    : i == mCurrentPage ? Color.rgb(0x33, 0x66, 0x99) : Color.LTGRAY);
            float left = getPaddingLeft() + i * (width + gap);
            canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mPageCount > 0) {
            float gap = 4 * mDensity;
            int position = (int) ((event.getX() - getPaddingLeft()) / (tabWidth(gap) + gap));
            mOnPageSelectedListener.onPageStripSelected(Math.max(0, Math.min(mPageCount - 1, position)));
        }
        return true;
    }
}
