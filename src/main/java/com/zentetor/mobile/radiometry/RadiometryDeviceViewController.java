package com.zentetor.mobile.radiometry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.radiometry.samples.SampleView;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.DeviceWithVideo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.IThermographyItemsDataSource;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGBoxItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;
import com.zentetor.utils.Utils;
import com.zentetor.utils.gesturedetectors.MoveGestureDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import com.zentetor.utils.Definitions;

/**
 * Radiometry Device view controller.
 *
 * This view controller will have a sample group view to all the sample views. This view is used as the transparent view on top of the video to draw the sample views at the exact location.
 * In order to draw the sample views in the correct position a few steps need to be taken.
 *
 * - First mirror the sample view size to the same video image size. This will keep the transparent view to be of the same size as the video view.
 * - When a sample view is created the connected thermography item is loaded and the percentage value is used to position the sample view inside the sample group (which is the size of the video width and height).
 */
public class RadiometryDeviceViewController implements IThermographyItemsDataSource, SampleGroupViewController.ISampleGroupViewControllerDelegate
{
    /** The default magnification. */
    private static final double DEFAULT_MAGNIFICATION = 1.0;
    /** The default number of zoom retries. */
    private static final int DEFAULT_NUMBER_OF_ZOOM_RETRIES = 3;

    /** A common view for this view controller. */
    private ViewGroup viewGroup = null;

    /** Tells if this view controller is registered to the notifications. */
    private boolean registeredToLocalBroadcastNotification = false;

    /** The associated nexus sensor object. */
    private NexusSensor nexusSensor = null;

    /** The group of radiometry samples. */
    private SampleGroupViewController sampleGroup = null;
    /** Tells if this view controller is active. */
    private boolean active = false;
    /** The current magnification. */
    private double magnification = DEFAULT_MAGNIFICATION;

    /** Helper storage for the newly created spots/boxes. */
    private ArrayList<SampleView> samplesBeingCreated = new ArrayList<SampleView>();

    /** The ir device if this view controller is active. */
    private IRDevice irDevice = null;

    /** The associated item selection. */
    private THGItem currentItemSelection = null;
    /** A parent activity. */
    private Activity parentActivity = null;

    /** The coordinates of the video surface view. */
    private int videoSurfaceViewLeft = 0;
    /** The coordinates of the video surface view. */
    private int videoSurfaceViewTop = 0;
    /** The coordinates of the video surface view. */
    private int videoSurfaceViewRight = 0;
    /** The coordinates of the video surface view. */
    private int videoSurfaceViewBottom = 0;




    // Gesture related
    /** A detector to detec tap/long tap events. */
    private GestureDetector tapGestureDetector = null;
    /** A detector to detect move events. */
    private MoveGestureDetector moveGestureDetector = null;
    /** Tells if a move event was detected. */
    private boolean moveEventDetected = false;


    /**
     * Builds the overlay tree once: a transparent RelativeLayout, hidden until start(), holding
     * the sample group's view stretched to fill it. The sample group gets this controller both as
     * its data source, so it can read item lists and the selection through the methods further
     * down, and as its delegate, so didFinishReloadData is called back. The two gesture detectors
     * created here receive events only through the touch listener that start() installs.
     */
    public RadiometryDeviceViewController(Context viewContext, NexusSensor nexusSensor, Activity parentActivity)
    {
        this.nexusSensor = nexusSensor;
        // The activity is kept so that dialogs raised from device replies, such as the zoom error
        // and the item-limit message, have a window to attach to.
        this.parentActivity = parentActivity;

        // Stays GONE until start() finds an IR camera; stop() hides it again.
        viewGroup = new RelativeLayout(viewContext);
        viewGroup.setBackgroundColor(Color.TRANSPARENT);
        viewGroup.setVisibility(View.GONE);

        this.sampleGroup = new SampleGroupViewController(viewContext, nexusSensor);
        this.sampleGroup.setSampleGroupViewControllerDataSource(this);
        this.sampleGroup.setSampleGroupViewControllerDelegate(this);

        // MATCH_PARENT gives the sample group exactly the overlay's size, so the group always
        // covers the scaled video area that updateView computes for the overlay.
        this.sampleGroup.getViewGroup().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewGroup.addView(this.sampleGroup.getViewGroup());

        // Clipping is turned off at both levels so sample views that extend beyond the overlay or
        // the group are still drawn whole instead of being cut at the edge.
        viewGroup.setClipChildren(false);
        this.sampleGroup.getViewGroup().setClipChildren(false);

        // Padding clipping is disabled on both views for the same reason.
        viewGroup.setClipToPadding(false);
        this.sampleGroup.getViewGroup().setClipToPadding(false);

        // The move detector only reports that a drag began (see MoveGestureListener); the drag
        // itself is applied in sampleSelectionWithGesture.
        this.moveGestureDetector = new MoveGestureDetector(viewContext, new MoveGestureListener());

        this.tapGestureDetector = new GestureDetector(viewContext, new TapGestureListener());
        // Long presses must be reported so that TapGestureListener.onLongPress can hand them to
        // the selected sample.
        this.tapGestureDetector.setIsLongpressEnabled(true);

        samplesBeingCreated = new ArrayList<SampleView>();
        // Starts at 0 rather than DEFAULT_MAGNIFICATION, so until the first zoom reply arrives
        // updateView collapses the overlay to a zero-size rectangle at the video centre: for a
        // video from 0 to 800 wide, left = 0 + (800 - 800 * 0) * 0.5 = 400 and width = 800 * 0 =
        // 0.
        this.magnification = 0.0d;
    }

    /**
     * Returns the same group whose view sits inside getViewGroup(), so callers can reach its
     * samples directly.
     */
    public SampleGroupViewController getSampleGroup()
    {
        return sampleGroup;
    }

    /**
     * Returns the overlay root. The caller must add it to a RelativeLayout placed over the video,
     * because updateView casts its layout params to RelativeLayout.LayoutParams.
     */
    public ViewGroup getViewGroup()
    {
        return viewGroup;
    }

    /**
     * Update the view size.
     * @param left The video view left position
     * @param top The video view top position
     * @param right The video view right position
     * @param bottom The video view bottom position
     */
    public void updateViewSize(int left, int top, int right, int bottom)
    {
        // The four edges are kept in fields so that zoom replies and load-state broadcasts can
        // recompute the overlay later through updateView without being handed the video rectangle
        // again.
        this.videoSurfaceViewLeft = left;
        this.videoSurfaceViewBottom = bottom;
        this.videoSurfaceViewRight = right;
        this.videoSurfaceViewTop = top;

        updateView(false);
    }

    /**
     * Sync the Radiometry Device view with the associated device.
     */
    public void syncRadiometryWithDevice()
    {
        // Reloading is left to the sample group, which has this controller as its data source
        // (item lists and the current selection) and as its delegate (didFinishReloadData).
        this.sampleGroup.reloadData();
    }

    /**
     * Remove the sample corresponding to the thermography item.
     * @param thgItem The thermography item corresponding to a remote item to delete
     * @param callback To notify when the remote operation has completed
     */
    public void removeRemoteItem(THGItem thgItem, Handler.Callback callback)
    {
        // The sample is looked up by its item; an item that has no sample on screen cannot be
        // removed through this controller.
        SampleViewController sample = this.sampleGroup.getSample(thgItem);
        if (sample == null)
        {
            // With no sample the callback is still answered, synchronously, with arg1 set from
            // false, so the caller sees the same result as a failed remote removal; a null
            // callback simply skips the report.
            if (callback != null)
            {
                Message message = new Message();
                message.arg1 = Utils.booleanToInt(false);
                callback.handleMessage(message);
            }
        }
        else
        {
            // Otherwise the sample performs the removal and reports to the same callback itself.
            sample.removeSample(callback);
        }
    }

    /**
     * Update the view size and position depending on the current radiometry magnification.
     * @param animated Used to animate the view update
     */
    private void updateView(boolean animated)
    {
        // The overlay is scaled by the camera's electronic zoom about the centre of the video. The
        // new width is the video width times the magnification, and the left edge moves by half of
        // the width difference. Example: video (0, 0, 1000, 500) at magnification 2.0 gives left =
        // 0 + (1000 - 2000) * 0.5 = -500, top = 0 + (500 - 1000) * 0.5 = -250, right = -500 + 2000
        // = 1500 and bottom = -250 + 1000 = 750; at 1.0 the bounds equal the video.
        Rect videoBounds = new Rect(this.videoSurfaceViewLeft, this.videoSurfaceViewTop, this.videoSurfaceViewRight, this.videoSurfaceViewBottom);

        Rect radiometryDeviceViewBounds = new Rect(videoBounds);

        // The (int) casts truncate toward zero, and the width and height below are truncated
        // separately from the offsets, so odd sizes can shift the result by a pixel.
        radiometryDeviceViewBounds.left = (int) (videoBounds.left + ((videoBounds.right - videoBounds.left) - (videoBounds.right - videoBounds.left) * this.magnification) * 0.5d);
        radiometryDeviceViewBounds.top = (int) (videoBounds.top + ((videoBounds.bottom - videoBounds.top) - (videoBounds.bottom - videoBounds.top) * this.magnification) * 0.5d);

        radiometryDeviceViewBounds.right = radiometryDeviceViewBounds.left + (int) ((videoBounds.right - videoBounds.left) * this.magnification);
        radiometryDeviceViewBounds.bottom = radiometryDeviceViewBounds.top + (int) ((videoBounds.bottom - videoBounds.top) * this.magnification);

        // This cast requires the overlay to sit in a RelativeLayout. The margins then act as the
        // absolute position, so the negative margins produced by a zoom above 1.0 let the overlay
        // reach past the video edges.
        RelativeLayout.LayoutParams radiometryDeviceViewLayoutParams = (RelativeLayout.LayoutParams) this.viewGroup.getLayoutParams();
        radiometryDeviceViewLayoutParams.width = radiometryDeviceViewBounds.width();
        radiometryDeviceViewLayoutParams.height = radiometryDeviceViewBounds.height();
        radiometryDeviceViewLayoutParams.topMargin = radiometryDeviceViewBounds.top;
        radiometryDeviceViewLayoutParams.leftMargin = radiometryDeviceViewBounds.left;
        this.viewGroup.setLayoutParams(radiometryDeviceViewLayoutParams);
        // The overlay is brought to the front after each resize so it stays above the video view
        // among its siblings.
        this.viewGroup.bringToFront();
    }

    /**
     * Start with the view logic.
     */
    public void start()
    {
        // The flag is set before the camera check, so it is true even when the camera is not an IR
        // device and nothing else starts.
        this.active = true;

        // Only the sensor's current view camera is considered. If it is not IR, the overlay stays
        // hidden, no touch listener is installed and irDevice keeps its previous value.
        DeviceWithVideo activeCamera = this.nexusSensor.getViewCamera();
        // Only an IR device (type 5) supports radiometry
        if (activeCamera.getDeviceType() == Definitions.Device.Type.IR)
        {
            this.irDevice = (IRDevice)activeCamera;

            // Touches are taken from the sample group's view, not from the overlay root, so event
            // coordinates share the space of the sample views for the hit test.
            this.sampleGroup.getSampleGroupView().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean result = sampleSelectionWithGesture(event);

                    if (v != null && v.getParent() != null)
                    {
                        // When a sample handles the event, the parent chain is told not to
                        // intercept, so a scrolling or paging container above does not take over a
                        // drag; a false result allows interception again.
                        v.getParent().requestDisallowInterceptTouchEvent(result);
                    }

                    return result;
                }
            });

            // The group receives the device before the reload below is triggered.
            this.sampleGroup.setIrDevice(this.irDevice);
            // stop() stops the item list, and a panel rebuilt while shown starts it before the
            // previous panel's stop reaches this controller, so the list is started again here.
            this.irDevice.getThgItemList().start();
            // The samples for the device's existing items are loaded right away instead of waiting
            // for the first time-stamp broadcast.
            RadiometryDeviceViewController.this.syncRadiometryWithDevice();

            // The overlay becomes visible before the zoom is known; until the reply arrives it
            // keeps the size given by the last updateView.
            this.viewGroup.setVisibility(View.VISIBLE);

            // The zoom is read from the camera asynchronously with up to three retries, and the
            // reply resizes the overlay.
            updateViewByGettingZoomMagnification(DEFAULT_NUMBER_OF_ZOOM_RETRIES);

            // Let everyone know that the view is now active
            Intent intent = new Intent("RadiometryDeviceViewControllerDidBecomeActiveNotification");
            // Payloads travel through the application-wide notification-objects map instead of
            // intent extras. The entries are written before the broadcast so that receivers can
            // read them back under these keys.
            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryDeviceViewControllerNotificationDataNexusSensor", this.nexusSensor);
            FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryDeviceViewControllerNotificationDataViewController", this);
            // sendBroadcast is asynchronous: receivers run later on the main thread and read
            // whatever the map holds at that moment.
            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Stop any logic within this view controller.
     */
    public void stop()
    {
        // Stops the item list that start() started. irDevice must already be set, so this relies
        // on an earlier start() on an IR camera.
        this.irDevice.getThgItemList().stop();

        this.active = false;

        // Hiding the overlay leaves the touch listener and the broadcast receivers in place; the
        // receivers stay until unregisterLocalBroadcastNotifications runs.
        this.viewGroup.setVisibility(View.GONE);
    }



    /**
     * Register to the needed local broadcast.
     * @param parentActivity The associated parent activity
     */
    public void registerLocalBroadcastNotifications(Activity parentActivity)
    {
        // The flag keeps repeated calls from registering the same receivers twice, which would
        // make each broadcast handled more than once.
        if (this.registeredToLocalBroadcastNotification == false)
        {
            // Each receiver listens for a single action name. The sender's sensor and data are not
            // carried in the intent; they sit in the shared notification-objects map under keys
            // the receiver knows.
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver, new IntentFilter("DeviceWithVideoDidChangeZoomPercentageNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver, new IntentFilter("IRDeviceThermographyTimeStampDidChangeNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver, new IntentFilter("RadiometryPanelViewControllerDidSelectItemNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.thgItemListDidFinishReadDataNotificationBroadcastReceiver, new IntentFilter("THItemGListDidFinishedReadDataNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.videoDeviceViewControllerDidUpdateLoadStateNotificationBroadcastReceiver, new IntentFilter("VideoDeviceViewControllerDidUpdateLoadStateNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.radiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotification"));
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(this.radiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotificationBroadcastReceiver, new IntentFilter("RadiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotification"));

            this.registeredToLocalBroadcastNotification = true;
        }
    }

    /**
     * Unregister to any local broadcast.
     * @param parentActivity The associated parent activity
     */
    public void unregisterLocalBroadcastNotifications(Activity parentActivity)
    {
        // Unregistering is not guarded by the flag. LocalBroadcastManager ignores receivers that
        // are not registered, so a second call is harmless.
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.thgItemListDidFinishReadDataNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.videoDeviceViewControllerDidUpdateLoadStateNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.radiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(this.radiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotificationBroadcastReceiver);

        // Clearing the flag lets a later register call attach the receivers again.
        this.registeredToLocalBroadcastNotification = false;
    }

    /**
     * Receives a local broadcast notification, is called when thermography device zoom percentage changes in the device.
     */
    private BroadcastReceiver deviceWithVideoDidChangeZoomPercentageNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // Zoom changes are announced for any camera. The sender stores its sensor under the
        // DeviceWithVideo key, and only a match with this controller's sensor triggers a new zoom
        // read.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("DeviceWithVideo");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                // A fresh read with the full retry count starts for every change. Earlier requests
                // are not cancelled, so the last reply to arrive sets the magnification.
                updateViewByGettingZoomMagnification(DEFAULT_NUMBER_OF_ZOOM_RETRIES);
            }
        }
    };

    /**
     * Local broadcast receiver method called when the IR device thermography time stamp changes. Will refresh the thermography editing overlay.
     */
    private BroadcastReceiver irDeviceThermographyTimeStampDidChangeNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // The IR device announces a new thermography time stamp under the IRDevice key; for this
        // sensor the samples are reloaded so the overlay follows the device's current data.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("IRDevice");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                // Update the radiometry view with data fetched from the device
                RadiometryDeviceViewController.this.syncRadiometryWithDevice();
            }
        }
    };

    /**
     * Notified when the sample has been selected from the side panel list.
     */
    private BroadcastReceiver radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // A selection made in the side panel is mirrored on the overlay: every sample leaves
        // editing mode, then the sample for the chosen item, if one exists, enters it.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryPanelViewControllerNotificationDataNexusSensor");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                THGItem item = (THGItem)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryPanelViewControllerNotificationDataThermographyItem");

                // The lookup runs before the loop, so a null or unknown item gives null and ends
                // with no sample in editing mode.
                SampleViewController sample = RadiometryDeviceViewController.this.sampleGroup.getSample(item);

                // Remove selection
                for (SampleViewController sampleViewController : RadiometryDeviceViewController.this.sampleGroup.getSamples())
                {
                    sampleViewController.setEditing(false);
                }

                // Select the item in the sample group
                if (sample != null)
                {
                    sample.setEditing(true);
                }

                // The selection is taken from the sample's own item rather than from the broadcast
                // item, and it becomes null when no sample matched, which keeps
                // currentItemSelection in step with what is highlighted.
                RadiometryDeviceViewController.this.currentItemSelection = (sample != null) ? sample.getItem() : null;
            }
        }
    };

    /**
     * Notified when thermography items has been updated. Will refresh the current selection.
     */
    private BroadcastReceiver thgItemListDidFinishReadDataNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // After the item list reloads, the held selection may be an outdated object. It is
        // replaced by the item in the new list that equals it, or cleared when no such item
        // remains.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("THItemGListNotificationDataNexusSensor");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor == null || !nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                return;
            }

            // Update the current item selection with a newly fetched data as it may have already been selected but with old data (both ways, from local to newer and remote to newer)
            if (RadiometryDeviceViewController.this.currentItemSelection != null)
            {
                boolean itemFound = false;

                // irDevice is read here, so this receiver depends on start() having set the
                // device.
                List<THGItem> thgItems = RadiometryDeviceViewController.this.irDevice.getThgItemList().getItems();
                for (THGItem thgItem : thgItems)
                {
                    // THGItem.equals decides whether a selection survives a reload; the loop stops
                    // at the first equal item.
                    if (thgItem.equals(RadiometryDeviceViewController.this.currentItemSelection))
                    {
                        RadiometryDeviceViewController.this.currentItemSelection = thgItem;
                        itemFound = true;
                        break;
                    }
                }

                // Clearing the selection here stops the data source from handing out an item that
                // is no longer in the device's list.
                if (itemFound == false)
                {
                    RadiometryDeviceViewController.this.currentItemSelection = null;
                }
            }
        }
    };

    /**
     * Notified when the load state change in order to update the view.
     */
    private BroadcastReceiver videoDeviceViewControllerDidUpdateLoadStateNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // On a load-state change for this sensor, the overlay is recomputed from the stored video
        // edges and the current magnification. The edges themselves change only through
        // updateViewSize.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("VideoDeviceViewControllerNotificationDataNexusSensor");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                updateView(false);
            }
        }
    };

    /**
     * Notified when the "spot" panel has finished the selection animation.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerDidFinishSpotCreateAnimationNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // The panel's spot animation has ended. Its item info map carries the sample view to show,
        // its frame, the measurement mode and the distance, and addSpotSample sends these to the
        // device.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataNexusSensor");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                HashMap<String, Object> itemInfo = (HashMap<String, Object>)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataItemInfo");
                addSpotSample(itemInfo);
            }
        }
    };

    /**
     * Notified when the "area" panel has finished the selection animation.
     */
    private BroadcastReceiver radiometrySensorPanelViewControllerDidFinishAreaCreateAnimationNotificationBroadcastReceiver = new BroadcastReceiver()
    {
        // Works like the spot receiver, but the item info carries a box sample view and frame and
        // is handed to addBoxSample.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NexusSensor nexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataNexusSensor");
            // Only interested in the notification from the same nexusSensor object
            if (nexusSensor != null && nexusSensor.equals(RadiometryDeviceViewController.this.nexusSensor))
            {
                HashMap<String, Object> itemInfo = (HashMap<String, Object>)FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataItemInfo");
                addBoxSample(itemInfo);
            }
        }
    };





    /**
     * Updates the radiometry view magnification when needed. A retry is also present if the magnification could not be retrieved.
     * @param retries The number of retries
     */
    private void updateViewByGettingZoomMagnification(final int retries)
    {
        // Shared failure handler. While retries remain it issues a new request with one fewer, and
        // at zero it shows a dialog. With the default of 3, calls run with 3, 2, 1 and 0, so four
        // requests fail before the dialog appears.
        final Handler.Callback handError = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                if (retries == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    builder.setTitle(FLIRMobileApplication.getInstance().getString(R.string.dialog_title_radiometry_text))
                            .setMessage(FLIRMobileApplication.getInstance().getString(R.string.dialog_message_radiometry_error_retrieving_zoom_text))
                            .setCancelable(false)
                            .setPositiveButton(FLIRMobileApplication.getInstance().getString(R.string.dialog_positive_button_radiometry_text), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Retry restarts the whole cycle with the default count, so up
                                    // to four more attempts may follow.
                                    updateViewByGettingZoomMagnification(DEFAULT_NUMBER_OF_ZOOM_RETRIES);
                                }
                            })
                            .setNegativeButton(FLIRMobileApplication.getInstance().getString(R.string.dialog_negative_button_radiometry_text), new DialogInterface.OnClickListener()
                            {
                                // Cancel leaves the magnification as it was.
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // The next attempt is issued from inside the failed request's response, so
                    // attempts run one after another and never overlap.
                    updateViewByGettingZoomMagnification(retries - 1);
                }

                return true;
            }
        };

        // Update the magnification
        irDevice.getElectronicZoomMagnification(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
        {
            @Override
            public void handleResponse(JSONObject json, Error error)
            {
                // A transport error and a missing JSON body are both failures and take the same
                // retry path. The handler ignores its Message, so null is passed.
                if (error != null)
                {
                    handError.handleMessage(null);
                }
                else
                {
                    if (json == null)
                    {
                        handError.handleMessage(null);
                    }
                    else
                    {
                        // Electronic_Zoom is the magnification factor; a reply without that key
                        // yields the default -1.0.
                        magnification = json.optDouble("Electronic_Zoom", -1.0d);

                        // The overlay is then resized around the video centre with the new factor.
                        updateView(true);
                    }
                }
            }
        });
    }

    /**
     * Shows the sample handed over for an item being created at the centre of the video until it
     * fades out, which removes it from this parent. It is given a spot's size: a cross does not
     * measure itself, so it would fill the video and draw its cross at the top-left corner.
     */
    private void showTemporarySample(View sample)
    {
        // The temporary sample is 80% of the default icon size on each axis. It is added to the
        // sample group's view, not the overlay root, so it sits among the real samples.
        RelativeLayout.LayoutParams sampleLayoutParams = new RelativeLayout.LayoutParams((int)(FLIRMobileApplication.getDefaultIconWidth() * 0.8f), (int)(FLIRMobileApplication.getDefaultIconHeight() * 0.8f));
        // Centring it in the group matches the 50% / 50% point that addSpotSample sends to the
        // device for a new spot, which is also the top-left corner of the box that addBoxSample
        // requests.
        sampleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.sampleGroup.getViewGroup().addView(sample, sampleLayoutParams);
    }

    /**
     * Add a spot sample.
     * @param itemInfo The info for the sample
     */
    private void addSpotSample(HashMap<String, Object> itemInfo)
    {
        // The item info map must hold every key read here. Mode and distance are unboxed, so a
        // missing value fails at the cast before anything is shown.
        final View spotSample = (View)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataSpotSample");
        Rect spotFrame = (Rect)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataSpotFrame");
        final int mode = (int)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataMode");
        final float distance = (float)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataDistance");

        // The handed-over view is shown first, so it stays on screen during the device round trip;
        // the paths below fade it out and detach it once their requests end.
        showTemporarySample(spotSample);

        // Without a device the sample is only faded out, and no request is sent.
        if (this.irDevice != null)
        {
            // The frame's centre only seeds the point. Both coordinates are then set to 100 * 0.5
            // = 50, so every spot is requested at the middle of the video, in percent.
            final PointF percentage = new PointF(spotFrame.centerX() , spotFrame.centerY());
            percentage.x = 100.0f * 0.5f;
            percentage.y = 100.0f * 0.5f;

            // Creates the spot on the camera with the chosen mode; the reply carries the index the
            // device assigned to it.
            THGSpotItem.add(this.irDevice, percentage, mode, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
            {
                @Override
                public void handleResponse(JSONObject json, Error error)
                {
                    // An error or an empty reply means the spot was not created.
                    if (error != null || json == null)
                    {
                        // Only the item-limit code produces a dialog; other failures just fade the
                        // sample away.
                        if (error != null && error.getMessage().equals(String.valueOf(14)))
                        {
                            // Max Item reached
                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.dialog_radiometry_max_item_reach_title_text),
                                    parentActivity.getResources().getString(R.string.dialog_radiometry_max_item_reach_content_text),
                                    parentActivity);
                        }
                        // When the fade ends, the listener removes the temporary view from
                        // whatever parent holds it, so it does not linger over the video.
                        Animation.AnimationListener animationListener = new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                ((ViewGroup) spotSample.getParent()).removeView(spotSample);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        };

                        // If the fade animation cannot be loaded, the view is neither animated nor
                        // removed.
                        final Animation animationForSpot = AnimationUtils.loadAnimation(spotSample.getContext(), R.anim.thg_item_fade_out);
                        if (animationForSpot != null)
                        {
                            animationForSpot.setAnimationListener(animationListener);
                            spotSample.startAnimation(animationForSpot);
                        }
                    }
                    else
                    {
                        // A reply without Index gives -1. The local item is built from the same
                        // 50% point and mode, with 0 and an empty string for the remaining
                        // constructor values.
                        final int index = json.optInt("Index", -1);
                        final THGSpotItem spotItem = new THGSpotItem(irDevice, percentage, index, 0, mode, "");

                        // The callback receives the spot list for this mode in msg.obj and appends
                        // the new item to it. A null message skips the alarm and distance steps.
                        irDevice.getThgItemList().spotItemList(mode, new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message msg)
                            {
                                if (msg != null)
                                {
                                    List<THGSpotItem> spotItems = (List<THGSpotItem>) msg.obj;

                                    spotItems.add(spotItem);

                                    // The alarm id is read from the device before the distance is
                                    // set. If this read fails, the sample fades and no distance is
                                    // written.
                                    spotItem.readAlarmId(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                    {
                                        @Override
                                        public void handleResponse(JSONObject json, Error error)
                                        {
                                            if (error != null || json == null)
                                            {
                                                if (error != null && error.getMessage().equals(String.valueOf(14)))
                                                {
                                                    // Max Item reached, no alarm possible
                                                }
                                                final Animation animationForSpot = AnimationUtils.loadAnimation(spotSample.getContext(), R.anim.thg_item_fade_out);
                                                if (animationForSpot != null)
                                                {
                                                    Animation.AnimationListener animationListener = new Animation.AnimationListener()
                                                    {
                                                        @Override
                                                        public void onAnimationStart(Animation animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation)
                                                        {
                                                            ((ViewGroup) spotSample.getParent()).removeView(spotSample);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation)
                                                        {
                                                        }
                                                    };

                                                    animationForSpot.setAnimationListener(animationListener);
                                                    spotSample.startAnimation(animationForSpot);
                                                }
                                            }
                                            else
                                            {
                                                // The distance is written up to three times: the
                                                // first failure retries with a delegate, the second
                                                // retries once more without one, so a third failure
                                                // goes unreported.
                                                spotItem.updateDistance(distance, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                                {
                                                    @Override
                                                    public void handleResponse(JSONObject json, Error error)
                                                    {
                                                        if (error != null || json == null)
                                                        {
                                                            spotItem.updateDistance(distance, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                                            {
                                                                @Override
                                                                public void handleResponse(JSONObject json, Error error)
                                                                {
                                                                    if (error != null || json == null)
                                                                    {
                                                                        spotItem.updateDistance(distance, null);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                                // The fade starts immediately and does not wait for
                                                // the distance writes to finish.
                                                final Animation animationForSpot = AnimationUtils.loadAnimation(spotSample.getContext(), R.anim.thg_item_fade_out);
                                                if (animationForSpot != null)
                                                {
                                                    Animation.AnimationListener animationListener = new Animation.AnimationListener()
                                                    {
                                                        @Override
                                                        public void onAnimationStart(Animation animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation)
                                                        {
                                                            ((ViewGroup) spotSample.getParent()).removeView(spotSample);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation)
                                                        {
                                                        }
                                                    };

                                                    animationForSpot.setAnimationListener(animationListener);
                                                    spotSample.startAnimation(animationForSpot);
                                                }
                                            }
                                        }
                                    });
                                }

                                return true;
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // This is the same fade and removal as in the failure paths, used when start() never
            // set an IR device.
            final Animation animationForSpot = AnimationUtils.loadAnimation(spotSample.getContext(), R.anim.thg_item_fade_out);
            if (animationForSpot != null)
            {
                Animation.AnimationListener animationListener = new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        ((ViewGroup) spotSample.getParent()).removeView(spotSample);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                };

                animationForSpot.setAnimationListener(animationListener);
                spotSample.startAnimation(animationForSpot);
            }
        }
    }

    /**
     * Add a box sample.
     * @param itemInfo The info for the sample
     */
    private void addBoxSample(HashMap<String, Object> itemInfo)
    {
        // Mirrors addSpotSample for an area: the item info layout and fade-out handling are the
        // same, but the device is asked to create a box, and the keys name a box sample and frame.
        final View boxSample = (View)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataBoxSample");
        Rect boxFrame = (Rect)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataBoxFrame");
        final int mode = (int)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataMode");
        final float distance = (float)itemInfo.get("RadiometrySensorPanelViewControllerNotificationDataDistance");

        showTemporarySample(boxSample);

        if (this.irDevice != null)
        {
            final PointF percentage = new PointF(boxFrame.centerX() , boxFrame.centerY());

            // The box is given in percent of the video. Its top-left corner is the centre (50,
            // 50), and each far edge adds the parent's right (or bottom) edge divided by its width
            // (or height), halved, in percent, and halved again. For a parent starting at x = 0,
            // getRight() equals getWidth(), so right = 50 + 1 * 0.5 * 100 / 2 = 75, and bottom is
            // 75 in the same way, giving a box from 50% to 75% on each axis.
            final RectF percentageBox = new RectF(50.0f, 50.0f, 50.0f + ((ViewGroup)sampleGroup.getViewGroup().getParent()).getRight() * 0.5f / ((ViewGroup)sampleGroup.getViewGroup().getParent()).getWidth() * 100.0f / 2.0f, 50.0f + ((ViewGroup)sampleGroup.getViewGroup().getParent()).getBottom() * 0.5f / ((ViewGroup)sampleGroup.getViewGroup().getParent()).getHeight() * 100.0f / 2.0f);
            // The reply carries the index the device gave the new box.
            THGBoxItem.add(this.irDevice, percentageBox, mode, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
            {
                @Override
                public void handleResponse(JSONObject json, Error error)
                {
                    if (error != null || json == null)
                    {
                        // Only the item-limit code shows a dialog; every failure fades the
                        // temporary box.
                        if (error != null && error.getMessage().equals(String.valueOf(14)))
                        {
                            // Max Item reached
                            Utils.displayAcceptDialog(parentActivity.getResources().getString(R.string.dialog_radiometry_max_item_reach_title_text),
                                                      parentActivity.getResources().getString(R.string.dialog_radiometry_max_item_reach_content_text),
                                                      parentActivity);
                        }
                        Animation.AnimationListener animationListener = new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                ((ViewGroup) boxSample.getParent()).removeView(boxSample);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        };

                        final Animation animationForSpot = AnimationUtils.loadAnimation(boxSample.getContext(), R.anim.thg_item_fade_out);
                        if (animationForSpot != null)
                        {
                            animationForSpot.setAnimationListener(animationListener);
                            boxSample.startAnimation(animationForSpot);
                        }
                    }
                    else
                    {
                        // The local box item keeps the requested percentage box and mode, with -1
                        // as its index if the reply had none.
                        final int index = json.optInt("Index", -1);
                        final THGBoxItem boxItem = new THGBoxItem(irDevice, percentageBox, index, 0, mode, "");

                        // As on the spot path, the box list for the mode arrives in msg.obj and
                        // receives the new item before the alarm id is read.
                        irDevice.getThgItemList().boxItemList(mode, new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message msg)
                            {
                                if (msg != null)
                                {
                                    List<THGBoxItem> boxItems = (List<THGBoxItem>) msg.obj;

                                    boxItems.add(boxItem);

                                    // A failed alarm-id read ends the flow with the fade; the
                                    // distance is written only after the read succeeds.
                                    boxItem.readAlarmId(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                    {
                                        @Override
                                        public void handleResponse(JSONObject json, Error error)
                                        {
                                            if (error != null || json == null)
                                            {
                                                if (error != null && error.getMessage().equals(String.valueOf(14)))
                                                {
                                                    // Max Item reached, no alarm possible
                                                }
                                                final Animation animationForSpot = AnimationUtils.loadAnimation(boxSample.getContext(), R.anim.thg_item_fade_out);
                                                if (animationForSpot != null)
                                                {
                                                    Animation.AnimationListener animationListener = new Animation.AnimationListener()
                                                    {
                                                        @Override
                                                        public void onAnimationStart(Animation animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation)
                                                        {
                                                            ((ViewGroup) boxSample.getParent()).removeView(boxSample);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation)
                                                        {
                                                        }
                                                    };

                                                    animationForSpot.setAnimationListener(animationListener);
                                                    boxSample.startAnimation(animationForSpot);
                                                }
                                            }
                                            else
                                            {
                                                // The distance chain makes three attempts, the last
                                                // without a delegate, as for spots.
                                                boxItem.updateDistance(distance, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                                {
                                                    @Override
                                                    public void handleResponse(JSONObject json, Error error)
                                                    {
                                                        if (error != null || json == null)
                                                        {
                                                            boxItem.updateDistance(distance, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                                                            {
                                                                @Override
                                                                public void handleResponse(JSONObject json, Error error)
                                                                {
                                                                    if (error != null || json == null)
                                                                    {
                                                                        boxItem.updateDistance(distance, null);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                                // The fade runs at once, alongside the distance
                                                // requests.
                                                final Animation animationForSpot = AnimationUtils.loadAnimation(boxSample.getContext(), R.anim.thg_item_fade_out);
                                                if (animationForSpot != null)
                                                {
                                                    Animation.AnimationListener animationListener = new Animation.AnimationListener()
                                                    {
                                                        @Override
                                                        public void onAnimationStart(Animation animation)
                                                        {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation)
                                                        {
                                                            ((ViewGroup) boxSample.getParent()).removeView(boxSample);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation)
                                                        {
                                                        }
                                                    };

                                                    animationForSpot.setAnimationListener(animationListener);
                                                    boxSample.startAnimation(animationForSpot);
                                                }
                                            }
                                        }
                                    });
                                }

                                return true;
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // With no IR device the box view is simply faded and detached.
            final Animation animationForSpot = AnimationUtils.loadAnimation(boxSample.getContext(), R.anim.thg_item_fade_out);
            if (animationForSpot != null)
            {
                Animation.AnimationListener animationListener = new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        ((ViewGroup) boxSample.getParent()).removeView(boxSample);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                };

                animationForSpot.setAnimationListener(animationListener);
                boxSample.startAnimation(animationForSpot);
            }
        }
    }





    /**
     * Select a sample based on a motion event.
     * @param motionEvent A motion event (tap)
     * @return True if something was selected
     */
    private boolean sampleSelectionWithGesture(MotionEvent motionEvent)
    {
        boolean actionHandled = false;

        // Each new gesture starts as a non-drag; only MoveGestureListener.onMoveBegin sets the
        // flag again.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            this.moveEventDetected = false;
        }

        //single finger
        if (motionEvent.getPointerCount() == 1)
        {
            // Feed both the tap and the move detectors
            this.tapGestureDetector.onTouchEvent(motionEvent);
            // Events with two or more pointers reach neither detector and return false, leaving
            // them to the parent.
            this.moveGestureDetector.onTouchEvent(motionEvent);

            // Detect which views were hit
            List<SampleViewController> samplesHits = detectSelectedViewsForMotionEvent(motionEvent);
            // A gesture is claimed when it touches any sample or when the selected sample reports
            // it is being dragged; the second condition keeps a drag going after the finger leaves
            // the sample's bounds.
            if (samplesHits != null && this != null && this.sampleGroup != null)
            {
                actionHandled = samplesHits.size() > 0 || (this.currentItemSelection != null && this.sampleGroup.getSample(this.currentItemSelection).getView().isUserDraggingView());

                // Dont give the same event to the field view
                if (actionHandled == false)
                {
                    // An event that hits nothing clears the selection. It counts as handled only
                    // if some sample actually left editing mode, so a touch on an empty overlay
                    // falls through to the views below.
                    actionHandled = removeCurrentSelection();
                }
                else
                {
                    // Move our potential view along the motion event
                    if (this.currentItemSelection != null && this.moveEventDetected == true)
                    {
                        SampleViewController sampleViewDetector = this.sampleGroup.getSample(this.currentItemSelection);
                        // Once a move has begun and a sample is selected, the event goes to that
                        // sample's drag handling, and its answer becomes the result.
                        actionHandled = sampleViewDetector.getView().processDragEvent(motionEvent);
                    }
                }
            }
        }

        return actionHandled;
    }

    /**
     * Fetch the selected view based on a motion event.
     * @param event The motion event (tap)
     * @return The list of view intersecting with the event
     */
    private List<SampleViewController> detectSelectedViewsForMotionEvent(MotionEvent event)
    {
        // Event coordinates are tested against each sample view's frame. Every matching sample is
        // returned in the group's order, so overlapping samples are all hit.
        PointF coordinatesDetected = new PointF(event.getX(), event.getY());

        List<SampleViewController> samplesHits = new ArrayList<SampleViewController>();

        for (SampleViewController sample : this.sampleGroup.getSamples())
        {
            if (isPointInsideChildView(coordinatesDetected, sample.getView()))
            {
                samplesHits.add(sample);
            }
        }

        return samplesHits;
    }

    /**
     * Check if a point is inside a child view.
     * @param pointCoordinates The point coordinate
     * @param childView The child view to test
     * @return True if the point is present inside the view bounds.
     */
    private boolean isPointInsideChildView(PointF pointCoordinates, View childView)
    {
        boolean result = false;

        // The comparisons are strict, so points on an edge do not count. getLeft, getTop, getRight
        // and getBottom are relative to the child's parent, so the point must be in that parent's
        // coordinates, which holds when the event comes from the view that contains the samples.
        if (pointCoordinates.x > childView.getLeft()
            && pointCoordinates.x < childView.getRight()
            && pointCoordinates.y > childView.getTop()
            && pointCoordinates.y < childView.getBottom())
        {
            result = true;
        }

        return result;
    }

    /**
     * Remove the current sample selection.
     * @return True if the selection was removed
     */
    private boolean removeCurrentSelection()
    {
        // The selection is cleared even if no sample was in editing mode.
        this.currentItemSelection = null;

        boolean result = false;

        // Every sample in editing mode is turned off, and the result says whether there was one.
        for (SampleViewController sampleViewController : this.sampleGroup.getSamples())
        {
            if (sampleViewController.isEditing())
            {
                sampleViewController.setEditing(false);
                result = true;
            }
        }

        return result;
    }

    /**
     * Get the new selected view taking into account the list of hit views and the current selected item.
     * @param samplesHits The list of hit views
     * @return The new item that could be selected
     */
    private SampleView getNewSelectedView(List<SampleViewController> samplesHits)
    {
        // Repeated taps on overlapping samples cycle through them: if the selected item is among
        // the hits, the next hit in the list is chosen, wrapping around. With hits [A, B, C] and B
        // selected, index 1 gives (1 + 1) % 3 = 2, so C; with C selected, (2 + 1) % 3 = 0 gives A;
        // with a single hit that is already selected, the same sample comes back.
        SampleView viewTapped = null;

        // Scroll through list of possible candidates
        if (this.currentItemSelection != null)
        {
            SampleViewController sampleHitWithBackFocus = null;
            // Only the first hit equal to the selection matters; the loop stops there.
            for (int index = 0; index < samplesHits.size(); index++)
            {
                if (samplesHits.get(index).getItem().equals(this.currentItemSelection))
                {
                    sampleHitWithBackFocus = samplesHits.get((index + 1) % samplesHits.size());
                    break;
                }
            }

            if (sampleHitWithBackFocus != null)
            {
                // New item to focus
                viewTapped = sampleHitWithBackFocus.getView();
            }
            else
            {
                // No item is already focus, pick the first one then
                if (samplesHits.size() > 0)
                {
                    // The selection is not under the finger, so the first hit wins, just as when
                    // nothing is selected.
                    viewTapped = samplesHits.get(0).getView();
                }
            }
        }
        else
        {
            if (samplesHits.size() > 0)
            {
                viewTapped = samplesHits.get(0).getView();
            }
        }

        // Null when nothing was hit.
        return viewTapped;
    }







    /**
     * IThermographyItemsDataSource implementation.
     */
    @Override
    public void getThermographySpotItemList(int mode, Handler.Callback callback)
    {
        // Without an IR device or item list the request is dropped and the callback is never
        // called.
        if (this.irDevice != null && this.irDevice.getThgItemList() != null)
        {
            this.irDevice.getThgItemList().spotItemList(mode, callback);
        }
    }

    /**
     * IThermographyItemsDataSource implementation.
     */
    @Override
    public void getThermographyBoxItemList(int mode, Handler.Callback callback)
    {
        // The same rule applies to box lists: with no device or item list, the callback never
        // fires.
        if (this.irDevice != null && this.irDevice.getThgItemList() != null)
        {
            this.irDevice.getThgItemList().boxItemList(mode, callback);
        }
    }

    /**
     * IThermographyItemsDataSource implementation.
     */
    @Override
    public THGItem getSelectedThermographyItem()
    {
        // The sample group reads the selection from here; it may be null.
        return this.currentItemSelection;
    }
















    /**
     * ISampleGroupViewControllerDelegate implementation.
     */
    @Override
    public void didFinishReloadData(SampleGroupViewController sampleGroup)
    {
        // After the sample group reloads, the selected item's sample is put back into editing
        // mode. If the item no longer has a sample, the selection is kept but nothing is
        // highlighted.
        if (this.currentItemSelection != null)
        {
            SampleViewController sample = sampleGroup.getSample(currentItemSelection);
            if (sample != null) sample.setEditing(true);
        }
    }




    /**
     * For handling the Single Tap
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Single tap as ROI select when no dragging is happening.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent)
        {
            // Detect which views were hit
            List<SampleViewController> samplesHits = detectSelectedViewsForMotionEvent(motionEvent);
            // The next sample is computed before removeCurrentSelection runs, so the old selection
            // can still decide the next sample in the cycle.
            SampleView viewTapped = getNewSelectedView(samplesHits);

            // Remove the current selection
            removeCurrentSelection();

            // Select the new one
            if (viewTapped != null)
            {
                if (currentItemSelection != null)
                {
                    SampleViewController sampleDetector = sampleGroup.getSample(currentItemSelection);
                    sampleDetector.getView().cancelDragEvent();
                }

                // The tapped view is matched back to its controller. Because all samples were just
                // taken out of editing mode, the toggle turns this one on.
                for (SampleViewController sampleViewController : sampleGroup.getSamples())
                {
                    if (viewTapped.equals(sampleViewController.getView()))
                    {
                        sampleViewController.setEditing(!sampleViewController.isEditing());
                        if (sampleViewController.isEditing())
                        {
                            // The new selection is stored before the broadcast, so receivers that
                            // ask this controller for the selection already see it.
                            currentItemSelection = sampleViewController.getItem();

                            // Let everyone know that the sample has been selected
                            Intent intent = new Intent("SampleViewControllerDidGetSelectedNotification");
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataNexusSensor", nexusSensor);
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataSampleViewController", sampleViewController);
                            // sendBroadcastSync delivers to the receivers before returning, so the
                            // map entries written just above are the ones they read.
                            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
                        }
                    }
                }
            }
            else
            {
                // Let everyone know that no sample has been selected
                Intent intent = new Intent("SampleViewControllerDidGetSelectedNotification");
                // A tap that selects nothing still announces a selection, with a null sample
                // controller, so listeners can clear their own state.
                FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataNexusSensor", nexusSensor);
                FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataSampleViewController", null);
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
            }

            // The superclass returns false, so the tap is not marked as consumed.
            return super.onSingleTapConfirmed(motionEvent);
        }

        /**
         * Called when a long press was done
         */
        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
            // Fetch the active sample
            if (currentItemSelection != null)
            {
                // Long presses go only to the selected sample, not to the sample under the finger.
                SampleViewController sampleDetector = sampleGroup.getSample(currentItemSelection);
                sampleDetector.processLongPressEvent();
            }

            super.onLongPress(motionEvent);
        }
    }

    /**
     * For handling Move gesture events - > dragging
     */
    private class MoveGestureListener implements MoveGestureDetector.OnMoveGestureListener
    {
        @Override
        public boolean onMove(MoveGestureDetector moveGestureDetector)
        {
            // Movement itself is not used here; drag events reach the selected sample through
            // sampleSelectionWithGesture.
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector moveGestureDetector)
        {
            // Marks this gesture as a drag. sampleSelectionWithGesture forwards later events to
            // the selected sample only after this, and resets the flag on the next ACTION_DOWN.
            moveEventDetected = true;
            return false;
        }

        /**
         * Nothing happens when the move ends; the flag stays set until the next gesture begins.
         */
        @Override
        public void onMoveEnd(MoveGestureDetector moveGestureDetector)
        {
        }
    }
}
