package com.zentetor.sdk.cgi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.NexusSensorCapabilities;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.NexusDeviceFactory;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.VideoStreamDevice;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.zentetor.utils.Definitions;

/**
 * Class for Nexus sensor.
 */
public class NexusSensor implements VideoStreamDevice.IVideoStreamDeviceDelegate {

    private NexusSensorCapabilities capabilities;
    private NexusSensorInfo nexusSensorInfo;
    private ServerDevice serverDevice;
    private List<NexusDevice> devices;
    private String host;
    private int port;
    private String url;
    private DeviceWithVideo activeCamera;
    private DeviceWithVideo viewCamera;
    private SparseArray<ArrayList<NexusDevice>> devicesByType;
    private boolean shouldRequestDeviceConfig;
    /**
     * Shared by every NexusSensor instance, so only one control-request dialog can be open at a
     * time across all sensors.
     */
    private static boolean popUpOpened = false;
    private Handler coalescedHandler;
    private boolean sensorReady;
    /**
     * Runs 250 ms after a coalesced request is accepted and reopens the gate; coalescedRequest
     * cancels any pending run before posting again.
     */
    private Runnable coalescedTask = new Runnable() {
        @Override
        public void run() {
            sensorReady = true;
        }
    };

    /**
     * Constructor
     *
     * @param nexusSensorInfo the information describing the sensor to use
     */
    public NexusSensor(NexusSensorInfo nexusSensorInfo) {

        host = null;
        url = null;
        port = -1;
        serverDevice = null;
        devices = new ArrayList<>();
        activeCamera = null;
        viewCamera = null;
        capabilities = null;
        this.nexusSensorInfo = null;
        devicesByType = new SparseArray<>();
        shouldRequestDeviceConfig = true;
        sensorReady = true;

        // Created on the constructing thread, so that thread needs a Looper; the coalescing task
        // runs on it.
        coalescedHandler = new Handler();
        this.nexusSensorInfo = nexusSensorInfo;
        this.host = nexusSensorInfo.getHost();
        this.port = nexusSensorInfo.getNexusCGIPort();
        this.url = nexusSensorInfo.getNexusCGIUrl();
        serverDevice = new ServerDevice(this);
        capabilities = new NexusSensorCapabilities(this);
    }

    /**
     * Get the host associated with this Nexus sensor.
     *
     * @return a string containing a host address
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the URL (host:port) associated with this Nexus sensor
     *
     * @return string containing the Nexus CGI URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the port associated with this Nexus sensor
     *
     * @return an integer representing the Nexus sensor port
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the server device associated with this Nexus sensor.
     *
     * @return <code>ServerDevice</code> that is associated with this sensor.
     */
    public ServerDevice getServerDevice() {
        return serverDevice;
    }

    /**
     * Get all available devices for the Nexus sensor.
     *
     * @return a list of devices available for this Nexus sensor
     */
    public List<NexusDevice> getDevices() {
        return Collections.unmodifiableList(devices);
    }

    /**
     * Get the active camera associated with this Nexus sensor.
     *
     * @return the Camera device associated with this Nexus sensor or {@code null}
     * if a single camera is not specified
     */
    public DeviceWithVideo getActiveCamera() {
        return activeCamera;
    }

    /**
     * Set the active camera device associated with this Nexus sensor
     *
     * @param activeCamera <code>DeviceWithVideo</code> to set as active camera
     */
    public void setActiveCamera(DeviceWithVideo activeCamera) {
        this.activeCamera = activeCamera;
    }

    /**
     * Get the view camera associated with this Nexus sensor.
     *
     * @return the Camera device associated with this Nexus sensor or {@code null}
     * if a single camera is not specified
     */
    public DeviceWithVideo getViewCamera() {
        return viewCamera;
    }

    /**
     * Set the view camera device associated with this Nexus sensor.
     *
     * @param viewCamera <code>DeviceWithVideo</code> to set as view camera
     */
    public void setViewCamera(DeviceWithVideo viewCamera) {
        this.viewCamera = viewCamera;

        Intent intent = new Intent("NexusSensorDidChangeViewCameraNotification");
        // The sensor is stored under a shared key before the broadcast, because receivers fetch it
        // from there.
        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensor", this);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Get the capabilities of this Nexus sensor.
     *
     * @return a <code>NexusSensorCapabilities</code> object associated with this Nexus sensor.
     */
    public NexusSensorCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Retrieve the <code>NexusSensorInfo</code> that is associated with this <code>NexusSensor</code>.
     *
     * @return a copy of the <code>NexusSensorInfo</code> that is associated with this {@link NexusSensor}.
     */
    public NexusSensorInfo getCopyOfAssociatedNexusSensorInfo() {
        NexusSensorInfo returnValue = new NexusSensorInfo();
        returnValue.init(this.nexusSensorInfo.infoFromInstance());
        return returnValue;
    }

    /**
     * Updates the <code>NexusSensorInfo</code> associated with this <code>NexusSensor</code>.
     *
     * @param nexusSensorInfo a {@link NexusSensorInfo} object with the new information.
     */
    public void updateNexusSensorInfo(NexusSensorInfo nexusSensorInfo) {
        this.nexusSensorInfo = nexusSensorInfo;
        this.host = nexusSensorInfo.getHost();
        this.port = nexusSensorInfo.getNexusCGIPort();
        this.url = nexusSensorInfo.getNexusCGIUrl();
        // Persists all known sensors, so a change here takes effect on next start.
        Network.getInstance().saveNexusSensorsToSharedPreference();
    }

    /**
     * Initializes and connects to the Nexus sensor.
     *
     * @param callback callback to be executed when initialization is complete.
     */
    public void connect(final Handler.Callback callback) {
        probeDeviceConfiguration(new Handler.Callback() {
            // This connects to the sensor
            public boolean handleMessage(Message msg) {
                // An Error in msg.obj means the probe failed; devices are then neither connected
                // nor started, and the error message is passed on unchanged.
                if (msg != null && (msg.obj != null && msg.obj instanceof Error)) {
                    if (callback != null)
                        callback.handleMessage(msg);
                } else {
                    // Devices are connected only after the probe has filled the device list, so
                    // this runs inside the probe callback and not before it.
                    connectAllDevices();
                    serverDevice.startNMEARequest();
                    if (callback != null)
                        callback.handleMessage(null);
                }
                return true;
            }
        });
    }

    /**
     * Probe the Nexus sensor to get the initial device Configuration.
     *
     * @param callback callback to be executed after initial device configuration is complete.
     */
    public void probeDeviceConfiguration(final Handler.Callback callback) {

        serverDevice.connect(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg != null && (msg.obj != null && msg.obj instanceof Error)) {
                    // could not connect
                    callback.handleMessage(msg);
                } else {
                    // The configuration is fetched when no devices are known yet or a refresh was
                    // flagged; otherwise the existing device list is reported ready at once.
                    if (devices != null && (devices.size() == 0 || shouldRequestDeviceConfig)) {

                        serverDevice.SERVERDeviceConfigGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                            public void handleResponse(JSONObject jsonObject, Error error) {
                                if (error != null) {
                                    Message message = new Message();
                                    message.obj = error;
                                    // could not connect
                                    callback.handleMessage(message);
                                } else {
                                    JSONArray array = jsonObject.optJSONArray("Config");
                                    // When "Config" is missing, the caller is answered with an
                                    // error and the refresh flag stays set.
                                    if (array != null) {
                                        // Cleared once the array is present, so a later connect
                                        // skips the fetch.
                                        shouldRequestDeviceConfig = false;
                                        updateSensorDevices(array);

                                        // Post notification
                                        Intent intent = new Intent("NexusSensorDeviceListDidBecomeReadyNotification");
                                        // Receivers read the sensor from the shared notification
                                        // objects under the "NexusSensor" key, so it is stored
                                        // before the broadcast goes out.
                                        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensor", NexusSensor.this);
                                        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                                        callback.handleMessage(null);
                                    } else {
                                        Message message = new Message();
                                        message.obj = new Error("Device configuration missing");
                                        callback.handleMessage(message);
                                    }
                                }

                            }
                        });
                    } else {
                        // Post notification
                        Intent intent = new Intent("NexusSensorDeviceListDidBecomeReadyNotification");
                        FLIRMobileApplication.getInstance().getNotificationObjects().put("NexusSensor", NexusSensor.this);
                        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                        callback.handleMessage(null);
                    }
                }
                return true;
            }
        });

    }

    /**
     * Disconnect from the Nexus sensor.
     */
    public void disconnect() {
        disconnectAllDevices();
        serverDevice.disconnect();
    }


    /**
     * Is a session open for the Nexus sensor.
     *
     * @return a {@code Boolean} indicating if a session is open.
     */
    public boolean isConnected() {
        return serverDevice.isValidSessionId();
    }

    public ArrayList<NexusDevice> devicesWithVideo() {
        ArrayList<NexusDevice> returnValue = new ArrayList<>();
        // Types 4 and 5 are gathered in that order; a device cached under both types appears
        // twice.
        returnValue.addAll(getDevices(Definitions.Device.Type.DLTV));
        returnValue.addAll(getDevices(Definitions.Device.Type.IR));
        return returnValue;
    }

    /**
     * Gets all devices for a specific device type.
     *
     * @param deviceType device type.
     * @return a list of {@link NexusDevice} objects.
     */
    public ArrayList<NexusDevice> getDevices(int deviceType) {
        ArrayList<NexusDevice> returnList = null;
        // The list returned is the cached instance, so callers that change it also change the
        // cache.
        if (devicesByType.get(deviceType) != null)
            returnList = devicesByType.get(deviceType);
        else
            returnList = new ArrayList<NexusDevice>();
        // An empty cached list is rebuilt on every call, so a type with no devices is scanned
        // again each time.
        if (returnList.size() == 0) {
            for (NexusDevice device : devices) {
                if (device.getDeviceType() == deviceType)
                    returnList.add(device);
            }
            devicesByType.put(deviceType, returnList);
        }

        return returnList;
    }

    /**
     * Refresh the sensor device configuration.
     */
    public void setNeedsRefreshDeviceConfig() {
        shouldRequestDeviceConfig = true;
    }

    /**
     * Calls the callback right away in both cases; arg1 is true when this request opens a new 250
     * ms window and false when one is already open. Two calls 100 ms apart give true then false,
     * and a call 300 ms after the first gives true again.
     */
    public void coalescedRequest(Handler.Callback successOperation) {
        Message message = new Message();
        // Unlike the other callbacks in this class, successOperation is used with no null check,
        // so it must not be null.
        if (!sensorReady) {
            message.arg1 = Utils.booleanToInt(false);
            successOperation.handleMessage(message);
        } else {
            sensorReady = false;
            coalescedHandler.removeCallbacks(coalescedTask);
            coalescedHandler.postDelayed(coalescedTask, 250);
            message.arg1 = Utils.booleanToInt(true);
            successOperation.handleMessage(message);
        }
    }

    /**
     * Helper that will check and request control to perform a request, especially because some HWC / AWC commands require control or they will fail.
     *
     * @param activity         activity to include alert dialog.
     * @param successOperation handler callback called if control is given or requested and received correctly.
     * @param failOperation    handler callback to be called in case of failure.
     */
    public void controlRequiredRequestOperation(Activity activity, final Handler.Callback successOperation, final Handler.Callback failOperation) {
        // Without a token the user must confirm a control request first; with one,
        // successOperation runs at once.
        if (!serverDevice.hasToken()) {
            // pop up opened
            if (popUpOpened)
                return;
            else
                popUpOpened = true;

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            // Not cancelable, so the popUpOpened flag is only reset through one of the two
            // buttons.
            builder.setTitle(FLIRMobileApplication.getInstance().getString(R.string.dialog_title_control_required_text)).setMessage(FLIRMobileApplication.getInstance().getString(R.string.dialog_message_control_required_text)).setCancelable(false)
            .setPositiveButton(FLIRMobileApplication.getInstance().getString(R.string.dialog_positive_button_control_request_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            popUpOpened = false;
                            serverDevice.requestToken(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

                                @Override
                                public void handleResponse(JSONObject jsonObject, Error error) {

                                    // A null JSON body with no error is also treated as failure.
                                    if (error != null || jsonObject == null) {
                                        // FAILURE
                                        if (failOperation != null) {
                                            failOperation.handleMessage(null);
                                        }
                                    } else {
                                        // SUCCESS
                                        if (successOperation != null) {
                                            successOperation.handleMessage(null);
                                        }
                                    }
                                }
                            });
                        }
                    })
            .setNegativeButton(FLIRMobileApplication.getInstance().getString(R.string.dialog_negative_button_control_request_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            popUpOpened = false;
                            if (failOperation != null) {
                                failOperation.handleMessage(null);
                            }
                        }
                    }
            );
            AlertDialog alert = builder.create();

            alert.show();
        } else {
            // HAS TOKEN SUCCESS
            if (successOperation != null) {
                successOperation.handleMessage(null);
            }
        }
    }

    private void updateSensorDevices(JSONArray deviceInfoList) {

        // The type cache is cleared first so getDevices rebuilds it from the new list and not from
        // stale entries.
        devicesByType.clear();

        ArrayList<NexusDevice> devices = new ArrayList<NexusDevice>();

        for (int i = 0; i < deviceInfoList.length(); ++i) {
            JSONObject jsonObject = deviceInfoList.optJSONObject(i);
            if (jsonObject != null) {
                HashMap<String, String> information = new HashMap<String, String>();
                information.put("DeviceType", jsonObject.optString("DeviceType", null));
                // A missing numeric field becomes the string "-1", while a missing DeviceType is
                // stored as null.
                information.put("DeviceId", String.valueOf(jsonObject.optInt("DeviceId", -1)));
                information.put("DriverId", String.valueOf(jsonObject.optInt("DriverId", -1)));
                information.put("Enabled", String.valueOf(jsonObject.optInt("Enabled", -1)));

                NexusDevice device = NexusDeviceFactory.createNexusDevice(information, this);
                // Entries the factory cannot turn into a device are skipped.
                if (device != null) {
                    devices.add(device);
                }
            }
        }

        // The old list is replaced without disconnecting its devices.
        this.devices = new ArrayList<NexusDevice>(devices);
    }

    private void connectAllDevices() {
        if (devices != null) {
            for (NexusDevice device : devices) {
                // Disabled devices are skipped here, but disconnectAllDevices disconnects every
                // device.
                if (device.isEnabled())
                    device.connect();
            }
        }
    }

    private void disconnectAllDevices() {
        if (devices != null) {
            for (NexusDevice device : devices) {
                device.disconnect();
            }
        }
    }

    /**
     * Returns the first device of that type with the id, or null when none matches.
     */
    private NexusDevice getDevice(int deviceType, int deviceId) {
        ArrayList<NexusDevice> devices = getDevices(deviceType);
        NexusDevice returnNexusDevice = null;
        for (NexusDevice device : devices) {
            if (device.getDeviceId() == deviceId) {
                returnNexusDevice = device;
                break;
            }
        }
        return returnNexusDevice;
    }

    @Override
    public void videoStreamDeviceDidUpdateInfo(VideoStreamDevice videoStreamDevice) {
        NexusDevice device = getDevice(videoStreamDevice.getSourceType(), videoStreamDevice.getSourceId());
        if (device != null) {
            if (device instanceof DeviceWithVideo)
                ((DeviceWithVideo) device).addVideoStream(videoStreamDevice);
        }
    }

    @Override
    public void videoStreamDeviceDidChange(VideoStreamDevice videoStreamDevice, int previousSourceType, int previousSourceId, int toSourceType, int toSourceId) {
        NexusDevice fromDevice = getDevice(previousSourceType, previousSourceId);
        NexusDevice toDevice = getDevice(toSourceType, toSourceId);
        // The stream is moved only when both ends resolve to video devices; otherwise it stays
        // where it is.
        if (fromDevice != null && fromDevice instanceof DeviceWithVideo && toDevice != null && toDevice instanceof DeviceWithVideo) {
            ((DeviceWithVideo) fromDevice).removeVideoStream(videoStreamDevice);
            ((DeviceWithVideo) toDevice).addVideoStream(videoStreamDevice);
        }
    }
}
