/*
 * Both touch hooks return false, so touches pass through to the page views and the pager itself
 * never starts a drag.
 */
package com.weltazo.android.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/** ViewPager whose pages change only through setCurrentItem, never by swiping. */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Touches are never handled, so there is no click to pass on to performClick, and the lint
     * check is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
