/*
 * Parses one fixed definition with the JDK DOM parser, filtered to the iPhone AdvancedPanel
 * platform, and checks the result against a ControlsReferencesStorage. parse() must call
 * updateAllReferences after createControls, because items name sections, commands and icons by id,
 * and some ids are used before the element defining them. The tests then read resolved references,
 * evaluate the Visible condition against values set on the Status command's output parameters, and
 * run polled values through XmlRuntime. JUnit creates a new instance per test, so each test gets
 * its own storage and values set in one test never reach another.
 */
package com.zentetor.mobile.xmlmenu.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.mobile.xmlmenu.runtime.XmlRuntime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * The rules a parsed definition rests on: references resolved across the document, conditions
 * evaluated from the commands' polled values, and conversions turning a polled value into the
 * item's text and icon.
 */
public class ControlsRulesTest {

    /**
     * Two iPhone platforms differ only in UIType, so the filter keeps one, and the Toolbar one
     * names an initial section Other that has no Section. Icon On is defined under both the iPad
     * and the iPhone groups.
     */
    private static final String DEFINITION = "<Controls MajorVersion=\"1\" MinorVersion=\"0\" MajorRevision=\"0\" MinorRevision=\"0\">"
            + "<Command Id=\"Status\" Action=\"IRLastNMEAGet\">"
            + "<Parameter Name=\"DeviceID\" Type=\"Input\" DefaultValue=\"3\"/>"
            + "<Parameter Name=\"Mode\" Type=\"Output\" DefaultValue=\"9\"/>"
            + "<Parameter Name=\"Gain\" Type=\"Output\"/>"
            + "<Parameter Name=\"Name\" Type=\"Output\"/></Command>"
            + "<Command Id=\"Set\" Action=\"IRModeSet\"><Parameter Name=\"Mode\" Type=\"Input\" DefaultValue=\"0\"/></Command>"
            + "<Icons>"
            + "<PlatformIcons><PlatformType Type=\"iPad\"/><Icon Id=\"On\" Url=\"tablet.png\"/></PlatformIcons>"
            + "<PlatformIcons><PlatformType Type=\"iPhone\"/><Icon Id=\"On\" Url=\"on.png\"/><Icon Id=\"Off\" Url=\"off.png\"/></PlatformIcons>"
            + "</Icons>"
            + "<Platform InitialSectionId=\"Other\"><PlatformType Type=\"iPhone\" UIType=\"Toolbar\"/><Section Id=\"Bar\"/></Platform>"
            + "<Platform InitialSectionId=\"Second\"><PlatformType Type=\"iPhone\" UIType=\"AdvancedPanel\"/>"
            + "<Section Id=\"First\"><Request CommandId=\"Status\" Period=\"1\"/>"
            + "<Item Type=\"switch\" Id=\"Mode\"><Text>Mode</Text><Icon IconId=\"Off\"/><Forward SectionId=\"Second\"/>"
            + "<Visible><And>"
            + "<Left><Comparison Operator=\"GreaterThan\" Type=\"Integer\"><Left CommandId=\"Status\" ParameterName=\"Mode\"/><Right Value=\"5\"/></Comparison></Left>"
            + "<Right><Or>"
            + "<Left><Comparison Operator=\"Equal\" Type=\"String\"><Left CommandId=\"Status\" ParameterName=\"Name\"/><Right Value=\"ir\"/></Comparison></Left>"
            + "<Right><Comparison Operator=\"LessThanOrEqual\" Type=\"Float\"><Left CommandId=\"Status\" ParameterName=\"Gain\"/><Right Value=\"0.5\"/></Comparison></Right>"
            + "</Or></Right></And></Visible>"
            + "<Property Name=\"Value\" CommandId=\"Status\" ParameterName=\"Mode\">"
            + "<Conversion Input=\"0\"><Text>Off</Text><Icon IconId=\"Off\"/></Conversion>"
            + "<Conversion Input=\"10\"><Text Default=\"On\"/><Icon IconId=\"On\"/></Conversion></Property>"
            + "<Event Type=\"SelectedValueChanged\"><CommandCall CommandId=\"Set\"/></Event>"
            + "</Item></Section>"
            + "<Section Id=\"Second\"><Text>Second</Text></Section>"
            + "</Platform></Controls>";

    private final ControlsReferencesStorage storage = new ControlsReferencesStorage();

    private Controls parse() throws Exception {
        // Only a platform matching both Type iPhone and UIType AdvancedPanel passes this filter.
        PlatformType filter = new PlatformType();
        filter.setType("iPhone");
        filter.setUIType("AdvancedPanel");
        Controls controls = ControlsFactory.createControls(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(DEFINITION.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), storage, filter);
        // Turns the ids collected during parsing into objects; the section, command and icon
        // assertions depend on this step having run.
        storage.updateAllReferences();
        return controls;
    }

    @Test
    public void referencesAreResolvedAcrossTheDocumentForTheFilteredPlatform() throws Exception {
        Controls controls = parse();

        // One platform remains: the Toolbar platform is dropped by the filter.
        assertEquals(1, controls.getPlatforms().size());
        Platform platform = controls.getPlatforms().get(0);
        // Index 1 is Second; index 0 is First, which holds the item and the request.
        Section second = platform.getSections().get(1);
        // The initial section and the forward are named before the section they point to
        assertSame(second, platform.getInitialSection());
        Item item = platform.getSections().get(0).getItems().get(0);
        assertSame(second, item.getForwardSection());
        // assertSame checks that the request and the command call hold the very Command object the
        // storage keeps.
        assertSame(storage.getCommand("Status"), platform.getSections().get(0).getRequests().get(0).getCommand());
        assertSame(storage.getCommand("Set"), item.getEvents().get(0).getCommandCalls().get(0).getCommand());
        // Icons come from the group of the phone platform only
        assertEquals("off.png", item.getCurrentIcon().getIconUrl());
        assertEquals("on.png", storage.getIcon("On").getIconUrl());
        // The URL is built from the command's Action and its input parameter at its default:
        // IRModeSet with Mode 0.
        assertEquals("action=IRModeSet&Mode=0", item.getEvents().get(0).getCommandCalls().get(0).getNexusCgiCommandUrl(null));
    }

    @Test
    public void conditionsAreEvaluatedFromPolledValuesThenDefaults() throws Exception {
        ConditionItem visible = parse().getPlatforms().get(0).getSections().get(0).getItems().get(0).getVisible();
        Command status = storage.getCommand("Status");

        // Nothing polled: Mode falls back to its default 9 (> 5), Name and Gain have no value and pass
        assertTrue(visible.evaluate());
        status.getOutputParameter("Mode").setLastValue("10");
        status.getOutputParameter("Name").setLastValue("tv");
        status.getOutputParameter("Gain").setLastValue("0.75");
        // 10 > 5 as integers; neither side of the Or holds
        assertFalse(visible.evaluate());
        status.getOutputParameter("Gain").setLastValue("0.5");
        // Gain 0.5 meets LessThanOrEqual 0.5 as floats, so the Or holds again.
        assertTrue(visible.evaluate());
        status.getOutputParameter("Gain").setLastValue("0.75");
        status.getOutputParameter("Name").setLastValue("ir");
        // Name equal to ir satisfies the Or even with Gain back at 0.75.
        assertTrue(visible.evaluate());
        status.getOutputParameter("Mode").setLastValue("4");
        // Mode 4 fails GreaterThan 5 on the left of the And, so the Or no longer matters.
        assertFalse(visible.evaluate());
    }

    @Test
    public void aPolledValueIsConvertedToTheItemsTextAndIcon() throws Exception {
        Section first = parse().getPlatforms().get(0).getSections().get(0);
        final List<String> changes = new ArrayList<>();
        XmlRuntime runtime = new XmlRuntime();
        // The delegate records only visibility and property changes, as strings, so their sequence
        // can be compared at the end.
        runtime.setXmlRuntimeDelegate(new XmlRuntime.IXmlRuntimeDelegate() {
            public void itemControlDidChangedVisibility(XmlRuntime r, int index, boolean visible) {
                changes.add("visible " + index + " " + visible);
            }

            public void itemControlDidChangeEnabledState(XmlRuntime r, int index, boolean enabled) {
            }

            public void itemControlPropertyChanged(XmlRuntime r, XmlItemProxy control, String name, String value) {
                changes.add(name + " " + value);
            }

            public void didFinishVisibilityUpdate(XmlRuntime r) {
            }

            public void didChangeSection(XmlRuntime r, Section section) {
            }
        });
        // Changes recorded from here on include any caused by entering the section; the final list
        // holds only two Value entries, so no visibility change was reported.
        runtime.changeToSection(first);
        Item item = first.getItems().get(0);
        Parameter mode = storage.getCommand("Status").getOutputParameter("Mode");

        // Mode 10 matches the second Conversion, which has only a Default text of On and the icon
        // On, resolved to on.png.
        mode.setLastValue("10");
        runtime.requestDidFinish(first.getRequests().get(0));
        assertEquals("On", item.getCurrentText().getDefaultText());
        assertEquals("on.png", item.getCurrentIcon().getIconUrl());
        // getConversionIndex gives the position of the matching Conversion in the list: 0 is the
        // one for input 0, 1 the one for input 10.
        assertEquals(1, Conversion.getConversionIndex(item.getProperty("Value").getConversions(), "10"));

        // 7 has no conversion: text and icon stay; the new value still reaches the cell
        mode.setLastValue("7");
        runtime.requestDidFinish(first.getRequests().get(0));
        assertEquals("On", item.getCurrentText().getDefaultText());
        // With no matching conversion, the conversion text is null while the item's text still
        // reads On.
        assertNull(item.getProperty("Value").getCurrentConversionText());
        // Each finished request reported the Value property with the raw polled value, 10 then 7.
        // The item stays visible throughout: 10 and 7 both exceed 5, and Name and Gain, never set
        // here, pass.
        assertEquals("[Value 10, Value 7]", changes.toString());
    }
}
