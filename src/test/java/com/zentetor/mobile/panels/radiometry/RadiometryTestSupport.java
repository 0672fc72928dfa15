package com.zentetor.mobile.panels.radiometry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.mobile.SplashScreenActivity;
import com.zentetor.mobile.panels.PanelsContainerFragment;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the radiometry tests share: the app opened from its start on the sensor the user saved, the
 * user taking control, showing the IR camera and choosing the radiometry panel.
 */
public final class RadiometryTestSupport {

    public SensorStandIn standIn;
    public ActivityController<MultiSensorActivity> screen;
    public MultiSensorActivity activity;
    private int session = -1;

    /** Stand-in started, sensor saved, app opened from the splash screen up to the radiometry panel. */
    public static RadiometryTestSupport openRadiometryPanel() throws Exception {
        RadiometryTestSupport app = new RadiometryTestSupport();
        app.standIn = PanelsTestSupport.startStandIn();
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", app.standIn.getCgiPort());
        info.put("FriendlyName", "Stand-in sensor");
        Network.getInstance().addNexusSensor(new NexusSensorInfo().init(info));
        Network.getInstance().setActiveNexusSensorIndex(Network.getInstance().getNexusSensorList().size() - 1);

        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainLooper.until("the splash screen to move on", 5000, () -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        app.screen = Robolectric.buildActivity(MultiSensorActivity.class, next).setup();
        app.activity = app.screen.get();
        MainLooper.until("panels", 20000, () -> PanelsTestSupport.find(app.activity, PanelsContainerFragment.class) != null
                && activeSensor().getServerDevice() != null && activeSensor().isConnected());

        // The user takes control, shows the IR camera and picks the radiometry panel
        MainLooper.until("the quick toolbar", 10000, () -> app.activity.findViewById(R.id.requestControlImageButton) != null);
        app.activity.findViewById(R.id.requestControlImageButton).performClick();
        MainLooper.until("control", 10000, () -> activeSensor().getServerDevice().hasToken());
        app.activity.findViewById(R.id.toggleVideoStreamImageButton).performClick();
        final View container = PanelsTestSupport.find(app.activity, PanelsContainerFragment.class).getView();
        MainLooper.until("the radiometry panel in the menu", 20000, () -> panelMenu(container).contains("Radiometry"));
        container.findViewById(R.id.panelsImageButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Radiometry")) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        MainLooper.until("the radiometry panel", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryPanelFragment.class) != null);
        MainLooper.until("the measurement overlay", 20000, () -> app.standIn.getActionsReceived().contains("IRElectronicZoomMagnificationGet"));
        MainLooper.run(500);
        return app;
    }

    /** The radiometry panel shown now. */
    public View panel() {
        return PanelsTestSupport.find(activity, RadiometryPanelFragment.class).getView();
    }

    /** Asks the sensor directly, as another client would, and gives the action's answer. */
    public JSONObject sensor(String action, String... namesAndValues) throws Exception {
        if (session < 0) session = request("SERVERWhoAmI", "-1").getInt("Id");
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return request(action, session + "&DeviceID=" + SensorStandIn.IR_ID + query);
    }

    private JSONObject request(String action, String sessionAndFields) throws Exception {
        URL url = new URL("http://127.0.0.1:" + standIn.getCgiPort() + "/Nexus.cgi?action=" + action + "&session=" + sessionAndFields);
        try (InputStream in = url.openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return answer.getJSONObject(action);
        }
    }

    public void close() {
        NexusSensor sensor = activeSensor();
        if (screen != null) screen.pause().stop().destroy();
        if (sensor != null) {
            sensor.disconnect();
            Network.getInstance().removeNexusSensor(sensor);
        }
        if (standIn != null) standIn.stop();
    }

    public static NexusSensor activeSensor() {
        return PanelsTestSupport.activeSensor();
    }

    /** Every view of that class under the root, in drawing order. */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** A picture of the view in target/screens/NAME.png, when -Dradiometry.pictures is set. */
    public static void picture(View view, String name) throws Exception {
        if (System.getProperty("radiometry.pictures") == null) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
    }

    private static List<String> panelMenu(View container) {
        container.findViewById(R.id.panelsImageButton).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        return titles;
    }
}
