/*
 * Turns single-finger drags on a video view into pan/tilt speed requests, and turns flings into a
 * hand-off to an inertia routine owned by the delegate. Each touch event goes first through a
 * double-tap detector and a pinch detector, whose listeners set flags and stop motion; the
 * per-action switch then reads those flags. Drag velocity comes from a VelocityTracker, is scaled
 * by view size and current zoom in performPTMotion, and is sent through the delegate. Touch
 * handling does nothing until start() is called and stops again after stop(), and the data source
 * also decides whether the parent view may intercept touches.
 */
package com.zentetor.mobile.movement;

import android.support.v4.view.VelocityTrackerCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;

import com.zentetor.mobile.FLIRMobileApplication;

/**
 * Flags below are shared between handleOnTouch and the two listener classes, so the order in which
 * events reach them matters.
 */
public class GestureControl {

	/**
	 * Interface to notify about PTSpeed changes and inertial start
	 */
    public interface IGestureControlDelegate
    {
        void setPTSpeed(float fSpeedX, float fSpeedY);
        void startInertia();
        void stopPTMovement();
    }

    /**
	 * Interface to get data from host activity for gesture detection
	 */
    public interface IGestureControlDataSource
	{
		double getCurrentZoomDegrees();
        boolean hasSensorToken();
	}

	private final static float DEFAULT_ZOOM_DEGREES = 30.0f;
	private final static float DEFAULT_VIDEO_ASPECT_RATIO = 1;
    private final static int NO_MOTION_DETECTED = 0;
    private final static int MINIMUM_MOVE_EVENTS_TO_DETECT_MOVEMENT = 3;

	private final static int VELOCITY_OF_PIXELS_PER_SECONDS = 1000;
	
	/**
	 * Gates handleOnTouch; it is set by start() and cleared by stop().
	 */
	private boolean active = false;
	private float videoAspectRatio = DEFAULT_VIDEO_ASPECT_RATIO;
	/**
	 * The listeners are inner classes, so they read and write this object's flags directly.
	 */
	private GestureDetector doubleTapGestureDetector = null;
	private ScaleGestureDetector zoomGestureDetector = null;
	private IGestureControlDelegate gestureControlDelegate = null;
	private IGestureControlDataSource gestureControlDataSource = null;

    private View view = null;
    private boolean canSwipe = false;
	private VelocityTracker velocityTracker = null;
    /**
     * True while a drag or fling is driving the camera; the owner reads it, for example to ignore
     * other motion sources during a touch pan.
     */
    private boolean isPTMoving = false;
    /**
     * Set when a fling starts inertia, so the following ACTION_UP leaves isPTMoving set until the
     * inertia owner clears it.
     */
    private boolean inertia = false;
    /**
     * Counts ACTION_MOVE events since the last fresh ACTION_DOWN; isPTMoving only becomes true
     * after a few moves, so a tap with slight jitter is not reported as movement.
     */
    private int motionDetectionFilter = NO_MOTION_DETECTED;
	/**
	 * Set by the pinch listener and cleared only on a fresh ACTION_DOWN, so panning and flings
	 * stay off for the rest of a touch that included a pinch.
	 */
	private boolean scaleGestureDetected = false;
	/**
	 * Set on the second down of a double tap and cleared on up/cancel, so that touch neither
	 * resets state nor pans.
	 */
	private boolean doubleTapDetected = false;

    /**
     * The view is kept for its size, used to scale speeds, and for its parent, used to control
     * touch interception.
     */
    public GestureControl(View view){

        this.view = view;
        doubleTapGestureDetector = new GestureDetector(FLIRMobileApplication.getInstance().getApplicationContext(), new DoubleTapGestureListener());
        zoomGestureDetector = new ScaleGestureDetector(FLIRMobileApplication.getInstance().getBaseContext(), new ZoomListener());
    }

    public boolean isActive()
    {
        return active;
    }

    public void setVideoAspectRatio(float videoAspectRatio)
    {
        this.videoAspectRatio = videoAspectRatio;
    }

    public void setGestureControlDelegate(IGestureControlDelegate gestureControlDelegate)
    {
        this.gestureControlDelegate = gestureControlDelegate;
    }

    public void setGestureControlDataSource(IGestureControlDataSource gestureControlDataSource)
    {
        this.gestureControlDataSource = gestureControlDataSource;
    }

    public boolean getIsPTMoving()
    {
        return isPTMoving;
    }
    
    public void setIsPTMoving(boolean isPTMoving)
    {
        this.isPTMoving = isPTMoving;
    }
    
    public void start()
    {
        active = true;
    }

    /**
     * Stops camera motion through the delegate before going inactive, so no inertia keeps running
     * after touches are ignored.
     */
    public void stop()
    {
        stopMotionInertia();
        active = false;
    }

    /**
     * Typically called from the host view's touch listener with every event; nothing happens
     * unless start() was called.
     */
    public void handleOnTouch(MotionEvent motionEvent)
    {
	    if (active)
        {
            // Detectors are fed before the switch so their callbacks (onDoubleTap, onScaleBegin,
            // onFling) have already updated the flags the switch reads for this same event.
            doubleTapGestureDetector.onTouchEvent(motionEvent);
		    zoomGestureDetector.onTouchEvent(motionEvent);
		
		    int idx = motionEvent.getActionIndex();
		    int action = motionEvent.getActionMasked();
		    int pointerId = motionEvent.getPointerId(idx);
		    // Only single-pointer events drive panning; events with two or more pointers only
		    // reach the detectors and the interception logic below.
		    if (motionEvent.getPointerCount() == 1)
		    {
	            switch (action)
	            { 
	                case MotionEvent.ACTION_DOWN:
	                {    	
	                    // GestureDetector reports onDoubleTap on the second ACTION_DOWN, which is
	                    // fed just above, so a double tap skips this reset and the tracker is
	                    // never created for that touch.
	                    if(!doubleTapDetected)
	                    {           	
	                    	scaleGestureDetected = false;
	                    	inertia = false;
	                    	motionDetectionFilter = NO_MOTION_DETECTED;
		                    // The tracker is reused between touches and released on up/cancel; a
		                    // fresh gesture starts with no history.
		                    if (velocityTracker == null) {
		                        velocityTracker = VelocityTracker.obtain();
		                    }
		                    else {
		                        velocityTracker.clear();
		                    }
		                    velocityTracker.addMovement(motionEvent);
	                        // Touching the view halts any current motion or inertia before a new
	                        // drag starts.
	                        if (gestureControlDelegate != null){
		                        gestureControlDelegate.stopPTMovement();
	                        } 
	                    }
	                    break;
	                }
	                case MotionEvent.ACTION_UP:
	                {
                        // GestureDetector calls onFling while handling this same ACTION_UP, before
                        // the switch, so inertia is already true here after a fling and isPTMoving
                        // stays set.
                        if (!inertia){
                            isPTMoving = false;
                        }
	                    
	                    // No break in order to process as MotionEvent.ACTION_CANCEL - do not change
	                }
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                {
	                    doubleTapDetected = false;
	                    if (velocityTracker != null)
	                    {	
		                    velocityTracker.recycle();
	                    }
                        velocityTracker = null;
	                    break;
	                }
	                // Each move recomputes velocity in pixels per second over the tracked history
	                // and sends a new speed; the owner decides how often to forward it.
	                case MotionEvent.ACTION_MOVE:
	                {
	                	if(!doubleTapDetected && !scaleGestureDetected && velocityTracker != null)
	                    {           	
		                    velocityTracker.addMovement(motionEvent);
		                    velocityTracker.computeCurrentVelocity(VELOCITY_OF_PIXELS_PER_SECONDS);
		                    // pointerId comes from the action index, which is 0 for move events,
		                    // i.e. the single finger.
		                    performPTMotion(VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId), VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId));
		                    // Post-increment: the comparison sees 0, 1, 2, 3, 4 on successive
		                    // moves, so isPTMoving first becomes true on the fifth move after the
		                    // down.
		                    if(motionDetectionFilter++ > MINIMUM_MOVE_EVENTS_TO_DETECT_MOVEMENT){
                                isPTMoving = true;
                            }    
	                    }
	                    break;
	                }
	            }
		    }
		
	        // Claims the touch stream for this view when the sensor has a token and only one
	        // finger is down; once a second finger appears during a touch, canSwipe latches true
	        // until the touch ends, letting the parent intercept, e.g. to swipe.
	        if (view != null && view.getParent() != null && gestureControlDataSource != null)
	        {
                // Allow swipe only when more than one finger
                if (!canSwipe) {
                    canSwipe = motionEvent.getPointerCount() > 1;
                }

                view.getParent().requestDisallowInterceptTouchEvent(gestureControlDataSource.hasSensorToken() && !canSwipe);

                // Reset allow swipe flag at the end
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP ||
                    motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                    motionEvent.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    canSwipe = false;
                }
	        }
        }
    }

    /**
     * Converts a finger speed into a zoom-scaled pan/tilt speed. Example: 500 px/s on a 1000 px
     * wide view gives -0.5, times 30 degrees zoom gives -15; 200 px/s on an 800 px high view with
     * aspect 1.5 gives 0.25 times 20 gives 5.
     */
    private void performPTMotion(float speedPixelsPerSecondX, float speedPixelsPerSecondY)
    {
        // Compute speeds relative to view size
        float fSpeedXPercentPerSecond = -speedPixelsPerSecondX / view.getWidth();
        // X is negated and Y is not, so the horizontal and vertical signs sent to the delegate
        // differ from raw screen direction.
        float fSpeedYPercentPerSecond = speedPixelsPerSecondY / view.getHeight();

        double currentZoomDegrees = -1;
		if (gestureControlDataSource != null){
			currentZoomDegrees = gestureControlDataSource.getCurrentZoomDegrees();
		}
		
		// Falls back to 30 degrees when there is no data source or it reports a non-positive zoom
		// such as -1.
		if(currentZoomDegrees <= 0)
			currentZoomDegrees = DEFAULT_ZOOM_DEGREES;
	
		double zoomHDegrees = currentZoomDegrees;
		// Vertical field of view is derived from the horizontal one by the video aspect ratio; a
		// ratio of 0 or below counts as 1.
		double zoomVDegrees = currentZoomDegrees / (videoAspectRatio > 0 ? videoAspectRatio : DEFAULT_VIDEO_ASPECT_RATIO);

        // Apply zoom ratio
        fSpeedXPercentPerSecond = (float)(fSpeedXPercentPerSecond * zoomHDegrees);
        fSpeedYPercentPerSecond = (float)(fSpeedYPercentPerSecond * zoomVDegrees);

        if (gestureControlDelegate != null) 
        {
            gestureControlDelegate.setPTSpeed(fSpeedXPercentPerSecond, fSpeedYPercentPerSecond);
        }
    }

    /**
     * Shared by stop(), single tap and double tap, so any tap cancels delegate-driven motion and
     * inertia.
     */
    private void stopMotionInertia()
    {
        if (gestureControlDelegate != null){
        	gestureControlDelegate.stopPTMovement();
        }

        isPTMoving = false;
        inertia = false;
    }

    /**
     * Only onScaleBegin has an effect: it blocks panning for the rest of the touch; scale values
     * themselves are not used.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector){}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaleGestureDetected = true;
			return true;
		}
	}

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Fires only once the double-tap timeout has passed, so a lone tap stops motion without
         * conflicting with double-tap handling.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            stopMotionInertia();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e){
	        doubleTapDetected = true;
	        stopMotionInertia();
	        return true;
        }

        /**
         * A fling not preceded by a pinch sends one last speed from the fling velocity and then
         * asks the delegate to take over with inertia; inertia is only flagged when a delegate
         * exists.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	
            if(!scaleGestureDetected)
            {
                performPTMotion(velocityX, velocityY);
                if (gestureControlDelegate != null){
                    inertia = true;
                    gestureControlDelegate.startInertia();
                }
            }

            return  super.onFling(e1, e2, velocityX, velocityY);
        }        
    }
}
