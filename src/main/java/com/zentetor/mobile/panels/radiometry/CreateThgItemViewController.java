/*
 * Reads the object-distance setting from a sensor's active IR camera and reports it to a delegate
 * as a one-decimal string with a meter or foot label. reloadData first sets the unit from the
 * app-wide preference, then requests the distance read. The response callback stores the value and
 * calls updateObjectDistanceUnits, which converts and formats it. The unit and distance are fields
 * shared between those callbacks and the formatter.
 */
package com.zentetor.mobile.panels.radiometry;

import android.os.Handler;
import android.os.Message;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import org.json.JSONObject;

public class CreateThgItemViewController {
    // 1 = metric (m), 2 = imperial (ft)
    private int distanceUnitType = 1;
    /**
     * Stays -1 until a read succeeds, so a failed first read reports -1.0 m, or its feet
     * conversion.
     */
    private double objectDistance = -1d;
    private NexusSensor nexusSensor = null;
    private ICreateThgItemViewControllerDelegate createThgItemViewControllerDelegate = null;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int itemType = 1;

    public interface ICreateThgItemViewControllerDelegate {
        public void updateDistanceUnits(String distance, String units);
    }

    public CreateThgItemViewController(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    public void setCreateThgItemViewControllerDelegate(ICreateThgItemViewControllerDelegate createThgItemViewControllerDelegate) {
        this.createThgItemViewControllerDelegate = createThgItemViewControllerDelegate;
    }

    //-----------------------------
    // ITEM TYPE
    //-----------------------------

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getItemType() {
        return this.itemType;
    }

    public void reloadData() {
        if (nexusSensor != null) {
            DeviceWithVideo activeCamera = nexusSensor.getViewCamera();
            // Non-IR or missing cameras make the call do nothing, so the delegate is not notified.
            if (activeCamera != null && activeCamera.getDeviceType() == Definitions.Device.Type.IR) {
                final IRDevice irDevice = (IRDevice) activeCamera;
                final Handler.Callback readObjectDistance = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.Distance.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                            @Override
                            public void handleResponse(JSONObject responseDictionary, Error error) {
                                if (error == null && responseDictionary != null) {
                                    // Takes the distance from the camera's settings object once
                                    // the read reports no error and a response.
                                    objectDistance = irDevice.getThgSensorSettings().getObjectDistance();
                                    updateObjectDistanceUnits();
                                    return;
                                }

                                // On error or null response the last stored distance is still
                                // reported, so the view always receives a value.
                                updateObjectDistanceUnits();
                            }
                        });

                        return true;
                    }
                };

                // Pick the distance unit first, then read the object distance
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        distanceUnitType = FLIRMobileApplication.shouldUseMetricSystemForDistance() ? 1 : 2;
                        readObjectDistance.handleMessage(null);
                        return true;
                    }
                }.handleMessage(null);
            }
        }
    }

    /**--------------------
     * PRIVATE METHODS
     * -------------------- */

    private void updateObjectDistanceUnits() {
        // Unit type 1 passes meters through unchanged. Any other value converts to feet.
        double distance = distanceUnitType == 1 ? objectDistance : Utils.UnitConverter.metersToFeet(objectDistance);

        if (createThgItemViewControllerDelegate != null)
            createThgItemViewControllerDelegate.updateDistanceUnits(String.format("%.1f", distance), distanceUnitType == 1 ? "m" : "ft");
    }

    private boolean isNumeric(String checkText) {
        boolean isNumericTest;

        try {
            // Accepts anything Float.parseFloat parses, including "1e3" and "NaN". An empty string
            // fails and returns false.
            Float.parseFloat(checkText);
            isNumericTest = true;
        } catch (NumberFormatException e) {
            isNumericTest = false;
        }

        return isNumericTest;
    }
}
