package com.zentetor.mobile.panels;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;

import com.zentetor.mobile.MultiSensorActivity;
import com.zentetor.mobile.R;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the panel tests share: the sensor saved as the user adds it, and the sensor screen the app
 * opens.
 */
public final class PanelsTestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private PanelsTestSupport() {
    }

    /** The stand-in saved as the active sensor, then the sensor screen opened on it until it shows its panels. */
    public static ActivityController<MultiSensorActivity> openSensorScreen(SensorStandIn standIn) throws Exception {
        // The sensor is saved before the activity is built, so the screen opens on it.
        saveActiveSensor(standIn);
        final ActivityController<MultiSensorActivity> controller = Robolectric.buildActivity(MultiSensorActivity.class).setup();
        // Panels appear asynchronously after setup, so this polls for up to 20 s.
        MainLooper.until("panels", 20000, () -> find(controller.get(), PanelsContainerFragment.class) != null);
        return controller;
    }

    /** The stand-in saved as the user adds it, and made the active sensor. */
    public static void saveActiveSensor(SensorStandIn standIn) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", standIn.getCgiPort());
        info.put("FriendlyName", "Stand-in sensor");
        Network.getInstance().addNexusSensor(new NexusSensorInfo().init(info));
        // Relies on addNexusSensor appending, so the last index is the sensor just added.
        Network.getInstance().setActiveNexusSensorIndex(Network.getInstance().getNexusSensorList().size() - 1);
    }

    /** Leaves the screen, if it was opened, and forgets the active sensor. */
    public static void closeSensorScreen(ActivityController<MultiSensorActivity> controller) {
        // Either argument may be absent: a null controller or no active sensor is skipped.
        NexusSensor sensor = activeSensor();
        // Lifecycle order: pause, then stop, then destroy.
        if (controller != null) controller.pause().stop().destroy();
        if (sensor != null) {
            sensor.disconnect();
            // Network is a singleton shared by all tests; without removal, sensors would pile up
            // across tests.
            Network.getInstance().removeNexusSensor(sensor);
        }
    }

    public static NexusSensor activeSensor() {
        int index = Network.getInstance().getActiveNexusSensorIndex();
        // Any index outside the list, such as -1, gives null.
        return index >= 0 && index < Network.getInstance().getNexusSensorList().size() ? Network.getInstance().getNexusSensorList().get(index) : null;
    }

    /** Opens the panel menu and gives its titles. */
    public static List<String> panelMenu(View container) {
        // The click opens a popup; Robolectric's latest-popup record is what is read below.
        container.findViewById(R.id.panelsImageButton).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        // Dismissed so each call starts from a closed menu.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        return titles;
    }

    /** The first fragment of that class anywhere in the activity's fragment tree. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Null entries in a fragment list are skipped.
                if (fragment == null) continue;
                // Depth-first, parent before children; a match without a view is passed over, but
                // its children are still searched.
                if (type.isInstance(fragment) && fragment.getView() != null) return (T) fragment;
                T inner = find(fragment.getChildFragmentManager().getFragments(), type);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
