/*
 * Builds an Item from an XML item element, reading its Type and Id attributes and then scanning
 * its children for text, long text, icon, forward-section and visibility or enablement conditions.
 * Property and Event children are collected in two further passes over the same child list,
 * through createProperties and createEvents. The item, each event and, through PropertyFactory,
 * each property are registered with the shared ControlsReferencesStorage, so that ids read here
 * can be turned into objects later by updateReferences.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemFactory {
	
	/**
	 * Returns null when the node is null or has no Type attribute; the Id attribute is optional.
	 */
	public static Item createItem(Node itemNode, ControlsReferencesStorage controlsReferencesStorage) {
		Item item = null;
		if (itemNode != null) {
			itemNode.normalize();
			if (itemNode.hasAttributes() && itemNode.getAttributes().getNamedItem("Type") != null && itemNode.getChildNodes() != null) {
				item = new Item();
				item.setType(itemNode.getAttributes().getNamedItem("Type").getNodeValue());
				if (itemNode.getAttributes().getNamedItem("Id") != null) {
					item.setItemId(itemNode.getAttributes().getNamedItem("Id").getNodeValue());
				}
				// Children are matched by element name, and a name that appears more than once
				// overwrites the earlier value, so the last Text or Icon child wins.
				for (int i=0; i < itemNode.getChildNodes().getLength(); i++) {
					if (itemNode.getChildNodes().item(i) != null) {
						itemNode.getChildNodes().item(i).normalize();
						if (itemNode.getChildNodes().item(i).getNodeName().equals("Text")) {
							Text text = TextFactory.createText(itemNode.getChildNodes().item(i));
							if (text != null) {
								// The same Text object is stored as both default and current text,
								// so the two start out identical.
								item.setDefaultText(text);
								item.setCurrentText(text);
							}
						} else if(itemNode.getChildNodes().item(i).getNodeName().equals("LongText")) {
							Text text = TextFactory.createText(itemNode.getChildNodes().item(i));
							if (text != null) {
								item.setLongText(text);
							}
						} else if (itemNode.getChildNodes().item(i).getNodeName().equals("Icon")) {
							if (itemNode.getChildNodes().item(i).hasAttributes() && itemNode.getChildNodes().item(i).getAttributes().getNamedItem("IconId") != null) {
								item.setIconId(itemNode.getChildNodes().item(i).getAttributes().getNamedItem("IconId").getNodeValue());
							}
						} else if (itemNode.getChildNodes().item(i).getNodeName().equals("Forward") && itemNode.getChildNodes().item(i).hasAttributes()) {
							if (itemNode.getChildNodes().item(i).getAttributes().getNamedItem("SectionId") != null) {
								item.setForwardSectionId(itemNode.getChildNodes().item(i).getAttributes().getNamedItem("SectionId").getNodeValue());
							}
						} else if (itemNode.getChildNodes().item(i).getNodeName().equals("Visible")) {
							if (itemNode.getChildNodes().item(i).getChildNodes() != null) {
								// The condition is built from the Visible element's children, not
								// from the element itself; Enabled below works the same way.
								item.setVisible(ConditionFactory.createCondition(itemNode.getChildNodes().item(i).getChildNodes(), controlsReferencesStorage));
							}
						} else if (itemNode.getChildNodes().item(i).getNodeName().equals("Enabled")) {
							if (itemNode.getChildNodes().item(i).getChildNodes() != null) {
								item.setEnabled(ConditionFactory.createCondition(itemNode.getChildNodes().item(i).getChildNodes(), controlsReferencesStorage));
							}
						}
					}
				}
				item.setProperties(createProperties(itemNode.getChildNodes(), controlsReferencesStorage));
				item.setEvents(createEvents(itemNode.getChildNodes(), controlsReferencesStorage));
				// Registration comes after properties and events are attached, so the item handed
				// to the storage is complete.
				controlsReferencesStorage.registerElementForUpdatingReferences(item);
				controlsReferencesStorage.registerItem(item);
			}
		}
		
		return item;
	}
	
	/**
	 * Collects Event elements that carry at least one attribute. The list is created lazily, so
	 * the result is null, not empty, when none match. An event with a RequestId attribute gets
	 * only its type, with no command calls or raw command calls.
	 */
	private static List<Event> createEvents(NodeList eventsNodeList, ControlsReferencesStorage controlsReferencesStorage) {
		List<Event> events = null;
		
		if (eventsNodeList != null) {
			for (int i=0; i <eventsNodeList.getLength(); i++) {
				if (eventsNodeList.item(i) != null) {
					eventsNodeList.item(i).normalize();
					if (eventsNodeList.item(i).getNodeName().equals("Event") && eventsNodeList.item(i).hasAttributes()) {
						Event event = new Event();
						if (eventsNodeList.item(i).getAttributes().getNamedItem("Type") != null) {
							event.setType(eventsNodeList.item(i).getAttributes().getNamedItem("Type").getNodeValue());
						}
						if (eventsNodeList.item(i).getAttributes().getNamedItem("RequestId") == null && eventsNodeList.item(i).getChildNodes() != null) {
							// Command calls and raw command calls are read from the same children,
							// and each factory picks out its own element names.
							event.setCommandCalls(CommandCallFactory.createCommandCalls(eventsNodeList.item(i).getChildNodes(), controlsReferencesStorage));
							event.setRawCommandCalls(RawCommandCallFactory.createRawCommandCalls(eventsNodeList.item(i).getChildNodes()));
						}
						if (events == null) {
							events = new ArrayList<Event>();
						}
						events.add(event);
						controlsReferencesStorage.registerEvent(event);
					}
				}
			}
		}
		
		return events;
	}
	
	/**
	 * Hands each Property element with attributes to PropertyFactory and keeps only non-null
	 * results; returns null when none are produced.
	 */
	private static List<Property> createProperties(NodeList propertiesNodeList, ControlsReferencesStorage controlsReferencesStorage) {
		List<Property> properties = null;
		
		if (propertiesNodeList != null) {
			for (int i=0; i < propertiesNodeList.getLength(); i++) {
				if (propertiesNodeList.item(i) != null) {
					propertiesNodeList.item(i).normalize();
					if (propertiesNodeList.item(i).getNodeName().equals("Property") && propertiesNodeList.item(i).hasAttributes()) {
						Property property = PropertyFactory.createProperty(propertiesNodeList.item(i), controlsReferencesStorage);
						if (property != null) {
							if (properties == null) {
								properties = new ArrayList<Property>();
							}
							properties.add(property);
						}
					}
				}
			}
		}
		
		return properties;
	}

}
