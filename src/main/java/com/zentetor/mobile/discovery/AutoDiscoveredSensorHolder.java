package com.zentetor.mobile.discovery;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder class that caches references from the content view of the row for fast row population on new discovered sensor event
 *
 */
public class AutoDiscoveredSensorHolder {
	/**
	 * Its tag holds the row position as an Integer, which the adapter's click listener relies on.
	 */
	public ImageView informationImage;
	public TextView sensorNameTextView;
	public TextView sensorHostUrlTextView;
}
