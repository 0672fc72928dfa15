package com.zentetor.mobile.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensorInfo;

import java.util.ArrayList;

/**
 * Custom ArrayAdapter for ListView that inflates each row with discovered sensors, containing sensor name, url and information image.
 * Provides click handling - incomplete sensor selected and complete sensor selected
 *
 */
public class AutoDiscoveredSensorAdapter extends ArrayAdapter {
	/**
	 * Context of the parent UI component
	 */
	private Context context;

	/**
	 * Array of discovered sensors. On every new sensor discovered, new item added to this array,
	 * and then parent UI component is notified about the change
	 */
	private ArrayList<NexusSensorInfo> autoDiscoveredSensorsList;

	/**
	 * Custom delegate that provides listeners of certain interactions with the sensors - select non complete discovered sensor callback
	 * */
	private IAutoDiscoveredSensorAdapterDelegate autoDiscoveredSensorAdapterDelegate = null;

	/**
	 * Interface that provides listeners of certain interactions with the sensors - select non complete discovered sensor callback
	 * */
	public interface IAutoDiscoveredSensorAdapterDelegate {
		public void incompleteDiscoveredSensorSelected(int sensorIndex);
	}

	/**
	 * Constructor
	 * @param context Context of the parent UI component
	 * @param discoveredSensors Reference to the list of discovered sensors from the parent UI component
	 */
	public AutoDiscoveredSensorAdapter(Context context, ArrayList<NexusSensorInfo> discoveredSensors) {
		// The list is passed by reference, so the caller's later edits to discoveredSensors become
		// visible after notifyDataSetChanged.
		super(context, R.layout.item_sensor, discoveredSensors);
		this.context = context;
		this.autoDiscoveredSensorsList = discoveredSensors;
	}

	/**
	 * Sets modal delegate that handles certain interactions with the sensors - select non complete discovered sensor callback 
	 * @param delegate IAutoDiscoveredSensorAdapterDelegate
	 */
	public void setAutoDiscoveredSensorAdapterDelegate(IAutoDiscoveredSensorAdapterDelegate delegate) {
		this.autoDiscoveredSensorAdapterDelegate = delegate;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.item_sensor, parent, false);

			// The listener and holder are attached only on first inflation; a recycled row already
			// carries both.
			if (rowView != null) {
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						// The row's position is read from the image tag rather than captured,
						// because a recycled row keeps this listener while getView rebinds it to
						// other positions and rewrites that tag each time.
						int autoDiscoveredSensorIndex = ((Integer) ((AutoDiscoveredSensorHolder) clickedView.getTag()).informationImage
								.getTag()).intValue();

						// A sensor with a valid CGI port toggles its membership in Network on each
						// click; one without is passed to the delegate instead.
						if (autoDiscoveredSensorsList.get(autoDiscoveredSensorIndex).isValidNexusCGIPort()) {
							if (Network.getInstance().isNexusSensorAdded(autoDiscoveredSensorsList.get(autoDiscoveredSensorIndex))) {
								((AutoDiscoveredSensorHolder) clickedView.getTag()).informationImage.setImageBitmap(null);
								Network.getInstance().removeNexusSensor(autoDiscoveredSensorsList.get(autoDiscoveredSensorIndex));
							} else {
								((AutoDiscoveredSensorHolder) clickedView.getTag()).informationImage.setImageResource(R.drawable.ic_action_navigation_accept);
								Network.getInstance().addNexusSensor(autoDiscoveredSensorsList.get(autoDiscoveredSensorIndex));
							}
						} else {
							// Clicks on incomplete sensors are silently ignored while no delegate
							// is set.
							if (autoDiscoveredSensorAdapterDelegate != null)
								autoDiscoveredSensorAdapterDelegate.incompleteDiscoveredSensorSelected(autoDiscoveredSensorIndex);
						}
					}
				});

				AutoDiscoveredSensorHolder holder = new AutoDiscoveredSensorHolder();
				holder.informationImage = (ImageView) rowView.findViewById(R.id.informationImage);
				holder.sensorNameTextView = (TextView) rowView.findViewById(R.id.discoveredSensorName);
				holder.sensorHostUrlTextView = (TextView) rowView.findViewById(R.id.discoveredSensorURL);

				rowView.setTag(holder);
			}
		}

		// Every row reaching this point must carry a holder tag set above, or the fields below
		// would be null.
		AutoDiscoveredSensorHolder holder = (AutoDiscoveredSensorHolder) rowView.getTag();

		// set content
		holder.sensorNameTextView.setText(autoDiscoveredSensorsList.get(position).getFriendlyName());

		// Complete sensors show their CGI URL and a check mark if already added; incomplete ones
		// show only the host with a next-item arrow.
		if (autoDiscoveredSensorsList.get(position).isValidNexusCGIPort()) {
			holder.sensorHostUrlTextView.setText(autoDiscoveredSensorsList.get(position).getNexusCGIUrl());
			holder.sensorNameTextView.setTextColor(getContext().getResources().getColor(R.color.sensorItemNameTextColor));

			if (Network.getInstance().isNexusSensorAdded(autoDiscoveredSensorsList.get(position))) {
				holder.informationImage.setImageResource(R.drawable.ic_action_navigation_accept);
			} else {
				holder.informationImage.setImageBitmap(null);
			}
		} else {
			holder.sensorHostUrlTextView.setText("http://" + autoDiscoveredSensorsList.get(position).getHost());
			holder.sensorNameTextView.setTextColor(getContext().getResources().getColor(R.color.incompleteAutoDiscoveredSensorItemTextColor));
			holder.informationImage.setImageResource(R.drawable.ic_action_navigation_next_item);
		}

		// Must run on every bind, since the click listener reads the current position from this
		// tag.
		holder.informationImage.setTag(Integer.valueOf(position));

		return rowView;
	}
}
