/*
 * A full-screen settings fragment that lets the user pick one of three alarm conditions for a
 * THGItem: code 3 for the above row, 2 for match and 1 for below. setItem and setNexusSensor must
 * be called before the view is shown, because the click listener and updateConditionViews use both
 * fields without null checks. A tap tints the tapped row and asks the sensor for control; one
 * callback sends the chosen code through the item, and both callbacks repaint from the item's
 * stored value and broadcast synchronously. Data travels with each broadcast through the
 * application's shared notification-object map, keyed by strings, not as intent extras.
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
 * A fragment that shows the condition to set for a {@link THGItem}.
 *
 */
public class RadiometryItemAlarmConditionSettingFragment extends  FullScreenConfigurationFragment {

    /**
     * Source of truth for the highlighted condition: updateConditionViews always reads
     * getAlarmConditionType() from it rather than remembering the last tap.
     */
    private THGItem item = null;
    /**
     * Used to request control before changing the item, and compared with equals against the
     * sensor posted by incoming sample-selection broadcasts.
     */
    private NexusSensor nexusSensor = null;
    /**
     * Set in onAttach and cleared in onDetach. It is passed to controlRequiredRequestOperation and
     * supplies the LocalBroadcastManager used for receiver registration.
     */
    private Activity parentActivity = null;
    /**
     * Each row is a container, a text view and an arrow image. All three views of a row map to the
     * same condition code in the click listener.
     */
    private RelativeLayout aboveContainer = null;
    private RelativeLayout matchContainer = null;
    private RelativeLayout belowContainer = null;
    /**
     * A row's text turns blue only when that row's code matches the item's stored condition.
     */
    private TextView aboveTextView = null;
    private TextView matchTextView = null;
    private TextView belowTextView = null;
    /**
     * A row's arrow is visible only for the stored condition. It starts INVISIBLE so the layout
     * keeps its space.
     */
    private ImageView navigationAboveImage = null;
    private ImageView navigationMatchImage = null;
    private ImageView navigationBelowImage = null;


    /**
     * Sets the {@link THGItem} for which an alarm condition should be displayed.
     * @param item the {@link THGItem} for which an alarm condition should be displayed
     */
    public void setItem(THGItem item){
        this.item = item;
    }

    /**
     * Sets the {@link NexusSensor} that owns the  {@link THGItem} for which an alarm should be displayed.
     * @param nexusSensor the {@link NexusSensor} that owns the  {@link THGItem} for which an alarm should be displayed
     */
    public void setNexusSensor(NexusSensor nexusSensor){
        this.nexusSensor = nexusSensor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_radiometry_item_alarm_condition_setting, container, false);
        // The initial state is unselected for every row: background, black text and hidden arrows.
        // onResume then calls start, which highlights the stored condition.
        if(mainView != null){
            aboveContainer = (RelativeLayout) mainView.findViewById(R.id.aboveContainer);
            aboveContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            matchContainer = (RelativeLayout) mainView.findViewById(R.id.matchContainer);
            matchContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            belowContainer = (RelativeLayout) mainView.findViewById(R.id.belowContainer);
            belowContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsItemBackgroundColor));

            aboveTextView = (TextView) mainView.findViewById(R.id.aboveTextView);
            aboveTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            matchTextView = (TextView) mainView.findViewById(R.id.matchTextView);
            matchTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            belowTextView = (TextView) mainView.findViewById(R.id.belowTextView);
            belowTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

            navigationAboveImage = (ImageView) mainView.findViewById(R.id.navigationAboveImage);
            navigationAboveImage.setVisibility(View.INVISIBLE);

            navigationMatchImage = (ImageView) mainView.findViewById(R.id.navigationMatchImage);
            navigationMatchImage.setVisibility(View.INVISIBLE);

            navigationBelowImage = (ImageView) mainView.findViewById(R.id.navigationBelowImage);
            navigationBelowImage.setVisibility(View.INVISIBLE);

            // Handles click on the views
            View.OnClickListener selectedItemsTouchListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The value -1 would remain only for a view outside the nine; each view that
                    // gets this listener matches one branch below.
                    int alarmConditionType = -1;
                    // Above condition selected
                    if(v.equals(aboveContainer) || v.equals(aboveTextView) || v.equals(navigationAboveImage) ){
                        // For example, tapping the above arrow image gives 3 and tints the above
                        // container with the selected colour. updateConditionViews resets only
                        // text colours and arrows, so that tint is left in place.
                        alarmConditionType = 3;
                        aboveContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    }
                    // Match condition selected
                    else if(v.equals(matchContainer) || v.equals(matchTextView) || v.equals(navigationMatchImage) ){
                        alarmConditionType = 2;
                        matchContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    }
                    // Below condition selected
                    else if(v.equals(belowContainer) || v.equals(belowTextView) || v.equals(navigationBelowImage) ){
                        alarmConditionType = 1;
                        belowContainer.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.radiometryCamSettingsSelectedItemBackgroundColor));
                    }


                    // Copied into a final local so the anonymous callbacks below can capture it.
                    final int finalAlarmConditionType = alarmConditionType;

                    // Asks the sensor if it is locked for control and takes the control token if needed
                    nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                        // First callback: the only path that writes the new condition to the item.
                        @Override
                        public boolean handleMessage(Message msg) {

                            // Sets the item alarm condition
                            item.updateAlarmConditionType(finalAlarmConditionType, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                                @Override
                                public void handleResponse(final JSONObject responseObject, final Error error) {

                                    // responseObject and error are not inspected. The views are
                                    // repainted from the item, so they show whatever value the
                                    // item holds after the call.
                                    updateConditionViews();

                                    // The map entries are put before sending. sendBroadcastSync
                                    // runs matching receivers on this thread before it returns, so
                                    // they find the sensor and this fragment in the shared map.
                                    Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");

                                    // Sets the notification data
                                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmConditionSettingFragment.this);

                                    // Sends the notification
                                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);

                                }
                            });

                            // Returning true marks the message as handled.
                            return true;
                        }
                    }, new Handler.Callback() {
                        // Second callback: it does not call updateAlarmConditionType. The repaint
                        // therefore shows the item's unchanged condition, and the same pull
                        // broadcast is still sent.
                        @Override
                        public boolean handleMessage(Message msg) {

                            updateConditionViews();

                            Intent intent = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");

                            // Sets the notification data
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmConditionSettingFragment.this);

                            // Sends the notification
                            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
                            return true;                        }
                    });
                }
            };

            // All nine views share one listener, so a tap anywhere on a row selects that row's
            // condition.
            aboveContainer.setOnClickListener(selectedItemsTouchListener);
            matchContainer.setOnClickListener(selectedItemsTouchListener);
            belowContainer.setOnClickListener(selectedItemsTouchListener);
            aboveTextView.setOnClickListener(selectedItemsTouchListener);
            matchTextView.setOnClickListener(selectedItemsTouchListener);
            belowTextView.setOnClickListener(selectedItemsTouchListener);
            navigationAboveImage.setOnClickListener(selectedItemsTouchListener);
            navigationMatchImage.setOnClickListener(selectedItemsTouchListener);
            navigationBelowImage.setOnClickListener(selectedItemsTouchListener);
        }
        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the control request and for receiver registration in onResume and onPause.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, onResume and onPause skip receiver registration and unregistration.
        parentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause through the same activity's
        // LocalBroadcastManager, so the receivers only act while the fragment is resumed.
        if(parentActivity != null){
            // Listen for sample view controller selection changed
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver, new IntentFilter("SampleViewControllerDidGetSelectedNotification"));
            // Listens for THGItem will be deleted notification
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver, new IntentFilter("THGItemWillBeDeletedNotification"));
        }

        // Runs even when parentActivity is null, so the views are still repainted from the item.
        start();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(parentActivity != null){
            // Unregisters to the notifications
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemWillBeDeletedNotificationBroadcastReceiver);
        }

        // stop has no body, so this call does nothing beyond the unregistration above.
        stop();
    }

    /**
     * Starts the controller.
     */
    public void start(){
        // Starting consists only of repainting from the item's stored condition.
        reloadData();
    }

    /**
     * Stops the controller.
     */
    public void stop(){

    }

    /**
     * Reloads the data.
     */
    public void reloadData(){
        // Reloading reads nothing from the sensor; it only repaints from the item's current value.
        updateConditionViews();
    }

    /**
     * Updates the condition views based on the item alarm condition type.
     */
    private void updateConditionViews(){
        // All three rows are reset before one is highlighted, so at most one row is blue with a
        // visible arrow.
        aboveTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));
        matchTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));
        belowTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlackTextColor));

        navigationAboveImage.setVisibility(View.INVISIBLE);
        navigationMatchImage.setVisibility(View.INVISIBLE);
        navigationBelowImage.setVisibility(View.INVISIBLE);

        // For example, a stored value of 2 makes the match text blue and shows the match arrow,
        // while above and below stay black and hidden. Any value other than 1, 2 or 3 leaves every
        // row reset.
        if(item.getAlarmConditionType() == 3){
            aboveTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlueTextColor));
            navigationAboveImage.setVisibility(View.VISIBLE);
        }
        else if(item.getAlarmConditionType() == 2){
            matchTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlueTextColor));
            navigationMatchImage.setVisibility(View.VISIBLE);
        }
        else if(item.getAlarmConditionType() == 1){
            belowTextView.setTextColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.defaultBlueTextColor));
            navigationBelowImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getFragmentTitle() {
        // The title text comes from the application's string resources.
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_condition_fragment_title);
    }

    /**
     * Acts only when the sensor posted under "SampleViewControllerNotificationDataNexusSensor"
     * equals this fragment's sensor. On those broadcasts, non-phone screens get the same
     * synchronous pull request as after a condition change; on phone screens nothing happens.
     */
    private BroadcastReceiver sampleViewControllerDidGetSelectedNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks if this notification was sent for the sensor of this fragment
            NexusSensor nexusSensorToCompare = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataNexusSensor");
            if(nexusSensorToCompare != null){
                if(nexusSensorToCompare.equals(nexusSensor)) {
                    // The device type is taken from the screen_type string resource; only the
                    // exact value "phone" counts as a phone.
                    boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
                    if(!isPhoneDevice){
                        // Asks the radiometry sensor panel to pull this fragment
                        Intent intentToSend = new Intent("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification");
                        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometrySensorPanelViewControllerNotificationDataViewController", RadiometryItemAlarmConditionSettingFragment.this);
                        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intentToSend);
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause. It looks up the item under
     * "THGItemNotificationDataItem" in the shared map and compares it with this fragment's item
     * using equals.
     */
    private BroadcastReceiver thgItemWillBeDeletedNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks if this notification was sent for the item
            THGItem thgItem = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemNotificationDataItem");
            if(thgItem != null){
                if(thgItem.equals(item)) {

                }
            }
        }
    };
}
