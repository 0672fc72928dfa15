/*
 * Keeps the name text view reference for one title row.
 */
package com.zentetor.mobile.panels.radiometry.list;

import android.widget.TextView;

public class RadiometryListTitleHolder {
	public TextView thgNameTextView;
}
