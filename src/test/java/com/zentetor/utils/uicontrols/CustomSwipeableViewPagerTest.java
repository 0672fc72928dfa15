package com.zentetor.utils.uicontrols;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pager's swipe rule: while it needs several fingers and is idle, a one-finger drag does not
 * change the page (it is left to pan/tilt); a two-finger drag does.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSwipeableViewPagerTest {

    private CustomSwipeableViewPager pager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new CustomSwipeableViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFingerPagesOnlyWhenAllowedOrWhileScrollingAndTwoFingersAlwaysPage() {
        pager.setNeedsMultipleFingerToSwipe(true);
        dragLeft(1);
        assertEquals(0, pager.getCurrentItem());

        dragLeft(2);
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0, false);
        pager.setIDLE(false);
        dragLeft(1);
        assertEquals("the rule holds only while idle", 1, pager.getCurrentItem());

        pager.setCurrentItem(0, false);
        pager.setIDLE(true);
        pager.setNeedsMultipleFingerToSwipe(false);
        dragLeft(1);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Drags from the right to the left of the pager with one or two fingers. */
    private void dragLeft(int fingers) {
        long downTime = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.8f;
        float to = pager.getWidth() * 0.1f;
        send(downTime, downTime, MotionEvent.ACTION_DOWN, 1, from, y);
        if (fingers == 2) send(downTime, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from, y);
        for (int step = 1; step <= 10; step++) {
            send(downTime, downTime + step * 10, MotionEvent.ACTION_MOVE, fingers, from + (to - from) * step / 10, y);
        }
        if (fingers == 2) send(downTime, downTime + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to, y);
        send(downTime, downTime + 120, MotionEvent.ACTION_UP, 1, to, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(long downTime, long eventTime, int action, int fingers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + i * 40;
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
    }
}
