/*
 * Turns a PlatformType XML element into a PlatformType by copying its Type and UIType attributes.
 */
package com.zentetor.mobile.xmlmenu.parser;

import org.w3c.dom.Node;

public class PlatformTypeFactory {
	
	public static PlatformType createPlatformType(Node platformTypeNode) {
		PlatformType platformType = null;
		
		if (platformTypeNode != null) {
			platformTypeNode.normalize();
			// A node with no attributes yields null. A missing Type or UIType attribute leaves
			// that field empty, and an empty UI type then matches any UI type in
			// containsPlatformType.
			if (platformTypeNode.hasAttributes()) {
				platformType = new PlatformType();
				if (platformTypeNode.getAttributes().getNamedItem("Type") != null) {
					platformType.setType(platformTypeNode.getAttributes().getNamedItem("Type").getNodeValue());
				}
				if (platformTypeNode.getAttributes().getNamedItem("UIType") != null) {
					platformType.setUIType(platformTypeNode.getAttributes().getNamedItem("UIType").getNodeValue());
				}
				
			}
		}
		
		
		return platformType;
	}
}
