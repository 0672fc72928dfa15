package com.zentetor.mobile;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import com.zentetor.utils.Definitions;

/**
 * The application: holds the objects handed along with the local broadcasts and loads the saved
 * sensors when the app starts.
 */
public class FLIRMobileApplication extends Application {

    /**
     * Set in onCreate; the static getters dereference it, so they must not run before
     * Application.onCreate.
     */
    private static FLIRMobileApplication instance = null;

    private final HashMap<String, Object> notificationObjects = new HashMap<>();
    private int defaultIconWidth = 0;
    private int defaultIconHeight = 0;

    public static FLIRMobileApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Size of the application icon, the reference size of the measurement views
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded: no bitmap is allocated and decodeResource returns null,
        // leaving the size in outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, options);
        defaultIconWidth = options.outWidth;
        defaultIconHeight = options.outHeight;

        // The saved sensors are loaded once per process, before any activity uses the Network
        // list.
        Network.getInstance().reloadNexusSensorsFromSharedPreferences();
    }

    /**
     * Objects put here just before a local broadcast is sent and read by its receivers
     */
    public HashMap<String, Object> getNotificationObjects() {
        return notificationObjects;
    }

    public static int getDefaultIconWidth() {
        return instance.defaultIconWidth;
    }

    public static int getDefaultIconHeight() {
        return instance.defaultIconHeight;
    }

    /**
     * Temperatures in Celsius (true) or Fahrenheit (false): the unit chosen in the active sensor's
     * regional settings once they were read, else the one of the phone's country.
     */
    public static boolean shouldUseMetricSystem() {
        int temperatureType = activeRegionalSettings(true);
        // A positive setting wins, with 1 meaning Celsius and any other positive value Fahrenheit;
        // -1 falls back to the phone's country.
        return temperatureType > 0 ? temperatureType == 1 : !isImperialCountry();
    }

    /**
     * Distances in meters (true) or feet (false), chosen as the temperature unit is.
     */
    public static boolean shouldUseMetricSystemForDistance() {
        int distanceType = activeRegionalSettings(false);
        return distanceType > 0 ? distanceType == 1 : !isImperialCountry();
    }

    private static boolean isImperialCountry() {
        String country = Locale.getDefault().getCountry();
        // ISO 3166 codes of the countries treated as imperial; a locale without a country gives an
        // empty code and counts as metric.
        return country.equals("US") || country.equals("LR") || country.equals("MM");
    }

    /**
     * Regional unit of the active sensor's IR camera (1 metric, 2 imperial), or -1 when not read
     */
    private static int activeRegionalSettings(boolean temperature) {
        Network network = Network.getInstance();
        int index = network.getActiveNexusSensorIndex();
        // No list, or no active sensor (an index out of range), gives -1 so the caller uses the
        // country.
        if (network.getNexusSensorList() == null || index < 0 || index >= network.getNexusSensorList().size()) return -1;
        NexusSensor nexusSensor = network.getNexusSensorList().get(index);
        ArrayList<NexusDevice> irDevices = nexusSensor != null ? nexusSensor.getDevices(Definitions.Device.Type.IR) : null;
        if (irDevices == null) return -1;
        for (NexusDevice device : irDevices) {
            // Every device listed under the IR type is expected to be an IRDevice; any other class
            // throws ClassCastException here.
            IRDevice irDevice = (IRDevice) device;
            if (irDevice.getThgSensorSettings() != null) {
                int type = temperature ? irDevice.getThgSensorSettings().getTemperatureType() : irDevice.getThgSensorSettings().getDistanceType();
                // The first IR device with a positive value decides; devices whose settings are
                // not read, or hold 0, are skipped.
                if (type > 0) return type;
            }
        }
        return -1;
    }
}
