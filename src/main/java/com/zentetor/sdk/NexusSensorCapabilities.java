/*
 * Tracks in an enum set which video capabilities a sensor has, and refreshes each one from the
 * sensor's device layout, a live command query or a data source. Each update method works out a
 * boolean and stores it in the set if it differs. It then broadcasts the value synchronously
 * through the application's shared notification map and passes the result to the optional callback
 * in arg1 of a Message. Zoom and pan/tilt are decided from asynchronous command responses, video
 * switch and recording synchronously. A pan/tilt device reporting mode -1 or 4 is handed to the
 * delegate together with the caller's callback.
 */
package com.zentetor.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.PTDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

public class NexusSensorCapabilities {

    /**
     * Starts empty, so every capability reads false until an update sets it. The getter returns
     * the set itself, so callers can change it.
     */
    private Set<Definitions.VideoDeviceCapability> sensorCapabilities;
    private INexusSensorCapabilitiesDelegate capabilitiesDelegate = null;
    private INexusSensorCapabilitiesDataSource capabilitiesDataSource = null;

    /**
     * Sensor whose devices and active camera are inspected; set once by the constructor.
     */
    private NexusSensor nexusSensor = null;

    public NexusSensorCapabilities(NexusSensor nexusSensor){
        this.nexusSensor = nexusSensor;
        sensorCapabilities = EnumSet.noneOf(Definitions.VideoDeviceCapability.class);
    }

    public Set<Definitions.VideoDeviceCapability> getSensorCapabilities() {
        return sensorCapabilities;
    }

    public INexusSensorCapabilitiesDelegate getCapabilitiesDelegate() {
        return capabilitiesDelegate;
    }

    public void setCapabilitiesDelegate(INexusSensorCapabilitiesDelegate capabilitiesDelegate) {
        this.capabilitiesDelegate = capabilitiesDelegate;
    }

    public INexusSensorCapabilitiesDataSource getCapabilitiesDataSource() {
        return capabilitiesDataSource;
    }

    public void setCapabilitiesDataSource(INexusSensorCapabilitiesDataSource capabilitiesDataSource) {
        this.capabilitiesDataSource = capabilitiesDataSource;
    }

    public boolean hasSensorCapability(Definitions.VideoDeviceCapability videoDeviceCapability)
    {
        return sensorCapabilities.contains(videoDeviceCapability);
    }

    /**
     * Adds or removes; either is a no-op when the set already matches.
     */
    public void setSensorCapability(Definitions.VideoDeviceCapability videoDeviceCapability, boolean value){
        if (value){
            sensorCapabilities.add(videoDeviceCapability);
        }
        else {
            sensorCapabilities.remove(videoDeviceCapability);
        }
    }

    /**
     * Zoom counts as present when the active camera's zoom-percentage query succeeds; the stored
     * value, notification and callback all follow from that response.
     */
    public void updateActiveCameraZoomCapability(final Handler.Callback callback){
        checkActiveCameraZoomCapability(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // The query result arrives as an int in arg1 and is converted back to a boolean.
                boolean hasCapability = Utils.intToBoolean(message.arg1);

                if (hasSensorCapability(Definitions.VideoDeviceCapability.Zoom) != hasCapability) {
                    setSensorCapability(Definitions.VideoDeviceCapability.Zoom, hasCapability);
                }

                // Broadcast on every update, even when the stored value did not change.
                sendNotificationOfCapability(Definitions.VideoDeviceCapability.Zoom, hasCapability);

                if (callback != null) {
                    // The caller gets the same message, so arg1 holds the zoom result.
                    callback.handleMessage(message);
                }

                return true;
            }
        });
    }

    /**
     * Video switch needs more than one device with video, plus either more than one view camera or
     * exactly one view camera and a token on the server device. Example: 2 video devices and 1
     * view camera with a token gives true, and false without the token. 3 devices and 2 view
     * cameras gives true whatever the token.
     */
    public void updateNexusSensorVideoSwitchCapability(final Handler.Callback callback){

        //videoswitch needs more than 1 video device, plus more than 1 view camera or a single view camera w/ token
        boolean hasMoreThanOneVideoDevice = false;

        //check if there are more than one devices that provide video
        if (nexusSensor.devicesWithVideo() != null && nexusSensor.devicesWithVideo().size() > 1) {
            hasMoreThanOneVideoDevice =  true;
        }

        boolean hasMoreThanOneViewCamera = false;

        //check if there are more than one view cameras (device type 12)
        if (nexusSensor.getDevices(Definitions.Device.Type.VIDEO) != null && nexusSensor.getDevices(Definitions.Device.Type.VIDEO).size() > 1) {
            hasMoreThanOneViewCamera = true;
        }

        boolean hasOnlyOneViewCamera = false;

        //ensures only one viewCamera exists, a device with video could always be a viewCamera though.
        if (nexusSensor.getDevices(Definitions.Device.Type.VIDEO) != null && nexusSensor.getDevices(Definitions.Device.Type.VIDEO).size() == 1) {
            hasOnlyOneViewCamera = true;
        }

        //single ViewCamera and token
        boolean hasMoreThanOneVideoDeviceWithToken = hasOnlyOneViewCamera && hasMoreThanOneVideoDevice && nexusSensor.getServerDevice().hasToken();

        boolean hasViewCamerasAndDevicesWithVideo = hasMoreThanOneVideoDevice && hasMoreThanOneViewCamera;

        boolean hasCapability = hasViewCamerasAndDevicesWithVideo || hasMoreThanOneVideoDeviceWithToken;

        if (hasSensorCapability(Definitions.VideoDeviceCapability.VideoSwitch) != hasCapability) {
            setSensorCapability(Definitions.VideoDeviceCapability.VideoSwitch, hasCapability);
        }

        sendNotificationOfCapability(Definitions.VideoDeviceCapability.VideoSwitch, hasCapability);

        if (callback != null) {
            Message message = new Message();
            message.arg1 = Utils.booleanToInt(hasCapability);
            callback.handleMessage(message);
        }
    }

    /**
     * Any fixed-mount pan/tilt device rules out moving pan/tilt at once. Otherwise the mode of the
     * first pan/tilt device is queried, and the result arrives later in the inner callback.
     */
    public void updateNexusSensorPTCapability(final Handler.Callback callback){

        boolean mayHaveCapability = checkMovingPTCapability();

        // Used only on the synchronous path; the inner callback receives and passes on the message
        // built by checkPTMode instead.
        Message message = new Message();

        if (mayHaveCapability) {
            checkPTMode(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean hasCapability = Utils.intToBoolean(message.arg1);

                    if (hasSensorCapability(Definitions.VideoDeviceCapability.MovingPT) != hasCapability) {
                        setSensorCapability(Definitions.VideoDeviceCapability.MovingPT, hasCapability);
                    }

                    sendNotificationOfCapability(Definitions.VideoDeviceCapability.MovingPT, hasCapability);

                    if (callback != null) {
                        message.arg1 = Utils.booleanToInt(hasCapability);
                        callback.handleMessage(message);
                    }

                    return true;
                }
            });
        }else{
            // Set directly without comparing first; removing an absent capability changes nothing.
            setSensorCapability(Definitions.VideoDeviceCapability.MovingPT, false);
            sendNotificationOfCapability(Definitions.VideoDeviceCapability.MovingPT, false);
            if (callback != null) {
                message.arg1 = Utils.booleanToInt(false);
                callback.handleMessage(message);
            }
        }
    }

    /**
     * With no data source set, nothing happens: no update, no notification, no callback. Otherwise
     * it asks the data source and follows the usual store, notify and callback steps.
     */
    public void updateActiveCameraRecordingCapability(final Handler.Callback callback){
        if (capabilitiesDataSource != null) {
           boolean hasCapability = capabilitiesDataSource.hasRecordingCapability();

            if (hasSensorCapability(Definitions.VideoDeviceCapability.VideoRecord) != hasCapability) {
                setSensorCapability(Definitions.VideoDeviceCapability.VideoRecord, hasCapability);
            }

            sendNotificationOfCapability(Definitions.VideoDeviceCapability.VideoRecord, hasCapability);

            if (callback != null) {
                Message message = new Message();
                message.arg1 = Utils.booleanToInt(hasCapability);
                callback.handleMessage(message);
            }
        }
    }

    /**
     * The payload goes through a shared application map rather than the Intent, so the broadcast
     * is delivered at once: a later one would otherwise overwrite the values of one not yet
     * delivered.
     */
    private void sendNotificationOfCapability(Definitions.VideoDeviceCapability videoDeviceCapability, boolean value){
        Intent intent = new Intent("NexusSensorCapabilitiesDidUpdateCapabilityNotification");

        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensorCapabilities", this);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensorCapabilitiesNotificationDataCapabilityId", videoDeviceCapability);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensorCapabilitiesNotificationDataCapabilityValue", value);
        // sendBroadcastSync runs the matching receivers on this thread before returning.
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * Reports true in arg1 only for a JSON response without error. With no active camera no query
     * is made and the callback is never invoked, so the zoom update produces no notification.
     */
    private void checkActiveCameraZoomCapability(final Handler.Callback callback){
        if (nexusSensor.getActiveCamera() != null){
            nexusSensor.getActiveCamera().getZoomPercentage(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                @Override
                public void handleResponse(JSONObject json, Error error) {

                    if (callback != null){
                        Message message = new Message();
                        message.arg1 = Utils.booleanToInt(error == null && json != null);
                        callback.handleMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Queries the first pan/tilt device's mode and answers true unless the query fails or the mode
     * is -2. Modes -1 and 4 clear MovingPT and hand the callback to the delegate instead of
     * answering. With no pan/tilt device it answers false at once.
     */
    private void checkPTMode(Handler.Callback callback) {

        final Message message = new Message();

        // device type 1: pan/tilt devices
        PTDevice ptDevice = (nexusSensor.getDevices(Definitions.Device.Type.PT) != null && nexusSensor.getDevices(Definitions.Device.Type.PT).size() > 0) ? (PTDevice)nexusSensor.getDevices(Definitions.Device.Type.PT).get(0) : null;

        if (ptDevice != null) {
            // Final copy so the response handler can read the mode from the device after the
            // request completes.
            final PTDevice device = ptDevice;
            ptDevice.PTModeGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                @Override
                public void handleResponse(JSONObject json, Error error) {

                    if (error == null && json != null) {
                        if (device.getPtMode() != -1 && device.getPtMode() != 4) {
                            if (device.getPtMode() == -2) {
                                message.arg1 = Utils.booleanToInt(false);
                                callback.handleMessage(message);
                            }
                            else {
                                message.arg1 = Utils.booleanToInt(true);
                                callback.handleMessage(message);
                            }
                        }
                        else {
                            // Cleared here without a notification; if no delegate is set, the
                            // caller's callback never runs.
                            setSensorCapability(Definitions.VideoDeviceCapability.MovingPT, false);
                            if (getCapabilitiesDelegate() != null){
                                getCapabilitiesDelegate().didDetectUninitializedPT(callback);
                            }
                        }
                    }
                    else {
                        message.arg1 = Utils.booleanToInt(false);
                        callback.handleMessage(message);
                    }
                }
            });
        }
        else {
            message.arg1 = Utils.booleanToInt(false);
            callback.handleMessage(message);
        }
    }

    /**
     * Returns false if any pan/tilt device has driver id 15, and true otherwise, including when
     * there are no pan/tilt devices at all.
     */
    private boolean checkMovingPTCapability(){

        boolean hasPTDeviceFixedMount = false;
        ArrayList<NexusDevice> deviceArrayList = nexusSensor.getDevices(Definitions.Device.Type.PT);

        if (deviceArrayList != null && deviceArrayList.size() > 0){
            for (NexusDevice item : deviceArrayList){
                // driver id 15: fixed mount pan/tilt
                if (item.getDriverId() == 15){
                    hasPTDeviceFixedMount = true;
                }
            }
        }

        return !(hasPTDeviceFixedMount);
    }

    /**
     * Supplies the recording answer; consulted only by updateActiveCameraRecordingCapability.
     */
    public interface INexusSensorCapabilitiesDataSource{
        public boolean hasRecordingCapability();
    }

    /**
     * Receives the callback from checkPTMode; the pan/tilt update completes only if this
     * implementation invokes it.
     */
    public interface INexusSensorCapabilitiesDelegate{
        public void didDetectUninitializedPT(Handler.Callback callback);
    }
}
