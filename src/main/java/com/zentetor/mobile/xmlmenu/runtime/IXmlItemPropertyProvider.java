package com.zentetor.mobile.xmlmenu.runtime;

/**
 * Provides property values for menu items.
 */

public interface IXmlItemPropertyProvider {
    /**
     * Returns a property of an item.
     * 
     * @param propertyName
     *            property name.
     * @param itemId
     *            requested item id.
     * @return the property string or null if not found.
     */
    String getProperty(String propertyName, String itemId);
}
