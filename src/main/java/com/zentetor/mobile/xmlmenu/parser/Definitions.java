/*
 * Groups the string constants that name XML attributes, XML elements and recognised values of the
 * menu format. Each nested class holds only public static final String fields; where the shown
 * factories match them they use String.equals or DOM name lookups, both exact and case-sensitive,
 * so ItemType's lower-case values differ from the capitalised words elsewhere.
 */
package com.zentetor.mobile.xmlmenu.parser;

public final class Definitions {

    /**
     * Attribute names; in the shown code the four version names are read from the root by
     * ControlsFactory, and Id and Url from each Icon element by IconFactory.
     */
    public static class XMLAttributes {
        public static final String MajorVersion = "MajorVersion";
        public static final String MinorVersion = "MinorVersion";
        public static final String MajorRevision = "MajorRevision";
        public static final String MinorRevision = "MinorRevision";
        public static final String CommandId = "CommandId";
        public static final String Url = "Url";
        public static final String IconId = "IconId";
        public static final String Id = "Id";
        public static final String ParameterName = "ParameterName";
        public static final String ParameterValue = "ParameterValue";
        /**
         * EventHandlerId and RequestId hold the same text, so both constants name one attribute,
         * RequestId.
         */
        public static final String EventHandlerId = "RequestId";
        public static final String SectionId = "SectionId";
        public static final String Type = "Type";
        public static final String DefaultValue = "DefaultValue";
        public static final String ItemId = "ItemId";
        public static final String ItemProperty = "ItemProperty";
        public static final String InitialSectionId = "InitialSectionId";
        public static final String UIType = "UIType";
        public static final String Name = "Name";
        public static final String Key = "Key";
        public static final String Value = "Value";
        public static final String Default = "Default";
        public static final String TokenRequired = "TokenRequired";
        public static final String Operator = "Operator";
        public static final String Input = "Input";
        public static final String Period = "Period";
        public static final String RequestId = "RequestId";
        public static final String Action = "Action";
    }

    /**
     * Element names; ControlsFactory looks up Command, Platform and Icons with
     * getElementsByTagName, and IconsFactory matches Icon and PlatformType against getNodeName.
     */
    public static class XMLElements {
        public static final String InputData = "InputData";
        public static final String Forward = "Forward";
        public static final String Section = "Section";
        public static final String Item = "Item";
        public static final String SharedEventHandlers = "SharedEventHandlers";
        public static final String Command = "Command";
        public static final String EventHandler = "EventHandler";
        public static final String Icons = "Icons";
        public static final String Icon = "Icon";
        public static final String Text = "Text";
        public static final String OutputData = "OutputData";
        public static final String CommandCall = "CommandCall";
        public static final String Parameter = "Parameter";
        /**
         * IconsFactory picks icon groups by their PlatformType children, not by comparing a
         * group's name with this value.
         */
        public static final String PlatformIcons = "PlatformIcons";
        public static final String PlatformType = "PlatformType";
        /**
         * Type is also defined in XMLAttributes; an element lookup and an attribute lookup with
         * the same text are separate operations.
         */
        public static final String Type = "Type";
        public static final String LongText = "LongText";
        public static final String Value = "Value";
        public static final String Enabled = "Enabled";
        public static final String Visible = "Visible";
        public static final String Platform = "Platform";
        public static final String Property = "Property";
        public static final String Event = "Event";
        public static final String And = "And";
        public static final String Comparison = "Comparison";
        public static final String Left = "Left";
        public static final String Right = "Right";
        public static final String Or = "Or";
        public static final String Request = "Request";
        public static final String RawCommandCall = "RawCommandCall";
        public static final String Conversion = "Conversion";
        public static final String Operator = "Operator";
        public static final String Input = "Input";
    }

    /**
     * A name passed to Item.getProperty must match a property's name exactly, since that method
     * compares with equals.
     */
    public static class Property {
        public static final String Items = "Items";
        public static final String Min = "Min";
        public static final String Max = "Max";
        public static final String Value = "Value";
    }

    /**
     * Input here, in XMLElements and in XMLAttributes all hold the same text, so an attribute, an
     * element and a value spelled Input look identical as strings.
     */
    public static class CommandParameterType {
        public static final String Input = "Input";
        public static final String Output = "Output";
    }

    /**
     * Item.getEvents keeps an event only when its type equals one of the given strings exactly, so
     * type text must match character for character.
     */
    public static class EventType {
        public static final String Pressed = "Pressed";
        public static final String Released = "Released";
        public static final String DelayedReleased = "DelayedReleased";
        public static final String SelectedValueChanged = "SelectedValueChanged";
    }

    /**
     * Lower case, unlike every other group; an equals comparison of "Action" with "action" is
     * false.
     */
    public static class ItemType {
        public static final String Action = "action";
        public static final String Label = "label";
        public static final String Switch = "switch";
        public static final String Range = "range";
        public static final String Input = "input";
        public static final String Toggle = "toggle";
        public static final String Choice = "choice";
    }

    public static class UIType {
        public static final String Menu = "Menu";
        public static final String Toolbar = "Toolbar";
        public static final String AdvancedPanel = "AdvancedPanel";
    }

    /**
     * An equals match on "LessThan" does not match "LessThanOrEqual", even though one is a prefix
     * of the other.
     */
    public static class XMLComparatorType {
        public static final String LessThanOrEqual = "LessThanOrEqual";
        public static final String GreaterThanOrEqual = "GreaterThanOrEqual";
        public static final String Equal = "Equal";
        public static final String LessThan = "LessThan";
        public static final String NotEqual = "NotEqual";
        public static final String GreaterThan = "GreaterThan";
    }

    /**
     * Operand type names, capitalised like the element and attribute names.
     */
    public static class XMLOperatorType {
        public static final String Integer = "Integer";
        public static final String Float = "Float";
        public static final String String = "String";
    }
}
