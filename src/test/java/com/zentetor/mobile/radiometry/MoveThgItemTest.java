package com.zentetor.mobile.radiometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.radiometry.RadiometryTestSupport;
import com.zentetor.mobile.radiometry.samples.BoxSampleView;
import com.zentetor.mobile.radiometry.samples.SpotSampleView;
import com.zentetor.testing.MainLooper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The job: on the video a tapped spot or box is selected; dragging it, or a corner of a box,
 * changes its position or size on the sensor; a long press shows its information popup. The
 * samples stop listening when the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveThgItemTest {

    private RadiometryTestSupport app;
    private long downTime;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void draggingAndResizingChangeTheSensorAndALongPressShowsTheMeasurement() throws Exception {
        int spotReceivers = RadiometryTestSupport.receivers("THGItemSpotChangedStatusNotification");
        int boxReceivers = RadiometryTestSupport.receivers("THItemGBoxChangedStatusNotification");
        app = RadiometryTestSupport.openRadiometryPanel();
        app.sensor("IRTHGSpotAdd", "RefMode", "1", "Enable", "1", "XCoord", "25", "YCoord", "50");
        app.sensor("IRTHGBoxAdd", "RefMode", "1", "Enable", "1", "XCoord", "60", "YCoord", "40", "Width", "40", "Height", "40");
        final View decor = app.activity.getWindow().getDecorView();
        MainLooper.until("the samples on the video", 20000, () -> RadiometryTestSupport.views(decor, SpotSampleView.class).size() == 1
                && RadiometryTestSupport.views(decor, BoxSampleView.class).size() == 1);
        MainLooper.run(500);
        View spot = RadiometryTestSupport.views(decor, SpotSampleView.class).get(0);
        View group = (View) spot.getParent();
        assertEquals(group.getWidth() / 4f, (spot.getLeft() + spot.getRight()) / 2f, 2);

        // Tap to select, then drag to three quarters across, a quarter down
        press(group, centreX(spot), centreY(spot), 50);
        drag(group, centreX(spot), centreY(spot), group.getWidth() * 0.75f, group.getHeight() * 0.25f);
        MainLooper.until("the spot moved on the sensor", 10000, () -> Math.abs(app.standIn.getThgItem(1, 1).getDouble("XCoord") - 75) < 1);
        assertEquals(25, app.standIn.getThgItem(1, 1).getDouble("YCoord"), 1);

        // A long press on the selected spot shows what it measures
        press(group, centreX(spot), centreY(spot), ViewConfiguration.getLongPressTimeout() + 300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final TextView measurement = (TextView) popup.getContentView().findViewById(R.id.measurementTextView);
        MainLooper.until("the measurement", 10000, () -> measurement.getText().toString().startsWith("Spot1:1 "));
        assertTrue(measurement.getText().toString(), measurement.getText().toString().endsWith("ºF"));
        popup.dismiss();

        // The box's bottom right corner pulled right and down
        View box = RadiometryTestSupport.views(decor, BoxSampleView.class).get(0);
        press(group, centreX(box), centreY(box), 50);
        float cornerX = box.getRight() - (box.getWidth() - 0.4f * group.getWidth()) / 2f;
        float cornerY = box.getBottom() - (box.getHeight() - 0.4f * group.getHeight()) / 2f;
        drag(group, cornerX, cornerY, cornerX + 0.1f * group.getWidth(), cornerY + 0.1f * group.getHeight());
        MainLooper.until("the box resized on the sensor", 10000, () -> app.standIn.getThgItem(2, 1).getDouble("Width") > 45);
        JSONObject frame = app.standIn.getThgItem(2, 1);
        assertEquals(50, frame.getDouble("Width"), 1);
        assertEquals(50, frame.getDouble("Height"), 1);
        // Its top left corner stays where it was: the centre moves by half the growth
        assertEquals(65, frame.getDouble("XCoord"), 1);
        assertEquals(45, frame.getDouble("YCoord"), 1);

        app.close();
        app = null;
        assertEquals(spotReceivers, RadiometryTestSupport.receivers("THGItemSpotChangedStatusNotification"));
        assertEquals(boxReceivers, RadiometryTestSupport.receivers("THItemGBoxChangedStatusNotification"));
    }

    private static float centreX(View view) {
        return (view.getLeft() + view.getRight()) / 2f;
    }

    private static float centreY(View view) {
        return (view.getTop() + view.getBottom()) / 2f;
    }

    /** A touch at x, y of the video overlay, sent to the window as the finger would. */
    private void touch(View group, int action, float x, float y) {
        int[] origin = new int[2];
        group.getLocationInWindow(origin);
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, origin[0] + x, origin[1] + y, 0);
        app.activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger held there that long: a tap, or a long press. */
    private void press(View group, float x, float y, long ms) throws Exception {
        touch(group, MotionEvent.ACTION_DOWN, x, y);
        MainLooper.run(ms);
        touch(group, MotionEvent.ACTION_UP, x, y);
        MainLooper.run(ViewConfiguration.getDoubleTapTimeout() + 200);
    }

    private void drag(View group, float fromX, float fromY, float toX, float toY) throws Exception {
        touch(group, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 20; step++) {
            MainLooper.run(20);
            touch(group, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 20f, fromY + (toY - fromY) * step / 20f);
        }
        // The finger rests a moment before it lifts
        MainLooper.run(50);
        touch(group, MotionEvent.ACTION_UP, toX, toY);
        MainLooper.run(200);
    }
}
