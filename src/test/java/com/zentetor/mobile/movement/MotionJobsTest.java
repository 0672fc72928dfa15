package com.zentetor.mobile.movement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.QuickToolbarFragment;
import com.zentetor.mobile.R;
import com.zentetor.mobile.SplashScreenActivity;
import com.zentetor.mobile.VideoFragment;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.utils.Definitions.VideoDeviceCapability;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The jobs of the sensors screen that move the pan/tilt unit and zoom, from the app's start
 * (splash screen, saved sensor) against the sensor stand-in, with the control token taken from
 * the toolbar as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionJobsTest {

    /**
     * Started fresh for each test; its CGI port becomes the first saved sensor, and its getters
     * report what the app sent it.
     */
    private SensorStandIn standIn;
    private ActivityController<MultiSensorActivity> screen;
    /**
     * Its shadow gets a gyroscope in setUp, so getDefaultSensor(TYPE_GYROSCOPE) returns a sensor
     * in the gyro test.
     */
    private SensorManager sensorManager;

    /**
     * The singleton is cleared before anything calls Network.getInstance(), and the gyroscope is
     * added before any activity is built.
     */
    @Before
    public void setUp() throws Exception {
        // Network is a singleton that outlives a test: the app starts with a fresh one
        Field singleton = Network.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so the instance argument to set is null.
        singleton.set(null, null);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        standIn = SensorStandIn.start(0, 0);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        for (NexusSensor sensor : Network.getInstance().getNexusSensorList()) sensor.disconnect();
        standIn.stop();
    }

    @Test
    public void dragOnTheVideoMovesThePtWithOneFingerAndStopsIt() throws Exception {
        // Non-default timeouts (9, 8) let the test tell apart what taking control sets (6, 6) from
        // what giving it back restores.
        standIn.setPtMoveTimeouts(9, 8);
        openSensorScreen();
        takeControl();
        assertArrayEquals(new int[]{6, 6}, standIn.getPtMoveTimeouts());

        // One finger dragging right and down: pan left (negative azimuth), tilt down; the pager
        // (two pages) stays put
        View video = video();
        View pager = screen.get().findViewById(R.id.pager);
        View window = screen.get().getWindow().getDecorView();
        // Events go to the decor view, so the point is in its coordinates.
        float[] at = centre(video, window);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Each step adds 12 px right and 4 px down, 20 ms apart: after eight steps the finger is
        // 96, 32 from the start, the same point the ACTION_UP uses.
        for (int i = 1; i <= 8; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, at[0] + i * 12, at[1] + i * 4, 0));
            MainLooper.run(40);
        }
        MainLooper.until("PT speeds", 5000, () -> standIn.getPtSpeeds()[0] != 0);
        // Dragging right gives a negative pan speed and dragging down a positive tilt speed.
        assertTrue(standIn.getPtSpeeds()[0] < 0 && standIn.getPtSpeeds()[1] > 0);
        // A pager scroll of 0 shows that the video, not the two-page pager, took the drag.
        assertEquals(0, pager.getScrollX());

        // Lifted: the movement slows down and a stop follows
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, at[0] + 96, at[1] + 32, 0));
        MainLooper.until("PT stop", 10000, () -> standIn.getPtSpeeds()[0] == 0 && standIn.getPtSpeeds()[1] == 0);

        // Giving control back restores the timeouts the PT had
        toolbar().getView().findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("timeouts restored", 10000, () -> standIn.getPtMoveTimeouts()[0] == 9 && standIn.getPtMoveTimeouts()[1] == 8);
    }

    @Test
    public void gyroButtonTurnsThePhoneRotationIntoPtSpeeds() throws Exception {
        openSensorScreen();
        takeControl();
        // A fling whose inertia runs out, then a slow drag lifted without a fling: the PT is
        // still, so the gyro is listened to
        View window = screen.get().getWindow().getDecorView();
        // This first gesture moves 20 px in 20 ms and then 40 px more in 20 ms before lifting,
        // fast enough to start inertia that the test waits to see start and end.
        float[] at = centre(video(), window);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + 20, at[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + 60, at[1], 0));
        MainLooper.until("fling", 5000, () -> standIn.getPtSpeeds()[0] != 0);
        MainLooper.until("inertia ended", 20000, () -> standIn.getPtSpeeds()[0] == 0 && standIn.getPtSpeeds()[1] == 0);
        t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Six moves of 5 px, 100 ms apart, then a lift 1400 ms after the last move: too slow to
        // fling, so the PT is left still.
        for (int i = 1; i <= 6; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, at[0] + i * 5, at[1], 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, at[0] + 30, at[1], 0));
        MainLooper.run(300);

        View gyroButton = toolbar().getView().findViewById(R.id.gyroImageButton);
        // The gyro button is only checked once the PT has stopped.
        assertEquals(View.VISIBLE, gyroButton.getVisibility());
        gyroButton.performClick();
        MainLooper.run(100);

        // 0.5 rad/s about x, 0.2 about y, portrait; the DLTV at zoom 0 sees 58 degrees
        for (int i = 1; i <= 3; i++) {
            // Timestamps are 20,000,000 ns (20 ms) apart, so each event carries a real time step.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE))
                    .setValues(new float[]{0.5f, 0.2f, 0f}).setTimestamp(i * 20000000L).build());
            MainLooper.run(100);
        }
        MainLooper.until("PT speeds", 5000, () -> standIn.getPtSpeeds()[0] != 0);
        // Rotation about y drives pan with its sign flipped, and rotation about x drives tilt,
        // both scaled by 58 / 50: toDegrees(0.2) = 11.459 gives -13.29, and toDegrees(0.5) =
        // 28.648 gives 33.23.
        assertEquals(-Math.toDegrees(0.2) * 58 / 50, standIn.getPtSpeeds()[0], 0.01);
        assertEquals(Math.toDegrees(0.5) * 58 / 50, standIn.getPtSpeeds()[1], 0.01);

        // Turned off: the PT stops
        gyroButton.performClick();
        MainLooper.until("PT stop", 5000, () -> standIn.getPtSpeeds()[0] == 0 && standIn.getPtSpeeds()[1] == 0);
    }

    @Test
    public void sliderAndPinchSetTheZoomWhichTheSliderFollows() throws Exception {
        openSensorScreen();
        takeControl();
        final SeekBar slider = (SeekBar) screen.get().findViewById(R.id.zoomSliderBar);
        // The slider is only touched once it has become visible.
        MainLooper.until("zoom slider", 10000, () -> slider.getVisibility() == View.VISIBLE);

        // Slider dragged from the bottom to half its height: 50 %
        View window = screen.get().getWindow().getDecorView();
        float[] at = centre(slider, window);
        long t = SystemClock.uptimeMillis();
        // Down one pixel above the slider's bottom edge, then moved to its centre: half the
        // height, expected as zoom 50.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1] + slider.getHeight() / 2f - 1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0], at[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0], at[1], 0));
        MainLooper.until("zoom 50", 5000, () -> standIn.getZoom(4) == 50);
        final NexusSensor sensor = Network.getInstance().getNexusSensorList().get(0);
        // The sensor object must report the same 50 back, which is what the slider later follows.
        MainLooper.until("zoom 50 reported", 5000, () -> sensor.getActiveCamera().getZoomPercentage() == 50);

        // Fingers spread on the video: more zoom, and the slider follows what the sensor reports.
        float[] p = centre(video(), window);
        t = SystemClock.uptimeMillis();
        // The first finger goes down at the same point that twoFingers keeps as pointer 0.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] - 100, p[1] - 50, 0));
        // The second pointer (index 1, shifted into the action) starts at centre + (60, 30).
        window.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p, 60, 30));
        // 300 ms of the app's clock between moves: the app sends at most one zoom each 250 ms
        for (int i = 1; i <= 4; i++) {
            // The second finger moves out by 15, 8 each step, reaching 120, 62 at step four, the
            // point used for its POINTER_UP.
            window.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, p, 60 + i * 15, 30 + i * 8));
            // idleFor moves Robolectric's clock 300 ms, more than the 250 ms gap between zoom
            // sends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        window.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p, 120, 62));
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0] - 100, p[1] - 50, 0));
        MainLooper.until("zoom in", 5000, () -> standIn.getZoom(4) > 50);
        MainLooper.until("slider follows", 10000, () -> slider.getProgress() == standIn.getZoom(4));

        // Giving control back stops the zoom first
        toolbar().getView().findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("zoom stop", 5000, () -> standIn.getActionsReceived().contains("DLTVZoomStop"));
    }

    @Test
    public void uninitialisedPtIsInitialisedWhenTheUserAccepts() throws Exception {
        // The PT mode is set before the screen opens, so requesting control shows the
        // not-initialised dialog and the sensor starts without MovingPT.
        standIn.setPtMode(-1);
        openSensorScreen();
        toolbar().getView().findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.get().getString(R.string.dialog_body_pt_not_initialized_text), shadowOf(dialog).getMessage().toString());
        final NexusSensor sensor = Network.getInstance().getNexusSensorList().get(0);
        assertTrue(!sensor.getCapabilities().hasSensorCapability(VideoDeviceCapability.MovingPT));

        // Accepting must make the app send PTInitialize, after which the capability appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.until("moving PT", 10000, () -> sensor.getCapabilities().hasSensorCapability(VideoDeviceCapability.MovingPT));
        assertTrue(standIn.getActionsReceived().contains("PTInitialize"));
        // ... and the drag controls start on it
        MainLooper.until("PT timeouts set", 10000, () -> standIn.getActionsReceived().contains("PTAzimuthMoveTimeoutSet"));
    }

    /** The sensor saved (and a second, unreachable one: two pages), then the app started until it shows the video. */
    private void openSensorScreen() throws Exception {
        for (int port : new int[]{standIn.getCgiPort(), 1}) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("Host", "127.0.0.1");
            info.put("CGIPort", port);
            info.put("FriendlyName", "Stand-in sensor " + port);
            Network.getInstance().addNexusSensor(new NexusSensorInfo().init(info));
        }
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        final Intent[] next = new Intent[1];
        MainLooper.until("splash screen", 5000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The screen is built from the splash screen's own intent, so it gets whatever that intent
        // carries.
        screen = Robolectric.buildActivity(MultiSensorActivity.class, next[0]).setup();
        MainLooper.until("video", 20000, () -> PanelsTestSupport.find(screen.get(), VideoFragment.class) != null);
        // the user waits for the picture: the sensor has reported its active camera
        final NexusSensor sensor = Network.getInstance().getNexusSensorList().get(0);
        // Waiting for the active camera means later calls to getActiveCamera() in the tests do not
        // return null.
        MainLooper.until("active camera", 10000, () -> sensor.getActiveCamera() != null);
    }

    /** The toolbar's control button, then the drag controls set the PT's move timeouts. */
    private void takeControl() throws Exception {
        toolbar().getView().findViewById(R.id.requestControlImageButton).performClick();
        // The first PTAzimuthMoveTimeoutSet is taken as the sign that the drag controls have
        // started; the extra 300 ms lets the main looper run on before the test acts.
        MainLooper.until("control", 10000, () -> standIn.getActionsReceived().contains("PTAzimuthMoveTimeoutSet"));
        MainLooper.run(300);
    }

    private QuickToolbarFragment toolbar() {
        return PanelsTestSupport.find(screen.get(), QuickToolbarFragment.class);
    }

    private View video() {
        // Touches in the tests aim at the video surface layout inside the VideoFragment, not the
        // fragment's root view.
        return PanelsTestSupport.find(screen.get(), VideoFragment.class).getView().findViewById(R.id.videoSurfaceViewLayout);
    }

    /** Centre of the view in the coordinates of one of its ancestors. */
    private static float[] centre(View view, View ancestor) {
        int[] v = new int[2];
        int[] a = new int[2];
        view.getLocationInWindow(v);
        ancestor.getLocationInWindow(a);
        // Example: view at (40, 200), size 300 x 100, ancestor at (0, 24) gives (190, 226).
        return new float[]{v[0] - a[0] + view.getWidth() / 2f, v[1] - a[1] + view.getHeight() / 2f};
    }

    /** Two fingers at centre -/+ (dx, dy). */
    private static MotionEvent twoFingers(long downTime, int action, float[] centre, float dx, float dy) {
        // Pointer ids 0 and 1, each with pressure and size 1.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer 0 stays fixed at centre - (100, 50); only pointer 1 moves.
        coords[0].x = centre[0] - 100;
        coords[0].y = centre[1] - 50;
        coords[1].x = centre[0] + dx;
        coords[1].y = centre[1] + dy;
        // Eight arguments follow the coordinates: meta state 0, button state 0, x and y precision
        // 1, device id 0, edge flags 0, source 0 and flags 0, with the event time taken now.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
