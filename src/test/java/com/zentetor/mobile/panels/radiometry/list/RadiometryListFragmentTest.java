/*
 * One Robolectric test opens the radiometry panel, adds two spots and a box through the sensor's
 * CGI and opens the measurements list. It then removes one spot by swiping its row and the rest
 * with a long press, Select all and Delete, checking both the server's item list and the rows
 * shown. Receiver counts for the spot and box notifications are taken before any item is added and
 * must return to them at the end. Helpers synthesize touch events on the ListView and find shown
 * text views anywhere in the window.
 */
package com.zentetor.mobile.panels.radiometry.list;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.radiometry.RadiometryTestSupport;
import com.zentetor.testing.MainLooper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The job: the list shows the sensor's spots and boxes under their titles; a row swiped away and
 * the rows deleted from the contextual bar are removed on the sensor, and their samples on the video
 * stop listening.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiometryListFragmentTest {

    /**
     * Closed in tearDown even when the test fails part way.
     */
    private RadiometryTestSupport app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void listsTheSensorItemsAndRemovesThemBySwipeAndFromTheContextualBar() throws Exception {
        app = RadiometryTestSupport.openRadiometryPanel();
        // Counted after the panel opens but before any item exists, so the baseline includes no
        // sample for these items.
        int spotReceivers = RadiometryTestSupport.receivers("THGItemSpotChangedStatusNotification");
        int boxReceivers = RadiometryTestSupport.receivers("THItemGBoxChangedStatusNotification");
        app.sensor("IRTHGSpotAdd", "RefMode", "1", "Enable", "1", "XCoord", "20", "YCoord", "30");
        app.sensor("IRTHGSpotAdd", "RefMode", "1", "Enable", "1", "XCoord", "60", "YCoord", "30");
        app.sensor("IRTHGBoxAdd", "RefMode", "1", "Enable", "1", "XCoord", "50", "YCoord", "70", "Width", "20", "Height", "10");

        app.panel().findViewById(R.id.listButton).performClick();
        final ListView list = (ListView) app.shown(RadiometryListFragment.class).findViewById(R.id.thgListView);
        assertEquals("Measurements", app.title());
        // Section title rows appear in the list with the items, which is why Spots and Boxes are
        // in the expected text.
        MainLooper.until("the three items", 20000, () -> rows(list).equals("[Spots, Spot1, Spot2, Boxes, Box1]"));

        // Spot2 slid away
        swipe(list, 2);
        // The server's item list string must match the expected value once Spot2 is gone.
        MainLooper.until("Spot2 removed on the sensor", 10000, () -> app.standIn.getThgItemList().equals("1,1,1,1|2,1,1,3"));
        MainLooper.until("the list without Spot2", 10000, () -> rows(list).equals("[Spots, Spot1, Boxes, Box1]"));

        // A long press opens the contextual bar: select all, delete
        longPress(list, 1);
        // Time for the contextual bar to appear after the long press selects Spot1.
        MainLooper.run(300);
        shown(app.activity.getWindow().getDecorView(), "1 item selected");
        click(app.activity.getWindow().getDecorView(), "Select all");
        // Select all counts only item rows, so the remaining Spot1 and Box1 make 2.
        shown(app.activity.getWindow().getDecorView(), "2 items selected");
        click(app.activity.getWindow().getDecorView(), "Delete");
        MainLooper.until("all removed on the sensor", 10000, () -> app.standIn.getThgItemList().isEmpty());
        MainLooper.until("an empty list", 10000, () -> rows(list).equals("[]"));
        // Equal counts mean every notification receiver added for the removed items was
        // unregistered.
        MainLooper.until("no samples listening", 10000, () -> RadiometryTestSupport.receivers("THGItemSpotChangedStatusNotification") == spotReceivers
                && RadiometryTestSupport.receivers("THItemGBoxChangedStatusNotification") == boxReceivers);
    }

    /** The texts of the list's rows. */
    private static String rows(ListView list) {
        // A row holding thgName is an item and one holding thgTitleName is a title; a row with
        // neither throws a NullPointerException.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.thgName);
            if (name == null) name = (TextView) list.getChildAt(i).findViewById(R.id.thgTitleName);
            rows.add(name.getText().toString());
        }
        // List.toString gives "[Spots, Spot1]" and "[]" when empty, the forms the test compares
        // against.
        return rows.toString();
    }

    private static void swipe(ListView list, int position) throws Exception {
        // position is an adapter position turned into a child index, so the row must be on screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = (row.getTop() + row.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves 10 ms apart, each width/12 further right; with a width of 1200 the last
        // reaches x 1010, where the lift at 110 ms also happens.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, 10 + step * list.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 10 + 10 * list.getWidth() / 12f, y, 0));
    }

    private static void longPress(ListView list, int position) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = (row.getTop() + row.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger stays down 200 ms past the long-press timeout and lifts at the same point.
        MainLooper.run(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** Clicks the shown view with that text. */
    private static void click(View root, String text) {
        shown(root, text).performClick();
    }

    private static TextView shown(View root, String text) {
        // The first match in drawing order wins, and only views reporting isShown count.
        for (TextView view : RadiometryTestSupport.views(root, TextView.class)) {
            // A menu item shown by its icon has its title as description
            if (view.isShown() && (text.contentEquals(view.getText()) || text.equals(view.getContentDescription()))) return view;
        }
        // Thrown when no shown view has that text or description.
        throw new AssertionError("no " + text + " shown");
    }
}
