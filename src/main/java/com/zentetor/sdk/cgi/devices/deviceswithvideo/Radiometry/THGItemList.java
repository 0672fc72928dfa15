/*
 * Keeps a cached list of thermography spot and box items for one IR device and rebuilds it on
 * demand. readData compares the device's last NMEA "THG_ItemsChangedTimestamp" with the cached
 * one. On a change it sends "IRTHGItemsListGet", parses the reply into THGSpotItem and THGBoxItem
 * objects (reusing matching objects from the previous list), and then reads each item's status one
 * request at a time. When that chain succeeds, local broadcasts announce removed items and the
 * finished list, per-item NMEA requests restart, and callbacks that spotItemList and boxItemList
 * queued during the rebuild receive their filtered items. The rebuildingCaches flag is the state
 * these paths share: it prevents overlapping rebuilds and decides whether list queries answer at
 * once or wait, and start must run first because readData only releases its waiters while
 * inactive.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.utils.Definitions;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class THGItemList
{
    /**
     * Null until the first rebuild; replaced by a fresh empty list at the start of each rebuild
     * and filled as the camera reply is parsed.
     */
    private ArrayList<THGItem>                                      items = null;
    /**
     * Set by start and cleared by stop; while false, readData releases its waiting callbacks
     * without contacting the camera.
     */
    private boolean                                                 active = false;
    private NexusSensor                                             nexusSensor = null;
    private IRDevice                                                irDevice = null;
    /**
     * Change timestamp of the last successful rebuild; -1 means none is known, which forces the
     * next readData to fetch.
     */
    private double                                                  timeStamp = -1;
    /**
     * True from the moment a list request is sent until a success or error callback runs; while
     * set, further readData calls only queue their callback and list queries are parked in
     * observerCallbacks.
     */
    private boolean                                                 rebuildingCaches = false;
    /**
     * Callbacks waiting for the current readData round; notifyReadDataFinish calls each with a
     * null message and then empties the list.
     */
    private ArrayList<Handler.Callback>                             readDataCallbacks = null;
    
    //Observer callbacks waiting for a rebuild, keyed by thermography type (1 = spot, 2 = box) and then by reference mode
    private HashMap<Integer, HashMap<Integer, ArrayList<Handler.Callback> > > observerCallbacks = new HashMap<Integer, HashMap<Integer, ArrayList<Handler.Callback> > >();
    
    public THGItemList(NexusSensor nexusSensor, IRDevice irDevice)
    {
        this.nexusSensor = nexusSensor;
        this.irDevice = irDevice;
        
        readDataCallbacks = new ArrayList<>();
    }
    
    public ArrayList<THGItem> getItems()
    {
        return items;
    }
    
    /**
     * The callback is queued first, so every exit below, including the early returns and the
     * asynchronous end of a rebuild, releases it through notifyReadDataFinish. A call made while a
     * rebuild is running adds its callback and sends no second request.
     */
    public void readData(Handler.Callback callback)
    {
        if (callback != null)
        {
            readDataCallbacks.add(callback);
        }
        
        if (!active)
        {
            notifyReadDataFinish();
            
            return;
        }
        
        JSONObject lastNMEA = irDevice.getLastNMEA();
        double irTimeStamp = lastNMEA.optDouble("THG_ItemsChangedTimestamp", -1);
       
        // A device timestamp of -1 (absent) never counts as unchanged. For example, a cached 12.5
        // and a device value of 12.5 return at once, while -1 on either side leads on to a
        // rebuild.
        if (irTimeStamp != -1 && irTimeStamp == timeStamp)
        {
            notifyReadDataFinish();
            
            return;
        }
        
        if (!rebuildingCaches)
        {
            // Per-item NMEA requests are stopped before the items field is replaced, because
            // afterwards the old objects are only reachable through the snapshot.
            stopItemNMEAs();
            
            rebuildingCaches = true;
            
            // Copy of the previous list, used to reuse matching item objects during parsing and,
            // at the end, to find the ones that disappeared.
            final ArrayList<THGItem> oldItems = items != null ? new ArrayList<>(items) : null;
            
            items = new ArrayList<>();
            
            // The buckets are rebuilt for both types and reference modes 1 and 2; spotItemList and
            // boxItemList index straight into them, so only those two modes can be queued.
            observerCallbacks.clear();
            
            observerCallbacks.put(1, new HashMap<Integer, ArrayList<Handler.Callback>>());
            observerCallbacks.get(1).put(1, new ArrayList<Handler.Callback>());
            observerCallbacks.get(1).put(2, new ArrayList<Handler.Callback>());
            
            observerCallbacks.put(2, new HashMap<Integer, ArrayList<Handler.Callback>>());
            observerCallbacks.get(2).put(1, new ArrayList<Handler.Callback>());
            observerCallbacks.get(2).put(2, new ArrayList<Handler.Callback>());
            
            // Success path: runs once the whole list and every status read have completed, or
            // directly when the camera reports zero items.
            final Handler.Callback notifyItemListObservers = new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    rebuildingCaches = false;
                    
                    // Sends one "will be deleted" broadcast for every item in the old snapshot
                    // that the new list no longer holds.
                    notifyElimination(oldItems);
                    
                    startItemNMEAs();

                    Intent intentDone = new Intent("THItemGListDidFinishedReadDataNotification");

                    // The broadcast Intent carries no extras; receivers read the sensor from the
                    // application's shared notification objects under this key.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("THItemGListNotificationDataNexusSensor", nexusSensor);

                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intentDone);

                    // The recorded timestamp is the device's value at completion; a -1 here leaves
                    // the cached value unchanged.
                    double irTimeStamp = irDevice.getLastNMEA().optDouble("THG_ItemsChangedTimestamp", -1);
                    
                    if (irTimeStamp != -1)
                    {
                        timeStamp = irTimeStamp;
                    }
                
                    // Each of the four buckets gets its own filtered list, for example every item
                    // with type 2 and reference mode 1 for the box, mode 1 bucket; all observers
                    // in one bucket share that same list object.
                    for (Map.Entry<Integer, HashMap<Integer, ArrayList<Handler.Callback> > > objectTypeCallbacksForMode: observerCallbacks.entrySet())
                    {
                        for (Map.Entry<Integer, ArrayList<Handler.Callback> > objectsCallbacksForMode: objectTypeCallbacksForMode.getValue().entrySet())
                        {
                            ArrayList<THGItem> itemsByTypeAndMode = new ArrayList<>();

                            for(THGItem thgItem: items)
                            {
                                if (thgItem.getThermographyReferenceMode() == objectsCallbacksForMode.getKey() && thgItem.getThermographyType() == objectTypeCallbacksForMode.getKey())
                                {
                                    itemsByTypeAndMode.add(thgItem);
                                }
                            }

                            for(Handler.Callback observerCallback: objectsCallbacksForMode.getValue())
                            {
                                if (observerCallback != null)
                                {
                                    Message messageWithItemsByTypeAndMode = new Message();
                                    messageWithItemsByTypeAndMode.obj = itemsByTypeAndMode;
                                    
                                    observerCallback.handleMessage(messageWithItemsByTypeAndMode);
                                }
                            }
                        }
                    }
                    
                    // Waiting readData callbacks are released last, after observers have their
                    // lists and the timestamp is stored.
                    notifyReadDataFinish();
                    
                    return true;
                }
            };
            
            //MARK: Retrieve the list of the items from camera
            
            getThermographyItemList(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {


                @Override
                public void handleResponse(JSONObject response, Error error)
                {
                    
                    // Both failure callbacks clear the rebuild flag and reset timeStamp to -1 so
                    // the next readData fetches again; they differ only in the broadcast action.
                    // Observers parked in observerCallbacks are not called on these paths and are
                    // dropped when the next rebuild clears the buckets.
                    final Handler.Callback callbackThGFunctionalityNotAvailable = new Handler.Callback() 
                    {
                        @Override
                        public boolean handleMessage(Message msg) 
                        {
                            rebuildingCaches = false;

                            Intent intentError = new Intent("THItemGListFunctionalityNotAvailableNotification");
                            
                            FLIRMobileApplication.getInstance().getNotificationObjects().put("THItemGListNotificationDataNexusSensor", nexusSensor);
                            
                            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intentError);
                            
                            timeStamp = -1;
                            
                            notifyReadDataFinish();
                            
                            return true;
                        }
                    };

                   final Handler.Callback callbackGetThgItemListError = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {

                            rebuildingCaches = false;

                            Intent intentError = new Intent("THItemGListErrorListingItemsNotification");

                            FLIRMobileApplication.getInstance().getNotificationObjects().put("THItemGListNotificationDataNexusSensor", nexusSensor);

                            LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intentError);

                            timeStamp = -1;

                            notifyReadDataFinish();

                            return true;
                        }
                    };

                    // should not try to read data from camera if some error occurred while sending command
                    if (error != null)
                    {
                        // An error whose message is the string "7" is reported as the
                        // functionality being unavailable; any other error is reported as a
                        // listing failure.
                        if (error.getMessage().equals(String.valueOf(7)))
                        {
                            callbackThGFunctionalityNotAvailable.handleMessage(null);
                        }
                        else
                        {
                            callbackGetThgItemListError.handleMessage(null);
                        }
                    }
                    else   
                    {
                        if (response != null)
                        {
                            // A missing Number reads as -1 and parsing continues; only an explicit
                            // 0 skips straight to the success path with an empty list, so every
                            // observer receives an empty list.
                            int repliesNumber = response.optInt("Number", -1);
                            
                            if (repliesNumber == 0)
                            {
                                notifyItemListObservers.handleMessage(null);
                                
                                return;
                            }
                            
                            String itemInfoListString = response.optString("List", "");
                            
                            // Entries are separated by '|' and fields by ','; split takes a
                            // regular expression, hence the escaped pipe.
                            String[] itemInfoList = itemInfoListString.split("\\|");
                            
                            // Shadows the field: this local list collects the items whose status
                            // must be read, while THGItemList.this.items is the published list.
                            ArrayList<THGItem> items = new ArrayList<>();
                            
                            for(String itemInfo: itemInfoList)
                            {
                                String[] itemData = itemInfo.split(",");
                                
                                // Only entries with exactly four fields are parsed, and the field
                                // positions come from the ordinals of
                                // Definitions.IRTHGItemListGetItemInfoData. An entry with any
                                // other field count fires the listing-error callback, and the loop
                                // then moves on to the next entry.
                                if (itemData.length == 4)
                                {
                                    int referenceMode = Integer.valueOf(itemData[Definitions.IRTHGItemListGetItemInfoData.ReferenceMode.ordinal()]);
                                    
                                    int type = Integer.valueOf(itemData[Definitions.IRTHGItemListGetItemInfoData.Type.ordinal()]);
                                    
                                    int index = Integer.valueOf(itemData[Definitions.IRTHGItemListGetItemInfoData.Index.ordinal()]);
                                    
                                    int alarmId = Integer.valueOf(itemData[Definitions.IRTHGItemListGetItemInfoData.AlarmId.ordinal()]);
                                    
                                    // Type 1 builds a spot item and type 2 a box item; any other
                                    // type is dropped without an error.
                                    switch (type)
                                    {
                                        case 1:
                                            
                                            THGSpotItem spotItem = new THGSpotItem(irDevice, index, alarmId, "", referenceMode);
                                            
                                            THGSpotItem oldSpotItem = null;
                                            
                                            // contains and indexOf match by the item's equals, so
                                            // an existing object for the same entry is found and
                                            // kept in place of the new one, which preserves its
                                            // identity for holders and for notifyElimination.
                                            if (oldItems != null && oldItems.contains(spotItem) == true)
                                            {
                                                oldSpotItem = (THGSpotItem) oldItems.get(oldItems.indexOf(spotItem));
                                            }
                                            
                                            if (oldSpotItem != null)
                                            {
                                                // The published list started empty for this rebuild,
                                                // so this removes only an entry added earlier from
                                                // the same reply, which keeps a single entry per
                                                // matched object.
                                                THGItemList.this.items.remove(oldSpotItem);
                                                
                                                // The reused object takes the index from this reply.
                                                oldSpotItem.index = index;
                                            }
                                            
                                            if (oldSpotItem != null)
                                            {
                                                spotItem = oldSpotItem;
                                            }
                                            
                                            THGItemList.this.items.add(spotItem);
                                            
                                            items.add(spotItem);
                                            
                                            break;
                                            
                                        // Mirrors the spot case for box items, with the same reuse
                                        // and de-duplication steps.
                                        case 2:
                                            
                                            THGBoxItem boxItem = new THGBoxItem(irDevice, index, alarmId, "", referenceMode);
                                            
                                            THGBoxItem oldBoxItem = null;
                                            
                                            if (oldItems != null && oldItems.contains(boxItem) == true)
                                            {
                                                oldBoxItem = (THGBoxItem) oldItems.get(oldItems.indexOf(boxItem));
                                            }
                                            
                                            if (oldBoxItem != null)
                                            {
                                                THGItemList.this.items.remove(oldBoxItem);
                                                
                                                oldBoxItem.index = index;
                                            }
                                            
                                            if (oldBoxItem != null)
                                            {
                                                boxItem = oldBoxItem;
                                            }
                                            
                                            THGItemList.this.items.add(boxItem);
                                            
                                            items.add(boxItem);
                                            
                                            break;
                                            
                                        default:
                                            
                                            break;
                                    }
                                }
                                else
                                {
                                    callbackGetThgItemListError.handleMessage(null);
                                }
                            }
                            
                            // Status reads run one item at a time; the outcome arrives in arg1 and
                            // selects the success path or the listing-error path.
                            recursiveGetThermographyItemStatusData(items, 0, new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    if (msg != null)
                                    {
                                        boolean result = Utils.intToBoolean(msg.arg1);
                                        
                                        if (result == false)
                                        {
                                            callbackGetThgItemListError.handleMessage(null);
                                        }
                                        else
                                        {
                                            notifyItemListObservers.handleMessage(null);
                                        }
                                    }
                                    
                                    return true;
                                }
                            });
                        }
                        else
                        {
                            callbackGetThgItemListError.handleMessage(null);
                        }
                    }
                }
            });
        }
    }
    
    //MARK : Actions on items list
    
    public void boxItemList(int itemMode, Handler.Callback callback)
    {
        // While a rebuild runs, the callback is parked and answered when the rebuild succeeds;
        // itemMode must then be 1 or 2, the only buckets. Otherwise the answer is given
        // synchronously from the current list.
        if (rebuildingCaches)
        {
            observerCallbacks.get(2).get(itemMode).add(callback);
        }
        else
        {
            ArrayList<THGItem> modeBoxItems = new ArrayList<>();

            for (THGItem thgItem: items)
            {
                if (thgItem.getThermographyReferenceMode() == itemMode && thgItem.getThermographyType() == 2)
                {
                    modeBoxItems.add(thgItem);
                }
            }

            if (callback != null)
            {
                Message message = new Message();
                message.obj = modeBoxItems;
            
                callback.handleMessage(message);
            }
        }
    }
    
    /**
     * Same as boxItemList, but it filters type 1 items and parks callbacks in the spot buckets.
     */
    public void spotItemList(int itemMode, Handler.Callback callback)
    {
        if (rebuildingCaches)
        {
            observerCallbacks.get(1).get(itemMode).add(callback);
        }
        else
        {
            ArrayList<THGItem> modeSpotItems = new ArrayList<>();

            for (THGItem thgItem: items)
            {
                if (thgItem.getThermographyReferenceMode() == itemMode && thgItem.getThermographyType() == 1)
                {
                    modeSpotItems.add(thgItem);
                }
            }

            if (callback != null)
            {
                Message message = new Message();
                message.obj = modeSpotItems;
            
                callback.handleMessage(message);
            }
        }
    }
    
    //MARK : Actions
    
    public void start()
    {
        // Repeated calls while already active do nothing, so per-item NMEA requests are not
        // started twice.
        if (!active)
        {
            active = true;
            
            startItemNMEAs();
        }
    }
    
    /**
     * Clearing rebuildingCaches lets the next readData issue a new request; callbacks already in
     * readDataCallbacks stay queued and are released by the next readData.
     */
    public void stop()
    {
        
        active = false;
        
        rebuildingCaches = false;
        
        stopItemNMEAs();
    }
    
    public void reset()
    {
        
        // Forgetting the timestamp makes the next readData rebuild even if the device timestamp
        // has not changed.
        timeStamp = -1;
    }
    
    //MARK : Utils
    
    private void startItemNMEAs()
    {
        // Both helpers tolerate a null list, which is the state before the first rebuild.
        if (items != null)
        {
            for(THGItem thgItem: items)
            {
                thgItem.startNMEARequest();
            }
        }
    }
    
    private void stopItemNMEAs()
    {
        if (items != null)
        {
            for(THGItem thgItem: items)
            {
                thgItem.stopNMEARequest();
            }
        }
    }
    
    private void notifyElimination(ArrayList<THGItem> items)
    {
        if (items != null)
        {
            for (THGItem thgItem: items)
            {
                // Items that survived the rebuild, matched by contains, get no deletion broadcast.
                if (this.items.contains(thgItem))
                {
                    continue;
                }
                Intent intent = new Intent("THGItemWillBeDeletedNotification");
                
                FLIRMobileApplication.getInstance().getNotificationObjects().put("THGItemNotificationDataItem", thgItem);
                
                // sendBroadcastSync runs the receivers before the loop continues, so each receiver
                // reads its own item from the shared key before the next iteration overwrites it.
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcastSync(intent);
            }
        }
    }
    
    private void notifyReadDataFinish()
    {
        // Each waiter gets a null message; the list is cleared after the loop so a callback is not
        // called again by a later round.
        for(Handler.Callback callback: readDataCallbacks)
        {
            if (callback != null)
            {
                callback.handleMessage(null);
            }
        }
        
        readDataCallbacks.clear();
    }
    
    private void getThermographyItemList(NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestDelegate)
    {
        // The request is queued on the device with no parameters; the delegate receives either the
        // reply or an error.
        irDevice.requestQueued("IRTHGItemsListGet", null, nexusCommandRequestDelegate);
    }
    
    private void recursiveGetThermographyItemStatusData(final ArrayList<THGItem> items, final int index, final Handler.Callback callback)
    {
        // An index equal to the size ends the chain with success, so an empty list succeeds at
        // once.
        if (index == items.size())
        {
            if (callback != null)
            {
                Message message = new Message();
                message.arg1 = Utils.booleanToInt(true);
                    
                callback.handleMessage(message);
            }
        }
        else
        {
            THGItem thgItem = items.get(index);
            
            // The next item is requested only from inside this response, so reads never overlap.
            // Example: with three items, the reads go 0, 1, 2 and then index 3 reports success; an
            // error or null response at item 1 reports failure and item 2 is never read.
            thgItem.readStatusData(new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
                

                @Override
                public void handleResponse(JSONObject response, Error error)
                {
                    // An error and a null response both report false and end the chain.
                    if (error != null)
                    {
                        if (callback != null)
                        {
                            Message message = new Message();
                            message.arg1 = Utils.booleanToInt(false);
                            
                            callback.handleMessage(message);
                        }
                    }
                    else if (response == null)
                    {
                        if (callback != null)
                        {
                            Message message = new Message();
                            message.arg1 = Utils.booleanToInt(false);
                            
                            callback.handleMessage(message);
                        }
                    }
                    else
                    {
                        recursiveGetThermographyItemStatusData(items, index + 1, callback);
                    }
                }
            });
        }
    }
}
