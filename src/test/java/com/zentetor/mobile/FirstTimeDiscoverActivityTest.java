/*
 * Robolectric tests of FirstTimeDiscoverActivity, each reaching the activity the way the app does,
 * by building SplashScreenActivity and following the intent it starts. DiscoveryTestSupport sets
 * shared state up before each test and tears it down after. Tests click the discover button and
 * check the message text, the button label and Network's discovery state. In one test a sensor
 * answers discovery, and the resulting sensor list and the start of MultiSensorActivity are
 * checked. The menu test checks that manual discovery opens DiscoveryActivity.
 */
package com.zentetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.mobile.discovery.DiscoveryActivity;
import com.zentetor.mobile.discovery.DiscoveryTestSupport;
import com.zentetor.sdk.Network;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeDiscoverActivityTest {

    private FirstTimeDiscoverActivity activity;

    @Before
    public void setUp() throws Exception {
        DiscoveryTestSupport.setUp();
    }

    @After
    public void tearDown() {
        DiscoveryTestSupport.tearDown();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.messageTextView)).getText().toString();
    }

    private Button discoverButton() {
        return (Button) activity.findViewById(R.id.discoverButton);
    }

    /**
     * Builds the activity from the splash screen's own intent, so whatever it carries is present;
     * first asserts that after 1200 ms of main looper time the splash screen starts this activity.
     */
    private void startFromSplashScreen() throws Exception {
        SplashScreenActivity splashScreenActivity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainLooper.run(1200);
        Intent intent = shadowOf(splashScreenActivity).getNextStartedActivity();
        assertEquals(FirstTimeDiscoverActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(FirstTimeDiscoverActivity.class, intent).setup().get();
    }

    @Test
    public void discoverAddsTheSensorFoundAndOpensTheSensorsScreen() throws Exception {
        final SensorStandIn standIn = StandInOnPort80.start();
        try {
            startFromSplashScreen();
            discoverButton().performClick();
            assertEquals(activity.getString(R.string.first_time_discover_message_discovering_text), message());
            assertEquals(activity.getString(R.string.first_time_discover_button_cancel_text), discoverButton().getText().toString());

            // sendAlive is called again each time the condition is checked, so an alive sent
            // before discovery was listening is repeated; the expected message is the count "1"
            // put in front of the found text.
            MainLooper.until("the stand-in found", 20000, () -> {
                standIn.sendAlive(1900, "127.0.0.1");
                return message().equals("1" + activity.getString(R.string.first_time_discover_message_sensor_found_text));
            });
            // Advances the main looper clock by the whole DISCOVERY_DURATION so discovery ends
            // without real waiting; the activity must then finish and have started
            // MultiSensorActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FirstTimeDiscoverActivity.DISCOVERY_DURATION));
            MainLooper.until("the sensors screen", 5000, () -> activity.isFinishing());

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MultiSensorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(1, Network.getInstance().getNexusSensorList().size());
            assertEquals(0, Network.getInstance().getActiveNexusSensorIndex());
            assertEquals("http://127.0.0.1:" + standIn.getCgiPort() + "/Nexus.cgi", Network.getInstance().getNexusSensorList().get(0).getUrl());
        } finally {
            // Runs even when an assertion fails, so the started sensor never outlives its test.
            standIn.stop();
        }
    }

    @Test
    public void withoutWifiNothingIsSearched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Wi-Fi is marked disconnected before the activity starts; a click must then show the
        // no-wifi text, keep the discover label and leave Network not discovering.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        startFromSplashScreen();

        discoverButton().performClick();
        MainLooper.run(200);

        assertEquals(activity.getString(R.string.first_time_discover_message_no_wifi_text), message());
        assertEquals(activity.getString(R.string.first_time_discover_button_discover_text), discoverButton().getText().toString());
        assertFalse(Network.getInstance().isDiscoveringSensors());
    }

    @Test
    public void cancelStopsAndNothingFoundSaysSo() throws Exception {
        startFromSplashScreen();

        discoverButton().performClick();
        MainLooper.until("discovery started", 5000, () -> Network.getInstance().isDiscoveringSensors());
        // A click while discovering acts as cancel: discovery stops, the label goes back to
        // discover and the message is emptied.
        discoverButton().performClick();
        MainLooper.until("discovery stopped", 5000, () -> !Network.getInstance().isDiscoveringSensors());
        assertEquals(activity.getString(R.string.first_time_discover_button_discover_text), discoverButton().getText().toString());
        assertEquals("", message());

        discoverButton().performClick();
        // With nothing answering, a full DISCOVERY_DURATION ends discovery with the no-sensors
        // text, and the activity stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FirstTimeDiscoverActivity.DISCOVERY_DURATION));
        MainLooper.until("the end of the discovery", 5000, () -> !Network.getInstance().isDiscoveringSensors());
        assertEquals(activity.getString(R.string.first_time_discover_message_no_sensors_text), message());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuOpensManualDiscovery() throws Exception {
        startFromSplashScreen();

        // The menu item must be handled, and the started DiscoveryActivity intent must carry
        // SHOW_MANUAL_DISCOVERY_EXTRA as true; the read defaults to false, so a missing extra
        // fails.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.manual_discovery_menu_item));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(DiscoveryActivity.SHOW_MANUAL_DISCOVERY_EXTRA, false));
    }
}
