/*
 * Lets touch paging of a ViewPager be switched off. While the lock flag is set, both touch hooks
 * return false without calling the pager, so no swipe starts. Page changes made from code still
 * work because setCurrentItem is not overridden.
 */
package com.dalteria.viviscilla.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** ViewPager che si può bloccare: bloccato, le pagine cambiano solo da codice. */
public class LockableViewPager extends ViewPager {

    /**
     * False by default, so a new pager swipes normally until setSwipeLocked(true) is called.
     */
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here also keeps the pager from intercepting touches meant for its
        // children, so taps still reach the page content while locked.
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }
}
