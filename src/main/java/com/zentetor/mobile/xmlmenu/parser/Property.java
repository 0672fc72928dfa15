/*
 * Links a named value to an output parameter of a command, and maps that parameter's latest value
 * to display text or an icon through a list of conversions. After parsing, the command and the
 * conversion icons are held only as ids. updateReferences turns them into objects, and until then
 * the current-value lookups find nothing.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.Iterator;
import java.util.List;

public class Property implements IElementWithReferences {
	
	private String name="";
	private String commandId="";
	private String parameterName="";
	private String defaultValue="";
	private List<Conversion> conversions = null;
	private Command command = null;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCommandId() {
		return commandId;
	}
	
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public Command getCommand() {
		return command;
	}
	
	public void setCommand(Command command) {
		this.command = command;
	}
	
	public List<Conversion> getConversions() {
		return conversions;
	}
	
	public void setConversions(List<Conversion> conversions) {
		this.conversions = conversions;
	}
	
	/**
	 * Returns the text of the first conversion whose input equals the current parameter value, or
	 * null. Unlike getCurrentConversionIcon, an empty current value is still looked up, so a
	 * conversion with an empty input can match it.
	 */
	public Text getCurrentConversionText(){
		Text returnValue = null;
		String value = getCurrentValue();
		if (value != null) {
			Conversion conversion = getConversion(value);
			if (conversion != null) {
				returnValue = conversion.getText();
			}
		}
		return returnValue;
	}
	
	/**
	 * 
	 * @return Return current value or empty string
	 */
	private String getCurrentValue() {
		// Stays empty when there is no resolved command, when the command has no output parameter
		// of this name, or when the parameter lookup returns null.
		String returnValue = "";
		Command command = getCommand();
		if (command != null) {
			String name = getParameterName();
			if (command.hasOutputParameter(name)) {
				Parameter parameter = command.getOutputParameter(name);
				if (parameter != null) {
					returnValue = parameter.getLastValue(); 
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Linear scan in which the first conversion with an equal input wins, so a later duplicate
	 * input is never used.
	 */
	private Conversion getConversion(String value) {
		Conversion returnValue = null;
		
		if (conversions != null) {
			Iterator<Conversion> i = conversions.iterator();
			while (i.hasNext()) {
				Conversion conversion = i.next();
				if (conversion.getInput().equals(value)) {
					returnValue = conversion;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public Icon getCurrentConversionIcon() {
		Icon returnValue=null;
		String value = getCurrentValue();
		// An empty current value counts as no value, so no icon is looked up.
		if (!value.equals("")) {
			Conversion conversion = getConversion(value);
			if (conversion != null) {
				returnValue = conversion.getIcon();
			}
		}
		return returnValue;
	}
	
	@Override
	public void updateReferences(
			ControlsReferencesStorage controlsReferencesStorage) {
		// Conversion icons are resolved only inside this branch, so a property without a command
		// id keeps every conversion icon null.
		if (getCommandId() != null && !getCommandId().equals("")) {
			setCommand(controlsReferencesStorage.getCommand(getCommandId()));
			if (getConversions() != null) {
				Iterator<Conversion> i = getConversions().iterator();
				while (i.hasNext()) {
					Conversion conversion = i.next();
					if (conversion.getIconId() != null && !conversion.getIconId().equals("")) {
						conversion.setIcon(controlsReferencesStorage.getIcon(conversion.getIconId()));
					}
				}
			}
		}
		
	}
}
