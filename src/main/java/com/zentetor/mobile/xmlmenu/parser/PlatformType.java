/*
 * Describes a platform by type and UI type, and decides whether another such description falls
 * under this one.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class PlatformType {
	
	private String type="";
	private String UIType="";
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getUIType() {
		return UIType;
	}
	
	public void setUIType(String uIType) {
		UIType = uIType;
	}
	
	/**
	 * Types must be exactly equal. UI types match when either side is empty or both are equal. For
	 * example, "x" with UI type "" contains "x" with any UI type, while "x"/"a" does not contain
	 * "x"/"b".
	 */
	public boolean containsPlatformType(PlatformType platformType) {
		boolean returnValue = false;
		boolean isTypeValid = getType().equals(platformType.getType());
		boolean isUITypeValid = (
				(getUIType()!=null && getUIType().equals("")) || 
				(platformType.getUIType()!=null && platformType.getUIType().equals("")) ||
				(getUIType()!=null && platformType.getUIType()!=null && getUIType().equals(platformType.getUIType()))
				);
		returnValue = (isTypeValid && isUITypeValid);
		return returnValue;
	}
}
