/*
 * A SeekBar shown vertically: measuring, sizing and drawing swap width and height and rotate the
 * canvas a quarter turn, and touches map from Y so the top is the maximum. The thumb follows the
 * user's drag, while the secondary progress follows values pushed through setProgressAndThumb.
 * After a release, a one-second poll of the data source waits for its value to settle and then
 * moves the thumb onto the secondary progress. The change listener is kept here and called
 * directly.
 */
package com.zentetor.utils.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.SeekBar;

public class CustomSliderBar extends SeekBar {

	// listener for the slider
	private OnSeekBarChangeListener onSeekBarChangeListener = null;

	// constants
	private static final int SLIDER_UPDATE_TIME = 1000;
	private static final int DEFAULT_FADE_DURATION = 500;

	// animations
	private Animation animationFadeIn = new AlphaAnimation(0f, 1f);
	private Animation animationFadeOut = new AlphaAnimation(1f, 0f);

	/**
	 * Value from the previous poll. -1 means no poll yet, so a source whose first read is -1
	 * already counts as unchanged.
	 */
	private int lastRealValue = -1;

	private ICustomSliderBarDataSource customSliderBarDataSource = null;

	public static interface ICustomSliderBarDataSource {
		public int getRealValue();
	}

	public void setCustomSliderBarDataSource(ICustomSliderBarDataSource customSliderBarDataSource) {
		this.customSliderBarDataSource = customSliderBarDataSource;
	}

	/**
	 * Last value reported to the listener, so onProgressChanged fires only when the progress
	 * actually changes.
	 */
	private int lastProgress = 0;
	
  /**
   * While true, a release has left the thumb where the user put it, and setProgressAndThumb moves
   * only the secondary progress.
   */
  private boolean progressSetByUser = false;
	private boolean isBeingDraggedByUser = false;
  private boolean realValueStoppedChanging = false;

	private Handler updateSecondaryProgressTaskHandler = new Handler();

	private Runnable updateSecondaryProgressTask = new Runnable() {

		@Override
		public void run() {

			if(customSliderBarDataSource != null) {
				
			  int realValue = customSliderBarDataSource.getRealValue();
			  
				// Settling needs two equal reads in a row. Reads 5, 7, 7, 7 repost after 5, after
				// the first 7 and after the second 7 (which sets the flag). The last 7 snaps the
				// thumb and ends polling.
				if(realValue == lastRealValue) {

				  if(realValueStoppedChanging) {
				    progressSetByUser = false;
				    realValueStoppedChanging = false;
				    setProgressAndThumb(getSecondaryProgress());
				    lastRealValue = -1;
				  } else {
				    realValueStoppedChanging = true;
				    updateSecondaryProgressTaskHandler.postDelayed(updateSecondaryProgressTask, SLIDER_UPDATE_TIME);
	          lastRealValue = realValue;
				  }
				}
				else {
					updateSecondaryProgressTaskHandler.postDelayed(updateSecondaryProgressTask, SLIDER_UPDATE_TIME);
					lastRealValue = realValue;
					realValueStoppedChanging = false;
				}
			}
		}
	};
	
	
	// Init.

	public CustomSliderBar(Context context) {
		super(context);		
		init();
	}

	public CustomSliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSliderBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// Public Methods.

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Height is passed as the width so the horizontal SeekBar lays its track along the view's
		// vertical side.
		super.onSizeChanged(h, w, oldh, oldw);
		invalidate();
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped for super and the result is swapped back, so the view is as tall
		// as a horizontal bar would be wide.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(canvas != null) {		
			// Rotating -90 degrees and then shifting by -height fits the horizontal drawing into
			// the vertical view, with the minimum at the bottom.
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);

			super.onDraw(canvas);
		}

	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
		// The listener is kept here and not passed to super, so SeekBar never calls it. This class
		// calls it from moves and from setProgressAndThumb, always with fromUser true.
		this.onSeekBarChangeListener = onSeekBarChangeListener;
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean returnValue = true;

		if (getParent() != null) {
			// This is requested before the enabled check, so parents such as scroll views cannot
			// take over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		if (!isEnabled()) {
			returnValue = false;
		} 
		else {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			
				// Down does not call super, so pressing alone leaves the progress unchanged; only
				// move events set it.
				isBeingDraggedByUser = true;
				
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStartTrackingTouch(this);
				}

				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_MOVE:

				super.onTouchEvent(event);

				// Y maps inversely: with max 100 and height 200, y 50 gives 100 - 25 = 75. Values
				// beyond the view are clamped to 0..max.
				int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

				if (progress < 0) {
					progress = 0;
				}

				if (progress > getMax()) {
					progress = getMax();
				}
				
				setProgressAndThumb(progress);

				if (progress != lastProgress) {
					
					lastProgress = progress;
					
						if (onSeekBarChangeListener != null) {
							onSeekBarChangeListener.onProgressChanged(this, progress, true);
						}
				}

				onSizeChanged(getWidth(), getHeight(), 0, 0);
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_UP:
				
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStopTrackingTouch(this);
				}

				isBeingDraggedByUser = false;

				// Keeps the thumb at the released position until the poll sees the real value
				// settle.
				progressSetByUser = true;
				realValueStoppedChanging = false;

				// Removing first keeps only one pending poll when releases come quickly.
				updateSecondaryProgressTaskHandler.removeCallbacks(updateSecondaryProgressTask);
				updateSecondaryProgressTaskHandler.postDelayed(updateSecondaryProgressTask, SLIDER_UPDATE_TIME);
	
				setPressed(false);
				setSelected(false);
				
				break;

			case MotionEvent.ACTION_CANCEL:
				
				isBeingDraggedByUser = false;
				// Cancel drops the user's position, so later setProgressAndThumb calls move the
				// thumb and the secondary progress together.
				progressSetByUser = false;
				realValueStoppedChanging = false;

				updateSecondaryProgressTaskHandler.removeCallbacks(updateSecondaryProgressTask);
				
				super.onTouchEvent(event);
				setPressed(false);
				setSelected(false);
				break;
			}
		}

		return returnValue;
	}
	
	/**
	 * The CustomSliderBar progress is set on the following cases:
	 * When it is being dragged by the user it will just update the progress.
	 * When it is not being dragged and the progress was not set by the user it
	 * will update both the progress and the secondary progress.
	 * When it is not being dragged and the progress was set by the user it will
	 * only update the secondary progress.
	 * The listener is notified whenever the progress value changes.
	 */
	public synchronized void setProgressAndThumb(int progress) {

		if(isBeingDraggedByUser) {
			setProgress(progress);
		} else {
			if(!progressSetByUser) {
				setProgress(progress);
				setSecondaryProgress(progress);
			} else {
				setSecondaryProgress(progress);
			}
		}
		
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		
		if (progress != lastProgress) {	
			lastProgress = progress;
			
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onProgressChanged(this, progress, true);
			}
		}
	}

	public synchronized void setMaximum(int maxValue) {
		setMax(maxValue);
	}

	public synchronized int getMaximum() {
		return getMax();
	}

	public void hideViewWithFadeEffect() {
		startAnimation(animationFadeOut);
	}

	public void showViewWithFadeEffect() {
		setVisibility(View.VISIBLE);
		startAnimation(animationFadeIn);
	}

	public void hideView() {
		setVisibility(View.GONE);
	}

	public void showView() {
		setVisibility(View.VISIBLE);
	}

	// Private Methods.
	
	private void init() {
		
		animationFadeIn.setDuration(DEFAULT_FADE_DURATION);
		animationFadeOut.setDuration(DEFAULT_FADE_DURATION);

		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Fading in makes the view visible before the animation starts; fading out leaves
				// the view GONE afterwards.
				setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		animationFadeOut.setDuration(DEFAULT_FADE_DURATION);
		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}		
}
