/*
 * Shows a strip of buttons for one sensor and turns taps into either asynchronous calls on the
 * sensor's server device (request or release the control token, switch the active camera) or local
 * broadcasts whose data is left in the application-wide notification-object map. The sensor must
 * be handed in through setNexusSensor; most handlers do nothing while it is null. Local broadcast
 * receivers, registered in onResume and removed in onPause, keep the lock, camera, gyro and record
 * images and the button visibility in step with token, capability, active-camera and recording
 * events. updateLayout turns the sensor's capabilities into show, hide or keep-space decisions,
 * and the gyro button's state depends on the snapshot and camera buttons.
 */
package com.zentetor.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zentetor.sdk.NexusSensorCapabilities;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.PTDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.uicontrols.FragmentTranslateContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *Quick toolbar fragment class.
 */
public class QuickToolbarFragment extends Fragment {

    /**
     * Container for every button; setVisibility and getVisibility act on it, and it stays null
     * until onCreateView has inflated the layout.
     */
    private FragmentTranslateContainer quickToolbarLinearLayout = null;

    private ImageButton requestControlImageButton = null;

    private ImageButton toggleVideoImageButton = null;

    private ImageButton snapshotImageButton = null;

    private ImageButton gyroImageButton = null;

    private ImageButton recordVideoImageButton = null;

    /**
     * Set in onAttach and cleared in onDetach; asynchronous callbacks check it before showing
     * toasts so they do nothing once the fragment is detached.
     */
    private Activity parentActivity = null;

    /**
     * Busy flag set when a token request or release is sent and cleared in that call's response
     * callback, so taps on the lock button are ignored while one is pending.
     */
    private boolean isPerformingTokenOperation = false;


    /**
     * Sensor whose server device, cameras and capabilities every button acts on; null until
     * setNexusSensor is called.
     */
    private NexusSensor nexusSensor = null;

    /**
     * Gyro toggle state, flipped on each gyro tap and sent with the gyro broadcast; reset to false
     * when the token is lost, refused or released.
     */
    private boolean isGyroSelected = false;

    /**
     * Sets active NexusSensor object.
     * @param nexusSensor
     */
    public void setNexusSensor(NexusSensor nexusSensor) {

        // Button visibility is not refreshed here; it catches up on the next onResume, token
        // receipt or capability notification.
        this.nexusSensor = nexusSensor;
    }

    /**
     *Method creates quick toolbar view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_quick_toolbar, container, false);

        // If inflation gave no view, no listener is wired and every button field stays null.
        if (rootView != null) {

            quickToolbarLinearLayout = (FragmentTranslateContainer) rootView.findViewById(R.id.quickToolbarLinearLayout);
            quickToolbarLinearLayout.setVisibility(View.VISIBLE);

            requestControlImageButton = (ImageButton) rootView.findViewById(R.id.requestControlImageButton);
            requestControlImageButton.setBackgroundResource(android.R.color.transparent);
            requestControlImageButton.setImageResource(R.drawable.ic_lock_open_white);

            // Returning false lets the normal click still fire; asking the parent not to intercept
            // keeps a scrolling or sliding parent from taking the gesture away from the button.
            requestControlImageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Keep the parent from intercepting touch events.
                    if (v != null && v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    return false;
                }
            });

            // A tap requests the control token when none is held and releases it otherwise; the
            // outcome arrives later through the response delegate.
            requestControlImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isPerformingTokenOperation && nexusSensor != null && nexusSensor.getServerDevice() != null) {

                        // Raised before the asynchronous call so a second tap during the round
                        // trip is ignored.
                        isPerformingTokenOperation = true;

                        //Set token.
                        if (!nexusSensor.getServerDevice().hasToken()) {
                            nexusSensor.getServerDevice().requestToken(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

                                //Handle response from set token operation.
                                @Override
                                public void handleResponse(JSONObject response, Error error) {

                                    // Stops any animation on the lock button; the animated lock
                                    // drawable itself is set by the will-request receiver.
                                    requestControlImageButton.clearAnimation();

                                    if (response != null && error == null) {

                                        // Falls back to -2 when the response has no Token key.
                                        int tokenResponse = response.optInt("Token", -2);
                                        if (nexusSensor != null && nexusSensor.getServerDevice() != null) {

                                            // Control counts as granted only when the returned
                                            // token equals this client's session id; for example a
                                            // session id of 42 with Token 42 turns the lock and
                                            // camera icons blue, while any other value resets the
                                            // icons and clears the gyro state.
                                            if (tokenResponse == nexusSensor.getServerDevice().getSessionId()) {

                                                //SetActive Token button selected and enable buttons.
                                                requestControlImageButton.setBackgroundResource(android.R.color.transparent);
                                                requestControlImageButton.setImageResource(R.drawable.ic_lock_close_white_blue);
                                                toggleVideoImageButton.setImageResource(R.drawable.ic_cameras_blue);

                                            } else {

                                                //Reset buttons, restore them to normal image state.
                                                requestControlImageButton.setBackgroundResource(android.R.color.transparent);
                                                requestControlImageButton.setImageResource(R.drawable.ic_lock_open_white);

                                                toggleVideoImageButton.setImageResource(R.drawable.ic_cameras);

                                                gyroImageButton.setImageResource(R.drawable.ic_gyro);

                                                isGyroSelected = false;
                                            }
                                        }

                                    }

                                    // Cleared on every response, including errors and null
                                    // responses, so the lock button becomes usable again.
                                    isPerformingTokenOperation = false;
                                }
                            });
                        }

                        //Release token.
                        else {

                            // Gyro state is dropped before the release is sent.
                            isGyroSelected = false;

                            //Stop view camera from zooming before releasing token.
                            if (nexusSensor.getViewCamera() != null) {
                                // A null delegate means the zoom-stop response is ignored.
                                nexusSensor.getViewCamera().zoomStop(null);
                            }

                            nexusSensor.getServerDevice().releaseToken(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

                                //Handle response from release token operation.
                                @Override
                                public void handleResponse(JSONObject response, Error error) {
                                    // The release response is not examined; only the busy flag is
                                    // cleared.
                                    isPerformingTokenOperation = false;
                                }
                            });
                        }
                    }
                }
            });

            // The camera button behaves differently by token state: with the token it asks the
            // server to switch the active camera, without it it moves the local view to the next
            // device with video.
            toggleVideoImageButton = (ImageButton) rootView.findViewById(R.id.toggleVideoStreamImageButton);

            // Same touch guard as the lock button.
            toggleVideoImageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Keep the parent from intercepting touch events.
                    if (v != null && v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    return false;
                }
            });

            toggleVideoImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (parentActivity != null) {

                        // The server-side switch is only attempted while this client holds the
                        // control token.
                        if (nexusSensor != null && nexusSensor.getServerDevice() != null && nexusSensor.getServerDevice().hasToken()) {

                            //Get PT devices.
                            int validPTDeviceIndex = -1;
                            // Any pan-tilt motion is stopped before switching cameras; for PT
                            // devices with driver ids 15, 7 and 3 the loop picks index 1 and stops
                            // its motion.
                            ArrayList<NexusDevice> PTsList = nexusSensor.getDevices(Definitions.Device.Type.PT);
                            if (PTsList != null && PTsList.size() > 0) {

                                //Get first PT device whose driver id is not 15.
                                for (int i = 0; i < PTsList.size() && validPTDeviceIndex == -1; i++) {
                                    // The loop ends at the first match because validPTDeviceIndex
                                    // is no longer -1.
                                    if (PTsList.get(i).getDriverId() != 15) {
                                        validPTDeviceIndex = i;
                                    }
                                }

                                //Stop PT.
                                if (validPTDeviceIndex != -1) {

                                    ((PTDevice)PTsList.get(validPTDeviceIndex)).PTSpeedModeSet(0.0F, 0.0F, null);
                                }
                            }

                            //Stop view camera focus from zooming before switching cameras.
                            if (nexusSensor.getViewCamera() != null) {
                                // Zoom is stopped with a null delegate, so its response is
                                // ignored; the toggle request follows right after.
                                nexusSensor.getViewCamera().zoomStop(null);
                            }

                            //Set next video stream.
                            nexusSensor.getServerDevice().toggleActiveCamera(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

                                //Handle response from video switch.
                                @Override
                                public void handleResponse(JSONObject response, Error error) {
                                    // The response may arrive after the fragment is detached, so
                                    // toasts are skipped then.
                                    if (parentActivity != null) {
                                        if (error == null && response != null) {

                                            // On success a toast reports when the sensor has fewer
                                            // than two devices with video or the view camera is
                                            // not in that list, since hasMoreVideos returns false
                                            // in those cases.
                                            if (!hasMoreVideos()) {
                                                Toast.makeText(parentActivity, getResources().getString(R.string.quick_toolbar_no_more_videos), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                        else {

                                            Toast.makeText(parentActivity, getResources().getString(R.string.quick_toolbar_could_not_toggle_active_camera), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });

                            // This toast shows at once, before the toggle response comes back.
                            Toast.makeText(parentActivity, getResources().getString(R.string.quick_toolbar_toggle_active_camera), Toast.LENGTH_SHORT).show();
                        }
                        else {

                            // Without the token the view cycles locally; false means the view
                            // camera could not be moved, for example with only one device with
                            // video.
                            if (!setViewToNextDevice()) {
                                Toast.makeText(parentActivity, getResources().getString(R.string.quick_toolbar_no_more_videos), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            gyroImageButton = (ImageButton) rootView.findViewById(R.id.gyroImageButton);

            // Same touch guard as the lock button.
            gyroImageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Keep the parent from intercepting touch events.
                    if (v != null && v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    return false;
                }
            });

            gyroImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Flipped before the broadcast so listeners read the new state from the shared
                    // map.
                    isGyroSelected = !isGyroSelected;

                    Intent notificationIntent = new Intent("QuickToolbarDidReceiveGyroButtonClickNotification");
                    // Data travels through the application-wide notification-object map under
                    // fixed string keys rather than as intent extras; each tap overwrites the
                    // values left by the previous one.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("QuickToolbarNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("QuickToolbarNotificationDataGyroButtonState", isGyroSelected);
                    // Sent through the application context, so the broadcast does not depend on
                    // this fragment being attached.
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(notificationIntent);

                    // Blue icon while selected, plain icon otherwise.
                    gyroImageButton.setImageDrawable(getResources().getDrawable((isGyroSelected) ? R.drawable.ic_gyro_blue : R.drawable.ic_gyro));
                }
            });
            // Starts hidden but keeping its space; token receipt or a MovingPT update while
            // holding the token makes it visible.
            gyroImageButton.setVisibility(View.INVISIBLE);

            snapshotImageButton = (ImageButton) rootView.findViewById(R.id.snapshotImageButton);

            // Same touch guard as the lock button.
            snapshotImageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Keep the parent from intercepting touch events.
                    if (v != null && v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    return false;
                }
            });

            snapshotImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only the sensor is placed in the shared map; whoever receives the broadcast
                    // takes the snapshot.
                    Intent notificationIntent = new Intent("QuickToolbarDidReceiveSnapshotButtonClickNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("QuickToolbarNotificationDataNexusSensor", nexusSensor);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(notificationIntent);
                }
            });

            recordVideoImageButton = (ImageButton) rootView.findViewById(R.id.recordVideoImageButton);

            // Same touch guard as the lock button.
            recordVideoImageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Keep the parent from intercepting touch events.
                    if (v != null && v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    return false;
                }
            });

            recordVideoImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Like the snapshot tap, this only announces the tap; the recording state
                    // comes back through the recorder's will-start and will-end notifications.
                    Intent notificationIntent = new Intent("QuickToolbarDidReceiveRecordVideoButtonClickNotification");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("QuickToolbarNotificationDataNexusSensor", nexusSensor);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(notificationIntent);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so callbacks and receivers can check whether the fragment still has an activity.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late asynchronous responses skip their toasts.
        parentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentActivity != null) {

            // Each registration here is matched by an unregister in onPause, so the receivers only
            // run while the fragment is resumed.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidLoseTokenNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceWillRequestTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceWillRequestTokenNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceWillReleaseTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceWillReleaseTokenNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidReceiveTokenNotification"));

            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver, new IntentFilter("DeviceWithVideoDidBecomeActiveNotification"));

            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver, new IntentFilter("NexusSensorCapabilitiesDidUpdateCapabilityNotification"));

            // Recording notifications drive the record button animation and the start and stop
            // sounds.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(videoRecorderWillStartRecordingNotificationBroadcastReceiver, new IntentFilter("VideoRecorderWillStartRecordingNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(videoRecorderWillEndRecordingNotificationBroadcastReceiver, new IntentFilter("VideoRecorderWillEndRecordingNotification"));
        }

        // Notifications are missed while paused, so visibility is rebuilt from the sensor's
        // current capabilities.
        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (parentActivity != null) {

            // Skipped when no activity is attached, which matches the registration skip in
            // onResume.
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceWillRequestTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceWillReleaseTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver);

            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver);

            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver);

            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(videoRecorderWillStartRecordingNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(videoRecorderWillEndRecordingNotificationBroadcastReceiver);
        }
    }

    /**
     * Does nothing until the view exists.
     */
    public void setVisibility(int visibility) {

        if (quickToolbarLinearLayout != null) {
            quickToolbarLinearLayout.setVisibility(visibility);
        }
    }

    /**
     * Reports INVISIBLE while the view has not been created.
     */
    public int getVisibility() {
        return (quickToolbarLinearLayout != null) ? quickToolbarLinearLayout.getVisibility() : View.INVISIBLE;
    }

    /**
     * Called when the token is lost; resets the lock, camera and gyro icons to their no-control
     * images.
     */
    private BroadcastReceiver serverDeviceDidLoseTokenNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //Reset buttons, restore them to normal image state.Disable other buttons.
            requestControlImageButton.setBackgroundResource(android.R.color.transparent);
            requestControlImageButton.setImageResource(R.drawable.ic_lock_open_white);

            toggleVideoImageButton.setImageResource(R.drawable.ic_cameras);

            gyroImageButton.setImageResource(R.drawable.ic_gyro);
            isGyroSelected = false;
            // The gyro keeps its slot (INVISIBLE) while both the snapshot and camera buttons are
            // present, and collapses (GONE) if either of them is GONE.
            gyroImageButton.setVisibility((snapshotImageButton.getVisibility() != View.GONE && toggleVideoImageButton.getVisibility() != View.GONE) ? View.INVISIBLE : View.GONE);
        }
    };

    /**
     * Called just before a token request; shows the open lock as background with an animation over
     * it until the response handler clears it.
     */
    private BroadcastReceiver serverDeviceWillRequestTokenNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The background shows the lock state the request starts from, while the animated
            // drawable runs on top of it.
            requestControlImageButton.setBackgroundResource(R.drawable.ic_lock_open_white_blue);
            requestControlImageButton.setImageResource(R.drawable.lock_drawable_animation);
            // The cast relies on lock_drawable_animation being an animation-list drawable.
            AnimationDrawable animationDrawable = (AnimationDrawable) requestControlImageButton.getDrawable();
            if (animationDrawable != null) {
                // 500 ms cross-fades between animation frames.
                animationDrawable.setEnterFadeDuration(500);
                animationDrawable.setExitFadeDuration(500);
                animationDrawable.start();
            }
        }
    };

    /**
     * Same animation as the request case, but over a closed-lock background because the release
     * starts from a held token.
     */
    private BroadcastReceiver serverDeviceWillReleaseTokenNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            requestControlImageButton.setBackgroundResource(R.drawable.ic_lock_close_white);
            requestControlImageButton.setImageResource(R.drawable.lock_drawable_animation);
            AnimationDrawable animationDrawable = (AnimationDrawable) requestControlImageButton.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.setEnterFadeDuration(500);
                animationDrawable.setExitFadeDuration(500);
                animationDrawable.start();
            }
        }
    };

    /**
     * Called when the token is granted; turns the lock and camera icons blue and shows the gyro
     * button.
     */
    private BroadcastReceiver serverDeviceDidReceiveTokenNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //SetActive Token button selected and enable buttons.
            requestControlImageButton.setBackgroundResource(android.R.color.transparent);
            requestControlImageButton.setImageResource(R.drawable.ic_lock_close_white_blue);
            toggleVideoImageButton.setImageResource(R.drawable.ic_cameras_blue);
            // Shown at once; the updateLayout call below can hide it again if the sensor lacks the
            // MovingPT capability.
            gyroImageButton.setVisibility(View.VISIBLE);

            if (nexusSensor != null && nexusSensor.getCapabilities() != null) {
                // Null delegates mean the responses are ignored; updateLayout then applies the
                // capabilities the sensor holds at this moment.
                nexusSensor.getCapabilities().updateNexusSensorPTCapability(null);
                nexusSensor.getCapabilities().updateActiveCameraZoomCapability(null);
                updateLayout();
            }
        }
    };

    /**
     * Refreshes the zoom capability only when the device reported as newly active is this
     * fragment's sensor.
     */
    private BroadcastReceiver deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The active device is read from the shared map under the DeviceWithVideo key and cast
            // to the sensor type.
            NexusSensor activeCamera = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideo");
            if (activeCamera != null && activeCamera.equals(nexusSensor)) {

                activeCamera.getCapabilities().updateActiveCameraZoomCapability(null);
            }
        }
    };

    /**
     * Applies a single capability change when the changed capabilities object is this sensor's.
     */
    private BroadcastReceiver nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Identifies which sensor's capabilities changed; notifications for other sensors fall
            // through without effect.
            NexusSensorCapabilities capabilities = (NexusSensorCapabilities)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilities");

            if (nexusSensor != null && nexusSensor.getCapabilities().equals(capabilities)) {

                Definitions.VideoDeviceCapability capabilityId = (Definitions.VideoDeviceCapability)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityId");
                // The capability value is stored as a Boolean in the map and unboxed here.
                boolean capabilityValue = (Boolean)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityValue");

                updateLayout(capabilityId, capabilityValue);
            }
        }
    };

    /**
     * Order matters: VideoSwitch runs first because the VideoRecord and MovingPT branches decide
     * the gyro's visibility from the camera button's visibility.
     */
    private void updateLayout() {

        if (nexusSensor != null && nexusSensor.getCapabilities() != null) {
            updateLayout(Definitions.VideoDeviceCapability.VideoSwitch, nexusSensor.getCapabilities().hasSensorCapability(Definitions.VideoDeviceCapability.VideoSwitch));
            updateLayout(Definitions.VideoDeviceCapability.VideoRecord, nexusSensor.getCapabilities().hasSensorCapability(Definitions.VideoDeviceCapability.VideoRecord));
            updateLayout(Definitions.VideoDeviceCapability.MovingPT, nexusSensor.getCapabilities().hasSensorCapability(Definitions.VideoDeviceCapability.MovingPT));
        }
    }

    /**
     * Capabilities other than VideoRecord, MovingPT and VideoSwitch are ignored.
     */
    private void updateLayout(Definitions.VideoDeviceCapability capabilityId, boolean capabilityValue) {

        switch (capabilityId) {

            case VideoRecord:

                if (capabilityValue) {
                    // With recording supported, the record button keeps its space but stays hidden
                    // and the snapshot button is shown; without it both collapse.
                    recordVideoImageButton.setVisibility(View.INVISIBLE);
                    snapshotImageButton.setVisibility(View.VISIBLE);
                }
                else {
                    recordVideoImageButton.setVisibility(View.GONE);
                    snapshotImageButton.setVisibility(View.GONE);
                }

                // A gyro that is already visible is left alone; otherwise it follows the same
                // keep-space or collapse rule as in the lose-token receiver.
                if (gyroImageButton.getVisibility() != View.VISIBLE) {
                    // Example: with snapshot GONE and camera VISIBLE the gyro becomes GONE; with
                    // both present it becomes INVISIBLE.
                    gyroImageButton.setVisibility((snapshotImageButton.getVisibility() == View.GONE || toggleVideoImageButton.getVisibility() == View.GONE) ? View.GONE : View.INVISIBLE);
                }

            break;

            case MovingPT:

                // The gyro is shown only when the sensor can pan and tilt and this client holds
                // the token.
                if (capabilityValue && nexusSensor != null && nexusSensor.getServerDevice() != null && nexusSensor.getServerDevice().hasToken()) {
                    gyroImageButton.setVisibility(View.VISIBLE);
                }
                else {
                    // Otherwise it keeps its slot or collapses depending on the snapshot and
                    // camera buttons.
                    gyroImageButton.setVisibility((snapshotImageButton.getVisibility() == View.GONE || toggleVideoImageButton.getVisibility() == View.GONE) ? View.GONE : View.INVISIBLE);
                }

            break;

            case VideoSwitch:

                if (capabilityValue) {
                    // The camera toggle button is shown only when the sensor supports switching
                    // video.
                    toggleVideoImageButton.setVisibility(View.VISIBLE);
                }
                else {
                    toggleVideoImageButton.setVisibility(View.GONE);
                }

            break;

            default:
            break;
        }
    }

    /**
     * Moves the view camera to the next device with video, wrapping to the first; for three
     * devices a view at index 2 goes to index 0 and returns true, while a single device gives
     * index 0 again and returns false.
     */
    private boolean setViewToNextDevice() {

        boolean changedView = false;

        if (nexusSensor != null) {

            List<NexusDevice> deviceList = nexusSensor.devicesWithVideo();
            if (deviceList != null && nexusSensor.getViewCamera() != null) {

                // Returns false without changes when the view camera is not in the list.
                int currentIndex = deviceList.indexOf(nexusSensor.getViewCamera());
                if (currentIndex != -1) {

                    //Calculate index of next device with video.
                    int newIndex = 0;
                    if (currentIndex + 1 < deviceList.size()) {
                        newIndex = currentIndex + 1;
                    }

                    //Set device as the active one.
                    if (currentIndex != newIndex) {

                        // The next entry is cast to DeviceWithVideo before it becomes the view
                        // camera.
                        nexusSensor.setViewCamera((DeviceWithVideo) deviceList.get(newIndex));
                        changedView = true;
                    }
                }
            }
        }

        return changedView;
    }

    /**
     * Uses the same wrap-around index math as setViewToNextDevice without changing anything, so it
     * returns true exactly when the view camera is in the list and the list holds at least two
     * devices.
     */
    private boolean hasMoreVideos() {

        boolean bHasMoreVideos = false;

        if (nexusSensor != null) {

            List<NexusDevice> deviceList = nexusSensor.devicesWithVideo();
            if (deviceList != null && nexusSensor.getViewCamera() != null) {

                int currentIndex = deviceList.indexOf(nexusSensor.getViewCamera());
                if (currentIndex != -1) {

                    //Calculate index of next device with video.
                    int newIndex = 0;
                    if (currentIndex + 1 < deviceList.size()) {
                        newIndex = currentIndex + 1;
                    }

                    //Another device with video exists.
                    if (currentIndex != newIndex) {

                        // For a two-device list the result is true even when the view is on the
                        // last device, because the wrap gives index 0.
                        bHasMoreVideos = true;
                    }
                }
            }
        }

        return bHasMoreVideos;
    }

    //Plays a sound.
    private void playSound(int resource) {
        // Each call makes its own player and releases it in the completion callback; nothing plays
        // once the fragment is detached.
        if (parentActivity != null) {

            MediaPlayer mp = MediaPlayer.create(parentActivity, resource);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    //Sets image for the record video button.
    private void setRecordVideoImageButtonAnimation(boolean bPlay) {
        // true starts the looping record animation with the single-beep sound; false removes the
        // image and restores the selector background with the double-beep sound.
        if (recordVideoImageButton != null) {
            if (bPlay) {
                playSound(R.raw.bip);
                recordVideoImageButton.setImageResource(R.drawable.record_video_drawable_animation);
                recordVideoImageButton.setBackgroundResource(R.drawable.ic_empty);
                // The cast relies on record_video_drawable_animation being an animation-list
                // drawable.
                AnimationDrawable animationDrawable = (AnimationDrawable) recordVideoImageButton.getDrawable();
                if (animationDrawable != null) {
                    animationDrawable.setEnterFadeDuration(500);
                    animationDrawable.setExitFadeDuration(500);
                    animationDrawable.start();
                }
            } else {
                playSound(R.raw.bipbip);
                // An empty image lets the selector background show as the idle record button.
                recordVideoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty));
                recordVideoImageButton.setBackgroundResource(R.drawable.quick_toolbar_record_video_button_selector);
            }
        }
    }

    /**
     *BroadcastReceiver implementation for VideoRecorderWillStartRecordingNotification.
     */
    private BroadcastReceiver videoRecorderWillStartRecordingNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The start sound is played by setRecordVideoImageButtonAnimation and then again here.
            setRecordVideoImageButtonAnimation(true);
            playSound(R.raw.bip);
        }
    };

    /**
     *BroadcastReceiver implementation for VideoRecorderWillEndRecordingNotification.
     */
    private BroadcastReceiver videoRecorderWillEndRecordingNotificationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The stop sound is played by setRecordVideoImageButtonAnimation and then again here.
            setRecordVideoImageButtonAnimation(false);
            playSound(R.raw.bipbip);
        }
    };
}
