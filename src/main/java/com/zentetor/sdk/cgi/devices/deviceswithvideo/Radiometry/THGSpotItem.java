/*
 * Models one spot measurement point of a thermal imaging device, holding its percentage position
 * and temperature, and sends queued, named requests through the parent IRDevice to read or change
 * the spot's name, enable flag and position, or to add and remove spots. Status arrives two ways:
 * pushed deltas go through parseNMEA, which splits and checks the comma-separated Data field into
 * dataFields, and then through handleNMEAChanges, which reads dataFields and applies it only when
 * its timestamp is newer; or readStatusData polls the device directly. Both paths end in
 * setStatusData, which updates temperature and position and posts a local broadcast. Each
 * asynchronous wrapper passes errors and null responses to the caller's callback as they are, and
 * changes local state only on a non-null response.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Spot Item object.
 *
 * Read thermography data and alter some items.
 */
public class THGSpotItem extends THGItem {
    /**
     * Returns the spot position in percentage.
     *
     * @return position as a PointF
     */
    public PointF getPercentagePosition() {
        // Returns the stored object itself, so setStatusData moves this same PointF in place,
        // while readPosition and updatePosition replace the reference with another object.
        return percentagePosition;
    }

    /**
     * Returns the spot temperature.
     *
     * @return temperature
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * Spot position in percentage.
     *
     * Position is a PointF. x,y coordinates.
     */
    private PointF percentagePosition = null;
    /**
     * Holds -1 until status data is first applied; a Temperature field that does not parse as a
     * float sets it to 0 instead.
     */
    private float temperature = -1;

    /**
     * Constructs a Spot Item object.
     *
     * @param parent
     * @param itemIndex
     * @param itemAlarmId
     * @param itemName
     * @param itemThermographyReferenceMode
     */
    public THGSpotItem (IRDevice parent, int itemIndex, int itemAlarmId, String itemName, int itemThermographyReferenceMode)
    {
        super(parent, itemIndex, itemAlarmId, itemName, itemThermographyReferenceMode);
        // Both constructors set the inherited thermographyType field to 1 for spot items.
        thermographyType = 1;
    }

    public THGSpotItem(IRDevice parent, PointF coord, int itemIndex, int itemAlarmId, int itemThermographyReferenceMode, String name) {
        super(parent, itemIndex, itemAlarmId, name, itemThermographyReferenceMode);
        thermographyType = 1;
        // The caller's PointF is kept by reference, not copied, so later setStatusData calls move
        // that same object in place.
        percentagePosition = coord;
    }

    @Override
    public String nmeaRequestName()
    {
        return null;
    }

    @Override
    public void parseNMEA(JSONObject delta) {
        if(delta != null) {
            // A missing Data key yields the empty string, which splits into one empty field and is
            // then judged by the length check below.
            String[] fields = delta.optString("Data", "").split(",");
            // The ordinal of the enum member that shares the enum's name serves as the expected
            // field count; any other count clears dataFields, so handleNMEAChanges then applies
            // nothing.
            if (fields != null &&
                    fields.length == Definitions.IRTHGSpotItemStatusDataFields.IRTHGSpotItemStatusDataFields.ordinal()) {
                dataFields = fields;
            }

            else
            {
                dataFields = null;
            }
        }
    }

    @Override
    public void handleNMEAChanges(JSONObject delta) {
        double lastTimeStamp = 0.0;

        if(delta != null) {
            if(dataFields != null) {
                // The delta is applied only if its timestamp is newer than the device's last
                // thermography timestamp and, when a previous delta exists, newer than that
                // delta's too. Example: new 105.2, device 100, previous 104 gives an update;
                // previous 106 drops it.
                lastTimeStamp = Double.valueOf(dataFields[Definitions.IRTHGSpotItemStatusDataFields.Timestamp.ordinal()]);

                if (lastTimeStamp > irDevice.getThermographyTimeStamp()) {
                    if (getPreviousNMEA() != null) {

                        String[] previousFields = getPreviousNMEA().optString("Data", "").split(",");
                        // A previous delta too short to hold a Timestamp field leaves nothing to
                        // compare against, so the new data is applied directly.
                        if (previousFields.length <= Definitions.IRTHGSpotItemStatusDataFields.Timestamp.ordinal()) {
                            setStatusData(dataFields);
                        } else {
                            double previousTimestamp = Double.valueOf(previousFields[Definitions.IRTHGSpotItemStatusDataFields.Timestamp.ordinal()]);
                            if (lastTimeStamp > previousTimestamp) {
                                setStatusData(dataFields);
                            }
                        }
                    } else
                        setStatusData(dataFields);
                }
            }
        }
    }

    /**
     * Request status data update from AVL device.
     * Notifies <code>IItemProtocol.didUpdateStatusData</code> with any updated status data.
     */
    @Override
    public void readStatusData(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The status query is keyed by alarmId, whereas the name, enable and position requests use
        // index and reference mode.
        parameters.put("AlarmId", String.valueOf(alarmId));


        irDevice.requestQueued("IRTHGItemStatusDataGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (err != null) {
                    if (callback != null) {
                        callback.handleResponse(null, err);
                    }
                } else if (response == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                } else {
                    String fields = response.optString("Data", "");
                    dataFields = fields.split(",");
                    // A wrong field count reports a parse error instead of applying the data; in
                    // every branch the callback gets either a response or an error, never both.
                    if (dataFields.length != Definitions.IRTHGSpotItemStatusDataFields.IRTHGSpotItemStatusDataFields.ordinal()) {
                        if (callback != null) {
                            callback.handleResponse(null, new Error("ThermographyStatusData parse error"));
                        }
                    } else {
                        setStatusData(dataFields);
                        if (callback != null) {
                            callback.handleResponse(response, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Update status data properties with <code>statusData</code> fields.
     *
     * @param statusData
     */
    @Override
    public void setStatusData(String[] statusData)
    {
        // A null array is ignored entirely: no field changes and no broadcast is sent.
        if (null != statusData) {
            // The superclass handles its shared fields first; this method then adds the
            // spot-specific temperature and coordinates.
            super.setStatusData(statusData);
            try
            {
                temperature = Float.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.Temperature.ordinal()]);
            }
            catch (NumberFormatException ex)
            {
                // An unparsable temperature, such as an empty field, becomes 0 rather than
                // stopping the rest of the update.
                temperature = 0;
            }

            if(percentagePosition == null) {
                // Created on first use so an item built without coordinates can still receive
                // them; after that the same object is reused.
                percentagePosition = new PointF();
            }
            try {
                percentagePosition.set(Float.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.X.ordinal()]),
                        Float.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.Y.ordinal()]));
            }
            catch (NumberFormatException ex)
            {
                // If either coordinate fails to parse, set is never reached and both are reset to
                // 0,0, so an X from this update is never left paired with an old Y.
                percentagePosition.set(0.0f, 0.0f);
            }

            Intent intent = new Intent("THGItemSpotChangedStatusNotification");
            // The item is put in the application's shared notification map before the broadcast,
            // so receivers find the changed spot under this key; the intent carries no extras.
            FLIRMobileApplication.getInstance().getNotificationObjects().put("THGItemSpotNotificationDataItem", this);
            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Read name of the spot.
     *
     */
    @Override
    public void readName(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        // On success the local name takes the response's Name value, or the empty string if that
        // key is absent.
        getName(irDevice, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (err != null)
                {
                    if (null != callback) {
                        callback.handleResponse(null,err);
                    }
                }
                else if(response == null)
                {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                }
                else {
                    name = response.optString("Name", "");
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    /**
     * Set name of the spot.
     *
     * @param newName
     */
    @Override
    public void updateName(final String newName, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        setName(irDevice, newName, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (null != err) {
                    if (null != callback) {
                        callback.handleResponse(null, err);
                    };
                } else if (response == null) {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                }
                else
                {
                    // The local name changes only after a non-null reply, so a failed rename keeps
                    // the old name.
                    name = newName;
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    /**
     * Read enable status of the spot.
     *
     */
    @Override
    public void readEnableStatus(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(index));
        parameters.put("RefMode", String.valueOf(thermographyReferenceMode));
        irDevice.requestQueued("IRTHGSpotEnableGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {

                if (err != null) {
                    if (null != callback) {
                        callback.handleResponse(null, err);
                    }
                } else if (response == null) {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                } else {
                    int enabledValue = response.optInt("Enable", -1);
                    // Only the value 1 counts as enabled; 0, any other number, or a missing Enable
                    // key (read as -1) all give false.
                    enabled = (enabledValue == 1 ? true : false);
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    /**
     * Set enable status of the spot.
     *
     * @param newEnableStatus
     */
    @Override
    public void updateEnableStatus(final boolean newEnableStatus, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(index));
        parameters.put("RefMode", String.valueOf(thermographyReferenceMode));
        // The local enabled flag is set from newEnableStatus only once the device replies with a
        // non-null response.
        parameters.put("Enable", String.valueOf(Utils.booleanToInt(newEnableStatus)));
        irDevice.requestQueued("IRTHGSpotEnableSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (err != null) {
                    if (null != callback) {
                        callback.handleResponse(null, err);
                    }
                } else if (response == null) {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                } else {
                    enabled = newEnableStatus;
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    /**
     * Missing or non-numeric XCoord or YCoord values fall back to -1; for example {"XCoord":25.5}
     * gives the point (25.5, -1).
     */
    public static PointF getPoint(JSONObject info)
    {
        double x = info.optDouble("XCoord", -1);
        double y = info.optDouble("YCoord", -1);

        return new PointF((float)x, (float)y);
    }



    /**
     * Get spot position information.
     *
     * @param position
     * @return position in a hashmap with keys XCoord, YCoord
     */
    public static HashMap<String,Float> getInfo(PointF position)
    {
        // Uses the same XCoord and YCoord key names that getPoint reads and add and setPosition
        // send; position must not be null.
        HashMap<String,Float> returnValue = new HashMap<String,Float>();

        returnValue.put("XCoord", position.x);
        returnValue.put("YCoord", position.y);

        return returnValue;
    }

    @Override
    public HashMap<String,Object> getInfoFromItem()
    {
        // Adds the spot's coordinate entries on top of the superclass's map, so percentagePosition
        // must be set before this is called.
        HashMap<String,Object> info = super.getInfoFromItem();
        info.putAll(getInfo(percentagePosition));
        return info;
    }



    /**
     * Create and add a spot object.
     *
     * A spot object position is located using percentage of the view.
     *
     * @param position percentage position from top-left
     */
    public static void add(IRDevice parent, PointF position, int itemThermographyReferenceMode, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        // No index is sent for a new spot, and no item object is created here; the device's reply
        // goes straight to the caller's callback.
        HashMap<String,String> parameters = new HashMap<String,String>();

        parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));
        // A newly added spot is always requested as enabled.
        parameters.put("Enable", String.valueOf(Utils.booleanToInt(true)));
        parameters.put("XCoord", String.valueOf(position.x));
        parameters.put("YCoord", String.valueOf(position.y));

        parent.requestQueued("IRTHGSpotAdd", parameters, callback);
    }

    /**
     * Remove selected spot.
     *
     */
    public void remove(NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        // Delegates to the static overload with this item's index and reference mode; local state
        // is left unchanged.
        remove(irDevice, index, thermographyReferenceMode, callback);
    }

    /**
     * Read spot position in percentage.
     *
     */
    public void readPosition(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        // On success the stored position is replaced by a new PointF from getPoint, so a missing
        // coordinate becomes -1.
        getPosition(irDevice, index, thermographyReferenceMode, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (err != null)
                {
                    if (null != callback) {
                        callback.handleResponse(null,err);
                    }
                }
                else if(response == null)
                {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                }
                else {
                    percentagePosition = getPoint(response);
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    /**
     * Set spot parameters from percentage.
     *
     * @param position
     */
    public void updatePosition(final PointF position, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        // The current local enabled flag is sent with the new coordinates, so a move also restates
        // the enable state; the caller's PointF becomes the stored position, by reference, only
        // after a non-null reply.
        setPosition(irDevice, index, thermographyReferenceMode, Utils.booleanToInt(enabled), position, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error err) {
                if (null != err) {
                    if (null != callback) {
                        callback.handleResponse(null, err);
                    };
                } else if (response == null) {
                    if (null != callback) {
                        callback.handleResponse(null, null);
                    }
                }
                else
                {
                    percentagePosition = position;
                    if (null != callback) {
                        callback.handleResponse(response, null);
                    }
                }
            }
        });
    }

    private String getDescription()
    {
        String mode = "Radiometry";
        if(thermographyReferenceMode == 1)
        {
            mode = "Pyrometry";
        }

        mode = String.valueOf(thermographyReferenceMode);
        // Example: name "A", reference mode 2 and position (10.0, 20.0) give "Spot A 2 10.0,20.0";
        // percentagePosition must not be null here.
        return "Spot " + name + " " + mode + " " + percentagePosition.x + "," +percentagePosition.y;
    }


    /**
     * Remove thermography tool.
     *
     */
    private static void remove(IRDevice parent, int itemIndex, int itemThermographyReferenceMode, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));
        parameters.put("Index", String.valueOf(itemIndex));

        // Removal is addressed by reference mode and index, and the reply passes to the callback
        // unchanged.
        parent.requestQueued("IRTHGSpotRemove", parameters, callback);
    }

    /**
     * Set spot parameters.
     *
     */

    private static void setPosition(IRDevice parent, int itemIndex, int itemThermographyReferenceMode, int enabled, PointF position, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        parameters.put("Index", String.valueOf(itemIndex));
        parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));
        // The enable value arrives already converted to an integer by the caller.
        parameters.put("Enable", String.valueOf(enabled));
        parameters.put("XCoord", String.valueOf(position.x));
        parameters.put("YCoord", String.valueOf(position.y));

        parent.requestQueued("IRTHGSpotSet", parameters, callback);
    }

    /**
     * Get spot position.
     *
     */

    private static void getPosition(IRDevice parent, int itemIndex, int itemThermographyReferenceMode, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        // Mode 1 queries the spot by index and reference mode, and mode 2 asks for screen
        // coordinates by index alone; any other mode sends no request, so the callback is never
        // invoked.
        switch (itemThermographyReferenceMode) {
            case 1:
                parameters.put("Index", String.valueOf(itemIndex));
                parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));

                parent.requestQueued("IRTHGSpotGet", parameters, callback);
                break;
            case 2:
                parameters.put("Index", String.valueOf(itemIndex));
                parent.requestQueued("IRTHGGeoSpotScreenCoordinatesGet",parameters,callback);
                break;
        }
    }

    /**
     * Get spot name.
     *
     */
    private static void getName(IRDevice parent, int itemIndex, int itemThermographyReferenceMode, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        parameters.put("Index", String.valueOf(itemIndex));
        parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));

        // The name query uses index and reference mode, matching the keys used by the setter
        // below.
        parent.requestQueued("IRTHGSpotNameGet", parameters, callback);
    }

    /**
     * Set name.
     *
     * Set spot name to newName
     *
     */
    private static void setName(IRDevice parent, String newName, int itemIndex, int itemThermographyReferenceMode, NexusCommandRequest.INexusCommandRequestResponseDelegate callback)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        parameters.put("Index", String.valueOf(itemIndex));
        parameters.put("RefMode", String.valueOf(itemThermographyReferenceMode));
        // String.valueOf turns a null name into the text "null" rather than throwing.
        parameters.put("Name", String.valueOf(newName));

        parent.requestQueued("IRTHGSpotNameSet", parameters, callback);
    }

}
