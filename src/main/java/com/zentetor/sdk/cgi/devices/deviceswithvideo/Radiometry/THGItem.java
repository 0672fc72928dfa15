package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.NMEANode;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Wrapper for a Thermography item
 *
 * @see NMEANode
 */
public abstract class THGItem extends NMEANode {
    /**
     * Supported alarm condition types, and their corresponding names for being represented in the UI
     */
    private static ArrayList<Integer> alarmConditionTypes = null;
    /**
     * This list is parallel to alarmConditionTypes: the name at each position labels the code at
     * the same position.
     */
    private static ArrayList<String> alarmConditionTypeNames = null;

    /**
     * Supported alarm result types for box items, and their corresponding names for being represented in the UI
     */
    private static ArrayList<Integer> alarmBoxItemResultTypes = null;
    /**
     * This list is parallel to alarmBoxItemResultTypes, position by position.
     */
    private static ArrayList<String> alarmBoxItemResultTypeNames = null;

    /**
     * Whether we are using local parameters for measurement
     */
    private boolean useLocalParameters = false;

    /**
     * Whether or not the item measurement is valid
     */
    private boolean validMeasurement = false;

    /**
     * The emissivity value of the item
     */
    private double emissivity = -1;

    /**
     * The distance value of the item
     */
    private double distance = -1;

    /**
     * The reflected ambient temperature value of the item
     */
    private double reflectedAmbientTemperature = -1;

    /**
     * Whether the alarm has been enabled
     */
    private boolean alarmEnabled = false;

    /**
     * The alarm state
     */
    private int alarmState = -1;

    /**
     * The alarm condition type
     */
    private int alarmConditionType = -1;

    /**
     * The alarm threshold value
     */
    private double alarmThreshold = -1;

    /**
     * The alarm hysteresis value
     */
    private double alarmHysteresis = -1;

    /**
     * The alarm duration value
     */
    private double alarmDuration = -1;

    /**
     * The alarm result type of the item
     */
    private int alarmResultType = -1;

    /**
     * Whether or not the data in the item is valid
     */
    protected boolean validData = false;

    /**
     * Whether the item is enabled
     */
    protected boolean enabled = false;

    /**
     * The thermography type of the item (spot / box)
     */
    protected int thermographyType = -1;

    /**
     * The name of the item
     */
    protected String name = "";

    /**
     * The status data fields of the item
     */
    protected String[] dataFields = null;

    /**
     * The thermography reference mode
     */
    protected int thermographyReferenceMode = -1;

    /**
     * The thermography item's index
     */
    protected int index = -1;

    /**
     * The thermography item's alarm ID
     */
    protected int alarmId = -1;

    /**
     * The IRDevice instance the THGItem object is associated to
     */
    protected IRDevice irDevice = null;

    /**
     * Returns what thermography reference mode the item is in
     *
     * @return the thermography reference mode for this object.
     */
    public int getThermographyReferenceMode() {
        // The value is fixed at construction; nothing in this class changes it afterwards.
        return thermographyReferenceMode;
    }

    /**
     * Returns the current thermography item's thermography type.
     *
     * @return the thermography item's thermography type
     */
    public int getThermographyType() {
        // This is -1 until a subclass assigns it. It takes part in equals and in every command's
        // ItemType.
        return thermographyType;
    }

    /**
     * Returns the current thermography item's name
     *
     * @return the thermography item's name
     */
    public String getName() {
        // The name starts as the constructor argument and is replaced by the Label field whenever
        // status data is parsed.
        return name;
    }

    /**
     * Returns the current thermography item's alarm condition type
     *
     * @return the thermography item's alarm condition type
     */
    public int getAlarmConditionType() {
        // -1 means the type has not been read, or the reply lacked the key.
        return alarmConditionType;
    }

    /**
     * Returns the current thermography item's result type
     *
     * @return the thermography item's result type
     */
    public int getAlarmResultType() {
        // -1 means the type has not been read, or the reply lacked the "Result" key.
        return alarmResultType;
    }

    /**
     * Returns the current thermography item's distance
     *
     * @return the thermography item's distance
     */
    public double getDistance() {
        // -1 means the distance has not been read yet, or the reply lacked the key.
        return distance;
    }

    /**
     * Returns refTemp
     *
     * @return the thermography item's reflected ambient temperature
     */
    public double getReflectedAmbientTemperature() {
        // -1 means the temperature has not been read yet. A real reading of -1 looks the same.
        return reflectedAmbientTemperature;
    }

    /**
     * Returns the current thermography item's emissivity
     *
     * @return the thermography item's emissivity
     */
    public double getEmissivity() {
        // 0.5 is the value before any status data or read arrives.
        return emissivity;
    }

    /**
     * Returns the current thermography item's alarm threshold
     *
     * @return the thermography item's alarm threshold value
     */
    public double getAlarmThreshold() {
        // -1 means the threshold has not been read, though a real threshold could also be -1.
        return alarmThreshold;
    }

    /**
     * Returns the current thermography item's alarm hysteresis
     *
     * @return the thermography item's alarm hysteresis value
     */
    public double getAlarmHysteresis() {
        // -1 means the hysteresis has not been read.
        return alarmHysteresis;
    }

    /**
     * Returns the current thermography item's alarm duration
     *
     * @return the thermography item's alarm duration value
     */
    public double getAlarmDuration() {
        // -1 means the duration has not been read.
        return alarmDuration;
    }

    /**
     * Returns whether or not the thermography item is enabled (Enable)
     *
     * @return true if the thermography item is enabled, false otherwise
     */
    public boolean isEnabled() {
        // This is set only from status data, where any non-zero ItemActive counts as enabled.
        return enabled;
    }

    /**
     * Returns whether or not the thermography item's local parameters are used (UseLocalObjectParameters)
     *
     * @return true if the thermography item's local parameters are used, false otherwise
     */
    public boolean isUseLocalParameters() {
        // This is false until readUseLocalParametersStatus or an update succeeds.
        return useLocalParameters;
    }

    /**
     * Returns whether or not the thermography item's alarm has been enabled (AlarmEnabled)
     *
     * @return true if the thermography item's alarm is enabled, false otherwise
     */
    public boolean isAlarmEnabled() {
        // This is true only when the device reported exactly 1.
        return alarmEnabled;
    }

    /**
     * Returns the alarm state of the thermography item
     *
     * @return the alarm state of the thermography item
     */
    public int getAlarmState() {
        // -1 means no status data has been parsed yet.
        return alarmState;
    }

    /**
     * Returns whether or not the measurement for the thermography item is valid
     *
     * @return true if the measurement is valid, false otherwise
     */
    public boolean isValidMeasurement() {
        // This is false until status data reports a non-zero ValidMeasurement field.
        return validMeasurement;
    }

    /**
     * Returns the alarm ID of this thermography item
     *
     * @return the alarm ID of this thermography item
     */
    public int getAlarmId() {
        // This is given at construction and can be changed by readAlarmId or updateAlarmIdStatus.
        return this.alarmId;
    }

    /**
     * Constructs a THGItem
     *
     * @param irDevice      the IRDevice instance the THGItem is associated to
     * @param index         the item's added index
     * @param alarmId       the item's alarm ID
     * @param name          the item's name
     * @param referenceMode the item's reference mode
     */
    public THGItem(IRDevice irDevice, int index, int alarmId, String name, int referenceMode) {
        // Fields are assigned after the parent constructor runs. Anything the parent does before
        // that sees the field defaults, such as index -1.
        super();

        this.irDevice = irDevice;
        this.index = index;
        this.alarmId = alarmId;
        this.name = name;
        this.thermographyReferenceMode = referenceMode;

        // Emissivity starts at 0.5, while distance and reflected temperature stay at -1 until
        // status data or readParameters fills them.
        this.emissivity = 0.5;

        // This rebuilds the shared static alarm lists on every construction, not once per class
        // load.
        this.initialize();
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails this instanceof test and returns false.
        if (!(object instanceof THGItem)) {
            return false;
        }
        THGItem item = (THGItem) object;
        // Items are equal when alarm ID, thermography type and reference mode all match. Index and
        // name play no part, so two items at different indices with the same alarm ID compare
        // equal.
        return this.alarmId == item.alarmId && this.thermographyType == item.thermographyType && this.thermographyReferenceMode == item.thermographyReferenceMode;
    }

    /**
     * Only index, name and mode are exposed here. The alarm fields and measurement parameters are
     * left out.
     */
    public HashMap<String, Object> getInfoFromItem() {
        HashMap<String, Object> values = new HashMap<String, Object>();
        // The map holds boxed values: Index and Mode are Integer, and Name is a String.
        values.put("Index", this.index);
        values.put("Name", this.name);
        values.put("Mode", this.thermographyReferenceMode);
        return values;
    }

    /**
     * Sets the status data and updates the item accordingly
     *
     * @param statusData the status data fields of the item
     */
    public void setStatusData(String[] statusData) {
        if (statusData != null) {
            // An empty array throws ArrayIndexOutOfBoundsException here, outside the try, so it
            // reaches the caller.
            String sentence = statusData[0];

            // validData becomes true before any field is parsed. A malformed sentence still leaves
            // it true.
            this.validData = true;

            // A parse failure stops at the first bad field and is swallowed. Fields assigned
            // before it keep their new values, and later fields keep their old ones, so the item
            // can hold a mix of two updates.
            try {
                // Only the exact sentence tag "$THGSPOT" uses the spot field layout. Any other
                // non-null first field, including a box tag or an unexpected one, is parsed with
                // the box layout.
                if (sentence.equals("$THGSPOT")) {
                    // Here any non-zero value counts as enabled, while alarmEnabled below requires
                    // exactly 1. For example, a value of 2 sets enabled true but alarmEnabled
                    // false.
                    this.enabled = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.ItemActive.ordinal()]) != 0;
                    this.name = statusData[Definitions.IRTHGSpotItemStatusDataFields.Label.ordinal()];
                    // The index from the sentence replaces the one given to the constructor. Later
                    // commands address the device with this value.
                    this.index = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.Index.ordinal()]);
                    this.validMeasurement = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.ValidMeasurement.ordinal()]) != 0;
                    this.emissivity = Double.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.Emissivity.ordinal()]);
                    this.distance = Double.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.Distance.ordinal()]);
                    this.reflectedAmbientTemperature = Double.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AmbTemp.ordinal()]);
                    this.alarmConditionType = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AlarmCondition.ordinal()]);
                    // Only the value 1 enables the alarm; 0, 2 or -1 all leave it disabled.
                    this.alarmEnabled = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AlarmEnabled.ordinal()]) == 1;
                    this.alarmThreshold = Double.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AlarmThreshold.ordinal()]);
                    this.alarmResultType = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AlarmResultType.ordinal()]);
                    this.alarmState = Integer.valueOf(statusData[Definitions.IRTHGSpotItemStatusDataFields.AlarmState.ordinal()]);
                } else {
                    // Box field positions come from IRTHGBoxItemStatusDataFields, whose ordinals
                    // can differ from the spot enum. Each branch must use its own enum.
                    this.enabled = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.ItemActive.ordinal()]) != 0;
                    this.name = statusData[Definitions.IRTHGBoxItemStatusDataFields.Label.ordinal()];
                    this.index = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Index.ordinal()]);
                    this.validMeasurement = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.ValidMeasurement.ordinal()]) != 0;
                    this.emissivity = Double.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Emissivity.ordinal()]);
                    this.distance = Double.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.Distance.ordinal()]);
                    this.reflectedAmbientTemperature = Double.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AmbTemp.ordinal()]);
                    this.alarmConditionType = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AlarmCondition.ordinal()]);
                    this.alarmEnabled = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AlarmEnabled.ordinal()]) == 1;
                    this.alarmThreshold = Double.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AlarmThreshold.ordinal()]);
                    this.alarmResultType = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AlarmResultType.ordinal()]);
                    this.alarmState = Integer.valueOf(statusData[Definitions.IRTHGBoxItemStatusDataFields.AlarmState.ordinal()]);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Reads the current thermography item's parameters
     * <p>
     * Same as the query IRTHGLocalObjectParametersGet
     *
     * @param callback the read operation result callback block
     */
    public void readParameters(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Index, RefMode and ItemType together select the item on the device. Every read and
        // update here sends these three keys.
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        // thermographyType stays -1 unless a subclass sets it, and -1 is then sent as the
        // ItemType.
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        // Fields change only after a reply with no error and a non-null body. On error or an empty
        // reply the cached values stay as they were, and the callback gets nulls.
        this.irDevice.requestQueued("IRTHGLocalObjectParametersGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // thisItem is the same object as THGItem.this. Both forms write the enclosing
                // item's fields.
                THGItem thisItem = THGItem.this;
                // A key missing from the reply caches -1, the same value as the never-read
                // default.
                thisItem.emissivity = responseObject.optDouble("Emissivity", -1);
                THGItem.this.distance = responseObject.optDouble("Distance", -1);
                THGItem.this.reflectedAmbientTemperature = responseObject.optDouble("Temperature", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's emissivity
     * <p>
     * Same as the query IRTHGLocalObjectParametersSet
     *
     * @param emissivity the emissivity to set
     * @param callback   the update operation result callback block
     */
    public void updateEmissivity(final double emissivity, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // The Set command carries all three local parameters at once. Distance and temperature
        // come from the cached fields, so whatever is cached, including -1 if never read, is sent
        // along with the new emissivity.
        parameters.put("Emissivity", String.valueOf(emissivity));
        parameters.put("Distance", String.valueOf(this.distance));
        parameters.put("Temperature", String.valueOf(this.reflectedAmbientTemperature));

        this.irDevice.requestQueued("IRTHGLocalObjectParametersSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The new emissivity is cached only after the device replies without error. A
                // failed request leaves the old value in place.
                THGItem.this.emissivity = emissivity;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's distance
     * <p>
     * Same as the query IRTHGLocalObjectParametersSet
     *
     * @param distance the distance to set
     * @param callback the update operation result callback block
     */
    public void updateDistance(final double distance, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // Emissivity and temperature are sent from the cache together with the new distance, as
        // the Set command needs all three.
        parameters.put("Emissivity", String.valueOf(this.emissivity));
        parameters.put("Distance", String.valueOf(distance));
        parameters.put("Temperature", String.valueOf(this.reflectedAmbientTemperature));

        this.irDevice.requestQueued("IRTHGLocalObjectParametersSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The new distance is cached only once the device has replied with no error and a
                // non-null body.
                THGItem.this.distance = distance;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's reflected ambient temperature
     * <p>
     * Same as the query IRTHGLocalObjectParametersSet
     *
     * @param reflectedAmbientTemperature the reflected ambient temperature to set
     * @param callback                    the update operation result callback block
     */
    public void updateReflectedAmbientTemperature(final double reflectedAmbientTemperature, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // Emissivity and distance are sent from the cache together with the new temperature.
        parameters.put("Emissivity", String.valueOf(this.emissivity));
        parameters.put("Distance", String.valueOf(this.distance));
        parameters.put("Temperature", String.valueOf(reflectedAmbientTemperature));

        this.irDevice.requestQueued("IRTHGLocalObjectParametersSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The cached temperature changes only after a successful, non-empty reply.
                THGItem.this.reflectedAmbientTemperature = reflectedAmbientTemperature;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's Use Local Parameters status
     * <p>
     * Same as the query IRTHGUseLocalObjectParametersGet
     *
     * @param callback the read operation result callback block
     */
    public void readUseLocalParametersStatus(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGUseLocalObjectParametersGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "UseParameters" key passes -1 to Utils.intToBoolean. The result then
                // depends on that helper's handling of -1.
                THGItem.this.useLocalParameters = Utils.intToBoolean(responseObject.optInt("UseParameters", -1));

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's Use Local Parameters status
     * <p>
     * Same as the query IRTHGUseLocalObjectParametersSet
     *
     * @param useLocalParameters the Use Local Objects value to set
     * @param callback           the update operation result callback block
     */
    public void updateUseLocalParametersStatus(final boolean useLocalParameters, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // The boolean goes over the wire as an integer produced by Utils.booleanToInt.
        parameters.put("UseParameters", String.valueOf(Utils.booleanToInt(useLocalParameters)));

        this.irDevice.requestQueued("IRTHGUseLocalObjectParametersSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The local flag follows the requested value only after the device accepts it.
                THGItem.this.useLocalParameters = useLocalParameters;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's alarm ID
     * <p>
     * Same as the query IRTHGAlarmIdGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmId(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmIdGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "AlarmId" key sets the alarm ID to -1. requestNMEA then sends that
                // value.
                THGItem.this.alarmId = responseObject.optInt("AlarmId", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's alarm ID
     * <p>
     * Same as the query IRTHGAlarmIdSet
     *
     * @param alarmId  the alarm ID value to set
     * @param callback the update operation result callback block
     */
    public void updateAlarmIdStatus(final int alarmId, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        parameters.put("AlarmId", String.valueOf(alarmId));

        this.irDevice.requestQueued("IRTHGAlarmIdSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The new alarm ID also changes equals, and it changes the key requestNMEA uses to
                // fetch status data.
                THGItem.this.alarmId = alarmId;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's alarm Enable status
     * <p>
     * Same as the query IRTHGAlarmEnableGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmEnableStatus(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmEnableGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // Only exactly 1 counts as enabled. A missing key, which gives -1, leaves the
                // alarm disabled.
                int enabled = responseObject.optInt("Enable", -1);
                THGItem.this.alarmEnabled = enabled == 1;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's alarm Enable status
     * <p>
     * Same as the query IRTHGAlarmEnableSet
     *
     * @param alarmEnabled the Enable value to set
     * @param callback     the update operation result callback block
     */
    public void updateAlarmEnableStatus(final boolean alarmEnabled, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        parameters.put("Enable", String.valueOf(Utils.booleanToInt(alarmEnabled)));

        this.irDevice.requestQueued("IRTHGAlarmEnableSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The cached alarm flag follows the request only after a successful, non-empty
                // reply.
                THGItem.this.alarmEnabled = alarmEnabled;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's condition type
     * <p>
     * Same as the query IRTHGAlarmConditionTypeGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmConditionType(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmConditionTypeGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing key leaves the condition type at -1, which matches none of the
                // supported codes 1 to 3.
                THGItem.this.alarmConditionType = responseObject.optInt("Condition", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's condition type
     * <p>
     * Same as the query IRTHGAlarmConditionTypeSet
     *
     * @param alarmConditionType the condition type value to set
     * @param callback           the update operation result callback block
     */
    public void updateAlarmConditionType(final int alarmConditionType, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // The value should be one of the codes in getAlarmConditionTypes(). It is sent without
        // checking.
        parameters.put("Condition", String.valueOf(alarmConditionType));

        this.irDevice.requestQueued("IRTHGAlarmConditionTypeSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The condition type is cached only after the device accepts it.
                THGItem.this.alarmConditionType = alarmConditionType;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's result type
     * <p>
     * Same as the query IRTHGAlarmResultTypeGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmResultType(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmResultTypeGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "Result" key sets -1, which is outside the box result codes 2 to 7.
                THGItem.this.alarmResultType = responseObject.optInt("Result", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's result type
     * <p>
     * Same as the query IRTHGAlarmResultTypeSet
     *
     * @param alarmResultType the result type value to set
     * @param callback        the update operation result callback block
     */
    public void updateAlarmResultType(final int alarmResultType, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        // For box items, the value is expected to be one of getAlarmBoxResultTypes(). Nothing here
        // checks it.
        parameters.put("Result", String.valueOf(alarmResultType));

        this.irDevice.requestQueued("IRTHGAlarmResultTypeSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The result type is cached only after a successful, non-empty reply.
                THGItem.this.alarmResultType = alarmResultType;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's threshold value
     * <p>
     * Same as the query IRTHGAlarmThresholdValueGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmThresholdValue(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmThresholdValueGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "Value" key caches -1, the same as the unread default.
                THGItem.this.alarmThreshold = responseObject.optDouble("Value", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's threshold value
     * <p>
     * Same as the query IRTHGAlarmThresholdValueSet
     *
     * @param alarmThreshold the threshold value to set
     * @param callback       the update operation result callback block
     */
    public void updateAlarmThresholdValue(final double alarmThreshold, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        parameters.put("Value", String.valueOf(alarmThreshold));

        this.irDevice.requestQueued("IRTHGAlarmThresholdValueSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The threshold is cached only once the device replies with no error.
                THGItem.this.alarmThreshold = alarmThreshold;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's hysteresis
     * <p>
     * Same as the query IRTHGAlarmHysteresisGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmHysteresis(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmHysteresisGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "Hysteresis" key caches -1.
                THGItem.this.alarmHysteresis = responseObject.optDouble("Hysteresis", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's hysteresis
     * <p>
     * Same as the query IRTHGAlarmHysteresisSet
     *
     * @param alarmHysteresis the hysteresis value to set
     * @param callback        the update operation result callback block
     */
    public void updateAlarmHysteresis(final double alarmHysteresis, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        parameters.put("Hysteresis", String.valueOf(alarmHysteresis));

        this.irDevice.requestQueued("IRTHGAlarmHysteresisSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The hysteresis is cached only after a successful, non-empty reply.
                THGItem.this.alarmHysteresis = alarmHysteresis;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Reads the current thermography item's duration
     * <p>
     * Same as the query IRTHGAlarmDurationGet
     *
     * @param callback the read operation result callback block
     */
    public void readAlarmDuration(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));

        this.irDevice.requestQueued("IRTHGAlarmDurationGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // A missing "Duration" key caches -1.
                THGItem.this.alarmDuration = responseObject.optDouble("Duration", -1);

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    /**
     * Updates the current thermography item's duration
     * <p>
     * Same as the query IRTHGAlarmDurationSet
     *
     * @param alarmDuration the duration value to set
     * @param callback      the update operation result callback block
     */
    public void updateAlarmDuration(final double alarmDuration, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Index", String.valueOf(this.index));
        parameters.put("RefMode", String.valueOf(this.thermographyReferenceMode));
        parameters.put("ItemType", String.valueOf(this.thermographyType));
        parameters.put("Duration", String.valueOf(alarmDuration));

        this.irDevice.requestQueued("IRTHGAlarmDurationSet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                if (error != null) {
                    if (callback != null) {
                        callback.handleResponse(null, error);
                    }
                    return;
                }
                if (responseObject == null) {
                    if (callback != null) {
                        callback.handleResponse(null, null);
                    }
                    return;
                }

                // The duration is cached only after a successful, non-empty reply.
                THGItem.this.alarmDuration = alarmDuration;

                if (callback != null) {
                    callback.handleResponse(responseObject, null);
                }
            }
        });
    }

    // Add supported alarm types
    public static void initialize() {
        // Each construction calls this static method, so every new item rebuilds these four shared
        // lists. Any list handed out earlier by a getter is cleared here, and callers holding it
        // see it empty.
        if (THGItem.alarmConditionTypes != null) {
            // The old list is cleared before being dropped, so any caller still holding it sees it
            // empty rather than stale.
            THGItem.alarmConditionTypes.clear();
            THGItem.alarmConditionTypes = null;
        }
        // The condition type codes sit in the same order as their names below. Position i of
        // alarmConditionTypes pairs with position i of alarmConditionTypeNames: 3 is "above", 2 is
        // "equal" and 1 is "below". Reordering either list alone breaks that pairing.
        THGItem.alarmConditionTypes = new ArrayList<Integer>();
        THGItem.alarmConditionTypes.add(3);
        THGItem.alarmConditionTypes.add(2);
        THGItem.alarmConditionTypes.add(1);

        // Add all alarm types names in the corresponding UI representation text
        if (THGItem.alarmConditionTypeNames != null) {
            // The old names list is cleared too, keeping it in step with the cleared codes list.
            THGItem.alarmConditionTypeNames.clear();
            THGItem.alarmConditionTypeNames = null;
        }
        THGItem.alarmConditionTypeNames = new ArrayList<String>();
        // These string lookups need FLIRMobileApplication.getInstance() to be available when the
        // first THGItem is constructed.
        THGItem.alarmConditionTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.alarm_condition_above));
        THGItem.alarmConditionTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.alarm_condition_equal));
        THGItem.alarmConditionTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.alarm_condition_below));

        // The box result codes are rebuilt the same way as the condition codes.
        if (THGItem.alarmBoxItemResultTypes != null) {
            THGItem.alarmBoxItemResultTypes.clear();
            THGItem.alarmBoxItemResultTypes = null;
        }
        // The box result codes run 2 to 7 and pair by position with the names below. For example,
        // 2 is maximum, 4 is average and 7 is iso coverage.
        THGItem.alarmBoxItemResultTypes = new ArrayList<Integer>();
        THGItem.alarmBoxItemResultTypes.add(2);
        THGItem.alarmBoxItemResultTypes.add(3);
        THGItem.alarmBoxItemResultTypes.add(4);
        THGItem.alarmBoxItemResultTypes.add(5);
        THGItem.alarmBoxItemResultTypes.add(6);
        THGItem.alarmBoxItemResultTypes.add(7);

        // Add all alarm box result types names in the corresponding UI representation text
        if (THGItem.alarmBoxItemResultTypeNames != null) {
            // The old box names list is cleared as well, matching its cleared codes list.
            THGItem.alarmBoxItemResultTypeNames.clear();
            THGItem.alarmBoxItemResultTypeNames = null;
        }
        // This list must stay the same length and order as alarmBoxItemResultTypes, which holds
        // six entries.
        THGItem.alarmBoxItemResultTypeNames = new ArrayList<String>();
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_maximum));
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_minimum));
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_average));
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_standard_deviation));
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_median));
        THGItem.alarmBoxItemResultTypeNames.add(FLIRMobileApplication.getInstance().getString(R.string.box_alarm_result_type_iso_coverage));
    }

    /**
     * These four getters return the shared lists themselves, not copies. They are null until the
     * first THGItem is constructed.
     */
    public static ArrayList<Integer> getAlarmConditionTypes() {
        return THGItem.alarmConditionTypes;
    }

    /**
     * Index i here names the condition code at index i of getAlarmConditionTypes().
     */
    public static ArrayList<String> getAlarmConditionTypeNames() {
        return THGItem.alarmConditionTypeNames;
    }

    public static ArrayList<Integer> getAlarmBoxResultTypes() {
        return THGItem.alarmBoxItemResultTypes;
    }

    /**
     * Index i here names the result code at index i of getAlarmBoxResultTypes().
     */
    public static ArrayList<String> getAlarmBoxResultTypeNames() {
        return THGItem.alarmBoxItemResultTypeNames;
    }

    @Override
    public void requestNMEA() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Status data is requested by alarm ID alone, unlike the other commands, which address the
        // item by index, reference mode and item type.
        parameters.put("AlarmId", String.valueOf(this.alarmId));

        // This uses requestExecuted rather than the requestQueued path of the read and update
        // methods. The reply and any error are passed on unchanged to handleNMEAResult.
        this.irDevice.requestExecuted("IRTHGItemStatusDataGet", parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error) {
                THGItem.this.handleNMEAResult(responseObject, error);
            }
        });
    }

    /**
     * Reads the current thermography item's Enable status
     *
     * @param callback the read operation result callback block
     */
    public abstract void readEnableStatus(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback);

    /**
     * Updates the current thermography item's Enable status
     *
     * @param enabled  the Enable value to set
     * @param callback the update operation result callback block
     */
    public abstract void updateEnableStatus(final boolean enabled, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback);

    /**
     * Reads the current thermography item's name
     *
     * @param callback the read operation result callback block
     */
    public abstract void readName(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback);

    /**
     * Updates the current thermography item's name
     *
     * @param name     the name to set
     * @param callback the update operation result callback block
     */
    public abstract void updateName(final String name, final NexusCommandRequest.INexusCommandRequestResponseDelegate callback);

    /**
     * Returns the status data for the current thermography item
     *
     * @param callback the read operation result callback block
     */
    public abstract void readStatusData(final NexusCommandRequest.INexusCommandRequestResponseDelegate callback);
}
