/*
 * Turns one DOM node into a registered Icon, copying its Id and Url attributes.
 */
package com.zentetor.mobile.xmlmenu.parser;

import org.w3c.dom.Node;

import com.zentetor.mobile.xmlmenu.parser.Definitions.XMLAttributes;

public class IconFactory {

    public static Icon createIcon(Node iconNode,
                                  ControlsReferencesStorage controlsReferencesStorage) {
        Icon icon = null;

        if (iconNode != null) {
            iconNode.normalize();

            // getAttributes returns null for nodes that are not elements, such as whitespace text,
            // so those yield null and register nothing.
            if (iconNode.getAttributes() != null) {
                icon = new Icon();

                if (iconNode.getAttributes().getNamedItem(XMLAttributes.Id) != null) {
                    icon.setIconId(iconNode.getAttributes().getNamedItem(XMLAttributes.Id).getNodeValue());
                }
                if (iconNode.getAttributes().getNamedItem(XMLAttributes.Url) != null) {
                    icon.setIconUrl(iconNode.getAttributes().getNamedItem(XMLAttributes.Url).getNodeValue());
                }

                // Registered under its id, replacing any icon registered earlier with the same id.
                controlsReferencesStorage.registerIcon(icon);
            }
        }

        return icon;
    }
}
