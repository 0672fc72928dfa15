/*
 * Shows and changes an IR camera's temperature unit and distance unit as four selectable rows,
 * each made of a container, a label and a check image. On resume, reloadData takes the sensor's
 * view camera as the IR device, and pullData asks that device for its regional setting. A good
 * reply copies the device's unit codes into temperatureUnitType and distanceUnitType. An error or
 * empty reply instead uses the app's metric preferences, disables the labels and images, and shows
 * the error text. A tap on a row highlights it and sends the new code through the sensor's request
 * gate; the reply resets every row and redraws from the device's settings. The two update*Section
 * methods turn the unit codes and each label's enabled state into text colours and image
 * visibility, so enabled state has to be set before they run.
 */
package com.zentetor.mobile.panels.radiometry.generalsettings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

/**
 * Overrides getFragmentTitle from its full-screen base. setNexusSensor has to be called before the
 * fragment resumes, because onResume goes straight to reloadData, which dereferences the sensor.
 */
public class RadiometryCamRegionalSettingsFragment extends FullScreenConfigurationFragment {
    /**
     * Supplies the view camera in reloadData and wraps every unit write in
     * controlRequiredRequestOperation.
     */
    private NexusSensor nexusSensor = null;
    /**
     * Assigned in reloadData only when the view camera's type is IR; otherwise it keeps whatever
     * it held before. Every read and write of the regional setting goes through its thg sensor
     * settings.
     */
    private IRDevice irDevice = null;

    /**
     * 1 selects the meters row and 2 the feet row; updateDistanceSection leaves both rows
     * untouched for any other value. Stays 1 until the first read answers.
     */
    private int distanceUnitType = 1;
    /**
     * 1 selects the Celsius row and 2 the Fahrenheit row; updateTemperatureSection ignores any
     * other value. Stays 1 until the first read answers.
     */
    private int temperatureUnitType = 1;
    /**
     * Set true only by the locale fallback in pullData, and reset to false at the start of every
     * pullData; while true, the labels and images are disabled and drawn gray.
     */
    private boolean usingDeviceRegionalSettings = false;

    private TextView celsiusTextView = null;
    private TextView farenheitTextView = null;
    private TextView metersTextView = null;
    private TextView feetTextView = null;
    /**
     * Hidden at creation and whenever device settings are applied; shown only by the locale
     * fallback.
     */
    private TextView errorOccurredTextView = null;

    private ImageView navigationCelsiusImage = null;
    private ImageView navigationFarenheitImage = null;
    private ImageView navigationMetersImage = null;
    private ImageView navigationFeetImage = null;
    private ProgressBar radiometricRegionalSettingsProgressBar = null;
    private LinearLayout regionalSettingsContainer = null;
    private RelativeLayout celsiusContainer = null;
    private RelativeLayout farenheitContainer = null;
    private RelativeLayout metersContainer = null;
    private RelativeLayout feetContainer = null;

    /**
     * Handed to controlRequiredRequestOperation on each tap; null between onDetach and the next
     * onAttach.
     */
    private Activity parentActivity = null;

    /**
     * Must be called before onResume, since reloadData reads this field without a null check.
     */
    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    /**
     * Binds every view, sets neutral colours, hides all check images and the error text, and keeps
     * the settings hidden behind the spinner until pullData's reply. A single click listener
     * serves all twelve row views.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View mainView = layoutInflater.inflate(R.layout.fragment_radiometry_cam_regional_settings, container, false);

        if (mainView != null) {
            // Spinner visible and settings container invisible until the device read in pullData
            // answers; INVISIBLE keeps the container's space reserved.
            radiometricRegionalSettingsProgressBar = (ProgressBar) mainView
                    .findViewById(R.id.radiometricRegionalSettingsProgressBar);
            radiometricRegionalSettingsProgressBar.setVisibility(View.VISIBLE);

            regionalSettingsContainer = (LinearLayout) mainView.findViewById(R.id.regionalSettingsContainer);
            regionalSettingsContainer.setVisibility(View.INVISIBLE);

            // All four rows start with the unselected background; a tap paints one of them with
            // the selected colour, and resetViews or the request's second callback paints them
            // back.
            celsiusContainer = (RelativeLayout) mainView.findViewById(R.id.celsiusContainer);
            celsiusContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.radiometryCamSettingsItemBackgroundColor));

            farenheitContainer = (RelativeLayout) mainView.findViewById(R.id.farenheitContainer);
            farenheitContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.radiometryCamSettingsItemBackgroundColor));

            metersContainer = (RelativeLayout) mainView.findViewById(R.id.metersContainer);
            metersContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.radiometryCamSettingsItemBackgroundColor));

            feetContainer = (RelativeLayout) mainView.findViewById(R.id.feetContainer);
            feetContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.radiometryCamSettingsItemBackgroundColor));

            // Labels start black; the update*Section methods later make the current unit blue, the
            // other black, or both gray when disabled.
            celsiusTextView = (TextView) mainView.findViewById(R.id.celsiusTextView);
            celsiusTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.defaultBlackTextColor));

            farenheitTextView = (TextView) mainView.findViewById(R.id.minimumTextView);
            farenheitTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.defaultBlackTextColor));

            metersTextView = (TextView) mainView.findViewById(R.id.metersTextView);
            metersTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.defaultBlackTextColor));

            feetTextView = (TextView) mainView.findViewById(R.id.feetTextView);
            feetTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            R.color.defaultBlackTextColor));

            // All check images start hidden; only the update*Section methods show the image of the
            // current unit.
            navigationCelsiusImage = (ImageView)mainView.findViewById(R.id.navigationCelsiusImage);
            navigationCelsiusImage.setVisibility(View.INVISIBLE);

            navigationFarenheitImage = (ImageView)mainView.findViewById(R.id.navigationFarenheitImage);
            navigationFarenheitImage.setVisibility(View.INVISIBLE);

            navigationMetersImage = (ImageView)mainView.findViewById(R.id.navigationMetersImage);
            navigationMetersImage.setVisibility(View.INVISIBLE);

            navigationFeetImage = (ImageView)mainView.findViewById(R.id.navigationFeetImage);
            navigationFeetImage.setVisibility(View.INVISIBLE);

            errorOccurredTextView = (TextView) mainView.findViewById(R.id.errorOccurredTextView);
            // GONE rather than INVISIBLE, so the message takes no space until the fallback shows
            // it.
            errorOccurredTextView.setVisibility(View.GONE);

            // One listener for every row view; it finds the tapped row by comparing the clicked
            // view against each stored field.
            View.OnClickListener selectedItemsTouchListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns every label to black and every container to the unselected
                    // background, and hides all four images, clearing both the tap highlight and
                    // the old selection before a redraw.
                    final Handler.Callback resetViews = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(android.os.Message msg) {
                            celsiusTextView.setTextColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.defaultBlackTextColor));
                            farenheitTextView.setTextColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.defaultBlackTextColor));
                            metersTextView.setTextColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.defaultBlackTextColor));
                            feetTextView.setTextColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.defaultBlackTextColor));

                            celsiusContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsItemBackgroundColor));

                            farenheitContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsItemBackgroundColor));

                            metersContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsItemBackgroundColor));

                            feetContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsItemBackgroundColor));

                            navigationCelsiusImage.setVisibility(View.INVISIBLE);
                            navigationFarenheitImage.setVisibility(View.INVISIBLE);
                            navigationMetersImage.setVisibility(View.INVISIBLE);
                            navigationFeetImage.setVisibility(View.INVISIBLE);
                            return true;
                        }
                    };

                    // Runs after a write reply: reset, re-read the codes held by the device's
                    // settings, redraw both sections. The reply's error is not checked, so the
                    // screen shows whatever those settings then hold.
                    final Handler.Callback updateRegional = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(android.os.Message msg) {
                            // The reset has to come first because the update*Section methods never
                            // touch container backgrounds; without it the tap highlight would stay
                            // on the tapped row.
                            resetViews.handleMessage(null);

                            updateUnitTypesFromRegionalSettings();
                            updateTemperatureSection();
                            updateDistanceSection();

                            return true;
                        }
                    };

                    // Matches any of the three views of the Celsius or Fahrenheit row.
                    if (view.equals(celsiusTextView)
                            || view.equals(navigationCelsiusImage) || view.equals(celsiusContainer)
                            || view.equals(farenheitTextView)
                            || view.equals(navigationFarenheitImage)
                            || view.equals(farenheitContainer)) {

                        //Update layout

                        int selectedTemperatureType = 2;

                        // Only the Celsius views change the default of 2 to 1. For example, a tap
                        // on navigationFarenheitImage fails this test, keeps 2, and highlights
                        // farenheitContainer.
                        if (view.equals(celsiusTextView)
                                || view.equals(navigationCelsiusImage)
                                || view.equals(celsiusContainer)) {
                            selectedTemperatureType = 1;
                        }

                        // The tapped row is highlighted at once, before the request is sent, so
                        // the tap shows while the write is pending.
                        if (selectedTemperatureType == 1) {
                            celsiusContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                        } else {
                            farenheitContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                        }

                        //Update IRCamera through SDK
                        final int temperatureType = selectedTemperatureType;
                        // The code is copied into a final local so the inner callbacks can capture
                        // it. The first callback sends the write; the second undoes the
                        // temperature highlight.
                        nexusSensor.controlRequiredRequestOperation(parentActivity,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(android.os.Message msg) {
                                        // Whether the reply holds an error or not, it leads to
                                        // updateRegional, which redraws from the device's
                                        // settings.
                                        irDevice.getThgSensorSettings().updateRegionalTemperatureSetting(temperatureType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject responseObject, Error requestError) {
                                                updateRegional.handleMessage(null);
                                            }
                                        });
                                        return true;
                                    }
                                },
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(android.os.Message msg) {

                                        // Puts both temperature containers back to the unselected
                                        // background without touching labels or images, so the
                                        // selection shown before the tap remains.
                                        celsiusContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                                .getResources().getColor(
                                                        R.color.radiometryCamSettingsItemBackgroundColor));

                                        farenheitContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                                .getResources().getColor(
                                                        R.color.radiometryCamSettingsItemBackgroundColor));

                                        return true;
                                    }
                                });

                    } else if (view.equals(metersTextView)
                            || view.equals(navigationMetersImage)
                            || view.equals(metersContainer)
                            || view.equals(feetTextView)
                            || view.equals(navigationFeetImage)
                            || view.equals(feetContainer)) {

                        // Same scheme as for temperature: the meters views give 1, and the feet
                        // views keep the default 2.
                        int selectedDistanceType = 2;

                        if (view.equals(metersTextView)
                                || view.equals(navigationMetersImage)
                                || view.equals(metersContainer)) {
                            selectedDistanceType = 1;
                        }

                        // Immediate highlight of the tapped distance row while the write is
                        // pending.
                        if (selectedDistanceType == 1) {
                            metersContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                        } else {
                            feetContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                    .getResources().getColor(
                                            R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                        }

                        //Update IRCamera through SDK
                        final int distanceType = selectedDistanceType;
                        // Same gate as for temperature: the first callback writes the distance
                        // code, and the second clears the distance highlight.
                        nexusSensor.controlRequiredRequestOperation(parentActivity,
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(android.os.Message msg) {
                                        // Any reply, with or without an error, triggers the full
                                        // reset and redraw through updateRegional.
                                        irDevice.getThgSensorSettings().updateRegionalDistanceSetting(distanceType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                            @Override
                                            public void handleResponse(JSONObject responseObject, Error requestError) {
                                                updateRegional.handleMessage(null);
                                            }
                                        });
                                        return true;
                                    }
                                },
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(android.os.Message msg) {

                                        // Clears only the two distance containers' backgrounds,
                                        // leaving the labels, images and temperature rows as they
                                        // were.
                                        metersContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                                .getResources().getColor(
                                                        R.color.radiometryCamSettingsItemBackgroundColor));

                                        feetContainer.setBackgroundColor(FLIRMobileApplication.getInstance()
                                                .getResources().getColor(
                                                        R.color.radiometryCamSettingsItemBackgroundColor));

                                        return true;
                                    }
                                });
                    }
                }
            };

            // pullData enables and disables only the labels and images; the containers keep the
            // enabled state given by the layout.
            celsiusTextView.setOnClickListener(selectedItemsTouchListener);
            farenheitTextView.setOnClickListener(selectedItemsTouchListener);
            metersTextView.setOnClickListener(selectedItemsTouchListener);
            feetTextView.setOnClickListener(selectedItemsTouchListener);
            navigationCelsiusImage.setOnClickListener(selectedItemsTouchListener);
            navigationFarenheitImage.setOnClickListener(selectedItemsTouchListener);
            navigationMetersImage.setOnClickListener(selectedItemsTouchListener);
            navigationFeetImage.setOnClickListener(selectedItemsTouchListener);
            celsiusContainer.setOnClickListener(selectedItemsTouchListener);
            farenheitContainer.setOnClickListener(selectedItemsTouchListener);
            metersContainer.setOnClickListener(selectedItemsTouchListener);
            feetContainer.setOnClickListener(selectedItemsTouchListener);
        }

        return mainView;
    }

    /**
     * Re-reads the device each time the fragment resumes, so unit changes made elsewhere appear
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the request gate used in the click listener.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep its old activity after detaching.
        parentActivity = null;
    }

    /**
     * Refreshes irDevice from the sensor's current view camera, then starts a new read.
     */
    public void reloadData() {
        DeviceWithVideo activeCamera = this.nexusSensor.getViewCamera();
        // Only an IR camera replaces irDevice; any other type leaves the previous device in place
        // for pullData.
        if (activeCamera.getDeviceType() == Definitions.Device.Type.IR) {
            irDevice = (IRDevice) activeCamera;
        }

        pullData();
    }

    /**
     * Maps the device codes so that 1 stays 1 and every other value becomes 2; a device
     * temperature code of 0, for example, selects the Fahrenheit row. Hides the error text because
     * the device has answered.
     */
    private void updateUnitTypesFromRegionalSettings() {
        distanceUnitType = (irDevice.getThgSensorSettings().getDistanceType() == 1) ? 1 : 2;
        temperatureUnitType = (irDevice.getThgSensorSettings().getTemperatureType() == 1) ? 1 : 2;
        errorOccurredTextView.setVisibility(View.GONE);
    }

    /**
     * Re-enables the rows, shows the spinner and reads the regional setting from the device. The
     * reply applies the device's codes, or on failure the locale fallback.
     */
    private void pullData() {
        // Reset first so that a fallback from an earlier reload does not leave the rows disabled.
        usingDeviceRegionalSettings = false;

        // Enables or disables the four labels and four images together from
        // usingDeviceRegionalSettings.
        final Handler.Callback updateEnabledViews = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                celsiusTextView.setEnabled(!usingDeviceRegionalSettings);
                navigationCelsiusImage.setEnabled(!usingDeviceRegionalSettings);
                farenheitTextView.setEnabled(!usingDeviceRegionalSettings);
                navigationFarenheitImage.setEnabled(!usingDeviceRegionalSettings);
                metersTextView.setEnabled(!usingDeviceRegionalSettings);
                navigationMetersImage.setEnabled(!usingDeviceRegionalSettings);
                feetTextView.setEnabled(!usingDeviceRegionalSettings);
                navigationFeetImage.setEnabled(!usingDeviceRegionalSettings);

                return true;
            }
        };
        // Applied now so every label and image is enabled while the read is pending.
        updateEnabledViews.handleMessage(null);

        // Fallback when the device cannot be read: the rows are locked and show the app's own unit
        // choice.
        final Handler.Callback updateUnitsWithLocale = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                // Disabling has to come before the redraw, because the update*Section methods pick
                // gray from isEnabled; in the reverse order the rows would be drawn blue and
                // black.
                usingDeviceRegionalSettings = true;
                updateEnabledViews.handleMessage(null);

                errorOccurredTextView.setVisibility(View.VISIBLE);
                // Distance and temperature have separate preferences: metric gives 1 (meters or
                // Celsius), otherwise 2.
                distanceUnitType = (FLIRMobileApplication.shouldUseMetricSystemForDistance()) ? 1: 2;
                temperatureUnitType = (FLIRMobileApplication.shouldUseMetricSystem()) ? 1 : 2;

                updateTemperatureSection();
                updateDistanceSection();

                return true;
            }
        };

        // The spinner comes back on every reload, not only at creation.
        radiometricRegionalSettingsProgressBar.setVisibility(View.VISIBLE);
        regionalSettingsContainer.setVisibility(View.INVISIBLE);

        // On a reply, the spinner is hidden and the settings shown whatever the outcome.
        irDevice.getThgSensorSettings().readRegionalSetting(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject responseObject, Error requestError) {
                radiometricRegionalSettingsProgressBar.setVisibility(View.GONE);
                regionalSettingsContainer.setVisibility(View.VISIBLE);

                // Both a null error and a non-null response are needed to trust the device;
                // anything else takes the locale fallback.
                if (requestError == null && responseObject != null) {
                    updateUnitTypesFromRegionalSettings();
                    updateTemperatureSection();
                    updateDistanceSection();
                } else {
                    updateUnitsWithLocale.handleMessage(null);
                }
            }
        });
    }

    /**
     * Code 1 makes the Celsius label blue with its image shown and the Fahrenheit label black with
     * its image hidden; code 2 does the reverse. A disabled label turns gray instead, and the
     * image visibility is the same in both cases.
     */
    private void updateTemperatureSection() {
        if (temperatureUnitType == 1) {
            celsiusTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            celsiusTextView.isEnabled() ?
                                    R.color.defaultBlueTextColor :
                                    R.color.defaultGrayTextColor));
            navigationCelsiusImage.setVisibility(View.VISIBLE);
            farenheitTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            farenheitTextView.isEnabled() ?
                                    R.color.defaultBlackTextColor :
                                    R.color.defaultGrayTextColor));
            navigationFarenheitImage.setVisibility(View.INVISIBLE);
        } else if (temperatureUnitType == 2) {
            celsiusTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            celsiusTextView.isEnabled() ?
                                    R.color.defaultBlackTextColor:
                                    R.color.defaultGrayTextColor));
            navigationCelsiusImage.setVisibility(View.INVISIBLE);
            farenheitTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            farenheitTextView.isEnabled() ?
                                    R.color.defaultBlueTextColor:
                                    R.color.defaultGrayTextColor));
            navigationFarenheitImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as updateTemperatureSection for distance: code 1 selects meters and code 2 feet.
     * Disabled labels are drawn gray, and any other code changes nothing.
     */
    private void updateDistanceSection() {
        if (distanceUnitType == 1) {
            metersTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            metersTextView.isEnabled() ?
                                    R.color.defaultBlueTextColor:
                                    R.color.defaultGrayTextColor));
            navigationMetersImage.setVisibility(View.VISIBLE);
            feetTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            feetTextView.isEnabled() ?
                                    R.color.defaultBlackTextColor :
                                    R.color.defaultGrayTextColor));
            navigationFeetImage.setVisibility(View.INVISIBLE);
        } else if (distanceUnitType == 2) {
            metersTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            metersTextView.isEnabled() ?
                                    R.color.defaultBlackTextColor:
                                    R.color.defaultGrayTextColor));
            navigationMetersImage.setVisibility(View.INVISIBLE);
            feetTextView.setTextColor(FLIRMobileApplication.getInstance()
                    .getResources().getColor(
                            feetTextView.isEnabled() ?
                                    R.color.defaultBlueTextColor :
                                    R.color.defaultGrayTextColor));
            navigationFeetImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title comes from string resources through the application instance, so it does not need
     * an attached activity.
     */
    @Override
    public String getFragmentTitle() {
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_regional_settings_fragment_title);
    }
}
