package com.zentetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.testing.MainLooper;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens the sensors screen as the app does at its start: sensors saved as the user would have
 * added them, SplashScreenActivity, then the activity it starts.
 */
final class SensorsScreen {

    private SensorsScreen() {
    }

    /** Saves a sensor at 127.0.0.1:cgiPort (TCP video, video information shown). */
    static void saveSensor(String name, int cgiPort) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", cgiPort);
        info.put("FriendlyName", name);
        info.put("TransportType", 0);
        info.put("ShowVideoInfo", true);
        Network.getInstance().addNexusSensor(new NexusSensorInfo().init(info));
    }

    /** Starts the app from its splash screen and returns the screen it opens. */
    static ActivityController<? extends android.app.Activity> startApp(Class<? extends android.app.Activity> expected) throws Exception {
        // The sounds the screen plays are short tones the media player shadow knows nothing of.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // As the application does when it starts: the saved list, the first sensor active.
        Network.getInstance().reloadNexusSensorsFromSharedPreferences();
        // setup runs the splash screen through create, start and resume.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen must have started its next screen within 1.2 s of looping.
        MainLooper.run(1200);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash screen is destroyed before the next screen is built, so only one screen is
        // alive.
        splash.pause().stop().destroy();
        if (!next.getComponent().getClassName().equals(expected.getName())) throw new AssertionError("opened " + next);
        // Built from the splash screen's own intent, so any extras it set reach the new screen.
        return Robolectric.buildActivity(expected, next).setup();
    }

    static ActivityController<MultiSensorActivity> startSensorsScreen() throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<MultiSensorActivity> controller = (ActivityController<MultiSensorActivity>) startApp(MultiSensorActivity.class);
        return controller;
    }

    static NexusSensor sensor(int index) {
        // The index follows the saved-list order.
        return Network.getInstance().getNexusSensorList().get(index);
    }

    /** The page of the active sensor shows the sensor's view (video, toolbar, panels). */
    static boolean showsSensorView(MultiSensorActivity activity) {
        View view = activity.findViewById(R.id.mainFragmentSensorMultivideoLayout);
        // isShown requires the layout and every ancestor to be visible, and the video layout must
        // also exist.
        return view != null && view.isShown() && activity.findViewById(R.id.videoSurfaceViewLayout) != null;
    }

    /** Leaves the screen and forgets the saved sensors. */
    static void close(ActivityController<?> controller) {
        if (controller != null) controller.pause().stop().destroy();
        // Index 0 is removed until the list is empty, which stays valid while the list shrinks.
        while (Network.getInstance().getNexusSensorList().size() > 0) {
            Network.getInstance().removeNexusSensor(sensor(0));
        }
    }
}
