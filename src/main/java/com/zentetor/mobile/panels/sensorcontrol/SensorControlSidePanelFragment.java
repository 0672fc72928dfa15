/*
 * Shows a toolbar of controls from an XmlPanelViewController named "Toolbar" that slides in and
 * out sideways by dragging or tapping an arrow button. Position is the container's xFraction,
 * which runs from 0 (open) to minus the scroll view's width over the container's width (closed).
 * Until the user touches the arrow, each layout pass snaps the panel closed. The controller
 * lifecycle works as in the other panel fragment: it is built once both activity and container
 * exist, and a handler task reloads data until the callback reports success, then starts the
 * controller. The view stays invisible until a reload succeeds and is hidden again after a failed
 * one.
 */
package com.zentetor.mobile.panels.sensorcontrol;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.XmlPanelViewController;
import com.zentetor.mobile.xmlmenu.viewcells.CustomGridLayout;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.uicontrols.FragmentTranslateContainer;

public class SensorControlSidePanelFragment extends Fragment implements CustomGridLayout.ICustomGridLayoutDelegate {

	private Activity parentActivity = null;
	private NexusSensor nexusSensor = null;
	private FragmentTranslateContainer fragmentTranslateContainer;
	private ImageButton arrowImageButton;
	private ScrollView sidePanelScrollView;
		
	/**
	 * Open or closed state; it picks the direction of the click animation and which arrow icon is
	 * shown.
	 */
	private boolean isSidePanelDisplayed = false;
	/**
	 * Set only when a move actually shifted the panel, so that the click that follows a drag does
	 * not also toggle it.
	 */
	private boolean isBeingDragged = false;

	private float initialDragXPosition = 0;
	private float initialPosition = 0;
	/**
	 * Until true, the layout listener keeps forcing the closed position.
	 */
	private boolean hasBeenInteracted = false;
	private View mainView;

	private XmlPanelViewController xmlPanelViewController = null;
	private boolean loadXmlComplete = false;
	private RelativeLayout sensorControlSidePanelContainer = null;
	
	public void setNexusSensor(NexusSensor nexusSensor) {
		this.nexusSensor = nexusSensor;
		if (xmlPanelViewController != null) {
			xmlPanelViewController.setNexusSensor(nexusSensor);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.fragment_sensor_control_side_panel, container, false);

		if (mainView != null) {
			fragmentTranslateContainer = (FragmentTranslateContainer)mainView.findViewById(R.id.sensorControlSidePanelContainerLayout);
			sidePanelScrollView =(ScrollView)mainView.findViewById(R.id.sidePanelScrollView);

			arrowImageButton = (ImageButton)mainView.findViewById(R.id.arrowSidePanelToolbar);
			arrowImageButton.setOnTouchListener(new View.OnTouchListener() {				
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hasBeenInteracted = true;
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {													
						// Remember where we started		
						initialDragXPosition = event.getX();
						// The fraction at touch-down is the reference for telling a drag from a
						// tap.
						initialPosition = fragmentTranslateContainer.getXFraction();
						isBeingDragged = false;
					}
					break;
					case MotionEvent.ACTION_MOVE: {							
						// A touch with no net shift of the panel still counts as a tap and reaches
						// onClick.
						if(fragmentTranslateContainer.getXFraction() != initialPosition){
							isBeingDragged = true;
						}
						
						// Calculate the new position		
						float currentPercentage = fragmentTranslateContainer.getXFraction()  + ((event.getX() - initialDragXPosition)/fragmentTranslateContainer.getWidth());
						// Values outside the closed-to-open range are dropped rather than clamped,
						// so the panel stays put for that move.
						if(currentPercentage >= (-(float)sidePanelScrollView.getWidth()/(float)fragmentTranslateContainer.getWidth()) && currentPercentage <= 0){
							fragmentTranslateContainer.setXFraction(currentPercentage);
						}

					}
					break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						if(isBeingDragged){
							// The panel snaps to whichever end is nearer, using half the closed
							// fraction as the threshold. With a closed fraction of -0.25, a
							// release at -0.1 opens it and a release at -0.2 closes it.
							if(fragmentTranslateContainer.getXFraction() > (-(float)sidePanelScrollView.getWidth()/(float)fragmentTranslateContainer.getWidth()) / 2){
								ObjectAnimator transAnim = ObjectAnimator.ofFloat(fragmentTranslateContainer, "xFraction", fragmentTranslateContainer.getXFraction(), 0f);
								transAnim.setCurrentPlayTime(300);
								transAnim.start();
								isSidePanelDisplayed = true;
								arrowImageButton.setImageResource(R.drawable.ic_action_left_arrow_side_toolbar);
							}else{
								ObjectAnimator transAnim = ObjectAnimator.ofFloat(fragmentTranslateContainer, "xFraction", fragmentTranslateContainer.getXFraction(), (-(float)sidePanelScrollView.getWidth()/(float)fragmentTranslateContainer.getWidth()));
								transAnim.setCurrentPlayTime(300);
								transAnim.start();
								isSidePanelDisplayed = false;
								arrowImageButton.setImageResource(R.drawable.ic_action_right_arrow_side_toolbar);
							}
						}
						break;
					}
					
					if (v != null) {
						if (v.getParent() != null) {
							// This stops ancestors such as a scrolling parent from taking over the
							// gesture mid-drag. Returning false afterwards lets the button's own
							// handling continue, which is what delivers onClick.
							v.getParent().requestDisallowInterceptTouchEvent(true);
						}
					}
					return false;
				}
			});
					
			arrowImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasBeenInteracted = true;
					if(!isBeingDragged){
						// This is the same closed fraction used by the drag code, derived from the
						// widths at the time of the click.
						float percentageToMove = -((float)sidePanelScrollView.getWidth()/(float)fragmentTranslateContainer.getWidth());
						if(isSidePanelDisplayed){														
							// The animation starts from the fixed open or closed end, not from the
							// current fraction.
							ObjectAnimator transAnim = ObjectAnimator.ofFloat(fragmentTranslateContainer, "xFraction", 0, percentageToMove);
							transAnim.setCurrentPlayTime(500);
							transAnim.start();
							
							arrowImageButton.setImageResource(R.drawable.ic_action_right_arrow_side_toolbar);
						}else{							
							ObjectAnimator transAnim = ObjectAnimator.ofFloat(fragmentTranslateContainer, "xFraction", percentageToMove, 0);
							transAnim.setCurrentPlayTime(500);
							transAnim.start();
							
							arrowImageButton.setImageResource(R.drawable.ic_action_left_arrow_side_toolbar);
						}
						isSidePanelDisplayed = !isSidePanelDisplayed;
					}
					
					// Reset here so that the next tap toggles even if the last gesture was a drag.
					isBeingDragged = false;
				
				}
			});

			ViewTreeObserver vto = mainView.getViewTreeObserver();
			if(vto != null && vto.isAlive()){
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// Before any interaction, each layout pass re-applies the closed position
						// for the current widths. After the first interaction, the next pass
						// removes the listener.
						if(!hasBeenInteracted){
							arrowImageButton.setImageResource(R.drawable.ic_action_right_arrow_side_toolbar);
							fragmentTranslateContainer.setXFraction(-(float)sidePanelScrollView.getWidth()/(float)fragmentTranslateContainer.getWidth());
							isBeingDragged = false;
							isSidePanelDisplayed = false;		
						}else{
							// Before API 16 only removeGlobalOnLayoutListener exists; later
							// versions use removeOnGlobalLayoutListener.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					}
				});
			}
			
			sensorControlSidePanelContainer = (RelativeLayout) mainView.findViewById(R.id.sensorControlSidePanelContainer);
			
			// Kept invisible until the first reload reports success.
			mainView.setVisibility(View.INVISIBLE);
		}
		
		initXmlPanelViewController();
		
		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentActivity = activity;

		// Initialization needs both the activity and the container; 
		// whichever becomes available last triggers it
		initXmlPanelViewController();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.parentActivity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(parentActivity != null){
			xmlPanelViewController.registerLocalBroadcast();
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sensorViewControllerSensorNeedsRefreshBroadcastReceiver, new IntentFilter("SensorViewControllerSensorNeedsRefresh"));
			
		}
		// Unlike the panel fragment, this one starts its own polling on resume, with a one-second
		// delay.
		start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(parentActivity != null){
			xmlPanelViewController.unregisterLocalBroadcast();
			LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sensorViewControllerSensorNeedsRefreshBroadcastReceiver);
		}
		stop();
	}
	
	
	private void start() {
		sensorControlPanelHandler.removeCallbacks(sensorControlPanelTask);
		sensorControlPanelHandler.postDelayed(sensorControlPanelTask, 1000);
	}

	private void stop() {
		// loadXmlComplete is left as it is, so after resuming an already loaded panel the
		// controller is started without a reload, unless a refresh broadcast cleared the flag.
		xmlPanelViewController.stop();
	}

	private void initXmlPanelViewController() {
		if (parentActivity != null && sensorControlSidePanelContainer != null) {
			xmlPanelViewController = new XmlPanelViewController(parentActivity, new Rect(sensorControlSidePanelContainer.getLeft(), sensorControlSidePanelContainer.getTop(), sensorControlSidePanelContainer.getRight(), sensorControlSidePanelContainer.getBottom()), "Toolbar");
			if (nexusSensor != null) {
				xmlPanelViewController.setNexusSensor(nexusSensor);
			}
			xmlPanelViewController.getCustomGridLayout().setCustomGridLayoutDelegate(this);
			// The grid is added alone with wrapped width and height, and no label is added.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			sensorControlSidePanelContainer.removeAllViews();
			sensorControlSidePanelContainer.addView(xmlPanelViewController.getCustomGridLayout(), layoutParams);
		}
	}
	
	private BroadcastReceiver sensorViewControllerSensorNeedsRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NexusSensor currentNexusSensor = (NexusSensor)FLIRMobileApplication.getInstance().getNotificationObjects().get("SensorViewControllerNotificationDataNexusSensor");

			if(currentNexusSensor != null && currentNexusSensor.equals(nexusSensor)){
				loadXmlComplete = false;
			}
		}
	};

	private Handler sensorControlPanelHandler = new Handler();
	private Runnable sensorControlPanelTask = new Runnable() {
		@Override
		public void run() {
			if (xmlPanelViewController != null) {
				if(!loadXmlComplete){
					xmlPanelViewController.reloadData(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message m) {
							if(m == null){
								loadXmlComplete = true;
								
								if(mainView != null){
									mainView.setVisibility(View.VISIBLE);
								}
							}else{
								// A failed reload hides the toolbar, and the flag stays false so
								// the next run retries.
								loadXmlComplete = false;

								if(mainView != null){
									mainView.setVisibility(View.INVISIBLE);
								}
							}
							return true;
						}
					});
				}
				else{
					xmlPanelViewController.start();
				}
			}
		}
	};
	
	@Override
	public int getNumberOfVisibleColumns(CustomGridLayout customGridLayout) {
		return 1;
	}

	@Override
	public int getNumberOfVisibleRows(CustomGridLayout customGridLayout) {
		boolean isPhone = FLIRMobileApplication.getInstance().getResources().getString(R.string.screen_type).equals("phone");
		// The row count depends on the screen_type string resource: 3 on a phone, 5 otherwise.
		return isPhone ? 3 : 5;
	}
}
