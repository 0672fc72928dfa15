/*
 * Checks how two controls produce a zoom percentage. The slider test drives a 40 by 200 pixel
 * CustomSliderBar with raw touch events and records the progress its listener sees on release. It
 * then feeds the slider a new sensor zoom and advances the main looper to see when the thumb gives
 * way to it. The pinch test builds a NexusSensor whose active camera is a DLTVDevice subclass that
 * starts at a chosen zoom and records each setZoomPercentage call instead of sending it. It then
 * runs two-finger events through a ZoomViewController.
 */
package com.zentetor.mobile.movement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DLTVDevice;
import com.zentetor.utils.uicontrols.CustomSliderBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Zoom percentage from the slider's position (top 100 %, bottom 0 %) and from a pinch (the
 * spread of the fingers times the zoom at the pinch's start), and the slider following the zoom
 * the sensor reports once the user has let go.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomRulesTest {

    /**
     * Holds each percentage handed on by either control; JUnit makes a new test instance for each
     * test, so the slider test starts with it empty.
     */
    private final List<Long> zoomsSent = new ArrayList<>();

    @Test
    public void sliderPositionIsTheZoomPercentageAndFollowsTheSensorOnceSettled() {
        // A one-element array so the data-source lambda can read a value the test could change;
        // here it stays at 60, the zoom the thumb settles on at the end.
        final int[] sensorZoom = {60};
        CustomSliderBar slider = new CustomSliderBar(RuntimeEnvironment.getApplication());
        // A 200 pixel high track makes the percentage easy to trace: progress is expected to be
        // (200 - y) / 200 * 100, clamped to 0..100.
        slider.layout(0, 0, 40, 200);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release reports a zoom, so the drag through three positions yields a
                // single entry.
                zoomsSent.add((long) seekBar.getProgress());
            }
        });
        slider.setCustomSliderBarDataSource(() -> sensorZoom[0]);
        // Before any touch, setProgressAndThumb is expected to move the thumb at once.
        slider.setProgressAndThumb(40);
        assertEquals("reported by the sensor", 40, slider.getProgress());

        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 190, 0));
        // y = -30 gives (200 + 30) / 200 = 115 %, which is expected to clamp to 100.
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, -30, 0));
        assertEquals("above the top", 100, slider.getProgress());
        // y = 230 gives -15 %, which is expected to clamp to 0.
        slider.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20, 230, 0));
        assertEquals("below the bottom", 0, slider.getProgress());
        slider.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 20, 50, 0));
        // Released at y = 50: (200 - 50) / 200 * 100 = 75, the one value in zoomsSent.
        slider.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 50, 0));
        assertEquals(Arrays.asList(75L), zoomsSent);

        // While the sensor's zoom still moves, the thumb stays where the user left it
        slider.setProgressAndThumb(60);
        assertEquals(75, slider.getProgress());
        // The looper is advanced in one-second steps; after two seconds the thumb must still show
        // 75, and only after the third does it take the sensor's 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(75, slider.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("settled", 60, slider.getProgress());
    }

    /**
     * Traced with the spans where the pinch starts and ends: 330 / 220 = 1.5 takes 50 to 75 and 10
     * to 15; 216 / 360 = 0.6 takes 50 to 30 and 15 to 9, which is under 10 and so becomes 0.
     */
    @Test
    public void pinchScalesTheZoomAtItsStart() {
        // spread by half again from 50 %
        assertEquals(Arrays.asList(75L), pinch(50, 180, 220, 330));
        // closed to 60 % of the span from 50 %
        assertEquals(Arrays.asList(30L), pinch(50, 400, 360, 216));
        // closing below 10 % goes to 0
        assertEquals(Arrays.asList(0L), pinch(15, 400, 360, 216));
        // from 0 % a spread starts from 10 %
        assertEquals(Arrays.asList(15L), pinch(0, 180, 220, 330));
    }

    /**
     * Two fingers put down span0 apart; the pinch starts when they are span1 apart and ends span2
     * apart. Returns the zoom percentages sent to the active camera.
     */
    private List<Long> pinch(final long zoomAtStart, float span0, float span1, float span2) {
        // Cleared here because one test calls pinch four times and compares each call's list on
        // its own.
        zoomsSent.clear();
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", 1);
        // The host and port only let NexusSensorInfo be built; the requests that matter are caught
        // by the camera set below.
        NexusSensor sensor = new NexusSensor(new NexusSensorInfo().init(info));
        sensor.setActiveCamera(new DLTVDevice(2, 4, sensor) {
            {
                // The zoom at the pinch's start, set in an instance initializer of the anonymous
                // subclass.
                zoomPercentage = zoomAtStart;
            }

            @Override
            public void setZoomPercentage(long percentage, INexusCommandRequestResponseDelegate delegate) {
                // Records the percentage instead of sending a request, so the test can compare the
                // values.
                zoomsSent.add(percentage);
            }
        });
        ZoomViewController zoom = new ZoomViewController(sensor);
        zoom.start();
        // One finger down, then a second at pointer index 1, span0 apart; the expected spread is
        // measured from span1, where the pinch starts, not from span0.
        zoom.handleOnTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        zoom.handleOnTouch(twoFingers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span0));
        // The first move is at span1; the idle then lets more than 250 ms pass before the move at
        // span2, whose zoom is the only one the expected lists hold.
        zoom.handleOnTouch(twoFingers(20, MotionEvent.ACTION_MOVE, span1));
        // requests are coalesced: one each 250 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        zoom.handleOnTouch(twoFingers(330, MotionEvent.ACTION_MOVE, span2));
        return zoomsSent;
    }

    private static MotionEvent twoFingers(long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            // Pointer 0 sits at x = 10 and pointer 1 at x = 10 + span on the same row, so the
            // distance between them is exactly span.
            coords[i].x = 10 + i * span;
            coords[i].y = 100;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The multi-pointer obtain overload; after the two pointers come meta state, button state,
        // x and y precision, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
