/*
 * Shows one UI type of a sensor's menu definition as a grid of cells. The constructor wires a
 * grid, a loader and a runtime, with this controller as data source of the grid and loader,
 * delegate of the runtime and, later, of every cell. reloadData stops the runtime and reloads the
 * definition. On success it hands the first platform's initial section to the runtime and starts
 * polling. On failure it empties the grid, shows the label and broadcasts an error, with the
 * sensor and UI type placed in the application's notification objects. Runtime changes of
 * visibility or section rebuild the grid, which asks back for the item count and one cell per
 * visible item. Cell events become sendEvents calls that may first ask for control.
 */
package com.zentetor.mobile.xmlmenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Controls;
import com.zentetor.mobile.xmlmenu.parser.Definitions;
import com.zentetor.mobile.xmlmenu.parser.Item;
import com.zentetor.mobile.xmlmenu.parser.Section;
import com.zentetor.mobile.xmlmenu.runtime.IXmlItemPropertyProvider;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.mobile.xmlmenu.runtime.XmlRuntime;
import com.zentetor.mobile.xmlmenu.viewcells.CustomGridLayout;
import com.zentetor.mobile.xmlmenu.viewcells.XmlItemCell;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelActionCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelChoiceCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelInputCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelLabelCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelRangeCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelSwitchCellView;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.utils.Definitions.VideoDeviceCapability;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows one UI type ("AdvancedPanel" or "Toolbar") of a sensor's XML menu: the loader fetches and
 * parses the definition, the runtime polls the section's requests and this controller turns the
 * visible items into cells of its grid and their events into commands.
 */
public class XmlPanelViewController implements
        CustomGridLayout.ICustomGridLayoutDataSource,
        XmlRuntime.IXmlRuntimeDelegate,
        NexusSensorXmlLoader.INexusSensorXmlLoaderDataSource,
        IXmlItemPropertyProvider,
        XmlPanelActionCellView.IXmlPanelActionCellViewDelegate,
        XmlPanelSwitchCellView.IXmlPanelSwitchCellViewDelegate,
        XmlPanelRangeCellView.IXmlPanelRangeCellViewDelegate,
        XmlPanelChoiceCellView.IXmlPanelChoiceCellViewDelegate,
        XmlPanelInputCellView.IXmlPanelInputCellViewDelegate {

    private Activity activity = null;
    private String uiType = null;
    private NexusSensor nexusSensor = null;
    /**
     * The label is hidden at construction. It is shown on load errors or when the section has no
     * visible controls, and hidden again when controls appear.
     */
    private TextView label = null;
    private CustomGridLayout customGridLayout = null;
    private NexusSensorXmlLoader xmlLoader = null;
    private XmlRuntime xmlRuntime = null;

    /**
     * The frame gives the grid its first available size; it is all zero when the container was
     * not laid out yet, and setAvailableDimensions replaces it later.
     */
    public XmlPanelViewController(Activity activity, Rect frame, String uiType) {
        this.activity = activity;
        this.uiType = uiType;

        label = new TextView(activity);
        label.setTextColor(activity.getResources().getColor(R.color.defaultWhiteTextColor));
        label.setVisibility(View.GONE);

        customGridLayout = new CustomGridLayout(activity);
        customGridLayout.setCustomGridLayoutDataSource(this);
        // The height is passed before the width, in the same order as setAvailableDimensions takes
        // them.
        customGridLayout.setAvailableDimensions(frame.height(), frame.width());

        xmlLoader = new NexusSensorXmlLoader();
        xmlLoader.setUiType(uiType);
        xmlLoader.setNexusSensorXmlLoaderDataSource(this);

        xmlRuntime = new XmlRuntime();
        xmlRuntime.setXmlRuntimeDelegate(this);
    }

    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
        xmlLoader.setNexusSensor(nexusSensor);
        xmlRuntime.setNexusSensor(nexusSensor);
    }

    public void setAvailableDimensions(int height, int width) {
        customGridLayout.setAvailableDimensions(height, width);
    }

    public CustomGridLayout getCustomGridLayout() {
        return customGridLayout;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * The owner must pair this with unregisterLocalBroadcast, because the receiver holds this
     * controller.
     */
    public void registerLocalBroadcast() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(sensorDidChangeStateToConnectedBroadcastReceiver, new IntentFilter("SensorViewControllerDidChangeStateToConnected"));
    }

    public void unregisterLocalBroadcast() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(sensorDidChangeStateToConnectedBroadcastReceiver);
    }

    /**
     * Loads the definition again and shows its initial section. The callback gets null when the
     * section is shown and its requests run, or the loader's message (or one naming the missing
     * panel) when nothing can be shown.
     */
    public void reloadData(final Handler.Callback callback) {
        // Polling and any earlier load are stopped first, so an older load or poll cannot act
        // while the new definition is loading.
        xmlRuntime.stop();
        xmlLoader.cancelLoad();

        xmlLoader.loadXmlFile(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Section section = null;

                // A null message is the loader's success; a non-null one carries its error.
                if (message == null) {
                    Controls controls = xmlLoader.getControls();
                    // Only the platforms matching this device and UI type were kept by the parser.
                    if (controls != null && controls.getPlatforms() != null && controls.getPlatforms().size() > 0) {
                        section = controls.getPlatforms().get(0).getInitialSection();
                    }
                }

                if (section != null) {
                    // The section is stored as the initial one and made current before polling
                    // starts, so the first poll runs this section's requests.
                    xmlRuntime.setInitialSection(section);
                    xmlRuntime.changeToSection(section);
                    xmlRuntime.start();

                    if (callback != null) {
                        // A null message tells the caller the panel is shown.
                        callback.handleMessage(null);
                    }
                } else {
                    // The runtime is reset and the grid rebuilt from it, so no cells of an earlier
                    // section stay visible under the label.
                    xmlRuntime.reset();
                    customGridLayout.reloadData();
                    // Example: the loader succeeds but no platform or section is found, so the
                    // message is null and "not available" is shown. The loader reports an error,
                    // so the loading error is shown.
                    showLabel((message == null) ? R.string.xml_panel_not_available_error : R.string.xml_panel_loading_error);

                    Intent notificationIntent = new Intent("XmlPanelViewControllerDidLoadPanelWithError");
                    // The objects are put before sendBroadcast so that receivers can read them.
                    // Each later broadcast overwrites the same keys.
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("XmlPanelViewControllerNotificationDataNexusSensor", nexusSensor);
                    FLIRMobileApplication.getInstance().getNotificationObjects().put("XmlPanelViewControllerNotificationDataUIType", uiType);
                    LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(notificationIntent);

                    if (callback != null) {
                        // A load that succeeded without a section is reported as a Message whose
                        // obj is "XmlPanelNotAvailable", so a failure never reaches the callback
                        // as null.
                        if (message == null) {
                            message = new Message();
                            message.obj = "XmlPanelNotAvailable";
                        }
                        callback.handleMessage(message);
                    }
                }
                return true;
            }
        });
    }

    public void start() {
        xmlRuntime.start();
    }

    public void stop() {
        xmlRuntime.stop();
        xmlLoader.cancelLoad();
    }

    //--------------------------------------
    // INexusSensorXmlLoaderDataSource
    //--------------------------------------
    @Override
    public int getDefaultFileName() {
        // A sensor whose pan/tilt is a fixed mount (driver id 15) never gets the moving PT
        // capability, and its menu has no pan/tilt moves.
        boolean hasMovingPT = nexusSensor != null && nexusSensor.getCapabilities() != null && nexusSensor.getCapabilities().hasSensorCapability(VideoDeviceCapability.MovingPT);
        // The result is a raw resource id, which the loader uses as its bundled default
        // definition.
        return hasMovingPT ? R.raw.dynamic_control_panel_default : R.raw.fixed_pt_dynamic_control_panel_default;
    }

    //--------------------------------------
    // ICustomGridLayoutDataSource
    //--------------------------------------
    @Override
    public int getNumberOfItems(CustomGridLayout customGridLayout) {
        // This is the same list that getCellView indexes, so counts and indices agree.
        return xmlRuntime.getVisibleItemControls().size();
    }

    @Override
    public XmlItemCell getCellView(int relativeIndex) {
        XmlItemProxy itemControl = xmlRuntime.getVisibleItemControls().get(relativeIndex);
        String type = itemControl.getItem().getType();

        XmlItemCell cell = null;
        if (type.equals(Definitions.ItemType.Label)) {
            cell = new XmlPanelLabelCellView(activity);
        } else if (type.equals(Definitions.ItemType.Input)) {
            cell = new XmlPanelInputCellView(activity);
        } else if (type.equals(Definitions.ItemType.Switch) || type.equals(Definitions.ItemType.Toggle)) {
            cell = new XmlPanelSwitchCellView(activity);
        } else if (type.equals(Definitions.ItemType.Range)) {
            cell = new XmlPanelRangeCellView(activity);
        } else if (type.equals(Definitions.ItemType.Choice)) {
            cell = new XmlPanelChoiceCellView(activity);
        } else {
            // Any type not listed above, including an unknown one, becomes an action cell.
            cell = new XmlPanelActionCellView(activity);
        }

        // Sizes and UI type must be known before prepare, which lays the cell out.
        cell.setUiType(uiType);
        cell.setAvailableHeight(customGridLayout.getAvailableHeight());
        cell.setAvailableWidth(customGridLayout.getAvailableWidth());
        cell.setNexusSensor(nexusSensor);
        // The cell also gets the loader and this controller as property provider, so it can read
        // other visible items' properties through getProperty.
        cell.prepare(itemControl, xmlLoader, this);

        return cell;
    }

    //--------------------------------------
    // IXmlRuntimeDelegate
    //--------------------------------------
    @Override
    public void itemControlDidChangedVisibility(XmlRuntime runtime, int visibleControlIndex, boolean visible) {
        // The grid is rebuilt once all visibility changes are known, in didFinishVisibilityUpdate.
    }

    @Override
    public void itemControlDidChangeEnabledState(XmlRuntime runtime, int visibleControlIndex, boolean enabled) {
        // Hidden items have no cell, and their index is -1.
        if (visibleControlIndex >= 0 && visibleControlIndex < customGridLayout.getVisibleViews().size()) {
            // Grid cells are built in the runtime's visible order, so the runtime's visible index
            // addresses the same cell here.
            XmlItemCell cell = customGridLayout.getCell(visibleControlIndex);
            cell.setEnabled(enabled);
            // The cell keeps its own flag only; its button is what takes the touches.
            cell.getButton().setEnabled(enabled);
        }
    }

    @Override
    public void itemControlPropertyChanged(XmlRuntime runtime, XmlItemProxy control, String propName, String propValue) {
        // Matching is by identity with the proxy, and every cell showing that control is updated.
        for (XmlItemCell cell : customGridLayout.getVisibleViews()) {
            if (cell.getItemControl() == control) {
                cell.setProperty(propName, propValue);
            }
        }
    }

    @Override
    public void didFinishVisibilityUpdate(XmlRuntime runtime) {
        // The grid is rebuilt first, so updateLabel judges the new visible list.
        customGridLayout.reloadData();
        updateLabel();
    }

    @Override
    public void didChangeSection(XmlRuntime runtime, Section newSection) {
        customGridLayout.reloadData();
        updateLabel();
    }

    //--------------------------------------
    // IXmlItemPropertyProvider
    //--------------------------------------
    @Override
    public String getProperty(String propertyName, String itemId) {
        // Only the first visible cell with this item id answers. The result is null when no
        // visible cell has that id, for example when the item is hidden.
        String returnValue = null;
        for (XmlItemCell cell : customGridLayout.getVisibleViews()) {
            if (cell.getItemControl().getItem().getItemId().equals(itemId)) {
                returnValue = cell.getProperty(propertyName, itemId);
                break;
            }
        }
        return returnValue;
    }

    //--------------------------------------
    // Cell delegates
    //--------------------------------------
    @Override
    public void didReceiveTouchDown(XmlPanelActionCellView cell) {
        // The Pressed events are sent as soon as the finger goes down; the release events follow
        // on touch up.
        sendEvents(cell, Definitions.EventType.Pressed);
    }

    @Override
    public void didReceiveTouchUp(XmlPanelActionCellView cell) {
        // Both release types are sent in one call, then the runtime follows the item to its next
        // section if it has one.
        sendEvents(cell, Definitions.EventType.Released, Definitions.EventType.DelayedReleased);
        xmlRuntime.forwardToNextSection(cell.getItemControl().getItem());
    }

    @Override
    public void switchValueChanged(XmlPanelSwitchCellView xmlPanelSwitchCellViewer, Switch switchControl) {
        // Switches and toggles both use this cell, so both send SelectedValueChanged.
        sendEvents(xmlPanelSwitchCellViewer, Definitions.EventType.SelectedValueChanged);
    }

    @Override
    public void sliderValueChanged(XmlPanelRangeCellView xmlPanelRangeCellViewer, SeekBar seekBar, boolean isFinal) {
        // Values passed while dragging are not sent; only the start and the end of a drag are.
        if (isFinal) {
            sendEvents(xmlPanelRangeCellViewer, Definitions.EventType.SelectedValueChanged);
        }
    }

    @Override
    public void choiceValueChanged(XmlPanelChoiceCellView xmlPanelChoiceCellView, Spinner choiceView) {
        sendEvents(xmlPanelChoiceCellView, Definitions.EventType.SelectedValueChanged);
    }

    @Override
    public void inputValueChanged(XmlPanelInputCellView xmlPanelInputCellView, EditText inputView) {
        sendEvents(xmlPanelInputCellView, Definitions.EventType.SelectedValueChanged);
    }

    //--------------------------------------
    // Private methods
    //--------------------------------------
    /**
     * Sends the item's events of the given types, asking for control first when one of their
     * commands needs the token.
     */
    private void sendEvents(final XmlItemCell cell, String... types) {
        final Item item = cell.getItemControl().getItem();
        // The varargs become a list because the item and runtime queries take an ArrayList of
        // types.
        final ArrayList<String> eventTypes = new ArrayList<String>();
        for (String type : types) {
            eventTypes.add(type);
        }

        // Nothing is sent without a sensor, a server device or at least one event of these types
        // on the item.
        if (nexusSensor == null || nexusSensor.getServerDevice() == null || item.getEvents(eventTypes).size() == 0) {
            return;
        }

        // The token indicator shows while control is requested. On success the events are sent. On
        // failure only the indicator stops and the events are dropped.
        if (XmlRuntime.itemEventsRequiresToken(item, eventTypes)) {
            cell.startTokenIndicator();
            nexusSensor.controlRequiredRequestOperation(activity, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    cell.stopTokenIndicator();
                    sendRemoteEvents(cell, item, eventTypes);
                    return true;
                }
            }, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    cell.stopTokenIndicator();
                    return true;
                }
            });
        } else {
            sendRemoteEvents(cell, item, eventTypes);
        }
    }

    private void sendRemoteEvents(final XmlItemCell cell, Item item, ArrayList<String> eventTypes) {
        // The activity indicator runs until the response arrives, whether it succeeded or failed.
        cell.startActivityIndicator();
        xmlRuntime.sendRemoteEvents(item, this, eventTypes, new NexusCommandRequest.INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error error) {
                cell.stopActivityIndicator();
                // The section's requests run again at once, so the sensor's new values show.
                if (error == null) {
                    // Restarting runs the section's requests at once. After an error the runtime
                    // is left as it was.
                    xmlRuntime.start();
                }
            }
        });
    }

    private void updateLabel() {
        // An empty visible list shows the no-controls text instead of an empty grid.
        if (xmlRuntime.getVisibleItemControls().size() == 0) {
            showLabel(R.string.no_xml_panel_controls);
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private void showLabel(int textId) {
        label.setText(textId);
        label.setVisibility(View.VISIBLE);
    }

    /**
     * A panel loaded before its sensor was connected shows the bundled default; once the sensor
     * connects, the sensor's own definition is loaded.
     */
    private BroadcastReceiver sensorDidChangeStateToConnectedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This key is filled by the sender of the connected broadcast. Panels of other sensors
            // ignore the event.
            NexusSensor currentNexusSensor = (NexusSensor) FLIRMobileApplication.getInstance().getNotificationObjects().get("SensorViewControllerNotificationDataNexusSensor");

            if (currentNexusSensor != null && currentNexusSensor.equals(nexusSensor)) {
                // A null callback means the outcome of this reload is reported only through the
                // label and the error broadcast.
                reloadData(null);
            }
        }
    };
}
