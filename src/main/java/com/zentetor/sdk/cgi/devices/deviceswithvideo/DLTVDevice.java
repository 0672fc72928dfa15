/*
 * Maps the abstract zoom and crop operations of the video-device base onto named DLTV commands,
 * each handed to requestQueued with a delegate for the reply, and reads zoom state out of NMEA
 * JSON. parseNMEA keeps the zoomDegrees and zoomPercentage fields current from the "Zoom" and
 * "Zoom_pctg" keys. handleNMEAChanges announces changes to those keys over a local broadcast. Both
 * call the base version first, so active-source handling runs before the zoom logic.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;

import java.util.HashMap;

import org.json.JSONObject;

public class DLTVDevice extends DeviceWithVideo {
  public DLTVDevice(int deviceId, int devType, NexusSensor nexusSensor) {
    super(deviceId, devType, nexusSensor);
  }


  @Override
  public void setZoomPercentage(long percentage, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    HashMap<String,String> params = new HashMap<String, String>();
    // The value is sent as its decimal string with no clamping here, so 150 goes out as "150".
    params.put("Zoom", String.valueOf(percentage));
    requestQueued("DLTVZoomPercentageSet", params, nexusCommandRequestResponseDelegate);
  }

  @Override
  public void zoomStop(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    // Query and stop commands take no parameters, so null is passed in place of a map.
    requestQueued("DLTVZoomStop", null, nexusCommandRequestResponseDelegate);
  }

  @Override
  public void getZoomPercentage(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    requestQueued("DLTVZoomPercentageGet", null, nexusCommandRequestResponseDelegate);
  }

  @Override
  public void getZoomDegrees(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    requestQueued("DLTVZoomDegreesGet", null, nexusCommandRequestResponseDelegate);
  }

  @Override
  public void getCropConfiguration(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    requestQueued("DLTVCropConfigGet", null, nexusCommandRequestResponseDelegate);
  }

  @Override
  public void getZoomMagnification(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
    requestQueued("DLTVFOVMagnificationGet", null, nexusCommandRequestResponseDelegate);
  }

  @Override
  public String nmeaRequestName() {
    // Command name this device reports for fetching its latest NMEA data.
    return "DLTVLastNMEAGet";
  }


  @Override
  public void handleNMEAChanges(JSONObject delta){
    super.handleNMEAChanges(delta);
    if (delta != null) {
      // optDouble yields -1 when the key is missing or not numeric, so a device value of exactly
      // -1 cannot be told apart from no change.
      double changedDegrees = delta.optDouble("Zoom", -1);
      if (changedDegrees != -1){
        Intent intent = new Intent("DeviceWithVideoDidChangeZoomDegreesNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideo", getNexusSensor());
        // Publishes the stored zoomDegrees field, not the delta value, so the field must already
        // hold the new reading when this runs.
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataZoomDegrees", zoomDegrees);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataNotifyingDevice", this);
        // The Intent carries no extras; receivers read the payload from the application's shared
        // notification-objects map, whose keys each broadcast overwrites.
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
      }

      // Percentage is checked separately, so a delta holding both keys sends two broadcasts,
      // degrees first.
      long changedPercentage = delta.optLong("Zoom_pctg", -1);
      if (changedPercentage != -1) {
        Intent intent = new Intent("DeviceWithVideoDidChangeZoomPercentageNotification");
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideo", getNexusSensor());
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataZoomPercentage", zoomPercentage);
        FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataNotifyingDevice", this);
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
      }
    }
  }

  @Override
  public void parseNMEA(JSONObject nmeaJSON) {
    super.parseNMEA(nmeaJSON);
    if (nmeaJSON != null) {
      // -1 means the key is absent; keep the previous value then
      double degreesValue = nmeaJSON.optDouble("Zoom", -1);
      // Example: {"Zoom_pctg": 40} leaves zoomDegrees unchanged and sets zoomPercentage to 40.
      if (degreesValue == -1) {
        degreesValue = zoomDegrees;
      }
      zoomDegrees = degreesValue;
      long percentageValue = nmeaJSON.optLong("Zoom_pctg", -1);
      if (percentageValue == -1) {
        percentageValue = zoomPercentage;
      }
      zoomPercentage = percentageValue;
    }
  }
}
