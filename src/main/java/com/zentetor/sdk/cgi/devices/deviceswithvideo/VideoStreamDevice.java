/*
 * Represents one video stream of a sensor and keeps its source, network, codec and size fields
 * current from NMEA replies fetched with VIDEOLastNMEAGet. The first parsed reply marks the stream
 * as having info and tells the sensor. Later NMEA diffs that touch the source are reported to the
 * sensor with both the previous and current source values. Codec and resolution ranks derived from
 * the fields feed a static comparison, which bestVideoStream uses to pick one stream from a list.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Analytics.AnalyticItemList;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Analytics.AnalyticSensorSettings;

import java.util.ArrayList;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

public class VideoStreamDevice extends NexusDevice {

    /**
     * -1, or null for the network, marks a value not yet received; parseNMEA keeps it until a
     * reply carries the key.
     */
    private int sourceType = -1;
    private int sourceId = -1;
    private String destinationNetwork = null;
    private int codecFormat = -1;
    private int width = -1;
    private int height = -1;
    private long bitrate = -1;
    /**
     * The last rank computed by getResolution or getCodecType, which recompute it on every call.
     */
    private int resolution = -1;
    private int codecType = -1;
    private boolean hasInfo = false; // Determine if sourceType, sourceId, destinationNetwork, codecFormat, width, height and bitrate have been initialized
    private AnalyticSensorSettings analyticSettings = null;
    private AnalyticItemList analyticItemList = null;

    public VideoStreamDevice(int deviceNumber, NexusSensor sensor) {
        super(deviceNumber, Definitions.Device.Type.VIDEO, sensor);
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getDestinationNetwork() {
        return destinationNetwork;
    }

    public int getCodecFormat() {
        return codecFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getBitrate() {
        return bitrate;
    }

    /**
     * Maps the frame size to a rank that is compared numerically: 0 below 176x144, 3, 4 and 5 for
     * the three exact sizes listed, 2 above 704x576, and 1 for any other size. For example,
     * 640x480 gives 1 and 1280x720 gives 2, which ranks below 176x144 at 3.
     */
    public int getResolution() {
        int returnValue = 1;

        // Unset dimensions of -1 fail this test and give rank 0.
        if (width >= 176 && height >= 144) {
            if (width == 176 && height == 144) {
                returnValue = 3;
            } else if (width == 352 && height == 288) {
                returnValue = 4;
            } else if (width == 704 && height == 576) {
                returnValue = 5;
            } else if (width > 704 && height > 576) {
                returnValue = 2;
            }
        } else {
            returnValue = 0;
        }
        resolution = returnValue;
        return resolution;
    }

    /**
     * Formats 4, 5, 6, 8 and 9 rank 2, format 12 ranks 3, and 13 ranks 1. Any other format,
     * including the unset -1, ranks 0.
     */
    public int getCodecType() {
        int returnValue = 0;
        switch (codecFormat) {
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                returnValue = 2;
                break;
            case 12:
                returnValue = 3;
                break;
            case 13:
                returnValue = 1;
                break;
            default:
                break;
        }
        codecType = returnValue;
        return codecType;
    }

    public boolean isHasInfo() {
        return hasInfo;
    }

    public AnalyticSensorSettings getAnalyticSettings() {
        return analyticSettings;
    }

    public AnalyticItemList getAnalyticItemList() {
        return analyticItemList;
    }

    public void isAnalyticsFeatureAvailable(INexusCommandRequestResponseDelegate callback) {
        requestQueued("VIDEOAnalyticsAvailableGet", null, callback);
    }

    /**
     * Returns -1 when the second stream is better: a higher codec rank, or an equal codec rank
     * with a higher resolution rank. Note the variable named bitrate holds the resolution
     * comparison. Returns 0 on equal ranks and 1 otherwise.
     */
    public static int compareNexusVideoDevice(VideoStreamDevice videoStreamDevice1, VideoStreamDevice videoStreamDevice2) {
        int returnValue = 1;
        int videoCodecTypeComparison = VideoStreamDevice.compareVideoCodecType(videoStreamDevice1.getCodecType(), videoStreamDevice2.getCodecType());
        int videoBitrateComparison = VideoStreamDevice.compareVideoResolution(videoStreamDevice1.getResolution(), videoStreamDevice2.getResolution());

        // Examples: codec ranks 2 against 3 give -1 whatever the resolutions; equal codec ranks
        // with resolution ranks 4 against 5 give -1; codec ranks 3 against 2 give 1 even when the
        // second stream has the higher resolution.
        if (videoCodecTypeComparison == -1 || (videoCodecTypeComparison == 0 && videoBitrateComparison == -1)) {
            returnValue = -1;
        } else if (videoCodecTypeComparison == 0 && videoBitrateComparison == 0) {
            returnValue = 0;
        }

        return returnValue;
    }

    /**
     * Keeps the first stream and replaces it only when a later one compares strictly better, so on
     * a tie the earliest stream wins; an empty list returns null.
     */
    public static VideoStreamDevice bestVideoStream(ArrayList<VideoStreamDevice> videoStreamDevices) {
        VideoStreamDevice videoStreamDeviceReturnValue = null;

        for (VideoStreamDevice videoStreamDevice : videoStreamDevices) {
            if (videoStreamDeviceReturnValue == null || compareNexusVideoDevice(videoStreamDeviceReturnValue, videoStreamDevice) == -1) {
                videoStreamDeviceReturnValue = videoStreamDevice;
            }
        }

        return videoStreamDeviceReturnValue;
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public String nmeaRequestName() {
        return "VIDEOLastNMEAGet";
    }

    @Override
    public void parseNMEA(JSONObject nmea) {
        if (nmea != null) {
            int valint;

            // Each key missing from the reply keeps the current value, because -1, or null for
            // Destination_net, marks a missing key.
            valint = nmea.optInt("Source_Type", -1);
            valint = (valint != -1) ? valint : sourceType;
            sourceType = valint;

            valint = nmea.optInt("Source_Id", -1);
            valint = (valint != -1) ? valint : sourceId;
            sourceId = valint;

            String strvalue = nmea.optString("Destination_net", null);
            strvalue = (strvalue != null) ? strvalue : destinationNetwork;
            destinationNetwork = strvalue;

            valint = nmea.optInt("CODEC_Format", -1);
            valint = (valint != -1) ? valint : codecFormat;
            codecFormat = valint;

            valint = nmea.optInt("Width", -1);
            valint = (valint != -1) ? valint : width;
            width = valint;

            valint = nmea.optInt("Height", -1);
            valint = (valint != -1) ? valint : height;
            height = valint;

            valint = nmea.optInt("Bitrate", -1);
            // Bitrate is read as an int and widened into the long field.
            bitrate = (valint != -1) ? valint : bitrate;

            // Runs once per object, since nothing in this class clears hasInfo; later replies
            // update the fields without notifying the sensor.
            if (!hasInfo) {
                this.hasInfo = true;
                this.getNexusSensor().videoStreamDeviceDidUpdateInfo(this);
            }
        }
    }

    @Override
    public void handleNMEAChanges(JSONObject nmeaChanges) {
        if (nmeaChanges != null) {
            int sourceIdChanged = nmeaChanges.optInt("Source_Id", -1);
            int sourceTypeChanged = nmeaChanges.optInt("Source_Type", -1);
            // Either key present in the diff triggers one report. The previous values come from
            // the previous NMEA kept by the base class, or -1 when there is none; the new values
            // are the fields as they stand when this runs.
            if (sourceIdChanged != -1 || sourceTypeChanged != -1) {
                int previousSourceType = -1;
                int previousSourceId = -1;
                if (super.getPreviousNMEA() != null) {
                    previousSourceType = super.getPreviousNMEA().optInt("Source_Type", -1);
                    previousSourceId = super.getPreviousNMEA().optInt("Source_Id", -1);
                }
                this.getNexusSensor().videoStreamDeviceDidChange(this, previousSourceType, previousSourceId, this.sourceType, this.sourceId);
            }

            // The timestamp value itself is not forwarded; the broadcast puts only the sensor into
            // the shared notification map.
            int analyticsTimeStamp = nmeaChanges.optInt("AnalyticsChangedTimestamp", -1);
            if (analyticsTimeStamp != -1) {
                Intent intent = new Intent("VideoStreamDeviceAnalyticsTimeStampDidChangeNotification");
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("VideoStreamDevice", this.getNexusSensor());
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Plain three-way comparison returning -1, 0 or 1; compareVideoResolution below follows the
     * same pattern.
     */
    private static int compareVideoCodecType(int videoCodecType1, int videoCodecType2) {
        int returnValue = 0;
        if (videoCodecType1 > videoCodecType2) {
            returnValue = 1;
        } else if (videoCodecType1 < videoCodecType2) {
            returnValue = -1;
        }
        return returnValue;
    }

    private static int compareVideoResolution(int videoResolution1, int videoResolution2) {
        int returnValue = 0;

        if (videoResolution1 > videoResolution2) {
            returnValue = 1;
        } else if (videoResolution1 < videoResolution2) {
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * parseNMEA and handleNMEAChanges call methods with these names on the sensor.
     */
    public interface IVideoStreamDeviceDelegate {
        void videoStreamDeviceDidUpdateInfo(VideoStreamDevice videoStreamDevice);

        void videoStreamDeviceDidChange(VideoStreamDevice videoStreamDevice, int orignalSourceType, int orignalSourceId, int newSourceType, int newSourceId);
    }

}
