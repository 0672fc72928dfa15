/*
 * Holds the program's shared constants as static final fields, grouped into nested classes and
 * enums that act as namespaces. The groups cover sentinel and default values, notification names
 * with the keys for their attached data, command names sent to devices, keys for reading command
 * responses and NMEA fields, and small integer codes for modes, states, alarm types and units.
 * Most command names are built by putting a device name from Device.Name in front of an operation,
 * so Command.PT.Initialize is "PTInitialize", and many notification names are built the same way
 * from a group prefix. Every String and primitive here is a compile-time constant, so other
 * classes inline the value and may use it as a switch label; after changing a value, every user
 * must be recompiled. Nothing here keeps state or needs any order of calls.
 */
package com.zentetor.utils;

/**
 * The same simple field names (DeviceId, DeviceType, Parameter, NMEA, NotificationData) appear
 * under many groups with different values, so a caller must qualify from the right group. For
 * example, Command.SERVER.NMEA.DeviceType is "DeviceType" but Command.PT.NMEA.DeviceType is
 * "Device Type".
 */
public final class Definitions {

    /**
     * Lies outside the TCP port range 0 to 65535, so a port field holding -1 can be told apart
     * from any real port. It has the same value as INVALID_INT_VALUE.
     */
    public static final int INVALID_CGI_PORT = -1;
    /**
     * Set to -2 rather than -1, so it differs from the generic INVALID_INT_VALUE. It equals
     * INVALID_PT_MODE_VALUE, so the value alone does not show which sentinel was meant.
     */
    public static final int INVALID_TOKEN_VALUE = -2;
    /**
     * Set to -2 so it differs both from PTDeviceMode.NotInitialized (-1) and from the real modes 0
     * to 4. A mode of -2 is therefore neither a real mode nor the not-initialized state.
     */
    public static final int INVALID_PT_MODE_VALUE = -2;
    /**
     * Generic "no value" marker for int fields. It only works where -1 cannot be a real value.
     */
    public static final int INVALID_INT_VALUE = -1;

    /**
     * Also used further down as SharedPreferences.TAG and as the start of the NEXUS_SENSORS_INFO
     * preference name, so changing it changes both of them.
     */
    public static final String APPLICATION_PACKAGE_LOG = "com.zentetor.app";

    /**
     * Plain platform name string, compared or sent as text; nothing in this class parses it.
     */
    public static final String ANDROID_PLATFORM = "Android";
    /**
     * A fraction, not a percent: 0.8 means 80 percent. A 50-unit icon size times 0.8 gives 40.
     */
    public static final float RADIOMETRY_SINGLE_VIEW_PERCENTAGE_SIZE_RELATED_TO_APPLICATION_ICON_SIZE = 0.8f;
    /**
     * A ratio of 1.0 means width equals height, so a width of 320 gives a height of 320 under this
     * default.
     */
    public static final float DEFAULT_VIDEO_ASPECT_RATIO = 1.0f;
    /**
     * An int, three times DEFAULT_DISCOVERY_TIMEOUT (15000 against 5000); both are written in the
     * same unit.
     */
    public static final int DEFAULT_SEND_COMMAND_TIMEOUT = 15000;
    /**
     * The only timeout here typed as double and named in seconds. Unlike the int and long
     * timeouts, it carries fractions, so 6.0 could be tuned to 6.5.
     */
    public static final double PT_MOVE_SECONDS_TIMEOUT = 6.0;
    /**
     * Absolute zero, which is -273.15 in Celsius and -459.67 in Fahrenheit. A temperature taken as
     * Kelvin cannot go below it.
     */
    public static final double LOWER_LIMIT_OF_KELVIN_TEMPERATURE_SCALE = 0.0;
    /**
     * Half of the 1000 intervals declared just below; it is typed long so it can be used in long
     * arithmetic without a cast.
     */
    public static final long DEFAULT_LAST_NMEA_REQUEST_INTERVAL = 500;

    /**
     * Typed long like the intervals around it, though its value, 4, is a count-like number rather
     * than an interval.
     */
    public static final long DEFAULT_NEXUS_SENSOR_UPDATE_FREQUENCY = 4;
    /**
     * Equal to the next constant (1000), so server and video-device NMEA polling share one default
     * unless one of them is changed.
     */
    public static final long DEFAULT_NEXUS_SERVER_LAST_NMEA_GET_INTERVAL = 1000;
    public static final long DEFAULT_NEXUS_DEVICE_WITH_VIDEO_LAST_NMEA_GET_INTERVAL = 1000;
    /**
     * An int like DEFAULT_SEND_COMMAND_TIMEOUT and a third of it.
     */
    public static final int DEFAULT_DISCOVERY_TIMEOUT = 5000;

    /**
     * Zero lower bound for distances; whether the bound is included depends on the comparison that
     * uses it.
     */
    public static final double MINIMUM_DISTANCE = 0.0;
    /**
     * The digit in the name is the number of decimal places: EPSILON1 is 10^-1 = 0.1 and EPSILON3
     * is 10^-3 = 0.001. Two doubles a and b count as equal at one decimal if Math.abs(a - b) <
     * EPSILON1.
     */
    public static final double EPSILON1 = 0.1;
    public static final double EPSILON3 = 0.001;
    /**
     * The bare pipe character. String.split reads its argument as a regular expression, where "|"
     * matches the empty string, so "ab".split("|") gives "a" and "b". The escaped form
     * Command.IR.THG.ItemsListGetItemSeparator matches one literal pipe.
     */
    public static final String PARAMETER_SEPARATOR_PIPE = "|";
    /**
     * Comma, dash and colon are not special in a regular expression outside brackets, so these
     * three can go to String.split unescaped.
     */
    public static final String PARAMETER_SEPARATOR_COMMA = ",";
    public static final String PARAMETER_SEPARATOR_DASH = "-";
    public static final String PARAMETER_SEPARATOR_COLON = ":";

    /**
     * The field name and its value are the same text.
     */
    public static final String NexusDeviceErrorDomain = "NexusDeviceErrorDomain";

    /**
     * The canonical charset name that Charset.forName accepts and that
     * StandardCharsets.UTF_8.name() returns.
     */
    public static final String ENCODING_UTF8 = "UTF-8";

    /**
     * A long, in the same unit as the other long intervals in this class.
     */
    public static final long TIME_TO_PRESS_AGAIN_TO_EXIT_APPLICATION = 3000;

    /**
     * Has the same value as NexusCGIReturnCode.PermissionDenied (15), so a bare 15 must be
     * compared against the constant of the right group.
     */
    public static final int PT_DEVICE_FIXED_MOUNT_DRIVER_ID = 15;

    /**
     * Groups notification names with the keys for data attached to them; inside a group, a
     * NotificationData class holds those keys. Names that share a suffix stay distinct through
     * their group prefix. For example, DidBecomeActiveNotification exists under DeviceWithVideo,
     * RadiometrySensorPanelViewController and RadiometryDeviceViewController, with three different
     * values.
     */
    public static final class AppNotifications {
        /**
         * Values are written out in full with the "Network" start, not built from a prefix field
         * as in the groups below.
         */
        public static final class Network {
            public static final String DidChangeActiveNexusSensorIndex = "NetworkDidChangeActiveNexusSensorIndex";
            public static final String DidChangeNumberOfNexusSensors = "NetworkDidChangeNumberOfNexusSensors";
        }

        public static final class DeviceWithVideo {
            /**
             * Has the same name as its class. Inside this class and its nested classes, the simple
             * name DeviceWithVideo in an expression means this String, not the type, because Java
             * prefers a variable over a type.
             */
            public static final String DeviceWithVideo = "DeviceWithVideo";
            /**
             * Built from the prefix field, so the value is
             * "DeviceWithVideoDidReceiveVideoStreamDeviceNotification". The concatenation of
             * constants is still a compile-time constant.
             */
            public static final String DidReceiveVideoStreamDeviceNotification = DeviceWithVideo + "DidReceiveVideoStreamDeviceNotification";
            public static final String DidLoseVideoStreamDeviceNotification = DeviceWithVideo + "DidLoseVideoStreamDeviceNotification";
            public static final String DidBecomeActiveNotification = DeviceWithVideo + "DidBecomeActiveNotification";
            public static final String DidChangeZoomDegreesNotification = DeviceWithVideo + "DidChangeZoomDegreesNotification";
            public static final String DidChangeZoomPercentageNotification = DeviceWithVideo + "DidChangeZoomPercentageNotification";

            /**
             * Keys of the data that goes with the DeviceWithVideo notifications. Unlike the names
             * above, each key is written out in full.
             */
            public static final class NotificationData {
                public static final String VideoStreamDevice = "DeviceWithVideoNotificationDataVideoStreamDevice";
                /**
                 * Redeclares DeviceWithVideo, hiding the outer prefix field. Inside
                 * NotificationData the simple name gives
                 * "DeviceWithVideoNotificationDataDeviceWithVideo", not "DeviceWithVideo".
                 */
                public static final String DeviceWithVideo = "DeviceWithVideoNotificationDataDeviceWithVideo";
                public static final String NotifyingDevice = "DeviceWithVideoNotificationDataNotifyingDevice";
                public static final String ZoomDegrees = "DeviceWithVideoNotificationDataZoomDegrees";
                public static final String ZoomPercentage = "DeviceWithVideoNotificationDataZoomPercentage";

            }
        }

        public static final class VideoStreamDevice {
            /**
             * Prefix for the names below. The same value is used by Command.VIDEO.IMD and other
             * names only by coincidence of spelling, not by reference.
             */
            public static final String VideoStreamDevice = "VideoStreamDevice";
            public static final String AnalyticsTimeStampDidChangeNotification = VideoStreamDevice + "AnalyticsTimeStampDidChangeNotification";
            /**
             * Not built from the prefix, so its value is just "FramesPerSecond" and shares no
             * start with its sibling.
             */
            public static final String InformationPanelFPSDidChangeNotification = "FramesPerSecond";
        }

        public static final class NexusSensor {
            public static final String NexusSensor = "NexusSensor";
            /**
             * Prefix plus suffix gives "NexusSensorSensorNeedsRefreshNotification", with "Sensor"
             * twice. It differs from SensorViewController.SensorNeedsRefresh
             * ("SensorViewControllerSensorNeedsRefresh").
             */
            public static final String SensorNeedsRefreshNotification = NexusSensor + "SensorNeedsRefreshNotification";
            public static final String DeviceListDidBecomeReadyNotification = NexusSensor + "DeviceListDidBecomeReadyNotification";
            public static final String DidReceiveNMEARequestFailNotification = NexusSensor + "DidReceiveNMEARequestFailNotification";
            public static final String DidChangeViewCameraNotification = NexusSensor + "DidChangeViewCameraNotification";

            /**
             * This NotificationData does not redeclare NexusSensor, so the simple name here
             * resolves to the outer prefix field. The fields therefore become
             * "NexusSensorNotificationDataError" and "NexusSensorNotificationDataViewCamera".
             */
            public static final class NotificationData {
                public static final String Error = NexusSensor + "NotificationDataError";
                public static final String ViewCamera = NexusSensor + "NotificationDataViewCamera";
            }
        }

        public static final class ServerDevice {
            /**
             * Prefix for the health, disconnect and token names below; for example,
             * DidLoseTokenNotification is "ServerDeviceDidLoseTokenNotification".
             */
            public static final String ServerDevice = "ServerDevice";
            public static final String DidReceiveHealthChangeNotification = ServerDevice + "DidReceiveHealthChangeNotification";
            public static final String DidDisconnectNotification = ServerDevice + "DidDisconnectNotification";
            /**
             * Will and Did forms are separate names, so a listener has to register for each one it
             * needs; this class does not tie them together or set an order between them.
             */
            public static final String WillRequestTokenNotification = ServerDevice + "WillRequestTokenNotification";
            public static final String DidReceiveTokenNotification = ServerDevice + "DidReceiveTokenNotification";
            public static final String DidLoseTokenNotification = ServerDevice + "DidLoseTokenNotification";
            public static final String WillReleaseTokenNotification = ServerDevice + "WillReleaseTokenNotification";
            public static final String DidReleaseTokenNotification = ServerDevice + "DidReleaseTokenNotification";
            public static final String DidReceiveTokenReleasingRequestNotification = ServerDevice + "DidReceiveTokenReleasingRequestNotification";

            /**
             * Keys take the outer prefix field, giving
             * "ServerDeviceNotificationDataReleaseTokenDelegate" and
             * "ServerDeviceNotificationDataReleasingRequestCountdown".
             */
            public static final class NotificationData {
                public static final String ReleaseTokenDelegate = ServerDevice + "NotificationDataReleaseTokenDelegate";
                public static final String ReleasingRequestCountdown = ServerDevice + "NotificationDataReleasingRequestCountdown";

            }
        }

        public static final class VideoRecorder {
            /**
             * Prefix field; WillStartRecordingNotification becomes
             * "VideoRecorderWillStartRecordingNotification".
             */
            public static final String VideoRecorder = "VideoRecorder";
            public static final String WillStartRecordingNotification = VideoRecorder + "WillStartRecordingNotification";
            public static final String WillEndRecordingNotification = VideoRecorder + "WillEndRecordingNotification";
        }

        /**
         * Every value in this group is written out in full instead of being built from a prefix
         * field, and the starts differ between the nested groups, so each value must be copied
         * exactly as written.
         */
        public static final class THG {
            /**
             * Holds the item-level data key and delete name, plus List, Box and Spot groups, each
             * with its own NotificationData class.
             */
            public static final class Item {
                public static final class NotificationData {
                    public static final String Item = "THGItemNotificationDataItem";
                }

                /**
                 * Inside Item and its nested classes, the simple name List means this class, not
                 * java.util.List, so code written there has to qualify java.util.List in full.
                 */
                public static final class List {
                    public static final String DidFinishedReadDataNotification = "THItemGListDidFinishedReadDataNotification";
                    public static final String FunctionalityNotAvailableNotification = "THItemGListFunctionalityNotAvailableNotification";
                    public static final String ErrorListingItemsNotification = "THItemGListErrorListingItemsNotification";

                    public static final class NotificationData {
                        public static final String NexusSensor = "THItemGListNotificationDataNexusSensor";
                    }
                }

                /**
                 * Box and Spot each declare a ChangedStatusNotification and an Item key with
                 * different values, so a listener for box changes does not receive spot changes
                 * under the same name.
                 */
                public static final class Box {
                    public static final String ChangedStatusNotification = "THItemGBoxChangedStatusNotification";

                    public static final class NotificationData {
                        public static final String Item = "THGItemBoxNotificationDataItem";
                    }
                }

                public static final class Spot {
                    public static final String ChangedStatusNotification = "THGItemSpotChangedStatusNotification";

                    public static final class NotificationData {
                        public static final String Item = "THGItemSpotNotificationDataItem";
                    }
                }

                /**
                 * Declared after the nested groups but belongs directly to Item, so it is reached
                 * as THG.Item.WillBeDeletedNotification.
                 */
                public static final String WillBeDeletedNotification = "THGItemWillBeDeletedNotification";
            }
        }

        public static final class IRDevice {
            public static final String IRDevice = "IRDevice";
            /**
             * Prefix plus suffix gives "IRDeviceThermographyTimeStampDidChangeNotification".
             */
            public static final String ThermographyTimeStampDidChangeNotification = IRDevice + "ThermographyTimeStampDidChangeNotification";
        }

        public static final class NexusSensorCapabilities {
            public static final String NexusSensorCapabilities = "NexusSensorCapabilities";
            /**
             * Value is "NexusSensorCapabilitiesDidUpdateCapabilityNotification"; the two data keys
             * below carry the capability id and its value.
             */
            public static final String DidUpdateCapabilityNotification = NexusSensorCapabilities + "DidUpdateCapabilityNotification";

            public static final class NotificationData {
                /**
                 * Uses the outer prefix field, giving
                 * "NexusSensorCapabilitiesNotificationDataCapabilityId".
                 */
                public static final String CapabilityId = NexusSensorCapabilities + "NotificationDataCapabilityId";
                public static final String CapabilityValue = NexusSensorCapabilities + "NotificationDataCapabilityValue";
            }
        }

        /**
         * Values are full literals starting with the controller name. They share the start
         * "RadiometrySensorPanelViewControllerNotificationData" with the top-level
         * RadiometrySensorPanelViewControllerNotificationData class, but no key in the two sets
         * has the same value.
         */
        public static final class RadiometrySensorPanelViewController {
            public static final String NeedsToPushViewControllerNotification = "RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification";
            public static final String DidFinishSpotCreateAnimationNotification = "RadiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotification";
            public static final String DidFinishAreaCreateAnimationNotification = "RadiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotification";
            public static final String DidBecomeActiveNotification = "RadiometrySensorPanelViewControllerDidBecomeActiveNotification";
            public static final String DidBecomeInactiveNotification = "RadiometrySensorPanelViewControllerDidBecomeInactiveNotification";
            public static final String NeedsToPullViewControllerNotification = "RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification";

            public static final class NotificationData {
                public static final String NexusSensor = "RadiometrySensorPanelViewControllerNotificationDataNexusSensor";
                public static final String ItemInfo = "RadiometrySensorPanelViewControllerNotificationDataItemInfo";
                public static final String ViewController = "RadiometrySensorPanelViewControllerNotificationDataViewController";
            }
        }

        public static final class RadiometryPanelViewController {
            /**
             * One notification, whose two data keys name the sensor and the selected thermography
             * item.
             */
            public static final String DidSelectItemNotification = "RadiometryPanelViewControllerDidSelectItemNotification";

            public static final class NotificationData {
                public static final String NexusSensor = "RadiometryPanelViewControllerNotificationDataNexusSensor";
                public static final String ThermographyItem = "RadiometryPanelViewControllerNotificationDataThermographyItem";

            }
        }

        public static final class SampleViewController {
            /**
             * The two names here differ in form: only the first ends in "Notification".
             */
            public static final String DidGetSelectedNotification = "SampleViewControllerDidGetSelectedNotification";
            public static final String NeedsToShowDetail = "SampleViewControllerNeedsToShowDetail";

            public static final class NotificationData {
                public static final String Item = "SampleViewControllerNotificationDataItem";
                public static final String NexusSensor = "SampleViewControllerNotificationDataNexusSensor";
                public static final String SampleViewController = "SampleViewControllerNotificationDataSampleViewController";

            }
        }

        public static final class QuickToolbar {
            /**
             * Each toolbar button has its own name. The data keys below name the sensor and, for
             * the gyro button, its state.
             */
            public static final String DidReceiveSnapshotButtonClickNotification = "QuickToolbarDidReceiveSnapshotButtonClickNotification";
            public static final String DidReceiveGyroButtonClickNotification = "QuickToolbarDidReceiveGyroButtonClickNotification";
            public static final String DidReceiveRecordVideoButtonClickNotification = "QuickToolbarDidReceiveRecordVideoButtonClickNotification";

            public static final class NotificationData {
                public static final String GyroButtonState = "QuickToolbarNotificationDataGyroButtonState";
                public static final String NexusSensor = "QuickToolbarNotificationDataNexusSensor";
            }
        }

        public static final class XmlPanelViewController {
            /**
             * The load result travels with the sensor and UI type keys below.
             */
            public static final String DidLoadPanelWithError = "XmlPanelViewControllerDidLoadPanelWithError";

            public static final class NotificationData {
                public static final String NexusSensor = "XmlPanelViewControllerNotificationDataNexusSensor";
                public static final String UIType = "XmlPanelViewControllerNotificationDataUIType";
            }
        }

        public static final class VideoDeviceViewController {
            /**
             * The NexusSensor key below is the only data key declared for this notification.
             */
            public static final String DidUpdateLoadStateNotification = "VideoDeviceViewControllerDidUpdateLoadStateNotification";

            public static final class NotificationData {
                public static final String NexusSensor = "VideoDeviceViewControllerNotificationDataNexusSensor";

            }
        }

        public static final class RadiometryDeviceViewController {
            /**
             * Like the sensor panel group, this one has its own DidBecomeActiveNotification with a
             * different value.
             */
            public static final String DidBecomeActiveNotification = "RadiometryDeviceViewControllerDidBecomeActiveNotification";

            public static final class NotificationData {
                public static final String ViewController = "RadiometryDeviceViewControllerNotificationDataViewController";
                public static final String NexusSensor = "RadiometryDeviceViewControllerNotificationDataNexusSensor";
            }
        }

        public static final class SensorViewController {
            /**
             * Neither name here ends in "Notification", unlike most names in AppNotifications.
             */
            public static final String SensorNeedsRefresh = "SensorViewControllerSensorNeedsRefresh";
            public static final String DidChangeStateToConnected = "SensorViewControllerDidChangeStateToConnected";

            public static final class NotificationData {
                public static final String NexusSensor = "SensorViewControllerNotificationDataNexusSensor";
            }
        }
    }

    /**
     * Only NoError is zero; every failure code here is positive. In numeric order the failures are
     * 5, 6, 7, 11, 13, 14, 15 and 22, which is not the order in which they are listed.
     */
    public static final class NexusCGIReturnCode {
        public static final int NoError = 0;
        public static final int DeviceBusy = 11;
        public static final int DeviceTimeout = 13;
        public static final int FunctionNotAvailable = 22;
        public static final int InvalidDeviceId = 6;
        public static final int InvalidDeviceType = 5;
        public static final int InvalidFunction = 7;
        public static final int ParameterOutOfRange = 14;
        public static final int PermissionDenied = 15;
    }

    public static final class IRThermography {
        /**
         * Codes start at 1, so a zero item type matches neither Spot nor Box.
         */
        public static final class ItemType {
            public static final int Spot = 1;
            public static final int Box = 2;
        }

        /**
         * Also 1-based, with the same numbers as ItemType. A value of 1 means Spot or Screen
         * depending on which field it came from.
         */
        public static final class ReferenceMode {
            public static final int Screen = 1;
            public static final int Geo = 2;
        }
    }

    /**
     * Ordinals match SpotItemStatusDataField field by field: SentenceId is 0, Temperature 13,
     * AlarmEnabled 27. The last constant has ordinal 28, which equals SpotItemStatusDataField.Size
     * and the number of real fields, so values().length is one more than the field count.
     */
    public enum IRTHGSpotItemStatusDataFields {
        SentenceId,
        DeviceId,
        Timestamp,
        MeasureTimeStamp,
        ValidMeasurement,
        ItemId,
        ItemType,
        Index,
        ItemRefModem,
        ItemActive,
        Label,
        AlarmState,
        IdInOSD,
        Temperature,
        Emissivity,
        Distance,
        X,
        Y,
        GEOAz,
        GEOEl,
        AmbTemp,
        Latitude,
        Longitude,
        Altitude,
        AlarmThreshold,
        AlarmCondition,
        AlarmResultType,
        AlarmEnabled,
        /**
         * Only counts the fields, marking the end, and is not a field itself.
         */
        IRTHGSpotItemStatusDataFields
    }

    /**
     * Ordinal of each constant is its field position: MinTemp is 13, Width 21 and AlarmEnabled 34.
     * BoxItemStatusDataField repeats these numbers for the names it declares, up to Latitude at
     * 28.
     */
    public enum IRTHGBoxItemStatusDataFields {
        SentenceId,
        DeviceId,
        Timestamp,
        MeasureTimeStamp,
        ValidMeasurement,
        ItemId,
        ItemType,
        Index,
        ItemRefMode,
        ItemActive,
        Label,
        AlarmState,
        IdInOSD,
        MinTemp,
        MaxTemp,
        AvgTemp,
        MedTemp,
        Emissivity,
        Distance,
        X,
        Y,
        Width,
        Height,
        GEOAz,
        GEOEl,
        GEOWidth,
        GEOHeight,
        AmbTemp,
        Latitude,
        Longitude,
        Altitude,
        AlarmThreshold,
        AlarmCondition,
        AlarmResultType,
        AlarmEnabled,
        /**
         * Ordinal 35 equals the number of real fields before it.
         */
        IRTHGBoxItemStatusDataFieldsSize
    }

    /**
     * Follows the sign convention of compareTo: -1 when the first value comes before the second, 0
     * when equal and 1 when after. Comparing 3 with 7 in ascending order gives Ascending.
     */
    public static final class Ordered {
        public static final int Ascending = -1;
        public static final int Same = 0;
        public static final int Descending = 1;
    }

    /**
     * Ordinals 0 to 3 equal the int constants in IRTHG.Item.ListGetItemInfoData, so ordinal() and
     * those ints can be used interchangeably.
     */
    public enum IRTHGItemListGetItemInfoData {
        Type,
        ReferenceMode,
        Index,
        AlarmId
    }

    /**
     * Key names under which a sensor's settings are stored. The CGIPort value can hold
     * INVALID_CGI_PORT, and ValidNexusCGIPort is a separate key.
     */
    public static final class NexusSensorInfo {
        public static final String Host = "Host";
        public static final String CGIPort = "CGIPort";
        public static final String FriendlyName = "FriendlyName";
        public static final String Capabilities = "Capabilities";
        public static final String TransportType = "TransportType";
        public static final String KeyFramesOnly = "KeyFramesOnly";
        public static final String ValidNexusCGIPort = "ValidNexusCGIPort";
        public static final String UUID = "UUID";
        public static final String ShowVideoInfo = "ShowVideoInfo";
    }

    /**
     * Command names and the parameter and response keys that go with them. Each device group
     * builds its names from Device.Name, declared near the end of the file; static constant fields
     * can refer forward like this across nested classes.
     */
    public static final class Command {
        public static final class Parameter {
            /**
             * Keys are case-sensitive and mixed in style: "session" and "action" are lower case,
             * "DeviceID" ends in upper-case ID, while the NMEA groups use "DeviceId".
             */
            public static final String Session = "session";
            public static final String Action = "action";
            public static final String DeviceID = "DeviceID";

            public static final String URL = "URL";

            public static final String Platform = "Platform";
            public static final String Version = "Version";
            public static final String Model = "Model";

            /**
             * Response keys, of which two contain a space ("Return Code", "Return String"); a
             * lookup must match the space.
             */
            public static final class Response {
                public static final String Error = "error";
                public static final String ReturnCode = "Return Code";
                public static final String ReturnString = "Return String";
            }
        }

        public static final class SERVER {
            /**
             * Device.Name.SERVER plus the operation, so NetworkConfigGet is
             * "SERVERNetworkConfigGet" and WhoAmI is "SERVERWhoAmI".
             */
            public static final String NetworkConfigGet = Device.Name.SERVER + "NetworkConfigGet";
            public static final String DriverNameGet = Device.Name.SERVER + "DriverNameGet";
            public static final String DeviceConfigGet = Device.Name.SERVER + "DeviceConfigGet";
            public static final String WhoAmI = Device.Name.SERVER + "WhoAmI";
            public static final String UIDefinitionGet = Device.Name.SERVER + "UIDefinitionGet";
            public static final String LastNMEAGet = Device.Name.SERVER + "LastNMEAGet";
            public static final String ActiveCameraToggle = Device.Name.SERVER + "ActiveCameraToggle";
            public static final String ActiveCameraSet = Device.Name.SERVER + "ActiveCameraSet";
            /**
             * RemoteControlRequest, its Async form and RemoteControlRelease are three distinct
             * command names; this class sets no order among them.
             */
            public static final String RemoteControlRequest = Device.Name.SERVER + "RemoteControlRequest";
            public static final String RemoteControlRequestAsync = Device.Name.SERVER + "RemoteControlRequestAsync";
            public static final String RemoteControlRelease = Device.Name.SERVER + "RemoteControlRelease";

            /**
             * Keys for SERVER NMEA fields. DeviceType here is "DeviceType" with no space, unlike
             * the PT, DLTV, IR and VIDEO groups, which use "Device Type".
             */
            public static final class NMEA {
                public static final String DeviceId = "DeviceId";
                public static final String DeviceType = "DeviceType";
                public static final String DriverId = "DriverId";
                public static final String Health = "Health";
                public static final String Enabled = "Enabled";
                public static final String Config = "Config";
                /**
                 * Token-related keys use underscores ("Remote_Request", "Token_ID"), while Token
                 * and Countdown have none.
                 */
                public static final String RemoteRequest = "Remote_Request";
                public static final String Token = "Token";
                public static final String TokenID = "Token_ID";
                public static final String Countdown = "Countdown";
            }

            /**
             * Inside SERVER, the simple name Parameter means this class, not Command.Parameter, so
             * outer keys such as Session must be qualified.
             */
            public static final class Parameter {
                public static final String Id = "Id";
                public static final String Type = "Type";
                public static final String Forced = "Forced";
                public static final String Config = "Config";
                public static final String RemoteID = "RemoteID";
            }
        }

        public static final class PT {
            /**
             * Device.Name.PT plus the operation: "PTInitialize", and ElevationMoveTimeoutSet
             * becomes "PTElevationMoveTimeoutSet".
             */
            public static final String Initialize = Device.Name.PT + "Initialize";
            public static final String LastNMEAGet = Device.Name.PT + "LastNMEAGet";
            public static final String ElevationMoveTimeoutGet = Device.Name.PT + "ElevationMoveTimeoutGet";
            public static final String ElevationMoveTimeoutSet = Device.Name.PT + "ElevationMoveTimeoutSet";
            public static final String AzimuthMoveTimeoutGet = Device.Name.PT + "AzimuthMoveTimeoutGet";
            public static final String AzimuthMoveTimeoutSet = Device.Name.PT + "AzimuthMoveTimeoutSet";
            public static final String SpeedModeSet = Device.Name.PT + "SpeedModeSet";
            public static final String ModeGet = Device.Name.PT + "ModeGet";

            public static final class NMEA {
                public static final String DeviceId = "DeviceId";
                /**
                 * The key contains a space; "DeviceType" would not match it.
                 */
                public static final String DeviceType = "Device Type";
                public static final String Mode = "Mode";
            }

            public static final class Parameter {
                /**
                 * Speed keys use underscores; TimeToStop and Mode do not.
                 */
                public static final String AzimuthSpeed = "Azimuth_Speed";
                public static final String ElevationSpeed = "Elevation_Speed";
                public static final String TimeToStop = "TimeToStop";
                public static final String Mode = "Mode";
            }
        }

        public static final class DLTV {
            /**
             * Device.Name.DLTV plus the operation, so ZoomIn is "DLTVZoomIn".
             */
            public static final String LastNMEAGet = Device.Name.DLTV + "LastNMEAGet";
            public static final String ZoomIn = Device.Name.DLTV + "ZoomIn";
            public static final String ZoomOut = Device.Name.DLTV + "ZoomOut";

            public static final String CropConfigGet = Device.Name.DLTV + "CropConfigGet";
            public static final String ZoomStop = Device.Name.DLTV + "ZoomStop";

            public static final String FOVMagnificationGet = Device.Name.DLTV + "FOVMagnificationGet";
            public static final String ZoomDegreesGet = Device.Name.DLTV + "ZoomDegreesGet";
            public static final String ZoomDegreesSet = Device.Name.DLTV + "ZoomDegreesSet";
            public static final String ZoomPercentageGet = Device.Name.DLTV + "ZoomPercentageGet";
            public static final String ZoomPercentageSet = Device.Name.DLTV + "ZoomPercentageSet";

            public static final class NMEA {
                public static final String DeviceId = "DeviceId";
                public static final String DeviceType = "Device Type";
                public static final String Mode = "Mode";
                /**
                 * ZoomDegrees reads the field "Zoom", and ZoomPercentage reads "Zoom_pctg" with a
                 * lower-case p; the IR group spells its key "Zoom_Pctg", and key lookups are
                 * case-sensitive.
                 */
                public static final String ZoomDegrees = "Zoom";
                public static final String ZoomPercentage = "Zoom_pctg";
                public static final String ActiveSource = "ActiveSource";
            }

            public static final class Parameter {
                /**
                 * Same string as NMEA.ZoomDegrees above, "Zoom".
                 */
                public static final String Zoom = "Zoom";
            }
        }

        public static final class IR {
            /**
             * Device.Name.IR plus the operation; FieldOfViewDegreesSet is
             * "IRFieldOfViewDegreesSet".
             */
            public static final String LastNMEAGet = Device.Name.IR + "LastNMEAGet";
            public static final String ZoomIn = Device.Name.IR + "ZoomIn";
            public static final String ZoomOut = Device.Name.IR + "ZoomOut";

            public static final String FOVMagnificationGet = Device.Name.IR + "FOVMagnificationGet";
            public static final String FieldOfViewDegreesGet = Device.Name.IR + "FieldOfViewDegreesGet";
            public static final String FieldOfViewDegreesSet = Device.Name.IR + "FieldOfViewDegreesSet";
            public static final String ZoomPercentageGet = Device.Name.IR + "ZoomPercentageGet";
            public static final String ZoomPercentageSet = Device.Name.IR + "ZoomPercentageSet";
            public static final String CropConfigGet = Device.Name.IR + "CropConfigGet";
            public static final String ElectronicZoomMagnificationGet = Device.Name.IR + "ElectronicZoomMagnificationGet";
            public static final String ZoomStop = Device.Name.IR + "ZoomStop";

            public static final class Parameter {
                public static final String Magnification = "Magnification";
                /**
                 * Has the same value as VIDEO.Parameter.ElectronicZoom, though the field names
                 * differ.
                 */
                public static final String Electronic_Zoom = "Electronic_Zoom";

                /**
                 * Keys for the object parameters. Each has a matching Get and Set command in the
                 * THG group below; for example, ReflTemp goes with ReflectedTemperatureGet and
                 * Set.
                 */
                public static final String UseParameters = "UseParameters";
                public static final String ReflTemp = "ReflTemp";
                public static final String AtmTemp = "AtmTemp";
                public static final String Distance = "Distance";
                public static final String ExtOptTemp = "ExtOptTemp";
                public static final String Emissivity = "Emissivity";
                public static final String ExtOptTrans = "ExtOptTrans";
                public static final String RelHum = "RelHum";
                public static final String EstAtmTrans = "EstAtmTrans";

                /**
                 * Equal to "$" + THGArea and to THG.CommandParameterSentenceIdTHGAREA, so either
                 * field gives "$THGAREA"; the same holds for the spot pair below.
                 */
                public static final String THGAreaSentenceId = "$THGAREA";
                public static final String THGArea = "THGAREA";

                public static final String THGSpotSentenceId = "$THGSPOT";
                public static final String THGSpot = "THGSPOT";

                public static final String Index = "Index";
                public static final String Zone = "Zone";

                /**
                 * Regional-setting keys. Their values are the codes in the ThgSensorRegional*Type
                 * classes further down.
                 */
                public static final String TimeFormat = "TimeFormat";
                public static final String DateFormat = "DateFormat";
                public static final String TempUnit = "TempUnit";
                public static final String DistanceUnit = "DistanceUnit";

                /**
                 * X and Y are distinct keys from XCoord and YCoord; the key must match the
                 * command's own field name.
                 */
                public static final String X = "X";
                public static final String Y = "Y";
                public static final String Data = "Data";
                public static final String Coordinates = "Coordinates";
                public static final String XCoord = "XCoord";
                public static final String YCoord = "YCoord";
                public static final String Value = "Value";
                public static final String Temperature = "Temperature";
                public static final String RefMode = "RefMode";

                public static final String Duration = "Duration";
                public static final String Visible = "Visible";
                public static final String Width = "Width";
                public static final String Height = "Height";

                public static final String AlarmId = "AlarmId";
                public static final String Number = "Number";
                public static final String Id = "Id";
                public static final String Name = "Name";
                public static final String Tolerance = "Tolerance";

                /**
                 * Bounds of a region as four keys; Top, Left, Bottom and Right further down are a
                 * separate set of keys.
                 */
                public static final String MinX = "MinX";
                public static final String MinY = "MinY";
                public static final String MaxX = "MaxX";
                public static final String MaxY = "MaxY";

                public static final String Result = "Result";
                public static final String Active = "Active";
                public static final String ItemType = "ItemType";
                public static final String Format = "Format";

                public static final String Enable = "Enable";
                public static final String Hysteresis = "Hysteresis";
                public static final String Condition = "Condition";

                public static final String Points = "Points";
                public static final String Point = "Point";
                public static final String Sensitivity = "Sensitivity";
                public static final String List = "List";
                public static final String Zones = "Zones";

                public static final String Top = "Top";
                public static final String Left = "Left";
                public static final String Bottom = "Bottom";
                public static final String Right = "Right";

                /**
                 * Spelled "FOV_Degrees" with an underscore, while the IR NMEA key NMEA.FOV is just
                 * "FOV".
                 */
                public static final String FOVDegrees = "FOV_Degrees";
                public static final String TargetType = "TargetType";
                public static final String Zoom = "Zoom";
            }

            public static final class THG {
                /**
                 * Every THG command here is Device.Name.IR plus "THG" plus the operation, so
                 * AtmosphericTemperatureGet is "IRTHGAtmosphericTemperatureGet".
                 */
                public static final String AtmosphericTemperatureGet = Device.Name.IR + "THGAtmosphericTemperatureGet";
                public static final String AtmosphericTemperatureSet = Device.Name.IR + "THGAtmosphericTemperatureSet";
                /**
                 * These two are sentence ids, not command names, so they carry no device prefix.
                 */
                public static final String CommandParameterSentenceIdTHGAREA = "$THGAREA";
                public static final String CommandParameterSentenceIdTHGSPOT = "$THGSPOT";
                public static final String DataAvailable = Device.Name.IR + "THGDataAvailable";
                public static final String DataAvailableGet = Device.Name.IR + "THGDataAvailableGet";
                public static final String EstimatedAtmosphericTransmissionGet = Device.Name.IR + "THGEstimatedAtmosphericTransimissionGet";
                public static final String EstimatedAtmosphericTransmissionSet = Device.Name.IR + "THGEstimatedAtmosphericTransimissionSet";
                public static final String ExternalOpticsTemperatureGet = Device.Name.IR + "THGExternalOpticsTemperatureGet";
                public static final String ExternalOpticsTemperatureSet = Device.Name.IR + "THGExternalOpticsTemperatureSet";
                public static final String ExternalOpticsTransmissionGet = Device.Name.IR + "THGExternalOpticsTransmissionGet";
                public static final String ExternalOpticsTransmissionSet = Device.Name.IR + "THGExternalOpticsTransmissionSet";
                public static final String GeoBoxScreenCoordinatesGet = Device.Name.IR + "THGGeoBoxScreenCoordinatesGet";
                public static final String GeoSpotScreenCoordinatesGet = Device.Name.IR + "THGGeoSpotScreenCoordinatesGet";
                public static final String ItemStatusDataGet = Device.Name.IR + "THGItemStatusDataGet";
                public static final String ItemsListGet = Device.Name.IR + "THGItemsListGet";
                // escaped pipe, in regular expression form
                public static final String ItemsListGetItemSeparator = "\\|";
                /**
                 * A comma is not special in a regular expression, so it needs no escape. Splitting
                 * "1,2,0,5" on it gives four strings at indices 0 to 3, the range that
                 * IRTHG.Item.ListGetItemInfoData covers.
                 */
                public static final String ItemsListGetItemPropertySeparator = ",";
                /**
                 * Used together with UseLocalObjectParametersGet and Set further down; those read
                 * and write the flag, and these two read and write the values.
                 */
                public static final String LocalObjectParametersGet = Device.Name.IR + "THGLocalObjectParametersGet";
                public static final String LocalObjectParametersSet = Device.Name.IR + "THGLocalObjectParametersSet";
                public static final String ObjectDistanceGet = Device.Name.IR + "THGObjectDistanceGet";
                public static final String ObjectDistanceSet = Device.Name.IR + "THGObjectDistanceSet";
                public static final String ObjectEmissivityGet = Device.Name.IR + "THGObjectEmissivityGet";
                public static final String ObjectEmissivitySet = Device.Name.IR + "THGObjectEmissivitySet";
                public static final String RadiometricSnapshotAvailableGet = Device.Name.IR + "THGRadiometricSnapshotAvailableGet";
                public static final String ReflectedTemperatureGet = Device.Name.IR + "THGReflectedTemperatureGet";
                public static final String ReflectedTemperatureSet = Device.Name.IR + "THGReflectedTemperatureSet";
                public static final String RegionalSettingsGet = Device.Name.IR + "THGRegionalSettingsGet";
                public static final String RegionalSettingsSet = Device.Name.IR + "THGRegionalSettingsSet";
                public static final String RelativeHumidityGet = Device.Name.IR + "THGRelativeHumidityGet";
                public static final String RelativeHumiditySet = Device.Name.IR + "THGRelativeHumiditySet";
                public static final String SnapshotStateGet = Device.Name.IR + "THGSnapshotStateGet";
                public static final String SnapshotStore = Device.Name.IR + "THGSnapshotStore";
                public static final String SnapshotUrlGet = Device.Name.IR + "THGSnapshotUrlGet";
                public static final String UseLocalObjectParametersGet = Device.Name.IR + "THGUseLocalObjectParametersGet";
                public static final String UseLocalObjectParametersSet = Device.Name.IR + "THGUseLocalObjectParametersSet";

                /**
                 * Get and Set pairs, each "IRTHGAlarm" plus the field, so ThresholdValueSet is
                 * "IRTHGAlarmThresholdValueSet".
                 */
                public static final class Alarm {
                    public static final String ConditionTypeGet = Device.Name.IR + "THGAlarmConditionTypeGet";
                    public static final String ConditionTypeSet = Device.Name.IR + "THGAlarmConditionTypeSet";
                    public static final String DurationGet = Device.Name.IR + "THGAlarmDurationGet";
                    public static final String DurationSet = Device.Name.IR + "THGAlarmDurationSet";
                    public static final String EnableGet = Device.Name.IR + "THGAlarmEnableGet";
                    public static final String EnableSet = Device.Name.IR + "THGAlarmEnableSet";
                    public static final String HysteresisGet = Device.Name.IR + "THGAlarmHysteresisGet";
                    public static final String HysteresisSet = Device.Name.IR + "THGAlarmHysteresisSet";
                    public static final String IdGet = Device.Name.IR + "THGAlarmIdGet";
                    public static final String IdSet = Device.Name.IR + "THGAlarmIdSet";
                    public static final String ResultTypeGet = Device.Name.IR + "THGAlarmResultTypeGet";
                    public static final String ResultTypeSet = Device.Name.IR + "THGAlarmResultTypeSet";
                    public static final String ThresholdValueGet = Device.Name.IR + "THGAlarmThresholdValueGet";
                    public static final String ThresholdValueSet = Device.Name.IR + "THGAlarmThresholdValueSet";
                }

                public static final class Spot {
                    /**
                     * Same nine operations as Box below; the values differ only in "Spot" or
                     * "Box", giving "IRTHGSpotAdd" and "IRTHGBoxAdd".
                     */
                    public static final String Add = Device.Name.IR + "THGSpotAdd";
                    public static final String CountGet = Device.Name.IR + "THGSpotCountGet";
                    public static final String EnableGet = Device.Name.IR + "THGSpotEnableGet";
                    public static final String EnableSet = Device.Name.IR + "THGSpotEnableSet";
                    public static final String Get = Device.Name.IR + "THGSpotGet";
                    public static final String NameGet = Device.Name.IR + "THGSpotNameGet";
                    public static final String NameSet = Device.Name.IR + "THGSpotNameSet";
                    public static final String Remove = Device.Name.IR + "THGSpotRemove";
                    public static final String Set = Device.Name.IR + "THGSpotSet";
                }

                public static final class Box {
                    public static final String Add = Device.Name.IR + "THGBoxAdd";
                    public static final String CountGet = Device.Name.IR + "THGBoxCountGet";
                    public static final String EnableGet = Device.Name.IR + "THGBoxEnableGet";
                    public static final String EnableSet = Device.Name.IR + "THGBoxEnableSet";
                    public static final String Get = Device.Name.IR + "THGBoxGet";
                    public static final String NameGet = Device.Name.IR + "THGBoxNameGet";
                    public static final String NameSet = Device.Name.IR + "THGBoxNameSet";
                    public static final String Remove = Device.Name.IR + "THGBoxRemove";
                    public static final String Set = Device.Name.IR + "THGBoxSet";
                }
            }

            /**
             * ZoomPercentage here is "Zoom_Pctg" with a capital P, which differs from the DLTV key
             * "Zoom_pctg".
             */
            public static final class NMEA {
                public static final String DeviceId = "DeviceId";
                public static final String DeviceType = "Device Type";
                public static final String ActiveSource = "ActiveSource";
                public static final String ZoomPercentage = "Zoom_Pctg";
                /**
                 * Timestamp keys; a change in either value is what the AppNotifications timestamp
                 * names describe.
                 */
                public static final String THGItemsChangedTimestamp = "THG_ItemsChangedTimestamp";
                public static final String AnalyticsChangedTimestamp = "AnalyticsChangedTimestamp";
                public static final String FOV = "FOV";
            }
        }

        public static final class VIDEO {
            /**
             * Device.Name.VIDEO plus the operation, giving "VIDEOLastNMEAGet".
             */
            public static final String LastNMEAGet = Device.Name.VIDEO + "LastNMEAGet";
            public static final String AnalyticsAvailableGet = Device.Name.VIDEO + "AnalyticsAvailableGet";

            public static final class NMEA {
                public static final String DeviceId = "DeviceId";
                public static final String DeviceType = "Device Type";
                public static final String ActiveSource = "ActiveSource";
                public static final String CODECFormat = "CODEC_Format";
                public static final String SourceType = "Source_Type";
                public static final String DestinationNetwork = "Destination_net";
                public static final String SourceId = "Source_Id";
                public static final String Bitrate = "Bitrate";
                public static final String Width = "Width";
                public static final String Height = "Height";
            }

            public static final class Parameter {
                /**
                 * The field is named AnalyticsAvailable but its key is just "Available".
                 */
                public static final String AnalyticsAvailable = "Available";
                public static final String ElectronicZoom = "Electronic_Zoom";
                public static final String Magnification = "Magnification";
            }

            public static final class IMD {
                /**
                 * Every IMD command is "VIDEOIMD" plus the operation; AreaPointsSet becomes
                 * "VIDEOIMDAreaPointsSet".
                 */
                public static final String AreaAdd = Device.Name.VIDEO + "IMDAreaAdd";
                public static final String AreaWithPointsAdd = Device.Name.VIDEO + "IMDAreaWithPointsAdd";
                public static final String AreaGet = Device.Name.VIDEO + "IMDAreaGet";
                public static final String AreasGet = Device.Name.VIDEO + "IMDAreasGet";
                public static final String AreaPointsGet = Device.Name.VIDEO + "IMDAreaPointsGet";
                public static final String AreaRemove = Device.Name.VIDEO + "IMDAreaRemove";
                public static final String ModeSet = Device.Name.VIDEO + "IMDModeSet";
                public static final String ModeGet = Device.Name.VIDEO + "IMDModeGet";
                public static final String AreaActiveSet = Device.Name.VIDEO + "IMDAreaActiveSet";
                public static final String AreaActiveGet = Device.Name.VIDEO + "IMDAreaActiveGet";
                public static final String AreaPointAdd = Device.Name.VIDEO + "IMDAreaPointAdd";
                public static final String AreaPointGet = Device.Name.VIDEO + "IMDAreaPointGet";
                public static final String AreaPointSet = Device.Name.VIDEO + "IMDAreaPointSet";
                public static final String AreaPointsSet = Device.Name.VIDEO + "IMDAreaPointsSet";
                public static final String BoxDisplaySet = Device.Name.VIDEO + "IMDBoxDisplaySet";
                public static final String BoxDisplayGet = Device.Name.VIDEO + "IMDBoxDisplayGet";
                public static final String SizeSet = Device.Name.VIDEO + "IMDSizeSet";
                public static final String SizeGet = Device.Name.VIDEO + "IMDSizeGet";
                public static final String SizeToleranceSet = Device.Name.VIDEO + "IMDSizeToleranceSet";
                public static final String SizeToleranceGet = Device.Name.VIDEO + "IMDSizeToleranceGet";
                public static final String SensitivitySet = Device.Name.VIDEO + "IMDSensitivitySet";
                public static final String SensitivityGet = Device.Name.VIDEO + "IMDSensitivityGet";
            }
        }

        public static final class DVR {
            /**
             * Device.Name.DVR plus the operation, giving "DVRClipCreate" and "DVRDaysQuery".
             */
            public static final String LastNMEAGet = Device.Name.DVR + "LastNMEAGet";
            public static final String CamerasQuery = Device.Name.DVR + "CamerasQuery";
            public static final String AlarmSensorPeriodRetrieve = Device.Name.DVR + "AlarmSensorPeriodRetrieve";
            public static final String AlarmSensorTimePeriodTotalCount = Device.Name.DVR + "AlarmSensorTimePeriodTotalCount";
            public static final String ClipCreate = Device.Name.DVR + "ClipCreate";
            public static final String RecordsQuery = Device.Name.DVR + "RecordsQuery";
            public static final String MonthsQuery = Device.Name.DVR + "MonthsQuery";
            public static final String DaysQuery = Device.Name.DVR + "DaysQuery";

            public static final class Parameter {
                public static final String Server_IT = "Server_IT";
                public static final String Video_ID = "Video_ID";
                /**
                 * Time keys put the unit first ("Hour_Start"), and date keys come in both orders:
                 * StartDay is "Start_Day" while DayStart is "Day_Start". Each is a different key
                 * and must match the command that reads it.
                 */
                public static final String HourStart = "Hour_Start";
                public static final String MinuteStart = "Minute_Start";
                public static final String SecondStart = "Second_Start";
                public static final String HourEnd = "Hour_End";
                public static final String MinuteEnd = "Minute_End";
                public static final String SecondEnd = "Second_End";
                public static final String DeviceId = "DeviceId";
                /**
                 * Spelled with a space, like the device NMEA groups.
                 */
                public static final String DeviceType = "Device Type";
                public static final String Count = "Count";
                public static final String StartIndex = "Start_Index";
                public static final String EndIndex = "End_Index";
                public static final String StartDay = "Start_Day";
                public static final String StartMonth = "Start_Month";
                public static final String StartYear = "Start_Year";
                public static final String EndDay = "End_Day";
                public static final String EndMonth = "End_Month";
                public static final String EndYear = "End_Year";
                public static final String Day = "Day";
                public static final String Month = "Month";
                public static final String Year = "Year";
                public static final String DayStart = "Day_Start";
                public static final String DayEnd = "Day_End";

                public static final String MonthStart = "Month_Start";
                public static final String MonthEnd = "Month_End";

                public static final String YearStart = "Year_Start";
                public static final String YearEnd = "Year_End";
            }
        }
    }

    /**
     * Inside Definitions, the simple name Error means this class, not java.lang.Error, so code
     * written here must qualify java.lang.Error in full.
     */
    public static final class Error {
        public static final String ParsingCommand = "ErrorParsingCommand";
    }

    public static final class VideoTransportProtocol {
        /**
         * Auto is a third choice beside the two transports; these are plain ints with no type
         * check.
         */
        public static final int TCP = 0;
        public static final int UDP = 1;
        public static final int Auto = 2;
    }

    public static final class IRTHG {
        public static final class Item {
            public static final class AlarmStateType {
                /**
                 * Starts at 0, unlike the condition and result codes below, which start at 1.
                 */
                public static final int AlarmOff = 0;
                public static final int AlarmOn = 1;
                public static final int AlarmAcknowledged = 2;
            }

            public static final class AlarmConditionType {
                /**
                 * Size is 3, the largest value and the number of conditions, because the codes
                 * start at 1. An array indexed directly by a code needs Size + 1 slots, or index
                 * code - 1.
                 */
                public static final int BelowThreshold = 1;
                public static final int EqualThreshold = 2;
                public static final int AboveThreshold = 3;
                public static final int Size = 3;
            }

            public static final class ListGetItemInfoData {
                /**
                 * Equal to the ordinals of the IRTHGItemListGetItemInfoData enum (Type 0 to
                 * AlarmId 3).
                 */
                public static final int Type = 0;
                public static final int ReferenceMode = 1;
                public static final int Index = 2;
                public static final int AlarmId = 3;
            }
        }

        public static final class BoxItemAlarmResultType {
            /**
             * Codes 1 to 7, with Size equal to 7. Spot items declare only Value, also 1.
             */
            public static final int Value = 1;
            public static final int MaximumTemperature = 2;
            public static final int MinimumTemperature = 3;
            public static final int AverageTemperature = 4;
            public static final int StandardDeviation = 5;
            public static final int TemperatureMedian = 6;
            public static final int ISOCoverage = 7;
            public static final int Size = 7;
        }

        public static final class SpotItemAlarmResultType {
            public static final int Value = 1;
        }

        /**
         * Each index equals the ordinal of the same-named constant in
         * IRTHGBoxItemStatusDataFields, from SentenceId at 0 to Latitude at 28.
         */
        public static final class BoxItemStatusDataField {
            public static final int SentenceId = 0;
            public static final int DeviceId = 1;
            public static final int Timestamp = 2;
            public static final int MeasureTimeStamp = 3;
            public static final int ValidMeasurement = 4;
            public static final int ItemId = 5;
            public static final int ItemType = 6;
            public static final int Index = 7;
            public static final int ItemRefMode = 8;
            public static final int ItemActive = 9;
            public static final int Label = 10;
            public static final int AlarmState = 11;
            public static final int IdInOSD = 12;
            public static final int MinTemp = 13;
            public static final int MaxTemp = 14;
            public static final int AvgTemp = 15;
            public static final int MedTemp = 16;
            public static final int Emissivity = 17;
            public static final int Distance = 18;
            public static final int X = 19;
            public static final int Y = 20;
            public static final int Width = 21;
            public static final int Height = 22;
            public static final int GEOAz = 23;
            public static final int GEOEl = 24;
            public static final int GEOWidth = 25;
            public static final int GEOHeight = 26;
            public static final int AmbTemp = 27;
            public static final int Latitude = 28;
        }

        /**
         * Each index equals the ordinal of the same-named constant in
         * IRTHGSpotItemStatusDataFields.
         */
        public static final class SpotItemStatusDataField {
            public static final int SentenceId = 0;
            public static final int DeviceId = 1;
            public static final int Timestamp = 2;
            public static final int MeasureTimeStamp = 3;
            public static final int ValidMeasurement = 4;
            public static final int ItemId = 5;
            public static final int ItemType = 6;
            public static final int Index = 7;
            public static final int ItemRefModem = 8;
            public static final int ItemActive = 9;
            public static final int Label = 10;
            public static final int AlarmState = 11;
            public static final int IdInOSD = 12;
            public static final int Temperature = 13;
            public static final int Emissivity = 14;
            public static final int Distance = 15;
            public static final int X = 16;
            public static final int Y = 17;
            public static final int GEOAz = 18;
            public static final int GEOEl = 19;
            public static final int AmbTemp = 20;
            public static final int Latitude = 21;
            public static final int Longitude = 22;
            public static final int Altitude = 23;
            public static final int AlarmThreshold = 24;
            public static final int AlarmCondition = 25;
            public static final int AlarmResultType = 26;
            public static final int AlarmEnabled = 27;
            /**
             * Count of the fields 0 to 27, which is also the ordinal of the enum's last constant.
             */
            public static final int Size = 28;
        }
    }

    /**
     * Top-level data keys for the radiometry sensor panel. Their values begin like those in
     * AppNotifications.RadiometrySensorPanelViewController.NotificationData, but none of them is
     * the same.
     */
    public static final class RadiometrySensorPanelViewControllerNotificationData {
        public static final String SpotFrame = "RadiometrySensorPanelViewControllerNotificationDataSpotFrame";
        public static final String BoxFrame = "RadiometrySensorPanelViewControllerNotificationDataBoxFrame";
        public static final String SpotSample = "RadiometrySensorPanelViewControllerNotificationDataSpotSample";
        public static final String Distance = "RadiometrySensorPanelViewControllerNotificationDataDistance";
        public static final String Mode = "RadiometrySensorPanelViewControllerNotificationDataMode";
        public static final String BoxSample = "RadiometrySensorPanelViewControllerNotificationDataBoxSample";
    }

    // Thermography
    public static final class Thermography {
        /**
         * Short keys without a prefix, so some share a value with other groups; SampleIndex
         * "Index" equals Command.IR.Parameter.Index.
         */
        public static final String SampleData = "Data";
        public static final String SampleCount = "Count";
        public static final String SampleName = "Name";
        public static final String SampleIndex = "Index";
        public static final String SampleMode = "Mode";
        public static final String ObjectDistance = "Distance";
        public static final String SnapshotSnap = "Snap";
        public static final String SnapshotId = "Id";
        public static final String SnapshotUrl = "Url";
        /**
         * Thermography also declares a nested class SnapshotState. In an expression,
         * Thermography.SnapshotState means this String field, since Java prefers a variable over a
         * type, so the int codes below are reached through an import of the nested class, for
         * example as SnapshotState.Ready.
         */
        public static final String SnapshotState = "State";

        public static final class SnapshotState {
            /**
             * Integer codes for a snapshot's state, kept in the nested class that shares its name
             * with the field above.
             */
            public static final int InProgress = 0;
            public static final int Ready = 1;
            public static final int NotFound = 3;
            public static final int Error = 4;
        }

        public static final class SnapshotFormat {
            /**
             * Plain int codes; as ints, nothing stops a caller from passing an unlisted value.
             */
            public static final int RadiometricFFF = 0;
            public static final int RadiometricJPEG = 1;
            public static final int VisualJPEG = 2;
            public static final int SequenceFFF = 4;

        }
    }

    /**
     * The last constant's ordinal is 8, the number of real setting types, so it can size an array
     * indexed by ordinal().
     */
    public enum ThgSensorSettingType {
        ReflectedAmbientTemperature,
        AtmosphericTemperature,
        Emissivity,
        RelativeHumidity,
        Distance,
        EstimatedAtmosphericTransmission,
        ExternalOpticsTemperature,
        ExternalOpticsTransmission,
        ThgSettingTypesSize
    }

    /**
     * Ordinals 0 to 3; each type's values are in the int classes below.
     */
    public enum ThgSensorRegionalSettingType {
        Temperature,
        Distance,
        Time,
        Date
    }

    /**
     * Celsius 1 and Fahrenheit 2 line up with UnitType.Metric 1 and UnitType.Imperial 2, as do
     * Meter and Feet.
     */
    public static final class ThgSensorRegionalTemperatureType {
        public static final int Celsius = 1;
        public static final int Fahrenheit = 2;
    }

    public static final class ThgSensorRegionalDistanceType {
        public static final int Meter = 1;
        public static final int Feet = 2;
    }

    public static final class ThgSensorRegionalDateType {
        /**
         * Names spell out the pattern: Hyphen_yyyyMMdd is a four-digit year, month and day joined
         * by hyphens, and Slash_ddMMyy is day, month and two-digit year joined by slashes.
         */
        public static final int Hyphen_yyyyMMdd = 1;
        public static final int Hyphen_yyMMdd = 2;
        public static final int Slash_ddMMyy = 3;
        public static final int Slash_ddMMyyyy = 4;
        public static final int Slash_MMddyy = 5;
        public static final int Slash_MMddyyyy = 6;
    }

    public static final class ThgSensorRegionalTimeType {
        /**
         * In SimpleDateFormat, "HH" counts hours 0 to 23 and "hh" counts 1 to 12 with an am/pm
         * marker, so 13:05 is "13:05" under the first code and "01:05 PM" under the second.
         */
        public static final int HH_colon_mm = 1;
        public static final int hh_colon_mm_space_ampm = 2;
    }

    /**
     * "HH" is the 24-hour clock in SimpleDateFormat, so no am/pm marker is needed. For 13:05:09
     * this gives "13:05:09".
     */
    public static final String Date_Format_HH_colon_mm_colon_ss = "HH:mm:ss";

    /**
     * Two separate code sets, each 0-based.
     */
    public static final class AnalyticItemImd {

        public static final class DistanceType {
            public static final int Near = 0;
            public static final int Far = 1;
        }

        public static final class TargetType {
            public static final int Person = 0;
            public static final int Vehicle = 1;
        }
    }

    public static final class PTDeviceMode {
        /**
         * Real modes run 0 to 4. NotInitialized is -1 and INVALID_PT_MODE_VALUE is -2, so both
         * sentinels lie below every real mode.
         */
        public static final int Manual = 0;
        public static final int Autoscan = 1;
        public static final int VideoTracker = 2;
        public static final int Slaved = 3;
        public static final int Parked = 4;

        /**
         * A negative value marks a mode that has not been set yet, so a check such as mode >= 0
         * separates real modes from this value.
         */
        public static final int NotInitialized = -1;
    }

    public static final class ServerDeviceHealthState {
        /**
         * Ok is 0; higher values are the other states, and NotAvailable is 3.
         */
        public static final int Ok = 0;
        public static final int Busy = 1;
        public static final int Error = 2;
        public static final int NotAvailable = 3;
    }

    public static final class Device {
        /**
         * Numeric device types; the matching names are in the Name class below, and the numbers
         * are not consecutive.
         */
        public static final class Type {
            public static final int SERVER = 0;
            public static final int PT = 1;
            public static final int DLTV = 4;
            public static final int IR = 5;
            public static final int VIDEO = 12;
            public static final int DVR = 23;
        }

        public static final class Name {
            /**
             * Every device command string in Command starts with one of these names, so renaming
             * one changes every command of that device.
             */
            public static final String SERVER = "SERVER";
            public static final String PT = "PT";
            public static final String DLTV = "DLTV";
            public static final String IR = "IR";
            public static final String VIDEO = "VIDEO";
            public static final String DVR = "DVR";
        }
    }

    public static final class VideoStreamCodecType {
        /**
         * Unknown is 0, so a zero codec value reads as Unknown.
         */
        public static final int Unknown = 0;
        public static final int MJPEG = 1;
        public static final int MPEG4 = 2;
        public static final int H264 = 3;
    }

    public static final class VideoStreamResolution {
        /**
         * The three Unknown codes come first. QCIF, CIF and 4CIF (176x144, 352x288, 704x576 in the
         * common PAL form) rise in size with their codes 3, 4 and 5.
         */
        public static final int UnknownLow = 0;
        public static final int Unknown = 1;
        public static final int UnknownHigh = 2;
        public static final int QCIF = 3;
        public static final int CIF = 4;
        public static final int fourCIF = 5;
    }

    public static final class VideoStreamIMDMode {
        /**
         * Off is 0; Trip and VMD are the two active modes.
         */
        public static final int Off = 0;
        public static final int Trip = 1;
        public static final int VMD = 2;
    }

    public static final class UnitType {
        /**
         * Metric 1 and Imperial 2 use the same numbers as the regional Celsius or Meter and
         * Fahrenheit or Feet codes.
         */
        public static final int Metric = 1;
        public static final int Imperial = 2;

        /**
         * Metric pairs the temperature text "ºC" with "m", and Imperial pairs "ºF" with "ft".
         */
        public static final String MetricTemperatureUnit = "ºC";
        public static final String MetricDistanceUnit = "m";
        public static final String ImperialTemperatureUnit = "ºF";
        public static final String ImperialDistanceUnit = "ft";
    }

    public static final class SharedPreferences {
        /**
         * Inside Definitions, the simple name SharedPreferences means this class, not any other
         * type of that name, which then has to be qualified in full.
         */
        public static final String TAG = APPLICATION_PACKAGE_LOG;
        /**
         * Preference name derived from the log package, so it is
         * "com.zentetor.app_NEXUS_SENSORS_INFO".
         */
        public static final String NEXUS_SENSORS_INFO = APPLICATION_PACKAGE_LOG + "_NEXUS_SENSORS_INFO";
    }

    /**
     * Plain capabilities; ordinal() runs from 0 for MovingPT to 3 for VideoRecord.
     */
    public enum VideoDeviceCapability {
        MovingPT,
        Zoom,
        VideoSwitch,
        VideoRecord
    }
}
