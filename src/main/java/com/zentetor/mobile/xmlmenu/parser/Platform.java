/*
 * Holds one platform's sections and the platform types it applies to, and resolves its
 * InitialSectionId into a Section object through the shared reference storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

public class Platform implements IElementWithReferences {
	
	private String initialSectionId="";
	private List<Section> sections = null;
	private Section initialSection=null;
	private List<PlatformType> platformTypes = null;
	
	public String getInitialSectionId() {
		return initialSectionId;
	}
	
	public void setInitialSectionId(String initialSectionId) {
		this.initialSectionId = initialSectionId;
	}
	
	public List<Section> getSections() {
		return sections;
	}
	
	public void setSections(List<Section> sections) {
		this.sections = sections;
	}
	
	public Section getInitialSection() {
		return initialSection;
	}
	
	public void setInitialSection(Section initialSection) {
		this.initialSection = initialSection;
	}

	public List<PlatformType> getPlatformTypes() {
		return platformTypes;
	}

	public void setPlatformTypes(List<PlatformType> platformTypes) {
		this.platformTypes = platformTypes;
	}
	
	/**
	 * The initial section is looked up only when an id was given; with an empty id it stays null.
	 * The lookup depends on SectionFactory having registered the sections in the storage before
	 * this runs.
	 */
	@Override
	public void updateReferences(
			ControlsReferencesStorage controlsReferencesStorage) {
		if (getInitialSectionId() != null && !getInitialSectionId().equals("")) { 
			setInitialSection(controlsReferencesStorage.getSection(getInitialSectionId()));
		}
	}
}
