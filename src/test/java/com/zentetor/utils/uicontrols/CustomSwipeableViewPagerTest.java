/*
 * Checks which settings of CustomSwipeableViewPager's multiple-finger and idle flags, together
 * with the finger count, let a leftward drag scroll a two-page pager. The drags are synthetic
 * touch events dispatched straight to the pager, and the result is read from its horizontal
 * scroll.
 */
package com.zentetor.utils.uicontrols;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * When the sensor pager may swipe: with one finger unless it needs several (token held and a
 * moving PT) while idle; with two fingers always. One finger on the video while the token is held
 * is MotionJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSwipeableViewPagerTest {

    private CustomSwipeableViewPager pager;

    /** A new pager showing two pages. */
    private void newPager(boolean needsMultipleFingerToSwipe, boolean idle) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new CustomSwipeableViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                // Pages take their touches, as the video does
                page.setOnTouchListener((view, event) -> true);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setNeedsMultipleFingerToSwipe(needsMultipleFingerToSwipe);
        pager.setIDLE(idle);
        activity.setContentView(pager);
        // Runs the work that setContentView queued on the main looper, so the pager is laid out
        // and has width to scroll before any drag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFingerSwipesUnlessSeveralAreNeededWhileIdle() {
        // Of the four cases, only a one-finger drag with several fingers required and the idle
        // flag set leaves the pager unscrolled. Each case builds a new pager because the previous
        // drag was never lifted.
        newPager(false, true);
        assertTrue(swipes(1));
        newPager(true, true);
        assertFalse(swipes(1));
        newPager(true, true);
        assertTrue(swipes(2));
        newPager(true, false);
        assertTrue("a swipe under way goes on", swipes(1));
    }

    /** A drag to the left with that many fingers: whether the pager scrolled. */
    private boolean swipes(int fingers) {
        // The down is at x=250. Eight moves, 20 ms apart, each shift the finger or fingers a
        // further 20 px left, so the drag ends at x=90, 160 px from where it started.
        long t = 0;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        // The second finger lands at the same x as the first (moved 0), so only the later moves
        // carry the drag.
        if (fingers == 2) pager.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        for (int i = 1; i <= 8; i++) {
            t += 20;
            pager.dispatchTouchEvent(fingers == 2 ? fingers(t, MotionEvent.ACTION_MOVE, i * 20) : MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, 250 - i * 20, 100, 0));
        }
        // No ACTION_UP is sent, so the pager is still mid-drag, and any positive scroll comes from
        // the moves themselves.
        return pager.getScrollX() > 0;
    }

    /**
     * Both pointers share x = 250 - moved and sit at y 100 and 200 with ids 0 and 1; for example,
     * moved 60 puts both at x=190.
     */
    private static MotionEvent fingers(long time, int action, float moved) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 250 - moved;
            coords[i].y = 100 + i * 100;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
