/*
 * Renders each row of the sensor list from the Network singleton's sensor list. Each row's child
 * views are cached in a holder kept as the row's tag, so recycled rows skip inflation and view
 * lookups. A SparseBooleanArray of selected positions sets each row's background and URL text
 * color; setNewSelection and clearSelection change it and trigger a redraw. A release on a row's
 * information icon goes to the optional delegate, with the position read from the icon's tag. The
 * active sensor index from Network gives an unselected row a separate highlight on its inner
 * layout.
 */
package com.zentetor.mobile.discovery;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;

import java.util.List;

/**
 * An adapter class, on top of array adapter, that shows the list of the added cameras /
 * Nexus sensors to host.
 */
public class NexusSensorListAdapter extends ArrayAdapter<NexusSensor> {

    // Members
    //---------
    private Context context = null;
    /**
     * Optional receiver for information-icon releases; while null, the icon still consumes its
     * touches but forwards nothing.
     */
    private INexusSensorListAdapterDelegate nexusSensorListAdapterDelegate = null;
    // Hold a boolean value for each selected item
    private SparseBooleanArray selection = null;

    /**
     * Called once per icon release, with the list position of the row whose icon was touched.
     */
    public interface INexusSensorListAdapterDelegate {
        void informationImageSelected(int sensorIndex);
    }

    // Constructor
    public NexusSensorListAdapter(Context context, List<NexusSensor> nexusSensorArrayList) {
        // The list given to the superclass is what getCount reports; getView inflates its own rows
        // rather than relying on the superclass's resource handling.
        super(context, R.layout.item_sensor, nexusSensorArrayList);
        this.context = context;
        selection = new SparseBooleanArray();
    }

    public void setNexusSensorListAdapterDelegate(INexusSensorListAdapterDelegate nexusSensorListAdapterDelegate) {
        this.nexusSensorListAdapterDelegate = nexusSensorListAdapterDelegate;
    }

    /**
     * Returns the live array, not a copy; clearSelection swaps in a new object, so a reference
     * held across that call stops tracking the selection.
     */
    public SparseBooleanArray getSelection() {
        return selection;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        NexusSensorListHolder nexusSensorListHolder = null;

        // Only a newly inflated row gets its listener, icon image and holder; recycled rows keep
        // them, so nothing set in this branch may depend on position.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_sensor, parent, false);

            nexusSensorListHolder = new NexusSensorListHolder();

            nexusSensorListHolder.informationImage = (ImageView) rowView.findViewById(R.id.informationImage);
            nexusSensorListHolder.informationImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Forwarding only on ACTION_UP reports one tap per gesture; returning true
                    // consumes every touch on the icon, so it never reaches the row's own click
                    // handling.
                    if (event.getAction() == MotionEvent.ACTION_UP && nexusSensorListAdapterDelegate != null) {
                        // The tag holds the position written at the most recent bind, so a
                        // recycled row reports the row it currently shows.
                        nexusSensorListAdapterDelegate.informationImageSelected((Integer) v.getTag());
                    }
                    return true;
                }
            });

            nexusSensorListHolder.informationImage.setImageResource(R.drawable.ic_action_action_about);

            nexusSensorListHolder.sensorNameTextView = (TextView) rowView.findViewById(R.id.discoveredSensorName);
            nexusSensorListHolder.sensorHostUrlTextView = (TextView) rowView.findViewById(R.id.discoveredSensorURL);
            nexusSensorListHolder.sensorItemLayout = (RelativeLayout) rowView.findViewById(R.id.sensorItemLayout);

            rowView.setTag(nexusSensorListHolder);
        } else {
            nexusSensorListHolder = (NexusSensorListHolder) rowView.getTag();
        }

        // Enlarge the informationImageView's touch delegate area.
        final NexusSensorListHolder viewHolder = nexusSensorListHolder;
        // Posted so it runs after layout, when getHitRect returns real bounds; each bind posts
        // again and replaces the layout's previous touch delegate.
        nexusSensorListHolder.sensorItemLayout.post(new Runnable() {
            @Override
            public void run() {
                Rect delegateArea = new Rect();
                Rect holderArea = new Rect();
                viewHolder.informationImage.getHitRect(delegateArea);
                viewHolder.sensorItemLayout.getHitRect(holderArea);
                // Widens the icon's hit box by its top offset on each side and stretches it to the
                // full layout height; e.g. icon (300,20)-(340,60) in an 80-pixel-tall layout
                // becomes (280,0)-(360,80).
                delegateArea.left -= delegateArea.top;
                delegateArea.right += delegateArea.top;
                delegateArea.bottom = holderArea.bottom - holderArea.top;
                delegateArea.top = 0;

                // Set a new delegate touch area for informationImageView.
                viewHolder.sensorItemLayout.setTouchDelegate(new TouchDelegate(delegateArea, viewHolder.informationImage));
            }
        });

        // Binding the data
        nexusSensorListHolder.sensorNameTextView.setText(Network.getInstance().getNexusSensorList().get(position).getCopyOfAssociatedNexusSensorInfo().getFriendlyName());
        // Both texts index the Network list directly with this position, each read from a copy of
        // the sensor's info, rather than going through getItem.
        nexusSensorListHolder.sensorHostUrlTextView.setText(Network.getInstance().getNexusSensorList().get(position).getCopyOfAssociatedNexusSensorInfo().getNexusCGIUrl());
        // Must be rewritten on every bind because recycled rows carry the tag of whatever position
        // they showed before.
        nexusSensorListHolder.informationImage.setTag(position);

        // Selected item
        if (selection.get(position)) {
            // Both branches set both properties, so a recycled row never keeps a previous row's
            // selected colors.
            rowView.setBackgroundResource(R.color.sensorItemSelectedBackgroundColor);
            nexusSensorListHolder.sensorHostUrlTextView.setTextColor(getContext().getResources().getColor(R.color.sensorItemURLSelectedTextColor));
        } else {
            rowView.setBackgroundResource(android.R.color.transparent);
            nexusSensorListHolder.sensorHostUrlTextView.setTextColor(getContext().getResources().getColor(R.color.sensorItemURLUnselectedTextColor));
        }

        // The active sensor's highlight goes on the inner layout only when the row is unselected,
        // so it cannot hide the selection tint on the outer row.
        if (Network.getInstance().getActiveNexusSensorIndex() == position && !selection.get(position)) {
            // Change the sensor list item background color to indicate that the sensor is the active one
            nexusSensorListHolder.sensorItemLayout.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.listSelectionBackgroundColor));
        } else {
            nexusSensorListHolder.sensorItemLayout.setBackgroundResource(android.R.color.transparent);
        }

        return rowView;
    }

    /**
     * Storing false keeps the key with a false value rather than removing it, so code walking the
     * array must test valueAt as well as keyAt.
     */
    public void setNewSelection(int position, boolean value) {
        selection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        return selection.get(position);
    }

    /**
     * Replaces the array instead of clearing it, then redraws so every row loses its selection
     * colors.
     */
    public void clearSelection() {
        selection = new SparseBooleanArray();
        notifyDataSetChanged();
    }
}
