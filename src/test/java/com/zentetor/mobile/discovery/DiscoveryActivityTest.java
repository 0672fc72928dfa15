package com.zentetor.mobile.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {

    /**
     * Milliseconds waited after any action that changes the shown fragment, so transitions finish
     * before views are read.
     */
    private static final int TRANSITION = 700;

    private DiscoveryActivity activity;
    /**
     * Only tests that need a reachable sensor start one; tearDown stops it if set.
     */
    private SensorStandIn standIn;

    @Before
    public void setUp() throws Exception {
        DiscoveryTestSupport.setUp();
    }

    @After
    public void tearDown() {
        DiscoveryTestSupport.tearDown();
        if (standIn != null) standIn.stop();
    }

    // Arranging and reading

    private static NexusSensorInfo sensorInfo(String name, int port) {
        NexusSensorInfo nexusSensorInfo = new NexusSensorInfo();
        // Starts from the new info object's own values and overrides only host, port and name, so
        // its other settings keep the values it started with.
        HashMap<String, Object> values = nexusSensorInfo.infoFromInstance();
        values.put("Host", "127.0.0.1");
        values.put("CGIPort", port);
        values.put("FriendlyName", name);
        return nexusSensorInfo.init(values);
    }

    private static void addSensors(String... names) {
        // Ports are 8090 plus the position: A gets 8090, B 8091 and C 8092.
        for (int i = 0; i < names.length; i++) Network.getInstance().addNexusSensor(sensorInfo(names[i], 8090 + i));
    }

    private static String names() {
        StringBuilder names = new StringBuilder();
        for (NexusSensor nexusSensor : Network.getInstance().getNexusSensorList()) {
            // Friendly names joined by commas in list order, such as "B,A,C"; empty for an empty
            // list.
            names.append(names.length() > 0 ? "," : "").append(nexusSensor.getCopyOfAssociatedNexusSensorInfo().getFriendlyName());
        }
        return names.toString();
    }

    private void open(boolean manualDiscovery) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscoveryActivity.class);
        intent.putExtra(DiscoveryActivity.SHOW_MANUAL_DISCOVERY_EXTRA, manualDiscovery);
        // open(true) starts on the manual discovery screen and open(false) on the saved list, as
        // the title checks in the tests show.
        activity = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup().get();
        MainLooper.run(TRANSITION);
    }

    private Fragment shown() {
        // The fragment currently in the container; view lookups search only inside it.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    private <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    private View row(int listId, int position) {
        ListView listView = view(listId);
        // Child views exist only for visible rows, so the position is made relative to the first
        // visible one.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private String rowText(int listId, int position, int textId) {
        return ((TextView) row(listId, position).findViewById(textId)).getText().toString();
    }

    private void menu(int itemId) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        MainLooper.run(TRANSITION);
    }

    private void back() throws Exception {
        activity.onBackPressed();
        MainLooper.run(TRANSITION);
    }

    private static String dialog() {
        AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when there is no dialog or the latest one is no longer showing, so pollers can
        // compare it against a message.
        return alertDialog == null || !alertDialog.isShowing() ? "" : shadowOf(alertDialog).getMessage().toString();
    }

    private void waitForDialog(int messageId) throws Exception {
        final String message = activity.getString(messageId);
        MainLooper.until(message, 10000, () -> dialog().equals(message));
        // Dismissed so that the next wait only matches a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static void type(EditText editText, String text) {
        // Appends one character at a time, so input filters judge each keystroke as they would
        // during typing.
        for (char c : text.toCharArray()) editText.getText().append(String.valueOf(c));
    }

    /**
     * Clears the host and port and types them key by key, then sets the name in one go.
     */
    private void fillManualDiscovery(String ip, String port, String name) {
        ((EditText) view(R.id.deviceIpEditText)).setText("");
        type((EditText) view(R.id.deviceIpEditText), ip);
        ((EditText) view(R.id.devicePortEditText)).setText("");
        type((EditText) view(R.id.devicePortEditText), port);
        ((EditText) view(R.id.deviceNameEditText)).setText(name);
    }

    /** A finger held on a row of the saved list: the list's contextual action mode opens. */
    private ActionMode longPress(int position) throws Exception {
        ListView listView = view(R.id.addedSensorsListView);
        View row = row(R.id.addedSensorsListView, position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding longer than the system long-press timeout turns the touch into a long press.
        MainLooper.run(ViewConfiguration.getLongPressTimeout() + 200);
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The list keeps its contextual action mode in a private field; reflection reads it so
        // tests can drive the mode's menu.
        Field choiceActionMode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        choiceActionMode.setAccessible(true);
        return (ActionMode) choiceActionMode.get(listView);
    }

    private int activeRowColor() {
        return activity.getResources().getColor(R.color.listSelectionBackgroundColor);
    }

    private int rowColor(int position) {
        Drawable background = row(R.id.addedSensorsListView, position).findViewById(R.id.sensorItemLayout).getBackground();
        // Zero for rows whose background is not a plain colour.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static void action(ActionMode actionMode, int itemId) throws Exception {
        // Runs the menu item as if tapped, then allows 100 ms for the list to update.
        actionMode.getMenu().performIdentifierAction(itemId, 0);
        MainLooper.run(100);
    }

    // The jobs

    @Test
    public void selectingASavedSensorOpensTheSensorsScreenOnIt() throws Exception {
        standIn = StandInOnPort80.start();
        Network.getInstance().addNexusSensor(sensorInfo("Roof", standIn.getCgiPort()));
        Network.getInstance().addNexusSensor(sensorInfo("Gate", standIn.getCgiPort() + 1));
        // Starts the sensors screen directly, without the splash, so that discovery is reached
        // through its menu.
        ActivityController<MultiSensorActivity> multiSensorActivity = Robolectric.buildActivity(MultiSensorActivity.class).setup();
        MainLooper.run(500);
        assertTrue(shadowOf(multiSensorActivity.get()).clickMenuItem(R.id.discovery_menu_item));
        multiSensorActivity.pause().stop().destroy();
        // The started intent can still be read after destroy, and it is reused to build discovery
        // as the system would.
        Intent intent = shadowOf(multiSensorActivity.get()).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup().get();
        MainLooper.run(TRANSITION);
        assertEquals(activity.getString(R.string.discovery_sensors_list_title_text), title());
        assertEquals("Gate", rowText(R.id.addedSensorsListView, 1, R.id.discoveredSensorName));

        ListView listView = view(R.id.addedSensorsListView);
        // Tapping row 1 (Gate) makes it the active sensor and returns to the sensors screen.
        listView.performItemClick(row(R.id.addedSensorsListView, 1), 1, listView.getItemIdAtPosition(1));

        assertEquals(1, Network.getInstance().getActiveNexusSensorIndex());
        assertEquals(MultiSensorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoDiscoveryListsTheSensorFoundAndATapAddsOrRemovesIt() throws Exception {
        standIn = StandInOnPort80.start();
        open(false);
        menu(R.id.auto_discovery_menu_item);
        assertEquals(activity.getString(R.string.discovery_auto_title_text), title());

        final ListView listView = view(R.id.discoveredSensorsListView);
        // The alive message is resent on every poll, so one arrives once discovery is listening;
        // the listed info must also report a valid CGI port before the row counts as complete.
        MainLooper.until("the stand-in listed complete", 20000, () -> {
            standIn.sendAlive(1900, "127.0.0.1");
            return listView.getCount() == 1 && ((NexusSensorInfo) listView.getItemAtPosition(0)).isValidNexusCGIPort();
        });
        MainLooper.run(100);
        assertEquals("Stand-in sensor", rowText(R.id.discoveredSensorsListView, 0, R.id.discoveredSensorName));
        assertEquals("http://127.0.0.1:" + standIn.getCgiPort() + "/Nexus.cgi", rowText(R.id.discoveredSensorsListView, 0, R.id.discoveredSensorURL));

        // One tap saves the discovered sensor with its CGI port, and a second tap on the same row
        // removes it.
        row(R.id.discoveredSensorsListView, 0).performClick();
        assertEquals("Stand-in sensor", names());
        assertEquals(standIn.getCgiPort(), Network.getInstance().getNexusSensorList().get(0).getPort());

        row(R.id.discoveredSensorsListView, 0).performClick();
        assertEquals("", names());
    }

    @Test
    public void manualDiscoveryTestsTheConnectionAndAddsTheSensor() throws Exception {
        standIn = StandInOnPort80.start();
        open(true);
        assertEquals(activity.getString(R.string.discovery_manual_title_text), title());

        fillManualDiscovery("127.0.0.1", String.valueOf(standIn.getCgiPort()), "Roof");
        view(R.id.testConnectionButton).performClick();
        waitForDialog(R.string.edit_sensor_test_connection_dialog_body_successful_test_text);

        // Adding returns to the saved list, which now has the new row.
        view(R.id.addSensorButton).performClick();
        MainLooper.run(TRANSITION);
        assertEquals("Roof", names());
        assertEquals(activity.getString(R.string.discovery_sensors_list_title_text), title());
        assertEquals("Roof", rowText(R.id.addedSensorsListView, 0, R.id.discoveredSensorName));
    }

    @Test
    public void editSensorChangesTestsRefreshesAndSavesOnLeaving() throws Exception {
        standIn = StandInOnPort80.start();
        Network.getInstance().addNexusSensor(sensorInfo("Roof", standIn.getCgiPort()));
        NexusSensor nexusSensor = Network.getInstance().getNexusSensorList().get(0);
        open(false);

        long time = SystemClock.uptimeMillis();
        // A bare ACTION_UP on the information image is enough to open the edit screen.
        row(R.id.addedSensorsListView, 0).findViewById(R.id.informationImage).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        MainLooper.run(TRANSITION);
        assertEquals(activity.getString(R.string.discovery_edit_sensor_title_text), title());
        assertEquals("127.0.0.1", ((EditText) view(R.id.deviceIpEditText)).getText().toString());
        assertEquals(String.valueOf(standIn.getCgiPort()), ((EditText) view(R.id.devicePortEditText)).getText().toString());

        ((EditText) view(R.id.deviceNameEditText)).setText("Gate");
        // The edited name is kept while the connection is tested.
        view(R.id.testConnectionButton).performClick();
        waitForDialog(R.string.edit_sensor_test_connection_dialog_body_successful_test_text);

        // Refresh: the sensor reads its device configuration again on its next connection.
        probe(nexusSensor);
        // Baseline after one probe: a second probe must not read the configuration again, while
        // after refresh the next probe reads it once more.
        int configurationReads = configurationReads();
        probe(nexusSensor);
        assertEquals(configurationReads, configurationReads());
        view(R.id.refreshSensorButton).performClick();
        probe(nexusSensor);
        assertEquals(configurationReads + 1, configurationReads());

        // Leaving with back saves the edited name to the list and to its row.
        back();
        assertEquals(activity.getString(R.string.discovery_sensors_list_title_text), title());
        assertEquals("Gate", names());
        assertEquals("Gate", rowText(R.id.addedSensorsListView, 0, R.id.discoveredSensorName));
    }

    private void probe(NexusSensor nexusSensor) throws Exception {
        // Array holder, so the callback lambda can set the flag.
        final boolean[] done = {false};
        nexusSensor.probeDeviceConfiguration(message -> done[0] = true);
        MainLooper.until("the sensor probed", 10000, () -> done[0]);
    }

    private int configurationReads() {
        int reads = 0;
        for (String action : standIn.getActionsReceived()) if (action.equals("SERVERDeviceConfigGet")) reads++;
        return reads;
    }

    @Test
    public void savedListIsEditedInItsContextualActionMode() throws Exception {
        addSensors("A", "B", "C");
        open(false);

        // Long-pressing row 1 (B) checks it and opens the mode, titled with the count and the
        // singular word.
        ActionMode actionMode = longPress(1);
        assertEquals("1" + activity.getString(R.string.sensors_list_contextual_action_mode_sensor_text), actionMode.getTitle().toString());
        action(actionMode, R.id.move_up);
        assertEquals("B,A,C", names());
        // Index 1 now holds A, which must still be the active sensor after the move.
        assertEquals("the active sensor is still A", 1, Network.getInstance().getActiveNexusSensorIndex());
        MainLooper.run(100);
        // The active sensor's row, now at position 1, uses the selection background colour, and
        // B's row does not.
        assertEquals("the active sensor's row shows it", activeRowColor(), rowColor(1));
        assertNotEquals(activeRowColor(), rowColor(0));
        action(actionMode, R.id.move_down);
        assertEquals("A,B,C", names());

        // Selecting all gives three checked rows and the plural title; deleting them empties the
        // list and leaves no active index.
        action(actionMode, R.id.select_all_sensors);
        assertEquals("3" + activity.getString(R.string.sensors_list_contextual_action_mode_sensors_text), actionMode.getTitle().toString());
        action(actionMode, R.id.delete_sensors);
        assertEquals("", names());
        assertEquals(Network.NO_ACTIVE_NEXUS_SENSOR_INDEX, Network.getInstance().getActiveNexusSensorIndex());
    }

    @Test
    public void swipingARowAwayRemovesTheSensor() throws Exception {
        addSensors("A", "B");
        open(false);

        ListView listView = view(R.id.addedSensorsListView);
        View row = row(R.id.addedSensorsListView, 0);
        float y = row.getTop() + row.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        // The drag starts 10 px in and moves right in four steps of a sixth of the row width, 50
        // ms apart, ending two thirds of the way across.
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 4; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 50, MotionEvent.ACTION_MOVE, 10 + i * row.getWidth() / 6f, y, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 250, MotionEvent.ACTION_UP, 10 + 4 * row.getWidth() / 6f, y, 0));
        // One second for the dismiss animation and the removal.
        MainLooper.run(1000);

        assertEquals("B", names());
        assertEquals("B", rowText(R.id.addedSensorsListView, 0, R.id.discoveredSensorName));
    }

    @Test
    public void savedListSurvivesARestart() throws Exception {
        addSensors("A", "B");
        open(false);
        // B moves above A before the restart.
        action(longPress(1), R.id.move_up);

        // After the restart the order B,A must be loaded again and the active index must be 0.
        DiscoveryTestSupport.restartApp();

        assertEquals("B,A", names());
        assertEquals(0, Network.getInstance().getActiveNexusSensorIndex());
    }

    // The rules they rest on

    @Test
    public void backReturnsThroughTheScreensToTheSensorsScreen() throws Exception {
        open(false);
        // Auto discovery left at once, before its search starts (half a second after it shows),
        // starts none
        assertTrue(shadowOf(activity).clickMenuItem(R.id.auto_discovery_menu_item));
        // Runs the pending fragment change now without waiting for the transition, so manual
        // discovery replaces auto discovery at once.
        activity.getFragmentManager().executePendingTransactions();
        menu(R.id.action_manual_discovery);
        assertEquals(activity.getString(R.string.discovery_manual_title_text), title());
        // No discovery may be running after auto discovery was left that quickly.
        assertFalse(Network.getInstance().isDiscoveringSensors());

        // Back goes through the screens in reverse: auto discovery, then the saved list, then the
        // sensors screen while discovery finishes.
        back();
        assertEquals(activity.getString(R.string.discovery_auto_title_text), title());
        back();
        assertEquals(activity.getString(R.string.discovery_sensors_list_title_text), title());
        back();
        assertEquals(MultiSensorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incompleteSensorIsCompletedInManualDiscovery() throws Exception {
        open(false);
        menu(R.id.auto_discovery_menu_item);
        // Port -1 marks a sensor whose CGI port is not known.
        NexusSensorInfo incomplete = sensorInfo("Attic", -1);
        // As Network reports a sensor whose CGI port is not known
        ((AutoDiscoveryFragment) shown()).nexusDiscovererDidDiscoverIncompleteNexusSensor(incomplete);
        MainLooper.run(100);
        // Without a port the URL shows only the host.
        assertEquals("http://127.0.0.1", rowText(R.id.discoveredSensorsListView, 0, R.id.discoveredSensorURL));

        row(R.id.discoveredSensorsListView, 0).performClick();
        MainLooper.run(TRANSITION);
        assertEquals(activity.getString(R.string.discovery_manual_title_text), title());
        assertEquals("127.0.0.1", ((EditText) view(R.id.deviceIpEditText)).getText().toString());
        assertEquals("Attic", ((EditText) view(R.id.deviceNameEditText)).getText().toString());
        // The port typed here completes the info; back returns to auto discovery with the full
        // URL, and a tap then saves the sensor.
        type((EditText) view(R.id.devicePortEditText), "8095");

        back();
        assertEquals("http://127.0.0.1:8095/Nexus.cgi", rowText(R.id.discoveredSensorsListView, 0, R.id.discoveredSensorURL));
        row(R.id.discoveredSensorsListView, 0).performClick();
        assertEquals("Attic", names());
    }

    @Test
    public void manualDiscoveryRefusesInvalidDataAddedSensorsAndReportsAFailedTest() throws Exception {
        addSensors("Roof");
        open(true);
        EditText ip = view(R.id.deviceIpEditText);
        EditText port = view(R.id.devicePortEditText);

        // Typing 6 after 25 would make the last part 256, above 255, so that key is refused.
        type(ip, "192.168.1.25");
        type(ip, "6");
        assertEquals("a part above 255 is refused", "192.168.1.25", ip.getText().toString());
        // 6553 followed by 5 would give 65535, which is refused as the message states.
        type(port, "6553");
        type(port, "5");
        assertEquals("65535 is refused", "6553", port.getText().toString());
        // Inserting at offset 3 turns 6553 into 65543, so the digit is refused there.
        port.getText().insert(3, "4");
        assertEquals("a digit is judged where it is typed: 65543 is refused", "6553", port.getText().toString());
        port.getText().append("12345678901");
        assertEquals("a number pasted too long for an int is refused", "6553", port.getText().toString());

        // Three parts are not a valid address, so both add and test show the invalid-data dialog.
        fillManualDiscovery("10.0.0", "8090", "Gate");
        view(R.id.addSensorButton).performClick();
        waitForDialog(R.string.edit_sensor_test_connection_dialog_body_invalid_data_text);
        view(R.id.testConnectionButton).performClick();
        waitForDialog(R.string.edit_sensor_test_connection_dialog_body_invalid_data_text);

        fillManualDiscovery("127.0.0.1", "8090", "Gate");
        view(R.id.addSensorButton).performClick();
        waitForDialog(R.string.edit_sensor_add_sensor_dialog_body_sensor_already_exists_text);
        assertEquals("Roof", names());

        fillManualDiscovery("127.0.0.1", "1", "Gate");
        view(R.id.testConnectionButton).performClick();
        waitForDialog(R.string.edit_sensor_test_connection_dialog_body_not_successful_test_text);
    }

    @Test
    public void movesStopAtTheEndsOfTheList() throws Exception {
        addSensors("A", "B", "C");
        open(false);

        ActionMode actionMode = longPress(0);
        // Row 0 cannot move up, so the order stays A,B,C.
        action(actionMode, R.id.move_up);
        assertEquals("A,B,C", names());
        // Closing the mode clears the selection before the next long press.
        actionMode.finish();
        MainLooper.run(100);

        actionMode = longPress(2);
        // The last row cannot move down.
        action(actionMode, R.id.move_down);
        assertEquals("A,B,C", names());

        // A group moves together and stops as a block at either end.
        ((ListView) view(R.id.addedSensorsListView)).setItemChecked(1, true);
        // With rows 1 and 2 (B and C) checked, moving up shifts the block above A, giving B,C,A;
        // the second move finds the block at the top and changes nothing.
        action(actionMode, R.id.move_up);
        assertEquals("B,C,A", names());
        action(actionMode, R.id.move_up);
        assertEquals("B,C,A", names());
        // Two moves down bring the block back to the end, giving A,B,C.
        action(actionMode, R.id.move_down);
        action(actionMode, R.id.move_down);
        assertEquals("A,B,C", names());
    }
}
