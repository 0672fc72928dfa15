/*
 * Base class for devices reached through a sensor's URL, with two ways to send commands.
 * requestQueued goes through a per-device NexusCommandQueue and runs one command at a time.
 * requestExecuted starts a command at once and tracks it in activeNonQueuedNexusCommands until
 * this device's delegate callbacks remove it. NMEA polling inherited from NMEANode uses
 * requestExecuted, so polls never wait behind queued commands. createRequest attaches a delegate
 * that unwraps each reply: the object under the action name with a "Return Code" of 0 is success,
 * and anything else becomes an Error. connect starts polling, and disconnect stops polling and
 * cancels both kinds of request.
 */
package com.zentetor.sdk.cgi.devices;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandQueue;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

public abstract class NexusDevice extends NMEANode  implements NexusCommandRequest.INexusCommandRequestedDelegate {

    private int deviceId;
    private int driverId;
    private boolean enabled;
    private boolean active;
    private int deviceType;

    private NexusSensor nexusSensor;

    private NexusCommandQueue nexusCommandQueue;
    private ArrayList<NexusCommandRequest> activeNonQueuedNexusCommands;

    public NexusDevice(int deviceId, int deviceType, NexusSensor nexusSensor){
        super();

        // private variables initialisation
        this.deviceId = -1;
        // These fields are set to defaults and then partly overwritten from the arguments.
        // driverId and enabled keep -1 and false until their setters run, and the factory sets
        // them after construction.
        this.driverId = -1;
        this.enabled = false;
        this.active = false;
        this.deviceType = -1;
        this.nexusSensor = null;

        // private variables instanciation
        this.nexusCommandQueue = new NexusCommandQueue();
        this.activeNonQueuedNexusCommands = new ArrayList<>();

        // Init
        this.nexusSensor = nexusSensor;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    /*
    ** Accessors and Mutators
    */

    public int getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
    public int getDriverId() {
        return driverId;
    }
    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public int getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
    public NexusSensor getNexusSensor() {
        return nexusSensor;
    }
    public void setNexusSensor(NexusSensor nexusSensor){
        this.nexusSensor = nexusSensor;
    }
    public NexusCommandQueue getNexusCommandQueue() {
        return nexusCommandQueue;
    }
    public void setNexusCommandQueue(NexusCommandQueue nexusCommandQueue) {
        this.nexusCommandQueue = nexusCommandQueue;
    }
    public ArrayList<NexusCommandRequest> getActiveNonQueuedNexusCommands() {
        return activeNonQueuedNexusCommands;
    }
    public void setActiveNonQueuedNexusCommands(ArrayList<NexusCommandRequest> activeNonQueuedNexusCommands) {
        this.activeNonQueuedNexusCommands = activeNonQueuedNexusCommands;
    }

    /*
    ** Public Methods
    */

    public void connect(){
        active = true;
        // Polling starts after the first interval, not immediately.
        startNMEARequest();
    }

    public void disconnect()
    {
        active = false;
        stopNMEARequest();

        // Cancel all pending request
        cancelAllPendingCommandRequests();
    }

    public void cancelAllPendingCommandRequests() {
        // The non-queued commands are canceled first, then the queue empties itself and cancels
        // its own requests.
        cancelAllActiveNonQueuedNexusCommands();
        nexusCommandQueue.cancelAll();
    }

    public void cancelAllActiveNonQueuedNexusCommands() {

        // Iterating a copy matters because canceling may call nexusCommandRequestWasCanceled,
        // which removes from this list during the loop. Modifying the list while iterating it
        // directly would throw ConcurrentModificationException. The clear afterwards drops any
        // request whose cancel did not report back.
        ArrayList<NexusCommandRequest> commandsToCancel = new ArrayList<>(activeNonQueuedNexusCommands);
        for (NexusCommandRequest command : commandsToCancel) {
            command.cancel();
        }
        activeNonQueuedNexusCommands.clear();
    }

    public void requestQueued(String action, HashMap<String, String> parameters, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        NexusCommandRequest request = createRequest(action, parameters, nexusCommandRequestResponseDelegate);
        // The queue adds itself as a delegate only when it launches this request. The unwrapping
        // delegate from createRequest is already attached.
        nexusCommandQueue.queueCommandRequest(request);
    }

    public void requestExecuted(String action, HashMap<String, String> parameters, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        NexusCommandRequest request = createRequest(action, parameters, nexusCommandRequestResponseDelegate);
        // With this device as a delegate, finishing or canceling removes the request from
        // activeNonQueuedNexusCommands. Queued requests are not tracked this way.
        request.addNexusCommandRequestDelegate(this);
        // The request is added before execute, so a finish reported during execute can still find
        // and remove it.
        activeNonQueuedNexusCommands.add(request);
        request.execute();
    }

    @Override
    public void requestNMEA(){
        String nmeaRequestName = nmeaRequestName();

        // Polling uses the immediate path and passes no extra parameters. Each reply, or its
        // error, goes to handleNMEAResult.
        requestExecuted(nmeaRequestName, null, new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error error) {
                handleNMEAResult(response, error);
            }
        });
    }

    public static String getDeviceTypeName(int deviceType) {
        // Unknown type codes give an empty string. The names match the strings that
        // NexusDeviceFactory compares against.
        String deviceTypeName = "";
        switch (deviceType) {
            case Definitions.Device.Type.SERVER:
                deviceTypeName = "SERVER";
                break;

            case Definitions.Device.Type.PT:
                deviceTypeName = "PT";
                break;

            case Definitions.Device.Type.DLTV:
                deviceTypeName = "DLTV";
                break;

            case Definitions.Device.Type.IR:
                deviceTypeName = "IR";
                break;

            case Definitions.Device.Type.VIDEO:
                deviceTypeName = "VIDEO";
                break;

            case Definitions.Device.Type.DVR:
                deviceTypeName = "DVR";
                break;

            default:
                break;
        }

        return deviceTypeName;
    }

    /*
    ** Private methods
    */

    private NexusCommandRequest createRequest(String action, HashMap<String, String> parameters, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        // The common keys are written before the caller's parameters. A caller parameter with the
        // same key, such as "action", therefore overrides them. The reply is still looked up under
        // the original action argument.
        HashMap<String, String> data = new HashMap<>();

        // All requests have the following parameters in common
        data.put("action", action);
        data.put("DeviceID", String.valueOf(deviceId));
        // A null sensor, or one without a server device, throws NullPointerException here before
        // any request is built.
        data.put("session", String.valueOf(nexusSensor.getServerDevice().getSessionId()));
        if(parameters != null) data.putAll(parameters);

        // Request creation
        NexusCommandRequest request = new NexusCommandRequest(nexusSensor.getUrl(), data);

        request.addNexusCommandRequestDelegate(new NexusCommandRequest.INexusCommandRequestedDelegate() {
            /*
            ** NexusCommandRequest methods
            */
            @Override
            public void nexusCommandRequestedDidFinish(NexusCommandRequest nexusCommandRequest, JSONObject response, Error error) {

                // Check first if we do not have any error
                if(error != null || response == null) {
                    // A transport error or a missing body is passed on as (null, error). If the
                    // body is null and no error was given, the error passed is also null.
                    if(nexusCommandRequestResponseDelegate != null) nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    return;
                }

                // Other wise we look in the JSON if we have some data from the desired request (named by the action after "action")
                JSONObject content = response.optJSONObject(action);
                // A successful reply holds an object named after the action. Without it, the reply
                // is read as a failure report under "error".
                if (content == null) {

                    // Command failed, so look for the error code
                    JSONObject errorContent = response.optJSONObject("error");
                    if(errorContent != null){
                        // A missing "Return Code" defaults to -1, so the caller gets an Error with
                        // message "-1".
                        int returnCode = errorContent.optInt("Return Code", -1);
                        if(nexusCommandRequestResponseDelegate != null) nexusCommandRequestResponseDelegate.handleResponse(null, new Error(String.valueOf(returnCode)));
                    } else {
                        // Unable to understand the code error
                        if(nexusCommandRequestResponseDelegate != null) nexusCommandRequestResponseDelegate.handleResponse(null, new Error("ErrorParsingCommand"));
                    }
                } else
                {
                    // A missing code also defaults to -1 and takes the failure branch. Only an
                    // explicit 0 is success.
                    int returnCode = content.optInt("Return Code", -1);
                    if (returnCode == 0) {
                        // A "Return Code" of 0 means success, so the status fields are removed from the content
                        content.remove("Return Code");
                        content.remove("Return String");

                        if(nexusCommandRequestResponseDelegate != null) nexusCommandRequestResponseDelegate.handleResponse(content, null);
                    }
                    else {
                        if(nexusCommandRequestResponseDelegate != null) nexusCommandRequestResponseDelegate.handleResponse(null, new Error(String.valueOf(returnCode)));
                    }
                }
            }

            @Override
            public void nexusCommandRequestWasCanceled(NexusCommandRequest nexusCommandRequest) {
                // Do nothing
            }
        });

        return request;
    }

    /*
    ** Overrides
    */

    @Override
    public boolean equals(Object otherDevice) {
        if (!(otherDevice instanceof NexusDevice)) {
            return false;
        } else {
            NexusDevice p = (NexusDevice)otherDevice;
            // Two devices are equal when id and type match on the same sensor, whatever their other fields.
            return deviceId == p.deviceId && deviceType == p.deviceType && nexusSensor == p.nexusSensor;
        }
    }


    /*
    ** NexusCommandRequest methods
    */
    @Override
    public void nexusCommandRequestedDidFinish(NexusCommandRequest nexusCommandRequest, JSONObject response, Error error) {

        // remove(index) removes by position. Only requests registered in requestExecuted can be
        // found here, because queued requests do not have this device as a delegate.
        if(activeNonQueuedNexusCommands != null && activeNonQueuedNexusCommands.contains(nexusCommandRequest)) {
            int index = activeNonQueuedNexusCommands.indexOf(nexusCommandRequest);
            activeNonQueuedNexusCommands.remove(index);
        }

    }

    @Override
    public void nexusCommandRequestWasCanceled(NexusCommandRequest nexusCommandRequest) {
        // Canceled non-queued requests are dropped from tracking in the same way as finished ones.
        if(activeNonQueuedNexusCommands != null && activeNonQueuedNexusCommands.contains(nexusCommandRequest)) {
            int index = activeNonQueuedNexusCommands.indexOf(nexusCommandRequest);
            activeNonQueuedNexusCommands.remove(index);
        }
    }
}
