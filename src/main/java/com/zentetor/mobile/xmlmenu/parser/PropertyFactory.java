/*
 * Builds a Property from a Property XML element, reading its Name, CommandId, ParameterName and
 * DefaultValue attributes plus Conversion children that map an input value to a text and an icon
 * id. The property is registered with ControlsReferencesStorage so that Property.updateReferences
 * can later resolve its command id and conversion icon ids into objects.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyFactory {
	
	public static Property createProperty(Node propertyNode, ControlsReferencesStorage controlsReferencesStorage) {
		Property property = null;
		
		if (propertyNode != null) {
			// An element with no attributes yields null. Any single attribute is enough, and
			// missing ones keep their empty defaults.
			if (propertyNode.hasAttributes()) {
				propertyNode.normalize();
				property = new Property();
				if (propertyNode.getAttributes().getNamedItem("Name") != null) {
					property.setName(propertyNode.getAttributes().getNamedItem("Name").getNodeValue());
				}
				if (propertyNode.getAttributes().getNamedItem("CommandId") != null) {
					property.setCommandId(propertyNode.getAttributes().getNamedItem("CommandId").getNodeValue());
				}
				if (propertyNode.getAttributes().getNamedItem("ParameterName") != null) {
					property.setParameterName(propertyNode.getAttributes().getNamedItem("ParameterName").getNodeValue());
				}
				if (propertyNode.getAttributes().getNamedItem("DefaultValue") != null) {
					property.setDefaultValue(propertyNode.getAttributes().getNamedItem("DefaultValue").getNodeValue());
				}
				if (propertyNode.getChildNodes() != null) {
					property.setConversions(createConversions(propertyNode.getChildNodes()));
				}
				controlsReferencesStorage.registerElementForUpdatingReferences(property);
			}
		}
		
		return property;
	}
	
	/**
	 * Keeps Conversion elements that have an Input attribute, reading from each a Text child and
	 * an Icon child with an IconId. Returns null, not an empty list, when none qualify.
	 */
	private static List<Conversion> createConversions(NodeList conversionsNodeList) {
		List<Conversion> conversions = null;
		if (conversionsNodeList != null) {
			for (int i=0; i < conversionsNodeList.getLength(); i++) {
				if (conversionsNodeList.item(i) != null) {
					conversionsNodeList.item(i).normalize();
					if (conversionsNodeList.item(i).getNodeName().equals("Conversion")
							&& conversionsNodeList.item(i).hasAttributes()
							&& conversionsNodeList.item(i).getAttributes().getNamedItem("Input") != null) {
						Conversion conversion = new Conversion();
						conversion.setInput(conversionsNodeList.item(i).getAttributes().getNamedItem("Input").getNodeValue());
						if (conversionsNodeList.item(i).getChildNodes() != null) {
							for (int j=0; j < conversionsNodeList.item(i).getChildNodes().getLength(); j++) {
								if (conversionsNodeList.item(i).getChildNodes().item(j) != null) {
									conversionsNodeList.item(i).getChildNodes().item(j).normalize();
									// Text and Icon are tested independently, and later children
									// overwrite earlier ones, so with two Text children the second
									// wins.
									if (conversionsNodeList.item(i).getChildNodes().item(j).getNodeName().equals("Text")) {
										conversion.setText(TextFactory.createText(conversionsNodeList.item(i).getChildNodes().item(j)));
									}
									if (conversionsNodeList.item(i).getChildNodes().item(j).getNodeName().equals("Icon") 
											&& conversionsNodeList.item(i).getChildNodes().item(j).hasAttributes()
											&& conversionsNodeList.item(i).getChildNodes().item(j).getAttributes().getNamedItem("IconId") != null) {
										conversion.setIconId(conversionsNodeList.item(i).getChildNodes().item(j).getAttributes().getNamedItem("IconId").getNodeValue());
									}
								}
							}
						}
						if (conversions == null) {
							conversions = new ArrayList<Conversion>();
						}
						conversions.add(conversion);
					}
				}
			}
		}
		return conversions;
	}
}
