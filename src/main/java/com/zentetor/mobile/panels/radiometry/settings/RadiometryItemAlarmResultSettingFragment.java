/*
 * Shows six alarm result choices for one THGItem (maximum, minimum, average, standard deviation,
 * median and ISO coverage) and lets the user pick one of them. setItem and setNexusSensor must
 * supply both objects before the fragment resumes, because onResume calls start, which reads item,
 * and every click goes through nexusSensor. A click maps the tapped row to a result code from 2 to
 * 7 and hands it to the sensor's request operation. Each of its two callbacks redraws the rows
 * from the item and broadcasts a request to pull this fragment, passing the sensor and the
 * fragment through the application's shared notification object map. While resumed, the fragment
 * also listens for sample selection and item deletion broadcasts.
 */
package com.zentetor.mobile.panels.radiometry.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import org.json.JSONObject;

/**
 * A full screen settings page with one selectable row per result type, where the selection shown
 * always comes from the item's stored alarm result type.
 */
public class RadiometryItemAlarmResultSettingFragment extends FullScreenConfigurationFragment {
    /**
     * Attributes
     */
    private THGItem item = null;

    /**
     * Target of every alarm result change request, and the key used to decide whether a sample
     * selection broadcast concerns this fragment.
     */
    private NexusSensor nexusSensor = null;
    /**
     * Held only between onAttach and onDetach; broadcast registration and sensor requests use it
     * as their context.
     */
    private Activity parentActivity = null;

    /**
     * Clickable row backgrounds, painted with the selected color as soon as the row is tapped.
     */
    private RelativeLayout maximumContainer = null;
    private RelativeLayout minimumContainer = null;
    private RelativeLayout averageContainer = null;
    private RelativeLayout standardDeviationContainer = null;
    private RelativeLayout medianContainer = null;
    private RelativeLayout isoCoverageContainer = null;

    /**
     * Row labels, black when unselected and blue for the item's current result type.
     */
    private TextView maximumTextView = null;
    private TextView minimumTextView = null;
    private TextView averageTextView = null;
    private TextView standardDeviationTextView = null;
    private TextView medianTextView = null;
    private TextView isoCoverageTextView = null;


    /**
     * Per-row indicator images, hidden except for the row matching the current result type.
     */
    private ImageView navigationMaximumImage = null;
    private ImageView navigationMinimumImage = null;
    private ImageView navigationAverageImage = null;
    private ImageView navigationStandardDeviationImage = null;
    private ImageView navigationMedianImage = null;
    private ImageView navigationISOCoverageImage = null;

    /**
     * Setters
     */
    public void setItem(THGItem item) {
        // No null check is made later, so this must be called before onResume, or
        // updateResultViews fails when it reads the alarm result type.
        this.item = item;
    }

    public void setNexusSensor(NexusSensor nexusSensor) {
        // Must be set before the first click, since the click listener calls into this sensor
        // directly.
        this.nexusSensor = nexusSensor;
    }

    @Override
    public String getFragmentTitle() {
        // The title string is read through the application instance, not through the fragment's
        // own resources.
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_result_fragment_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_radiometry_item_alarm_result_setting, container, false);
        if (mainView != null) {
            // Get the container relative layouts
            maximumContainer = (RelativeLayout) mainView.findViewById(R.id.maximumContainer);
            // Every row starts with the unselected background color; a click later replaces it
            // with the selected color.
            maximumContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            minimumContainer = (RelativeLayout) mainView.findViewById(R.id.minimumContainer);
            minimumContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            averageContainer = (RelativeLayout) mainView.findViewById(R.id.averageContainer);
            averageContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            standardDeviationContainer = (RelativeLayout) mainView.findViewById(R.id.standardDeviationContainer);
            standardDeviationContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            medianContainer = (RelativeLayout) mainView.findViewById(R.id.medianContainer);
            medianContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            isoCoverageContainer = (RelativeLayout) mainView.findViewById(R.id.isoCoverageContainer);
            isoCoverageContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            // Labels start black here, and updateResultViews turns only the chosen one blue.
            maximumTextView = (TextView)mainView.findViewById(R.id.maximumTextView);
            maximumTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            minimumTextView = (TextView)mainView.findViewById(R.id.minimumTextView);
            minimumTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            averageTextView = (TextView)mainView.findViewById(R.id.averageTextView);
            averageTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            standardDeviationTextView = (TextView)mainView.findViewById(R.id.standardDeviationTextView);
            standardDeviationTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            medianTextView = (TextView)mainView.findViewById(R.id.medianTextView);
            medianTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            isoCoverageTextView = (TextView)mainView.findViewById(R.id.isoCoverageTextView);
            isoCoverageTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            // All indicators start hidden; updateResultViews makes only the current type's
            // indicator visible.
            navigationMaximumImage = (ImageView)mainView.findViewById(R.id.navigationMaximumImage);
            navigationMaximumImage.setVisibility(View.INVISIBLE);

            navigationMinimumImage = (ImageView)mainView.findViewById(R.id.navigationMinimumImage);
            navigationMinimumImage.setVisibility(View.INVISIBLE);

            navigationAverageImage = (ImageView)mainView.findViewById(R.id.navigationAverageImage);
            navigationAverageImage.setVisibility(View.INVISIBLE);

            navigationStandardDeviationImage = (ImageView)mainView.findViewById(R.id.navigationStandardDeviationImage);
            navigationStandardDeviationImage.setVisibility(View.INVISIBLE);

            navigationMedianImage = (ImageView)mainView.findViewById(R.id.navigationMedianImage);
            navigationMedianImage.setVisibility(View.INVISIBLE);

            navigationISOCoverageImage = (ImageView)mainView.findViewById(R.id.navigationISOCoverageImage);
            navigationISOCoverageImage.setVisibility(View.INVISIBLE);

            /**
             * Setting the touch listener to control the events
             */
            View.OnClickListener selectedItemsTouchListener = new View.OnClickListener() {

                // One handler serves all eighteen row views, so it works out which row was tapped
                // by comparing the clicked view against each field.
                public void onClick(View view) {

                    // Declared final and assigned exactly once in the branches below so that the
                    // anonymous callbacks can capture it.
                    final int alarmResultType;

                    // A row's container, label and indicator all map to the same code, so tapping
                    // anywhere on a row counts; for example, tapping medianTextView gives 6 and
                    // paints medianContainer. The background changes at once, before the sensor
                    // answers.
                    if (view.equals(maximumContainer) || view.equals(maximumTextView) || view.equals(navigationMaximumImage)) {
                        alarmResultType = 2;
                        maximumContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else if (view.equals(minimumContainer) || view.equals(minimumTextView) || view.equals(navigationMinimumImage)) {
                        alarmResultType = 3;
                        minimumContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else if (view.equals(averageContainer) || view.equals(averageTextView) || view.equals(navigationAverageImage)) {
                        alarmResultType = 4;
                        averageContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else if (view.equals(standardDeviationContainer) || view.equals(standardDeviationTextView) || view.equals(navigationStandardDeviationImage)) {
                        alarmResultType = 5;
                        standardDeviationContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else if (view.equals(medianContainer) || view.equals(medianTextView) || view.equals(navigationMedianImage)) {
                        alarmResultType = 6;
                        medianContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else if (view.equals(isoCoverageContainer) || view.equals(isoCoverageTextView) || view.equals(navigationISOCoverageImage)) {
                        alarmResultType = 7;
                        isoCoverageContainer.setBackgroundColor(getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    } else
                        alarmResultType = -1;

                    // Next task will be to set the alarm result type
                    nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                        // First callback: sends the chosen code to the item, and only redraws once
                        // the item's update response arrives.
                        public boolean handleMessage(Message message) {
                            item.updateAlarmResultType(alarmResultType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                @Override
                                public void handleResponse(JSONObject response, Error error) {
                                    // The redraw reads item.getAlarmResultType again rather than
                                    // using alarmResultType, so the screen shows whatever the item
                                    // holds after the response.
                                    updateResultViews();
                                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
                                    // Both map entries must be written before sendBroadcastSync,
                                    // because that call runs the registered receivers on this
                                    // thread before it returns, and they read these keys.
                                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmResultSettingFragment.this);
                                    // A synchronous send means any receiver has already handled
                                    // the pull request when this callback finishes.
                                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);

                                }
                            });
                            // Returning true tells the caller that the message has been handled.
                            return true;
                        }
                    }, new Handler.Callback() {
                        // Second callback: skips the item update entirely, redraws from the item's
                        // unchanged state and sends the same pull request.
                        public boolean handleMessage(Message message) {

                            // Restore the result views from the item's current alarm result type
                            updateResultViews();
                            Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmResultSettingFragment.this);
                            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
                            return true;
                        }
                    });
                }
            };

            // Setting the touch listener
            maximumContainer.setOnClickListener(selectedItemsTouchListener);
            // All six containers, labels and indicators share the single listener defined above.
            minimumContainer.setOnClickListener(selectedItemsTouchListener);
            averageContainer.setOnClickListener(selectedItemsTouchListener);
            standardDeviationContainer.setOnClickListener(selectedItemsTouchListener);
            medianContainer.setOnClickListener(selectedItemsTouchListener);
            isoCoverageContainer.setOnClickListener(selectedItemsTouchListener);

            maximumTextView.setOnClickListener(selectedItemsTouchListener);
            minimumTextView.setOnClickListener(selectedItemsTouchListener);
            averageTextView.setOnClickListener(selectedItemsTouchListener);
            standardDeviationTextView.setOnClickListener(selectedItemsTouchListener);
            medianTextView.setOnClickListener(selectedItemsTouchListener);
            isoCoverageTextView.setOnClickListener(selectedItemsTouchListener);

            navigationMaximumImage.setOnClickListener(selectedItemsTouchListener);
            navigationMinimumImage.setOnClickListener(selectedItemsTouchListener);
            navigationAverageImage.setOnClickListener(selectedItemsTouchListener);
            navigationStandardDeviationImage.setOnClickListener(selectedItemsTouchListener);
            navigationMedianImage.setOnClickListener(selectedItemsTouchListener);
            navigationISOCoverageImage.setOnClickListener(selectedItemsTouchListener);
        }
        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is stored because broadcast registration in onResume and onPause, and the
        // sensor request on click, all need it.
        super.onAttach(activity);
        // Keep the parent activity for the receivers and sensor requests
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, onResume and onPause skip receiver registration, because they check
        // this field for null.
        parentActivity = null;
    }

    /**
     * Broadcast receiver objects
     */

    /**
     * Called when the sample view controller gets selected. The selected NexusSensor object
     * is read from the notification objects
     */

    private BroadcastReceiver sampleViewControllerDidGetSelectedNotificationBroadcastReceiver = new BroadcastReceiver() {
        // Reacts only when the selected sample's sensor is the one this fragment edits.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender puts the sensor into the shared notification map under this key before
            // broadcasting, so it is read here instead of from the intent.
            NexusSensor nexusSensorToCompare = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataNexusSensor");

            // Equality with this fragment's own sensor filters out selections of other sensors; a
            // missing entry yields null and is ignored.
            if (nexusSensorToCompare != null && nexusSensorToCompare.equals(nexusSensor)) {
                // Only want to trigger message when we are not a phone device
                boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");

                // The pull request is sent only when the screen_type string resource is not
                // "phone".
                if (!isPhoneDevice) {
                   // We can show the parent view controller now
                   Intent intentToSend = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
                   // Same order as in the click callbacks: the map entries are written first, then
                   // the synchronous broadcast reads them.
                   FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                   FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmResultSettingFragment.this);
                   LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intentToSend);
                }
            }
        }
    };

    /**
     * Listens for THGItemWillBeDeletedNotification while the fragment is resumed.
     */
    private  BroadcastReceiver thgItemWillBeDeletedNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The local variable shadows the field, so the comparison below names the field
            // through the qualified this.
            THGItem item = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemNotificationDataItem");

            if (item != null && item.equals(RadiometryItemAlarmResultSettingFragment.this.item)) {
            }
        }
    };

    @Override
    public void onPause() {
        // Unregisters exactly the receivers that onResume registered, under the same
        // parentActivity null check.
        super.onPause();

        // Unregister notifications
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver);
        }
        // stop runs after the receivers are removed, mirroring onResume, which registers them
        // before calling start.
        stop();
    }

    /** Method: onResume
     * Handle the resume state of the fragment (register notifications and reload the data)
     */
    @Override
    public void onResume(){
        // Registration happens on every resume, and onPause undoes it, so the receivers are active
        // only while the fragment is in the foreground.
        super.onResume();

        // Register notifications
        if (parentActivity != null) {
            // Each receiver is bound to its own action string through an IntentFilter on the local
            // broadcast manager.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver,
                    new IntentFilter("SampleViewControllerDidGetSelectedNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver,
                    new IntentFilter("THGItemWillBeDeletedNotification"));

        }
        // Reloading on every resume makes the rows match the item's current result type, even if
        // it changed while the fragment was paused.
        start();
    }

    /**
     * Entry point for refreshing the screen; it currently just reloads the data.
     */
    public void start() {
        reloadData();
    }

    /**
     * Counterpart to start, called from onPause after the receivers are unregistered.
     */
    public void stop() {
    }

    public void reloadData() {
        // The only data this screen shows is the selection state, so reloading just redraws the
        // rows from the item.
        updateResultViews();
    }

    private void updateResultViews() {

        // Two passes: first every label is reset to black and every indicator hidden, then at most
        // one row is highlighted, so a previous selection never stays visible.
        int updatedColor = FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor);
        maximumTextView.setTextColor(updatedColor);
        minimumTextView.setTextColor(updatedColor);
        averageTextView.setTextColor(updatedColor);
        standardDeviationTextView.setTextColor(updatedColor);
        medianTextView.setTextColor(updatedColor);
        isoCoverageTextView.setTextColor(updatedColor);

        navigationMaximumImage.setVisibility(View.INVISIBLE);
        navigationMinimumImage.setVisibility(View.INVISIBLE);
        navigationAverageImage.setVisibility(View.INVISIBLE);
        navigationStandardDeviationImage.setVisibility(View.INVISIBLE);
        navigationMedianImage.setVisibility(View.INVISIBLE);
        navigationISOCoverageImage.setVisibility(View.INVISIBLE);

        // Same codes as the click handler: for example, a type of 4 turns averageTextView blue and
        // shows navigationAverageImage. Any value outside 2 to 7 leaves all six rows
        // unhighlighted.
        updatedColor = FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlueTextColor);
        if (item.getAlarmResultType() == 2) {
            maximumTextView.setTextColor(updatedColor);
            navigationMaximumImage.setVisibility(View.VISIBLE);
        } else if (item.getAlarmResultType() == 3) {
            minimumTextView.setTextColor(updatedColor);
            navigationMinimumImage.setVisibility(View.VISIBLE);
        } else if (item.getAlarmResultType() == 4) {
            averageTextView.setTextColor(updatedColor);
            navigationAverageImage.setVisibility(View.VISIBLE);
        } else if (item.getAlarmResultType() == 5) {
            standardDeviationTextView.setTextColor(updatedColor);
            navigationStandardDeviationImage.setVisibility(View.VISIBLE);
        } else if (item.getAlarmResultType() == 6) {
            medianTextView.setTextColor(updatedColor);
            navigationMedianImage.setVisibility(View.VISIBLE);
        } else if (item.getAlarmResultType() == 7) {
            isoCoverageTextView.setTextColor(updatedColor);
            navigationISOCoverageImage.setVisibility(View.VISIBLE);
        }
    }
}
