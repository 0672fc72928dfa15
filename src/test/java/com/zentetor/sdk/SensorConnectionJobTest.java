/*
 * Starts SensorStandIn, adds a sensor with its CGI port to the Network singleton, and finds the
 * resulting NexusSensor by comparing infos. It connects and then steps the main looper with
 * MainLooper.until through each phase in turn: the connect callback, the first three CGI actions,
 * the device types, the active camera with its stream, and the PT and zoom capabilities. Stopping
 * SensorStandIn comes last, and the receiver from listenTo must then catch the disconnect
 * notification. tearDown disconnects the sensor and removes it from the singleton, so the
 * singleton does not carry this sensor into later tests.
 */
package com.zentetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.utils.Definitions.VideoDeviceCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The job: a sensor added with the stand-in's address connects, its devices come up with their
 * capabilities, polling runs and a lost sensor is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectionJobTest {

    private SensorStandIn standIn;
    private NexusSensor sensor;
    private final List<String> notifications = new ArrayList<>();

    @After
    public void tearDown() {
        // sensor stays null when the test fails before the lookup loop finds it, and standIn is
        // null once the test has stopped it itself.
        if (sensor != null) {
            sensor.disconnect();
            Network.getInstance().removeNexusSensor(sensor);
        }
        if (standIn != null) standIn.stop();
    }

    @Test
    public void addedSensorConnectsPollsAndReportsItsLoss() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        listenTo("ServerDeviceDidDisconnectNotification");
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", standIn.getCgiPort());
        info.put("FriendlyName", "Stand-in sensor");
        NexusSensorInfo sensorInfo = new NexusSensorInfo().init(info);
        Network.getInstance().addNexusSensor(sensorInfo);
        for (NexusSensor added : Network.getInstance().getNexusSensorList()) {
            // The info is compared with each sensor's copy, so the match relies on
            // NexusSensorInfo.equals and not on identity.
            if (sensorInfo.equals(added.getCopyOfAssociatedNexusSensorInfo())) sensor = added;
        }

        final Message[] connected = new Message[1];
        final boolean[] done = {false};
        sensor.connect(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                connected[0] = message;
                done[0] = true;
                return true;
            }
        });
        // The connect callback only arrives while the main looper is stepped, so the test must
        // poll rather than block.
        MainLooper.until("connect", 10000, () -> done[0]);
        // A null message is success; any message delivered to the callback counts as a failed
        // connect.
        assertNull("connect failed", connected[0]);
        assertTrue(sensor.isConnected());
        // Later actions may follow from polling, so only the first three are compared, and their
        // order matters.
        assertEquals(Arrays.asList("SERVERWhoAmI", "SERVERNetworkConfigGet", "SERVERDeviceConfigGet"),
                standIn.getActionsReceived().subList(0, 3));
        List<Integer> types = new ArrayList<>();
        for (NexusDevice device : sensor.getDevices()) types.add(device.getDeviceType());
        // The types are listed in the order getDevices returns them, so a change of order fails
        // this check as well.
        assertEquals(Arrays.asList(1, 4, 5, 12), types);

        // The polls attach the video stream to the DLTV camera and make it the active one
        final DeviceWithVideo dltv = (DeviceWithVideo) sensor.getDevices(4).get(0);
        // The camera becomes active and gets its stream only after polls run, so the test waits
        // for both conditions together.
        MainLooper.until("active camera", 10000, () -> sensor.getActiveCamera() == dltv && dltv.getVideoStreams().size() == 1);
        assertEquals("udp://127.0.0.1:5004", dltv.getVideoStreams().get(0).getDestinationNetwork());
        final NexusSensorCapabilities capabilities = sensor.getCapabilities();
        // Both updates are requested with null delegates; the result is observed only through
        // hasSensorCapability in the wait below.
        capabilities.updateNexusSensorPTCapability(null);
        capabilities.updateActiveCameraZoomCapability(null);
        MainLooper.until("capabilities", 10000, () -> capabilities.hasSensorCapability(VideoDeviceCapability.MovingPT)
                && capabilities.hasSensorCapability(VideoDeviceCapability.Zoom));

        // Nulled so that tearDown does not stop it a second time.
        standIn.stop();
        standIn = null;
        // This is the longest wait, giving the sensor time to notice that the server is gone and
        // to broadcast the loss.
        MainLooper.until("disconnect", 20000, () -> notifications.contains("ServerDeviceDidDisconnectNotification"));
        assertFalse(sensor.isConnected());
    }

    private void listenTo(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Only action names are recorded, and the test checks them with contains, so duplicates do
        // no harm.
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent.getAction());
            }
        }, filter);
    }
}
