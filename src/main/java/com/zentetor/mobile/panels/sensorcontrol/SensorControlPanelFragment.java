/*
 * Hosts a panel whose controls come from an XmlPanelViewController named "AdvancedPanel", placed
 * in a container inside this fragment. The controller is built only once both the activity and the
 * container exist; it is rebuilt whenever initXmlPanelViewController succeeds, and the label and
 * grid go into the container. start() posts one run of a handler task after 500 ms. That run
 * either reloads the controller's data or, once a reload has reported success, starts the
 * controller. stop() and a matching refresh broadcast clear the success flag, so the next run
 * reloads again. As grid delegate it fixes the grid at 3 columns by 2 rows.
 */
package com.zentetor.mobile.panels.sensorcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.XmlPanelViewController;
import com.zentetor.mobile.xmlmenu.viewcells.CustomGridLayout;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.uicontrols.PanelFragment;

public class SensorControlPanelFragment extends PanelFragment implements CustomGridLayout.ICustomGridLayoutDelegate {
	private Activity parentActivity = null;
	private NexusSensor nexusSensor = null;
	private XmlPanelViewController xmlPanelViewController = null;
	/**
	 * Becomes true only when the reload callback gets a null message, and it decides whether the
	 * task reloads or starts the controller.
	 */
	private boolean loadXmlComplete = false;
	private RelativeLayout sensorControlPanelContainer = null;

	/**
	 * Cached so that a controller built after setAvailableDimensions still receives the sizes.
	 */
	private int availableHeight = 0;
	private int availableWidth = 0;

	@Override
	public void setNexusSensor(NexusSensor nexusSensor) {
		// Kept so that initXmlPanelViewController can apply it to a controller built later; an
		// existing controller gets it at once.
		this.nexusSensor = nexusSensor;
		if (xmlPanelViewController != null) {
			xmlPanelViewController.setNexusSensor(nexusSensor);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_sensor_control_panel, container, false);
		if (mainView != null) {
			sensorControlPanelContainer = (RelativeLayout) mainView.findViewById(R.id.sensorControlPanelContainer);
		}

		// Takes effect here only if onAttach has already set parentActivity.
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
	}

	@Override
	public void onPause() {
		super.onPause();
		if(parentActivity != null){
			xmlPanelViewController.unregisterLocalBroadcast();
			LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sensorViewControllerSensorNeedsRefreshBroadcastReceiver);
		}
		// Clearing loadXmlComplete makes the next start() reload the data instead of only
		// restarting the controller.
		stop();
	}

	@Override
	public String getPanelTitle() {
		return FLIRMobileApplication.getInstance().getResources().getString(R.string.panel_sensor_control_title_text);
	}

	@Override
	public void start() {
		// Removing the pending run first means repeated start() calls leave one run, 500 ms after
		// the latest call.
		sensorControlPanelHandler.removeCallbacks(sensorControlPanelTask);
		sensorControlPanelHandler.postDelayed(sensorControlPanelTask, 500);
	}

	@Override
	public void stop() {
		xmlPanelViewController.stop();
		loadXmlComplete = false;
	}

	public void setAvailableDimensions(int height, int width) {
		availableHeight = height;
		availableWidth = width;
		
		if (xmlPanelViewController != null) { 
			xmlPanelViewController.setAvailableDimensions(height,  width); 
		}
	}

	private void initXmlPanelViewController() {
		if (parentActivity != null && sensorControlPanelContainer != null) {
			// The rectangle is the container's current left, top, right and bottom at the moment
			// of initialization.
			xmlPanelViewController = new XmlPanelViewController(parentActivity, new Rect(sensorControlPanelContainer.getLeft(), sensorControlPanelContainer.getTop(), sensorControlPanelContainer.getRight(), sensorControlPanelContainer.getBottom()), "AdvancedPanel");
			xmlPanelViewController.setAvailableDimensions(availableHeight, availableWidth);
			if (nexusSensor != null) {
				xmlPanelViewController.setNexusSensor(nexusSensor);
			}
			xmlPanelViewController.getCustomGridLayout().setCustomGridLayoutDelegate(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Clearing first keeps a rebuilt controller from stacking its views beside those of an
			// earlier one.
			sensorControlPanelContainer.removeAllViews();

			sensorControlPanelContainer.addView(xmlPanelViewController.getLabel(), layoutParams);
			xmlPanelViewController.getLabel().setGravity(Gravity.CENTER);

			sensorControlPanelContainer.addView(xmlPanelViewController.getCustomGridLayout(), layoutParams);
		}
	}

	private BroadcastReceiver sensorViewControllerSensorNeedsRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sensor is read from the application's shared notification map, and only a
			// non-null sensor equal to this fragment's own one marks the data stale.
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
					// A null message means the reload succeeded; any other message leaves the flag
					// false, so the next run reloads again.
					xmlPanelViewController.reloadData(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message m) {
							if(m == null){
								loadXmlComplete = true;
							}
							return true;
						}
					});
				}
				else{
					// Runs only after a successful reload and before anything clears the flag.
					xmlPanelViewController.start();
				}
			}
		}
	};

	@Override
	public int getNumberOfVisibleColumns(CustomGridLayout customGridLayout) {
		return 3;
	}

	@Override
	public int getNumberOfVisibleRows(CustomGridLayout customGridLayout) {
		return 2;
	}
}
