/*
 * Builds a Platform from an XML platform element only when one of its PlatformType children
 * matches the caller's platform filter. On a match it reads InitialSectionId and parses each
 * Section child through SectionFactory. It then registers the platform so that its initial section
 * id can be resolved against the storage later.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlatformFactory {
	
	public static Platform createPlatform(Node platformNode, ControlsReferencesStorage controlsReferencesStorage, PlatformType platformTypeFilter) {
		Platform platform = null;
		
		if (platformNode != null) {
			platformNode.normalize();
			List<PlatformType> platformTypeFilters = parsePlatformTypes(platformNode.getChildNodes());
			// The flag turns true at the first child type the filter contains and stays true, so
			// this is an any-match test; for children [A, B] where only B matches, the result is
			// true. With no PlatformType children the flag stays false and null is returned.
			boolean matchPlatformFilters = false;
			for (PlatformType platformTypeFilterEntry : platformTypeFilters) {
				if (matchPlatformFilters || platformTypeFilter.containsPlatformType(platformTypeFilterEntry)) {
					matchPlatformFilters = true;
				} else {
					matchPlatformFilters = false;
				}
			}
			if (matchPlatformFilters) {
				platform = new Platform();
				platform.setPlatformTypes(platformTypeFilters);
				if (platformNode.hasAttributes() && platformNode.getAttributes().getNamedItem("InitialSectionId") != null) {
					platform.setInitialSectionId(platformNode.getAttributes().getNamedItem("InitialSectionId").getNodeValue());
				}
				// Sections are parsed before the platform is registered, and each section
				// registers itself, so its id is already in the storage for updateReferences.
				platform.setSections(createSections(platformNode.getChildNodes(), controlsReferencesStorage));
				controlsReferencesStorage.registerElementForUpdatingReferences(platform);
			}
		}
		
		return platform;
	}
	
	/**
	 * Unlike the other list builders here, this one returns an empty list rather than null when no
	 * usable Section elements are found.
	 */
	private static List<Section> createSections(NodeList sectionNodeList, ControlsReferencesStorage controlsReferencesStorage) {
		List<Section> sections = null;
		
		if (sectionNodeList != null) {
			sections = new ArrayList<Section>();
			for (int i=0; i < sectionNodeList.getLength(); i++) {
				if (sectionNodeList.item(i) != null) {
					sectionNodeList.item(i).normalize();
					if (sectionNodeList.item(i).getNodeName().equals("Section")) {
						Section section = SectionFactory.createSection(sectionNodeList.item(i), controlsReferencesStorage);
						if (section != null) {
							sections.add(section);
						}
					}
				}
			}
		}
		
		return sections;
	}
	
	/**
	 * Collects each PlatformType child that PlatformTypeFactory turns into an object; children
	 * without attributes are dropped.
	 */
	private static List<PlatformType> parsePlatformTypes(NodeList platformTypesNodeList) {
		List<PlatformType> platformTypes = null;
		if (platformTypesNodeList != null) {
			platformTypes = new ArrayList<PlatformType>();
			for (int i=0; i < platformTypesNodeList.getLength(); i++) {
				platformTypesNodeList.item(i).normalize();
				if (platformTypesNodeList.item(i).getNodeName().equals("PlatformType")) {
					PlatformType platformType = PlatformTypeFactory.createPlatformType(platformTypesNodeList.item(i));
					if (platformType != null) {
						platformTypes.add(platformType);
					}
				}
			}
		}
		return platformTypes;
	}
}
