package com.zentetor.mobile.xmlmenu.parser;

/**
 * A command parameter: an Input sent with the command, or an Output read from its answer.
 */
public class Parameter {
	
	private String name="";
	private String type="";
	/**
	 * All four fields start as empty strings. A getter returns null only when its setter was given
	 * null.
	 */
	private String defaultValue="";
	/**
	 * The value the last answer of the command gave.
	 */
	private String lastValue="";
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getLastValue() {
		return lastValue;
	}
	
	public void setLastValue(String lastValue) {
		this.lastValue = lastValue;
	}
}
