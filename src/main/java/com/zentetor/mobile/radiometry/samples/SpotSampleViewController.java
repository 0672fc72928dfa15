/*
 * Controls one spot sample: it creates the spot view, places it from the item's percentage
 * position, and serves as that view's drag delegate. A finished drag does one of two things. If
 * the spot's centre lands outside the group view, the view snaps back; otherwise it goes through
 * the sensor to move the item and then re-places the view from the item's stored position. Removal
 * fades the view out while the item's remove request runs, and reports to the caller once both
 * have finished. Two local broadcasts keep the view's style and the long-press popup in step with
 * item changes and deletion.
 */
package com.zentetor.mobile.radiometry.samples;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;
import com.zentetor.utils.CGExtension;
import com.zentetor.utils.Utils;

import org.json.JSONObject;

public class SpotSampleViewController extends SampleViewController implements SampleView.ISampleViewDelegate {


    /**
     * Broadcasts are matched against this item with equals.
     */
    private THGSpotItem item = null;
    private SpotSampleView spotView = null; //View that represents the item.
    /**
     * Set while a finished drag waits for the sensor and re-placement; while true, status
     * broadcasts do not move the view.
     */
    private boolean updateInProgress = false;
    /**
     * Used for inflation and cast to Activity for sensor requests, so it must be an Activity.
     */
    private Context context = null;
    /**
     * The popup, its content view and its text field are built on the first long press and reused
     * after that.
     */
    private PopupWindow popupWindow = null;
    private View popupContentView = null;
    private TextView measurementTextView = null;
    private static final int DEFAULT_ANIMATION_DURATION = 250;

    public SpotSampleViewController(Context context,THGSpotItem item,NexusSensor nexusSensor,ISampleViewControllerDelegate sampleViewControllerDelegate) {
        super(nexusSensor,sampleViewControllerDelegate);
        this.context = context;
        this.item = item;
        // Not attached to any parent here; getView hands it out for the caller to add.
        this.spotView = new SpotSampleView(this.context);
        // Drag events from the view come back to this controller's delegate methods.
        this.spotView.setSampleViewDelegate(this);

        // The context must be an Activity or this cast throws; the receivers are registered here
        // until unregisterLocalBroadcastNotifications.
        Activity activity = (Activity)this.context;

        if (activity != null) {
            // The intents carry no data; each receiver reads its item from the application's
            // shared notification-object map.
            LocalBroadcastManager.getInstance(activity).registerReceiver(thgItemSpotChangedStatusNotificationNotificationBroadcastReceiver, new IntentFilter("THGItemSpotChangedStatusNotification"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver, new IntentFilter("THGItemWillBeDeletedNotification"));
        }

	}

    @Override
    public SampleView getView() {
        return spotView;
    }

    @Override
    public THGItem getItem() {
        return item;
    }

    @Override
    public void setEditing(boolean editing) {
        // The base class records the flag and brings the view to the front; the view then opens or
        // closes its drag gate.
        super.setEditing(editing);
        spotView.setEditingSample(editing);
    }

    @Override
    public void removeSample(final Handler.Callback callback) {
        // Single-element arrays let the anonymous callbacks below share and change these flags,
        // since captured locals must be final.
        final boolean[] removed = {false};
        final boolean[] finishedAnimation = {false};
        // Whichever comes second, the fade's end or the sensor response, reports to the caller,
        // with arg1 set from Utils.booleanToInt of the outcome.
        final boolean[] removeError = {false};
        //Restore the view animation after a failed removal process.
        final Handler.Callback restoreView = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (spotView != null && spotView.getContext() != null) {
                    Animation animation = AnimationUtils.loadAnimation(spotView.getContext(), R.anim.thg_item_fade_in);
                    if (animation != null) {
                        spotView.startAnimation(animation);
                    }
                }
                return true;
            }
        };

        //Completes the removal once the sensor has answered.
        final NexusCommandRequest.INexusCommandRequestResponseDelegate finishRemove = new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject jsonObject, Error error) {
                // A missing response body counts as a failure, the same as an error.
                if(error != null || jsonObject == null){
                    removeError[0] = true;
                    // If the animation already ended, restore now; otherwise onAnimationEnd
                    // restores it. On error the callback runs here only if the animation already
                    // ended; otherwise onAnimationEnd runs it.
                    if (finishedAnimation[0]) {
                        Message message = new Message();
                        message.obj = spotView;
                        // restoreView only uses the view field, so the message contents are not
                        // read.
                        restoreView.handleMessage(message);
                    }
                    if (finishedAnimation[0] && callback != null) {
                        Message finishMessage = new Message();
                        finishMessage.arg1 = Utils.booleanToInt(false);
                        callback.handleMessage(finishMessage);
                    }
                }
                else {
                  // Example: if the response comes first, this sets removed and onAnimationEnd
                  // later reports success; if the fade ended first, this branch reports.
                  removed[0] = true;
                    if (finishedAnimation[0] && callback != null) {
                        Message finishMessage = new Message();
                        finishMessage.arg1 = Utils.booleanToInt(removed[0]);
                        callback.handleMessage(finishMessage);
                    }
                }
            }
        };

        //Fade out animation.
        new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                if (spotView != null && spotView.getContext() != null) {
                    Animation animation = AnimationUtils.loadAnimation(spotView.getContext(), R.anim.thg_item_fade_out);
                    if (animation != null) {
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Set before the checks so a response arriving later knows the
                                // fade is over and reports by itself.
                                finishedAnimation[0] = true;
                                if (removeError[0]) {
                                    // restoreView ignores its message, so null is passed.
                                    restoreView.handleMessage(null);
                                    if (callback != null) {
                                        Message finishMessage = new Message();
                                        finishMessage.arg1 = Utils.booleanToInt(false);
                                        callback.handleMessage(finishMessage);
                                    }
                                } else {
                                    // If the response has not arrived yet, neither flag is set and
                                    // finishRemove does the reporting.
                                    if (removed[0] && callback != null) {
                                        Message finishMessage = new Message();
                                        finishMessage.arg1 = Utils.booleanToInt(removed[0]);
                                        callback.handleMessage(finishMessage);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        spotView.startAnimation(animation);
                    }
                }
                return true;
            }
        }.handleMessage(null);

        // The response may arrive before or after the fade ends; both orders are handled above.
        this.item.remove(finishRemove);
    }

    @Override
    public void updateViewSizeAndPosition() {
        // Places the view from the item's stored position without animation.
        updateViewSizeAndPosition(item.getPercentagePosition(), false, null);
    }

    @Override
    public void processLongPressEvent() {
        if (popupWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupContentView = layoutInflater.inflate(R.layout.view_radiometry_item_information, null);
            // The true flag makes the popup focusable; with a background drawable set, a touch
            // outside it dismisses it.
            popupWindow = new PopupWindow(popupContentView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            measurementTextView = (TextView)popupContentView.findViewById(R.id.measurementTextView);
            ImageView itemDetailsImage = (ImageView)popupContentView.findViewById(R.id.itemDetailsImage);
            itemDetailsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the popup first. It then stores the item and sensor in the shared
                    // notification-object map under fixed keys and sends the detail request
                    // synchronously. The receivers therefore run before onClick returns and can
                    // read those entries.
                    popupWindow.dismiss();
                    Intent intent = new Intent("SampleViewControllerNeedsToShowDetail");
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataItem", item);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("SampleViewControllerNotificationDataNexusSensor", nexusSensor);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
                }
            });
        }

        // A long press while the popup is already showing does nothing.
        if (!popupWindow.isShowing()) {
            Rect frame = Utils.locateView(spotView);
            // Anchors the popup's top-left at the left and bottom edges of the spot's on-screen
            // rectangle from Utils.locateView.
            popupWindow.showAtLocation(popupContentView, Gravity.TOP | Gravity.LEFT, frame.left, frame.bottom);
            // Filled after showing, because updatePopupWindowContentFromItem only writes while the
            // popup is showing.
            updatePopupWindowContentFromItem();
        }
    }

    /*
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    Private methods.
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    private void updateViewSizeAndPosition(PointF newPercentagePosition, boolean animated, final Handler.Callback animationEndCallback) {
        //Center point to use to update the view.
        PointF centerPoint = Utils.convertPercentageToPoint(new RectF(sampleViewControllerDelegate.getSampleGroupView().getLeft(), sampleViewControllerDelegate.getSampleGroupView().getTop(), sampleViewControllerDelegate.getSampleGroupView().getRight(), sampleViewControllerDelegate.getSampleGroupView().getBottom()), newPercentagePosition);
        //Calculate the new bounds from the center point.
        float multiplier = 0.8f;
        // The box is 0.8 times the default icon size, centred on the point, with each edge cast to
        // int. Example: centre (150, 100) and a 50 by 50 icon give 40 by 40 at left 130, top 80.
        RectF newBounds = new RectF((int)(centerPoint.x - ((float)FLIRMobileApplication.getDefaultIconWidth() * multiplier / 2.0f)), (int)(centerPoint.y - ((float)FLIRMobileApplication.getDefaultIconHeight() * multiplier / 2.0f)), (int)(centerPoint.x + ((float)FLIRMobileApplication.getDefaultIconWidth() * multiplier / 2.0f)), (int)(centerPoint.y + ((float)FLIRMobileApplication.getDefaultIconHeight() * multiplier / 2.0f)));



        // The cast requires the view to sit in a RelativeLayout, which gives it
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)spotView.getLayoutParams();
        layoutParams.width = (int)newBounds.width();
        layoutParams.height = (int)newBounds.height();
        layoutParams.leftMargin = (int)newBounds.left;
        layoutParams.topMargin = (int)newBounds.top;

        final RectF oldBounds = new RectF(layoutParams.leftMargin,layoutParams.topMargin,layoutParams.rightMargin,layoutParams.bottomMargin);
        // Setting the params again triggers a new layout with the changed size and margins.
        spotView.setLayoutParams(layoutParams);

        final RectF imageBounds = new RectF(((ViewGroup)sampleViewControllerDelegate.getSampleGroupView().getParent()).getLeft(),((ViewGroup)sampleViewControllerDelegate.getSampleGroupView().getParent()).getTop(),sampleViewControllerDelegate.getSampleGroupView().getRight(),sampleViewControllerDelegate.getSampleGroupView().getBottom());





        // Runs synchronously once the params are set; didFinishDragging passes its callback here
        // to clear updateInProgress.
        if (animationEndCallback != null) {
            animationEndCallback.handleMessage(null);
        }
    }



    private void animateSpotViewToPoint(final PointF endPosition, final Handler.Callback animationEndCallback) {



    }

    /**
     * Picks one of three texts: disabled, invalid measurement, or the kelvin temperature converted
     * to the locale unit. A disabled item shows the disabled text even when its measurement is
     * also invalid.
     */
    private void updatePopupWindowContentFromItem() {
        if (popupWindow != null && popupWindow.isShowing()) {
            String measurementString = null;
            if (!item.isEnabled()) {
                measurementString = FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_disabled_text);
            }
            else if (!item.isValidMeasurement()) {
                measurementString = FLIRMobileApplication.getInstance().getString(R.string.radiometry_item_not_valid_measurement_text);
            }
            else {
                measurementString = String.format("%s %s", Utils.UnitConverter.kelvinTemperatureToLocaleString(item.getTemperature()),Utils.UnitConverter.localeTemperatureUnit());
            }
            // Example: name Spot, alarm id 2 and measurement text M give "Spot:2 M".
            measurementTextView.setText(String.format("%s:%d %s",item.getName(),item.getAlarmId(),measurementString));

        }
    }

    /*
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    SampleView.ISampleViewDelegate implementation.
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    @Override
    public void didStartDragging(MotionEvent motionEvent) {

    }

    @Override
    public void processDragEvent(MotionEvent motionEvent) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)spotView.getLayoutParams();
        // Moves the view so its centre follows the touch, treating the touch x as in the parent's
        // coordinates. Example: left 100, width 40 and x 150 add 30, so the centre lands at 150.
        // The compound assignment truncates the float sum back to int.
        layoutParams.leftMargin += motionEvent.getX() - spotView.getLeft() - (float)spotView.getWidth() / 2.0f;
        layoutParams.topMargin += motionEvent.getY() - spotView.getTop() - (float)spotView.getHeight() / 2.0f;

        spotView.setLayoutParams(layoutParams);
    }

    @Override
    public void didFinishDragging() {
        if (sampleViewControllerDelegate != null) {
            // Cleared only by onAnimationEnded, which each branch below hands on to
            // updateViewSizeAndPosition.
            updateInProgress = true;
            final RectF imageBounds = new RectF(sampleViewControllerDelegate.getSampleGroupView().getLeft(), sampleViewControllerDelegate.getSampleGroupView().getTop(), sampleViewControllerDelegate.getSampleGroupView().getRight(), sampleViewControllerDelegate.getSampleGroupView().getBottom());

            // The centre in the parent's coordinates, taken from the view's laid-out position
            // after the drag.
            final PointF newSpotCenterPositionInPixels = new PointF(spotView.getLeft() + (float)spotView.getWidth() / 2.0f,spotView.getTop() + (float)spotView.getHeight() / 2.0f);
            final Handler.Callback onAnimationEnded = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    updateInProgress = false;
                    return true;
                }
            };

            // Example: group 0,0 to 300,200 and centre (320, 90) lies outside, so the view returns
            // to the item's stored position without contacting the sensor.
            if (!CGExtension.rectContainsPoint(imageBounds,newSpotCenterPositionInPixels)) {
                updateViewSizeAndPosition(item.getPercentagePosition(), true,onAnimationEnded);
            }
            else {
                // The first callback sends the new position; the second only snaps the view back,
                // leaving the item unchanged.
                nexusSensor.controlRequiredRequestOperation((Activity)context,new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        final Handler.Callback callback = onAnimationEnded;
                        // Converts to percent of the group extent, as updateViewSizeAndPosition
                        // places it. Example: x 150 with right 300 gives 50%.
                        PointF newSpotCenterPercentagePosition = new PointF(100.0f * (newSpotCenterPositionInPixels.x / sampleViewControllerDelegate.getSampleGroupView().getRight()),100.0f * (newSpotCenterPositionInPixels.y / sampleViewControllerDelegate.getSampleGroupView().getBottom()));
                        item.updatePosition(newSpotCenterPercentagePosition, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                            @Override
                            public void handleResponse(JSONObject jsonObject, Error error) {
                                // Runs on success or error alike and re-places from
                                // item.getPercentagePosition, so the view shows whatever position
                                // the item now holds.
                                updateViewSizeAndPosition(item.getPercentagePosition(), true, callback);
                            }
                        });

                        return true;
                    }
                }, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        updateViewSizeAndPosition(item.getPercentagePosition(), true, onAnimationEnded);
                        return true;
                    }
                });
            }
        }

    }

    @Override
    public void didCancelDragging() {
        // A cancelled drag returns the view to the item's stored position at once, without
        // animation.
        updateViewSizeAndPosition(item.getPercentagePosition(), false, null);
    }

    @Override
    public void didDisappearedView() {
        // Closes the popup when the view stops being visible, so it is not left showing over
        // nothing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void unregisterLocalBroadcastNotifications() {
        // getInstance returns the process-wide manager, so this removes the receivers that the
        // constructor registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(thgItemSpotChangedStatusNotificationNotificationBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver);
    }

    /*
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    Broadcast notifications.
    ------------------------------------------------------------------------------------------------------------------------------------------------------
    */

    private BroadcastReceiver thgItemSpotChangedStatusNotificationNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The changed item is read from the shared map, not the intent, and compared to this
            // controller's item with equals.
            THGSpotItem thgItem = (THGSpotItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemSpotNotificationDataItem");
            if (thgItem != null && thgItem.equals(item)) {
                // Skips moving while the user drags or a finished drag is still being applied, so
                // the broadcast does not pull the view away mid-gesture.
                if (!spotView.isUserDraggingView() && !updateInProgress && sampleViewControllerDelegate != null ) {
                    updateViewSizeAndPosition(item.getPercentagePosition(), true, null);
                }
                //enabled value and alarm state.
                spotView.setEnabledView(item.isEnabled());
                // Style and popup text are refreshed even when repositioning was skipped.
                spotView.setAlarmState(item.getAlarmState());
                updatePopupWindowContentFromItem();
            }
        }
    };

    private BroadcastReceiver thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads a different map key from the status receiver.
            THGItem thgItem = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("THGItemNotificationDataItem");
            // Only the popup is dismissed here; the view is left in place.
            if (thgItem != null && thgItem.equals(item) && popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    };
}
