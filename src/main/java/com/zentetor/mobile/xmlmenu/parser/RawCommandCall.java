package com.zentetor.mobile.xmlmenu.parser;

public class RawCommandCall {

	/**
	 * Stays false when TokenRequired is absent.
	 */
	private boolean tokenRequired = false;
	private String rawCommand = "";
	
	/**
	 * Return value if token is required
	 */
	public boolean isTokenRequired() {
		return tokenRequired;
	}
	
	/**
	 * Set token is required
	 */
	public void setTokenRequired(boolean tokenRequired) {
		this.tokenRequired = tokenRequired;
	}
	
	/**
	 * Return raw command
	 */
	public String getRawCommand() {
		return rawCommand;
	}
	
	/**
	 * Set raw command
	 */
	public void setRawCommand(String rawCommand) {
		this.rawCommand = rawCommand;
	}

}
