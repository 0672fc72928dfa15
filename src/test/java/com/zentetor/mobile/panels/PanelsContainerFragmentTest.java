/*
 * Drives the panel container on a fully opened MultiSensorActivity connected to the sensor started
 * through StandInOnPort80. It reads the panel menu's titles through PanelsTestSupport and picks an
 * entry through the latest popup's click listener. It steps with the next and previous buttons,
 * checking the title text and which panel fragment has a view. It then asks the sensor's server
 * device to toggle its active camera and polls until the menu grows to three entries.
 */
package com.zentetor.mobile.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.help.HelpPanelFragment;
import com.zentetor.mobile.panels.radiometry.RadiometryPanelFragment;
import com.zentetor.mobile.panels.sensorcontrol.SensorControlPanelFragment;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The job: under the video one panel shows at a time; the panel menu lists them by title and shows
 * the chosen one, previous and next cycle through them, radiometry only while the sensor shows
 * its radiometric IR camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsContainerFragmentTest {

    /**
     * Kept in fields so tearDown can release whatever was created, even if the test stops early.
     */
    private SensorStandIn standIn;
    private ActivityController<MultiSensorActivity> screen;

    @After
    public void tearDown() {
        // Closing the screen also disconnects and removes the active sensor, before the server it
        // talks to is stopped.
        if (screen != null) PanelsTestSupport.closeSensorScreen(screen);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void theMenuAndTheButtonsShowThePanelsInTurn() throws Exception {
        standIn = StandInOnPort80.start();
        screen = PanelsTestSupport.openSensorScreen(standIn);
        final MultiSensorActivity activity = screen.get();
        View container = PanelsTestSupport.find(activity, PanelsContainerFragment.class).getView();
        TextView title = (TextView) container.findViewById(R.id.panelTitleTextView);
        // Sensor control is the first panel shown on opening.
        assertEquals("Sensor control", title.getText().toString());
        assertNotNull(PanelsTestSupport.find(activity, SensorControlPanelFragment.class));

        // The day TV camera is shown: no radiometry panel
        assertEquals("[Sensor control, Help]", PanelsTestSupport.panelMenu(container).toString());
        // panelMenu has dismissed its popup, but that popup is still the latest, so its listener
        // is called directly with item 1, Help.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("Help", title.getText().toString());
        assertNotNull(PanelsTestSupport.find(activity, HelpPanelFragment.class));
        // Only the chosen panel keeps a view, and find skips fragments without one.
        assertNull(PanelsTestSupport.find(activity, SensorControlPanelFragment.class));
        // Next from Help, the last of two, wraps to Sensor control, and previous wraps back.
        container.findViewById(R.id.nextPanelImageButton).performClick();
        assertEquals("Sensor control", title.getText().toString());
        container.findViewById(R.id.previousPanelImageButton).performClick();
        assertEquals("Help", title.getText().toString());

        // Once the sensor shows its radiometric IR camera, radiometry joins the cycle after sensor control
        PanelsTestSupport.activeSensor().getServerDevice().requestQueued("SERVERActiveCameraToggle", null, null);
        MainLooper.until("radiometry panel", 20000, () -> PanelsTestSupport.panelMenu(container).size() == 3);
        assertEquals("[Sensor control, Radiometry, Help]", PanelsTestSupport.panelMenu(container).toString());
        // From Help, next goes to Sensor control and then to Radiometry.
        container.findViewById(R.id.nextPanelImageButton).performClick();
        container.findViewById(R.id.nextPanelImageButton).performClick();
        assertEquals("Radiometry", title.getText().toString());
        assertNotNull(PanelsTestSupport.find(activity, RadiometryPanelFragment.class));
        // Previous from Radiometry goes back to Sensor control, confirming radiometry sits between
        // the two.
        container.findViewById(R.id.previousPanelImageButton).performClick();
        assertEquals("Sensor control", title.getText().toString());
    }
}
