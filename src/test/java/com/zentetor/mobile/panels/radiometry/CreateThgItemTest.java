package com.zentetor.mobile.panels.radiometry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.radiometry.samples.BoxSampleView;
import com.zentetor.mobile.radiometry.samples.SpotSampleView;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The job: the spot and box buttons open the create popup with the sensor's distance; creating
 * adds the item on the sensor at the computed position with the distance typed, and it shows on
 * the video, where the temporary sample shown meanwhile was.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateThgItemTest {

    private RadiometryTestSupport app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void spotAndBoxAreCreatedOnTheSensorAndShownOnTheVideo() throws Exception {
        app = RadiometryTestSupport.openRadiometryPanel();
        View decor = app.activity.getWindow().getDecorView();

        app.panel().findViewById(R.id.spotButton).performClick();
        // The create popup is the latest popup window the application opened.
        final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        final EditText distance = (EditText) popup.findViewById(R.id.distanceInput);
        // The distance is filled in asynchronously once the sensor answers.
        MainLooper.until("the sensor's distance", 10000, () -> distance.getText().length() > 0);
        // The sensor's 10 m in the phone's units (United States) until the regional settings are read
        assertEquals("32.8", distance.getText().toString());
        assertEquals("ft", ((TextView) popup.findViewById(R.id.distanceUnitText)).getText().toString());
        // 10 ft is 3.048 m, the value expected on the sensor below.
        distance.setText("10");
        popup.findViewById(R.id.createItem).performClick();

        MainLooper.until("the spot on the video", 20000, () -> RadiometryTestSupport.views(decor, SpotSampleView.class).size() == 1);
        // One entry per item, with items separated by "|".
        assertEquals("1,1,1,1", app.standIn.getThgItemList());
        View spotView = RadiometryTestSupport.views(decor, SpotSampleView.class).get(0);
        // The spot takes the place of the temporary sample, within 1 px.
        assertWhere(spotView, temporarySample("SpotSample"));
        JSONObject spot = app.standIn.getThgItem(1, 1);
        assertEquals(50, spot.getDouble("XCoord"), 1e-6);
        assertEquals(50, spot.getDouble("YCoord"), 1e-6);
        // The distance is compared as a float, the precision it arrives at on the sensor.
        MainLooper.until("the distance set", 10000, () -> app.standIn.getThgItem(1, 1).getDouble("Distance") == (float) 3.048);

        app.panel().findViewById(R.id.areaButton).performClick();
        // The same popup view is reused: its distance field is filled again with the sensor's
        // 32.8.
        MainLooper.until("the sensor's distance again", 10000, () -> distance.getText().toString().equals("32.8"));
        // 32.8 ft is left as it is: 32.8 * 0.3048 = 9.997 m, as expected below.
        popup.findViewById(R.id.createItem).performClick();
        MainLooper.until("the box on the video", 20000, () -> RadiometryTestSupport.views(decor, BoxSampleView.class).size() == 1);
        assertEquals("1,1,1,1|2,1,1,2", app.standIn.getThgItemList());
        assertWhere(spotView, temporarySample("BoxSample"));
        JSONObject box = app.standIn.getThgItem(2, 1);
        // Centred on the video, a quarter of its height high
        assertEquals(50, box.getDouble("XCoord"), 1e-6);
        assertEquals(50, box.getDouble("YCoord"), 1e-6);
        assertEquals(25, box.getDouble("Height"), 1e-6);
        MainLooper.until("the box distance", 10000, () -> Math.abs(app.standIn.getThgItem(2, 1).getDouble("Distance") - 9.997) < 1e-3);
    }

    /** The sample the panel handed to the video to show while the item is created. */
    private static View temporarySample(String name) {
        // A missing key gives null here, and assertWhere then throws.
        Map<?, ?> info = (Map<?, ?>) FLIRMobileApplication.getInstance().getNotificationObjects().get("RadiometrySensorPanelViewControllerNotificationDataItemInfo");
        return (View) info.get("RadiometrySensorPanelViewControllerNotificationData" + name);
    }

    private static void assertWhere(View expected, View actual) {
        // 1 px of tolerance allows for rounding between the two layouts.
        assertEquals(expected.getLeft(), actual.getLeft(), 1);
        assertEquals(expected.getTop(), actual.getTop(), 1);
        assertEquals(expected.getRight(), actual.getRight(), 1);
        assertEquals(expected.getBottom(), actual.getBottom(), 1);
    }
}
