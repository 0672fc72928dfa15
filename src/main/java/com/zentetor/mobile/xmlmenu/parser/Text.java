/*
 * Holds one display text, which is an empty string until set.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class Text {
	
	private String defaultText="";
	
	public String getDefaultText() {
		return defaultText;
	}
	
	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}
}
