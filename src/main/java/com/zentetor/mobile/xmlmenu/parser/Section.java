/*
 * Holds one parsed menu section: its id, its display text, and its lists of requests and items,
 * all set from outside.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

public class Section {
	
	private String sectionId="";
	private Text text=null;
	/**
	 * Like text, both lists stay null until set, so callers must handle null rather than expect an
	 * empty list.
	 */
	private List<Request> requests=null;
	private List<Item> items=null;
	
	public String getSectionId() {
		return sectionId;
	}
	
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	
	public Text getText() {
		return text;
	}
	
	public void setText(Text text) {
		this.text = text;
	}
	
	public List<Request> getRequests() {
		return requests;
	}
	
	public void setRequests(List<Request> requests) {
		this.requests = requests;
	}
	
	public List<Item> getItems() {
		return items;
	}
	
	public void setItems(List<Item> items) {
		this.items = items;
	}
}
