/*
 * Pan-tilt device whose commands all go through requestQueued, each sent as a named action with
 * string parameters. The caller's delegate receives the unwrapped content or an Error. The device
 * tracks the current mode from two sources: PTModeGet replies, and polled NMEA results read in
 * parseNMEA. A mode of -2 means the mode is unknown.
 */
package com.zentetor.sdk.cgi.devices;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;

import java.util.HashMap;

import org.json.JSONObject;

public class PTDevice extends NexusDevice {

    private int ptMode;

    public PTDevice(int deviceId, int deviceType, NexusSensor nexusSensor) {

        super(deviceId, deviceType, nexusSensor);

        // The field starts at -2 until a mode is read. A reported mode of -2 is indistinguishable
        // from a missing one and leaves the field unchanged.
        ptMode = -2;
    }

    /*
    ** Accessors and Mutators
    */

    public int getPtMode() {
        return ptMode;
    }

    /*
    ** Public methods
    */

    public void PTModeGet(final INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        requestQueued("PTModeGet", null, new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error error) {
                // ptMode is updated before the caller is notified, so getPtMode already returns
                // the new mode inside the caller's delegate.
                if(error == null && response != null){
                    int mode = response.optInt("Mode", -2);
                    if(mode != -2) ptMode = mode;
                }
                // Unlike the other commands, this one calls the caller's delegate directly.
                // Passing null therefore throws NullPointerException when the reply arrives.
                nexusCommandRequestResponseDelegate.handleResponse(response, error);
            }
        });
    }

    public void PTInitialize(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        requestQueued("PTInitialize", null, nexusCommandRequestResponseDelegate);
    }

    public void PTSpeedModeSet(float azimuth, float elevation, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        HashMap<String, String> parameters = new HashMap<>();
        // Speeds are sent as float strings, for example 1.5f becomes "1.5".
        parameters.put("Azimuth_Speed", String.valueOf(azimuth));
        parameters.put("Elevation_Speed", String.valueOf(elevation));
        requestQueued("PTSpeedModeSet", parameters, nexusCommandRequestResponseDelegate);
    }

    public void PTElevationMoveTimeoutGet(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        requestQueued("PTElevationMoveTimeoutGet", null, nexusCommandRequestResponseDelegate);
    }

    public void PTAzimuthMoveTimeoutGet(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        requestQueued("PTAzimuthMoveTimeoutGet", null, nexusCommandRequestResponseDelegate);
    }

    public void PTElevationMoveTimeoutSet(int timeToStop, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("TimeToStop", String.valueOf(timeToStop));
        requestQueued("PTElevationMoveTimeoutSet", parameters, nexusCommandRequestResponseDelegate);
    }

    public void PTAzimuthMoveTimeoutSet(int timeToStop, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("TimeToStop", String.valueOf(timeToStop));
        requestQueued("PTAzimuthMoveTimeoutSet", parameters, nexusCommandRequestResponseDelegate);
    }

    @Override
    public String nmeaRequestName() {
        // requestNMEA sends this action, and the polled data is read from the reply under this
        // same key.
        return "PTLastNMEAGet";
    }

    @Override
    public void parseNMEA(JSONObject input) {

        if(input != null){
            // A reply without "Mode" keeps the last known mode instead of resetting it to unknown.
            int mode = input.optInt("Mode", -2);
            if(mode != -2) ptMode = mode;
        }
    }

    @Override
    public void handleNMEAChanges(JSONObject delta) {
    }

}
