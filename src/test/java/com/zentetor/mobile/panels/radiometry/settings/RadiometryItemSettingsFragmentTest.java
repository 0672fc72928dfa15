package com.zentetor.mobile.panels.radiometry.settings;

import static com.zentetor.mobile.panels.radiometry.RadiometryTestSupport.send;
import static com.zentetor.mobile.panels.radiometry.RadiometryTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.mobile.panels.radiometry.RadiometryTestSupport;
import com.zentetor.mobile.panels.radiometry.list.RadiometryListFragment;
import com.zentetor.testing.MainLooper;
import com.zentetor.utils.uicontrols.shapes.Cross;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The job: an item's settings are read from the sensor and shown in the phone's units (United
 * States until the regional settings are read); what the user sets is written to the sensor,
 * invalid numbers are refused, and an item in alarm shows it on the video.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiometryItemSettingsFragmentTest {

    /**
     * Set once the panel opens; it stays null if opening throws, which is why tearDown checks it
     * before closing.
     */
    private RadiometryTestSupport app;

    /**
     * Closes the panel even when an assertion fails midway, so the next test does not start with
     * it still open.
     */
    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void settingsAreReadAndWrittenInTheChosenUnitsAndTheAlarmShows() throws Exception {
        app = RadiometryTestSupport.openRadiometryPanel();
        // The spot sits at 25% across and 50% down, and the box at 60, 40 with size 40 x 40, both
        // with RefMode 1. openFromList waits for four rows; the spot's row is position 1 and the
        // box's is position 3.
        app.sensor("IRTHGSpotAdd", "RefMode", "1", "Enable", "1", "XCoord", "25", "YCoord", "50");
        app.sensor("IRTHGBoxAdd", "RefMode", "1", "Enable", "1", "XCoord", "60", "YCoord", "40", "Width", "40", "Height", "40");

        final View spot = openFromList(1);
        assertEquals("Item settings", app.title());
        // Waits until the hysteresis field shows 1.8 before the other fields are compared,
        // treating that as the end of the initial read.
        MainLooper.until("the hysteresis read", 10000, () -> text(spot, R.id.hysteresisEditText).equals("1.8"));
        // 10 m, 293.15 K and 373.15 K
        assertEquals("[Spot1, Spot, Screen, 0.950, 32.8, ft, 68.0, 212.0, ºF, 0]", texts(spot, R.id.nameEditText, R.id.typeEditText,
                R.id.modeEditText, R.id.emissivityEditText, R.id.distanceEditText, R.id.distanceTypeTextView, R.id.refAmbientEditText,
                R.id.valueEditText, R.id.valueTypeTextView, R.id.thresholdTimeEditText));

        ((Switch) spot.findViewById(R.id.useLocalParametersSwitch)).setChecked(true);
        // Waits for the switch to reach the sensor as UseParameters 1 before any parameter edits
        // are sent.
        MainLooper.until("local parameters", 10000, () -> spot().getInt("UseParameters") == 1);
        // 1.5 is refused: the test expects the Invalid value toast and the field back at its
        // earlier 0.950.
        send(spot, R.id.emissivityEditText, "1.5");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals("0.950", text(spot, R.id.emissivityEditText));
        send(spot, R.id.emissivityEditText, "0.8");
        // Emissivity has no unit, so the typed 0.8 is expected to be stored exactly as typed.
        MainLooper.until("the emissivity", 10000, () -> spot().getDouble("Emissivity") == 0.8);
        send(spot, R.id.distanceEditText, "16.4");
        // Feet are converted to meters before writing: 16.4 x 0.3048 = 4.99872, which is within
        // 1e-3 of 4.999.
        MainLooper.until("meters", 10000, () -> Math.abs(spot().getDouble("Distance") - 4.999) < 1e-3);

        // Alarm below 100 F (310.93 K), 0.9 F (0.5 K) hysteresis, 5 s
        ((Switch) spot.findViewById(R.id.alarmSettingsEnabledSwitch)).setChecked(true);
        // Opens the condition chooser and touches Below there; the test then waits for the chooser
        // to close before typing values on the item screen.
        spot.findViewById(R.id.conditionBoxLayout).performClick();
        app.shown(RadiometryItemAlarmConditionSettingFragment.class).findViewById(R.id.belowContainer).performClick();
        MainLooper.until("back to the item", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryItemAlarmConditionSettingFragment.class) == null);
        // 100 °F becomes (100 - 32) x 5/9 + 273.15 = 310.928 K, the Value checked in the wait
        // below.
        send(spot, R.id.valueEditText, "100");
        send(spot, R.id.hysteresisEditText, "0.9");
        send(spot, R.id.thresholdTimeEditText, "5");
        // All six stored fields are polled together, so the wait ends only once every edit has
        // been written. Condition is expected as 1 after choosing Below.
        MainLooper.until("the alarm", 10000, () -> spot().getInt("AlarmEnable") == 1
                && spot().getInt("Condition") == 1
                && Math.abs(spot().getDouble("Value") - 310.928) < 1e-3
                && Math.abs(spot().getDouble("Hysteresis") - 0.5) < 1e-6
                && spot().getDouble("Duration") == 5
                && spot().getInt("Result") == 1);
        MainLooper.until("the condition shown", 10000, () -> text(spot, R.id.conditionEditionTextView).equals("Below"));

        // The spot measures 303.15 K, below the threshold: its cross turns red
        final Cross cross = RadiometryTestSupport.views(app.activity.getWindow().getDecorView(), Cross.class).get(0);
        // The cross's line colour is read by reflection, with setAccessible allowing the read
        // whatever the field's visibility.
        final Field color = Cross.class.getDeclaredField("innerLineColor");
        color.setAccessible(true);
        MainLooper.until("the alarm on the video", 10000, () -> color.getInt(cross) == Color.RED);

        // The box's result type
        app.activity.onBackPressed();
        // Back from the spot's screen to the list, then the box's row at position 3 is opened.
        final View box = openFromList(3);
        box.findViewById(R.id.resultBoxLayout).performClick();
        app.shown(RadiometryItemAlarmResultSettingFragment.class).findViewById(R.id.maximumContainer).performClick();
        // The box's record is read as getThgItem(2, 1) and the spot's as (1, 1). Choosing Maximum
        // is expected both to show Maximum and to store Result 2.
        MainLooper.until("the maximum", 10000, () -> text(box, R.id.resultBoxEditionTextView).equals("Maximum")
                && app.standIn.getThgItem(2, 1).getInt("Result") == 2);
    }

    /** Opens the list and touches the information button of the row at that position. */
    private View openFromList(int position) throws Exception {
        app.panel().findViewById(R.id.listButton).performClick();
        final ListView list = (ListView) app.shown(RadiometryListFragment.class).findViewById(R.id.thgListView);
        // Waits up to 20 s for four rows; positions count from the list's first child view.
        MainLooper.until("the rows", 20000, () -> list.getChildCount() == 4);
        View information = list.getChildAt(position).findViewById(R.id.informationImage);
        long down = SystemClock.uptimeMillis();
        // A down at (5, 5) inside the information image, followed by an up 50 ms later, is
        // dispatched straight to the image as a tap.
        information.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        information.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        View settings = app.shown(RadiometryItemSettingsFragment.class);
        // Lets the main looper run for one second after the settings screen is shown, before the
        // screen is handed back.
        MainLooper.run(1000);
        return settings;
    }

    private JSONObject spot() throws Exception {
        return app.standIn.getThgItem(1, 1);
    }

    private static String texts(View root, int... ids) {
        StringBuilder texts = new StringBuilder();
        // The first text is prefixed with "[" and each later one with ", ", which gives the
        // List.toString form. With no ids the result is just "]".
        for (int id : ids) texts.append(texts.length() == 0 ? "[" : ", ").append(text(root, id));
        return texts.append("]").toString();
    }
}
