/*
 * Keeps id-keyed registries of parsed commands, items, icons, sections and events, plus a list of
 * objects whose id strings must be turned into object links. Registration happens while parsing,
 * and updateAllReferences must run after every target is registered, because each lookup returns
 * null for an id not yet stored.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ControlsReferencesStorage {
    /**
     * Kept in registration order; an element registered twice is updated twice.
     */
    private List<IElementWithReferences> elementsWithReferences = new ArrayList<IElementWithReferences>();
    private HashMap<String, Command> commands = new HashMap<String, Command>();
    private HashMap<String, Item> items = new HashMap<String, Item>();
    private HashMap<String, Icon> icons = new HashMap<String, Icon>();
    private HashMap<String, Section> sections = new HashMap<String, Section>();
    private HashMap<String, Event> events = new HashMap<String, Event>();

    public void registerElementForUpdatingReferences(IElementWithReferences element) {
        elementsWithReferences.add(element);
    }

    public void updateAllReferences() {
        for (IElementWithReferences elementsWithReference : elementsWithReferences) {
            elementsWithReference.updateReferences(this);
        }
    }

    public void registerCommand(Command command) {
        // HashMap.put replaces an earlier entry with the same id, so the last registration wins;
        // the same holds for every register method here.
        commands.put(command.getCommandId(), command);
    }

    public Command getCommand(String commandId) {
        return commands.get(commandId);
    }

    public void registerItem(Item item) {
        items.put(item.getItemId(), item);
    }

    public Item getItem(String itemId) {
        return items.get(itemId);
    }

    public void registerIcon(Icon icon) {
        icons.put(icon.getIconId(), icon);
    }

    public Icon getIcon(String iconId) {
        return icons.get(iconId);
    }

    public void registerSection(Section section) {
        sections.put(section.getSectionId(), section);
    }

    public Section getSection(String sectionId) {
        return sections.get(sectionId);
    }

    public void registerEvent(Event event) {
        // Events are keyed by their event handler id, not by their type.
        events.put(event.getEventHandlerId(), event);

    }

    public Event getEvent(String eventId) {
        return events.get(eventId);
    }
}
