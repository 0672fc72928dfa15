package com.zentetor.mobile.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * How a drag or a phone rotation becomes a pan/tilt speed: relative to the video's size (or the
 * 50 degree reference for the gyro), scaled by the camera's field of view, with the fallbacks for
 * an unknown field of view or aspect ratio and the gyro's dead zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedRulesTest {

    /**
     * Each delegate call appends one [pan, tilt] pair; the assertions read only the latest.
     */
    private final List<float[]> speeds = new ArrayList<>();

    @Test
    public void dragSpeedIsTheVelocityAcrossTheVideoTimesItsFieldOfView() {
        // field of view, aspect ratio -> horizontal and vertical degrees used
        assertDragSpeeds(40, 2, 40, 20);
        // unknown field of view: 30 degrees; no aspect ratio: 1
        assertDragSpeeds(-1, 0, 30, 30);
    }

    @Test
    public void gyroRateBecomesSpeedScaledByTheFieldOfViewAboveADeadZone() {
        // Portrait orientation is assumed below: pan comes from the y rate and tilt from the x
        // rate.
        GyroControl gyro = new GyroControl();
        gyro.setGyroControlDelegate((x, y) -> speeds.add(new float[]{x, y}));
        // A one-element array lets the data source lambda return whatever the test sets later, as
        // at the change to -1.
        final double[] fieldOfView = {25};
        gyro.setGyroControlDataSource(() -> fieldOfView[0]);

        // Readings before start() are ignored and give no speed.
        gyro.onSensorChanged(reading(1, 0.5f, 0.5f));
        assertTrue("not started", speeds.isEmpty());
        gyro.start();
        gyro.onSensorChanged(reading(2, 0.5f, 0.5f));
        assertTrue("the first reading only times the next", speeds.isEmpty());

        // 0.01 rad/s (0.57 degree/s) is under the dead zone; portrait: pan from y, tilt from x
        gyro.onSensorChanged(reading(3, 0.5f, 0.01f));
        // 0.5 rad/s is about 28.65 degree/s; times 25/50 that gives a tilt of about 14.32
        // degree/s.
        assertSpeeds(0, Math.toDegrees(0.5) * 25 / 50);
        gyro.onSensorChanged(reading(4, 0.01f, -0.5f));
        // A y rate of -0.5 rad/s gives a positive pan of about 14.32 degree/s, so pan has the
        // opposite sign to y.
        assertSpeeds(Math.toDegrees(0.5) * 25 / 50, 0);
        fieldOfView[0] = -1;
        // With an unknown field of view, 30 degrees is used: 28.65 * 30 / 50 is about 17.19.
        gyro.onSensorChanged(reading(5, 0.01f, -0.5f));
        assertSpeeds(Math.toDegrees(0.5) * 30 / 50, 0);
    }

    private void assertDragSpeeds(double fieldOfView, float aspectRatio, double horizontalDegrees, double verticalDegrees) {
        speeds.clear();
        View video = new View(RuntimeEnvironment.getApplication());
        // The width of 400 px and height of 200 px are what the expected speeds divide by.
        video.layout(0, 0, 400, 200);
        GestureControl control = new GestureControl(video);
        control.setGestureControlDelegate(new GestureControl.IGestureControlDelegate() {
            @Override
            public void setPTSpeed(float fSpeedX, float fSpeedY) {
                speeds.add(new float[]{fSpeedX, fSpeedY});
            }

            @Override
            public void startInertia() {
            }

            @Override
            public void stopPTMovement() {
            }
        });
        control.setGestureControlDataSource(new GestureControl.IGestureControlDataSource() {
            @Override
            public double getCurrentZoomDegrees() {
                return fieldOfView;
            }

            @Override
            public boolean hasSensorToken() {
                return true;
            }
        });
        control.setVideoAspectRatio(aspectRatio);
        control.start();

        // Dragging right and down; the finger's velocity in pixels per second, as Android measures it
        VelocityTracker finger = VelocityTracker.obtain();
        // The down event only starts the drag; no speed is expected for it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        finger.addMovement(down);
        control.handleOnTouch(down);
        for (int i = 1; i <= 5; i++) {
            // Each move goes 10 px right and 3 px down every 16 ms, roughly 625 px/s across and
            // 188 px/s down.
            MotionEvent move = MotionEvent.obtain(0, i * 16, MotionEvent.ACTION_MOVE, 50 + i * 10, 50 + i * 3, 0);
            finger.addMovement(move);
            // Units of 1000 give pixels per second, the unit the expected speeds are built from.
            finger.computeCurrentVelocity(1000);
            control.handleOnTouch(move);
            assertTrue(finger.getXVelocity() > 0);
            // Pan has the opposite sign to the drag: at 625 px/s with 40 degrees, pan is -625 /
            // 400 * 40 = -62.5.
            assertSpeeds(-finger.getXVelocity() / 400 * horizontalDegrees, finger.getYVelocity() / 200 * verticalDegrees);
        }
        // Exactly one speed per move, none for the down event.
        assertEquals(5, speeds.size());
    }

    private void assertSpeeds(double pan, double tilt) {
        // At least one speed must have been recorded, or get() throws.
        float[] last = speeds.get(speeds.size() - 1);
        assertEquals("pan", pan, last[0], 0.01);
        assertEquals("tilt", tilt, last[1], 0.01);
    }

    /**
     * Only x and y are set; z stays 0. The timestamps only need to increase.
     */
    private static android.hardware.SensorEvent reading(long time, float x, float y) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                .setValues(new float[]{x, y, 0f}).setTimestamp(time).build();
    }
}
