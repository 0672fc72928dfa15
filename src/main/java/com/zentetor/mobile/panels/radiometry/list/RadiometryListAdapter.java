package com.zentetor.mobile.panels.radiometry.list;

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
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;

import java.util.List;

/**
 * List adapter for displaying THGs (spots and areas).
 */
public class RadiometryListAdapter extends ArrayAdapter<THGItem> {

    // Fields
    private Context context = null;
    private ITHGListAdapterDelegate thgListAdapterDelegate = null;
    private SparseBooleanArray selection = new SparseBooleanArray();
    private List<THGItem> thgItemList = null;
    private THGItem selectedItem = null; // the item that should be marked as selected in the list

    /**
     * The adapter keeps the caller's list and reads it directly, so later changes to that list are
     * visible here, including null title entries.
     */
    public RadiometryListAdapter(Context context, List<THGItem> objects) {
        super(context, R.layout.item_thg, objects);
        this.context = context;
        thgItemList = objects;
    }

    /**
     * Delegate to be informed when the information button was selected for one of the thg items in the list
     * @param thgListAdapterDelegate will be informed of user interaction triggered in the adapter.
     */
    public void setThgListAdapterDelegate(ITHGListAdapterDelegate thgListAdapterDelegate) {
        this.thgListAdapterDelegate = thgListAdapterDelegate;
    }
    public SparseBooleanArray getSelection() {
        return selection;
    }

    /**
     * Set the item that the list should view as selected
     * @param thgItem the thg item to select
     */
    public void setSelectedItem(THGItem thgItem) {
        selectedItem = thgItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView =null;
        // if the item is of type THGItem (not a type title)
        if (thgItemList.get(position) != null) {
            // A new view is inflated on every call and convertView is never reused, so no state
            // from an earlier row can leak into this one.
            newView = LayoutInflater.from(context).inflate(R.layout.item_thg, parent, false);
            if (newView != null) {
                final RadiometryListHolder holder = new RadiometryListHolder();
                // The information button
                holder.informationImage = (ImageView) newView.findViewById(R.id.informationImage);
                holder.informationImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch area is enlarged further down in getView().
                        // However, we need to stop any parent cells from obtaining the touch event in this case.
                        if (v != null) {
                            if (v.getParent() != null) {
                                // Stop the list from claiming the gesture as a scroll or row click
                                // while the button is being touched.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            // Inform delegate if information button was pressed
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (thgListAdapterDelegate != null) {
                                    //inform the delegate about which item was tapped
                                    thgListAdapterDelegate.informationImageSelected(thgItemList.get((Integer) v.getTag()));
                                }
                            }
                        }
                        // Always report event as consumed when it comes to the button, so it is not propagated to the cell.
                        return true;
                    }
                });
                // set the image icon
                holder.informationImage.setImageResource(R.drawable.ic_action_action_about);
                holder.thgNameTextView = (TextView) newView.findViewById(R.id.thgName);
                holder.thgItemLayout = (RelativeLayout) newView.findViewById(R.id.thgItemLayout);
                // Hit rects are only valid after layout, so the touch delegate is built in a
                // posted runnable rather than immediately.
                holder.thgItemLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Increase touch area of the information button to make it easier to tap
                        Rect delegateArea = new Rect();
                        Rect frame = new Rect();
                        holder.informationImage.getHitRect(delegateArea);
                        holder.thgItemLayout.getHitRect(frame);
                        // Widen the hit area horizontally by the button's top offset, so its side
                        // margin matches its top margin. Example: a button at top=12, left=200,
                        // right=248 becomes left=188, right=260.
                        delegateArea.left -= delegateArea.top;
                        delegateArea.right += delegateArea.top;
                        // Stretch the hit area over the whole row height, from 0 to the layout's
                        // height, so a tap anywhere above or below the button in that column still
                        // reaches it.
                        delegateArea.bottom = frame.bottom - frame.top;
                        delegateArea.top = 0;
                        holder.thgItemLayout.setTouchDelegate(new TouchDelegate(delegateArea, holder.informationImage));
                    }
                });

                holder.thgNameTextView.setText(thgItemList.get(position).getName());
                // Store the position so the touch listener can find which item was tapped.
                holder.informationImage.setTag(position);

                // set the background of the cell depending on if the cell is selected
                if (selection.get(position)) {
                    newView.setBackgroundResource(R.color.sensorItemSelectedBackgroundColor);
                } else {
                    newView.setBackgroundResource(android.R.color.transparent);
                }

                // if there is an invisible selected item and the current item is it - show it as selected
                if (selectedItem != null && selectedItem.equals(thgItemList.get(position)) && !selection.get(position)) {
                    holder.thgItemLayout.setBackgroundColor(FLIRMobileApplication.getInstance().getResources().getColor(R.color.listSelectionBackgroundColor));
                }
            }
        } else {
            // if the item is of type title
            newView = LayoutInflater.from(context).inflate(R.layout.item_title_thg, parent, false);
            if (newView != null) {
                // title items should not be clickable
                newView.setClickable(false);
                newView.setLongClickable(false);
                newView.setSelected(false);
                final RadiometryListTitleHolder titleHolder = new RadiometryListTitleHolder();
                titleHolder.thgNameTextView = (TextView) newView.findViewById(R.id.thgTitleName);
                // radiometric spots are always first in the list if there are any areas - so the first title is as spots list label
                if (position == 0 && thgItemListHasSpots()) {
                    titleHolder.thgNameTextView.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_list_adapter_spots_title_holder));
                }
                // if there are no spots, the only title is the areas title
                else {
                    titleHolder.thgNameTextView.setText(FLIRMobileApplication.getInstance().getString(R.string.radiometry_list_adapter_areas_title_holder));
                }

            }
        }
        return newView;
    }

    /**
     * Select or deselect an item
     * @param position the position of the item to select
     * @param value selected or deselected
     */
    public void setNewSelection(int position, boolean value) {
        // title items shall not be selectable
        if (thgItemList.get(position) != null) {
            selection.put(position, value);
            notifyDataSetChanged();
        }
    }

    /**
     * Is the item in this position in the list checked/selected
     * @param position the item on this position is checked
     * @return true if the item is checked
     */
    public boolean isPositionChecked(int position) {
        // only checking real items
        return (thgItemList.get(position) != null) ? selection.get(position) : false;
    }

    /**
     * Deselect all the items
     */
    public void clearSelection() {
        // A fresh array replaces the old one, so any reference taken earlier from getSelection
        // keeps the old state.
        selection = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Return true if the item list (from the dataSource) has THGSpotItem elements in it.
     * @return true if there is at least one THGSpotItem in dataSource
     */
    private boolean thgItemListHasSpots() {
        boolean listHasSpots = false;
        if (thgItemList != null) {
            for (THGItem thgItem : thgItemList) {
                // Once a spot is found the flag stays true, but the loop still visits every item;
                // an empty or null list gives false.
                if (listHasSpots || thgItem instanceof THGSpotItem) {
                    listHasSpots = true;
                }
            }
        }
        return listHasSpots;
    }

    /**
     * Interface used for notifying the delegate about item properties button was selected
     */
    public interface ITHGListAdapterDelegate {
        void informationImageSelected(THGItem thgItem);
    }
}
