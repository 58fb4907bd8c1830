/*
 * A ViewPager that can stop all swiping: while the lock flag is set, it neither intercepts touches
 * meant for its children nor handles touches itself. Callers set and clear the flag through the
 * two setters, and the flag stays in force until they clear it.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be locked, e.g. while a zoomed photo is being panned.
 */
public class ViewPagerWithLock extends ViewPager {

    /**
     * False by default, so a new pager swipes normally until setSwipeLock is called.
     */
    private boolean swipeLocked;

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLock() {
        swipeLocked = true;
    }

    public void setSwipeUnLock() {
        swipeLocked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, returning false leaves every touch with the child view, for example a
        // zoomable photo being panned.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The check comes before the super call, so a locked pager never passes the event to
        // ViewPager's own drag handling.
        return !swipeLocked && super.onTouchEvent(ev);
    }
}
