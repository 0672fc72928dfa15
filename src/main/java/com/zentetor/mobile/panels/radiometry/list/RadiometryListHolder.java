/*
 * Groups the layout, information image and name text view references of one item row.
 */
package com.zentetor.mobile.panels.radiometry.list;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RadiometryListHolder  {
	public RelativeLayout thgItemLayout;
	public ImageView informationImage;
	public TextView thgNameTextView;

}
