package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import android.os.Handler;
import android.os.Message;

import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class represents the thermography settings of a device which supports manual radiometric
 * settings for thermal measurements.
 * </p>
 *
 * This class contains:
 * <li> Radiometric settings available on different devices </li>
 * <li> Regional settings that the devices utilize </li>
 * </p>
 *
 */
public class THGSensorSettings
{

    /////////////////////////////////////////////////////////////
    // PRIVATE VARIABLES ////////////////////////////////////////
    /////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////
    //Data
    /** Parent irDevice object **/
    private IRDevice irDevice = null;

    /** Current reflected ambient temperature **/
    private double reflectedAmbientTemperature = -1.0;
    /** Current atmospheric temperature  **/
    private double atmosphericTemperature = -1.0;
    /** Current atmospheric transmission **/
    private double atmosphericTransmission = -1.0;
    /** Current relative humidity **/
    private double relativeHumidity = -1.0;
    /** Current object emissivity **/
    private double objectEmissivity = -1.0;
    /** Current object distance **/
    private double objectDistance = -1.0;
    /** Current external optics temperature **/
    private double externalOpticsTemperature = -1.0;
    /** Current external optics transmission **/
    private double externalOpticsTransmission = -1.0;
    /** Current temperature type**/
    private int temperatureType = -1;
    /** Current distance type **/
    private int distanceType = -1;
    /** Current date type **/
    private int dateType = -1;
    /** Current time type **/
    private int timeType = -1;

    /////////////////////////////////////////////////////////////
    //Members

    /** Setting types for general settings **/
    private ArrayList<Integer> generalSettings = null;
    /** Settings GET operation selectors for general settings **/
    private ArrayList<String> generalSettingsGetSelectors = null;
    /** Settings SET operation selectors for general settings **/
    private ArrayList<String> generalSettingsSetSelectors = null;
    /** Settings SET operation parameter names for general settings **/
    private ArrayList<String> generalSettingsSetSelectorParameters = null;

    /** General settings availability callbacks **/
    private ArrayList<Handler.Callback> availabilityCallbacks = null;
    /** Current settings availability **/
    private ArrayList<Integer> availableSettings = null;
    /** Whether or not availability information is being (re)loaded **/
    private boolean reloadingAvailability = false;

    /** Counter for availability controlling **/
    private Integer availableCounter = 0;



    /////////////////////////////////////////////////////////////
    // PUBLIC FUNCTIONS /////////////////////////////////////////
    /////////////////////////////////////////////////////////////

    /**
     * Create new THGSensorSettings object.
     *
     * @param irDevice  Parent {@link IRDevice} object used to send device requests.
     */
    public THGSensorSettings(IRDevice irDevice)
    {
        this.irDevice = irDevice;

        /////////////////////////////////////////////////////////////
        //Initialize property arrays

        //Setting types
        generalSettings = new ArrayList<Integer>();
        // These four lists are parallel: entry i of the GET selectors, SET selectors and SET
        // parameter names all belong to setting type entry i. Reordering or inserting into one
        // list means changing all of them.
        generalSettings.add(Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.Emissivity.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.RelativeHumidity.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.Distance.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal());
        generalSettings.add(Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal());

        //Selectors for GET operations
        generalSettingsGetSelectors = new ArrayList<String>();
        generalSettingsGetSelectors.add("IRTHGReflectedTemperatureGet");
        generalSettingsGetSelectors.add("IRTHGAtmosphericTemperatureGet");
        generalSettingsGetSelectors.add("IRTHGObjectEmissivityGet");
        generalSettingsGetSelectors.add("IRTHGRelativeHumidityGet");
        generalSettingsGetSelectors.add("IRTHGObjectDistanceGet");
        generalSettingsGetSelectors.add("IRTHGEstimatedAtmosphericTransimissionGet");
        generalSettingsGetSelectors.add("IRTHGExternalOpticsTemperatureGet");
        generalSettingsGetSelectors.add("IRTHGExternalOpticsTransmissionGet");

        //Selectors for SET operations
        generalSettingsSetSelectors = new ArrayList<String>();
        generalSettingsSetSelectors.add("IRTHGReflectedTemperatureSet");
        generalSettingsSetSelectors.add("IRTHGAtmosphericTemperatureSet");
        generalSettingsSetSelectors.add("IRTHGObjectEmissivitySet");
        generalSettingsSetSelectors.add("IRTHGRelativeHumiditySet");
        generalSettingsSetSelectors.add("IRTHGObjectDistanceSet");
        generalSettingsSetSelectors.add("IRTHGEstimatedAtmosphericTransimissionSet");
        generalSettingsSetSelectors.add("IRTHGExternalOpticsTemperatureSet");
        generalSettingsSetSelectors.add("IRTHGExternalOpticsTransmissionSet");

        //Parameters for SET operations
        generalSettingsSetSelectorParameters = new ArrayList<String>();
        generalSettingsSetSelectorParameters.add("ReflTemp");
        generalSettingsSetSelectorParameters.add("AtmTemp");
        generalSettingsSetSelectorParameters.add("Emissivity");
        generalSettingsSetSelectorParameters.add("RelHum");
        generalSettingsSetSelectorParameters.add("Distance");
        generalSettingsSetSelectorParameters.add("EstAtmTrans");
        generalSettingsSetSelectorParameters.add("ExtOptTemp");
        generalSettingsSetSelectorParameters.add("ExtOptTrans");

        //Create availability lists and arrays
        availableSettings = new ArrayList<Integer>();
        availabilityCallbacks = new ArrayList<Handler.Callback>();
    }



    /** Get supported distance type (unit) value. **/
    public int getDistanceType()
    {
        return this.distanceType;
    }
    /** Get list of setting type values that have been read as available settings. The list is filled asynchronously, so it may not hold the intended values while availability reloading is still in progress. Use the callback of readSettingsAvailability() if needed, which is called when all available settings have been retrieved.**/
    public ArrayList<Integer> getAvailableSettings()
    {
        // This returns the live list reference, which is replaced as a whole rather than changed
        // in place when a reload completes.
        return this.availableSettings;
    }

    /* Get reflected ambient temperature. */
    public double getReflectedAmbientTemperature() { return this.reflectedAmbientTemperature; }
    /* Get atmospheric temperature. */
    public double getAtmosphericTemperature() { return this.atmosphericTemperature; }
    /* Get object emissivity. */
    public double getObjectEmissivity() { return this.objectEmissivity; }
    /* Get relative humidity. */
    public double getRelativeHumidity() { return this.relativeHumidity; }
    /* Get object distance. */
    public double getObjectDistance() { return this.objectDistance; }
    /* Get atmospheric transmission. */
    public double getAtmosphericTransmission() { return this.atmosphericTransmission; }
    /* Get external optics temperature. */
    public double getExternalOpticsTemperature() { return this.externalOpticsTemperature; }
    /* Get external optics transmission. */
    public double getExternalOpticsTransmission() { return this.externalOpticsTransmission; }

    /**
     Get supported temperature type (unit) value.
     */
    public int getTemperatureType()
    {
        return this.temperatureType;
    }



    /**
     Reload availability information for measurement settings. Settings already known to be available are not queried again.
     @param callback Callback function which is called back when availability is updated for all settings. The message object holds the list of available setting types.
     */
    public void readSettingsAvailability(Handler.Callback callback)
    {
        // A new list is collected on each reload, and availableSettings is only swapped for it
        // once every setting has reported. Until then, readers of getAvailableSettings still see
        // the previous result.
        final ArrayList<Integer> available = new ArrayList<Integer>();

        //Add to callback list
        this.availabilityCallbacks.add(callback);

        //If not already running, start reloading availability
        if(!this.reloadingAvailability)
        {
            //Reset counter
            synchronized(this)
            {
                // The counter is reset before reloadingAvailability is set, so no leftover count
                // from an earlier reload can reach the completion threshold early.
                this.availableCounter = 0;
            }

            this.reloadingAvailability = true;

            Handler.Callback settingAvailabilityCallback = new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    synchronized(this)
                    {
                        availableCounter++;
                    }

                    // A null message still counts towards completion, but it adds no available
                    // setting.
                    if(message != null)
                    {
                        // Only arg1 = 1 marks the setting as supported. arg2 holds the setting
                        // type ordinal that is added to the list.
                        if(Utils.intToBoolean(message.arg1))
                        {
                            //Add to current list of available settings
                            available.add(message.arg2);
                        }
                    }

                    synchronized(this)
                    {
                        //Once all immediate values are received, finish reloading and notify callbacks
                        if(availableCounter == Definitions.ThgSensorSettingType.ThgSettingTypesSize.ordinal())
                        {
                            reloadingAvailability = false;

                            // The whole list is replaced by a fresh one rather than merged, so a
                            // setting that was available before but was not reported again this
                            // round drops out of availableSettings.
                            availableSettings = available;

                            //Notify all callbacks with new availability data
                            ArrayList<Handler.Callback> callbacks = new ArrayList<Handler.Callback>(availabilityCallbacks);
                            availabilityCallbacks.clear();
                            for (Handler.Callback callback: callbacks)
                            {
                                if(callback != null)
                                {
                                    Message newMessage = new Message();
                                    newMessage.obj = availableSettings;
                                    callback.handleMessage(newMessage);
                                }
                            }
                        }
                    }

                    //Function returns true, indicating the message has been handled successfully
                    return true;
                }
            };

            //Get current availability values
            for (Integer setting : this.generalSettings)
            {
                //Setting already known to be available
                if(this.availableSettings.indexOf(setting) != -1)
                {
                    // Using arg1 = 1 (true) and arg2 = the setting type matches the message layout
                    // that querySettingsAvailability produces.
                    Message message = new Message();
                    message.arg1 = Utils.booleanToInt(true);
                    message.arg2 = setting;

                    settingAvailabilityCallback.handleMessage(message);
                }
                else
                {
                    //Query for availability of support for this setting
                    this.querySettingsAvailability(setting, settingAvailabilityCallback);
                }
            }

        }
    }


    /**
     Read regional settings from the device.
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void readRegionalSetting(final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Get current settings
        THGSensorSettings.getThermographyRegionalSettings(this.irDevice, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                // Errors take precedence: the caller gets the error with a null response, and no
                // cached value changes.
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    // A response with neither an error nor an object reaches the caller as (null,
                    // null), with the cache unchanged.
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        distanceType = responseObject.optInt("DistanceUnit", -1);
                        temperatureType = responseObject.optInt("TempUnit", -1);
                        dateType = responseObject.optInt("DateFormat", -1);
                        timeType = responseObject.optInt("TimeFormat", -1);

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Change temperature type (unit). Current values can be obtained with readRegionalSetting.
     @param temperatureType       Temperature type (unit).
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void updateRegionalTemperatureSetting(final int temperatureType, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Set to new values
        THGSensorSettings.setThermographyRegionalSettings(this.irDevice, this.dateType, this.distanceType, temperatureType, this.timeType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        THGSensorSettings.this.temperatureType = temperatureType;

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Change distance type (unit). Current values can be obtained with readRegionalSetting.
     @param distanceType       Distance type (unit).
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void updateRegionalDistanceSetting(final int distanceType, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Set to new values
        THGSensorSettings.setThermographyRegionalSettings(this.irDevice, this.dateType, distanceType, this.temperatureType, this.timeType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        THGSensorSettings.this.distanceType = distanceType;

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Change date type (format). Current values can be obtained with readRegionalSetting.
     @param dateType       Date type (format).
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void updateRegionalDateSetting(final int dateType, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Set to new values
        THGSensorSettings.setThermographyRegionalSettings(this.irDevice, dateType, this.distanceType, this.temperatureType, this.timeType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        THGSensorSettings.this.dateType = dateType;

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Change time type (format). Current values can be obtained with readRegionalSetting.
     @param timeType       Time type (format).
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void updateRegionalTimeSetting(final int timeType, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {

        //Set to new values
        THGSensorSettings.setThermographyRegionalSettings(this.irDevice, this.dateType, this.distanceType, this.temperatureType, timeType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        THGSensorSettings.this.timeType = timeType;

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Read values for a specific setting type from the device.
     @param type       Type of setting to query.
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void readSetting(final int type, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Get selector, return it as a string
        String selector = this.generalSettingsGetSelectors.get(type);

        //Get current settings
        this.irDevice.requestQueued(selector, null, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        if(type == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal())
                        {
                            // Each value is narrowed to float before it is stored in the double
                            // field, so it keeps only float precision. For example 0.95 is stored
                            // as 0.949999988079071. A missing key is stored as -1.0.
                            reflectedAmbientTemperature = (float)responseObject.optDouble("ReflTemp", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal())
                        {
                            atmosphericTemperature = (float)responseObject.optDouble("AtmTemp", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.Emissivity.ordinal())
                        {
                            objectEmissivity = (float)responseObject.optDouble("Emissivity", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal())
                        {
                            relativeHumidity = (float)responseObject.optDouble("RelHum", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.Distance.ordinal())
                        {
                            objectDistance = (float)responseObject.optDouble("Distance", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal())
                        {
                            atmosphericTransmission = (float)responseObject.optDouble("EstAtmTrans", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal())
                        {
                            externalOpticsTemperature = (float)responseObject.optDouble("ExtOptTemp", -1.0);
                        }
                        else if(type == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal())
                        {
                            externalOpticsTransmission = (float)responseObject.optDouble("ExtOptTrans", -1.0);
                        }

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }

    /**
     Set new setting data for a specific setting type. The local value is updated once the device confirms the request.
     @param settingType       Type of setting to set data for.
     @param value      Value of the setting.
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    public void updateSettings(final int settingType, final double value, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Get selector and parameter name, return them as strings
        String selector = this.generalSettingsSetSelectors.get(settingType);
        String parameterName = this.generalSettingsSetSelectorParameters.get(settingType);

        //Set new settings
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The value is sent as its Java decimal string, for example 0.95 becomes "0.95" and 20
        // becomes "20.0".
        parameters.put(parameterName, String.valueOf(value));

        this.irDevice.requestQueued(selector, parameters, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                if(error != null)
                {
                    if (nexusCommandRequestResponseDelegate != null )
                        nexusCommandRequestResponseDelegate.handleResponse(null, error);
                }
                else
                {
                    if(responseObject == null)
                    {
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(null, null);
                    }
                    else
                    {
                        //Save values
                        if(settingType == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal())
                        {
                            // The local field changes only after the device has answered without
                            // an error and with a response object. On failure the previous value
                            // stays.
                            reflectedAmbientTemperature = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal())
                        {
                            atmosphericTemperature = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.Emissivity.ordinal())
                        {
                            objectEmissivity = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal())
                        {
                            relativeHumidity = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.Distance.ordinal())
                        {
                            objectDistance = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal())
                        {
                            atmosphericTransmission = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal())
                        {
                            externalOpticsTemperature = value;
                        }
                        else if(settingType == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal())
                        {
                            externalOpticsTransmission = value;
                        }

                        //Notify
                        if (nexusCommandRequestResponseDelegate != null )
                            nexusCommandRequestResponseDelegate.handleResponse(responseObject, null);
                    }
                }
            }
        });
    }



    /////////////////////////////////////////////////////////////
    // PRIVATE FUNCTIONS ////////////////////////////////////////
    /////////////////////////////////////////////////////////////

    /**
     Query the device whether a setting is available by issuing its GET request.
     @param settingType    Setting for which we get the availability value
     @param callback   Operation callback, message object passed has the following structure (arg1)  1 means supported, 0 means not supported; (arg2) Setting type value for which availability was determined.
     */
    private void querySettingsAvailability(final int settingType, final Handler.Callback callback)
    {
        //Get selector, return it as a string
        int position = this.generalSettings.indexOf(settingType);
        String selector = this.generalSettingsGetSelectors.get(position);

        //Get availability
        this.irDevice.requestQueued(selector, null, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error error)
            {
                // arg2 is set before any branch so that every reply, whether supported or not,
                // tells the caller which setting it concerns.
                Message message = new Message();
                message.arg2 = settingType;

                if(error != null)
                {
                    //Error code 11 still counts as supported
                    if(Integer.parseInt(error.getMessage()) == 11)
                    {
                        //Return value
                        if(callback != null)
                        {
                            message.arg1 = Utils.booleanToInt(true);

                            callback.handleMessage(message);
                        }
                    }
                    //Not supported
                    else
                    {
                        //Return value
                        if(callback != null)
                        {
                            message.arg1 = Utils.booleanToInt(false);

                            callback.handleMessage(message);
                        }
                    }
                }
                else
                {
                    // A reply with neither an error nor a response object is counted as not
                    // supported.
                    if(responseObject == null)
                    {
                        if(callback != null)
                        {
                            message.arg1 = Utils.booleanToInt(false);

                            callback.handleMessage(message);
                        }
                    }
                    else
                    {
                        if(callback != null)
                        {
                            message.arg1 = Utils.booleanToInt(true);

                            callback.handleMessage(message);
                        }
                    }
                }
            }
        });
    }

    /**
     Set regional settings such as for example distance and temperature type.
     @param dateFormat Date type (format).
     @param distanceUnit Distance type (unit).
     @param tempUnit Temperature type (unit).
     @param timeFormat Time type (format).
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    private static void setThermographyRegionalSettings(final IRDevice irDevice, final int dateFormat, final int distanceUnit, final int tempUnit, final int timeFormat, final NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Create parameters
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The parameter names here match the keys that readRegionalSetting reads back from the GET
        // response.
        parameters.put("DateFormat", String.valueOf(dateFormat));
        parameters.put("DistanceUnit", String.valueOf(distanceUnit));
        parameters.put("TempUnit", String.valueOf(tempUnit));
        parameters.put("TimeFormat", String.valueOf(timeFormat));

        //Set new settings
        irDevice.requestQueued("IRTHGRegionalSettingsSet", parameters, nexusCommandRequestResponseDelegate);
    }

    /**
     Get regional settings such as for example distance and temperature type.
     @param nexusCommandRequestResponseDelegate Optional callback, which is called back upon operation completion.
     */
    private static void getThermographyRegionalSettings(IRDevice irDevice, NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate)
    {
        //Get current settings
        irDevice.requestQueued("IRTHGRegionalSettingsGet", null, nexusCommandRequestResponseDelegate);
    }

}
