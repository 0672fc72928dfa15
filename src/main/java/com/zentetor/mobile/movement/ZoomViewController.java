/*
 * Turns two-finger scale gestures into zoom-percentage changes on the sensor's active camera, but
 * only while started. start and stop flip a flag, and handleOnTouch forwards touch events to the
 * ScaleGestureDetector only while that flag is set. At gesture start the listener records the
 * finger span and the camera's zoom. Each scale event rescales that starting zoom by how far the
 * span has changed, clamps it to 0..1 and sends it through the sensor's coalescedRequest. The zoom
 * is written in the callback only when the request succeeds.
 */
package com.zentetor.mobile.movement;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.Utils;

public class ZoomViewController {

    /**
     * Floor for zoomStartValue, so a camera at 0% zoom can still zoom in: 0 times any scale stays
     * 0, but from 0.1 a doubled span gives 0.2, which is 20%.
     */
    private static final float MINIMUM_ZOOM_START_VALUE = 0.1f;
    private static final float PINCH_GESTURE_MINIMUM_VALUE = 1.0f;
    /**
     * A pinch that would leave the zoom at 10% or below snaps it to 0; for example, 0.08 gives 8,
     * which is at most 10, so 0 is used.
     */
    private static final float MINIMUM_PRECISION_PINCH_ZOOM_PERCENTAGE_VALUE = 10.0f;

    private NexusSensor nexusSensor = null;

    private boolean active = false;
    private ScaleGestureDetector zoomGestureDetector = null;

    /**
     * The following values are written in onScaleBegin or onScale and read later by the request
     * callback; each is -1 until the first gesture.
     */
    private float firstSpan = -1f;
    private float lastScale = -1f;
    private float firstZoomPercentage = -1f;
    private float zoomPerOne = -1f;
    private float zoomStartValue = -1f;


    /**
     * Constructs a new ZoomViewController instance.
     *
     * @param nexusSensor The instance of the NexusSensor.
     */
    public ZoomViewController(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
        this.zoomGestureDetector = new ScaleGestureDetector(FLIRMobileApplication.getInstance().getBaseContext(), new ZoomListener());
    }


    /**
     * Returns if the ZoomViewController instance is active and should perform actions on zoom.
     *
     * @return Whether the ZoomViewController instance should perform actions on zoom.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Activates the ZoomViewController instance.
     */
    public void start() {
        this.active = true;
    }

    /**
     * Deactivates the ZoomViewController instance.
     */
    public void stop() {
        stop(null);
    }

    /**
     * Deactivates the ZoomViewController instance.
     *
     * @param callback The callback that will be called after the ZoomViewController instance is deactivated.
     */
    public void stop(Handler.Callback callback) {
        this.active = false;
        if (callback != null) {
            // The callback runs synchronously with a null message, so callers must not read fields
            // from it.
            callback.handleMessage(null);
        }
    }

    /**
     * Handles the touch event.
     *
     * @param event The touch event.
     */
    public void handleOnTouch(MotionEvent event) {
        if (active) {
            this.zoomGestureDetector.onTouchEvent(event);
        }
    }

    // Private inner-class for listening to zooming events.
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private boolean isPinchGesture(float scale) {
            // A span ratio below 1 means the fingers are closer than at gesture start (zooming
            // out); exactly 1 is neither pinch nor zoom.
            return PINCH_GESTURE_MINIMUM_VALUE > scale;
        }

        private boolean isZoomGesture(float scale) {
            return PINCH_GESTURE_MINIMUM_VALUE < scale;
        }

        private boolean isBelowPinchPrecisionValue(long zoomPercentage) {
            return MINIMUM_PRECISION_PINCH_ZOOM_PERCENTAGE_VALUE >= zoomPercentage;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            firstSpan = detector.getCurrentSpan();
            // Snapshot used to check the direction of later changes; the same percentage is
            // rescaled to 0..1 below (50% becomes 0.5).
            firstZoomPercentage = nexusSensor.getActiveCamera().getZoomPercentage();
            zoomPerOne = nexusSensor.getActiveCamera().getZoomPercentage() / 100f;
            zoomStartValue = zoomPerOne * detector.getScaleFactor();
            if (zoomStartValue < MINIMUM_ZOOM_START_VALUE) {
                zoomStartValue = MINIMUM_ZOOM_START_VALUE;
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The ratio is taken against the span at gesture start, not the previous event, so the
            // zoom follows total finger travel; for example, span 200 to 300 gives 1.5, and a
            // start of 0.4 gives 0.6, which is 60%.
            lastScale = detector.getCurrentSpan() / firstSpan;

            // Limit between 0 and 1
            zoomPerOne = Math.min(1, Math.max(0, zoomStartValue * lastScale));
            if (isPinchGesture(lastScale) && isBelowPinchPrecisionValue((long) (zoomPerOne * 100))) {
                zoomPerOne = 0.0f;
            }

            nexusSensor.coalescedRequest(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean success = Utils.intToBoolean(msg.arg1);
                    if (success) {
                        // The zoom is written only if it moves past the starting percentage in the
                        // gesture's direction, so spreading never lowers it and pinching never
                        // raises it. lastScale and zoomPerOne are read when the callback runs and
                        // may already hold a later event's values.
                        if ((isZoomGesture(lastScale) && (firstZoomPercentage < ((long) (zoomPerOne * 100))))) {
                            nexusSensor.getActiveCamera().setZoomPercentage((long) (zoomPerOne * 100), null);
                        }
                        if ((isPinchGesture(lastScale) && (firstZoomPercentage > ((long) (zoomPerOne * 100))))) {
                            nexusSensor.getActiveCamera().setZoomPercentage((long) (zoomPerOne * 100), null);
                        }
                    }
                    return true;
                }
            });
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
