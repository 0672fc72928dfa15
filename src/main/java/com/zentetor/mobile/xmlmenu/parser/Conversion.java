/*
 * Pairs an input string with a text and an icon reference, and offers a linear lookup of a
 * conversion by its input.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

public class Conversion {
    private String input = "";
    private Text text = null;
    private String iconId = "";
    private Icon icon = null;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Returns the position of the first conversion whose input equals inputValue, or -1; for
     * inputs ["on", "off"] and "off" the result is 1, and an empty list or a null inputValue gives
     * -1.
     */
    public static int getConversionIndex(List<Conversion> conversions, String inputValue) {
        int conversionIndex = -1; //not found

        for (Conversion conversion : conversions) {
            if (conversion.getInput().equals(inputValue)) {
                conversionIndex = conversions.indexOf(conversion);
                break;
            }
        }

        return conversionIndex;
    }
}
