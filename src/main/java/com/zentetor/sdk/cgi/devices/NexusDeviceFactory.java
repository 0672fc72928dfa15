/*
 * Builds a concrete device from a map of string fields received from a sensor. It needs the keys
 * DeviceType, DeviceId, DriverId and Enabled, with non-null values. It returns null when the map
 * or sensor is null, a key is missing or null, or the type is not PT, VIDEO, DLTV or IR.
 * Non-numeric id, driver or enabled values make Integer.parseInt throw NumberFormatException,
 * which is not caught.
 */
package com.zentetor.sdk.cgi.devices;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DLTVDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.VideoStreamDevice;
import com.zentetor.utils.Utils;

import java.util.HashMap;
import com.zentetor.utils.Definitions;

public class NexusDeviceFactory
{
    public static NexusDevice createNexusDevice(HashMap<String, String> information, NexusSensor nexusSensor) {
        NexusDevice nexusDevice = null;

        if(information != null && nexusSensor != null && information.containsKey("DeviceType") && information.containsKey("DeviceId") && information.containsKey("DriverId") && information.containsKey("Enabled")){
            String deviceType = information.get("DeviceType");
            String sDeviceId = information.get("DeviceId");
            String sDriverId = information.get("DriverId");
            String sEnabled = information.get("Enabled");

            if(deviceType != null && sDeviceId != null && sDriverId != null && sEnabled != null) {
                int deviceId = Integer.parseInt(sDeviceId);
                // Enabled arrives as a number and is converted through Utils.intToBoolean.
                boolean enabled = Utils.intToBoolean(Integer.parseInt(sEnabled));
                int driverId = Integer.parseInt(sDriverId);

                // SERVER and DVR have names in getDeviceTypeName, but no device is built for them
                // here, so those types return null.
                if (deviceType.equals("PT")) {
                    nexusDevice = new PTDevice(deviceId, Definitions.Device.Type.PT, nexusSensor);
                } else if (deviceType.equals("VIDEO")) {
                    nexusDevice = new VideoStreamDevice(deviceId, nexusSensor);
                } else if (deviceType.equals("DLTV")) {
                    nexusDevice = new DLTVDevice(deviceId,  Definitions.Device.Type.DLTV, nexusSensor);
                } else if (deviceType.equals("IR")) {
                    nexusDevice = new IRDevice( deviceId, Definitions.Device.Type.IR, nexusSensor);
                }

                // The constructors take only the id, type and sensor, so the fields shared by all
                // devices are set afterwards.
                if (nexusDevice != null) {
                    // common information to all devices
                    nexusDevice.setDriverId(driverId);
                    nexusDevice.setEnabled(enabled);
                }
            }

        }

        return nexusDevice;
    }
}
