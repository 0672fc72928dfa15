/*
 * Abstract base for a draggable sample marker laid over an image group; subclasses supply the
 * shape and the enabled and alarm styling. Touch events go to processDragEvent. It forwards them
 * to the registered delegate only while editing is on: one didStartDragging per gesture, then
 * every event until the gesture ends, then a finish. setEditingSample opens or closes that gate
 * and clears the dragging flag. cancelDragEvent and loss of visibility let the delegate reset its
 * own state.
 */
package com.zentetor.mobile.radiometry.samples;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class SampleView extends RelativeLayout {

    private static final RectF DEFAULT_ORIGINAL_BOUNDS = new RectF(0f, 0f, 0f, 0f);

	protected boolean editing = false;    //If the zone is being edited (has the circle around it).
    protected boolean enabled = true;    //If the zone is enabled or disabled.
    protected View shapeView = null;     //The view that defines the shape. It could be a cross a rectangle etc.
    /**
     * May stay null; every call through it is guarded, so an unset delegate just drops the events.
     */
    private ISampleViewDelegate sampleViewDelegate = null;
    /**
     * True from the first non-ending event of a gesture until an up, outside or cancel event,
     * cancelDragEvent, or setEditingSample; the controller reads it to skip repositioning during a
     * drag.
     */
    private boolean isUserDraggingView = false;
    /**
     * Mirrors editing; it gates processDragEvent and is also that method's return value.
     */
    private boolean shouldProcessDragEvent = false;
    private RectF originalBounds = DEFAULT_ORIGINAL_BOUNDS;

    public SampleView(Context context) {
        super(context);
    }

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SampleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSampleViewDelegate(ISampleViewDelegate sampleViewDelegate) {
        this.sampleViewDelegate = sampleViewDelegate;
    }

    public boolean isUserDraggingView() {
        return isUserDraggingView;
    }

	/**
	 * Requires the subclass to have set shapeView before the first call, since requestLayout is
	 * called on it.
	 */
	public void setEditingSample(boolean editing) {
		this.editing = editing;
        if (editing) {
            shouldProcessDragEvent = true;
        }
        else {
            shouldProcessDragEvent = false;
        }

        shapeView.requestLayout();
        // Clears the flag without telling the delegate, so a drag cut off by leaving edit mode
        // sends no finish or cancel.
        isUserDraggingView = false;
	}

    public abstract void setEnabledView(boolean enabled);

    public abstract void setAlarmState(int alarmState);

    /**
     * Returns false whenever editing is off, and then nothing is forwarded.
     */
    public boolean processDragEvent(MotionEvent motionEvent) {
        if (shouldProcessDragEvent) {
            if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP && motionEvent.getActionMasked() != MotionEvent.ACTION_OUTSIDE && motionEvent.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                // Example: a down and two moves give one didStartDragging and three
                // processDragEvent calls, and the following up gives one didFinishDragging.
                if (!isUserDraggingView && sampleViewDelegate != null) {
                    sampleViewDelegate.didStartDragging(motionEvent);
                }
                isUserDraggingView = true;
                if (sampleViewDelegate != null) {
                    sampleViewDelegate.processDragEvent(motionEvent);
                }
            }
            else {
                isUserDraggingView = false;
                if (sampleViewDelegate != null) {
                    sampleViewDelegate.didFinishDragging();
                }
            }
        }
        return shouldProcessDragEvent;
    }

    public void cancelDragEvent() {
        isUserDraggingView = false;
        if (sampleViewDelegate != null) {
            sampleViewDelegate.didCancelDragging();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // INVISIBLE or GONE, of this view or of an ancestor, both reach the delegate.
        if (visibility != View.VISIBLE && sampleViewDelegate != null) {
            sampleViewDelegate.didDisappearedView();
        }
    }



    public interface ISampleViewDelegate {

        public void didStartDragging(MotionEvent motionEvent);

        public void processDragEvent(MotionEvent motionEvent);

        public void didFinishDragging();

        public void didDisappearedView();

        public void didCancelDragging();

    }

	}
