package com.zentetor.mobile.discovery;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A class that caches the child views of a sensor list item.
 */
public class NexusSensorListHolder {
    // Members
    //---------
    public TextView sensorNameTextView;
    /**
     * Fields are filled once at inflation and reused for every position the row view is recycled
     * to.
     */
    public TextView sensorHostUrlTextView;
    public RelativeLayout sensorItemLayout;
    public ImageView informationImage;
}
