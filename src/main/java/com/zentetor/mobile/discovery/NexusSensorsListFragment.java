/*
 * Shows the added sensors in a ListView, using NexusSensorListAdapter over the Network singleton's
 * sensor list, and turns gestures into changes to that list. A row tap goes to the sensor delegate
 * and an information-icon release to the information delegate. A swipe removes a sensor unless the
 * contextual action bar is open. Checking rows opens a multiple-choice action mode whose menu
 * moves checked sensors up or down, checks all, or deletes them. Those actions read the adapter's
 * selection array, which onItemCheckedStateChanged keeps in step with the ListView's checks.
 * onAttach must run before onCreateView, because building the adapter and inflating menus use
 * parentActivity.
 */
package com.zentetor.mobile.discovery;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A class which shows the list of added Nexus sensors.
 */

public class NexusSensorsListFragment extends Fragment {

    // Members
    //---------
    private ListView nexusSensorsListView = null;
    /**
     * Built once and kept across view recreation, so its selection survives; onCreateView only
     * creates it while null.
     */
    private NexusSensorListAdapter nexusSensorListAdapter = null;

    /**
     * True while the contextual action mode is open; canDismiss reads it to block swipe removal,
     * so checked positions do not shift under the action bar.
     */
    private boolean isCABDisplayed = false;
    private Activity parentActivity = null;

    /**
     * True only while onConfigurationChanged restores checks, so the restored items do not change
     * the action mode's counter.
     */
    private boolean changingConfiguration = false;

    /**
     * Both delegates are optional; while either is null the matching tap is ignored.
     */
    private INexusSensorListFragmentInformationSensorDelegate sensorListFragmentInformationSensorDelegate = null;
    private INexusSensorListFragmentSensorDelegate sensorListFragmentSensorDelegate = null;

    /**
     * Receives the position of the row whose information icon was released.
     */
    public interface INexusSensorListFragmentInformationSensorDelegate {
        void informationSensorWasSelected(int sensorIndex);
    }

    /**
     * Receives the position of the tapped row.
     */
    public interface INexusSensorListFragmentSensorDelegate {
        void sensorWasSelected(int sensorIndex);
    }

    // Constructor
    public NexusSensorsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensors_list, container, false);

        if (rootView != null) {
            // A new view starts without an action mode, so the flag is reset even if an earlier
            // view left it true.
            isCABDisplayed = false;
            if (nexusSensorListAdapter == null) {
                // Uses parentActivity as the context, which is only set once onAttach has run.
                nexusSensorListAdapter = new NexusSensorListAdapter(parentActivity, Network.getInstance().getNexusSensorList());
                nexusSensorListAdapter.setNexusSensorListAdapterDelegate(new NexusSensorListAdapter.INexusSensorListAdapterDelegate() {
                    @Override
                    public void informationImageSelected(int sensorIndex) {
                        if (sensorListFragmentInformationSensorDelegate != null) {
                            // Setting the choice mode to none and back ends any open action mode,
                            // whose onDestroyActionMode clears the adapter selection, before the
                            // information request goes out.
                            nexusSensorsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                            nexusSensorsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                            sensorListFragmentInformationSensorDelegate.informationSensorWasSelected(sensorIndex);
                        }
                    }
                });
            }

            nexusSensorsListView = (ListView) rootView.findViewById(R.id.addedSensorsListView);
            nexusSensorsListView.setAdapter(nexusSensorListAdapter);
            // Rebinds every row against the current Network list, which may have changed while no
            // view existed.
            nexusSensorListAdapter.notifyDataSetChanged();

            // Create a SwipeDismissListViewTouchListener for our list.
            SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(nexusSensorsListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(int position) {
                    // Swiping is refused while the action bar is open, so positions the menu
                    // actions rely on stay fixed.
                    return !isCABDisplayed;
                }

                @Override
                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    // Positions arrive highest first, so each removal leaves the lower indexes
                    // still to be removed unchanged; e.g. [4,2] removes index 4 and then index 2.
                    for (int position : reverseSortedPositions) {
                        Network.getInstance().removeNexusSensor(Network.getInstance().getNexusSensorList().get(position));
                    }
                    nexusSensorListAdapter.notifyDataSetChanged();
                }
            });

            // Attach the SwipeDismissListViewTouchListener to the listView.
            nexusSensorsListView.setOnTouchListener(touchListener);
            nexusSensorsListView.setOnScrollListener(touchListener.makeScrollListener());

            // Attach the OnItemClickListener to the listView.
            nexusSensorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (sensorListFragmentSensorDelegate != null) {
                        // The position is passed on as the sensor index; it matches the Network
                        // list because the adapter binds from that list.
                        sensorListFragmentSensorDelegate.sensorWasSelected(i);
                    }
                }
            });

            // Attach MultiChoiceModeListener to the listView.
            nexusSensorsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                // Number of checked rows shown in the action-mode title; onCreateActionMode resets
                // it to zero for each new mode.
                private int selectedItems = 0;

                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                    // The counter changes by comparing with the adapter's stored state, not the
                    // new checked flag: a position not yet stored adds one and a stored one
                    // subtracts one. E.g. checking rows 1 and 3 gives 2, and unchecking 3 gives 1.
                    if (!changingConfiguration) {
                        if (!nexusSensorListAdapter.isPositionChecked(position)) {
                            selectedItems++;
                        } else {
                            selectedItems--;
                        }
                    }

                    // Set item's state.
                    nexusSensorListAdapter.setNewSelection(position, checked);
                    // The title is the counter followed by the singular string when it is exactly
                    // 1 and the plural string otherwise, including 0.
                    actionMode.setTitle(new StringBuilder().append(selectedItems).append(selectedItems == 1 ? parentActivity.getResources().getString(R.string.sensors_list_contextual_action_mode_sensor_text) : parentActivity.getResources().getString(R.string.sensors_list_contextual_action_mode_sensors_text)).toString());

                    // Unchecking the last row closes the mode; onDestroyActionMode then clears the
                    // adapter selection.
                    if (selectedItems == 0) {
                        actionMode.finish();
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // Marks the bar as shown so swipes are refused, and starts the counter from
                    // zero for this mode.
                    isCABDisplayed = true;
                    selectedItems = 0;
                    parentActivity.getMenuInflater().inflate(R.menu.edit_sensors_contextual_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returning false tells the framework the menu needed no change after
                    // creation.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.move_up:
                            // Gathers only entries whose value is true, because unchecking leaves
                            // keys stored as false in the adapter's array.
                            ArrayList<Integer> selectedPositionsToMoveUp = new ArrayList<>();

                            // Keep a list of checked items.
                            for (int i = 0; i < nexusSensorListAdapter.getSelection().size(); i++) {
                                if (nexusSensorListAdapter.getSelection().valueAt(i)) {
                                    selectedPositionsToMoveUp.add(nexusSensorListAdapter.getSelection().keyAt(i));
                                }
                            }

                            // Sort the checked positions.
                            Collections.sort(selectedPositionsToMoveUp, Utils.IntegerIncreasingComparator);

                            // Ascending order makes a block of adjacent checks move up as a unit:
                            // the lower row moves first and frees the slot for the next.
                            for (Integer selectedPosition : selectedPositionsToMoveUp) {
                                // The item at position 0 cannot be moved up.
                                if (selectedPosition > 0) {
                                    // Positions are walked from lowest to highest. A position
                                    // moves up unless it sits in a contiguous block already pinned
                                    // at the top; e.g. with 0 and 1 selected, sorted [0,1],
                                    // position 1 is skipped because it equals its index 1, and 0
                                    // is skipped by the >0 check.
                                    if (selectedPositionsToMoveUp.size() == 1 || (selectedPositionsToMoveUp.indexOf(selectedPosition) == 0) || (!(selectedPosition.equals(selectedPositionsToMoveUp.indexOf(selectedPosition))))) {
                                        // Get the sensor to move up.
                                        NexusSensor sensorToMoveUp = Network.getInstance().getNexusSensorList().get(selectedPosition);
                                        // Move up the sensor.
                                        Network.getInstance().moveNexusSensor(sensorToMoveUp, selectedPosition - 1);
                                        // Notify the adapter to update the UI.
                                        nexusSensorListAdapter.notifyDataSetChanged();
                                        // Update sensor's checked status in the ListView.
                                        nexusSensorsListView.setItemChecked(selectedPosition - 1, !nexusSensorListAdapter.isPositionChecked(selectedPosition - 1));
                                        // Flipping both swapped rows moves the check mark with its
                                        // sensor. E.g. 3 checked and 2 not: row 2 becomes checked
                                        // and row 3 unchecked. Each call runs
                                        // onItemCheckedStateChanged, so the two counter changes
                                        // cancel out.
                                        nexusSensorsListView.setItemChecked(selectedPosition, !nexusSensorListAdapter.isPositionChecked(selectedPosition));
                                    }
                                }
                            }

                            break;
                        case R.id.move_down:
                            // Collected the same way as for moving up, but sorted highest first,
                            // so the higher row moves first and frees the slot below it.
                            ArrayList<Integer> selectedPositionsToMoveDown = new ArrayList<>();

                            // Keep a list of checked items.
                            for (int i = 0; i < nexusSensorListAdapter.getSelection().size(); i++) {
                                if (nexusSensorListAdapter.getSelection().valueAt(i)) {
                                    selectedPositionsToMoveDown.add(nexusSensorListAdapter.getSelection().keyAt(i));
                                }
                            }

                            // Sort the checked positions.
                            Collections.sort(selectedPositionsToMoveDown, Utils.IntegerDecreasingComparator);

                            for (Integer selectedPosition : selectedPositionsToMoveDown) {
                                // The last item cannot be moved down.
                                if (selectedPosition < nexusSensorListAdapter.getCount() - 1) {
                                    // Walked from highest to lowest; a position is skipped only
                                    // when it belongs to a run that ends at the last row. E.g.
                                    // count 5 with 3 and 4 selected: 4 fails the bounds check and
                                    // 3 is skipped because the first entry is 4 and 4-3 equals
                                    // index 1.
                                    if (selectedPositionsToMoveDown.size() == 1 || (selectedPositionsToMoveDown.indexOf(selectedPosition) == 0) || (!(selectedPositionsToMoveDown.get(0) - selectedPosition == selectedPositionsToMoveDown.indexOf(selectedPosition)) || (!(selectedPositionsToMoveDown.get(0) == nexusSensorListAdapter.getCount() - 1)))) {
                                        // Get the sensor to move down.
                                        NexusSensor sensorToMoveDown = Network.getInstance().getNexusSensorList().get(selectedPosition);
                                        // Move down the sensor.
                                        Network.getInstance().moveNexusSensor(sensorToMoveDown, selectedPosition + 1);
                                        // Notify the adapter to update the UI.
                                        nexusSensorListAdapter.notifyDataSetChanged();
                                        // Update sensor's checked status in the ListView.
                                        nexusSensorsListView.setItemChecked(selectedPosition + 1, !nexusSensorListAdapter.isPositionChecked(selectedPosition + 1));
                                        // Same paired flip as moving up, in the other direction;
                                        // the counter changes cancel out and the title is
                                        // rewritten with an unchanged total.
                                        nexusSensorsListView.setItemChecked(selectedPosition, !nexusSensorListAdapter.isPositionChecked(selectedPosition));
                                    }
                                }
                            }

                            break;
                        // Each sensor's position is found with indexOf on the Network list, the
                        // list the adapter binds from.
                        case R.id.select_all_sensors:
                            // Iterate all the items in the list.
                            for (NexusSensor nexusSensor : Network.getInstance().getNexusSensorList()) {
                                // If item is not checked, check it.
                                if (!nexusSensorListAdapter.isPositionChecked(Network.getInstance().getNexusSensorList().indexOf(nexusSensor))) {
                                    // Only rows not yet selected are checked, because the
                                    // callback's counter decrements for a row the adapter already
                                    // holds as selected.
                                    nexusSensorsListView.setItemChecked(Network.getInstance().getNexusSensorList().indexOf(nexusSensor), true);
                                }
                            }
                            // Rewrites the title with the counter as left by the setItemChecked
                            // callbacks above.
                            actionMode.setTitle(new StringBuilder().append(selectedItems).append(selectedItems == 1 ? parentActivity.getResources().getString(R.string.sensors_list_contextual_action_mode_sensor_text) : parentActivity.getResources().getString(R.string.sensors_list_contextual_action_mode_sensors_text)).toString());
                            break;
                        // Sensors are collected as objects first and removed afterwards, so
                        // removals cannot shift positions still being looked up.
                        case R.id.delete_sensors:
                            // Create a collection with the Nexus sensors to be removed.
                            Collection<NexusSensor> nexusSensorsToBeRemoved = new ArrayList<>();

                            // Keep a list of checked items.
                            for (int i = 0; i < nexusSensorListAdapter.getSelection().size(); i++) {
                                if (nexusSensorListAdapter.getSelection().valueAt(i)) {
                                    // Looks up each selected sensor by its key in the adapter's
                                    // array, while every position still refers to the unchanged
                                    // Network list.
                                    nexusSensorsToBeRemoved.add(Network.getInstance().getNexusSensorList().get(nexusSensorListAdapter.getSelection().keyAt(i)));
                                }
                            }

                            // Remove Nexus Sensors.
                            for (NexusSensor nexusSensorToBeRemoved : nexusSensorsToBeRemoved) {
                                Network.getInstance().removeNexusSensor(nexusSensorToBeRemoved);
                            }
                            // Clearing before finishing redraws rows without selection colors;
                            // finishing then runs onDestroyActionMode, which resets the flag and
                            // clears again.
                            nexusSensorListAdapter.clearSelection();
                            actionMode.finish();
                            break;
                    }

                    // Returning false will just use the default behavior.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Re-enables swipe removal and drops the selection, whether the mode ended
                    // from the menu, the last uncheck or a choice-mode reset.
                    isCABDisplayed = false;
                    nexusSensorListAdapter.clearSelection();
                }
            });

            // Set choice mode.
            nexusSensorsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

            nexusSensorsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Toggles the pressed row's check against the adapter's stored selection
                    // rather than the ListView's own check state.
                    nexusSensorsListView.setItemChecked(i, !nexusSensorListAdapter.isPositionChecked(i));

                    // Return false to enable default behavior.
                    return false;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building the adapter and inflating the contextual menu, and for the title
        // strings.
        parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no activity after detaching; code that reads it afterwards
        // would get null.
        parentActivity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set before re-checking items, so the callbacks below update the adapter and title
        // without changing the counter.
        changingConfiguration = true;
        super.onConfigurationChanged(newConfig);

        // Re-attach the adapter to the listView.
        nexusSensorsListView.setAdapter(nexusSensorListAdapter);
        // Iterate the selection and mark previously selected items as checked.
        for (int i = 0; i < nexusSensorListAdapter.getSelection().size(); i++) {
            if (nexusSensorListAdapter.getSelection().valueAt(i)) {
                // Only true entries are re-applied; each call still runs
                // onItemCheckedStateChanged, which rewrites the same selection and the title.
                nexusSensorsListView.setItemChecked(nexusSensorListAdapter.getSelection().keyAt(i), nexusSensorListAdapter.getSelection().valueAt(i));
            }
        }

        // Reset so later user checks update the counter again.
        changingConfiguration = false;
    }

    /**
     * Stores the receiver for information-icon releases; a null value stops forwarding.
     */
    public void setSensorListFragmentInformationSensorDelegate(INexusSensorListFragmentInformationSensorDelegate sensorListFragmentInformationSensorDelegate) {
        this.sensorListFragmentInformationSensorDelegate = sensorListFragmentInformationSensorDelegate;
    }

    /**
     * Stores the receiver for row taps; a null value stops forwarding.
     */
    public void setSensorListFragmentSensorDelegate(INexusSensorListFragmentSensorDelegate sensorListFragmentSensorDelegate) {
        this.sensorListFragmentSensorDelegate = sensorListFragmentSensorDelegate;
    }
}
