/*
 * Tracks one server session and the remote-control token for a sensor connection, and turns polled
 * NMEA status into local broadcasts. connect runs SERVERWhoAmI and then SERVERNetworkConfigGet,
 * storing the session id and serverIT before reporting back through a Handler.Callback. parseNMEA
 * copies Token_ID, Health, Countdown and Remote_Request into fields. handleNMEAChanges compares
 * these fields with the base class's previous NMEA to broadcast token gained, token lost, release
 * requests and health changes. The token counts as held when the reported token id equals this
 * session id. Every broadcast first stores the device in the application's notification objects
 * map under "ServerDevice" so receivers can fetch it.
 */
package com.zentetor.sdk.cgi.devices;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

/**
 * Server class that serves as a delegate for some of the server
 * commands.
 */
public class ServerDevice extends NexusDevice{

    /**
     * Zero-based, so it selects the third comma-separated field of the Config string.
     */
    private static final int SERVER_IT_POSITION_INDEX                               = 2;

    private String serverIT;
    /**
     * -1 until WhoAmI answers. hasToken compares tokenId against it.
     */
    private int sessionId;
    private boolean validSessionId;
    /**
     * Id of the session the NMEA status reports as token holder. It is only meaningful when
     * compared with sessionId.
     */
    private int tokenId;
    private boolean isRequestingToken;
    private int countdown;
    private int health;
    private boolean remoteRequest;
    /**
     * Receivers of the will-release broadcast set this through setCancelTokenRelease to stop the
     * release that releaseToken is about to send.
     */
    private boolean cancelTokenRelease;

    public ServerDevice(NexusSensor nexusSensor){
        super(0,Definitions.Device.Type.SERVER,nexusSensor); // There is no WIFI address/port for the server device

        this.serverIT = null;
        this.sessionId = -1;
        this.tokenId = -1;
        this.countdown = -1;
        this.health = -1;
        this.remoteRequest = false;
        this.validSessionId = false;
        this.isRequestingToken = false;
        this.cancelTokenRelease = false;

        // Sets the base class's NMEA request interval.
        this.setLastNMEARequestInterval(1000L);
    }

    public String getServerIT(){
        return this.serverIT;
    }

    public int getSessionId(){
        return this.sessionId;
    }

    public int getTokenId(){
        return this.tokenId;
    }

    public int getCountdown(){
        return this.countdown;
    }

    public int getHealth(){
        return this.health;
    }

    public boolean isRemoteRequest(){
        return this.remoteRequest;
    }

    public boolean isValidSessionId(){
        return this.validSessionId;
    }

    public boolean isRequestingToken(){
        return this.isRequestingToken;
    }

    public boolean isCancelTokenRelease(){
        return cancelTokenRelease;
    }

    public void setCancelTokenRelease(boolean cancelTokenRelease){
        this.cancelTokenRelease = cancelTokenRelease;
    }

    /**
     * On failure the callback gets a Message whose obj is the Error. On success it gets null, so
     * callers must handle a null message.
     */
    public void connect(final Handler.Callback callback){
        //When the server is connected, we start getting NMEA requests (and the dispatcher)
        super.setActive(true);
        // The reset comes after setActive, so no token or session state from an earlier connection
        // survives into the new WhoAmI. serverIT is not cleared here.
        resetServerData();

        SERVERWhoAmI(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject result, Error nexusError) {
                // disconnect clears the active flag, so a WhoAmI answer arriving after a cancel is
                // dropped without calling back.
                if(!ServerDevice.super.isActive()){
                    // We canceled the connection
                    return;
                }

                if(nexusError != null){
                    Message message = new Message();
                    message.obj = nexusError;
                    callback.handleMessage(message);
                } else {
                    sessionId = result.optInt("Id",-1);
                    // A missing Id gives -1 and an Id of 0 is also rejected. Either way
                    // requestToken, releaseToken and the token broadcasts stay off.
                    validSessionId = (sessionId > 0);

                    //Get the IT address.
                    SERVERNetworkConfigGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                        @Override
                        public void handleResponse(JSONObject result, Error nexusError){
                            if (nexusError != null){
                                Message message = new Message();
                                message.obj = nexusError;
                                callback.handleMessage(message);
                            } else {
                                // "Config" is a comma separated list; the IT address is at SERVER_IT_POSITION_INDEX
                                String[] elements = result.optString("Config").split(",");

                                // For Config "a,b,c" the index-2 element "c" becomes serverIT.
                                // With two or fewer fields serverIT keeps its previous value,
                                // which is null after construction.
                                if (elements != null && elements.length > SERVER_IT_POSITION_INDEX && elements[SERVER_IT_POSITION_INDEX] != null) {
                                    serverIT = elements[SERVER_IT_POSITION_INDEX];
                                }

                                callback.handleMessage(null);
                            }
                        }


                    });
                }
            }
        });




    }

    @Override
    public void disconnect() {
        // The token is released before resetServerData, because hasToken and releaseToken both
        // need validSessionId and sessionId still set.
        super.disconnect();
        if(hasToken()){
            releaseToken();
        }
        resetServerData();
    }

    //Do a WhoAmI. It's async.
    public void SERVERWhoAmI(NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
        requestQueued("SERVERWhoAmI",null,responseListener);
    }

    //Do a SERVERNetworkConfigGet. It's async.
    public void SERVERNetworkConfigGet(NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
            requestQueued("SERVERNetworkConfigGet",null,responseListener);
    }


    //Request token. It's async.
    public void SERVERRemoteControlRequest( NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){
        HashMap<String,String> args = new HashMap<String,String>();
        // Both the request and the denyToken path send this same unforced request.
        args.put("Forced", String.valueOf(0));

        requestQueued("SERVERRemoteControlRequest", args, nexusCommandRequestResponseDelegate);
    }

    public void SERVERRemoteControlRelease(int heldSessionId, NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
        HashMap<String,String> args = new HashMap<String,String>();
        args.put("RemoteID", String.valueOf(0));
        // The session the token was held under: a release deferred past a disconnect is sent after the reset.
        args.put("session", String.valueOf(heldSessionId));

        requestQueued("SERVERRemoteControlRelease", args, responseListener);
    }

    //Do a SERVERDeviceConfigGet. It's async.
    public void SERVERDeviceConfigGet(NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){

        requestQueued("SERVERDeviceConfigGet", null, responseListener);
    }

    public void SERVERActiveCameraToggle(NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){
        requestQueued("SERVERActiveCameraToggle",null,nexusCommandRequestResponseDelegate);
    }

    public void SERVERActiveCameraSet(int type,int cameraID,NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){
        HashMap<String,String> args = new HashMap<String,String>();
        args.put("Type", String.valueOf(type));
        args.put("Id", String.valueOf(cameraID));

        requestQueued("SERVERActiveCameraSet",args,nexusCommandRequestResponseDelegate);
    }

    public void SERVERUIDefinitionGet(NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
        HashMap<String,String> args = new HashMap<String,String>();
        args.put("Platform", "Android");

        requestQueued("SERVERUIDefinitionGet",args,responseListener);
    }

    /**
     * Only one token request may be in flight, and only with a valid session. Otherwise the
     * delegate, if any, gets an immediate token_request_fail Error and no request is sent.
     */
    public void requestToken(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){

        if(validSessionId && !isRequestingToken){
            isRequestingToken = true;

            Intent willRequestNotification = new Intent("ServerDeviceWillRequestTokenNotification");
            FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
            // Asynchronous broadcast, so receivers may run after the request has already been
            // queued.
            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(willRequestNotification);

            SERVERRemoteControlRequest(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                @Override
                public void handleResponse(JSONObject result, Error nexusError) {
                    // Cleared on every answer, error or not, so a failed request does not block
                    // later requests.
                    isRequestingToken = false;

                    if (nexusCommandRequestResponseDelegate != null){
                        nexusCommandRequestResponseDelegate.handleResponse(result, nexusError);
                    }
                }
            });

        } else {

            if(nexusCommandRequestResponseDelegate!=null){
                nexusCommandRequestResponseDelegate.handleResponse(null, new Error(FLIRMobileApplication.getInstance().getResources().getString(R.string.token_request_fail)));
            }

        }
    }

    public void denyToken(){
        // Sends a remote-control request, not a release, and only while this session holds the
        // token. The response is ignored.
        if(validSessionId && hasToken()){
            final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate = new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                @Override
                public void handleResponse(JSONObject result, Error nexusError) {
                    // No-op
                }
            };
            SERVERRemoteControlRequest(nexusCommandRequestResponseDelegate);
        }
    }

    //Async
    public void releaseToken( ){
        releaseToken(null);
    }

    //Async
    public void releaseToken( final NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
        if(validSessionId && hasToken()){
            // Captured now so a release sent later by a receiver still names this session, even
            // after resetServerData has set sessionId to -1.
            final int heldSessionId = sessionId;

            // Wraps the actual release so it can run either right away or later from a broadcast
            // receiver that holds this callback.
            Handler.Callback releaseTokenDelegateCallback = new Handler.Callback() { //Callback after user terminate process.
                @Override
                public boolean handleMessage(Message msg) {

                    SERVERRemoteControlRelease(heldSessionId, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                        @Override
                        public void handleResponse(JSONObject result, Error nexusError) {
                            // The did-release broadcast goes out only on a non-null result without
                            // error. The listener is called in all cases.
                            if ((nexusError == null) && (result != null)) {
                                Intent releasedNotification = new Intent("ServerDeviceDidReleaseTokenNotification");
                                FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", ServerDevice.this);
                                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(releasedNotification);
                            }

                            if(responseListener!=null){
                                responseListener.handleResponse(result,nexusError);
                            }

                        }
                    });

                    // We handled this wrapper, so no more callbacks are needed to be invoked.
                    return true;
                }
            };

                        // Cleared before the broadcast so a value left over from an earlier
                        // release cannot cancel this one.
                        cancelTokenRelease = false;

                    Intent willReleaseNotification = new Intent("ServerDeviceWillReleaseTokenNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDeviceNotificationDataReleaseTokenDelegate", releaseTokenDelegateCallback);
                    // sendBroadcastSync runs receivers before returning, which lets one of them
                    // set cancelTokenRelease and take the stored callback to finish the release
                    // itself.
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(willReleaseNotification);

                    if (!cancelTokenRelease){
                        //User does not want to cancel the token, so we proceed to release it.
                        releaseTokenDelegateCallback.handleMessage(null);
                    }

        }
    }

    /**
     * Allowed only while the token is held. Otherwise responseListener gets an Error right away,
     * so it must not be null here.
     */
    public void toggleActiveCamera(NexusCommandRequest.INexusCommandRequestResponseDelegate responseListener){
        if(hasToken() && validSessionId){
            SERVERActiveCameraToggle(responseListener);
        } else {
            responseListener.handleResponse(null, new Error(FLIRMobileApplication.getInstance().getResources().getString(R.string.cannot_toggle_camera_without_token)));
        }
    }

    /**
     * For example, sessionId 4 and tokenId 4 gives true. After a reset both are -1, but
     * validSessionId is false, so the result is false.
     */
    public boolean hasToken(){
        return (validSessionId && (tokenId == sessionId));
    }

    @Override
    public void parseNMEA(JSONObject nmeaJSONObject) {
        if(nmeaJSONObject!=null){

            // -2 marks an absent key, so a missing Token_ID keeps the old tokenId while an
            // explicit -1 from the status is stored.
            int intTokenId = nmeaJSONObject.optInt("Token_ID",-2);
            tokenId = (intTokenId != -2) ? intTokenId : tokenId;

            int intHealth = nmeaJSONObject.optInt("Health",3);
            health = (intHealth != -1) ? intHealth : health;

            // An absent Countdown or an explicit -1 leaves the previous countdown in place.
            int intCountdown = nmeaJSONObject.optInt("Countdown",-1);
            countdown = (intCountdown != -1) ? intCountdown : countdown;

            int intRemoteRequest = nmeaJSONObject.optInt("Remote_Request",-1);
            // Same -1 rule as Countdown. A present value is converted with Utils.intToBoolean.
            remoteRequest = (intRemoteRequest != -1) ? Utils.intToBoolean(intRemoteRequest) : remoteRequest;
        }
    }

    @Override
    public void handleNMEAChanges(JSONObject deltaJSONObject) {

        if (validSessionId){

            // A missing or JSON-null Token_ID in the previous NMEA counts as -1. With no previous
            // NMEA, a token already held fires the receive broadcast on the first poll.
            int previousTokenId = ( getPreviousNMEA() != null && !getPreviousNMEA().isNull("Token_ID")) ?  getPreviousNMEA().optInt("Token_ID",-1) : -1;

            // Lost: for example, sessionId 5, previous Token_ID 5 and current tokenId 7 broadcasts
            // the lose notification.
            if(tokenId!=sessionId && (previousTokenId == sessionId)){
                Intent didLoseNotification = new Intent("ServerDeviceDidLoseTokenNotification");
                FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(didLoseNotification);
            }

            // Received: the reverse transition, for example previous 7 and current 5 with
            // sessionId 5.
            if(tokenId==sessionId && (previousTokenId != sessionId)){
                Intent didReceiveNotification = new Intent("ServerDeviceDidReceiveTokenNotification");
                FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(didReceiveNotification);
            }
        }

        // This block does not check validSessionId. releaseToken, called below, does check it.
        if(tokenId==sessionId && remoteRequest && countdown>0){

            boolean previousRemoteRequest = false;

            if(getPreviousNMEA() != null){
                int auxRemoteRequestIntValue = getPreviousNMEA().optInt("Remote_Request", -1);
                if (auxRemoteRequestIntValue != -1){
                    previousRemoteRequest = Utils.intToBoolean(auxRemoteRequestIntValue);
                }
            }

            // The release request is acted on only when Remote_Request turns on, not on every poll
            // while it stays on. For example, previous 0 and current 1 triggers it; previous 1 and
            // current 1 does not.
            if (!previousRemoteRequest){
                    // Send notification
                    Intent didReceiveNotification = new Intent("ServerDeviceDidReceiveTokenReleasingRequestNotification");

                    FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
                    // The countdown is published alongside the device so receivers can show the
                    // time left.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDeviceNotificationDataReleasingRequestCountdown", this.countdown);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(didReceiveNotification);

                    // Goes through the will-release broadcast, so a receiver may still cancel the
                    // release.
                    releaseToken();
            }
        }

        if(deltaJSONObject!=null){
            // Any Health key in the delta fires the health broadcast, unless its value is -1. The
            // new value is read from getHealth.
            int deltaHealth = deltaJSONObject.optInt("Health",-1);
            if ( deltaHealth != -1){
                Intent didReceiveHealthChangeNotification = new Intent("ServerDeviceDidReceiveHealthChangeNotification");
                FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(didReceiveHealthChangeNotification);
            }
        }


    }

    @Override
    public boolean handleNMEAResult(JSONObject jsonObject, Error error) {
        // When the base class reports the poll as failed, the device is treated as disconnected.
        // Broadcasting before the reset lets receivers still read the session and token fields.
        if(!super.handleNMEAResult(jsonObject,error)){
            Intent didDisconnectNotification = new Intent("ServerDeviceDidDisconnectNotification");
            FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", this);
            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(didDisconnectNotification);
            resetServerData();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String nmeaRequestName() {
        // Request name the base class uses for the periodic status poll.
        return "SERVERLastNMEAGet";
    }

    /**
     * Leaves serverIT, countdown, remoteRequest and cancelTokenRelease untouched. Code that reads
     * them after a disconnect sees the last values.
     */
    private void resetServerData(){
        this.sessionId = -1;
        this.validSessionId = false;
        this.tokenId = -1;
        this.isRequestingToken = false;
        this.health = -1;
    }



}
