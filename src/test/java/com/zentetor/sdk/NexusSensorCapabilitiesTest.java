/*
 * Registers a local-broadcast receiver for capability-update notifications, then builds a sensor
 * whose active camera answers zoom queries at once with an empty JSON object. It fires a zoom
 * update and a recording update back to back and only then drains the main looper. The receiver
 * reads the capability id and value from the application's notification-objects map, not from the
 * intent. The assertion therefore checks that each broadcast still carries its own pair when both
 * updates are pending before either is delivered.
 */
package com.zentetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DLTVDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capability updates tell their listeners (the video's zoom and pan/tilt controls, the toolbar)
 * each its own capability and value, also when the sensor's answers come in together.
 */
@RunWith(RobolectricTestRunner.class)
public class NexusSensorCapabilitiesTest {

    @Test
    public void updatesInOneTurnEachReachTheListenersWithTheirOwnValue() {
        final List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The map is read when the looper delivers the broadcast, not when the update was
                // posted, so this line sees whatever the map holds at delivery time.
                HashMap<String, Object> objects = FLIRMobileApplication.getInstance().getNotificationObjects();
                told.add(objects.get("NexusSensorCapabilitiesNotificationDataCapabilityId") + "=" + objects.get("NexusSensorCapabilitiesNotificationDataCapabilityValue"));
            }
        }, new IntentFilter("NexusSensorCapabilitiesDidUpdateCapabilityNotification"));
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", 1);
        // Host and port only complete the sensor info; the zoom answer comes from the override
        // below, not over the network.
        NexusSensor sensor = new NexusSensor(new NexusSensorInfo().init(info));
        sensor.setActiveCamera(new DLTVDevice(2, 4, sensor) {
            @Override
            public void getZoomPercentage(INexusCommandRequestResponseDelegate delegate) {
                // Answering synchronously with an empty object and no error is the case the
                // expected "Zoom=true" rests on.
                delegate.handleResponse(new JSONObject(), null);
            }
        });
        NexusSensorCapabilities capabilities = sensor.getCapabilities();
        // The data source answers false, which the expected "VideoRecord=false" relies on.
        capabilities.setCapabilitiesDataSource(() -> false);

        // the zoom answer and the periodic recording check in the same turn of the main thread
        capabilities.updateActiveCameraZoomCapability(null);
        capabilities.updateActiveCameraRecordingCapability(null);
        // Nothing is delivered before this idle, so both updates are pending together, and the
        // list order checks that they arrive in the order requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Zoom=true", "VideoRecord=false"), told);
    }
}
