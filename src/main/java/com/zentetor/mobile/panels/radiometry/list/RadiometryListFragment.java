/*
 * Shows a sensor's thermography spot and box items in one list, with each group headed by a null
 * title row, and lets the user tap, multi-select, swipe or bulk-delete rows. reloadData asks the
 * data source for four sub lists and rebuilds the shared item list once all four have arrived;
 * onResume starts it, and a finished-read broadcast for the same sensor repeats it. Row selection
 * travels through local broadcasts whose payload sits in the application's shared notification
 * object map, and each receiver acts only when the sensor in that map equals this fragment's
 * sensor. Deletions by swipe or by the contextual action bar wait for the sensor's
 * control-required request callback and are then handed to the delegate. The fragment must be
 * attached and its view created before onResume, and the data source must be set before any rows
 * appear.
 */
package com.zentetor.mobile.panels.radiometry.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.IThermographyItemsDataSource;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGBoxItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.FullScreenConfigurationFragment;
import com.zentetor.utils.uicontrols.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RadiometryListFragment extends FullScreenConfigurationFragment {

    /**
     * Used to filter incoming broadcasts by equals and to gate deletions through
     * controlRequiredRequestOperation; swipe and bulk delete dereference it without a null check,
     * so set it before the list is used.
     */
    private NexusSensor nexusSensor = null;
    /**
     * Supplies the four sub lists and the currently selected item; when null, reloadData requests
     * nothing and no scroll to the selection happens.
     */
    private IThermographyItemsDataSource radiometryListViewControllerDataSource = null;
    /**
     * Optional listener; every call site checks it for null first.
     */
    private IRadiometryListViewControllerDelegate radiometryListViewControllerDelegate = null;
    /**
     * Created on the first onCreateView and reused when the view is recreated, so its selection
     * survives onConfigurationChanged.
     */
    private RadiometryListAdapter thgListAdapter = null;
    /**
     * True only while onConfigurationChanged re-checks restored rows, so onItemCheckedStateChanged
     * ignores those events instead of counting them again.
     */
    private boolean changingConfiguration = false;
    /**
     * True while the contextual action bar is open; canDismiss refuses every swipe in that time.
     */
    private boolean isCABDisplayed = false;
    /**
     * Set in onAttach and cleared in onDetach; adapter creation, the action mode callbacks and
     * receiver registration all read it, so they rely on the fragment being attached.
     */
    private Activity parentActivity = null;
    private ListView thgListView = null;
    /**
     * Rows in display order, where a null entry stands for a group title row; reloadData clears
     * and refills this instance instead of reassigning it, and every position used by the list
     * listeners indexes into it.
     */
    private List<THGItem> thgItems = new ArrayList<THGItem>();

    public RadiometryListFragment() {

    }

    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    public void setRadiometryListViewControllerDataSource(IThermographyItemsDataSource radiometryListViewControllerDataSource) {
        this.radiometryListViewControllerDataSource = radiometryListViewControllerDataSource;
    }

    public void setRadiometryListViewControllerDelegate(IRadiometryListViewControllerDelegate radiometryListViewControllerDelegate) {
        this.radiometryListViewControllerDelegate = radiometryListViewControllerDelegate;
    }

    /**
     * Wires the list with the adapter, swipe-to-dismiss, tap, multi-choice action mode and long
     * press handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View resultView = inflater.inflate(R.layout.fragment_radiometry_list, container, false);

        if (resultView != null) {
            // A newly created view has no contextual action bar open, so swipe-to-dismiss is
            // allowed again.
            isCABDisplayed = false;

            if (thgListAdapter == null) {
                thgListAdapter = new RadiometryListAdapter(this.parentActivity, this.thgItems);
                thgListAdapter.setThgListAdapterDelegate(new RadiometryListAdapter.ITHGListAdapterDelegate() {
                    // User touches thgitem information image view
                    public void informationImageSelected(THGItem selectedThgItem) {
                        // reset choice mode to deselect all
                        thgListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        // Multi-choice is switched back on right away so later long presses can
                        // still open the action bar.
                        thgListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                        // broadcast thgitem selected notification
                        notifyItemSelected(selectedThgItem);
                        // inform delegate about the detail disclosure touch
                        if (radiometryListViewControllerDelegate != null) {
                            radiometryListViewControllerDelegate.didReceiveDetailDisclosureTouchOnThgItem(selectedThgItem);
                        }
                    }

                });
            }

            thgListView = (ListView) resultView.findViewById(R.id.thgListView);
            thgListView.setAdapter(thgListAdapter);
            // Redraws with whatever thgItems already holds, for example when the view is recreated
            // after a reload.
            thgListAdapter.notifyDataSetChanged();

            // canDismiss filters which rows may be swiped; onDismiss hands the swiped rows to the
            // delegate.
            final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(thgListView,
                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
                        // Title rows (null entries) and out-of-range positions cannot be swiped,
                        // and nothing can be swiped while the action bar is open.
                        @Override
                        public boolean canDismiss(int position) {
                            // if CAB is not opened and position exist:
                            return (!isCABDisplayed && position >= 0 && position < thgItems.size() && thgItems.get(position) != null);
                        }

                        @Override
                        public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
                            // The delete is deferred until the sensor invokes this callback; the
                            // Message passed to it is not read.
                            nexusSensor.controlRequiredRequestOperation(parentActivity, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            for (int position : reverseSortedPositions) {
                                                // inform delegate about the removed item
                                                if (radiometryListViewControllerDelegate != null) {
                                                    // Bounds are checked again because reloadData may
                                                    // have rebuilt thgItems between the swipe and this
                                                    // callback; positions arrive in descending order,
                                                    // for example {5, 2}.
                                                    if (position >= 0 && thgItems.size() > 0 && position < thgItems.size() && thgItems.get(position) != null) {
                                                        // thgItems is not changed in this method; a swiped
                                                        // row leaves the list only when reloadData rebuilds
                                                        // it.
                                                        radiometryListViewControllerDelegate.willDeleteSample(thgItems.get(position), new Handler.Callback() {
                                                            @Override
                                                            public boolean handleMessage(Message msg) {
                                                                if (msg != null) {
                                                                    Utils.intToBoolean(msg.arg1);
                                                                }
                                                                return true;
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            thgListAdapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                    , null
                            );
                        }
                    });
            thgListView.setOnTouchListener(touchListener);
            thgListView.setOnScrollListener(touchListener.makeScrollListener());
            // A plain tap broadcasts the tapped item with this sensor asynchronously; this
            // fragment's own receiver listens to the same action and so highlights the row.
            // Tapping a title row sends a null item.
            thgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // broadcast the tapped item to the panel view controller
                    Intent radiometryPanelViewControllerDidSelectItem = new Intent("RadiometryPanelViewControllerDidSelectItemNotification");

                    // pass variables for broadcasting
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    // The payload goes into the shared map under fixed keys, not into the Intent,
                    // so receivers read it back from the map, and a later put under the same key
                    // replaces it.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryPanelViewControllerNotificationDataThermographyItem", thgItems.get(position));

                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(radiometryPanelViewControllerDidSelectItem);
                }
            });
            // selectedItems counts checked item rows for the bar title, while the adapter keeps
            // its own position-to-checked selection.
            thgListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                private int selectedItems = 0;

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Events fired while onConfigurationChanged re-checks rows are skipped, so
                    // neither the count nor the adapter selection changes a second time.
                    if (!changingConfiguration) {
                        if (thgItems.get(position) != null) {
                            // The adapter's state is read before setNewSelection updates it, so an
                            // unchecked entry there means this event checks the row. Checking rows
                            // 2 and 4 gives 1, then 2, and unchecking 4 brings the count back to
                            // 1. Title rows leave the count unchanged.
                            if (!thgListAdapter.isPositionChecked(position))
                                selectedItems++;
                            else
                                selectedItems--;
                        }
                        thgListAdapter.setNewSelection(position, checked);
                        // The title is the count followed by the singular string when the count is
                        // 1 and by the plural string otherwise, so 0, 2 or 3 use the plural.
                        mode.setTitle(new StringBuilder().append(selectedItems).append(selectedItems == 1 ? parentActivity.getResources().getString(R.string.thg_list_contextual_action_mode_item_text) : parentActivity.getResources().getString(R.string.thg_list_contextual_action_mode_items_text)).toString());
                        // Unchecking the last row closes the action bar.
                        if (selectedItems == 0) {
                            mode.finish();
                        }
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Opening the bar blocks swipe-dismiss and starts the count again from zero.
                    isCABDisplayed = true;
                    selectedItems = 0;
                    MenuInflater inflater = parentActivity.getMenuInflater();
                    inflater.inflate(R.menu.edit_thg_items_contextual_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false means the menu is not changed after it is created.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.select_all_sensors:
                            // Each setItemChecked call fires onItemCheckedStateChanged, which
                            // raises selectedItems, so the title set after the loop shows the new
                            // total.
                            for (THGItem thgi : thgItems) {
                                // indexOf returns the first match, so duplicate entries all map to
                                // that first position; null title rows are skipped.
                                if (thgi != null && !thgListAdapter.isPositionChecked(thgItems.indexOf(thgi))) {
                                    thgListView.setItemChecked(thgItems.indexOf(thgi), true);
                                }
                            }
                            mode.setTitle(new StringBuilder().append(selectedItems).append(selectedItems == 1 ? parentActivity.getResources().getString(R.string.thg_list_contextual_action_mode_item_text) : parentActivity.getResources().getString(R.string.thg_list_contextual_action_mode_items_text)).toString());

                            break;
                        case R.id.delete_sensors:
                            // prepare array of items to be deleted
                            final Collection<THGItem> thgItemsToRemove = new ArrayList<THGItem>();
                            // Selected positions are turned into item objects now, before the
                            // deferred callback, so a later change of positions does not alter
                            // what gets deleted; only entries whose value is true are taken.
                            for (int i = 0; i < thgListAdapter.getSelection().size(); i++) {
                                if (thgListAdapter.getSelection().valueAt(i)) {
                                    thgItemsToRemove.add(thgItems.get(thgListAdapter.getSelection().keyAt(i)));
                                }
                            }
                            final Handler.Callback stopEditingCallback = new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    for (THGItem thgItemToRemove : thgItemsToRemove) {
                                        if (radiometryListViewControllerDelegate != null) {
                                            // Bulk deletes pass no completion callback to the
                                            // delegate.
                                            radiometryListViewControllerDelegate.willDeleteSample(thgItemToRemove, null);
                                        }
                                    }

                                    // deselect items
                                    thgListAdapter.clearSelection();
                                    // Finishing the mode runs onDestroyActionMode, which clears
                                    // the selection again and allows swiping.
                                    mode.finish();
                                    return true;
                                }
                            };
                            // As with a swipe, the deletion waits until the sensor's
                            // control-required request invokes the callback.
                            nexusSensor.controlRequiredRequestOperation(parentActivity, stopEditingCallback, null);
                            break;
                    }
                    // Returns false for every item, handled or not.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Closing the bar, by finish or by the user, allows swiping again and drops
                    // the adapter's selection.
                    isCABDisplayed = false;
                    thgListAdapter.clearSelection();
                }
            });
            // Multi-choice must be enabled for the listener above to run; onPause switches it off
            // and onResume switches it back on.
            thgListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            thgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Title rows cannot be checked by a long press; other rows toggle their state.
                    if (thgItems.get(position) != null) {
                        thgListView.setItemChecked(position, !thgListAdapter.isPositionChecked(position));
                    }
                    return false;
                }
            });

        }

        return resultView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for menus, resources and receiver registration; onAttach runs before onCreateView,
        // so the adapter receives a non-null context.
        this.parentActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.parentActivity = null;
    }


    /**
     * Registers the three receivers, reloads data and enables multi-choice again; thgListView
     * already exists here because onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (parentActivity != null) {
            //listen to sample view controller selection
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver,
                    new IntentFilter("SampleViewControllerDidGetSelectedNotification"));
            //listen to thgitem list notification
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(thgItemListDidFinishReadDataNotificationBroadcastReceiver,
                    new IntentFilter("THItemGListDidFinishedReadDataNotification"));
            //subscribe for Radiometry panel view controller notification
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver,
                    new IntentFilter("RadiometryPanelViewControllerDidSelectItemNotification"));
        }
        // read data
        start();

        // Undoes the switch to CHOICE_MODE_NONE made in onPause.
        thgListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * Removes the receivers that onResume registered, so no broadcast reaches this fragment while
     * it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (parentActivity != null) {
            //stop listening to sample view controller selection
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(sampleViewControllerDidGetSelectedNotificationBroadcastReceiver);
            //stop listening to thgitem list notification
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(thgItemListDidFinishReadDataNotificationBroadcastReceiver);
            //unsubscribe from Radiometry panel view controller notification
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver);
        }
        stop();

        thgListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * Reattaches the adapter and re-checks each position the adapter still marks as selected; the
     * flag around this keeps onItemCheckedStateChanged from counting those re-checks.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        changingConfiguration = true;
        super.onConfigurationChanged(newConfig);
        thgListView.setAdapter(thgListAdapter);
        // Only entries whose value is true are re-checked; false entries stay unchecked.
        for (int i = 0; i < thgListAdapter.getSelection().size(); i++) {
            if (thgListAdapter.getSelection().valueAt(i))
                thgListView.setItemChecked(thgListAdapter.getSelection().keyAt(i), thgListAdapter.getSelection().valueAt(i));
        }
        changingConfiguration = false;
    }

    public void start() {
        // read all data
        reloadData();
    }

    /**
     * Does nothing; onPause calls it as the counterpart of start.
     */
    public void stop() {
    }

    /**
     * Requests four sub lists asynchronously and rebuilds thgItems only after all four have
     * arrived, in any order.
     */
    public void reloadData() {
        // the UI is updated once every sub list has been received
        final List<THGItem>[] screenSpotItems = new List[]{null};
        final List<THGItem>[] geoSpotItems = new List[]{null};
        final List<THGItem>[] screenBoxItems = new List[]{null};
        final List<THGItem>[] geoBoxItems = new List[]{null};


        final Handler.Callback postNotificationIfAllUpdated = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Acts only once every slot is filled; a callback with a null message, or one
                // carrying a null list, leaves its slot null, and the list is then not rebuilt for
                // this request.
                if (screenSpotItems[0] != null && geoSpotItems[0] != null && screenBoxItems[0] != null && geoBoxItems[0] != null) {
                    // rebuild the list, each group preceded by a null title placeholder
                    thgItems.clear();
                    // A group gets its null title row only when it has items. Two screen spots,
                    // one geo spot and no boxes give [null, s1, s2, g1], size 4, with no box
                    // title.
                    if (screenSpotItems[0].size() > 0 || geoSpotItems[0].size() > 0) {
                        THGSpotItem spotTitleHolder = null;
                        thgItems.add(spotTitleHolder);
                        thgItems.addAll(screenSpotItems[0]);
                        thgItems.addAll(geoSpotItems[0]);
                    }
                    if (screenBoxItems[0].size() > 0 || geoBoxItems[0].size() > 0) {
                        THGBoxItem boxTitleHolder = null;
                        thgItems.add(boxTitleHolder);
                        thgItems.addAll(screenBoxItems[0]);
                        thgItems.addAll(geoBoxItems[0]);
                    }
                    thgListAdapter.notifyDataSetChanged();
                    if (radiometryListViewControllerDelegate != null) {
                        radiometryListViewControllerDelegate.didFinishReload(RadiometryListFragment.this);
                    }
                    // scroll to the selected item
                    if (radiometryListViewControllerDataSource != null) {
                        // After the rebuild, the list scrolls to the data source's currently
                        // selected item, if there is one.
                        THGItem selectedItem = radiometryListViewControllerDataSource.getSelectedThermographyItem();
                        if (selectedItem != null) {
                            thgListView.setSelection(thgListAdapter.getPosition(selectedItem));
                        }
                    }

                }
                return true;
            }
        };

        // The four callbacks differ only in which slot they fill; each one tries the rebuild after
        // storing its list.
        Handler.Callback addTHGScreenSpots = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    // msg.obj is cast unchecked to a list of THGItem.
                    screenSpotItems[0] = (List<THGItem>) msg.obj;
                    postNotificationIfAllUpdated.handleMessage(null);
                }
                return true;
            }
        };

        Handler.Callback addTHGGeoSpots = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    geoSpotItems[0] = (List<THGItem>) msg.obj;
                    postNotificationIfAllUpdated.handleMessage(null);
                }
                return true;
            }
        };

        Handler.Callback addTHGScreenBoxes = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    screenBoxItems[0] = (List<THGItem>) msg.obj;
                    postNotificationIfAllUpdated.handleMessage(null);
                }
                return true;
            }
        };

        Handler.Callback addTHGGeoBoxes = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    geoBoxItems[0] = (List<THGItem>) msg.obj;
                    postNotificationIfAllUpdated.handleMessage(null);
                }
                return true;
            }
        };
        // request screen (1) and geo (2) spot and box lists
        if (radiometryListViewControllerDataSource != null) {
            radiometryListViewControllerDataSource.getThermographySpotItemList(1, addTHGScreenSpots);
            radiometryListViewControllerDataSource.getThermographySpotItemList(2, addTHGGeoSpots);
            radiometryListViewControllerDataSource.getThermographyBoxItemList(1, addTHGScreenBoxes);
            radiometryListViewControllerDataSource.getThermographyBoxItemList(2, addTHGGeoBoxes);
        }
    }

    /**
     * Gives the item to the adapter as the highlighted one and redraws; null is passed through
     * unchanged, and nothing happens before the adapter exists.
     */
    public void selectRowOfItem(THGItem selectedItem) {
        if (thgListAdapter != null) {
            thgListAdapter.setSelectedItem(selectedItem);
            thgListAdapter.notifyDataSetChanged();
        }
    }

    // broadcast the selected item to the radiometry panel view controller
    private void notifyItemSelected(THGItem selectedThgItem) {
        // broadcast notification
        Intent radiometryPanelViewControllerDidSelectItem = new Intent("RadiometryPanelViewControllerDidSelectItemNotification");
        // pass variables for broadcasting
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryPanelViewControllerNotificationDataNexusSensor", nexusSensor);
        // sendBroadcastSync below delivers before it returns, so receivers, this fragment's own
        // among them, run before informationImageSelected calls the delegate.
        FLIRMobileApplication.getInstance().getNotificationObjects().put("RadiometryPanelViewControllerNotificationDataThermographyItem", selectedThgItem);

        // deliver synchronously
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(radiometryPanelViewControllerDidSelectItem);
    }

    // item selected in the radiometry panel view controller
    private BroadcastReceiver radiometryPanelViewControllerDidSelectItemNotificationBroadcastReceiver = new BroadcastReceiver() { //broadcast from radiometry panel view controller
        // Reacts to item selections from any sender, this fragment included, but highlights the
        // item only for its own sensor.
        @Override
        public void onReceive(Context arg0, Intent intent) {
            //get expected object
            NexusSensor notifiedNexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryPanelViewControllerNotificationDataNexusSensor");
            // The equals check drops notifications meant for other sensors.
            if (notifiedNexusSensor != null && notifiedNexusSensor.equals(nexusSensor)) {
                // call selection
                THGItem itemToSelect = (THGItem) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometryPanelViewControllerNotificationDataThermographyItem");
                selectRowOfItem(itemToSelect);
            }

        }
    };

    // sample view controller did get selected
    private BroadcastReceiver sampleViewControllerDidGetSelectedNotificationBroadcastReceiver = new BroadcastReceiver() { //broadcast from sample view controller
        @Override
        public void onReceive(Context arg0, Intent intent) {
            //get expected object
            NexusSensor notifiedNexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataNexusSensor");
            if (notifiedNexusSensor != null && notifiedNexusSensor.equals(nexusSensor)) {
                // call selection
                SampleViewController sampleViewController = (SampleViewController) FLIRMobileApplication.getInstance().getNotificationObjects().get("SampleViewControllerNotificationDataSampleViewController");
                // Without a sample view controller, the highlight is cleared by passing null.
                if (sampleViewController != null) {
                    THGItem sel = sampleViewController.getItem();
                    selectRowOfItem(sel);
                } else {
                    selectRowOfItem(null);
                }
            }

        }
    };

    private BroadcastReceiver thgItemListDidFinishReadDataNotificationBroadcastReceiver = new BroadcastReceiver() { //broadcast from radiometry list data source
        @Override
        public void onReceive(Context arg0, Intent intent) {
            //get expected object
            NexusSensor notifiedNexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("THItemGListNotificationDataNexusSensor");
            // A finished read for this fragment's sensor triggers a full reload; reads for other
            // sensors are ignored.
            if (notifiedNexusSensor != null && notifiedNexusSensor.equals(nexusSensor)) {
                reloadData();
            }

        }
    };

    @Override
    public String getFragmentTitle() {
        // The title comes from a string resource through the application context.
        return FLIRMobileApplication.getInstance().getString(R.string.radiometry_list_fragment_title);
    }


    //================== Delegate ==================
    public interface IRadiometryListViewControllerDelegate {

        /**
         * Called after the information icon is tapped, once the synchronous selection broadcast
         * has been delivered.
         */
        void didReceiveDetailDisclosureTouchOnThgItem(THGItem selectedThgItem);

        /**
         * Called after each completed rebuild, before the list scrolls to the selected item.
         */
        void didFinishReload(RadiometryListFragment sender);

        // informs delegate about an item to be removed
        void willDeleteSample(THGItem item, Handler.Callback callback);
    }
}
