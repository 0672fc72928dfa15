/*
 * Models one rectangular thermography box on an IR device: its frame and its minimum, maximum,
 * average and median temperatures. Status rows come from polling in readStatusData or from pushed
 * NMEA data. For NMEA data, parseNMEA stores the row and handleNMEAChanges applies it only when
 * its timestamp is newer. Both paths apply rows through setStatusData, which updates the fields
 * and posts a local broadcast. Read and update methods send named requests through the device's
 * queue, change local state only after an error-free, non-null reply, and then forward the reply.
 * Status rows describe the frame as centre plus size, while device commands use top-left corner
 * plus size.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import android.content.Intent;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class THGBoxItem extends THGItem{
        /**
         * Box bounds in left, top, right, bottom form; readFrame and updateFrame replace the
         * object, while setStatusData changes it in place with set().
         */
        private RectF percentageFrame = new RectF();

        // StatusData extract
        private float minimumTemperature = -1.0f;
        /**
         * These temperatures, like minimumTemperature above, stay at -1.0 until a status row is
         * applied; after that, a field that fails to parse reads 0.0, so -1.0 and 0.0 mean
         * different things.
         */
        private float maximumTemperature = -1.0f;
        private float averageTemperature = -1.0f;
        private float medianTemperature = -1.0f;


        /**
         * The frame starts as an empty RectF until readFrame or a status row fills it.
         */
        public THGBoxItem(IRDevice irDevice, int index, int alarmId, String name, int referenceMode)
        {
            super(irDevice, index, alarmId, name, referenceMode);
            this.thermographyType = 2;
        }

        /**
         * Parameters come in a different order from the other constructor and from the base
         * constructor: boxId is passed on as the index and mode as the reference mode. A null
         * frame is tolerated later because setStatusData allocates a new RectF in that case.
         */
        public THGBoxItem(IRDevice device, RectF frame, int boxId, int alarmId, int mode, String name) {
            super(device, boxId, alarmId, name, mode);
            this.thermographyType = 2;

            this.percentageFrame = frame;
        }

        @Override
        public void setStatusData(String[] statusData) {
            // A null row is ignored entirely: no field changes and no broadcast is sent.
            if (statusData != null) {
                super.setStatusData(statusData);

                // Each value is parsed on its own, so one unreadable field zeroes only itself; the
                // position of each value in the row is the ordinal of its constant in
                // IRTHGBoxItemStatusDataFields.
                try {
                    minimumTemperature = Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.MinTemp.ordinal()]);
                }
                catch (NumberFormatException e){
                    minimumTemperature = 0.0f;
                }

                try {
                    maximumTemperature = Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.MaxTemp.ordinal()]);
                }
                catch (NumberFormatException e){
                    maximumTemperature = 0.0f;
                }


                try {
                    averageTemperature = Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AvgTemp.ordinal()]);
                }
                catch (NumberFormatException e){
                    averageTemperature = 0.0f;
                }

                try {
                    medianTemperature = Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.MedTemp.ordinal()]);
                }
                catch (NumberFormatException e){
                    medianTemperature = 0.0f;
                }

                // The second constructor can leave the frame null, so it is allocated here before
                // set() is called on it.
                if (percentageFrame == null){
                    percentageFrame = new RectF();
                }

                // The row gives the box centre and full size, so half the size is taken off and
                // added on each axis. Example: X 50, Y 30, Width 20, Height 10 gives left 40, top
                // 25, right 60, bottom 35.
                try {
                    percentageFrame.set(Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.X.ordinal()]) - Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Width.ordinal()]) * 0.5f,
                        Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Y.ordinal()]) - Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Height.ordinal()]) * 0.5f,
                        Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.X.ordinal()]) + Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Width.ordinal()]) * 0.5f,
                        Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Y.ordinal()]) + Float.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Height.ordinal()]) * 0.5f);
                }
                catch (NumberFormatException e){
                    // All arguments are parsed before set() runs, so if any one of the six reads
                    // fails, the whole frame is zeroed instead of being left partly updated.
                    percentageFrame.set(0.0f,0.0f,0.0f,0.0f);
                }


                // The item is put into the application's shared notification map before the
                // broadcast goes out, so it is already there when the intent is delivered. Each
                // box that applies a row overwrites the same key.
                Intent itemChanged = new Intent("THItemGBoxChangedStatusNotification");

                FLIRMobileApplication.getInstance().getNotificationObjects().put("THGItemBoxNotificationDataItem",this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(itemChanged);
            }
        }

    public float getAverageTemperature() {
        return averageTemperature;
    }

    public RectF getPercentageFrame() {
        return percentageFrame;
    }


    /*** NMEA override **/

    @Override
    public String nmeaRequestName() {
        // This item names no NMEA request of its own.
        return null;
    }

    @Override
    public void parseNMEA(JSONObject nmeaDict) {
       // A null dictionary leaves dataFields unchanged. Otherwise, the comma-split Data string is
       // kept only with exactly the expected field count; any other count clears dataFields, which
       // makes handleNMEAChanges do nothing.
       if (nmeaDict != null) {
            String[] nmeaStatusData = nmeaDict.optString("Data", "").split(",");

            if (nmeaStatusData != null && nmeaStatusData.length == Definitions.IRTHGBoxItemStatusDataFields.IRTHGBoxItemStatusDataFieldsSize.ordinal()) {
                this.dataFields = nmeaStatusData;
            } else {
                this.dataFields = null;
            }
        }
    }


    /** Does not invoke super */
    @Override
    public void handleNMEAChanges(JSONObject previousNMEAItem) {

        // Nothing changes when there is no previous item or when the last parsed row was rejected.
        if ((previousNMEAItem == null) || (this.dataFields == null)) {
            return;
        }

        // A row is applied only if its timestamp is newer than the device's thermography timestamp
        // and, when a stored previous NMEA item carries a timestamp, newer than that too. Example:
        // new 105.2, device 100 and previous 104 applies the row; a previous value of 106 skips
        // it.
        double timeStampDouble = Double.valueOf(dataFields[Definitions.IRTHGBoxItemStatusDataFields.Timestamp.ordinal()]);

        if (timeStampDouble > irDevice.getThermographyTimeStamp()) {
            if (getPreviousNMEA() != null) {
                String previousNMEADataStringTemp = getPreviousNMEA().optString("Data", "");
                String[] previousNMEADataString = previousNMEADataStringTemp.split(",");

                // A previous Data string too short to reach the timestamp field cannot be
                // compared, so the new row is applied.
                if (previousNMEADataString.length <= Definitions.IRTHGBoxItemStatusDataFields.Timestamp.ordinal()) {
                    this.setStatusData(this.dataFields);
                } else {
                    double timeStampDoubleOfPreviousNMEA = Double.valueOf(previousNMEADataString[Definitions.IRTHGBoxItemStatusDataFields.Timestamp.ordinal()]);                    if (timeStampDouble > timeStampDoubleOfPreviousNMEA) {
                        this.setStatusData(this.dataFields);
                    }
                }
            } else {
                // With no stored previous item, the device timestamp check alone decides.
                this.setStatusData(this.dataFields);
            }

        }
    }


    /*** Class methods ***/


    /**
     * Sends the new frame of the current item to the device. On a successful reply the internal
     * frame is replaced and the reply is forwarded to the delegate; on an error the error is forwarded
     * with null data.
     *
     * @param frameToSet the new frame of the item (RectF)
     */
    public void updateFrame(RectF frameToSet, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        // The item's current index, reference mode and enabled flag are sent with the new frame,
        // so the set request also restates the enable state. The local frame changes only after a
        // non-null, error-free reply, and the delegate receives the reply after the field is
        // updated.
        setFrame(irDevice, index, thermographyReferenceMode, Utils.booleanToInt(enabled), frameToSet, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    // The caller's RectF is kept by reference, not copied, so later status rows
                    // that call set() on the frame also change the caller's object.
                    percentageFrame = frameToSet;
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }
            }
        });

    }

    /**
     * Reads the frame of the item from the device. On a successful reply the internal frame is
     * updated from the reply and the reply is forwarded to the delegate; on an error the error is
     * forwarded with null data.
     */
    public void readFrame(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        getFrame(irDevice, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    // The reply is read as top-left corner plus size; missing keys default to -1,
                    // so an empty reply gives RectF(-1, -1, -2, -2).
                    percentageFrame = getRect(data);
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }


            }
        });
    }

    /**
     * Sends IRTHGBoxEnableSet for this box's index and reference mode. The enabled flag is updated
     * only after a non-null, error-free reply, so a failed request leaves the local flag as it
     * was.
     */
    @Override
    public void updateEnableStatus(boolean enableStatusToSet, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        // The final copy lets the anonymous callback read the requested value when the reply
        // arrives.
        final boolean enableStatusToSetFinal = enableStatusToSet;

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("Index", String.valueOf(index));
        params.put("RefMode", String.valueOf(thermographyReferenceMode));
        params.put("Enable",    String.valueOf(Utils.booleanToInt(enableStatusToSetFinal)));


        irDevice.requestQueued("IRTHGBoxEnableSet", params, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    enabled = enableStatusToSetFinal;
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }
            }
        });

    }

    @Override
    public void readEnableStatus(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("Index", String.valueOf(index));
        params.put("RefMode", String.valueOf(thermographyReferenceMode));

        // The enable state is looked up by this box's index and reference mode, and the local flag
        // is set from the reply only on success.
        irDevice.requestQueued("IRTHGBoxEnableGet", params, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    // Only an Enable value of exactly 1 counts as enabled; 0, a missing key (read
                    // as -1) or any other number sets the flag to false.
                    int enable = data.optInt("Enable", -1);
                    enabled = enable == 1;
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }

            }
        });
    }

    @Override
    public void updateName(String nameToSet, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        final String nameToSetFinal = nameToSet;

        // The name changes only once the device accepts the request; on an error or a null reply,
        // the old name stays.
        THGBoxItem.setName(irDevice, nameToSetFinal, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    name = nameToSetFinal;
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }
            }
        });
    }

    @Override
    public void readName(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        THGBoxItem.getName(irDevice, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {
                    // A reply without a Name key sets the name to an empty string instead of
                    // leaving it unchanged.
                    name = data.optString("Name", "");
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(data, null);
                    }
                }

            }
        });
    }

    @Override
    public void readStatusData(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        // The status row is requested by alarmId rather than by index and reference mode.
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("AlarmId",String.valueOf(alarmId));

        irDevice.requestQueued("IRTHGItemStatusDataGet", params, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject data, Error error) {
                if (error != null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                    }
                } else if (data == null) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                } else {

                    String statusDataString = data.optString("Data", "");

                    // The split row replaces dataFields before its length is checked, so a
                    // malformed row is still stored even though it is not applied.
                    dataFields = statusDataString.split(",");
                    if (dataFields.length == Definitions.IRTHGBoxItemStatusDataFields.IRTHGBoxItemStatusDataFieldsSize.ordinal()) {
                        // setStatusData also posts the change broadcast, and this happens before
                        // the delegate sees the reply.
                        setStatusData(dataFields);

                        if (nexusCommandRequestResponseDelegate != null) {
                            nexusCommandRequestResponseDelegate.handleResponse(data, null);
                        }
                    } else {
                        if (nexusCommandRequestResponseDelegate != null) {
                            // A wrong field count is reported as an error with null data, even
                            // though the request itself succeeded.
                            nexusCommandRequestResponseDelegate.handleResponse(null, new Error("ThermographyStatusData parse error"));
                        }
                    }
                }
            }
        });
    }



    /**
     * Builds a RectF from a top-left corner and size. Example: XCoord 10, YCoord 20, Width 30,
     * Height 40 gives left 10, top 20, right 40, bottom 60.
     */
    public static RectF getRect(JSONObject jsonDictionary) {
        double x = jsonDictionary.optDouble("XCoord", -1.0f);
        double y = jsonDictionary.optDouble("YCoord", -1.0f);
        double w = jsonDictionary.optDouble("Width", -1.0f);
        double h = jsonDictionary.optDouble("Height", -1.0f);

        RectF frame = new RectF((float) x, (float) y, (float) x + (float) w, (float) y + (float) h);

        return frame;
    }

    /** Converts RectF to a map of coordinate and size values */
    public static HashMap<String,Float> getInfo(RectF rectValue) {
        // This is the inverse of getRect: RectF(10, 20, 40, 60) gives XCoord 10, YCoord 20, Width
        // 30, Height 40.
        HashMap<String,Float> returnValue = new HashMap<String,Float>();

        returnValue.put("XCoord",rectValue.left);
        returnValue.put("YCoord", rectValue.top);
        returnValue.put("Width", rectValue.width());
        returnValue.put("Height", rectValue.height());

        return returnValue;
    }

    @Override
    public HashMap<String,Object> getInfoFromItem() {
        // The frame's four entries are added to the base item map and replace any entries with the
        // same names that the base map already holds.
        HashMap<String,Object> dataToReturn = super.getInfoFromItem();
        dataToReturn.putAll(getInfo(percentageFrame));
        return dataToReturn;
    }

    /**
     * Static, so a box can be created on a device before any THGBoxItem exists. The new box is
     * always requested enabled, the frame is sent as top-left plus size, and the raw reply goes
     * straight to the delegate with no local object created.
     */
    public static void add(IRDevice irDeviceToRelyOn, RectF frame, int referenceMode, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){

        HashMap<String,String> params = new HashMap<String, String>();

        params.put("RefMode", String.valueOf(referenceMode));
        params.put("Enable", String.valueOf(Utils.booleanToInt(true)));
        params.put("XCoord", String.valueOf(frame.left));
        params.put("YCoord", String.valueOf(frame.top));
        params.put("Width", String.valueOf(frame.width()));
        params.put("Height", String.valueOf(frame.height()));


        irDeviceToRelyOn.requestQueued("IRTHGBoxAdd", params, nexusCommandRequestResponseDelegate);
    }


    public void remove(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        // Deletes this box on the device by its own index and reference mode; no local field
        // changes here.
        THGBoxItem.remove(irDevice, index, thermographyReferenceMode, nexusCommandRequestResponseDelegate);
    }

    private static void getFrame(IRDevice irDeviceToRelyOn, int index, int referenceMode, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        // Reference mode 1 queries the box by index and mode; mode 2, marked GEO, asks for the
        // box's screen coordinates by index alone.
        switch (referenceMode) {
            case 1:
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("Index",String.valueOf(index));
                params.put("RefMode",String.valueOf(referenceMode));

                irDeviceToRelyOn.requestQueued("IRTHGBoxGet", params, nexusCommandRequestResponseDelegate);
                break;
            case 2:
                // GEO

                HashMap<String,String> paramsData = new HashMap<String, String>();
                paramsData.put("Index",String.valueOf(index));

                irDeviceToRelyOn.requestQueued("IRTHGGeoBoxScreenCoordinatesGet", paramsData, nexusCommandRequestResponseDelegate);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the full box state (index, mode, enable flag, and frame as top-left plus size) in one
     * IRTHGBoxSet request. The frame must not be null, because its fields are read directly.
     */
    private static void setFrame(IRDevice irDeviceToRelyOn, int index, int referenceMode, int enable, RectF frame, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("Index", String.valueOf(index));
        params.put("RefMode", String.valueOf(referenceMode));
        params.put("Enable", String.valueOf(enable));
        params.put("XCoord", String.valueOf(frame.left));
        params.put("YCoord", String.valueOf(frame.top));
        params.put("Width", String.valueOf(frame.width()));
        params.put("Height", String.valueOf(frame.height()));

        irDeviceToRelyOn.requestQueued("IRTHGBoxSet", params, nexusCommandRequestResponseDelegate);
    }

    /**
     * Builds a short text label from the name, the numeric reference mode, and the frame's top and
     * then left. Example: name A, mode 1, top 0.2, left 0.1 gives "Box A 1 0.2,0.1".
     */
    private String getDescription() {
        String temperatureReferenceModeString = "SENSOR";
        if (thermographyReferenceMode == 1) {
            temperatureReferenceModeString = "CHANNEL";
        }

        String returnValue = "Box " + name + " " + thermographyReferenceMode + " " + percentageFrame.top + "," + percentageFrame.left;

        return returnValue;
    }

    /**
     * The reference mode and index identify the box to delete, and the reply is passed through
     * unchanged.
     */
    private static void remove(IRDevice irDeviceToRelyOn, int indexToRemove, int referenceMode, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("RefMode", String.valueOf(referenceMode));
        params.put("Index", String.valueOf(indexToRemove));

        irDeviceToRelyOn.requestQueued("IRTHGBoxRemove", params, nexusCommandRequestResponseDelegate);
    }

    /**
     * The reply is consumed by readName, which takes its Name key.
     */
    private static void getName(IRDevice irDeviceToRelyOn, int thermographyIndex, int referenceMode, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("Index", String.valueOf(thermographyIndex));
        params.put("RefMode", String.valueOf(referenceMode));

        irDeviceToRelyOn.requestQueued("IRTHGBoxNameGet", params, nexusCommandRequestResponseDelegate);


    }

    private static void setName(IRDevice irDeviceToRelyOn, String nameToSet, int index, int referenceMode, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("Index", String.valueOf(index));
        params.put("RefMode", String.valueOf(referenceMode));
        // String.valueOf turns a null name into the text "null", so a null name is sent as that
        // literal string instead of being omitted.
        params.put("Name", String.valueOf(nameToSet));

        irDeviceToRelyOn.requestQueued("IRTHGBoxNameSet", params, nexusCommandRequestResponseDelegate);
    }

}
