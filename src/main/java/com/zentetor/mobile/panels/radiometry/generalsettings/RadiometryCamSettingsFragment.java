/*
 * Displays and edits the radiometric settings of one NexusSensor's IR camera: reflected ambient
 * and atmospheric temperature, emissivity, relative humidity, distance, estimated atmospheric
 * transmission, and external optics temperature and transmission. On resume it registers two local
 * broadcast receivers and calls start. start picks the IR device from the sensor's view camera and
 * runs reloadData, which asks the device which settings exist, shows only those rows, refreshes
 * the unit labels from the application's metric preferences and reads each value into its
 * EditText. Pressing the send key in a field goes through updateEditTextValueInRemote, which
 * validates and converts the text, writes it to the device and then rewrites the field from the
 * stored value. Tapping the regional-settings area hands a sub-fragment to the parent panel
 * through the application's shared notification-object map and a broadcast, and the matching pull
 * broadcast triggers another reload.
 */
package com.zentetor.mobile.panels.radiometry.generalsettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Containing the general UI controls.
 *
 */
public class RadiometryCamSettingsFragment extends FullScreenConfigurationFragment
{
    /**
     * Display format for the distance field: one decimal, so 12.34 shows as "12.3". String.format
     * without a Locale uses the default locale, so the decimal separator may be a comma.
     */
    private static final String NUMBER_STRING_FORMAT_1_DECIMAL = "%.1f";
    /**
     * Display format for the unitless values (emissivity, humidity and both transmissions): three
     * decimals, so 0.95 shows as "0.950". The same default-locale separator rule applies.
     */
    private static final String NUMBER_STRING_FORMAT_3_DECIMALS = "%.3f";

    //Data
    private NexusSensor nexusSensor = null;
    /**
     * Set only when the sensor's view camera reports the IR device type; otherwise it keeps its
     * previous value, which starts as null. reloadData, updateGeneralSettingsUnitLabels and
     * updateEditText each skip all device access while it or its settings object is null.
     */
    private IRDevice irDevice = null;
    /**
     * Set to true each time reloadData begins and back to false by stop when the fragment pauses.
     */
    private boolean reloading = false;
    /**
     * Created on the first tap of the regional-settings area and reused on later taps. Because of
     * that reuse, the instance this fragment pushes is the same one the pull receiver later
     * matches by identity.
     */
    private RadiometryCamRegionalSettingsFragment radiometryCamRegionalSettingsFragment = null;
    // Unit types: 1 = metric, 2 = imperial
    private int distanceUnitType = 1;
    /**
     * Recomputed in reloadData's availability callback from the application's metric preference.
     * The value 1 selects ºC labels and Celsius-to-Kelvin conversion on write; any other value
     * selects ºF and Fahrenheit-to-Kelvin.
     */
    private int temperatureUnitType = 1;

    //Containers
    private Activity parentActivity = null;
    /**
     * Visible while a reload is pending. The availability callback sets it to GONE and reveals
     * radiometricValuesContainer, which onCreateView starts as INVISIBLE so that it keeps its
     * layout space while hidden.
     */
    private ProgressBar radiometricValuesProgressBar = null;
    private LinearLayout radiometricValuesContainer = null;
    /**
     * Unit labels beside the three temperature fields and the distance field.
     * updateGeneralSettingsUnitLabels rewrites them whenever the unit types are refreshed.
     */
    private TextView refAmbientTypeTextView = null;
    private TextView refAtmosphericTypeTextView = null;
    private TextView opticsTempTypeTextView = null;
    private TextView distanceTypeTextView = null;

    //UI controls
    private EditText refAmbientEditText = null;
    /**
     * There is one input per setting. getEditText and getSettingType map between these fields and
     * ThgSensorSettingType ordinals in both directions, and each field's send key writes only its
     * own setting.
     */
    private EditText atmosphericEditText = null;
    private EditText emissivityEditText = null;
    private EditText humidityEditText = null;
    private EditText distanceEditText = null;
    private EditText atmosphTransEditText = null;
    private EditText opticsTempEditText = null;
    private EditText opticsTransEditText = null;

    /**
     * Caption views for each setting, looked up in onCreateView. getTextView maps a setting
     * ordinal to its caption the same way getEditText maps one to its input.
     */
    private TextView refAmbientTextView = null;
    private TextView atmosphericTextView = null;
    private TextView emissivityTextView = null;
    private TextView humidityTextView = null;
    private TextView distanceTextView = null;
    private TextView atmosphTransTextView = null;

    private TextView opticsTempTextView = null;
    private TextView opticsTransTextView = null;

    /**
     * One row per setting. updateViewsFromAvailabilitySettings shows a row only when the device
     * lists its setting as available and collapses it with GONE otherwise.
     */
    private LinearLayout reflAmbientLayout = null;
    private LinearLayout atmosphericLayout = null;
    private LinearLayout emissivityLayout = null;
    private LinearLayout humidityLayout = null;
    private LinearLayout distanceLayout = null;
    private LinearLayout atmosphTransLayout = null;
    private LinearLayout opticsTempLayout = null;
    private LinearLayout opticsTransLayout = null;

    /**
     * Receiver for updating view contents after reading from remote
     */
    private BroadcastReceiver irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver = new BroadcastReceiver() {
        // Registered in onResume for the thermography timestamp notification and unregistered in
        // onPause, so reloads from this source happen only while the fragment is resumed.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The sensor that raised the notification is handed over through the application's
            // shared notification-object map, under the key the IR device puts it. Only a
            // notification for this fragment's own sensor triggers a reload.
            final NexusSensor nexusSensorToCompare = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("IRDevice");
            // A missing entry is skipped before equals is called. The entry is only read here and
            // is left in the map.
            if (nexusSensorToCompare != null && nexusSensorToCompare.equals(nexusSensor)) {
                reloadData();
            }
        }
    };

    /**
     * Receiver for reloading when the regional settings pushed from here are pulled, as the units
     * may have changed meanwhile
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver = new BroadcastReceiver() {
        // Registered in onResume for the pull notification. The pulled fragment is looked up under
        // the same map key the regional-settings click listener uses when it pushes.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Object pulledFragment = FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
            // This is an identity comparison: only the exact regional-settings instance this
            // fragment pushed counts as a match. On a match, reloadData re-reads the metric
            // preferences together with all values.
            if (pulledFragment != null && pulledFragment == radiometryCamRegionalSettingsFragment) {
                reloadData();
            }
        }
    };

    /**
     * Must be called before the fragment resumes, because start and the regional-settings click
     * listener use nexusSensor without a null check. The sensor passed here and its view camera
     * must both be non-null.
     */
    public void setNexusSensor(NexusSensor nexusSensor)
    {
        this.nexusSensor = nexusSensor;
        // The camera is checked right away so that irDevice is ready before any lifecycle
        // callback. start repeats the same check.
        DeviceWithVideo activeCamera = this.nexusSensor.getViewCamera();
        // 5: IR device type
        if (activeCamera.getDeviceType() == Definitions.Device.Type.IR){
            // The downcast is guarded by the type check above. A camera of another type leaves
            // irDevice untouched.
            irDevice = (IRDevice)activeCamera;
        }
    }

    //MARK: Lifecycle methods overriding
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is only inflated here; the fragment framework adds
        // the returned view to the container itself.
        View mainView = inflater.inflate(R.layout.fragment_radiometry_cam_settings,container,false);
        if (mainView != null) {

            this.reflAmbientLayout = (LinearLayout) mainView.findViewById(R.id.reflAmbientLayout);
            this.atmosphericLayout = (LinearLayout) mainView.findViewById(R.id.atmosphericLayout);
            this.emissivityLayout = (LinearLayout) mainView.findViewById(R.id.emissivityLayout);
            this.humidityLayout = (LinearLayout) mainView.findViewById(R.id.humidityLayout);
            this.distanceLayout = (LinearLayout) mainView.findViewById(R.id.distanceLayout);
            this.atmosphTransLayout = (LinearLayout) mainView.findViewById(R.id.atmosphTransLayout);
            this.opticsTempLayout = (LinearLayout) mainView.findViewById(R.id.opticsTempLayout);
            this.opticsTransLayout = (LinearLayout) mainView.findViewById(R.id.opticsTransLayout);
            TextView regionalSettingsTextView = (TextView) mainView.findViewById(R.id.regionalSettingsTextView);
            ImageView navigationImage = (ImageView) mainView.findViewById(R.id.navigationImage);
            RelativeLayout regionalSettingsContainer = (RelativeLayout) mainView.findViewById(R.id.regionalSettingsContainer);
            // A single listener is shared by the caption, the arrow image and the surrounding
            // container, so a tap anywhere in the regional-settings area navigates.
            View.OnClickListener navigateToRegionalSettingsSectionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sub-fragment is created once and given the same sensor. Later taps reuse
                    // it, which keeps the pull receiver's identity check working.
                    if (radiometryCamRegionalSettingsFragment == null) {
                        radiometryCamRegionalSettingsFragment = new RadiometryCamRegionalSettingsFragment();
                        radiometryCamRegionalSettingsFragment.setNexusSensor(nexusSensor);
                    }
                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification");
                    // Both map entries are stored before the push broadcast is sent, so whoever
                    // handles the intent can read the sensor and the fragment to show from the
                    // shared map.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", radiometryCamRegionalSettingsFragment);
                    // The application context's LocalBroadcastManager delivers the push
                    // notification only within this app process.
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            };
            regionalSettingsTextView.setOnClickListener(navigateToRegionalSettingsSectionClickListener);
            navigationImage.setOnClickListener(navigateToRegionalSettingsSectionClickListener);
            regionalSettingsContainer.setOnClickListener(navigateToRegionalSettingsSectionClickListener);

            this.radiometricValuesProgressBar = (ProgressBar) mainView.findViewById(R.id.radiometricValuesProgressBar);
            // Start in the loading state, with the progress bar shown and the values hidden until
            // the availability read answers.
            this.radiometricValuesProgressBar.setVisibility(View.VISIBLE);
            this.radiometricValuesContainer = (LinearLayout) mainView.findViewById(R.id.radiometricValuesContainer);
            this.radiometricValuesContainer.setVisibility(View.INVISIBLE);
            this.refAmbientTypeTextView = (TextView) mainView.findViewById(R.id.refAmbientTypeTextView);
            this.refAtmosphericTypeTextView = (TextView) mainView.findViewById(R.id.refAtmosphericTypeTextView);
            this.opticsTempTypeTextView = (TextView) mainView.findViewById(R.id.opticsTempTypeTextView);
            this.distanceTypeTextView = (TextView) mainView.findViewById(R.id.distanceTypeTextView);

            this.refAmbientEditText = (EditText) mainView.findViewById(R.id.refAmbientEditText);
            // The send label is registered with KeyEvent.KEYCODE_ENTER as its action id, so
            // pressing it delivers that number as actionId to the listener below, and that is what
            // each listener checks. The same three-step setup repeats for all eight fields.
            this.refAmbientEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.refAmbientEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.refAmbientEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the custom action id writes the value. The listener returns true on
                    // every path, consuming the action so the editor's default handling does not
                    // run.
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        updateEditTextValueInRemote(refAmbientEditText);
                        // parentActivity is set in onAttach and is used here to reach the
                        // input-method service. The keyboard is closed after the asynchronous
                        // write has started.
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(refAmbientEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.atmosphericEditText = (EditText) mainView.findViewById(R.id.atmosphericEditText);
            this.atmosphericEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.atmosphericEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.atmosphericEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // Same handling as the reflected ambient field: write this field's
                        // setting, then hide the keyboard.
                        updateEditTextValueInRemote(atmosphericEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(atmosphericEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.emissivityEditText = (EditText) mainView.findViewById(R.id.emissivityEditText);
            this.emissivityEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.emissivityEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.emissivityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // Emissivity is written through the unitless path with its default bounds.
                        updateEditTextValueInRemote(emissivityEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(emissivityEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.humidityEditText = (EditText) mainView.findViewById(R.id.humidityEditText);
            this.humidityEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.humidityEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.humidityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // Humidity is written through the unitless path with bounds 0 and 100 (see
                        // updateEditTextValueInRemote).
                        updateEditTextValueInRemote(humidityEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(humidityEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.distanceEditText = (EditText) mainView.findViewById(R.id.distanceEditText);
            this.distanceEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.distanceEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.distanceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // Distance goes through updateRemoteDistance, which converts feet to
                        // meters when the imperial unit is active.
                        updateEditTextValueInRemote(distanceEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(distanceEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.atmosphTransEditText = (EditText) mainView.findViewById(R.id.atmosphTransEditText);
            this.atmosphTransEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.atmosphTransEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.atmosphTransEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // Estimated atmospheric transmission is written through the unitless path
                        // with its default bounds.
                        updateEditTextValueInRemote(atmosphTransEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(atmosphTransEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.opticsTempEditText = (EditText) mainView.findViewById(R.id.opticsTempEditText);
            this.opticsTempEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.opticsTempEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.opticsTempEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // External optics temperature takes the Kelvin conversion path like the
                        // other two temperatures.
                        updateEditTextValueInRemote(opticsTempEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(opticsTempEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            this.opticsTransEditText = (EditText) mainView.findViewById(R.id.opticsTransEditText);
            this.opticsTransEditText.setImeActionLabel(FLIRMobileApplication.getInstance().getString(R.string.xml_input_send_text), KeyEvent.KEYCODE_ENTER);
            this.opticsTransEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            this.opticsTransEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == KeyEvent.KEYCODE_ENTER) {
                        // External optics transmission is written through the unitless path with
                        // bounds 0 and 1.
                        updateEditTextValueInRemote(opticsTransEditText);
                        InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(opticsTransEditText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            // Caption views are only looked up; no listeners are attached to them.
            this.refAmbientTextView = (TextView) mainView.findViewById(R.id.refAmbientTextView);
            this.atmosphericTextView = (TextView) mainView.findViewById(R.id.atmosphericTextView);
            this.emissivityTextView = (TextView) mainView.findViewById(R.id.emissivityTextView);
            this.humidityTextView = (TextView) mainView.findViewById(R.id.humidityTextView);
            this.distanceTextView = (TextView) mainView.findViewById(R.id.distanceTextView);
            this.atmosphTransTextView = (TextView) mainView.findViewById(R.id.atmosphTransTextView);
            this.opticsTempTextView = (TextView) mainView.findViewById(R.id.opticsTempTextView);
            this.opticsTransTextView = (TextView) mainView.findViewById(R.id.opticsTransTextView);
        }
        // The view is returned in the loading state; values appear only after onResume triggers a
        // reload.
        return mainView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity is kept for the keyboard service, for receiver registration and for
        // controlRequiredRequestOperation.
        this.parentActivity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity. While it is null,
        // onResume and onPause skip receiver registration and unregistration.
        this.parentActivity = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (parentActivity != null) {
            // Both receivers are registered before start runs the first reload, so notifications
            // that arrive while it is pending are already received.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver, new IntentFilter("IRDeviceThermographyTimeStampDidChangeNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification"));
        }
        // start re-derives irDevice and reloads every time the fragment returns to the foreground.
        start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (parentActivity != null) {
            // Unregistration mirrors onResume, using the same receiver objects and the
            // LocalBroadcastManager obtained from the same activity.
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver);
        }
        // stop only clears the reloading flag; reads already sent to the device are not cancelled
        // here.
        stop();
    }

    /*
     * Start and stop methods of the instance
     */
    public void start()
    {

        // The view camera is re-read on every start, so irDevice follows the camera the sensor
        // reports at resume time. A non-IR camera leaves the previous irDevice in place.
        DeviceWithVideo activeCamera = this.nexusSensor.getViewCamera();
        // 5: IR device type
        if (activeCamera.getDeviceType() == Definitions.Device.Type.IR){
            irDevice = (IRDevice)activeCamera;
        }
        // reloadData puts the views back into the loading state and requests fresh values from the
        // device.
        reloadData();
    }

    public void stop()
    {
        // Only the flag is reset; views and receivers are not changed here.
        reloading = false;
    }

    public void reloadData()
    {
        // Each reload first returns to the loading state. If there is no IR device or no settings
        // object, the views stay that way, because only the availability callback reveals them.
        reloading = true;
        radiometricValuesProgressBar.setVisibility(View.VISIBLE);
        radiometricValuesContainer.setVisibility(View.INVISIBLE);
        if (irDevice != null && irDevice.getThgSensorSettings() != null) {
            // The availability read is asynchronous. Everything that depends on the device's list
            // of supported settings happens inside its callback, whose message.obj carries that
            // list as setting ordinals.
            irDevice.getThgSensorSettings().readSettingsAvailability(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    // GONE removes the progress bar from layout entirely, while the values
                    // container becomes visible in the space it kept.
                    radiometricValuesProgressBar.setVisibility(View.GONE);
                    radiometricValuesContainer.setVisibility(View.VISIBLE);

                    //update the unit type labels accordingly
                    distanceUnitType = FLIRMobileApplication.shouldUseMetricSystemForDistance() ? 1 : 2;
                    temperatureUnitType = FLIRMobileApplication.shouldUseMetricSystem() ? 1 : 2;
                    // The unit types must be refreshed before the labels are rewritten and before
                    // the reads below, because the distance read's callback converts meters to
                    // feet using distanceUnitType.
                    updateGeneralSettingsUnitLabels();

                    // The cast checks only that message.obj is an ArrayList; its elements are
                    // taken to be setting ordinals.
                    updateViewsFromAvailabilitySettings((ArrayList<Integer>) message.obj);
                    // Eight independent reads are sent, one per setting, whether or not the row
                    // was just hidden. Each reply writes only its own field, so the order in which
                    // they arrive does not matter.
                    updateEditText(Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.Emissivity.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.RelativeHumidity.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.Distance.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal());
                    updateEditText(Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal());
                    // Returning true marks the availability message as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Update the ui control's visibility based on the settings available
     * @param availableSettings
     */
    private void updateViewsFromAvailabilitySettings(ArrayList<Integer> availableSettings)
    {
        // contains boxes the int ordinal and compares with equals, so this is a value match. For
        // example, a list holding two ordinals shows those two rows and hides the other six.
        reflAmbientLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()) ? View.VISIBLE : View.GONE);
        atmosphericLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) ? View.VISIBLE : View.GONE);
        emissivityLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.Emissivity.ordinal()) ? View.VISIBLE : View.GONE);
        humidityLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.RelativeHumidity.ordinal()) ? View.VISIBLE : View.GONE);
        distanceLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.Distance.ordinal()) ? View.VISIBLE : View.GONE);
        atmosphTransLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal()) ? View.VISIBLE : View.GONE);
        opticsTempLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) ? View.VISIBLE : View.GONE);
        opticsTransLayout.setVisibility(availableSettings.contains(Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Update the UI labels according to the availability of the settings
     */
    private void updateGeneralSettingsUnitLabels()
    {
        // The labels come from the settings object's own list of available settings rather than
        // from the callback's message. Settings that are not listed keep their previous label
        // text.
        if (irDevice != null && irDevice.getThgSensorSettings() != null) {
            for (Integer setting : irDevice.getThgSensorSettings().getAvailableSettings()) {
                // setting is an Integer, and comparing it with an int ordinal unboxes it, so ==
                // compares values here. A null element would throw a NullPointerException on
                // unboxing.
                if (setting == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()) {
                    // Only the three temperatures and distance get unit labels; emissivity,
                    // humidity and the transmissions have none.
                    refAmbientTypeTextView.setText(temperatureUnitType == 1 ? "ºC" : "ºF");
                } else if (setting == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) {
                    refAtmosphericTypeTextView.setText(temperatureUnitType == 1 ? "ºC" : "ºF");
                } else if (setting == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) {
                    opticsTempTypeTextView.setText(temperatureUnitType == 1 ? "ºC" : "ºF");
                } else if (setting == Definitions.ThgSensorSettingType.Distance.ordinal()) {
                    distanceTypeTextView.setText(distanceUnitType == 1 ? "m" : "ft");
                }
            }
        }
    }

    /**
     * Get the edit text control (in the view) corresponding to the setting.
     * @param settingType - see Definitions.ThgSensorSettingType
     * @return the edit text control
     */
    private EditText getEditText(int settingType){
        // Returns null for an ordinal that matches none of the eight settings, so callers must
        // pass one of those eight.
        EditText ret = null;
        if (settingType == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()){
            ret = this.refAmbientEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) {
            ret = this.atmosphericEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.Emissivity.ordinal()) {
            ret = this.emissivityEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal()) {
            ret = this.humidityEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.Distance.ordinal()) {
            ret = this.distanceEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal()) {
            ret = this.atmosphTransEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) {
            ret = this.opticsTempEditText;
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal()) {
            ret = this.opticsTransEditText;
        }
        // Exactly one branch can match, since each ordinal belongs to a single setting.
        return ret;
    }

    /**
     * Get the text view (in the view) corresponding to the setting.
     * @param settingType - see Definitions.ThgSensorSettingType
     * @return the text view
     */
    private TextView getTextView(int settingType){
        // Same mapping as getEditText, but returns the caption view, or null for an unknown
        // ordinal.
        TextView ret = null;
        if (settingType == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()){
            ret = this.refAmbientTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) {
            ret = this.atmosphericTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.Emissivity.ordinal()) {
            ret = this.emissivityTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal()) {
            ret = this.humidityTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.Distance.ordinal()) {
            ret = this.distanceTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal()) {
            ret = this.atmosphTransTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) {
            ret = this.opticsTempTextView;
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal()) {
            ret = this.opticsTransTextView;
        }
        return ret;
    }

    /**
     * Get the setting for an edit text.
     * @param editText
     * @return the setting corresponding to the edit text. 
     */
    private int getSettingType(EditText editText)
    {
        // -1 marks an EditText that is none of the eight fields; updateEditTextValueInRemote then
        // matches no branch and does nothing. View does not override equals, so only the exact
        // field instances match.
        int ret = -1;
        if (editText.equals(refAmbientEditText)){
            ret = Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal();
        } else if (editText.equals(atmosphericEditText)) {
            ret = Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal();
        } else if (editText.equals(emissivityEditText)) {
            ret = Definitions.ThgSensorSettingType.Emissivity.ordinal();
        } else if (editText.equals(humidityEditText)) {
            ret = Definitions.ThgSensorSettingType.RelativeHumidity.ordinal();
        } else if (editText.equals(distanceEditText)) {
            ret = Definitions.ThgSensorSettingType.Distance.ordinal();
        } else if (editText.equals(atmosphTransEditText)) {
            ret = Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal();
        } else if (editText.equals(opticsTempEditText)) {
            ret = Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal();
        } else if (editText.equals(opticsTransEditText)) {
            ret = Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal();
        }
        return ret;
    }

    /**
     * Update the edit text control (in the view) corresponding to the setting type
     * @param settingType - see Definitions.ThgSensorSettingType
     */
    private void updateEditText(int settingType)
    {
        // Reads one setting from the device. When the reply arrives, the field is rewritten from
        // the settings object's getter, not from the JSON response. The response and error are not
        // examined, so the field shows whatever the settings object holds after the read.
        if (irDevice != null && irDevice.getThgSensorSettings() != null) {
            if (settingType == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()){
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // Temperatures are held in Kelvin, as the write path converts to Kelvin
                        // before sending; kelvinTemperatureToLocaleString is given that Kelvin
                        // value for display.
                        refAmbientEditText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getReflectedAmbientTemperature()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        atmosphericEditText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getAtmosphericTemperature()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.Emissivity.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.Emissivity.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // Unitless value with three decimals; an emissivity of 0.95 shows as
                        // "0.950".
                        emissivityEditText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getObjectEmissivity()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.RelativeHumidity.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // Humidity uses the same three-decimal format, so 45 shows as "45.000".
                        humidityEditText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getRelativeHumidity()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.Distance.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.Distance.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // The distance is always in meters:
                        double meters = irDevice.getThgSensorSettings().getObjectDistance();
                        double valueToDisplay = (distanceUnitType == 1) ?
                                meters : Utils.UnitConverter.metersToFeet(meters);
                        // For example, 10 m shows as "10.0" in metric; in imperial it passes
                        // through metersToFeet and shows about "32.8".
                        distanceEditText.setText(String.format(NUMBER_STRING_FORMAT_1_DECIMAL, valueToDisplay));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // Estimated atmospheric transmission is refreshed with three decimals like
                        // the other unitless values.
                        atmosphTransEditText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getAtmosphericTransmission()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // External optics temperature is refreshed from its Kelvin getter like the
                        // other two temperatures.
                        opticsTempEditText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getExternalOpticsTemperature()));
                    }
                });
            } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal()) {
                irDevice.getThgSensorSettings().readSetting(Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal(), new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                    @Override
                    public void handleResponse(JSONObject response, Error error) {
                        // External optics transmission is refreshed with three decimals; its
                        // writes are bounded to 0..1.
                        opticsTransEditText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getExternalOpticsTransmission()));
                    }
                });
            }
        }
    }

    /**
     * Update the remote camera parameter and we update the view in the callback received after the update with the new read value.
     * @param settingType
     * @param currentValue
     * @param callback
     */
    private void updateRemoteTemperatureSetting(final int settingType, double currentValue, final Handler.Callback callback)
    {
        // Requires settingType to be one of the eight ordinals; otherwise getEditText returns
        // null. The text is passed to validateNumber along with a converter, the device's current
        // Kelvin value, Double.MAX_VALUE and 0. These last three take the same positions the
        // unitless overload uses for its current, max and min values.
        EditText editText = getEditText(settingType);
        if (editText.getText() != null) {
            Utils.StringValidator.validateNumber(editText.getText().toString(), new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            // The entry is in the display unit and is converted to Kelvin before
                            // sending. For example, 20 typed in Celsius mode and 68 typed in
                            // Fahrenheit mode both correspond to 293.15 K.
                            return (temperatureUnitType == 1) ?
                                    Utils.UnitConverter.celsiusToKelvin(value) : Utils.UnitConverter.farenheitToKelvin(value);
                        }
                    },
                    currentValue, Double.MAX_VALUE, 0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Failure path: show the invalid-value toast, then run the caller's
                            // callback with null. That callback rewrites the field from the stored
                            // value, replacing the rejected text.
                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            if (callback != null){
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    }, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Success path: message.obj carries the converted value. The cast
                            // unboxes it from Double and would throw ClassCastException for any
                            // other type. A null message or value sends nothing and leaves the
                            // typed text in place.
                            if (message != null && message.obj != null) {
                                final double finalValue = (double) message.obj;

                                //we update the remote camera
                                nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                                    // The device write happens only inside the callback handed to
                                    // controlRequiredRequestOperation together with the host
                                    // activity, so it runs only when that call invokes it.
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // updateSettings receives the ordinal and the Kelvin
                                        // value. Its reply, success or error alike, triggers the
                                        // caller's callback, which re-reads the getter into the
                                        // field.
                                        irDevice.getThgSensorSettings().updateSettings(settingType, finalValue, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject response, Error error) {
                                                if (callback != null){
                                                    callback.handleMessage(null);
                                                }
                                            }
                                        });
                                        // Returns true to mark the operation callback as handled;
                                        // the write itself completes later.
                                        return true;
                                    }
                                }, null);
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Update the remote camera parameter and we update the view in the callback received after the update with the new read value.
     * @param callback
     */
    private void updateRemoteDistance(final Handler.Callback callback)
    {
        // Distance variant of the temperature write, with the same bounds and the same
        // toast-and-revert on failure. Here the current value is the stored distance in meters,
        // and the converter turns feet into meters.
        if (distanceEditText.getText() != null) {
            Utils.StringValidator.validateNumber(distanceEditText.getText().toString(), new Utils.StringValidator.IConvertValue() {
                        @Override
                        public double convertValue(double value) {
                            // With imperial units, 10 typed in the field goes through
                            // feetToMeters, about 3.05 m. In metric the entry is sent unchanged.
                            return (distanceUnitType == 1) ?
                                    value : Utils.UnitConverter.feetToMeters(value);
                        }
                    },
                    irDevice.getThgSensorSettings().getObjectDistance(), Double.MAX_VALUE, 0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            // The caller's callback restores the field from the stored meters,
                            // shown in the active unit.
                            if (callback != null){
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    }, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message != null && message.obj != null) {
                                // The value here is already in meters, because the converter ran
                                // during validation.
                                final double finalValue = (double) message.obj;

                                //we update the remote camera
                                nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // The setting type is fixed to Distance, since this method
                                        // serves only the distance field.
                                        irDevice.getThgSensorSettings().updateSettings(Definitions.ThgSensorSettingType.Distance.ordinal(), finalValue, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject response, Error error) {
                                                if (callback != null){
                                                    callback.handleMessage(null);
                                                }
                                            }
                                        });
                                        return true;
                                    }
                                }, null);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Update the remote camera parameter and we update the view in the callback received after the update with the new read value.
     * @param settingType
     * @param currentValue
     * @param callback
     */
    private void updateRemoteUnitlessSetting(int settingType, double currentValue, final Handler.Callback callback)
    {
        // Shorthand with the widest bounds: Double.MAX_VALUE above and Double.MIN_VALUE below.
        // Double.MIN_VALUE is the smallest positive double, not the most negative one.
        updateRemoteUnitlessSetting(settingType, currentValue, Double.MAX_VALUE, Double.MIN_VALUE, callback);
    }

    /**
     * Update the remote camera parameter and we update the view in the callback received after the update with the new read value.
     * @param settingType - see Definitions.ThgSensorSettingType
     * @param currentValue
     * @param maxValue
     * @param minValue
     * @param callback
     */
    private void updateRemoteUnitlessSetting(final int settingType, double currentValue, double maxValue, double minValue, final Handler.Callback callback)
    {
        // Same flow as the temperature write, but null is passed as the converter, and the bounds
        // come from the caller. Humidity passes 100 and 0; external optics transmission passes 1
        // and 0.
        EditText editText = getEditText(settingType);
        if (editText.getText() != null) {
            Utils.StringValidator.validateNumber(editText.getText().toString(), null,
                    currentValue, maxValue, minValue, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // A rejected entry shows the toast and is replaced through the
                            // callback with the stored value.
                            Toast.makeText(FLIRMobileApplication.getInstance(), FLIRMobileApplication.getInstance().getString(R.string.invalid_value_toast_message_text), Toast.LENGTH_SHORT).show();
                            if (callback != null){
                                callback.handleMessage(null);
                            }
                            return true;
                        }
                    }, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message != null && message.obj != null) {
                                // The unboxing cast requires a Double in message.obj.
                                final double finalValue = (double) message.obj;

                                //we update the remote camera
                                nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // The ordinal passed in is sent unchanged, so the same
                                        // method serves emissivity, humidity and both
                                        // transmissions.
                                        irDevice.getThgSensorSettings().updateSettings(settingType, finalValue, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject response, Error error) {
                                                // The refresh runs after every device reply, whether
                                                // or not an error was reported.
                                                if (callback != null){
                                                    callback.handleMessage(null);
                                                }
                                            }
                                        });
                                        return true;
                                    }
                                }, null);
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Update the remote setting corresponding to edittext and we update the view int he call back received after the update with the new read value.
     * @param editText
     */
    private void updateEditTextValueInRemote(final EditText editText)
    {
        // Dispatches by the field's setting. The three temperatures go through Kelvin conversion,
        // distance through the meter/feet path, and the four unitless values through bounded
        // writes. Each branch passes a refresh callback that rewrites the field after a device
        // reply or a rejected entry.
        int settingType = getSettingType(editText);
        if (settingType == Definitions.ThgSensorSettingType.ReflectedAmbientTemperature.ordinal()){
            // The current value is read from the settings object before the write and passed to
            // validateNumber, so irDevice must be non-null here.
            updateRemoteTemperatureSetting(settingType, irDevice.getThgSensorSettings().getReflectedAmbientTemperature(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // The field is reformatted from the stored Kelvin value, not the typed text,
                    // so it always reflects the device state after the attempt.
                    editText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getReflectedAmbientTemperature()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.AtmosphericTemperature.ordinal()) {
            // Atmospheric temperature follows the same Kelvin path as reflected ambient
            // temperature.
            updateRemoteTemperatureSetting(settingType, irDevice.getThgSensorSettings().getAtmosphericTemperature(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getAtmosphericTemperature()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.Emissivity.ordinal()) {
            // Emissivity and estimated atmospheric transmission use the three-argument overload
            // and therefore its wide default bounds.
            updateRemoteUnitlessSetting(settingType, irDevice.getThgSensorSettings().getObjectEmissivity(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getObjectEmissivity()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.RelativeHumidity.ordinal()) {
            // Humidity is bounded by 100 above and 0 below.
            updateRemoteUnitlessSetting(settingType, irDevice.getThgSensorSettings().getRelativeHumidity(), 100, 0, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getRelativeHumidity()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.Distance.ordinal()) {
            // Distance has its own write method because it converts between feet and meters rather
            // than to Kelvin. The refresh below shows the stored meters in the active distance
            // unit.
            updateRemoteDistance(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // The internal distance is always in meters:
                    double valueInMeters = irDevice.getThgSensorSettings().getObjectDistance();
                    double valueToDisplay = (distanceUnitType == 1) ?
                            valueInMeters : Utils.UnitConverter.metersToFeet(valueInMeters);
                    // Uses one decimal, matching the read path in updateEditText.
                    editText.setText(String.format(NUMBER_STRING_FORMAT_1_DECIMAL, valueToDisplay));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.EstimatedAtmosphericTransmission.ordinal()) {
            updateRemoteUnitlessSetting(settingType, irDevice.getThgSensorSettings().getAtmosphericTransmission(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getAtmosphericTransmission()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTemperature.ordinal()) {
            // External optics temperature uses the same Kelvin path as the other two temperatures.
            updateRemoteTemperatureSetting(settingType, irDevice.getThgSensorSettings().getExternalOpticsTemperature(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(Utils.UnitConverter.kelvinTemperatureToLocaleString(irDevice.getThgSensorSettings().getExternalOpticsTemperature()));
                    return true;
                }
            });
        } else if (settingType == Definitions.ThgSensorSettingType.ExternalOpticsTransmission.ordinal()) {
            // External optics transmission is bounded by 1 above and 0 below.
            updateRemoteUnitlessSetting(settingType, irDevice.getThgSensorSettings().getExternalOpticsTransmission(), 1, 0, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    editText.setText(String.format(NUMBER_STRING_FORMAT_3_DECIMALS, irDevice.getThgSensorSettings().getExternalOpticsTransmission()));
                    return true;
                }
            });
        }
    }

    @Override
    public String getFragmentTitle() {
        // Supplies the configuration base class with a title from string resources, so it follows
        // the device language.
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_settings_fragment_title);
    }
}
