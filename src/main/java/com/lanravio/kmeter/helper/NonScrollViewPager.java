package com.lanravio.kmeter.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager that does not page by swipe; pages change only through setCurrentItem. A tap on the
 * pager is reported to the OnItemClickListener with the current page's position.
 */
public class NonScrollViewPager extends ViewPager {

    private OnItemClickListener onItemClickListener;
    private final GestureDetector tapDetector;

    public NonScrollViewPager(Context context) {
        this(context, null);
    }

    public NonScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onItemClickListener != null && getAdapter() != null && getAdapter().getCount() > 0) {
                    onItemClickListener.onItemClick(getCurrentItem());
                }
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Watches every touch for a tap, also those that land on a page's own views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Takes the touch so that it goes no further, without dragging the pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
