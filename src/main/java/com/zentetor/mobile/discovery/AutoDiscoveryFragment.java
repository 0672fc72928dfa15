package com.zentetor.mobile.discovery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.FragmentTranslateContainer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment component that presents sensor auto discovery in listview UI. Uses custom AutoDiscoveredSensorAdapter
 * for the list UI. Delegates click on incomplete discovered sensor event
 *
 */
public class AutoDiscoveryFragment extends Fragment implements Network.INetworkDiscoveryDelegate {
	/**
	 * Animation duration constant
	 */
	private static final int FRAGMENT_ANIMATION_TRANSITION_DURATION = 500;

	/**
	 * Reference to the parent activity object
	 */
	private Activity parentActivity = null;
	
	/**
	 * List of discovered sensors
	 */
	private ArrayList<NexusSensorInfo> discoveredSensorsList = null;
	
	/**
	 * ListView component that contains discovered sensors
	 */
	private ListView discoveredSensorsListView = null;
	
	/**
	 * Adapter that populates the list view with the discovered sensors
	 */
	private AutoDiscoveredSensorAdapter discoveredSensorsAdapter = null;

	/**
	 * Custom delegate that allows listening for incomplete discovered sensor selected events
	 */
	private IAutoDiscoveryFragmentDelegate autoDiscoveryFragmentDelegate = null;

	/**
	 * Container view of the fragment content. Used for animated transitions between views
	 */
	private FragmentTranslateContainer mainView = null;

	/**
	 * Runs the discovery start that onResume delays
	 */
	private Handler handler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_auto_discovery, container, false);

		//Initialize array list only once!
		if (rootView != null) {
			// The list and adapter survive view recreation, so the discovered sensors persist
			// across onCreateView calls.
			if (discoveredSensorsList == null)
				discoveredSensorsList = new ArrayList<NexusSensorInfo>();

			//Initialize list adapter only once!
			if (discoveredSensorsAdapter == null) {
				// The adapter keeps a reference to this same list, so every change below must be
				// followed by notifyDataSetChanged to reach the UI.
				discoveredSensorsAdapter = new AutoDiscoveredSensorAdapter(getActivity(), discoveredSensorsList);

				//Listen for click events - for incomplete sensor selected event
				discoveredSensorsAdapter.setAutoDiscoveredSensorAdapterDelegate(new AutoDiscoveredSensorAdapter.IAutoDiscoveredSensorAdapterDelegate() {
					@Override
					public void incompleteDiscoveredSensorSelected(int sensorIndex) {
						if (autoDiscoveryFragmentDelegate != null)
							autoDiscoveryFragmentDelegate.incompleteDiscoveredSensorSelected(discoveredSensorsList.get(sensorIndex), sensorIndex);
					}
				});
			}
		}

		// Content is wrapped in a container so it can be swapped later, for example on
		// configuration change.
		mainView = new FragmentTranslateContainer(getActivity());
		setFragmentContentView(rootView);

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();

		//Put some delay on discovery start to assure smooth navigation - start discovery after UI transition ends
		handler = new Handler();
		Runnable delayedTask = new Runnable() {
			@Override
			public void run() {
				//Start sensor auto-discovery
				Network.getInstance().addNetworkDiscoveryDelegate(AutoDiscoveryFragment.this);
				Network.getInstance().startDiscovering();
			}
		};

		handler.postDelayed(delayedTask, FRAGMENT_ANIMATION_TRANSITION_DURATION);
	}

	/**
	 * The delegate is removed before stopping so the networkDidStopDiscovering callback does not
	 * restart discovery.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The delayed start is dropped, or it would register and start discovering after the pause.
		if (handler != null) handler.removeCallbacksAndMessages(null);

		//Stop sensor auto-discovery
		Network.getInstance().removeNetworkDiscoveryDelegate(this);

		if (Network.getInstance().isDiscoveringSensors())
			Network.getInstance().stopDiscovering();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		parentActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		parentActivity = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-inflates the layout so the new configuration's resources apply, then rebinds the list
		// to the existing adapter.
		setFragmentContentView(R.layout.fragment_auto_discovery);
	}

	/**
	 * Sets delegate that is notified for incomplete discovered sensor selected event
	 * @param delegate IAutoDiscoveryFragmentDelegate
	 */
	public void setAutoDiscoveryFragmentDelegate(IAutoDiscoveryFragmentDelegate delegate) {
		this.autoDiscoveryFragmentDelegate = delegate;
	}

	/**
	 * Removes all discovered sensors from the list
	 */
	public void clearList() {
		// Assumes onCreateView has already run; before that both fields are null.
		discoveredSensorsList.clear();
		discoveredSensorsAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates existing non complete sensor with auto discovery information
	 * @param nexusSensorInfo NexusSensorInfo that contains the newly discovered information about the sensor
	 * @param position Index of the sensor in the internal array
	 */
	public synchronized void updateNexusSensorInfo(NexusSensorInfo nexusSensorInfo, int position) {
		// position must be a valid index into the current list; sorting afterwards may move the
		// entry elsewhere.
		discoveredSensorsList.set(position, nexusSensorInfo);
		// Every mutation re-sorts with DiscoveredSensorDecreasingComparator so the displayed order
		// stays consistent.
		Collections.sort(discoveredSensorsList, Utils.DiscoveredSensorDecreasingComparator);
		discoveredSensorsAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds new sensor to the internal array
	 * @param nexusSensorInfo
	 */
	public synchronized void addNexusSensorInfo(NexusSensorInfo nexusSensorInfo) {
		discoveredSensorsList.add(nexusSensorInfo);
		Collections.sort(discoveredSensorsList, Utils.DiscoveredSensorDecreasingComparator);
		discoveredSensorsAdapter.notifyDataSetChanged();
	}

	/**
	 * Checks if the sensor exists in the internal array and it is completely discovered.
	 * Note that all non complete discovered sensors are listed in the UI too. Valid sensors are those that are completely discovered
	 * @param nexusSensorInfo
	 * @return Boolean representing whether the sensor is found and completely discovered
	 */
	public boolean isNexusSensorInfoFullyDiscovered(NexusSensorInfo nexusSensorInfo) {
		boolean isNexusSensorInfoFullyDiscovered = false;

		for (NexusSensorInfo sensorInfo : discoveredSensorsList) {
			// Matches by equals, but only counts entries whose CGI port is valid.
			if (sensorInfo.isValidNexusCGIPort() && sensorInfo.equals(nexusSensorInfo)) {
				isNexusSensorInfoFullyDiscovered = true;
				break;
			}
		}

		return isNexusSensorInfoFullyDiscovered;
	}

	private void setFragmentContentView(int contentResourceId) {
		// Requires the fragment to be attached; parentActivity is null after onDetach.
		LayoutInflater li = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = li.inflate(contentResourceId, null);

		if (inflatedView != null)
			setFragmentContentView(inflatedView);
	}

	private void setFragmentContentView(View contentView) {
		LinearLayout.LayoutParams mainViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Nothing is shown until onCreateView has created mainView.
		if (mainView != null) {
			mainView.removeAllViews();
			mainView.addView(contentView, mainViewParams);

			initViews();
		}
	}

	/**
	 * Initializes UI references and sets the adapter object for the list view with the discovered sensors
	 */
	private void initViews() {
		discoveredSensorsListView = (ListView) mainView.findViewById(R.id.discoveredSensorsListView);
		discoveredSensorsListView.setAdapter(discoveredSensorsAdapter);
	}

	@Override
	public void networkDidStartDiscovering() {
	}
	
	@Override
	public void networkDidStopDiscovering() {
		// Restarts discovery whenever it stops while this fragment is registered, keeping it
		// running continuously.
		if (!Network.getInstance().isDiscoveringSensors())
			Network.getInstance().startDiscovering();
	}

	@Override
	public void nexusDiscovererDidDiscoverIncompleteNexusSensor(NexusSensorInfo nexusSensorInfo) {
		boolean isSensorAlreadyAddedToDiscoveredSensorsList = false;

		for (NexusSensorInfo sensorInfo : discoveredSensorsList) {
			if (sensorInfo.equals(nexusSensorInfo)) {
				isSensorAlreadyAddedToDiscoveredSensorsList = true;
				break;
			}
		}

		// Duplicates by equals are skipped, so repeat announcements do not add rows.
		if (!isSensorAlreadyAddedToDiscoveredSensorsList) {
			discoveredSensorsList.add(nexusSensorInfo);
			Collections.sort(discoveredSensorsList, Utils.DiscoveredSensorDecreasingComparator);
			discoveredSensorsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void nexusDiscovererDidDiscoverCompleteNexusSensor(NexusSensorInfo nexusSensorInfo, boolean isNexusSensorAdded) {
		boolean sensorFound = false;

		for (NexusSensorInfo sensorInfo : discoveredSensorsList) {
			if (sensorInfo.equals(nexusSensorInfo)) {
				sensorFound = true;
				break;
			}	
		}

		// An existing equal entry is replaced with the complete info; the re-sort
		// and refresh still run so the row redraws.
		if (!sensorFound)
			discoveredSensorsList.add(nexusSensorInfo);
		else
			discoveredSensorsList.set(discoveredSensorsList.indexOf(nexusSensorInfo), nexusSensorInfo);

		Collections.sort(discoveredSensorsList, Utils.DiscoveredSensorDecreasingComparator);
		discoveredSensorsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Custom interface that provides possibility for other components to listen for incomplete sensor selected from the UI
	 *
	 */
	public interface IAutoDiscoveryFragmentDelegate {
		public void incompleteDiscoveredSensorSelected(NexusSensorInfo nexusSensorInfo, int position);
	}
}
