package com.zentetor.mobile.xmlmenu.runtime;

import com.zentetor.mobile.xmlmenu.parser.Command;
import com.zentetor.mobile.xmlmenu.parser.CommandCall;
import com.zentetor.mobile.xmlmenu.parser.Event;
import com.zentetor.mobile.xmlmenu.parser.Icon;
import com.zentetor.mobile.xmlmenu.parser.Item;
import com.zentetor.mobile.xmlmenu.parser.Parameter;
import com.zentetor.mobile.xmlmenu.parser.Property;
import com.zentetor.mobile.xmlmenu.parser.RawCommandCall;
import com.zentetor.mobile.xmlmenu.parser.Request;
import com.zentetor.mobile.xmlmenu.parser.Section;
import com.zentetor.mobile.xmlmenu.parser.Text;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runtime of the XML menu handler. Has all the logic to go through the sections
 * and do the requests and all the rest.
 */

public class XmlRuntime
        implements
        XmlRequestManager.IXmlRequestManagerDelegate {

    /**
     * A delegate implementation wants to be notified when the items of the GUI
     * needs to be updated.
     */
    public interface IXmlRuntimeDelegate {
        /**
         * Delegate method called when a specific item control need to update
         * its visibility.
         *
         * @param runtime             properties are the actual runtime.
         * @param visibleControlIndex visibleControlIndex is the index of the item control.
         * @param visible             visible is de boolean with the new value of the visibility for that
         *                            item control.
         */
        void itemControlDidChangedVisibility(XmlRuntime runtime,
                                             int visibleControlIndex, boolean visible);

        /**
         * Delegate method called when a specific item control need to update
         * its enabled state.
         *
         * @param runtime             properties are the actual runtime.
         * @param visibleControlIndex visibleControlIndex is the index of the item control.
         * @param enabled             enabled is de boolean with the new value for the enabled state of
         *                            that item control.
         */
        void itemControlDidChangeEnabledState(XmlRuntime runtime,
                                              int visibleControlIndex, boolean enabled);

        /**
         * Delegate method called when a specific item control need to update
         * one of its properties.
         *
         * @param runtime   properties are the actual runtime.
         * @param control   itemcontrol is the control that needs to be updated.
         * @param propName  proName is the name of the properte that changes.
         * @param propValue proValue is the new vale for that property.
         */
        void itemControlPropertyChanged(XmlRuntime runtime,
                                        XmlItemProxy control, String propName, String propValue);

        /**
         * Delegate method called when it finished the actualization of the
         * visibility of the items.
         *
         * @param runtime properties are the actual runtime.
         */
        void didFinishVisibilityUpdate(XmlRuntime runtime);

        /**
         * Delegate method called when the runtime changes to a new section.
         *
         * @param runtime    properties are the actual runtime.
         * @param newSection new section.
         */
        void didChangeSection(XmlRuntime runtime, Section newSection);
    }

    /**
     * The current xml runtime delegate.
     */
    private IXmlRuntimeDelegate xmlRuntimeDelegate = null;

    /**
     * The initial section of the XML menu. Entry.
     */
    private Section initialSection = null;

    /**
     * The current section running.
     */
    private Section currentSection = null;

    /**
     * The list of all the itemcontrols. All the items of all the sections.
     */
    private ArrayList<XmlItemProxy> itemControls = null;

    /**
     * The list of all the visible itemcontrols. All the items of all the
     * sections that are visible.
     */
    private ArrayList<XmlItemProxy> visibleItemControls = null;

    /**
     * The request manager. Handles the timers and requests to send to the
     * camera.
     */
    private XmlRequestManager xmlRequestManager = null;

    /**
     * The camera connected to the device.
     */
    private NexusSensor nexusSensor = null;

    /**
     * Contructor of the XML runtime.
     */
    public XmlRuntime() {
        // The runtime registers itself as the request manager's delegate, so every finished
        // request drives visibility, enable and property updates.
        super();
        this.visibleItemControls = new ArrayList<XmlItemProxy>();
        this.itemControls = new ArrayList<XmlItemProxy>();
        this.xmlRequestManager = new XmlRequestManager();
        this.xmlRequestManager.setXmlRequestManagerDelegate(this);
    }

    /**
     * Setter. Assign a new xml runtime delegate to this instance.
     *
     * @param delegate a delegate implementation can used to respond to
     *                 certain action of this runtime.
     */
    public void setXmlRuntimeDelegate(IXmlRuntimeDelegate delegate) {
        this.xmlRuntimeDelegate = delegate;
    }

    /**
     * Setter. Assign a new NexusSensor to this instance.
     *
     * @param nexusSensor a reference to the sensor of the XmlRuntime.
     */
    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
        // The sensor is also handed to the request manager, which needs it before start schedules
        // requests.
        this.xmlRequestManager.setNexusSensor(this.nexusSensor);
    }

    /**
     * VisibleItemControls Getter.
     *
     * @return ArrayList of all the visible itemControls.
     */
    public ArrayList<XmlItemProxy> getVisibleItemControls() {
        // Returns the live list; the runtime clears and refills it, so holders see every change.
        return visibleItemControls;
    }

    /**
     * Set initial section entry point.
     *
     * @param initialSection the initial Section.
     */
    public void setInitialSection(Section initialSection) {
        this.initialSection = initialSection;
    }

    /**
     * Get initial section entry point.
     *
     * @return the initial section.
     */
    public Section getInitialSection() {
        return initialSection;
    }

    /**
     * Starts the running of the current section.
     */
    public void start() {
        // Does nothing until a section has been chosen with changeToSection.
        if (this.currentSection != null) {
            // Stop current requests.
            this.stop();

            // Perform the requests of the current section.
            this.xmlRequestManager
                    .performRequests(this.currentSection.getRequests());
        }
    }

    /**
     * Stops the running of the current section.
     */
    public void stop() {
        this.xmlRequestManager.stopRequests();
    }

    /**
     * Reset the runtime, restore everything to the initial state of the runtime
     * before starting.
     */
    public void reset() {
        // Timers are cancelled before the item lists are cleared so no late response updates
        // controls of the old section.
        this.xmlRequestManager.stopRequests();
        this.itemControls.clear();
        this.visibleItemControls.clear();
        this.currentSection = null;
    }

    /**
     * Change to new section. Best used when the run method has not been called
     * for the current section. (once started, stop and reset the runtime
     * instance)
     *
     * @param section the section to change to.
     */
    public void changeToSection(Section section) {
        // A null section is ignored and leaves the current state untouched.
        if (section != null) {
            // reset first
            this.reset();

            // change the current section
            this.currentSection = section;

            // create the item controls
            List<Item> items = section.getItems();

            if (items != null) {
                for (Item item : items) {
                    XmlItemProxy itemControl = new XmlItemProxy(item);

                    this.itemControls.add(itemControl);

                    // test visibility
                    if ((item.getVisible() != null && item.getVisible()
                            .evaluate()) || item.getVisible() == null) {
                        this.visibleItemControls.add(itemControl);
                    }
                }
            }

            if (this.xmlRuntimeDelegate != null) {
                // Notified after the item lists are rebuilt, so the delegate can read the new
                // visible items here.
                this.xmlRuntimeDelegate.didChangeSection(this, section);
            }
        }
    }

    /**
     * Forwards to the next section indicated by the item.
     *
     * @param item the itemproxy with the directions to the next section.
     */
    public void forwardToNextSection(Item item) {
        // A forward needs a non-empty forward id and a resolved section; otherwise the item stays
        // in the current section.
        if (item.getForwardSectionId() != null
                && !item.getForwardSectionId().equals("")) {
            Section newSection = item.getForwardSection();

            // set the new section
            if (newSection != null) {
                // change the section (this resets and sets the initials
                // elements), without rearranging it (keep the initial order
                // positions)
                this.changeToSection(newSection);

                // perform the requests of the new section
                this.start();
            }
        }
    }

    /**
     * Send one remote event by a specific item and event types trigger event. (preforms the commands of that event)
     *
     * @param item                                       need to be send.
     * @param itemProviderProxy                          where searches for the real object of the parameter.
     * @param eventTypeTrigger                           the event that will be performed.
     * @param nexusCommandRequestResponseDelegate
     */
    public void sendRemoteEvents(Item item,
                                 IXmlItemPropertyProvider itemProviderProxy,
                                 ArrayList<String> eventTypeTrigger,
                                 NexusCommandRequest.INexusCommandRequestResponseDelegate nexusCommandRequestResponseDelegate) {
        // Each event whose commands resolve to an empty list reports an XMLInvalidCommand error to
        // the response delegate instead of sending anything.
        List<Event> events = item.getEvents(eventTypeTrigger);
        for (Event event : events) {
            ArrayList<String> commands = createCommand(event,
                    itemProviderProxy);

            if (commands != null) {
                if (commands.size() == 0) {
                    if (nexusCommandRequestResponseDelegate != null) {
                        nexusCommandRequestResponseDelegate
                                .handleResponse(
                                        null,
                                        new Error(
                                                "XMLInvalidCommand"));
                    }
                } else
                    sendCommandStrings(commands,
                            this.nexusSensor.getServerDevice(),
                            nexusCommandRequestResponseDelegate);
            }
        }
    }

    /**
     * To know if an item events require a token.
     *
     * @param item           selected item for the evaluation.
     * @param eventTypeTrigger the event trigger for the evaluation.
     * @return returns true if the event requires a token.
     */
    public static boolean itemEventsRequiresToken(Item item,
                                                  ArrayList<String> eventTypeTrigger) {
        boolean requiresToken = false;

        List<Event> events = item.getEvents(eventTypeTrigger);

        for (Event event : events) {
            // Short-circuits once true, so later events are not inspected.
            requiresToken = requiresToken || eventRequiresToken(event);
        }

        return requiresToken;
    }

    /**
     * Tells if an event requires token or not.
     *
     * @param event you want to know
     * @return true if the event requires token
     */
    public static boolean eventRequiresToken(Event event) {
        boolean requiresToken = false;

        List<CommandCall> commandCalls = event.getCommandCalls();

        if (commandCalls != null) {
            for (CommandCall commandCall : commandCalls) {
                // Command calls without a resolved command never require a token.
                if (commandCall.getCommand() != null) {
                    requiresToken = requiresToken
                            || commandCall.getCommand().isTokenRequired();
                }
            }
        }

        List<RawCommandCall> rawCommandCalls = event.getRawCommandCalls();

        if (rawCommandCalls != null) {
            for (RawCommandCall rawCommandCall : rawCommandCalls) {
                requiresToken = requiresToken || rawCommandCall.isTokenRequired();
            }
        }

        return requiresToken;
    }

    /**
     * Create all the command string calls (regular commands mostly) based on an event and a provider object of the parameter. (gives valued to them of acuerdo con the property provider).
     *
     * @param event             to be turned to command
     * @param itemProviderProxy that provides all the parameter's values.
     * @return all the commands of a determined event valued by the parameter.
     */
    public static ArrayList<String> createCommand(Event event,
                                                  IXmlItemPropertyProvider itemProviderProxy) {
        // Regular command calls are listed before raw calls, which fixes their send order.
        ArrayList<String> commands = new ArrayList<String>();

        List<CommandCall> commandCalls = event.getCommandCalls();

        if (commandCalls != null) {
            for (CommandCall commandCall : commandCalls) {
                // Calls whose command is unresolved are skipped, so an event with only such calls
                // yields an empty list.
                if (commandCall.getCommand() != null) {
                    // get the command string of the command call
                    String commandString = commandCall
                            .getNexusCgiCommandUrl(itemProviderProxy);

                    // add the command string to the list
                    commands.add(commandString);
                }
            }
        }
        List<RawCommandCall> rawCalls = event.getRawCommandCalls();
        if (rawCalls != null) {
            for (RawCommandCall rawCall : rawCalls) {
                // get the raw command string of the raw command call
                String rawString = rawCall.getRawCommand();

                // add the command string to the list
                commands.add(rawString);
            }
        }

        return commands;
    }

    /**
     * Sends a command string on the server device.
     *
     * @param commandString the command string to send to the server.
     * @param device                                 the server to receive the command.
     * @param commandRequestResponseDelegate
     */
    public static void sendCommandString(String commandString,
                                         ServerDevice device,
                                         NexusCommandRequest.INexusCommandRequestResponseDelegate commandRequestResponseDelegate) {
        // The command string is split into an id and parameter map, which then fill these two
        // holders.
        StringBuilder commandId = new StringBuilder();
        HashMap<String, String> params = new HashMap<String, String>();

        Utils.getCommandInformationFromString(commandString, commandId,
                params);

        device.requestQueued(commandId.toString(), params,
                commandRequestResponseDelegate);
    }

    /**
     * Sends list of command strings on the server device.
     *
     * @param commands the commands to send to the server.
     * @param device                                 the server to receive the commands.
     * @param commandRequestResponseDelegate
     */
    public static void sendCommandStrings(ArrayList<String> commands,
                                          ServerDevice device,
                                          NexusCommandRequest.INexusCommandRequestResponseDelegate commandRequestResponseDelegate) {
        // Commands are queued in list order with no wait between them.
        for (String commandString : commands) {
            sendCommandString(commandString, device,
                    commandRequestResponseDelegate);
        }
    }

    /**
     * Reloads the list of visible items.
     */
    private void updateVisibleItemControls() {
        this.visibleItemControls.clear();

        // Rebuilding from itemControls keeps the visible list in section declaration order.
        for (XmlItemProxy itemControl : this.itemControls) {
            boolean isVisible = true;

            if (itemControl.getItem().getVisible() != null) {
                isVisible = itemControl.getItem().getVisible().evaluate();
            }

            if (isVisible) {
                this.visibleItemControls.add(itemControl);
            }
        }
    }

    /**
     * Updates all the visibility booleans and the visible item controls by
     * comparing which item controls changed to the declared visible value in
     * the XML.
     */
    private void updateVisibilities() {
        boolean changeFound = false;

        ArrayList<XmlItemProxy> newVisible = new ArrayList<XmlItemProxy>();

        for (XmlItemProxy itemControl : this.itemControls) {
            boolean oldVisible = false;

            // Membership is looked up by equality in the current visible list, so this is
            // quadratic in item count.
            if (this.visibleItemControls.indexOf(itemControl) != -1) {
                oldVisible = true;
            }

            boolean newState = true;

            if (itemControl.getItem().getVisible() != null) {
                newState = itemControl.getItem().getVisible().evaluate();
            }

            // Only changes are collected; unchanged items produce no callback.
            if (oldVisible != newState) {
                // found changed
                changeFound = true;

                if (newState) {
                    newVisible.add(itemControl);
                } else if (!newState) {
                    // item control is not visible anymore; keep its former index
                    int index = this.visibleItemControls.indexOf(itemControl);

                    this.visibleItemControls.remove(itemControl);

                    if (this.xmlRuntimeDelegate != null) {
                        this.xmlRuntimeDelegate.itemControlDidChangedVisibility(
                                this, index, false);
                    }
                }
            }
        }

        // Newly visible items are reported only after the list is rebuilt, so their indexes match
        // the final order; removals were reported against the shrinking list.
        if (newVisible.size() > 0) {
            // reload the list of visible items (with the new elements for
            // properly ordering them)
            this.updateVisibleItemControls();

            // perform the delegate calls for the newly visible items
            for (XmlItemProxy newItemControl : newVisible) {
                int index = this.visibleItemControls.indexOf(newItemControl);

                if (this.xmlRuntimeDelegate != null) {
                    this.xmlRuntimeDelegate.itemControlDidChangedVisibility(
                            this, index, true);
                }
            }
        }

        // The finish callback fires once per pass and only if something changed.
        if (changeFound && this.xmlRuntimeDelegate != null) {
            this.xmlRuntimeDelegate.didFinishVisibilityUpdate(this);
        }
    }

    /**
     * Checks if the item control changed enable state and updates itself with
     * the visible item controls array.
     */
    private void updateEnableState() {
        // Hidden items are also tracked; their reported index is -1 because they are not in the
        // visible list.
        for (XmlItemProxy itemControl : this.itemControls) {
            boolean oldState = itemControl.isEnabled();

            boolean newState = true;

            if (itemControl.getItem().getEnabled() != null) {
                newState = itemControl.getItem().getEnabled().evaluate();
            }

            if (oldState != newState) {
                itemControl.setEnabled(newState);

                // activate the delegate method
                if (this.xmlRuntimeDelegate != null) {
                    int index = this.visibleItemControls.indexOf(itemControl);

                    this.xmlRuntimeDelegate.itemControlDidChangeEnabledState(
                            this, index, newState);
                }
            }
        }
    }

    /**
     * Propagates the output values of a finished request to the properties of
     * the item controls that are bound to its command.
     *
     * @param doneRequest the request that just finished.
     */
    private void updatePropertyChanges(Request doneRequest) {
        for (XmlItemProxy itemControl : this.itemControls) {
            // Get command id
            String finishedCommandId = doneRequest.getCommandId();

            // See if this done request has a property for the item control
            Property item_property = null;
            List<Property> itemPropertyList = itemControl.getItem()
                    .getProperties();

            if (itemPropertyList != null) {
                for (Property itemProperty : itemPropertyList) {
                    if (finishedCommandId.equals(itemProperty.getCommandId())) {
                        item_property = itemProperty;
                        break;
                    }
                }
            }

            // Items without a property bound to this command are left unchanged and not reported.
            if (item_property != null) {
                // it has, get the parameter name to patch
                String item_parameterName_toUpdate = item_property
                        .getParameterName();

                // Get the list of parameters of the requested command
                Command reqCmd = doneRequest.getCommand();
                List<Parameter> outputParameters = reqCmd
                        .getOutputParameters();

                Parameter outputParameter = null;

                if (outputParameters != null) {
                    for (Parameter param : outputParameters) {
                        // The output parameter is matched by the property's parameter name; no
                        // match means no update and no callback.
                        if (item_parameterName_toUpdate.equals(param.getName())) {
                            outputParameter = param;
                            break;
                        }
                    }
                }

                // get the value
                if (outputParameter != null) {
                    // we found the value
                    String value = outputParameter.getLastValue();
                    String nameToUpdate = item_property.getName();

                    // Only the property named Value can change the item's icon and text; other
                    // property names just report the new value.
                    if (nameToUpdate.equals("Value")) {
                        // we could need to change the icon and the state string
                        Property itemValueProperty = itemControl.getItem()
                                .getProperty("Value");

                        // get the icon current value
                        Icon lastIcon = itemControl.getItem().getCurrentIcon();

                        // get the new icon
                        Icon newIcon = itemValueProperty
                                .getCurrentConversionIcon();

                        // update the icon if it changed
                        if (newIcon != null && !newIcon.equals(lastIcon)) {
                            // A null conversion icon leaves the current icon in place.
                            itemControl.getItem().setCurrentIcon(newIcon);
                            // its a new icon
                        }

                        // get the state string current value (a subpart of the
                        // value)
                        Text newPart = itemValueProperty.getCurrentConversionText();

                        if (newPart != null) {
                            // we have a new part of the value, most probably
                            // its the part that we displayed before
                            Text lastConversionText = itemControl.getItem().getCurrentText();

                            // update the text if it changed
                            if (lastConversionText != null && !newPart.equals(lastConversionText)) {
                                itemControl.getItem().setCurrentText(newPart);
                                // its a new part of the value
                            }

                        }
                    }

                    if (this.xmlRuntimeDelegate != null) {
                        // Reported for every matched property even when the value did not change.
                        this.xmlRuntimeDelegate.itemControlPropertyChanged(
                                this, itemControl, nameToUpdate, value);
                    }
                }
            }
        }
    }

    /**
     * Delegate method of the XmlRequestManager calls this method whenever a
     * request finished and the response got handled.
     *
     * @param request the request that just finished and got handled.
     */
    @Override
    public void requestDidFinish(Request request) {
        // run the visibility updater
        this.updateVisibilities();

        // run the enable updater of all the item controls set
        this.updateEnableState();

        // update the properties of all the items controls
        this.updatePropertyChanges(request);
    }
}
