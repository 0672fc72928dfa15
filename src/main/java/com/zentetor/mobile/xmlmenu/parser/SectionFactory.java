/*
 * Builds a Section from a Section XML element with an Id attribute. It takes the title from a Text
 * child and builds Request and Item children in two further passes over the same child list. The
 * section is registered in ControlsReferencesStorage under its id, which Platform.updateReferences
 * uses to find the initial section.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SectionFactory {
	public static Section createSection(Node sectionNode, ControlsReferencesStorage controlsReferencesStorage) {
		Section section = null;
		
		if (sectionNode != null) {
			sectionNode.normalize();
			// Without an Id attribute, no section is built and null is returned.
			if (sectionNode.hasAttributes() && sectionNode.getAttributes().getNamedItem("Id") != null) {
				section = new Section();
				section.setSectionId(sectionNode.getAttributes().getNamedItem("Id").getNodeValue());
				if (sectionNode.getChildNodes() != null) {
					for (int i=0; i < sectionNode.getChildNodes().getLength(); i++) {
						if (sectionNode.getChildNodes().item(i) != null) {
							sectionNode.getChildNodes().item(i).normalize();
							// The last Text child wins if there are several.
							if (sectionNode.getChildNodes().item(i).getNodeName().equals("Text")) {
								section.setText(TextFactory.createText(sectionNode.getChildNodes().item(i)));
							}
						}
					}
					section.setRequests(createRequests(sectionNode.getChildNodes(), controlsReferencesStorage));
					section.setItems(createItems(sectionNode.getChildNodes(), controlsReferencesStorage));
					// Registration happens only on this path, after requests and items are built.
					controlsReferencesStorage.registerSection(section);
				}
			}
		}
		
		return section;
	}
	
	/**
	 * Builds each Item child through ItemFactory. The list is created at the first Item element
	 * and stays null when there are none.
	 */
	private static List<Item> createItems(NodeList itemsNodeList, ControlsReferencesStorage controlsReferencesStorage) {
		List<Item> items = null;
		
		if (itemsNodeList != null) {
			for (int i=0; i < itemsNodeList.getLength(); i++) {
				if (itemsNodeList.item(i) != null) {
					itemsNodeList.item(i).normalize();
					if (itemsNodeList.item(i).getNodeName().equals("Item")) {
						Item item = ItemFactory.createItem(itemsNodeList.item(i), controlsReferencesStorage);
						if (items == null) {
							items = new ArrayList<Item>();
						}
						items.add(item);
					}
				}
			}
		}
		
		return items;
	}
	
	private static List<Request> createRequests(NodeList requestsNodeList, ControlsReferencesStorage controlsReferencesStorage) {
		List<Request> requests = null;
		
		if (requestsNodeList != null) {
			for (int i=0; i < requestsNodeList.getLength(); i++) {
				if (requestsNodeList.item(i) != null) {
					requestsNodeList.item(i).normalize();
					// A Request element needs at least one attribute. A missing Period keeps 0,
					// and a missing CommandId keeps the empty id.
					if (requestsNodeList.item(i).getNodeName().equals("Request") && requestsNodeList.item(i).hasAttributes()) {
						Request request = new Request();
						if (requestsNodeList.item(i).getAttributes().getNamedItem("Period") != null) {
							// Short.valueOf throws NumberFormatException for non-numeric text or
							// for values outside -32768..32767, such as "40000", and the exception
							// propagates out of createSection.
							request.setPeriod(Short.valueOf(requestsNodeList.item(i).getAttributes().getNamedItem("Period").getNodeValue()));
						}						
						if (requestsNodeList.item(i).getAttributes().getNamedItem("CommandId") != null) {
							request.setCommandId(requestsNodeList.item(i).getAttributes().getNamedItem("CommandId").getNodeValue());
						}
						controlsReferencesStorage.registerElementForUpdatingReferences(request);						
						if (requests == null) {
							requests = new ArrayList<Request>();
						}
						requests.add(request);
					}
				}
			}
		}
		
		return requests;
	}
}
