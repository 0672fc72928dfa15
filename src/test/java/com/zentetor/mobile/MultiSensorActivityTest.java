package com.zentetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.mobile.discovery.DiscoveryActivity;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.devices.ServerDevice;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sensors screen (one page a saved sensor, the action bar, the drawer, the menu, back) and
 * the connecting view of a page.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSensorActivityTest {

    /**
     * Started only by tests that need a reachable sensor and null otherwise, which tearDown checks
     * before stopping it.
     */
    private SensorStandIn standIn;
    private SensorStandIn otherStandIn;
    /**
     * Set by each test from SensorsScreen; closing it in tearDown pauses, stops and destroys the
     * screen before the saved list is emptied.
     */
    private ActivityController<MultiSensorActivity> controller;

    @After
    public void tearDown() {
        SensorsScreen.close(controller);
        if (standIn != null) standIn.stop();
        if (otherStandIn != null) otherStandIn.stop();
    }

    @Test
    public void twoSensorsArePagedAndTheActiveOneFollowsThePage() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        otherStandIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        SensorsScreen.saveSensor("South gate", otherStandIn.getCgiPort());
        controller = SensorsScreen.startSensorsScreen();
        final MultiSensorActivity activity = controller.get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("North mast", title(activity));
        // Waits for the first page to connect and show its view, so the lock button pressed next
        // belongs to a live sensor view.
        MainLooper.until("first sensor connected", 10000, () -> SensorsScreen.sensor(0).isConnected() && SensorsScreen.showsSensorView(activity));
        activity.findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("token held", 10000, () -> SensorsScreen.sensor(0).getServerDevice().hasToken());

        // The user swipes to the second page: the first sensor gives its token back
        pager.setCurrentItem(1, true);
        // Changing page makes the second sensor the active one in Network and disconnects the
        // first, as the next asserts check.
        MainLooper.until("second sensor connected", 10000, () -> SensorsScreen.sensor(1).isConnected());
        assertEquals(1, Network.getInstance().getActiveNexusSensorIndex());
        assertEquals("South gate", title(activity));
        assertFalse(SensorsScreen.sensor(0).isConnected());
        MainLooper.until("token released", 5000, () -> standIn.getTokenHolder() == -1);
        List<String> actions = standIn.getActionsReceived();
        // The PT stop must arrive before the remote control release; if the release never arrived,
        // indexOf gives -1 and the check fails.
        int stop = actions.indexOf("PTStop");
        assertTrue("after the PT stop", stop >= 0 && stop < actions.indexOf("SERVERRemoteControlRelease"));

        // Choosing the first sensor again turns the pager back to it, and its page shows one view
        Network.getInstance().setActiveNexusSensorIndex(0);
        // Gives the screen time to see the new active index and turn the pager itself; the pager
        // is not touched directly here.
        MainLooper.run(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("North mast", title(activity));
        MainLooper.until("first sensor shown again", 10000, () -> SensorsScreen.showsSensorView(activity));
        // Counts across nested child fragment managers, so a VideoFragment left over from the
        // earlier visit would make this 2.
        assertEquals(1, count(activity.getSupportFragmentManager().getFragments(), VideoFragment.class));
    }

    @Test
    public void unreachableSensorShowsItsFailureAndConnectsOnRetryAndLeavingDisconnects() throws Exception {
        // Nothing listens on this port, so the first connection attempt fails and the failure view
        // with its buttons appears.
        int port = freePort();
        SensorsScreen.saveSensor("Harbour", port);
        controller = SensorsScreen.startSensorsScreen();
        final MultiSensorActivity activity = controller.get();
        final TextView message = (TextView) activity.findViewById(R.id.messageTextView);

        MainLooper.until("failure shown", 10000, () -> activity.findViewById(R.id.buttonsLayout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sensor_connecting_could_not_connect_text), message.getText().toString());
        // The progress layout is hidden once the failure is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarLayout).getVisibility());

        standIn = SensorStandIn.start(port, 0);
        activity.findViewById(R.id.retryButton).performClick();
        // Retry puts the connecting message back at once, before any connection result arrives.
        assertEquals(activity.getString(R.string.sensor_connecting_connecting_text), message.getText().toString());
        MainLooper.until("sensor view shown", 10000, () -> SensorsScreen.showsSensorView(activity));
        assertTrue(SensorsScreen.sensor(0).isConnected());
        assertTrue(activity.findViewById(R.id.quickToolbarLinearLayout).isShown());
        assertTrue(activity.findViewById(R.id.bottomFrameLayoutContainer).isShown());
        assertTrue(activity.findViewById(R.id.sensorControlSidePanelContainer) != null);

        // Pausing the screen, as when the user leaves it, is enough to disconnect the sensor.
        controller.pause();
        assertFalse(SensorsScreen.sensor(0).isConnected());
    }

    @Test
    public void drawerOpensFromHomeWithAboutAndLicensesAndOpensNothingByItself() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        controller = SensorsScreen.startSensorsScreen();
        MultiSensorActivity activity = controller.get();
        // Half a second for the screen to settle; no dialog may have opened by itself and the
        // drawer must still be closed.
        MainLooper.run(500);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));

        // The home item opens the drawer, and watch then draws frames so the slide finishes before
        // the drawer state is read.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        watch(activity);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        // The drawer's content is a framework fragment whose view is a ListView of two string
        // rows, with About first.
        ListView rows = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(2, rows.getCount());
        assertEquals(activity.getString(R.string.navigation_drawer_item_about_text), rows.getItemAtPosition(0));

        // Row 0 opens the About dialog, whose message is a name-and-version line, a blank line,
        // then the EULA text.
        rows.performItemClick(null, 0, 0);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.dialog_title_about_text), shadowOf(about).getTitle().toString());
        assertEquals("FLIR Mobile v1.0\n\n" + activity.getString(R.string.eula_text), shadowOf(about).getMessage().toString());
        // Dismissing the dialog must leave the drawer closed too, which is checked after another
        // run of drawn frames.
        about.dismiss();
        watch(activity);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));

        // Reopens the drawer for row 1, which shows the licenses dialog with the annex text.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        watch(activity);
        rows.performItemClick(null, 1, 1);
        AlertDialog licenses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_licenses_text), shadowOf(licenses).getTitle().toString());
        assertEquals(activity.getString(R.string.annex_text), shadowOf(licenses).getMessage().toString());
    }

    @Test
    public void menuOpensDiscoveryAndAnEmptyListSendsToFirstTimeDiscovery() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        controller = SensorsScreen.startSensorsScreen();
        MultiSensorActivity activity = controller.get();

        // Discovery replaces this screen: its intent is started and the activity finishes itself.
        shadowOf(activity).clickMenuItem(R.id.discovery_menu_item);
        assertEquals(DiscoveryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // The user removes the only sensor from its failure view
        Network.getInstance().removeNexusSensor(SensorsScreen.sensor(0));
        // A fresh unreachable sensor becomes the only saved one, so its failure view offers the
        // remove button.
        SensorsScreen.saveSensor("Harbour", freePort());
        controller = SensorsScreen.startSensorsScreen();
        final MultiSensorActivity failed = controller.get();
        MainLooper.until("failure shown", 10000, () -> failed.findViewById(R.id.buttonsLayout).getVisibility() == View.VISIBLE);
        // Removing the last sensor leaves an empty list, which sends the app to first-time
        // discovery with CLEAR_TOP and finishes this screen.
        failed.findViewById(R.id.removeButton).performClick();
        MainLooper.run(100);
        Intent firstTime = shadowOf(failed).getNextStartedActivity();
        assertEquals(FirstTimeDiscoverActivity.class.getName(), firstTime.getComponent().getClassName());
        assertTrue((firstTime.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void logoFollowsTheActiveSensorsServerHealthAndTurnsRedOnItsDisconnect() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        // A second, unreachable sensor gives the pager a page to swipe to later.
        SensorsScreen.saveSensor("Harbour", freePort());
        controller = SensorsScreen.startSensorsScreen();
        MultiSensorActivity activity = controller.get();
        ServerDevice server = SensorsScreen.sensor(0).getServerDevice();

        // Expected logo for each health value from 0 to 4, indexed by the value: 2 and 3 share the
        // red logo and 4 shows the plain one.
        int[] logos = {R.drawable.flir_logo_white_sem_green, R.drawable.flir_logo_white_sem_yellow,
                R.drawable.flir_logo_white_sem_red, R.drawable.flir_logo_white_sem_red, R.drawable.flir_logo_white};
        for (int health = 0; health < logos.length; health++) {
            // The parse and the change handling get the same report, then 40 ms let the UI update
            // the logo before it is read.
            server.parseNMEA(new JSONObject().put("Health", health));
            server.handleNMEAChanges(new JSONObject().put("Health", health));
            MainLooper.run(40);
            assertEquals("health " + health, logos[health], logo(activity));
        }

        // The broadcast intent carries no extras, so the disconnected server is put into the
        // application's notification-object map first.
        FLIRMobileApplication.getInstance().getNotificationObjects().put("ServerDevice", server);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ServerDeviceDidDisconnectNotification"));
        MainLooper.run(40);
        assertEquals(R.drawable.flir_logo_white_sem_red, logo(activity));

        // Swiped to a sensor of the same model that does not answer: a health report of the
        // first one's server is not its
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, true);
        // Two seconds for the page change and the failed connection to the second sensor; a later
        // health 0 from the first server must then leave the logo plain, not green.
        MainLooper.run(2000);
        server.parseNMEA(new JSONObject().put("Health", 0));
        server.handleNMEAChanges(new JSONObject().put("Health", 0));
        MainLooper.run(40);
        assertEquals(R.drawable.flir_logo_white, logo(activity));
    }

    @Test
    public void backAsksOnceAndLeavesOnlyWhenPressedAgainWithinThreeSeconds() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        SensorsScreen.saveSensor("North mast", standIn.getCgiPort());
        controller = SensorsScreen.startSensorsScreen();
        MultiSensorActivity activity = controller.get();
        String askAgain = activity.getString(R.string.press_back_again_to_exit_text);

        // The first press only shows the toast and starts the three second window.
        activity.onBackPressed();
        assertEquals(askAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 3.1 s is past the window, so the next press counts as a first press again and shows the
        // toast again.
        MainLooper.run(3100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("a press after 3 s asks again", askAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The press 2 s after the previous one falls inside the window, so it finishes the
        // activity.
        MainLooper.run(2000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static int count(List<Fragment> fragments, Class<?> type) {
        int count = 0;
        // A null list counts as empty and null entries are skipped; each fragment's children are
        // counted recursively, so nested matches are included.
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (fragment == null) continue;
            if (type.isInstance(fragment)) count++;
            count += count(fragment.getChildFragmentManager().getFragments(), type);
        }
        return count;
    }

    private static String title(MultiSensorActivity activity) {
        // The title lives in the action bar's custom view, not in the standard title.
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.titleText)).getText().toString();
    }

    private static int logo(MultiSensorActivity activity) {
        ImageView home = (ImageView) activity.getWindow().getDecorView().findViewById(android.R.id.home);
        // The shadow reports which drawable resource the home icon was created from, so logos
        // compare as resource ids.
        return shadowOf(home.getDrawable()).getCreatedFromResId();
    }

    /** Lets the screen draw for a while, as it does while the user watches (drawer slides). */
    private static void watch(MultiSensorActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Drawing needs a canvas the size of the window; 25 frames 30 ms apart give about 750 ms
        // of drawn time for the drawer to slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 25; frame++) {
            MainLooper.run(30);
            decor.draw(canvas);
        }
    }
}
