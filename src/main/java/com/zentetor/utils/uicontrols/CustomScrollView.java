/*
 * A ScrollView that passes every scroll offset change to one optional listener and also tells it
 * when scrolling stops. A stop is reported when a touch ends with up, cancel or outside. It is
 * reported again when a fling started through fling() slows to under 2 px per step or reaches
 * either end, with isFling linking fling() to that check.
 */
package com.zentetor.utils.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	
	private OnScrollViewListener onScrollViewListener = null;

	private boolean isFling = false;
	
    public interface OnScrollViewListener {
        void onScrollChanged(CustomScrollView scrollView, int left, int top,  int oldLeft, int oldTop);
        void onScrollStopped(CustomScrollView scrollView);
    }
    
	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
    	this.onScrollViewListener = onScrollViewListener;
    }
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		if(onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
		
		super.onScrollChanged(l, t, oldl, oldt);

		// The end test reads getChildAt(0), so a fling needs the view to hold a child.
		if(isFling) {
			
			// The fling counts as stopped when it moves less than 2 px per step, or reaches the
			// top or the bottom (the content's height less the view's height inside its padding).
			if(Math.abs(t - oldt) < 2 || (t >= this.getChildAt(0).getMeasuredHeight() - (this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom()) || t==0)) {
				if(onScrollViewListener != null) {
					onScrollViewListener.onScrollStopped(this);
				}
				
				// Clearing the flag limits the stop event to one per fling.
				isFling = false;
			}
			
		}
	}
	
	@Override    
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return super.onInterceptTouchEvent(event);    
	}
		
	@Override    
	public boolean onTouchEvent(MotionEvent motionEvent) {    		

		super.onTouchEvent(motionEvent);    		    		
		    		
		if (motionEvent.getAction() == MotionEvent.ACTION_UP
				|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {

			if(onScrollViewListener != null) {
				onScrollViewListener.onScrollStopped(this);
			}
		}
	    
		// Returns true for every event, whatever super returned, so this view keeps the whole
		// gesture.
		return true;
	}
		
	@Override
	public void fling(int velocityY) {    		

		super.fling(velocityY);
		// The flag is set after super starts the fling, so the following onScrollChanged calls
		// test for its end.
		isFling = true;
	}
}
