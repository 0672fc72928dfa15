/*
 * Holds one side of a comparison. It is either a constant value, or a command id plus a parameter
 * name. For the second kind, updateReferences looks up the Command object from the shared storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class ComparisonOperand implements IElementWithReferences {
	
	private String commandId="";
	private String parameterName="";
	/**
	 * A constant; null when the operand reads the command's output parameter instead.
	 */
	private String value=null;
	private Command command=null;
	
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public Command getCommand() {
		return command;
	}
	
	@Override
	public void updateReferences(
			ControlsReferencesStorage controlsReferencesStorage) {
		// A null or empty id leaves command as it was, which is null unless an earlier call set
		// it. This means a constant operand never looks up a command.
		if (commandId != null && !commandId.equals("")) {
			command = controlsReferencesStorage.getCommand(commandId);
		}
	}
}
