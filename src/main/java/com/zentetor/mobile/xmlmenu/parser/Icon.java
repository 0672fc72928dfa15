package com.zentetor.mobile.xmlmenu.parser;

public class Icon {
	
	/**
	 * Both fields start as empty strings, so the getters return "" rather than null until set.
	 */
	private String iconId="";
	/**
	 * A drawable name with ".png" in the bundled files, a path on the sensor's web server in the
	 * sensor's own file.
	 */
	private String iconUrl="";
	
	public String getIconId() {
		return iconId;
	}
	
	public void setIconId(String iconId) {
		this.iconId = iconId;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
