/*
 * Plain holder with no behaviour of its own, for a parameter name and value, an item id and
 * property, and a flag; unset fields read as empty strings and false rather than null.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class InputData {
    private String parameterName = "";
    private String parameterValue = "";
    private String itemId = "";
    private String itemProperty = "";
    /**
     * Stored independently: setting it neither checks nor clears parameterValue, itemId or
     * itemProperty.
     */
    private boolean useItemProperty = false;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemProperty() {
        return itemProperty;
    }

    public void setItemProperty(String itemProperty) {
        this.itemProperty = itemProperty;
    }

    public boolean isUseItemProperty() {
        return useItemProperty;
    }

    public void setUseItemProperty(boolean useItemProperty) {
        this.useItemProperty = useItemProperty;
    }
}
