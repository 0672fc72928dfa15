package com.zentetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.zentetor.mobile.R;
import com.zentetor.mobile.SplashScreenActivity;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.devices.ServerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Stands in for the device's launcher and its user: opens the app under Robolectric from its
 * launcher activity, with the sensor stand-in running on 127.0.0.1 (CGI port 8090, web port 80)
 * and the app's discovery pointed at 127.0.0.1 on a Wi-Fi network, goes through the screens as a
 * user would and saves a picture of each in target/screens/.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final File SCREENS = new File("target/screens");
    private SensorStandIn sensor;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        System.setProperty("zentetor.discovery.address", "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // The phone's sounds and gyroscope
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Port 80 may be held a while by another run on this machine.
        for (int tries = 0; sensor == null; tries++) {
            try {
                sensor = SensorStandIn.start(8090, 80);
            } catch (BindException e) {
                if (tries > 300) throw e;
                Thread.sleep(200);
            }
        }
        try {
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            picture(splash, "01-splash");
            run(1200);

            Activity firstTime = next(splash);
            picture(firstTime, "02-first-time-discovery");
            firstTime.findViewById(R.id.discoverButton).performClick();
            until("the first-time discovery to find the stand-in", () -> {
                sensor.sendAlive(1900, "127.0.0.1");
                return firstTime.isFinishing();
            });
            picture(firstTime, "03-first-time-discovery-found");

            Activity sensors = next(firstTime);
            run(5000);
            picture(sensors, "04-sensors-screen");
            sensors.findViewById(R.id.arrowSidePanelToolbar).performClick();
            run(1500);
            picture(sensors, "04b-side-toolbar");
            sensors.findViewById(R.id.arrowSidePanelToolbar).performClick();
            sensors.findViewById(R.id.previousPanelImageButton).performClick();
            // The help panel asks the sensor 4 s after it shows
            run(5500);
            picture(sensors, "04c-help-panel");
            sensors.findViewById(R.id.nextPanelImageButton).performClick();
            shadowOf(sensors).clickMenuItem(android.R.id.home);
            run(1000);
            picture(sensors, "04d-navigation-drawer");
            shadowOf(sensors).clickMenuItem(android.R.id.home);
            // The drawer slides back in steps of the screen's drawing, which Robolectric does only
            // when asked to
            for (int frame = 0; frame < 50; frame++) {
                draw(sensors);
                run(20);
            }

            // Radiometry: the user takes control, shows the IR camera and picks the radiometry panel
            final ServerDevice server = Network.getInstance().getNexusSensorList().get(0).getServerDevice();
            sensors.findViewById(R.id.requestControlImageButton).performClick();
            until("the control token", () -> server.hasToken());
            sensors.findViewById(R.id.toggleVideoStreamImageButton).performClick();
            run(4000);
            sensors.findViewById(R.id.panelsImageButton).performClick();
            PopupMenu panels = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < panels.getMenu().size(); i++) {
                if (panels.getMenu().getItem(i).getTitle().toString().equals("Radiometry")) {
                    shadowOf(panels).getOnMenuItemClickListener().onMenuItemClick(panels.getMenu().getItem(i));
                }
            }
            run(3000);
            // A spot and a box, created with the panel's buttons
            for (int button : new int[]{R.id.spotButton, R.id.areaButton}) {
                sensors.findViewById(button).performClick();
                run(1500);
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.createItem).performClick();
                run(4000);
            }
            picture(sensors, "05-radiometry-panel");
            sensors.findViewById(R.id.listButton).performClick();
            run(3000);
            picture(sensors, "06-radiometry-list");
            // The spot's settings, from its information button in the list
            View information = ((ListView) sensors.findViewById(R.id.thgListView)).getChildAt(1).findViewById(R.id.informationImage);
            long down = SystemClock.uptimeMillis();
            information.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            information.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            run(3000);
            picture(sensors, "07-radiometry-item-settings");
            sensors.onBackPressed();
            run(1000);
            sensors.onBackPressed();
            run(1000);

            // The discovery screens, from the sensors screen's menu
            shadowOf(sensors).clickMenuItem(R.id.discovery_menu_item);
            Activity discovery = next(sensors);
            run(1000);
            picture(discovery, "08-discovery-sensors-list");
            shadowOf(discovery).clickMenuItem(R.id.auto_discovery_menu_item);
            for (int i = 0; i < 10; i++) {
                sensor.sendAlive(1900, "127.0.0.1");
                run(500);
            }
            picture(discovery, "09-auto-discovery");
            shadowOf(discovery).clickMenuItem(R.id.action_manual_discovery);
            run(1000);
            picture(discovery, "10-manual-discovery");
            discovery.onBackPressed();
            run(1000);
            discovery.onBackPressed();
            run(1000);
            View sensorInformation = ((ListView) discovery.findViewById(R.id.addedSensorsListView)).getChildAt(0).findViewById(R.id.informationImage);
            long up = SystemClock.uptimeMillis();
            sensorInformation.dispatchTouchEvent(MotionEvent.obtain(up, up, MotionEvent.ACTION_UP, 0, 0, 0));
            run(1000);
            picture(discovery, "11-edit-sensor");
        } finally {
            sensor.stop();
        }
    }

    /** Builds the activity the given one started, as the system would. */
    private Activity next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the app and the stand-in run: the main looper in step with real time. */
    private void run(long milliseconds) throws InterruptedException {
        for (long t = 0; t < milliseconds; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits up to 30 s for the step; a step that does not happen stops the start. */
    private void until(String step, Callable<Boolean> condition) throws Exception {
        for (int t = 0; !condition.call(); t += 200) {
            if (t >= 30000) throw new AssertionError("start stopped: timed out waiting for " + step);
            run(200);
        }
    }

    private void picture(Activity activity, String name) throws Exception {
        run(500);
        FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
        draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private Bitmap draw(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
