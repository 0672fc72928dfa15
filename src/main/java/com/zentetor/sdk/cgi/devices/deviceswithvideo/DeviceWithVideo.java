/*
 * Holds the state shared by devices that carry video: whether the device is the active camera, its
 * last zoom readings, a ready flag and the list of attached video streams. NMEA JSON comes in
 * through parseNMEA, which updates fields, and handleNMEAChanges, which reacts to keys present in
 * a delta; subclasses extend both and add zoom handling. Adding or removing a stream, and becoming
 * the active source, are announced as local broadcasts. Their payload sits in the application's
 * shared notification-objects map. Zoom commands are left abstract so each device type supplies
 * its own command names.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * NexusDevice with video support
 *
 */
public abstract  class DeviceWithVideo extends NexusDevice {
  private boolean activeSource = false;
  /**
   * -1 marks that no reading has arrived yet; parseNMEA overwrites it once the device reports one.
   */
  protected double zoomDegrees = -1;
  protected long zoomPercentage = -1;
  private boolean deviceReady = false;
  private ArrayList<VideoStreamDevice> videoStreams = new ArrayList<VideoStreamDevice>();
  private VideoStreamDevice currentVideoStream = null;

  public DeviceWithVideo(int deviceId, int devType, NexusSensor nexusSensor) {
    super(deviceId,devType,nexusSensor);
    // Every video device starts with an NMEA request interval of 1000.
    setLastNMEARequestInterval(1000);
  }

  public boolean isActiveSource() {
    return activeSource;
  }

  public abstract void zoomStop(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);
  public abstract void setZoomPercentage(long percentage, INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);
  public abstract void getZoomPercentage(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);
  public abstract void getZoomDegrees(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);
  public abstract void getCropConfiguration(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);
  public abstract void getZoomMagnification(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate);

  public double getZoomDegrees() {
    return zoomDegrees;
  }

  public long getZoomPercentage() {
    return zoomPercentage;
  }

  public boolean isDeviceReady() {
    return deviceReady;
  }

  public ArrayList<VideoStreamDevice> getVideoStreams() {
    return videoStreams;
  }
  
  public VideoStreamDevice getCurrentVideoStream() {
    return currentVideoStream;
  }


  public void addVideoStream(VideoStreamDevice videoStreamDevice){
    if (videoStreamDevice != null){
      // Duplicates are not checked, so adding the same stream twice lists it twice and broadcasts
      // twice.
      videoStreams.add(videoStreamDevice);
      Intent intent = new Intent(("DeviceWithVideoDidReceiveVideoStreamDeviceNotification"));
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideo",getNexusSensor());
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataDeviceWithVideo", this);
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataVideoStreamDevice", videoStreamDevice);
      LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
  }

  public void removeVideoStream(VideoStreamDevice videoStreamDevice){
    // The removal works on a copy and then swaps the reference, so a list obtained earlier from
    // getVideoStreams keeps its old contents.
    ArrayList<VideoStreamDevice> videoStreamDevices = new ArrayList<VideoStreamDevice>(videoStreams);
    if (videoStreamDevice != null && videoStreams.contains(videoStreamDevice)){
      // indexOf finds the first equal entry and remove(int) drops that position, so only one
      // occurrence of a duplicated stream is removed.
      videoStreamDevices.remove(videoStreams.indexOf(videoStreamDevice));
      videoStreams = videoStreamDevices;
      Intent intent = new Intent(("DeviceWithVideoDidLoseVideoStreamDeviceNotification"));
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideo",getNexusSensor());
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataDeviceWithVideo", this);
      FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataVideoStreamDevice", videoStreamDevice);
      LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
  }

  public void makeActiveSource(INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate){
    // Asks the sensor's server device to make this type and id the active camera; activeSource is
    // not changed here and only updates when a later NMEA reading reports it.
    getNexusSensor().getServerDevice().SERVERActiveCameraSet(getDeviceType(), getDeviceId(), nexusCommandRequestResponseDelegate);
  }

  @Override
  public void connect(){
    super.connect();
    // Set after super.connect returns, so the flag stays false if that call throws.
    this.deviceReady = true;
  }

  @Override
  public void parseNMEA(JSONObject nmeaJSON) {
    if (nmeaJSON != null) {
      int intValue = nmeaJSON.optInt("ActiveSource", -1);
      // A missing or non-integer "ActiveSource" key keeps the previous value.
      activeSource = (intValue != -1 ? Utils.intToBoolean(intValue) : activeSource);
    }
  }

  @Override
  public void handleNMEAChanges(JSONObject delta){
    if (delta != null) {
      int activeSourceChange = delta.optInt("ActiveSource", -1);
      if (activeSourceChange != -1){
        // Reads the field rather than the delta, so parseNMEA must have applied the same reading
        // first; a change to inactive sends nothing.
        if (isActiveSource()){
          getNexusSensor().setActiveCamera(this);
          Intent intent = new Intent("DeviceWithVideoDidBecomeActiveNotification");
          FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideo", getNexusSensor());
          FLIRMobileApplication.getInstance().getNotificationObjects().put("DeviceWithVideoNotificationDataDeviceWithVideo", this);
          LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
      }
    }
  }
}
