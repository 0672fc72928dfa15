/*
 * Holds a command id and a period read from a Request element, and resolves the id into a Command
 * through the shared reference storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class Request implements IElementWithReferences {
	
	private String commandId="";
	private short period=0;
	private Command command=null;
	
	public String getCommandId() {
		return commandId;
	}
	
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
	public short getPeriod() {
		return period;
	}
	
	public void setPeriod(short period) {
		this.period = period;
	}
	
	public Command getCommand() {
		return command;
	}
	
	public void setCommand(Command command) {
		this.command = command;
	}
	
	@Override
	public void updateReferences(
			ControlsReferencesStorage controlsReferencesStorage) {
		// An empty id leaves the command null; otherwise the storage lookup result is stored as
		// returned.
		if (getCommandId() != null && !getCommandId().equals("")) {
			setCommand(controlsReferencesStorage.getCommand(getCommandId()));
		}
		
	}
}
