/*
 * Holds the parsed document's four version numbers and its lists of commands, platforms and icons.
 * Every field is filled through a setter, but only the platform list can be read back in this
 * class.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

/**
 * The parsed document: its version, its commands, the platforms that matched the filter and
 * their icons.
 */
public class Controls {
	
	/**
	 * Each version part starts at 0 and, being a short, ranges from -32768 to 32767.
	 */
	private short majorVersion=0;
	private short minorVersion=0;
	private short majorRevision=0;
	private short minorRevision=0;
	/**
	 * The lists stay null until they are set, so getPlatforms returns null, not an empty list,
	 * before setPlatforms runs.
	 */
	private List<Command> commands=null;
	private List<Platform> platforms=null;
	private List<Icon> icons=null;
	
	public void setMajorVersion(short majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	public void setMinorVersion(short minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	public void setMajorRevision(short majorRevision) {
		this.majorRevision = majorRevision;
	}
	
	public void setMinorRevision(short minorRevision) {
		this.minorRevision = minorRevision;
	}
	
	public void setCommands(List<Command> commands) {
		this.commands = commands;
	}
	
	public List<Platform> getPlatforms() {
		return platforms;
	}
	
	public void setPlatforms(List<Platform> platforms) {
		this.platforms = platforms;
	}
	
	public void setIcons(List<Icon> icons) {
		this.icons = icons;
	}
}
