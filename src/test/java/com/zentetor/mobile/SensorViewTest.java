package com.zentetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.stubs.ShadowVideoPlayerLib;
import com.zentetor.testing.MainLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A connected sensor's page: live video with its information panel, the quick toolbar and the
 * snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorViewTest {

    /**
     * Folder where the snapshot tests look for new files and expect each snapshot's parent to be.
     */
    private static final File SNAPSHOT_FOLDER = new File("/storage/emulated/0/FLIR Mobile");

    private SensorStandIn standIn;
    private ActivityController<MultiSensorActivity> controller;
    private MultiSensorActivity activity;
    private NexusSensor sensor;
    /**
     * Folders on the path to SNAPSHOT_FOLDER that did not exist before the test, child first, so
     * deleting them in list order removes each once it is empty.
     */
    private final List<File> createdFolders = new ArrayList<>();
    /**
     * Each file takeSnapshot found; these are deleted in tearDown before the folders.
     */
    private final List<File> snapshots = new ArrayList<>();

    @Before
    public void openConnectedSensor() throws Exception {
        // Walks up from the snapshot folder until it reaches an existing ancestor; if only the
        // emulated storage root exists, the list holds just the snapshot folder.
        for (File folder = SNAPSHOT_FOLDER; folder != null && !folder.exists(); folder = folder.getParentFile()) {
            createdFolders.add(folder);
        }
        standIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        controller = SensorsScreen.startSensorsScreen();
        activity = controller.get();
        sensor = SensorsScreen.sensor(0);
        // Up to 15 s: the sensor view must be shown and the player must have a URL, so every test
        // starts with video playing.
        MainLooper.until("video playing", 15000, () -> SensorsScreen.showsSensorView(activity) && ShadowVideoPlayerLib.getUrl() != null);
    }

    @After
    public void tearDown() {
        SensorsScreen.close(controller);
        standIn.stop();
        for (File snapshot : snapshots) snapshot.delete();
        for (File folder : createdFolders) folder.delete();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void activeSourceIsPlayedWithItsInformationAndCrop() throws Exception {
        // The FPS line must match the rate the player shadow reports, which shows the panel is
        // filled from stream information.
        MainLooper.until("stream information", 5000, () -> text(R.id.infoFPS).equals("FPS: " + ShadowVideoPlayerLib.PLAYING_FPS));
        // The player is expected to render at the surface view's exact size.
        View video = ((VideoSurfaceViewLayout) activity.findViewById(R.id.videoSurfaceViewLayout)).getSurfaceView();

        assertEquals("udp://127.0.0.1:5004", ShadowVideoPlayerLib.getUrl());
        assertTrue(ShadowVideoPlayerLib.isTcpTransport());
        assertEquals(video.getWidth(), ShadowVideoPlayerLib.getWidth());
        assertEquals(video.getHeight(), ShadowVideoPlayerLib.getHeight());
        // The surface keeps the stream's 640 x 480 aspect ratio within 0.02.
        assertEquals(640f / 480f, (float) video.getWidth() / video.getHeight(), 0.02f);
        assertEquals("Url: udp://127.0.0.1:5004", text(R.id.infoSensorUrl));
        assertEquals("Size: 640x480", text(R.id.infoSize));
        assertEquals("Byte rate: 200 KB/s", text(R.id.infoByteRate));
        assertEquals("Type: TCP", text(R.id.infoType));
        // The visible camera's crop configuration is none
        assertArrayEquals(new int[]{0, 0, 0, 0}, ShadowVideoPlayerLib.getCrop());
        // The stand-in's frame is what the screen shows
        int[] corner = new int[2];
        video.getLocationInWindow(corner);
        // Samples a point 85% across and 20% down inside the video surface; native graphics mode
        // makes this the colour of the frame the shadow drew.
        assertEquals(ShadowVideoPlayerLib.FRAME_COLOR, screen().getPixel(corner[0] + video.getWidth() * 17 / 20, corner[1] + video.getHeight() / 5));
        // Saves the window as a PNG under target/screens for inspection; nothing is asserted on
        // it.
        picture("sensor-view");

        // The IR camera, made active by the user, is played with the sensor's crop configuration
        // (fractions of the frame) in the player's pixels, rounded (281 x 211: halves)
        standIn.setIrCrop(0.25, 0.5, 0.75, 1);
        // Switching the camera needs the control token, so the token is requested and awaited
        // first.
        activity.findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("token held", 10000, () -> sensor.getServerDevice().hasToken());
        activity.findViewById(R.id.toggleVideoStreamImageButton).performClick();
        // The crop is left, top, width and height in player pixels: for a 640 x 480 view the
        // fractions give 160, 240, 320, 240.
        int[] crop = {Math.round(video.getWidth() * 0.25f), Math.round(video.getHeight() * 0.5f), Math.round(video.getWidth() * 0.5f), Math.round(video.getHeight() * 0.5f)};
        MainLooper.until("IR crop", 10000, () -> Arrays.equals(crop, ShadowVideoPlayerLib.getCrop()));
        assertEquals(5, standIn.getActiveCameraType());

        // Pausing the screen must stop playback.
        controller.pause();
        assertFalse(ShadowVideoPlayerLib.isPlaying());
    }

    @Test
    public void lockRequestsAndReleasesTheTokenAndFollowsTheSensorTakingItBack() throws Exception {
        ImageButton lock = (ImageButton) activity.findViewById(R.id.requestControlImageButton);
        ImageButton gyro = (ImageButton) activity.findViewById(R.id.gyroImageButton);
        ImageButton toggle = (ImageButton) activity.findViewById(R.id.toggleVideoStreamImageButton);
        // Without the token the lock shows open; each button's state is read as the drawable
        // resource it shows.
        assertEquals(R.drawable.ic_lock_open_white, picture(lock));

        lock.performClick();
        // Waits for both the server's token and the closed blue lock, since the icon updates after
        // the token arrives.
        MainLooper.until("token held", 10000, () -> sensor.getServerDevice().hasToken() && picture(lock) == R.drawable.ic_lock_close_white_blue);
        assertEquals(sensor.getServerDevice().getSessionId(), standIn.getTokenHolder());
        assertEquals(R.drawable.ic_cameras_blue, picture(toggle));
        // The camera switch and gyro buttons appear only after the token is held, so they are
        // polled.
        MainLooper.until("camera switch offered", 5000, () -> toggle.getVisibility() == View.VISIBLE);
        MainLooper.until("gyro offered", 5000, () -> gyro.getVisibility() == View.VISIBLE);
        gyro.performClick();
        assertEquals(R.drawable.ic_gyro_blue, picture(gyro));

        // With the token the active camera is switched on the sensor (IR / visible)
        toggle.performClick();
        assertEquals(activity.getString(R.string.quick_toolbar_toggle_active_camera), ShadowToast.getTextOfLatestToast());
        MainLooper.until("IR camera active", 5000, () -> standIn.getActiveCameraType() == 5);

        lock.performClick();
        MainLooper.until("token released", 10000, () -> !sensor.getServerDevice().hasToken() && picture(lock) == R.drawable.ic_lock_open_white);
        assertEquals(-1, standIn.getTokenHolder());
        assertEquals(R.drawable.ic_cameras, picture(toggle));
        assertEquals("one view camera switches only with the token", View.GONE, toggle.getVisibility());
        assertEquals(R.drawable.ic_gyro, picture(gyro));

        // Another client asks for control: the sensor takes the token back
        lock.performClick();
        MainLooper.until("token held again", 10000, () -> picture(lock) == R.drawable.ic_lock_close_white_blue);
        int otherClient = standIn.requestTokenAsOtherClient();
        MainLooper.until("token taken back", 15000, () -> picture(lock) == R.drawable.ic_lock_open_white);
        assertEquals(otherClient, standIn.getTokenHolder());
        assertFalse(sensor.getServerDevice().hasToken());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotIsSavedWithSoundAndNotificationWhoseDeleteActionRemovesIt() throws Exception {
        // Installed before the snapshot, so the shutter sound's data source is counted.
        AtomicInteger sounds = countSounds();
        File snapshot = takeSnapshot();

        byte[] png = new byte[8];
        try (FileInputStream in = new FileInputStream(snapshot)) {
            // Reads the first eight bytes, which must be the standard PNG file signature.
            assertEquals(8, in.read(png));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, png);
        assertEquals(1, sounds.get());
        Notification notification = notification();
        // Delete is the first action and gallery the second.
        assertEquals(2, notification.actions.length);
        assertEquals(activity.getString(R.string.delete_action_notification), notification.actions[0].title.toString());
        assertEquals(activity.getString(R.string.gallery_action_notification), notification.actions[1].title.toString());

        // Firing the delete action's pending intent must remove the file and cancel the
        // notification.
        notification.actions[0].actionIntent.send();
        MainLooper.run(100);
        assertFalse(snapshot.exists());
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void secondSnapshotOfTheSameMinuteIsNumbered() throws Exception {
        // Both snapshots must fall in one minute
        if (Calendar.getInstance().get(Calendar.SECOND) > 45) Thread.sleep((61 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L);
        // Formats the current minute as the file name stem the screen is expected to give
        // snapshots.
        String minute = new SimpleDateFormat("yyyyMMddKKmm").format(new Date());

        File first = takeSnapshot();
        File second = takeSnapshot();

        assertEquals(minute + ".png", first.getName());
        // A second file in the same minute gets the (2) suffix instead of overwriting the first.
        assertEquals(minute + "(2).png", second.getName());
        assertEquals(SNAPSHOT_FOLDER, first.getParentFile());
    }

    /** Presses the snapshot button and returns the file it wrote. */
    private File takeSnapshot() throws Exception {
        // Names present before the click, so the new file is found by difference; a missing folder
        // counts as empty.
        final List<String> before = Arrays.asList(SNAPSHOT_FOLDER.exists() ? SNAPSHOT_FOLDER.list() : new String[0]);
        activity.findViewById(R.id.snapshotImageButton).performClick();
        final File[] written = new File[1];
        // Polls for a new file and exactly one posted notification; if several names are new, the
        // last one listed is kept.
        MainLooper.until("snapshot notified", 10000, () -> {
            for (String name : SNAPSHOT_FOLDER.exists() ? SNAPSHOT_FOLDER.list() : new String[0]) {
                if (!before.contains(name)) written[0] = new File(SNAPSHOT_FOLDER, name);
            }
            return written[0] != null && shadowOf(notificationManager()).getAllNotifications().size() == 1;
        });
        // Recorded right away, so tearDown deletes the file even if a later assert fails.
        snapshots.add(written[0]);
        // 600 ms more let the screen finish its work after the notification before the next click
        // or assert.
        MainLooper.run(600);
        return written[0];
    }

    private static AtomicInteger countSounds() {
        final AtomicInteger sounds = new AtomicInteger();
        // Every data source given to the media player calls the provider, so the count is the
        // number of sounds prepared; each reports a 200 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        return sounds;
    }

    private Notification notification() {
        // The first posted notification; callers expect exactly one.
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int picture(ImageButton button) {
        // Resource id the button's drawable was created from, compared against R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap the size of the decor view; pixel colours are real
        // only under native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void picture(String name) throws Exception {
        // Creates the output folder first; the PNG is written at quality 100.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
