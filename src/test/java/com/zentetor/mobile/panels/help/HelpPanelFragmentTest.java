/*
 * Opens the sensor screen on the sensor started through StandInOnPort80 and switches to the help
 * panel. It waits until the panel has filled all four of its text views from the sensor's answers,
 * then checks the exact texts. It also checks that the hardware information progress bar shows
 * while loading and is hidden afterwards. tearDown closes the screen before stopping the sensor
 * server.
 */
package com.zentetor.mobile.panels.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsContainerFragment;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The job: the help panel shows the sensor's support URL and phone, its server version, web
 * version and recommended server version, and its hardware information, read from its web paths.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPanelFragmentTest {

    /**
     * Kept in fields so tearDown can release them even when the test stops early.
     */
    private SensorStandIn standIn;
    private ActivityController<MultiSensorActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) PanelsTestSupport.closeSensorScreen(screen);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void theHelpPanelShowsWhatTheSensorsWebPathsAnswer() throws Exception {
        standIn = StandInOnPort80.start();
        screen = PanelsTestSupport.openSensorScreen(standIn);
        MultiSensorActivity activity = screen.get();
        // With only Sensor control and Help in the cycle, previous from the first panel wraps to
        // Help.
        PanelsTestSupport.find(activity, PanelsContainerFragment.class).getView().findViewById(R.id.previousPanelImageButton).performClick();
        final View help = PanelsTestSupport.find(activity, HelpPanelFragment.class).getView();
        // Right after the switch the hardware information is still loading.
        assertEquals(View.VISIBLE, help.findViewById(R.id.hardwareInfoContentProgressBar).getVisibility());

        // The answers arrive asynchronously, so the text views are polled for up to 20 seconds
        // until all four are visible.
        MainLooper.until("help texts", 20000, () -> help.findViewById(R.id.systemSupportContentText).getVisibility() == View.VISIBLE
                && help.findViewById(R.id.softwareVersionContentText).getVisibility() == View.VISIBLE
                && help.findViewById(R.id.webConfigurationContentText).getVisibility() == View.VISIBLE
                && help.findViewById(R.id.hardwareInfoContentText).getVisibility() == View.VISIBLE);
        assertEquals("Online:\nhttps://support.example.com/zentetor\n\nPhone:\n+1 555 0100\n", text(help, R.id.systemSupportContentText));
        assertEquals("2.4.1\n", text(help, R.id.softwareVersionContentText));
        assertEquals("Version:\n1.8.0\n\nRecommended version (or higher):\n2.4.1\n", text(help, R.id.webConfigurationContentText));
        // Only the first two lines are fixed; more hardware lines may follow.
        assertTrue(text(help, R.id.hardwareInfoContentText).startsWith("Model: ZT-100\nSerial number: ZT100-000123\n"));
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.hardwareInfoContentProgressBar).getVisibility());
    }

    /**
     * Reads a TextView's text as a plain String so it can be compared.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
