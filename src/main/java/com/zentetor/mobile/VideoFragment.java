/*
 * Shows the live video stream for one sensor and routes touches, gestures and app-wide
 * notifications to the controllers for pan/tilt motion, zoom, radiometry overlays and a child info
 * panel. PlayVideo records the stream device and sensor info and starts playback on the surface
 * layout. The layout's delegate then reports frame rate and byte rate back, which refresh the info
 * panel and restart playback when frames stall. Broadcast receivers are registered in onResume and
 * unregistered in onPause, only while a parent activity is attached. They read their payload from
 * the application singleton's shared notification-object map, not from the Intent, and most act
 * only when the payload's sensor or server device matches this fragment's.
 */
package com.zentetor.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetor.mobile.movement.MotionViewController;
import com.zentetor.mobile.movement.ZoomViewController;
import com.zentetor.mobile.radiometry.RadiometryDeviceViewController;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.sdk.NexusSensorCapabilities;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.VideoStreamDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.video.VideoPlayerLib;

/**
 * One instance serves one sensor, so each receiver below filters notifications against nexusSensor
 * before acting.
 */
public class VideoFragment extends Fragment {

    /**
     * Last frame rate reported for the current stream URL. PlayVideo passes it to the info panel,
     * so a restart after a stall seeds the panel with that stalled value, e.g. 0.
     */
    private int     fps=0;
    private String  url = "";

    /**
     * Created in onCreateView, attached as a child in onResume, and removed again in
     * onSaveInstanceState.
     */
    private VideoInfoFragment videoInfoFragment = null;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, onResume registers nothing and
     * onPause neither unregisters nor stops the player.
     */
    private Activity                      parentActivity                    = null;
    private NexusSensor                   nexusSensor                       = null;
    private IVideoFragmentDelegate        videoFragmentDelegate             = null;
    private VideoSurfaceViewLayout        videoSurfaceViewLayout            = null;
    private RelativeLayout                videoFragmentLayoutContainer      = null;
    /**
     * Built lazily by the MovingPT capability notification and dropped in onPause, so a later
     * capability update builds a fresh one.
     */
    private MotionViewController          motionViewController              = null;
    /**
     * Rebuilt whenever the sensor and the surface layout both exist, from setNexusSensor or from
     * onCreateView, whichever runs second.
     */
    private ZoomViewController            zoomViewController                = null;
    private GestureDetector               doubleTapGestureDetector          = null;
    /**
     * Built on the first panel-active notification for an IR camera and kept for the rest of the
     * fragment's life.
     */
    private RadiometryDeviceViewController radiometryDeviceViewController   = null;
    /**
     * Both stay null until the first PlayVideo. setVideoInformation treats null as nothing playing
     * and shows zeros.
     */
    private VideoStreamDevice             videoStreamDevice                 = null;
    private NexusSensorInfo               nexusSensorInfo                   = null;
    private int nexusSensorIndex = 0;
    private boolean isPlayVideoCalled = false;


    /**
     * Can run before or after onCreateView. If the layout already exists, the sensor is pushed to
     * it here and the zoom controller is replaced. Otherwise onCreateView does the same once the
     * layout is found.
     */
    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
        if (this.videoSurfaceViewLayout != null) {
            this.videoSurfaceViewLayout.setNexusSensor(this.nexusSensor);
            this.zoomViewController = new ZoomViewController(this.nexusSensor);
        }
    }

    /**
     * The delegate is asked to toggle full-screen mode on each confirmed single tap that is not
     * made during pan/tilt movement.
     */
    public void setVideoFragmentDelegate(IVideoFragmentDelegate videoFragmentDelegate) {
        this.videoFragmentDelegate = videoFragmentDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        if (view != null) {
            this.videoFragmentLayoutContainer = (RelativeLayout) view.findViewById(R.id.videoFragmentLayoutContainer);
            
            this.videoSurfaceViewLayout = (VideoSurfaceViewLayout) view.findViewById(R.id.videoSurfaceViewLayout);
            if (this.nexusSensor != null) {
                this.videoSurfaceViewLayout.setNexusSensor(this.nexusSensor);
                this.zoomViewController = new ZoomViewController(this.nexusSensor);
            }

            // Touches on the layout go only to the gesture detector and are always consumed, so
            // later events of the same gesture keep coming here. The detector is assigned at the
            // end of this method, before the view is returned and can receive touches.
            this.videoSurfaceViewLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    VideoFragment.this.doubleTapGestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            this.videoSurfaceViewLayout.setVideoSurfaceViewLayoutDelegate(new VideoSurfaceViewLayout.IVideoSurfaceViewLayoutDelegate() {
                @Override
                public void didChangedSize(int left, int top, int right, int bottom) {

                    // Size changes that arrive before a radiometry controller exists are dropped.
                    // The panel-active receiver pushes the surface's current bounds when it
                    // creates the controller.
                    if (VideoFragment.this.radiometryDeviceViewController != null) {
                        VideoFragment.this.radiometryDeviceViewController.updateViewSize(left, top, right, bottom);
                    }
                }

                // Stats apply only to the stream last started by PlayVideo, matched by destination
                // URL. With a match and fps 25, the rate is stored, both values are shown and
                // frames are marked ready. With fps 0 after frames were ready, playback is
                // restarted with the same device and info. With fps 0 before any frames were
                // ready, only the zeros are shown. A URL mismatch shows zero fps and zero byte
                // rate.
                @Override
                public void setVideoInformation(int fps, int byteRate, String url) {
                    boolean updatedInformation = true;

                    // Any missing piece, typically because PlayVideo has not run yet, counts as no
                    // information rather than an error.
                    if (VideoFragment.this.nexusSensorInfo == null || VideoFragment.this.videoStreamDevice == null  || VideoFragment.this.videoSurfaceViewLayout == null || VideoFragment.this.videoInfoFragment == null) {
                        updatedInformation = false;
                    }
                    else {
                        if (VideoFragment.this.videoStreamDevice.getDestinationNetwork().equals(url)) {
                            VideoFragment.this.fps = fps;
                            VideoFragment.this.videoInfoFragment.setInfoFps(VideoFragment.this.nexusSensorInfo, fps);
                            VideoFragment.this.videoInfoFragment.setInfoByteRate(VideoFragment.this.nexusSensorInfo, byteRate);
                            if (fps <= 0) {
                                // Frames stopped arriving after they had been ready: restart playback
                                if (VideoFragment.this.videoSurfaceViewLayout.getAreFramesReady()) {
                                    VideoFragment.this.PlayVideo(VideoFragment.this.videoStreamDevice, VideoFragment.this.nexusSensorInfo);
                                }
                            }
                            else {
                                // Setting this flag is what arms the restart branch above for a
                                // later zero-rate report.
                                VideoFragment.this.videoSurfaceViewLayout.setAreFramesReady(true);
                            }
                        }
                        else {
                            updatedInformation = false;
                        }
                    }

                    // One reset path covers both the missing-state case and a stale URL, so the
                    // panel never keeps showing another stream's numbers.
                    if (!updatedInformation) {
                        VideoFragment.this.videoInfoFragment.setInfoFps(VideoFragment.this.nexusSensorInfo, 0);
                        VideoFragment.this.videoInfoFragment.setInfoByteRate(VideoFragment.this.nexusSensorInfo, 0);
                    }
                }
            });

            // Touches on the surface view itself feed the gesture detector, then the motion
            // controller, then the zoom controller. All three may react to the same event.
            // Returning true keeps the rest of the gesture coming.
            this.videoSurfaceViewLayout.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v,
                                       MotionEvent event) {
                    doubleTapGestureDetector.onTouchEvent(event);
                    if (motionViewController != null) {
                        motionViewController.handleOnTouch(event);
                    }
                    if (zoomViewController != null) {
                        zoomViewController.handleOnTouch(event);
                    }
                    return true;

                }

            });

            // Built with the application context, so the detector does not hold a reference to the
            // activity.
            this.doubleTapGestureDetector = new GestureDetector(FLIRMobileApplication.getInstance().getApplicationContext(), new DoubleTapGestureListener());

            // A new info fragment is made with each view. It is only attached in onResume, once a
            // sensor is known.
            this.videoInfoFragment = new VideoInfoFragment();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.parentActivity != null) {
            // Filters match plain action strings, so senders must broadcast these exact names on
            // the local broadcast manager of the same context.
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.quickToolbarDidReceiveGyroButtonClickNotificationBroadcastReceiver, new IntentFilter("QuickToolbarDidReceiveGyroButtonClickNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.quickToolbarDidReceiveSnapshotButtonClickNotificationBroadcastReceiver, new IntentFilter("QuickToolbarDidReceiveSnapshotButtonClickNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.quickToolbarDidReceiveRecordVideoButtonClickNotificationBroadcastReceiver, new IntentFilter("QuickToolbarDidReceiveRecordVideoButtonClickNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver, new IntentFilter("NexusSensorCapabilitiesDidUpdateCapabilityNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.serverDeviceWillReleaseTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceWillReleaseTokenNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.serverDeviceDidReceiveTokenNotificationBroadcastReceiver, new IntentFilter("ServerDeviceDidReceiveTokenNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.radiometrySensorPanelViewControllerDidBecomeActiveNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerDidBecomeActiveNotification"));
            LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(this.radiometrySensorPanelViewControllerDidBecomeInactiveNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerDidBecomeInactiveNotification"));

            // The radiometry controller's own receivers were dropped in onPause, so they are
            // re-registered on every resume.
            if (this.radiometryDeviceViewController != null) {
                this.radiometryDeviceViewController.registerLocalBroadcastNotifications(this.parentActivity);
            }

            // Add the video info fragment
            if (this.getChildFragmentManager() != null && this.videoInfoFragment != null&& this.nexusSensor != null && !this.videoInfoFragment.isAdded()) {

                // Executing pending transactions at once attaches the child synchronously, so
                // isAdded is true and its views exist before any video info is pushed to it.
                this.getChildFragmentManager().beginTransaction().add(R.id.videoInfoContainer, this.videoInfoFragment).commit();

                // Execute pending transactions
                this.getChildFragmentManager().executePendingTransactions();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        // The child info fragment is removed after state is saved, so it is not part of the
        // restored state; the next onResume finds it not added and adds it again. Any exception
        // from the removal is swallowed so that saving still completes.
        super.onSaveInstanceState(saveInstanceState);
        // Remove the video info fragment once the state is saved
        try {
        if (this.getChildFragmentManager() != null && this.videoInfoFragment != null) {
            this.getChildFragmentManager().beginTransaction().remove(this.videoInfoFragment).commit();
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the registration in onResume: each receiver registered there is unregistered
        // here against the same activity's local broadcast manager.
        if (this.parentActivity != null) {
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.quickToolbarDidReceiveGyroButtonClickNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.quickToolbarDidReceiveSnapshotButtonClickNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.quickToolbarDidReceiveRecordVideoButtonClickNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.serverDeviceWillReleaseTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.serverDeviceDidReceiveTokenNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.radiometrySensorPanelViewControllerDidBecomeActiveNotificationBroadcastReceiver);
            LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.radiometrySensorPanelViewControllerDidBecomeInactiveNotificationBroadcastReceiver);

            if (this.radiometryDeviceViewController != null ) {
                this.radiometryDeviceViewController.unregisterLocalBroadcastNotifications(this.parentActivity);
            }

            if (this.motionViewController != null) {
                // Stopped with no release callback, unlike the token-release path. The controller
                // is then discarded so that the next MovingPT notification builds a new one.
                this.motionViewController.stop(null);
                this.motionViewController = null;
            }

            // Playback is halted through the library's static stop call, not through this
            // fragment's surface layout.
            VideoPlayerLib.stop();
        }
    }

    /**
     * The radiometry samples' receivers stay registered while this fragment lives, so they go with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.radiometryDeviceViewController != null) {
            // Samples are reached only through the radiometry controller's sample group, so
            // nothing is done if no IR panel ever became active.
            for (SampleViewController sample : this.radiometryDeviceViewController.getSampleGroup().getSamples()) {
                sample.unregisterLocalBroadcastNotifications();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This reference gates every broadcast registration and unregistration in this fragment.
        this.parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.parentActivity = null;
    }

    /**
     * Does nothing before onCreateView, because the layout is still null. Otherwise it stores the
     * device and info so that setVideoInformation can match URLs and restart playback, and it is
     * also the restart path itself. The panel is seeded with width, height, the last known fps and
     * a byte rate of 0 until the layout reports real stats.
     */
    public void PlayVideo(VideoStreamDevice videoStreamDevice, NexusSensorInfo nexusSensorInfo) {

        if (VideoFragment.this.videoSurfaceViewLayout != null) {
            this.videoStreamDevice = videoStreamDevice;
            this.nexusSensorInfo = nexusSensorInfo;
            VideoFragment.this.videoSurfaceViewLayout.Play(videoStreamDevice, nexusSensorInfo);
            VideoFragment.this.videoInfoFragment.setVideoInfo(nexusSensorInfo, videoStreamDevice.getDestinationNetwork(), videoStreamDevice.getWidth(), videoStreamDevice.getHeight(), fps, 0);
        }

    }

    /**
     * Leaves the stored stream device in place, so later stats for the same URL still match and
     * are shown.
     */
    public void StopVideo(){
        if (this.videoSurfaceViewLayout != null) {
        this.videoSurfaceViewLayout.Stop();
        }
     }

    /**
     * Crop requests made before the view exists are dropped, not queued.
     */
    public void setCrop(RectF r){
        if (this.videoSurfaceViewLayout != null) {
            this.videoSurfaceViewLayout.setCrop(r);
        }
    }

    public void setNexusSensorIndex(int index) {
        this.nexusSensorIndex = index;
    }

    /**
     * Both tap handlers do nothing while pan/tilt is moving, so taps used to steer the camera do
     * not also change the view.
     */
    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // onSingleTapConfirmed fires only once the detector has ruled out a double tap, so a
            // double tap never toggles full screen.
            if (VideoFragment.this.motionViewController != null && VideoFragment.this.motionViewController.isPTMoving()) {
                return super.onSingleTapConfirmed(e);
            }

            if (VideoFragment.this.videoFragmentDelegate != null) {
                VideoFragment.this.videoFragmentDelegate.toggleFullScreenMode();
            }

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if (VideoFragment.this.motionViewController != null && VideoFragment.this.motionViewController.isPTMoving()) {
            }
            else if (VideoFragment.this.videoSurfaceViewLayout != null) {
                // A double tap resizes the video, not the full-screen state.
                VideoFragment.this.videoSurfaceViewLayout.resizeVideo();
            }

                // Returning true reports the double tap as handled.
                return true;
        }
    }

    /**
     * Implemented by the host so that this fragment can request full-screen changes without
     * knowing its container.
     */
    public interface IVideoFragmentDelegate
    {
        void toggleFullScreenMode();
    }

    private BroadcastReceiver getFPSNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    };

    /**
     * State and sensor come from the shared notification map. Only the fragment whose sensor
     * equals the notified one updates its gyro status, and only if a motion controller has been
     * built.
     */
    private BroadcastReceiver quickToolbarDidReceiveGyroButtonClickNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean newGyroButtonState = (Boolean) FLIRMobileApplication.getInstance().getNotificationObjects().get("QuickToolbarNotificationDataGyroButtonState");
            NexusSensor notifiedNexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("QuickToolbarNotificationDataNexusSensor");
            if (VideoFragment.this.nexusSensor != null && VideoFragment.this.nexusSensor.equals(notifiedNexusSensor) && VideoFragment.this.motionViewController != null) {

                VideoFragment.this.motionViewController.updateGyroStatus(newGyroButtonState);
            }
        }

    };

    /**
     * Each fragment receives every snapshot broadcast, but only the one showing the notified
     * sensor saves its current image to the gallery.
     */
    private BroadcastReceiver quickToolbarDidReceiveSnapshotButtonClickNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (VideoFragment.this.videoSurfaceViewLayout != null) {
                NexusSensor nexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("QuickToolbarNotificationDataNexusSensor");

                if (VideoFragment.this.nexusSensor != null && VideoFragment.this.nexusSensor.equals(nexusSensor)) {
                    VideoFragment.this.videoSurfaceViewLayout.saveImageToGallery();
                }
            }
        }

    };

    private BroadcastReceiver quickToolbarDidReceiveRecordVideoButtonClickNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * The sensor is identified by comparing its capabilities object with the notified one. The
     * capability id and value then come from two further map keys.
     */
    private BroadcastReceiver nexusSensorCapabilitiesDidUpdateCapabilityNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensorCapabilities nexusSensorCapabilities = (NexusSensorCapabilities) FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilities");

            if (VideoFragment.this.nexusSensor != null && VideoFragment.this.nexusSensor.getCapabilities().equals(nexusSensorCapabilities)) {
                Definitions.VideoDeviceCapability videoDeviceCapability = (Definitions.VideoDeviceCapability)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityId");
                boolean capabilityValue = (Boolean)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityValue");

                switch (videoDeviceCapability) {
                    // The motion controller is built on the first MovingPT notification. It starts
                    // moving and gestures at once only if the server device already holds a token;
                    // otherwise it stays unstarted until a token arrives. The capability value is
                    // applied on every notification, including the first.
                    case MovingPT:
                        if (VideoFragment.this.motionViewController == null) {
                            VideoFragment.this.motionViewController = new MotionViewController(VideoFragment.this.videoSurfaceViewLayout.getSurfaceView(), VideoFragment.this.nexusSensor);
                            if (VideoFragment.this.nexusSensor.getServerDevice() != null && VideoFragment.this.nexusSensor.getServerDevice().hasToken()) {
                                VideoFragment.this.motionViewController.start();
                                VideoFragment.this.motionViewController.startGesture();
                            }
                        }
                        VideoFragment.this.motionViewController.updateFromCapability(videoDeviceCapability, capabilityValue);
                        break;
                    // Acts only with a zoom controller and a held token: true starts zoom if it is
                    // inactive, false stops it if it is active. Repeated identical notifications
                    // therefore change nothing.
                    case Zoom:
                        if (VideoFragment.this.zoomViewController != null && VideoFragment.this.nexusSensor.getServerDevice().hasToken())
                            if (capabilityValue == true) {
                                if (!VideoFragment.this.zoomViewController.isActive()) {
                                    VideoFragment.this.zoomViewController.start();
                                }
                            }else{
                                if (VideoFragment.this.zoomViewController.isActive()) {
                                    VideoFragment.this.zoomViewController.stop();
                                }
                            }
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * For the matching server device, the pending token release is marked as cancelled and the
     * motion controller is stopped with the release callback taken from the map, so the stop path
     * receives that callback.
     */
    private BroadcastReceiver serverDeviceWillReleaseTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerDevice serverDevice = (ServerDevice)FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
            Handler.Callback releaseTokenDelegate = (Handler.Callback)FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDeviceNotificationDataReleaseTokenDelegate");
            if (VideoFragment.this.nexusSensor != null && VideoFragment.this.nexusSensor.getServerDevice() != null && serverDevice != null && VideoFragment.this.nexusSensor.getServerDevice().equals(serverDevice) && VideoFragment.this.motionViewController != null) {
                VideoFragment.this.nexusSensor.getServerDevice().setCancelTokenRelease(true);
                VideoFragment.this.motionViewController.stop( releaseTokenDelegate);
            }
            // Zoom is stopped whenever it is active, whichever server device is releasing its
            // token.
            if (VideoFragment.this.zoomViewController != null && VideoFragment.this.zoomViewController.isActive()) {
                    VideoFragment.this.zoomViewController.stop();
            }
        }
    };

    /**
     * Only a motion controller on the matching server device is told about the new token.
     */
    private BroadcastReceiver serverDeviceDidReceiveTokenNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerDevice serverDevice = (ServerDevice)FLIRMobileApplication.getInstance().getNotificationObjects().get("ServerDevice");
            
            if (VideoFragment.this.nexusSensor != null && VideoFragment.this.nexusSensor.getServerDevice() != null && serverDevice != null && VideoFragment.this.nexusSensor.getServerDevice().equals(serverDevice)) {
                if (VideoFragment.this.motionViewController != null) {
                    VideoFragment.this.motionViewController.updateFromTokenReceived();
                }
            }
            // The capability id and value are read from the same map keys the capabilities
            // receiver uses. Zoom is started if that value is true, without the server-device
            // match used above.
            Definitions.VideoDeviceCapability videoDeviceCapability = (Definitions.VideoDeviceCapability)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityId");
            boolean capabilityValue = (Boolean)FLIRMobileApplication.getInstance().getNotificationObjects().get("NexusSensorCapabilitiesNotificationDataCapabilityValue");

            switch (videoDeviceCapability) {
                case Zoom:
                    if (VideoFragment.this.zoomViewController != null && capabilityValue==true) {
                        if (!VideoFragment.this.zoomViewController.isActive()) {
                            VideoFragment.this.zoomViewController.start();
                        }
                    }break;
                default:
                    break;
            }
        }
    };

    /**
     * The overlay is built only for an IR camera on the notified sensor. On the first activation
     * it is created, sized to wrap its content, added over the video and registered for broadcasts
     * when an activity is attached. Every activation restarts it and sizes it to the surface
     * view's current bounds, because the layout's size callback may have fired before the overlay
     * existed.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerDidBecomeActiveNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NexusSensor notifiedNexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataNexusSensor");
            if (notifiedNexusSensor != null && notifiedNexusSensor.equals(VideoFragment.this.nexusSensor) && VideoFragment.this.nexusSensor.getViewCamera() != null) {
                if (VideoFragment.this.nexusSensor.getViewCamera().getDeviceType() == Definitions.Device.Type.IR)
                {
                    if ( VideoFragment.this.radiometryDeviceViewController == null ) {
                        VideoFragment.this.radiometryDeviceViewController = new RadiometryDeviceViewController(VideoFragment.this.videoSurfaceViewLayout.getContext(), VideoFragment.this.nexusSensor, VideoFragment.this.parentActivity);
                        VideoFragment.this.radiometryDeviceViewController.getViewGroup().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        VideoFragment.this.videoFragmentLayoutContainer.addView(VideoFragment.this.radiometryDeviceViewController.getViewGroup());
                        if (VideoFragment.this.parentActivity != null) {
                            VideoFragment.this.radiometryDeviceViewController.registerLocalBroadcastNotifications(VideoFragment.this.parentActivity);
                        }
                    }
                    VideoFragment.this.radiometryDeviceViewController.start();
                    if ( VideoFragment.this.radiometryDeviceViewController != null ) {
                        VideoFragment.this.radiometryDeviceViewController.updateViewSize(VideoFragment.this.videoSurfaceViewLayout.getSurfaceView().getLeft(),
                                                                                    VideoFragment.this.videoSurfaceViewLayout.getSurfaceView().getTop(),
                                                                                    VideoFragment.this.videoSurfaceViewLayout.getSurfaceView().getRight(),
                                                                                    VideoFragment.this.videoSurfaceViewLayout.getSurfaceView().getBottom() );
                    }
                }
            }
        }
    };

    /**
     * Stopping keeps the controller and its view in the layout, so the next activation reuses them
     * instead of adding a second overlay.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerDidBecomeInactiveNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NexusSensor notifiedNexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataNexusSensor");
            if (notifiedNexusSensor != null && notifiedNexusSensor.equals(VideoFragment.this.nexusSensor) && VideoFragment.this.radiometryDeviceViewController != null) {
                VideoFragment.this.radiometryDeviceViewController.stop();
            }
        }
    };

}
