package com.zentetor.mobile.panels.radiometry.generalsettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.mobile.panels.radiometry.RadiometryTestSupport;
import com.zentetor.testing.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The job: the camera's measurement parameters are read and written, invalid numbers refused; the
 * regional settings choose the units, which then apply to every screen; on a phone the screens
 * stack full-screen under the action bar title and back pops them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiometryCamSettingsFragmentTest {

    private RadiometryTestSupport app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void parametersAndUnitsAreReadWrittenAndApplied() throws Exception {
        app = RadiometryTestSupport.openRadiometryPanel();
        app.panel().findViewById(R.id.settingsButton).performClick();
        MainLooper.until("the camera settings", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryCamSettingsFragment.class) != null);
        final View settings = PanelsTestSupport.find(app.activity, RadiometryCamSettingsFragment.class).getView();
        assertEquals("Camera settings", title());
        MainLooper.until("the values", 10000, () -> text(settings, R.id.opticsTransEditText).length() > 0 && text(settings, R.id.distanceEditText).length() > 0);
        // The phone's units (United States) until the regional settings are read
        assertEquals("68.0", text(settings, R.id.refAmbientEditText));
        assertEquals("ºF", text(settings, R.id.refAmbientTypeTextView));
        assertEquals("0.950", text(settings, R.id.emissivityEditText));
        assertEquals("0.500", text(settings, R.id.humidityEditText));
        assertEquals("32.8", text(settings, R.id.distanceEditText));
        assertEquals("ft", text(settings, R.id.distanceTypeTextView));

        send(settings, R.id.humidityEditText, "150");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertEquals("0.500", text(settings, R.id.humidityEditText));
        send(settings, R.id.emissivityEditText, "0.9");
        MainLooper.until("the emissivity", 10000, () -> app.sensor("IRTHGObjectEmissivityGet").getDouble("Emissivity") == 0.9);
        send(settings, R.id.refAmbientEditText, "50");
        MainLooper.until("the reflected temperature in Kelvin", 10000, () -> Math.abs(app.sensor("IRTHGReflectedTemperatureGet").getDouble("ReflTemp") - 283.15) < 1e-6);
        send(settings, R.id.distanceEditText, "16.4");
        MainLooper.until("the distance in meters", 10000, () -> Math.abs(app.sensor("IRTHGObjectDistanceGet").getDouble("Distance") - 4.999) < 1e-3);

        // Regional settings: the sensor's Celsius and meters, then Fahrenheit chosen
        settings.findViewById(R.id.regionalSettingsContainer).performClick();
        MainLooper.until("the regional settings", 10000, () -> PanelsTestSupport.find(app.activity, RadiometryCamRegionalSettingsFragment.class) != null);
        final View regional = PanelsTestSupport.find(app.activity, RadiometryCamRegionalSettingsFragment.class).getView();
        assertEquals("Regional settings", title());
        MainLooper.until("the units read", 10000, () -> regional.findViewById(R.id.navigationCelsiusImage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, regional.findViewById(R.id.navigationMetersImage).getVisibility());
        regional.findViewById(R.id.farenheitContainer).performClick();
        MainLooper.until("Fahrenheit on the sensor", 10000, () -> app.standIn.getRegionalSetting("TempUnit") == 2);
        MainLooper.until("Fahrenheit shown", 10000, () -> regional.findViewById(R.id.navigationFarenheitImage).getVisibility() == View.VISIBLE);
        assertEquals(1, app.standIn.getRegionalSetting("DistanceUnit"));

        // Back on the camera settings: Fahrenheit and meters
        app.activity.onBackPressed();
        assertEquals("Camera settings", title());
        MainLooper.until("the distance in meters", 10000, () -> text(settings, R.id.distanceEditText).equals("5.0"));
        assertEquals("m", text(settings, R.id.distanceTypeTextView));
        assertEquals("50.0", text(settings, R.id.refAmbientEditText));
        assertEquals("ºF", text(settings, R.id.refAmbientTypeTextView));

        // Back to the video: the action bar shows the sensor again, and the units apply there too
        app.activity.onBackPressed();
        assertEquals("Stand-in sensor", title());
        app.panel().findViewById(R.id.spotButton).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        MainLooper.until("the distance in the create popup", 10000, () -> text(popup, R.id.distanceInput).equals("5.0"));
        assertEquals("m", text(popup, R.id.distanceUnitText));
    }

    private String title() {
        return ((TextView) app.activity.findViewById(R.id.titleText)).getText().toString();
    }

    /** Types the text and presses the keyboard's send key. */
    private static void send(View settings, int id, String text) throws Exception {
        EditText editText = (EditText) settings.findViewById(id);
        editText.setText(text);
        editText.onEditorAction(KeyEvent.KEYCODE_ENTER);
        MainLooper.run(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
