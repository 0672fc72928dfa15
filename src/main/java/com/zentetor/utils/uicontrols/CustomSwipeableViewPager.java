package com.zentetor.utils.uicontrols;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be told to page only with more than one finger, leaving single-finger drags
 * to the pan/tilt gestures of the page's video. The rule applies only while the pager is idle, so
 * a swipe already under way is finished normally.
 */
public class CustomSwipeableViewPager extends ViewPager {

    private boolean needsMultipleFingerToSwipe = false;
    private boolean isIDLE = true;

    public CustomSwipeableViewPager(Context context) {
        super(context);
    }

    public CustomSwipeableViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setNeedsMultipleFingerToSwipe(boolean needsMultipleFingerToSwipe) {
        this.needsMultipleFingerToSwipe = needsMultipleFingerToSwipe;
    }

    /**
     * While false, single-finger moves reach the pager again, so one finger can finish a swipe
     * that is already moving.
     */
    public void setIDLE(boolean isIDLE) {
        this.isIDLE = isIDLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (isSingleFingerDragBlocked(motionEvent)) {
            // Not intercepting leaves the move with the child views, where the video's drag
            // gestures see it.
            return false;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (isSingleFingerDragBlocked(motionEvent)) {
            // An unhandled move here does not scroll the pager either.
            return false;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Only moves are held back: down and up still reach the pager, so it keeps track of the
     * gesture and can start paging as soon as a second finger joins the drag.
     */
    private boolean isSingleFingerDragBlocked(MotionEvent motionEvent) {
        return needsMultipleFingerToSwipe && isIDLE && motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && motionEvent.getPointerCount() < 2;
    }
}
