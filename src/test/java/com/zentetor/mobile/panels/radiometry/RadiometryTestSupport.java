/*
 * Drives the app under Robolectric from the splash screen to the radiometry panel against a
 * SensorStandIn started on its port, then gives tests helpers to read and type into views, call
 * the sensor's CGI directly, count local broadcast receivers and walk view trees.
 * openRadiometryPanel builds the instance, starts the server and runs open, closing everything
 * again if any step throws, so a failed setup leaves no server running. The instance helpers rely
 * on activity and standIn set by open. sensor obtains a session id on its first call and reuses it
 * afterwards, and close shuts the screen before stopping the server.
 */
package com.zentetor.mobile.panels.radiometry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.mobile.SplashScreenActivity;
import com.zentetor.mobile.panels.PanelsContainerFragment;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the radiometry tests share: the app opened from its start on the sensor the user saved, the
 * user taking control, showing the IR camera and choosing the radiometry panel.
 */
public final class RadiometryTestSupport {

    /**
     * Set by openRadiometryPanel and read directly by the tests; standIn is set before open runs,
     * so close can stop it even when open fails.
     */
    public SensorStandIn standIn;
    public ActivityController<MultiSensorActivity> screen;
    public MultiSensorActivity activity;
    /**
     * Below zero means no session yet; -1 is also the session value sent when asking for one.
     */
    private int session = -1;

    /** Stand-in started, sensor saved, app opened from the splash screen up to the radiometry panel. */
    public static RadiometryTestSupport openRadiometryPanel() throws Exception {
        RadiometryTestSupport app = new RadiometryTestSupport();
        app.standIn = StandInOnPort80.start();
        // AssertionError is caught as well as Exception, so an assertion failing inside open also
        // closes the screen and server before it is rethrown.
        try {
            app.open();
        } catch (Exception | AssertionError e) {
            app.close();
            throw e;
        }
        return app;
    }

    private void open() throws Exception {
        // The sensor is saved before the splash screen is built, so the splash starts with it
        // already saved.
        PanelsTestSupport.saveActiveSensor(standIn);

        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainLooper.until("the splash screen to move on", 5000, () -> splash.isFinishing());
        // The intent the splash started is taken from its shadow and handed to
        // MultiSensorActivity, so the sensor screen receives whatever the splash put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        screen = Robolectric.buildActivity(MultiSensorActivity.class, next).setup();
        activity = screen.get();
        // Up to 20 s for the panels container to exist and the active sensor to have a connected
        // server device.
        MainLooper.until("panels", 20000, () -> PanelsTestSupport.find(activity, PanelsContainerFragment.class) != null
                && activeSensor().getServerDevice() != null && activeSensor().isConnected());

        // The user takes control, shows the IR camera and picks the radiometry panel
        MainLooper.until("the quick toolbar", 10000, () -> activity.findViewById(R.id.requestControlImageButton) != null);
        // The video toggle is clicked only after the server device reports a token, so the control
        // request has been granted first.
        activity.findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("control", 10000, () -> activeSensor().getServerDevice().hasToken());
        activity.findViewById(R.id.toggleVideoStreamImageButton).performClick();
        final View container = PanelsTestSupport.find(activity, PanelsContainerFragment.class).getView();
        // The popup is opened only once panelMenu lists Radiometry, so the item is there when the
        // menu is searched.
        MainLooper.until("the radiometry panel in the menu", 20000, () -> PanelsTestSupport.panelMenu(container).contains("Radiometry"));
        container.findViewById(R.id.panelsImageButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The click listener is called through the shadow for every item titled Radiometry; the
        // loop does not stop at the first match.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Radiometry")) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        MainLooper.until("the radiometry panel", 10000, () -> PanelsTestSupport.find(activity, RadiometryPanelFragment.class) != null);
        // The panel counts as ready once the server has received IRElectronicZoomMagnificationGet;
        // 500 ms more of looper time follow.
        MainLooper.until("the measurement overlay", 20000, () -> standIn.getActionsReceived().contains("IRElectronicZoomMagnificationGet"));
        MainLooper.run(500);
    }

    /** The radiometry panel shown now. */
    public View panel() {
        // Fails with a NullPointerException if no RadiometryPanelFragment is found at that moment.
        return PanelsTestSupport.find(activity, RadiometryPanelFragment.class).getView();
    }

    /** Waits until a fragment of that class shows, and gives its view. */
    public View shown(final Class<? extends Fragment> type) throws Exception {
        // Fails after 10 s if no fragment of the type appears; the view comes from a second lookup
        // once it has.
        MainLooper.until(type.getSimpleName(), 10000, () -> PanelsTestSupport.find(activity, type) != null);
        return PanelsTestSupport.find(activity, type).getView();
    }

    /** The action bar's title. */
    public String title() {
        // Searched from the decor view because the title sits outside the panel's views.
        return text(activity.getWindow().getDecorView(), R.id.titleText);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the text in the field and presses the keyboard's send key. */
    public static void send(View root, int id, String text) throws Exception {
        EditText editText = (EditText) root.findViewById(id);
        editText.setText(text);
        // The key code is passed as the editor action code; the 300 ms of looper time then let the
        // field's listener act on it.
        editText.onEditorAction(KeyEvent.KEYCODE_ENTER);
        MainLooper.run(300);
    }

    /** Asks the sensor directly, as another client would, and gives the action's answer. */
    public JSONObject sensor(String action, String... namesAndValues) throws Exception {
        // The first call asks SERVERWhoAmI with session -1 and keeps the returned Id; later calls
        // reuse it.
        if (session < 0) session = request("SERVERWhoAmI", "-1").getInt("Id");
        StringBuilder query = new StringBuilder();
        // Arguments alternate name, value, and only values are URL-encoded: ("XCoord", "20",
        // "YCoord", "30") gives "&XCoord=20&YCoord=30". An odd count throws at i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        // The fields follow the session and the IR device id, as in
        // session=7&DeviceID=...&XCoord=20.
        return request(action, session + "&DeviceID=" + SensorStandIn.IR_ID + query);
    }

    private JSONObject request(String action, String sessionAndFields) throws Exception {
        URL url = new URL("http://127.0.0.1:" + standIn.getCgiPort() + "/Nexus.cgi?action=" + action + "&session=" + sessionAndFields);
        try (InputStream in = url.openStream()) {
            // The reply is a JSON object keyed by the action name; getJSONObject throws
            // JSONException when that key is missing.
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return answer.getJSONObject(action);
        }
    }

    public void close() {
        PanelsTestSupport.closeSensorScreen(screen);
        if (standIn != null) standIn.stop();
    }

    public static NexusSensor activeSensor() {
        return PanelsTestSupport.activeSensor();
    }

    /** How many receivers the app's local broadcast manager holds for that action. */
    @SuppressWarnings("unchecked")
    public static int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map, from action to receiver records, so
        // tests can check that receivers were unregistered.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        // 0 when no receiver was ever registered for the action.
        return records == null ? 0 : records.size();
    }

    /** Every view of that class under the root, in drawing order. */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first, the root before its children and children in index order, so the first
        // match is the earliest in drawing order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
