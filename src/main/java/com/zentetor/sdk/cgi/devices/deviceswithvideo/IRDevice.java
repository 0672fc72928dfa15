/*
 * Models an infrared camera device that sends IR-prefixed commands through the inherited
 * requestQueued queue, and most methods pass the JSON reply straight to the caller's delegate. The
 * constructor builds a thermography settings object and an item list. Two answers that take
 * several round trips are cached: whether the camera is radiometric, and which child video streams
 * support analytics. Both caches are filled on first request and cleared in disconnect, which also
 * resets the item list. NMEA parsing keeps zoom and thermography-timestamp state, and NMEA changes
 * send local broadcasts and make the item list reread its data.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItemList;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSensorSettings;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class IRDevice extends DeviceWithVideo {


    /**
     * -1.0 means no THG_ItemsChangedTimestamp has been seen yet; parseNMEA overwrites it only with
     * a value other than -1.0.
     */
    private double thermographyTimeStamp = -1.0;
    private THGSensorSettings thgSensorSettings = null;
    private THGItemList thgItemList = null;
    /**
     * radiometric is meaningful only while radiometricPropertyUpdated is true; isRadiometric sets
     * both together after a successful query, and disconnect clears the flag so the next call asks
     * the device again.
     */
    private boolean radiometric = false;
    private boolean radiometricPropertyUpdated = false;
    /**
     * null means not yet computed, while an empty list is a valid cached result meaning no stream
     * supports analytics.
     */
    private ArrayList<VideoStreamDevice> analyticVideoStreams = null;

    public IRDevice(int deviceNumber, int deviceType, NexusSensor nexusSensor) {
        super(deviceNumber, deviceType, nexusSensor);
        // Both helpers receive this device, and the item list also gets the sensor so it can issue
        // its own requests.
        thgSensorSettings = new THGSensorSettings(this);
        thgItemList = new THGItemList(getNexusSensor(), this);
    }

    public double getThermographyTimeStamp() {
        return thermographyTimeStamp;
    }

    public THGSensorSettings getThgSensorSettings() {
        return thgSensorSettings;
    }

    public THGItemList getThgItemList() {
        return thgItemList;
    }

    /**
     * Reports whether the camera is radiometric.
     *
     * @param callback:      Called when the asynchronous process is completed.
     * @param callback.data: The Boolean is packed into an Integer and accessible via Message#arg1.
     */
    public void isRadiometric(Handler.Callback callback) {
        // Cached path: the answer is delivered synchronously on the caller's thread and no request
        // is sent.
        if (radiometricPropertyUpdated) {
            if (callback != null) {
                Message message = new Message();
                message.arg1 = Utils.booleanToInt(radiometric);
                callback.handleMessage(message);
            }
        } else {
            getThermographyDataAvailable(new INexusCommandRequestResponseDelegate() {
                @Override
                public void handleResponse(JSONObject jsonObject, Error error) {
                    // Only a successful reply is cached; a failure reports false but leaves the
                    // flag clear, so a later call retries the query.
                    if (error == null && jsonObject != null) {
                        radiometricPropertyUpdated = true;
                        // Data is read as an int, with -1 for a missing key, converted through
                        // Utils.intToBoolean, then packed back into arg1 as an int.
                        radiometric = Utils.intToBoolean(jsonObject.optInt("Data", -1));
                        Message message = new Message();
                        message.arg1 = Utils.booleanToInt(radiometric);
                        callback.handleMessage(message);
                    } else {
                        // Errors and empty replies both come back as not radiometric rather than
                        // as an error, so the caller cannot tell them apart from a real false.
                        Message message = new Message();
                        message.arg1 = Utils.booleanToInt(false);
                        callback.handleMessage(message);
                    }
                }
            });
        }
    }

    //Thermographie

    /**
     * Requests whether a radiometric snapshot is available for this device.
     *
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.jsonData: The json body of the result as a "org.json.JSONObject".
     */
    public void isThermographyRadiometricSnapshotAvailable(INexusCommandRequestResponseDelegate callback) {
        // Sent with no parameters; the reply reaches callback unchanged.
        requestQueued("IRTHGRadiometricSnapshotAvailableGet", null, callback);
    }

    /**
     * Stores the camera snapshot on server side
     *
     * @param format:   The format of the snapshot.
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.jsonData: The json body of the result as a "org.json.JSONObject".
     * */
    public void storeThermographySnapshot(int format, INexusCommandRequestResponseDelegate callback) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        // The format number is sent as its decimal string, for example 2 becomes "2".
        parameters.put("Format", String.valueOf(format));

        requestQueued("IRTHGSnapshotStore", parameters, callback);
    }

    /**
     * Returns the snapshot capture state.
     *
     * @param snapshotId:   The id of the snapshot.
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.jsonData: The json body of the result as a "org.json.JSONObject".
     * */
    public void getThermographySnapshotState(String snapshotId, INexusCommandRequestResponseDelegate callback) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        // The id is sent under the parameter key Format, the same key storeThermographySnapshot
        // uses.
        parameters.put("Format", snapshotId);

        requestQueued("IRTHGSnapshotStateGet", parameters, callback);
    }

    /**
     * Returns the URL of the snapshot
     *
     * @param snapshotId:   The id of the snapshot.
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.jsonData: The json body of the result as a "org.json.JSONObject".
     * */
    public void getThermographySnapshotURL(String snapshotId, INexusCommandRequestResponseDelegate callback) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Format", snapshotId);

        requestQueued("IRTHGSnapshotUrlGet", parameters, callback);
    }

    //Electronic Zoom

    /**
     * Returns the magnification output by the electronic zoom.
     *
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.jsonData: The json body of the result as a "org.json.JSONObject".
     */
    public void getElectronicZoomMagnification(INexusCommandRequestResponseDelegate callback) {
        requestQueued("IRElectronicZoomMagnificationGet", null, callback);
    }

    /**
     * Returns a list of a child Video Stream devices which support analytics features.
     *
     * @param callback:         Called when the asynchronous process is completed.
     * @param callback.data: Array of VideoStreamDevice which support analytics features.
     */
    public void analyticVideoStreams(Handler.Callback callback) {
        // On a cache hit the stored list object itself is handed to the callback, so every caller
        // shares that one list.
        if (analyticVideoStreams != null) {
            Message message = new Message();
            message.obj = analyticVideoStreams;
            callback.handleMessage(message);
        } else {
            final ArrayList<VideoStreamDevice> list = new ArrayList<>();
            // Counted once here; the recursion stops when its index reaches this total.
            int total = getVideoStreams() != null ? getVideoStreams().size() : 0;
            // Starts at index 0, and each stream is queried only after the previous reply arrives,
            // so the requests run one at a time in list order.
            recursiveListAnalyticVideoStream(list, 0, total, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // A null message means one of the queries failed; in that case nothing is
                    // cached and callback is not called.
                    if (message != null && message.obj != null && message.obj instanceof ArrayList<?>) {
                        // Copies the working list into the cache, so the cache does not share the
                        // list object built by the recursion.
                        analyticVideoStreams = new ArrayList<>((ArrayList<VideoStreamDevice>) message.obj);
                        Message returnMessage = new Message();
                        returnMessage.obj = analyticVideoStreams;
                        callback.handleMessage(returnMessage);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Returns the best available Video Stream for analytics features.
     *
     * @param callback:            Called when the asynchronous process is completed.
     * @param callback.data: Best available VideoStreamDevice device, if no video stream supports analytics, a null object is obtained.
     */
    public void deviceBestAnalyticStream(Handler.Callback callback) {
        // Goes through analyticVideoStreams, so only the first call queries the streams and later
        // calls use the cache.
        this.analyticVideoStreams(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message != null && message.obj != null && message.obj instanceof ArrayList<?>) {
                    // An empty list is reported as a null Message, not as a Message whose obj is
                    // null.
                    if (((ArrayList<VideoStreamDevice>) message.obj).size() == 0) {
                        callback.handleMessage(null);
                    } else {
                        // bestVideoStream ranks streams by codec first and resolution second.
                        VideoStreamDevice videoStreamDevice = VideoStreamDevice.bestVideoStream((ArrayList<VideoStreamDevice>) message.obj);
                        Message returnMessage = new Message();
                        returnMessage.obj = videoStreamDevice;
                        callback.handleMessage(returnMessage);
                    }
                }

                return true;
            }
        });
    }


    @Override
    public void disconnect() {
        super.disconnect();
        // Clearing these makes the next isRadiometric and analyticVideoStreams calls query the
        // device again.
        radiometricPropertyUpdated = false;
        analyticVideoStreams = null;
        thgItemList.reset();
    }

    @Override
    public String nmeaRequestName() {
        return "IRLastNMEAGet";
    }

    @Override
    public void parseNMEA(JSONObject nmea) {
        // The base class parses its own fields first; only the zoom and thermography keys are
        // handled here.
        super.parseNMEA(nmea);
        if (nmea != null) {
            double valdouble;

            valdouble = nmea.optDouble("FOV", -1.0);
            // -1.0 is the sentinel for a missing key, so an absent FOV keeps the previous
            // zoomDegrees: {"FOV": 24.5} sets 24.5 and {} leaves it unchanged. A reported value of
            // exactly -1.0 is ignored in the same way.
            valdouble = (valdouble != -1.0) ? valdouble : zoomDegrees;
            zoomDegrees = valdouble;

            long value;
            // The same keep-previous rule applies with -1 as the sentinel: {"Zoom_Pctg": 40} sets
            // 40, and a reply without the key keeps the old percentage.
            value = nmea.optLong("Zoom_Pctg", -1);
            value = (value != -1) ? value : zoomPercentage;
            zoomPercentage = value;

            valdouble = nmea.optDouble("THG_ItemsChangedTimestamp", -1.0);
            valdouble = (valdouble != -1.0) ? valdouble : thermographyTimeStamp;
            thermographyTimeStamp = valdouble;
        }
    }

    @Override
    public void handleNMEAChanges(JSONObject nmeaChanges) {
        // The broadcasts below carry the stored fields zoomPercentage and zoomDegrees, not the
        // change values read from nmeaChanges.
        super.handleNMEAChanges(nmeaChanges);
        if (nmeaChanges != null) {
            long zoomChange = nmeaChanges.optLong("Zoom_Pctg", -1);
            // A Zoom_Pctg key in the changes triggers the zoom-percentage broadcast. The payload
            // travels through the application's shared notification map rather than Intent extras,
            // so receivers read it there under these keys.
            if (zoomChange != -1) {
                Intent intent = new Intent("DeviceWithVideoDidChangeZoomPercentageNotification");
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideo", this.getNexusSensor());
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideoNotificationDataZoomPercentage", zoomPercentage);
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideoNotificationDataNotifyingDevice", this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }

            double zoomDegreeChange = nmeaChanges.optDouble("FOV", -1.0);
            // Same pattern for FOV: the sensor, the stored zoomDegrees and this device are put
            // into the shared map before broadcasting.
            if (zoomDegreeChange != -1.0) {
                Intent intent = new Intent("DeviceWithVideoDidChangeZoomDegreesNotification");
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideo", this.getNexusSensor());
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideoNotificationDataZoomDegrees", zoomDegrees);
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("DeviceWithVideoNotificationDataNotifyingDevice", this);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }

            double thermographyTimeStampChange = nmeaChanges.optDouble("THG_ItemsChangedTimestamp", -1.0);
            if (thermographyTimeStampChange != -1) {
                // The item list is asked to reread its data with a null argument, and then the
                // timestamp change is broadcast with only the sensor in the shared map.
                thgItemList.readData(null);

                Intent intent = new Intent("IRDeviceThermographyTimeStampDidChangeNotification");
                FLIRMobileApplication.getInstance().
                        getNotificationObjects().put("IRDevice", this.getNexusSensor());
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * The zoom and crop overrides replace the base commands with IR-prefixed command names and
     * pass replies through unchanged.
     */
    @Override
    public void zoomStop(INexusCommandRequestResponseDelegate responseDelegate) {
        requestQueued("IRZoomStop", null, responseDelegate);
    }

    @Override
    public void setZoomPercentage(long zoomPercentage, INexusCommandRequestResponseDelegate responseDelegate) {
        HashMap<String, String> parameters = new HashMap<>();
        // The percentage is sent as its decimal string under the key Zoom, for example 75 becomes
        // "75".
        parameters.put("Zoom", String.valueOf(zoomPercentage));
        requestQueued("IRZoomPercentageSet", parameters, responseDelegate);
    }

    @Override
    public void getZoomPercentage(INexusCommandRequestResponseDelegate responseDelegate) {
        requestQueued("IRZoomPercentageGet", null, responseDelegate);
    }

    @Override
    public void getZoomDegrees(INexusCommandRequestResponseDelegate responseDelegate) {
        requestQueued("IRFieldOfViewDegreesGet", null, responseDelegate);

    }

    @Override
    public void getZoomMagnification(INexusCommandRequestResponseDelegate responseDelegate) {
        // Answers with the magnification output by the electronic zoom.
        getElectronicZoomMagnification(responseDelegate);

    }

    @Override
    public void getCropConfiguration(INexusCommandRequestResponseDelegate responseDelegate) {
        requestQueued("IRCropConfigGet", null, responseDelegate);
    }

    /**
     * Walks getVideoStreams() from index current up to total, asks each stream whether analytics
     * is available, and appends the streams whose Available flag is true. The next step starts
     * from inside the reply handler, so the walk is sequential. Reaching total delivers the list
     * as the obj of a Message, and any failed reply delivers a null Message and stops the walk.
     * For example, with three streams where only index 1 answers Available=1, the result is a
     * one-element list.
     */
    private void recursiveListAnalyticVideoStream(final ArrayList<VideoStreamDevice> list, final int current,
                                                  final int total, final Handler.Callback callback) {
        // With no streams total is 0, so the empty list is delivered at once without any request.
        if (current == total) {
            Message message = new Message();
            message.obj = list;
            callback.handleMessage(message);
        } else if (getVideoStreams() != null && getVideoStreams().size() > current) {
            final VideoStreamDevice videoStreamDevice = getVideoStreams().get(current);
            if (videoStreamDevice != null) {
                videoStreamDevice.isAnalyticsFeatureAvailable(new INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject jsonData, Error error) {
                        if (error == null && jsonData != null) {
                            // A missing Available key yields -1, which is passed to
                            // Utils.intToBoolean.
                            boolean analyticsFeatsAvailable = Utils.intToBoolean(jsonData.optInt("Available", -1));
                            if (analyticsFeatsAvailable) {
                                list.add(videoStreamDevice);
                            }
                            recursiveListAnalyticVideoStream(list, current + 1, total, callback);
                        } else {
                            callback.handleMessage(null);
                        }
                    }
                });
            }
        }
    }


    /**
     * Asks IRTHGDataAvailableGet first and passes its reply straight on when there is no error. On
     * an error it falls back to IRTHGDataAvailable. If that reports Data true, it also asks
     * SERVERDriverNameGet and reports success only for the three driver names listed below; any
     * other name gets a named incompatible-driver Error. Every delegate call is guarded, so a null
     * responseDelegate is allowed.
     */
    private void getThermographyDataAvailable(final INexusCommandRequestResponseDelegate responseDelegate) {
        requestQueued("IRTHGDataAvailableGet", null, new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject jsonData, Error error) {
                if (error != null) {

                    // Some drivers only answer IRTHGDataAvailable requests.

                    requestQueued("IRTHGDataAvailable", null, new INexusCommandRequestResponseDelegate() {
                        @Override
                        public void handleResponse(JSONObject jsonData, Error error) {
                            if (error != null) {
                                if (responseDelegate != null) {
                                    responseDelegate.handleResponse(null, error);
                                }
                            } else if (jsonData == null) {
                                if (responseDelegate != null) {
                                    responseDelegate.handleResponse(null, null);
                                }
                            } else {
                                // Data false or missing ends the chain with a null reply and no
                                // error, which isRadiometric reports as not radiometric.
                                boolean isRadiometric = jsonData.optBoolean("Data", false);
                                if (!isRadiometric) {
                                    if (responseDelegate != null) {
                                        responseDelegate.handleResponse(null, null);
                                    }
                                } else {
                                    // now we check driver name
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Type", String.valueOf(5));
                                    map.put("Id", String.valueOf(0));

                                    requestQueued("SERVERDriverNameGet", map, new INexusCommandRequestResponseDelegate() {
                                        @Override
                                        public void handleResponse(JSONObject jsonData, Error error) {
                                            if (error != null) {
                                                if (responseDelegate != null) {
                                                    responseDelegate.handleResponse(null, error);
                                                }
                                            } else if (jsonData == null) {
                                                if (responseDelegate != null) {
                                                    responseDelegate.handleResponse(null, null);
                                                }
                                            } else {
                                                String driverName = jsonData.optString("Name", "");
                                                // These are exact, case-sensitive matches, and a
                                                // reply without a Name key never matches.
                                                if (driverName.equals("FLIR Radiometric Tau") ||
                                                        driverName.equals("FLIR A310-PT") ||
                                                        driverName.equals("FLIR A310-F")) {

                                                    if (responseDelegate != null) {
                                                        // On success the delegate receives the driver-name
                                                        // reply, not the data-available reply.
                                                        responseDelegate.handleResponse(jsonData, null);
                                                    }
                                                } else {
                                                    if (responseDelegate != null) {
                                                        responseDelegate.handleResponse(null,
                                                                new Error("FLIRRadiometryIncompatibleDriverPatch"));
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    // The primary command succeeded, so its reply, which may be null, goes to the
                    // delegate unchanged.
                    if (responseDelegate != null) {
                        responseDelegate.handleResponse(jsonData, null);
                    }
                }

            }
        });
    }

}
