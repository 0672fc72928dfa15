/*
 * Represents one parsed menu item and resolves its icon and forward section after parsing. The id
 * strings iconId and forwardSectionId are set first, and updateReferences, which the storage's
 * updateAllReferences calls for each registered element, looks them up as objects. Events and
 * properties stay null until set, and getEvents, getProperty and getItemPropertyConversions answer
 * queries over them by exact string match.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

public class Item implements IElementWithReferences {
    private String itemId = "";
    private String type = "";
    /**
     * defaultText and currentText are separate fields, so changing the current text leaves the
     * default intact.
     */
    private Text defaultText = null;
    private Text currentText = null;
    private Text longText = null;
    /**
     * Id of the icon to look up; defaultIcon and currentIcon stay null until updateReferences
     * finds it.
     */
    private String iconId = "";
    private Icon defaultIcon = null;
    private Icon currentIcon = null;
    /**
     * Id of the section this item leads to; forwardSection holds the resolved object.
     */
    private String forwardSectionId = "";
    private Section forwardSection = null;
    private ConditionItem enabled = null;
    private ConditionItem visible = null;
    private List<Event> events = null;
    private List<Property> properties = null;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Text getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(Text defaultText) {
        this.defaultText = defaultText;
    }

    public Text getCurrentText() {
        return currentText;
    }

    public void setCurrentText(Text currentText) {
        this.currentText = currentText;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public Icon getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(Icon defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public Icon getCurrentIcon() {
        return currentIcon;
    }

    public void setCurrentIcon(Icon currentIcon) {
        this.currentIcon = currentIcon;
    }

    public String getForwardSectionId() {
        return forwardSectionId;
    }

    public void setForwardSectionId(String forwardSectionId) {
        this.forwardSectionId = forwardSectionId;
    }

    public Section getForwardSection() {
        return forwardSection;
    }

    public void setForwardSection(Section forwardSection) {
        this.forwardSection = forwardSection;
    }

    public ConditionItem getEnabled() {
        return enabled;
    }

    public void setEnabled(ConditionItem enabled) {
        this.enabled = enabled;
    }

    public ConditionItem getVisible() {
        return visible;
    }

    public void setVisible(ConditionItem visible) {
        this.visible = visible;
    }

    public Text getLongText() {
        return longText;
    }

    public void setLongText(Text longText) {
        this.longText = longText;
    }

    /**
     * Returns the first property with the given name, or null. Returns null if properties was
     * never set.
     */
    public Property getProperty(String propertyName) {
        Property propertyWithName = null;

        if (properties == null) {
            return null;
        }

        for (Property property : properties) {
            if (property.getName().equals(propertyName)) {
                propertyWithName = property;
                break;
            }
        }

        return propertyWithName;
    }

    public List<Event> getEvents(ArrayList<String> types) {
        // Always returns a list, empty when events is null.
        List<Event> filteredEvents = new ArrayList<Event>();

        if (events != null) {
            for (Event event : events) {
                // Each event is added once per matching entry in types, so types ["Pressed",
                // "Pressed"] returns every pressed event twice; output follows the order of
                // events, and types must not be null when events is set.
                for (String type : types) {
                    if (event.getType().equals(type)) {
                        filteredEvents.add(event);
                    }
                }
            }
        }

        return filteredEvents;
    }

    /**
     * A missing property gives null, but item itself is dereferenced and must not be null.
     */
    public static List<Conversion> getItemPropertyConversions(Item item, String propertyName) {
        List<Conversion> returnValue = null;

        Property property = item.getProperty(propertyName);

        if (property != null) {
            returnValue = property.getConversions();
        }

        return returnValue;
    }

    @Override
    public void updateReferences(ControlsReferencesStorage controlsReferencesStorage) {
        // An empty or null iconId leaves both icon fields as they were; a non-empty id the storage
        // doesn't know sets both to null.
        if (getIconId() != null && !getIconId().equals("")) {
            // Both fields get the same object, so defaultIcon keeps the resolved icon while
            // currentIcon can later be replaced through its setter.
            setCurrentIcon(controlsReferencesStorage.getIcon(getIconId()));
            setDefaultIcon(controlsReferencesStorage.getIcon(getIconId()));

        }

        // Same rule for the forward section: an unknown id sets forwardSection to null.
        if (getForwardSectionId() != null && !getForwardSectionId().equals("")) {
            setForwardSection(controlsReferencesStorage.getSection(getForwardSectionId()));
        }
    }
}
