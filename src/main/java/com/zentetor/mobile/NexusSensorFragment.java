/*
 * Shows one sensor from the network's sensor list, first as a connecting screen with a spinner,
 * retry and remove buttons, then, after a successful connect, as a video screen with toolbar, side
 * panel, bottom panels, zoom slider and video child fragments. Every view swap goes through
 * setFragmentContentView, which tears down the current child fragments, replaces the single child
 * of mainView and lets initViews bind whichever layout arrived. changeState drives the flow:
 * Connecting calls the sensor's connect, success fades mainView out and the fade's end swaps in
 * the video layout, failure shows the retry buttons, and Disconnected returns to the connecting
 * layout. Local broadcast receivers, registered only between onResume and onPause, react to server
 * disconnects, token changes, view camera and zoom changes and phone-only configuration screens,
 * reading their payloads from the application's shared notification-object map.
 */
package com.zentetor.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentetor.mobile.panels.PanelsContainerFragment;
import com.zentetor.mobile.panels.sensorcontrol.SensorControlSidePanelFragment;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.VideoStreamDevice;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.CustomSliderBar;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

/**
 * Relies on the usual lifecycle order: onAttach stores the activity, onCreate reads the sensor
 * index, onCreateView builds mainView, and onResume registers receivers and may start connecting.
 * Most UI work is skipped while parentActivity is null.
 */
public class NexusSensorFragment extends Fragment {
    /**
     * Bundle key written by create and read back in onCreate; it holds the position of this
     * fragment's sensor in the network's sensor list.
     */
    public static final String NEXUS_SENSOR_INDEX_ARGUMENT = "NEXUS_SENSOR_INDEX_ARGUMENT";
    /**
     * Both fades last 250 ms, so the switch to the video layout happens 250 ms after the fade-out
     * starts and the new layout is fully shown 250 ms later.
     */
    private static final int DEFAULT_ACTION_BAR_ITEMS_FADE_IN_DURATION = 250;
    private static final int DEFAULT_ACTION_BAR_ITEMS_FADE_OUT_DURATION = 250;

    /**
     * Non-null only between onAttach and onDetach; layout inflation, string lookup and receiver
     * registration all check it first.
     */
    private Activity parentActivity = null;
    /**
     * Wrapper whose single child is replaced on every layout swap, so the view returned to the
     * host never changes while its content does.
     */
    private LinearLayout mainView = null;
    /**
     * Fade-in started at the end of animationOut, over the freshly swapped video layout.
     */
    private Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Fade-out started after a successful connect; its listener performs the swap to the video
     * layout.
     */
    private Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Views of the connecting layout; initViews sets them while that layout is shown and nulls
     * them under the video layout, so updateConnectingLayout acts only on the connecting screen.
     */
    private LinearLayout progressBarLayout = null;
    private LinearLayout buttonsLayout = null;
    private TextView messageTextView = null;
    /**
     * Views and child fragments of the video layout from here to
     * radiometryConfigurationTabletFragmentLayout; they are non-null only while that layout is
     * shown, which is how onConfigurationChanged and the receivers tell the two layouts apart.
     */
    private FrameLayout bottomFrameLayoutContainer = null;
    private ProgressBar loadingProgressBar = null;
    private QuickToolbarFragment quickToolbarFragment = null;
    private PanelsContainerFragment panelsContainerFragment = null;
    private VideoFragment videoFragment = null;
    private SensorControlSidePanelFragment sensorControlSidePanelFragment = null;
    private CustomSliderBar zoomSliderBar = null;
    private FrameLayout radiometryConfigurationTabletFragmentLayout = null;
    /**
     * Configuration fragments pushed on phone screens; used to ignore duplicate pushes, to hide
     * their container once the last one is pulled, and to remove them all in removeAllFragments.
     */
    private List<FullScreenConfigurationFragment> fullScreenConfigurationFragmentList = new ArrayList<FullScreenConfigurationFragment>();
    /**
     * Stays -1 until onCreate reads the argument; several lookups check it against the list size
     * because the list can shrink after a sensor is removed.
     */
    private int nexusSensorIndex = -1;
    /**
     * Set once the view exists, so setUserVisibleHint, which a pager can call before onCreateView,
     * does not disconnect before there is anything to tear down.
     */
    private boolean isFragmentCreated = false;
    /**
     * Last state handed to changeState; the disconnect receiver passes it to
     * updateConnectingLayout after switching layouts.
     */
    private NexusSensorFragmentState activeNexusSensorFragmentState = NexusSensorFragmentState.Disconnected;

    /**
     * Factory that carries the sensor index in the arguments bundle, so the index is restored with
     * the fragment when the system recreates it.
     */
    public static NexusSensorFragment create(int nexusSensorIndex) {
        // Instantiate a new fragment for specific NexusSensor.
        NexusSensorFragment nexusSensorFragment = new NexusSensorFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(NexusSensorFragment.NEXUS_SENSOR_INDEX_ARGUMENT, nexusSensorIndex);
        nexusSensorFragment.setArguments(args);

        return nexusSensorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through create or had
        // arguments set; the index must come from there.
        nexusSensorIndex = getArguments().getInt(NEXUS_SENSOR_INDEX_ARGUMENT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFragmentCreated = true;
        // Inflated with attachToRoot false because the layout is placed inside mainView, not
        // directly into the host container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sensor_connecting, container, false);
        if (parentActivity != null) {
            mainView = new LinearLayout(parentActivity);
        }
        // With mainView just created and no child fragments yet, this only places the connecting
        // layout and runs initViews on it.
        setFragmentContentView(rootView);
        animationIn.setDuration(DEFAULT_ACTION_BAR_ITEMS_FADE_IN_DURATION);
        animationOut.setDuration(DEFAULT_ACTION_BAR_ITEMS_FADE_OUT_DURATION);
        // Only the end of the fade-out matters: it chains the fade-in and the layout swap.
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            // The fade-in is started on mainView first, then its child is replaced, so the new
            // video layout is what fades in.
            public void onAnimationEnd(Animation animation) {
                if (mainView != null) {
                    mainView.startAnimation(animationIn);
                }
                setFragmentContentView(R.layout.fragment_sensor_multivideo);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each receiver is tied to one local action name; all nine are removed again in onPause
        // under the same parentActivity check, so none fire while the fragment is paused.
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(networkDidChangeActiveNexusSensorIndexBroadcastReceiver, new IntentFilter("NetworkDidChangeActiveNexusSensorIndex"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDidDisconnectNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidDisconnectNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver, new IntentFilter("DeviceWithVideoDidBecomeActiveNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(nexusSensorDidChangeViewCameraNotificationBroadcastReceiver, new IntentFilter("NexusSensorDidChangeViewCameraNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidReceiveTokenNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidLoseTokenNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver, new IntentFilter("DeviceWithVideoDidChangeZoomPercentageNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPushViewControllerNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerNeedsToPullViewControllerNotification"));
        }

        // Resuming retries the connection, but tryConnect only acts when this fragment's sensor is
        // the network's active one and is not yet connected.
        tryConnect();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Must stay in step with the registrations in onResume; a receiver added there but not
        // removed here would stay registered after the fragment stops.
        if (parentActivity != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(networkDidChangeActiveNexusSensorIndexBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDidDisconnectNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(nexusSensorDidChangeViewCameraNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceDidReceiveTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(serverDeviceDidLoseTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver);
        }

        if (videoFragment != null) {

            // The stream is stopped before the child fragments are torn down in
            // removeAllFragments.
            videoFragment.StopVideo();
        }

        removeAllFragments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // bottomFrameLayoutContainer is null on the connecting layout, so orientation changes only
        // affect the video screen.
        if (bottomFrameLayoutContainer != null) {
            // Portrait always restores the bottom panels, the quick toolbar and the action bar,
            // undoing a full-screen toggle made in landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomFrameLayoutContainer.setVisibility(View.VISIBLE);

                if (quickToolbarFragment != null) {
                    if (quickToolbarFragment.getVisibility() != View.VISIBLE) {
                        quickToolbarFragment.setVisibility(View.VISIBLE);
                    }
                }
                changeActionBarVisibility(true);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape only hides the bottom panels; toolbar and action bar keep whatever
                // state the full-screen toggle left.
                bottomFrameLayoutContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for inflation, resources, receiver registration and the action bar; cleared in
        // onDetach.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints that arrive before onCreateView are ignored.
        if (isFragmentCreated) {
            // Only becoming invisible has an effect here; becoming visible again reconnects
            // through tryConnect on resume or on the active-index broadcast.
            if (!isVisibleToUser) {
                if (mainView != null) {
                    // Stops any running fade on mainView before the disconnect swaps it back to
                    // the connecting layout.
                    mainView.clearAnimation();
                }
                // Disconnecting when the page leaves view also stops the video and disconnects the
                // sensor through changeState.
                changeState(NexusSensorFragmentState.Disconnected);
            }
        }
    }

    /**
     * Removes the panels' inner fragments and every pushed configuration fragment, then empties
     * the list; called from onPause and on disconnect.
     */
    private void removeAllFragments() {
        if (panelsContainerFragment != null) {
            panelsContainerFragment.removeInnerFragments();
        }
        if (getChildFragmentManager() != null) {
            boolean somethingChanged = false;
            for (FullScreenConfigurationFragment fullScreenConfigurationFragment : fullScreenConfigurationFragmentList) {
                // commitAllowingStateLoss does not throw once the host's state has been saved,
                // which can already be the case when this runs during pausing.
                getChildFragmentManager().beginTransaction().remove(fullScreenConfigurationFragment).commitAllowingStateLoss();
                somethingChanged = true;
            }
            // Pending removals are executed at once, but only when at least one was queued.
            if (somethingChanged) {
                getChildFragmentManager().executePendingTransactions();
            }
        }
        // The list is emptied even when no child fragment manager was available, so later pushes
        // start from an empty list.
        fullScreenConfigurationFragmentList.clear();
    }

    /**
     * Inflates the layout with no parent and hands it to the View overload; nothing happens
     * without an attached activity.
     */
    private void setFragmentContentView(int fragmentResourceLayoutId) {
        if (parentActivity != null) {
            View view = ((LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(fragmentResourceLayoutId, null);
            if (view != null) {
                setFragmentContentView(view);
            }
        }
    }

    /**
     * Synchronized so two swaps, for example from the fade listener and from a receiver, cannot
     * interleave while fragments are removed and views replaced.
     */
    private synchronized void setFragmentContentView(View view) {
        if (parentActivity != null) {
            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (mainView != null) {
                if (getChildFragmentManager() != null) {
                    if (getChildFragmentManager().getFragments() != null) {
                        // Each of the three child fragments is removed only if the child fragment
                        // manager still lists it; Fragment.equals is identity, so this finds the
                        // same instance.
                        if (quickToolbarFragment != null) {
                            boolean quickToolbarFragmentFound = false;
                            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                                if (fragment != null) {
                                    if (fragment.equals(quickToolbarFragment)) {
                                        quickToolbarFragmentFound = true;
                                    }
                                }
                            }
                            if (quickToolbarFragmentFound) {
                                getChildFragmentManager().beginTransaction().remove(quickToolbarFragment).commit();
                            }
                        }
                        if (panelsContainerFragment != null) {
                            // The panels' inner fragments are removed before the panels container
                            // fragment itself.
                            panelsContainerFragment.removeInnerFragments();
                            boolean panelsContainerFragmentFound = false;
                            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                                if (fragment != null) {
                                    if (fragment.equals(panelsContainerFragment)) {
                                        panelsContainerFragmentFound = true;
                                    }
                                }
                            }
                            if (panelsContainerFragmentFound) {
                                getChildFragmentManager().beginTransaction().remove(panelsContainerFragment).commit();
                            }
                        }
                        if (sensorControlSidePanelFragment != null)
                        {
                            boolean sensorControlSidePanelFragmentFound = false;
                            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                                if (fragment != null) {
                                    if (fragment.equals(sensorControlSidePanelFragment)) {
                                        sensorControlSidePanelFragmentFound = true;
                                    }
                                }
                            }
                            if (sensorControlSidePanelFragmentFound) {
                                getChildFragmentManager().beginTransaction().remove(sensorControlSidePanelFragment).commit();
                            }
                        }
                        // Runs all queued removals now, so the fragments leave before their
                        // container views are dropped and before initViews adds new fragments to
                        // the same container ids.
                        getChildFragmentManager().executePendingTransactions();
                    }
                }
                // The previous layout is discarded entirely; the new one fills mainView on both
                // axes.
                mainView.removeAllViews();
                mainView.addView(view, mainLayoutParams);
                initViews();
            }
        }
    }

    /**
     * Binds whichever layout mainView now holds, decided by which root id is found, and clears the
     * fields that belong to the other layout.
     */
    private void initViews() {
        // Both layouts start with the action bar shown; the full-screen toggle hides it later.
        changeActionBarVisibility(true);
        if (mainView.findViewById(R.id.mainFragmentSensorConnectingLayout) != null) {
            progressBarLayout = (LinearLayout) mainView.findViewById(R.id.progressBarLayout);
            buttonsLayout = (LinearLayout) mainView.findViewById(R.id.buttonsLayout);
            Button retryButton = ((Button) mainView.findViewById(R.id.retryButton));
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Retry runs the same path as a first attempt: spinner on, buttons hidden,
                    // then connect.
                    changeState(NexusSensorFragmentState.Connecting);
                }
            });
            // Asking the parent not to intercept keeps a scrolling parent from taking over a touch
            // that starts on the button; returning false lets the click listener still run.
            retryButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null) {
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    return false;
                }
            });
            Button removeButton = ((Button) mainView.findViewById(R.id.removeButton));
            removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removes this fragment's sensor from the network; nexusSensorIndex must still
                    // point at it, as the get is unchecked.
                    Network.getInstance().removeNexusSensor(Network.getInstance().getNexusSensorList().get(nexusSensorIndex));
                }
            });
            removeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null) {
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    return false;
                }
            });
            messageTextView = (TextView) mainView.findViewById(R.id.messageTextView);
            // Starts with the connecting message; updateConnectingLayout changes it later for
            // errors or lost connections.
            messageTextView.setText((parentActivity != null) ? parentActivity.getResources().getString(R.string.sensor_connecting_connecting_text) : "");

            // Leaving the video layout stops the stream and removes the fragment before the
            // reference is dropped.
            if (videoFragment != null) {
                videoFragment.StopVideo();
                getChildFragmentManager().beginTransaction().remove(videoFragment).commit();
            }
            // Clearing all video-layout references lets onConfigurationChanged and the receivers
            // treat the fragment as being on the connecting screen.
            videoFragment = null;
            loadingProgressBar = null;
            quickToolbarFragment = null;
            panelsContainerFragment = null;
            sensorControlSidePanelFragment = null;
            bottomFrameLayoutContainer = null;
            zoomSliderBar = null;
            radiometryConfigurationTabletFragmentLayout = null;

        } else if (mainView.findViewById(R.id.mainFragmentSensorMultivideoLayout) != null) {
            radiometryConfigurationTabletFragmentLayout = (FrameLayout) mainView.findViewById(R.id.radiometryConfigurationTabletFragmentLayout);
            bottomFrameLayoutContainer = (FrameLayout) mainView.findViewById(R.id.bottomFrameLayoutContainer);
            loadingProgressBar = (ProgressBar) mainView.findViewById(R.id.loadingProgressBar);
            zoomSliderBar = (CustomSliderBar) mainView.findViewById(R.id.zoomSliderBar);
            zoomSliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Zoom is sent to the camera only when the user lets go of the slider, not on
                // every progress step; the request is skipped when the index is out of range or
                // the sensor has no view camera.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (Network.getInstance().getNexusSensorList() != null) {
                        if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                            if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera() != null) {
                                    Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().setZoomPercentage(seekBar.getProgress(), null);
                                }
                            }
                        }
                    }
                }
            });
            // Supplies the camera's current zoom percentage to the slider, narrowed from long to
            // int; it returns 0 whenever the sensor or its view camera is unavailable.
            zoomSliderBar.setCustomSliderBarDataSource(new CustomSliderBar.ICustomSliderBarDataSource() {
                @Override
                public int getRealValue() {
                    int returnValue = 0;
                    if (Network.getInstance().getNexusSensorList() != null) {
                        if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                            if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera() != null) {
                                    returnValue = Long.valueOf(Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().getZoomPercentage()).intValue();
                                }
                            }
                        }
                    }
                    return returnValue;
                }
            });
            // The slider starts hidden; the token-received receiver's zoom capability callback
            // decides whether it appears.
            zoomSliderBar.hideView();
            // The four fragments share the sensor at nexusSensorIndex; the index must be valid
            // here, as these gets are unchecked.
            quickToolbarFragment = new QuickToolbarFragment();
            quickToolbarFragment.setNexusSensor(Network.getInstance().getNexusSensorList().get(nexusSensorIndex));
            panelsContainerFragment = new PanelsContainerFragment();
            panelsContainerFragment.setNexusSensor(Network.getInstance().getNexusSensorList().get(nexusSensorIndex));
            sensorControlSidePanelFragment = new SensorControlSidePanelFragment();
            sensorControlSidePanelFragment.setNexusSensor(Network.getInstance().getNexusSensorList().get(nexusSensorIndex));
            videoFragment = new VideoFragment();
            videoFragment.setNexusSensor(Network.getInstance().getNexusSensorList().get(nexusSensorIndex));
            // The quick toolbar's visibility doubles as the full-screen flag: visible means normal
            // mode. Example: toolbar visible, toggle called, so toolbar GONE, progress bar
            // INVISIBLE, slider faded out if the server holds a token, action bar hidden; the next
            // toggle reverses each step.
            videoFragment.setVideoFragmentDelegate(new VideoFragment.IVideoFragmentDelegate() {
                public void toggleFullScreenMode() {
                    if (quickToolbarFragment.getVisibility() != View.VISIBLE) {
                        quickToolbarFragment.setVisibility(View.VISIBLE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        if (Network.getInstance().getNexusSensorList() != null) {
                            if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice() != null) {
                                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice().hasToken()) {
                                            // The slider is brought back only while the sensor's
                                            // server holds a token, since only then was it shown
                                            // before hiding.
                                            zoomSliderBar.showViewWithFadeEffect();
                                        }
                                    }
                                }
                            }
                        }
                        changeActionBarVisibility(true);
                    } else {
                        quickToolbarFragment.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.INVISIBLE);
                        if (Network.getInstance().getNexusSensorList() != null) {
                            if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice() != null) {
                                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice().hasToken()) {
                                            zoomSliderBar.hideViewWithFadeEffect();
                                        }
                                    }
                                }
                            }
                        }
                        changeActionBarVisibility(false);
                    }
                }
            });
            if (getChildFragmentManager() != null) {
                // One transaction adds all four fragments to their containers; executing it at
                // once attaches them before quickToolbarFragment.setVisibility runs below.
                getChildFragmentManager().beginTransaction().add(R.id.quickToolbarFragmentLayout, quickToolbarFragment)
                        .add(R.id.bottomFrameLayoutContainer, panelsContainerFragment)
                        .add(R.id.sensorControlSidePanelContainer, sensorControlSidePanelFragment)
                        .add(R.id.videoFragmentContainer, videoFragment).commit();
                getChildFragmentManager().executePendingTransactions();
            }
            loadingProgressBar.setVisibility(View.VISIBLE);
            if (parentActivity != null) {
                // Same orientation rule as onConfigurationChanged: bottom panels visible only in
                // portrait.
                if (parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    bottomFrameLayoutContainer.setVisibility(View.VISIBLE);
                } else if (parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bottomFrameLayoutContainer.setVisibility(View.GONE);
                }
            }
            quickToolbarFragment.setVisibility(View.VISIBLE);
            // Clearing the connecting-layout views makes updateConnectingLayout a no-op while the
            // video layout is shown.
            progressBarLayout = null;
            buttonsLayout = null;

            messageTextView = null;
        }
    }

    /**
     * Shows or hides the host activity's action bar; it does nothing without an attached activity
     * or an action bar.
     */
    private void changeActionBarVisibility(boolean showActionBar) {
        if (parentActivity != null) {
            if (parentActivity.getActionBar() != null) {
                // Disable the show/hide animation where the action bar supports it.
                try {
                    // getDeclaredMethod looks only at the action bar's runtime class; if the
                    // method is not declared there or the call fails, the exception is ignored and
                    // show or hide still runs.
                    parentActivity.getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class).invoke(parentActivity.getActionBar(), false);
                } catch (Exception e) {
                }
                // show and hide are called only when the state would actually change.
                if (showActionBar) {
                    if (!parentActivity.getActionBar().isShowing()) {
                        parentActivity.getActionBar().show();
                    }
                } else {
                    if (parentActivity.getActionBar().isShowing()) {
                        parentActivity.getActionBar().hide();
                    }
                }
            }
        }
    }

    /**
     * Sent when the network's active sensor changes; every registered page calls tryConnect, but
     * only the page whose index became active starts connecting.
     */
    private BroadcastReceiver networkDidChangeActiveNexusSensorIndexBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            tryConnect();
        }
    };

    private BroadcastReceiver serverDidDisconnectNotificationBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The payload comes from the application's notification-object map, not from the
            // intent; here it is the server that disconnected.
            ServerDevice serverDevice = (ServerDevice) FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
            if (serverDevice != null) {
                if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                    ServerDevice ownServerDevice = Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice();
                    // Only a disconnect of this sensor's own server switches this page to the
                    // error screen.
                    if (serverDevice.equals(ownServerDevice)) {
                        Network.getInstance().getNexusSensorList().get(nexusSensorIndex).disconnect();
                        // changeState(Error) finds the connecting views null while the video
                        // layout is up, so after the swap to the connecting layout the error state
                        // is applied again with the lost-connection message. Swapping first and
                        // updating second is what makes the message appear.
                        changeState(NexusSensorFragmentState.Error);
                        setFragmentContentView(R.layout.fragment_sensor_connecting);
                        updateConnectingLayout(activeNexusSensorFragmentState, R.string.sensor_connecting_connection_lost_text);
                    }
                    // The video is stopped for any valid index once a disconnect payload is
                    // present.
                    if (videoFragment != null) {
                        videoFragment.StopVideo();
                    }
                }
            }
        }
    };

    /**
     * Makes the announced camera this sensor's view camera, then moves the zoom slider to that
     * camera's zoom percentage.
     */
    private BroadcastReceiver deviceWithVideoDidBecomeActiveNotificationBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Under this key the map holds the sensor whose camera became active; it is compared
            // with this page's sensor.
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideo");
            if (nexusSensor != null) {
                if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size() && nexusSensor.equals(Network.getInstance().getNexusSensorList().get(nexusSensorIndex))) {
                    DeviceWithVideo deviceWithVideo = (DeviceWithVideo) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideoNotificationDataDeviceWithVideo");
                    // deviceWithVideo is read from a second key of the same map and replaces the
                    // sensor's view camera.
                    nexusSensor.setViewCamera(deviceWithVideo);
                    if (zoomSliderBar != null) {
                        zoomSliderBar.setProgressAndThumb(Long.valueOf(deviceWithVideo.getZoomPercentage()).intValue());
                    }
                }
            }
        }
    };

    /**
     * On a view camera change, the active page asks for the camera's crop and starts playing its
     * best stream.
     */
    private BroadcastReceiver nexusSensorDidChangeViewCameraNotificationBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensor");
            if (nexusSensor != null) {
                if (nexusSensor.equals(Network.getInstance().getNexusSensorList().get(nexusSensorIndex))) {
                    // Only the page of the network's active sensor starts video; other pages
                    // ignore the change.
                    if (nexusSensorIndex == Network.getInstance().getActiveNexusSensorIndex()) {
                        // The stream is chosen before the crop request, so PlayVideo below does
                        // not wait for the crop answer.
                        VideoStreamDevice videoStreamDevice = VideoStreamDevice.bestVideoStream(Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().getVideoStreams());
                        // The crop request is asynchronous; its answer may arrive after PlayVideo
                        // has started, and it then adjusts the running video.
                        Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().getCropConfiguration(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                            @Override
                            public void handleResponse(JSONObject responseJsonObject, Error error) {
                                // A null response leaves the current crop unchanged.
                                if (responseJsonObject != null) {
                                    if (videoFragment != null) {
                                        // Only device type 5 (or an unknown view camera) uses the reported crop.
                                        if (nexusSensor.getViewCamera() != null && nexusSensor.getViewCamera().getDeviceType() != Definitions.Device.Type.IR) {
                                            videoFragment.setCrop(new RectF(0, 0, 0, 0));
                                        } else {
                                            // Missing edges default to -1 and every edge is
                                            // clamped at 0. Example: a response with Left 0.1, Top
                                            // -0.2 and no Right or Bottom yields RectF(0.1, 0, 0,
                                            // 0).
                                            float left = (float) responseJsonObject.optDouble("Left", -1);
                                            float top = (float) responseJsonObject.optDouble("Top", -1);
                                            float right = (float) responseJsonObject.optDouble("Right", -1);
                                            float bottom = (float) responseJsonObject.optDouble("Bottom", -1);
                                            videoFragment.setCrop(new RectF(Math.max(left, 0), Math.max(top, 0), Math.max(right, 0), Math.max(bottom, 0)));
                                        }
                                    }
                                }
                            }
                        });
                        // Playback starts only when a stream was found, with a copy of the
                        // sensor's associated info.
                        if (videoStreamDevice != null) {
                            if (Network.getInstance().getNexusSensorList() != null) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                                    if (videoFragment != null) {
                                        videoFragment.PlayVideo(videoStreamDevice, Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCopyOfAssociatedNexusSensorInfo());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * When this sensor's server gets a token, the active camera is set to the view camera and the
     * PT, video switch and zoom capabilities are refreshed. The zoom callback shows the slider when msg.arg1 is
     * nonzero and hides it otherwise.
     */
    private BroadcastReceiver serverDeviceDidReceiveTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The server that received the token, read from the notification-object map.
            ServerDevice serverDevice = (ServerDevice) FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
            if (Network.getInstance().getNexusSensorList() != null) {
                if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size() && Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                    // getServerDevice must be non-null for this sensor, as equals is called on it
                    // directly.
                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice().equals(serverDevice)) {
                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera() != null) {
                            // The server's active camera is set to the view camera before the
                            // capabilities are refreshed, so they describe that camera.
                            Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice().SERVERActiveCameraSet(Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().getDeviceType(), Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().getDeviceId(), null);
                        }
                        Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateNexusSensorPTCapability(null);
                        Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateNexusSensorVideoSwitchCapability(null);
                        Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateActiveCameraZoomCapability(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg != null) {
                                    if (zoomSliderBar != null) {
                                        if (Utils.intToBoolean(msg.arg1)) {
                                            zoomSliderBar.showView();
                                        } else {
                                            zoomSliderBar.hideView();
                                        }
                                    }
                                }
                                // Returning true marks the message as handled.
                                return true;
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Losing the token hides the zoom slider, since zoom can no longer be set, and refreshes the
     * video switch capability, which a single view camera has only with the token.
     */
    private BroadcastReceiver serverDeviceDidLoseTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same matching as the token-received receiver: only this sensor's own server counts.
            ServerDevice serverDevice = (ServerDevice) FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
            if (Network.getInstance().getNexusSensorList() != null) {
                if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                        // getServerDevice must be non-null here, as equals is called on it
                        // directly.
                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getServerDevice().equals(serverDevice)) {
                            Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateNexusSensorVideoSwitchCapability(null);
                            if (zoomSliderBar != null) {
                                zoomSliderBar.hideView();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Moves the slider when this sensor's view camera reports a new zoom percentage.
     */
    private BroadcastReceiver deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Three payloads are read from the notification-object map: the sensor, the notifying
            // camera and the new zoom percentage.
            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideo");
            DeviceWithVideo deviceWithVideo = (DeviceWithVideo) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideoNotificationDataNotifyingDevice");
            if (nexusSensor != null) {
                if (deviceWithVideo != null) {
                    if (Network.getInstance().getNexusSensorList() != null) {
                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                            if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).equals(nexusSensor)) {
                                if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera() != null) {
                                    // Zoom changes of a camera that is not the current view camera
                                    // are ignored.
                                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getViewCamera().equals(deviceWithVideo)) {
                                        if (zoomSliderBar != null) {
                                            // The stored percentage must be a Long; it is unboxed
                                            // and narrowed to int for the slider.
                                            zoomSliderBar.setProgressAndThumb(((Long) FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideoNotificationDataZoomPercentage")).intValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * On phone screens, shows a configuration fragment pushed by this sensor's radiometry panel in
     * the overlay container.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPushViewControllerNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataNexusSensor");
            if (nexusSensor != null) {
                if (Network.getInstance().getNexusSensorList() != null) {
                    if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex) != null) {
                        if (Network.getInstance().getNexusSensorList().get(nexusSensorIndex).equals(nexusSensor)) {
                            // The screen_type string resource decides phone behaviour; on any
                            // other value push and pull do nothing here.
                            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
                            if (isPhoneDevice) {
                                // The overlay container is made visible before the fragment is
                                // added to it.
                                radiometryConfigurationTabletFragmentLayout.setVisibility(View.VISIBLE);
                                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                                // A fragment already in the list is not added twice, so repeated
                                // pushes of the same instance have no effect.
                                if (!fullScreenConfigurationFragmentList.contains(newFragment)) {
                                    fullScreenConfigurationFragmentList.add(newFragment);
                                    // The add is recorded on the child back stack and executed at
                                    // once.
                                    getChildFragmentManager().beginTransaction().add(R.id.radiometryConfigurationTabletFragmentLayout, newFragment).addToBackStack(null).commit();
                                    getChildFragmentManager().executePendingTransactions();

                                    // The bottom panels, quick toolbar and action bar are shown
                                    // even in landscape or full-screen mode while a configuration
                                    // screen is open.
                                    bottomFrameLayoutContainer.setVisibility(View.VISIBLE);

                                    if (quickToolbarFragment != null) {
                                        if (quickToolbarFragment.getVisibility() != View.VISIBLE) {
                                            quickToolbarFragment.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    changeActionBarVisibility(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes a pushed configuration fragment on phone screens; unlike the push, it does not check
     * which sensor sent the notification.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerNeedsToPullViewControllerNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isPhoneDevice = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
            if (isPhoneDevice) {
                FullScreenConfigurationFragment newFragment = (FullScreenConfigurationFragment) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataViewController");
                // A fragment not in the list is ignored, so pulling one twice removes it only
                // once.
                if (!fullScreenConfigurationFragmentList.remove(newFragment)) {
                    return;
                }
                // The overlay container is hidden only when the last pushed fragment has been
                // pulled.
                if (fullScreenConfigurationFragmentList.size() == 0) {
                    if (radiometryConfigurationTabletFragmentLayout != null) {
                        radiometryConfigurationTabletFragmentLayout.setVisibility(View.GONE);
                    }
                }
                getChildFragmentManager().beginTransaction().remove(newFragment).commit();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    };

    /**
     * Starts connecting only when the index is in range, this sensor is the network's active one
     * and it is not connected yet.
     */
    private void tryConnect() {
        if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
            if (Network.getInstance().getActiveNexusSensorIndex() == nexusSensorIndex) {
                if (!Network.getInstance().getNexusSensorList().get(nexusSensorIndex).isConnected()) {
                    changeState(NexusSensorFragmentState.Connecting);
                }
            }
        }
    }

    /**
     * Applies the work of the new state, then records it in activeNexusSensorFragmentState.
     */
    private void changeState(NexusSensorFragmentState nextNexusSensorFragmentState) {
        switch (nextNexusSensorFragmentState) {
            case Connecting:
                // The spinner appears before connect is called, so the user sees progress while
                // waiting for the callback.
                updateConnectingLayout(nextNexusSensorFragmentState, R.string.sensor_connecting_connecting_text);
                Network.getInstance().getNexusSensorList().get(nexusSensorIndex).connect(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The connect callback treats any non-null Message as failure and null as
                        // success.
                        if (msg != null) {
                            changeState(NexusSensorFragmentState.Error);
                        } else {
                            if (mainView != null) {
                                // Starting the fade-out triggers the swap to the video layout when
                                // it ends.
                                mainView.startAnimation(animationOut);
                            }
                            // Zoom, pan-tilt and video switch capabilities are refreshed with no
                            // callbacks, right after connecting.
                            Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateActiveCameraZoomCapability(null);
                            Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateNexusSensorPTCapability(null);
                            Network.getInstance().getNexusSensorList().get(nexusSensorIndex).getCapabilities().updateNexusSensorVideoSwitchCapability(null);
                            changeState(NexusSensorFragmentState.Connected);
                        }
                        return true;
                    }
                });
                break;
            case Error:
                updateConnectingLayout(nextNexusSensorFragmentState, R.string.sensor_connecting_could_not_connect_text);
                break;
            case Connected:

                // Announces the connection to other listeners; the sensor is put into the
                // notification-object map before sending, because receivers read it from there.
                Intent intent = new Intent("SensorViewControllerDidChangeStateToConnected");
                // The announced sensor is looked up by the network's active index, not by
                // nexusSensorIndex.
                FLIRMobileApplication.getInstance().getNotificationObjects().put("SensorViewControllerNotificationDataNexusSensor", Network.getInstance().getNexusSensorList().get(Network.getInstance().getActiveNexusSensorIndex()));
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                break;
            case Disconnected:

                // Disconnecting stops the stream, disconnects the sensor, shows the connecting
                // layout and removes every child fragment; when the index is out of range only the
                // stream is stopped.
                if (videoFragment != null) {
                    videoFragment.StopVideo();
                }
                if (nexusSensorIndex >= 0 && nexusSensorIndex < Network.getInstance().getNexusSensorList().size()) {
                    Network.getInstance().getNexusSensorList().get(nexusSensorIndex).disconnect();
                    setFragmentContentView(R.layout.fragment_sensor_connecting);
                    removeAllFragments();
                }
                break;
            default:
                break;
        }
        // Recorded after the case's work, so the next receiver that reads it sees the state just
        // applied.
        activeNexusSensorFragmentState = nextNexusSensorFragmentState;
    }

    /**
     * Sets spinner, buttons and message for the connecting screen; it does nothing when any
     * connecting view is null, which is the case while the video layout is shown. Connecting shows
     * the spinner and hides the buttons, Error does the opposite, other states change nothing.
     */
    private void updateConnectingLayout(NexusSensorFragmentState nexusSensorFragmentState, int messageResourceId) {
        switch (nexusSensorFragmentState) {
            case Connecting:
                if (progressBarLayout != null && buttonsLayout != null && messageTextView != null) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.INVISIBLE);
                    messageTextView.setText((parentActivity != null) ? parentActivity.getResources().getString(messageResourceId) : "");
                }
                break;
            case Error:
                if (progressBarLayout != null && buttonsLayout != null && messageTextView != null) {
                    progressBarLayout.setVisibility(View.INVISIBLE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                    messageTextView.setText((parentActivity != null) ? parentActivity.getResources().getString(messageResourceId) : "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * States passed to changeState: Disconnected tears down, Connecting waits for connect,
     * Connected is announced by broadcast, Error shows retry and remove.
     */
    private enum NexusSensorFragmentState {
        Disconnected,
        Connecting,
        Connected,
        Error
    }
}
