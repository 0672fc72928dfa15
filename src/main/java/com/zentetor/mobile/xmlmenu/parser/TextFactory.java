package com.zentetor.mobile.xmlmenu.parser;

import org.w3c.dom.Node;

import com.zentetor.mobile.xmlmenu.parser.Definitions.XMLAttributes;

public class TextFactory {

    /**
     * Returns null for a null node. The text is the Default attribute, or else the element's own
     * text, trimmed: both <Text Default="Zoom"/> and <Text>Zoom</Text> give "Zoom".
     */
    public static Text createText(Node textNode) {
        Text text = null;

        if (textNode != null) {
            // Merges adjacent text children of the node before its content is read.
            textNode.normalize();
            text = new Text();

            // The attribute wins even when it is empty or the element also has text, and its value
            // is kept untrimmed: Default="" gives "".
            if (textNode.getAttributes() != null && textNode.getAttributes().getNamedItem(XMLAttributes.Default) != null) {
                text.setDefaultText(textNode.getAttributes().getNamedItem(XMLAttributes.Default).getNodeValue());
            } else if (textNode.getTextContent() != null) {
                text.setDefaultText(textNode.getTextContent().trim());
            }
        }

        return text;
    }
}
