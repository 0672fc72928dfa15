package com.zentetor.mobile.panels.radiometry.settings;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.mobile.panels.radiometry.RadiometryTestSupport;
import com.zentetor.mobile.panels.radiometry.list.RadiometryListFragment;
import com.zentetor.mobile.radiometry.samples.SpotSampleView;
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
 * The job: an item's settings are read from the sensor and shown in the phone's units; what the
 * user sets is written to the sensor, invalid numbers are refused, and an item in alarm shows it
 * on the video.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiometryItemSettingsFragmentTest {

    private RadiometryTestSupport app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void settingsAreReadAndWrittenInTheChosenUnitsAndTheAlarmShows() throws Exception {
        app = RadiometryTestSupport.openRadiometryPanel();
        app.sensor("IRTHGSpotAdd", "RefMode", "1", "Enable", "1", "XCoord", "25", "YCoord", "50");
        app.sensor("IRTHGBoxAdd", "RefMode", "1", "Enable", "1", "XCoord", "60", "YCoord", "40", "Width", "40", "Height", "40");
        final View decor = app.activity.getWindow().getDecorView();
        MainLooper.until("the spot on the video", 20000, () -> RadiometryTestSupport.views(decor, SpotSampleView.class).size() == 1);

        // From the list, the spot's information button
        final View spotSettings = openSettingsFromList(1);
        assertEquals("Item settings", ((TextView) app.activity.findViewById(R.id.titleText)).getText().toString());
        final EditText hysteresis = (EditText) spotSettings.findViewById(R.id.hysteresisEditText);
        MainLooper.until("the hysteresis read", 10000, () -> hysteresis.getText().toString().equals("1.8"));
        assertEquals("Spot1", text(spotSettings, R.id.nameEditText));
        assertEquals("Spot", text(spotSettings, R.id.typeEditText));
        assertEquals("Screen", text(spotSettings, R.id.modeEditText));
        assertEquals("0.950", text(spotSettings, R.id.emissivityEditText));
        // The phone's units (United States): 10 m, 293.15 K, 373.15 K
        assertEquals("32.8", text(spotSettings, R.id.distanceEditText));
        assertEquals("ft", text(spotSettings, R.id.distanceTypeTextView));
        assertEquals("68.0", text(spotSettings, R.id.refAmbientEditText));
        assertEquals("212.0", text(spotSettings, R.id.valueEditText));
        assertEquals("ºF", text(spotSettings, R.id.valueTypeTextView));
        assertEquals("0", text(spotSettings, R.id.thresholdTimeEditText));

        // Local parameters
        ((Switch) spotSettings.findViewById(R.id.useLocalParametersSwitch)).setChecked(true);
        MainLooper.until("local parameters used", 10000, () -> spot("IRTHGUseLocalObjectParametersGet").getInt("UseParameters") == 1);
        send(spotSettings, R.id.emissivityEditText, "1.5");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals("0.950", text(spotSettings, R.id.emissivityEditText));
        send(spotSettings, R.id.emissivityEditText, "0.8");
        MainLooper.until("the emissivity", 10000, () -> spot("IRTHGLocalObjectParametersGet").getDouble("Emissivity") == 0.8);
        send(spotSettings, R.id.distanceEditText, "16.4");
        MainLooper.until("the distance in meters", 10000, () -> Math.abs(spot("IRTHGLocalObjectParametersGet").getDouble("Distance") - 4.999) < 1e-3);
        send(spotSettings, R.id.refAmbientEditText, "77");
        MainLooper.until("the reflected temperature in Kelvin", 10000, () -> Math.abs(spot("IRTHGLocalObjectParametersGet").getDouble("Temperature") - 298.15) < 1e-6);

        // Alarm: enabled, below 100 F (310.93 K) for 5 s with 0.9 F (0.5 K) hysteresis
        ((Switch) spotSettings.findViewById(R.id.alarmSettingsEnabledSwitch)).setChecked(true);
        MainLooper.until("the alarm enabled", 10000, () -> spot("IRTHGAlarmEnableGet").getInt("Enable") == 1);
        spotSettings.findViewById(R.id.conditionBoxLayout).performClick();
        MainLooper.until("the condition screen", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryItemAlarmConditionSettingFragment.class) != null);
        assertEquals("Condition", ((TextView) app.activity.findViewById(R.id.titleText)).getText().toString());
        PanelsTestSupport.find(app.activity, RadiometryItemAlarmConditionSettingFragment.class).getView().findViewById(R.id.belowContainer).performClick();
        MainLooper.until("the condition", 10000, () -> spot("IRTHGAlarmConditionTypeGet").getInt("Condition") == 1);
        MainLooper.until("back to the item", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryItemAlarmConditionSettingFragment.class) == null);
        send(spotSettings, R.id.valueEditText, "100");
        MainLooper.until("the threshold", 10000, () -> Math.abs(spot("IRTHGAlarmThresholdValueGet").getDouble("Value") - 310.928) < 1e-3);
        send(spotSettings, R.id.hysteresisEditText, "0.9");
        MainLooper.until("the hysteresis", 10000, () -> Math.abs(spot("IRTHGAlarmHysteresisGet").getDouble("Hysteresis") - 0.5) < 1e-6);
        send(spotSettings, R.id.thresholdTimeEditText, "40000");
        assertEquals("0", text(spotSettings, R.id.thresholdTimeEditText));
        send(spotSettings, R.id.thresholdTimeEditText, "5");
        MainLooper.until("the duration", 10000, () -> spot("IRTHGAlarmDurationGet").getDouble("Duration") == 5);
        assertEquals(1, spot("IRTHGAlarmResultTypeGet").getInt("Result"));
        MainLooper.until("the condition shown", 10000, () -> text(spotSettings, R.id.conditionEditionTextView).equals("Below"));

        // The spot measures 303.15 K, below the threshold: its cross turns red
        final Cross cross = RadiometryTestSupport.views(decor, Cross.class).get(0);
        MainLooper.until("the alarm on the video", 10000, () -> innerLineColor(cross) == Color.RED);

        // The box's result type
        app.activity.onBackPressed();
        View boxSettings = openSettingsFromList(3);
        boxSettings.findViewById(R.id.resultBoxLayout).performClick();
        MainLooper.until("the result screen", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryItemAlarmResultSettingFragment.class) != null);
        PanelsTestSupport.find(app.activity, RadiometryItemAlarmResultSettingFragment.class).getView().findViewById(R.id.maximumContainer).performClick();
        MainLooper.until("the box result", 10000, () -> app.sensor("IRTHGAlarmResultTypeGet", "Index", "1", "RefMode", "1", "ItemType", "2").getInt("Result") == 2);
        MainLooper.until("the result shown", 10000, () -> text(boxSettings, R.id.resultBoxEditionTextView).equals("Maximum"));
    }

    /** Opens the list and touches the information button of the row at that position. */
    private View openSettingsFromList(int position) throws Exception {
        app.panel().findViewById(R.id.listButton).performClick();
        MainLooper.until("the list", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryListFragment.class) != null);
        final ListView list = (ListView) PanelsTestSupport.find(app.activity, RadiometryListFragment.class).getView().findViewById(R.id.thgListView);
        MainLooper.until("the rows", 20000, () -> list.getChildCount() == 4);
        View information = list.getChildAt(position).findViewById(R.id.informationImage);
        long down = SystemClock.uptimeMillis();
        information.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        information.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        MainLooper.until("the item settings", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryItemSettingsFragment.class) != null);
        MainLooper.run(1000);
        return PanelsTestSupport.find(app.activity, RadiometryItemSettingsFragment.class).getView();
    }

    private JSONObject spot(String action) throws Exception {
        return app.sensor(action, "Index", "1", "RefMode", "1", "ItemType", "1");
    }

    /** Types the text and presses the keyboard's send key. */
    private static void send(View settings, int id, String text) throws Exception {
        EditText editText = (EditText) settings.findViewById(id);
        editText.requestFocus();
        editText.setText(text);
        editText.onEditorAction(KeyEvent.KEYCODE_ENTER);
        MainLooper.run(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int innerLineColor(Cross cross) throws Exception {
        Field field = Cross.class.getDeclaredField("innerLineColor");
        field.setAccessible(true);
        return field.getInt(cross);
    }
}
