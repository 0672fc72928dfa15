/*
 * Three Robolectric tests each start a SensorStandIn, set the UI definition it serves, open the
 * sensor screen and check what SensorControlPanelFragment and SensorControlSidePanelFragment build
 * from it. Each definition joins one shared command list with the platforms a test needs, so tests
 * differ only in their Platform sections. Cells are read from the first CustomGridLayout inside
 * each container, and a cell's value from its second child. tearDown closes the screen before
 * stopping the server, skipping either one that was never set.
 */
package com.zentetor.mobile.panels.sensorcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.mobile.xmlmenu.viewcells.CustomGridLayout;
import com.zentetor.mobile.xmlmenu.viewcells.XmlItemCell;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelActionCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelLabelCellView;
import com.zentetor.mobile.xmlmenu.viewcells.XmlPanelSwitchCellView;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The job: the sensor screen builds its control panel and side toolbar from the definition the
 * sensor serves; a switch sends its command, under control, and shows the sensor's new value, a
 * true or false one too; a sensor whose definition has no panel shows the panel's error text.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorControlPanelsTest {

    /**
     * Each command maps an Id, used by Request, Property and CommandCall elements, to a CGI
     * action, with input defaults and the output parameters the panels read.
     */
    private static final String COMMANDS = "<Command Id=\"IRStatus\" Action=\"IRLastNMEAGet\"><Parameter Name=\"DeviceID\" Type=\"Input\" DefaultValue=\"3\"/>"
            + "<Parameter Name=\"ActiveSource\" Type=\"Output\"/></Command>"
            + "<Command Id=\"PTModeGet\" Action=\"PTModeGet\"><Parameter Name=\"DeviceID\" Type=\"Input\" DefaultValue=\"1\"/>"
            + "<Parameter Name=\"Mode\" Type=\"Output\"/></Command>"
            + "<Command Id=\"CameraToggle\" Action=\"SERVERActiveCameraToggle\"/>"
            + "<Command Id=\"ThgData\" Action=\"IRTHGDataAvailable\"><Parameter Name=\"DeviceID\" Type=\"Input\" DefaultValue=\"3\"/>"
            + "<Parameter Name=\"Data\" Type=\"Output\"/></Command>";
    /**
     * The AdvancedPanel platform: both commands are requested with period 1, the switch shows
     * ActiveSource with 0 as Day TV and 1 as Infrared and calls CameraToggle when its value
     * changes, and the label shows Mode with 0 as Manual.
     */
    private static final String PANEL = "<Platform InitialSectionId=\"Main\"><PlatformType Type=\"iPhone\" UIType=\"AdvancedPanel\"/>"
            + "<Section Id=\"Main\"><Request CommandId=\"IRStatus\" Period=\"1\"/><Request CommandId=\"PTModeGet\" Period=\"1\"/>"
            + "<Item Type=\"switch\" Id=\"Camera\"><Text>Camera</Text>"
            + "<Property Name=\"Value\" CommandId=\"IRStatus\" ParameterName=\"ActiveSource\">"
            + "<Conversion Input=\"0\"><Text>Day TV</Text></Conversion><Conversion Input=\"1\"><Text>Infrared</Text></Conversion></Property>"
            + "<Event Type=\"SelectedValueChanged\"><CommandCall CommandId=\"CameraToggle\"/></Event></Item>"
            + "<Item Type=\"label\" Id=\"Mode\"><Text>PT mode</Text><Property Name=\"Value\" CommandId=\"PTModeGet\" ParameterName=\"Mode\">"
            + "<Conversion Input=\"0\"><Text>Manual</Text></Conversion></Property></Item>"
            + "</Section></Platform>";
    /**
     * The Toolbar platform has one action item that calls CameraToggle when released.
     */
    private static final String TOOLBAR = "<Platform InitialSectionId=\"Bar\"><PlatformType Type=\"iPhone\" UIType=\"Toolbar\"/>"
            + "<Section Id=\"Bar\"><Item Type=\"action\" Id=\"Toggle\"><Text>Toggle</Text>"
            + "<Event Type=\"Released\"><CommandCall CommandId=\"CameraToggle\"/></Event></Item></Section></Platform>";

    private SensorStandIn standIn;
    private ActivityController<MultiSensorActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) PanelsTestSupport.closeSensorScreen(screen);
        if (standIn != null) standIn.stop();
    }

    /**
     * Wraps the commands and the given platforms in a Controls root element with version
     * attributes.
     */
    private static String definition(String platforms) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Controls MajorVersion=\"1\" MinorVersion=\"0\" MajorRevision=\"0\" MinorRevision=\"0\">"
                + COMMANDS + platforms + "</Controls>";
    }

    /**
     * Throws a NullPointerException if the fragment is not present when called.
     */
    private static ViewGroup container(MultiSensorActivity activity, Class<? extends android.support.v4.app.Fragment> type, int id) {
        return (ViewGroup) PanelsTestSupport.find(activity, type).getView().findViewById(id);
    }

    private static List<XmlItemCell> cells(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only the first CustomGridLayout child is read; with none, as when the panel shows
            // its error text, the list is empty.
            if (container.getChildAt(i) instanceof CustomGridLayout) return ((CustomGridLayout) container.getChildAt(i)).getVisibleViews();
        }
        return java.util.Collections.emptyList();
    }

    private static String text(View cell) {
        // Casts the cell's second child to TextView, so it fits only cells built that way.
        return ((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString();
    }

    @Test
    public void theSensorsDefinitionBuildsThePanelsAndASwitchSendsItsCommandAndShowsTheNewValue() throws Exception {
        standIn = StandInOnPort80.start();
        // The answer and the definition are both set before openSensorScreen is called.
        standIn.setUiDefinitionAnswer("ZT-100", "panels-1", "/ui/Android.xml");
        standIn.setUiDefinition(definition(PANEL + TOOLBAR));
        screen = PanelsTestSupport.openSensorScreen(standIn);
        final MultiSensorActivity activity = screen.get();
        final ViewGroup panel = container(activity, SensorControlPanelFragment.class, R.id.sensorControlPanelContainer);
        final ViewGroup toolbar = container(activity, SensorControlSidePanelFragment.class, R.id.sensorControlSidePanelContainer);
        // Waits for both panel cells with the switch showing Day TV, the one toolbar cell, and the
        // side panel visible.
        MainLooper.until("panel values", 20000, () -> cells(panel).size() == 2 && text(cells(panel).get(0)).equals("Day TV")
                && cells(toolbar).size() == 1 && PanelsTestSupport.find(activity, SensorControlSidePanelFragment.class).getView().getVisibility() == View.VISIBLE);
        XmlPanelLabelCellView mode = (XmlPanelLabelCellView) cells(panel).get(1);
        // The label's value is the Mode output after conversion, Manual.
        MainLooper.until("label value", 10000, () -> ((TextView) mode.findViewById(R.id.xmlResultLabel)).getText().toString().equals("Manual"));
        assertEquals("PT mode", ((TextView) mode.findViewById(R.id.xmlLabel)).getText().toString());
        assertTrue(cells(toolbar).get(0) instanceof XmlPanelActionCellView);
        assertEquals("Toggle", text(cells(toolbar).get(0)));

        // The user opens the switch, turns it on and takes control when asked
        XmlPanelSwitchCellView camera = (XmlPanelSwitchCellView) cells(panel).get(0);
        // Clicking the cell's button opens a popup window, and the Switch itself is read from the
        // latest popup's content.
        camera.getButton().performClick();
        Switch cameraSwitch = (Switch) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xmlSwitch);
        // Unchecked while the cell still shows Day TV.
        assertTrue(!cameraSwitch.isChecked());
        cameraSwitch.performClick();
        // The latest alert dialog is the one the switch click raised; its positive button is
        // pressed.
        AlertDialog control = ShadowAlertDialog.getLatestAlertDialog();
        control.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the toggle the next IRStatus request shows Infrared in the cell.
        MainLooper.until("new value", 20000, () -> text(cells(panel).get(0)).equals("Infrared"));
        assertEquals(5, standIn.getActiveCameraType());
        // The switch is looked up again in the latest popup window, and is now checked.
        assertTrue(((Switch) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xmlSwitch)).isChecked());
    }

    @Test
    public void aSwitchOverATrueOrFalseValueShowsIt() throws Exception {
        standIn = StandInOnPort80.start();
        standIn.setUiDefinitionAnswer("ZT-100", "panels-3", "/ui/Android.xml");
        // The Value property reads ThgData's Data output with no conversion, and an Items property
        // lists the values false and true.
        standIn.setUiDefinition(definition("<Platform InitialSectionId=\"Main\"><PlatformType Type=\"iPhone\" UIType=\"AdvancedPanel\"/>"
                + "<Section Id=\"Main\"><Request CommandId=\"ThgData\" Period=\"1\"/><Item Type=\"switch\" Id=\"Data\"><Text>Data</Text>"
                + "<Property Name=\"Value\" CommandId=\"ThgData\" ParameterName=\"Data\"/>"
                + "<Property Name=\"Items\"><Conversion Input=\"false\"/><Conversion Input=\"true\"/></Property></Item></Section></Platform>" + TOOLBAR));
        screen = PanelsTestSupport.openSensorScreen(standIn);
        final ViewGroup panel = container(screen.get(), SensorControlPanelFragment.class, R.id.sensorControlPanelContainer);
        // Checks the cell's raw Value property for "true" through getProperty rather than the text
        // shown.
        MainLooper.until("the switch on", 20000, () -> cells(panel).size() == 1 && "true".equals(cells(panel).get(0).getProperty("Value", "Data")));
    }

    @Test
    public void aDefinitionWithoutThePanelShowsThePanelsErrorText() throws Exception {
        standIn = StandInOnPort80.start();
        standIn.setUiDefinitionAnswer("ZT-100", "panels-2", "/ui/Android.xml");
        // Only the toolbar platform is served, so no AdvancedPanel definition exists for the
        // panel.
        standIn.setUiDefinition(definition(TOOLBAR));
        screen = PanelsTestSupport.openSensorScreen(standIn);
        final ViewGroup panel = container(screen.get(), SensorControlPanelFragment.class, R.id.sensorControlPanelContainer);
        // The container's first child is the label that shows the error text.
        final TextView label = (TextView) panel.getChildAt(0);
        MainLooper.until("error text", 20000, () -> label.getVisibility() == View.VISIBLE);
        assertEquals(screen.get().getString(R.string.xml_panel_not_available_error), label.getText().toString());
        // No grid cells are built when the panel has no definition.
        assertEquals(0, cells(panel).size());
    }
}
