/*
 * Holds one parsed event: a type string, the handler id under which
 * ControlsReferencesStorage.registerEvent stores it, and optional lists of command calls and raw
 * command calls.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

public class Event {
    /**
     * Defaults to empty rather than null, so Item.getEvents can call equals on it; it then matches
     * only a filter entry that is also empty.
     */
    private String type = "";
    private String eventHandlerId = "";
    private List<CommandCall> commandCalls = null;
    private List<RawCommandCall> rawCommandCalls = null;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventHandlerId() {
        return eventHandlerId;
    }

    public void setEventHandlerId(String eventHandlerId) {
        this.eventHandlerId = eventHandlerId;
    }

    public List<CommandCall> getCommandCalls() {
        return commandCalls;
    }

    public void setCommandCalls(List<CommandCall> commandCalls) {
        this.commandCalls = commandCalls;
    }

    public List<RawCommandCall> getRawCommandCalls() {
        return rawCommandCalls;
    }

    public void setRawCommandCalls(List<RawCommandCall> rawCommandCalls) {
        this.rawCommandCalls = rawCommandCalls;
    }
}
