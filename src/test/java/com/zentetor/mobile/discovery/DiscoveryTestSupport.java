package com.zentetor.mobile.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

/**
 * What the discovery tests share: discovery pointed at 127.0.0.1, a Wi-Fi network and a fresh
 * Network.
 */
public final class DiscoveryTestSupport {

    private DiscoveryTestSupport() {
    }

    /** Discovery at 127.0.0.1, Wi-Fi connected, and a Network as the app has at its start. */
    public static void setUp() throws Exception {
        // The address is set before restartApp creates the new Network, so the discovery it starts
        // is pointed at 127.0.0.1.
        System.setProperty("zentetor.discovery.address", "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        // The app sees a connected Wi-Fi network. The empty DhcpInfo gives the Wi-Fi manager
        // something to return when asked.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());

        restartApp();
    }

    /**
     * What the app does at its start: a new Network (it is a singleton that outlives a test),
     * loaded from the store by the application.
     */
    public static void restartApp() throws Exception {
        // The old instance stops discovering before it is dropped, so its discovery does not keep
        // running beside the new one.
        Network.getInstance().stopDiscovering();
        Field singleton = Network.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the static field makes the next getInstance() build a new Network, which
        // onCreate then loads from the store.
        singleton.set(null, null);
        ((FLIRMobileApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    public static void tearDown() {
        // Stops the discovery of whichever Network is current, so it does not run into the next
        // test.
        Network.getInstance().stopDiscovering();
    }
}
