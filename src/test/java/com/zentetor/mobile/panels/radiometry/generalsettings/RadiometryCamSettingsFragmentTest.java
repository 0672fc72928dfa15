package com.zentetor.mobile.panels.radiometry.generalsettings;

import static com.zentetor.mobile.panels.radiometry.RadiometryTestSupport.send;
import static com.zentetor.mobile.panels.radiometry.RadiometryTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zentetor.mobile.R;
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
        final View settings = app.shown(RadiometryCamSettingsFragment.class);
        assertEquals("Camera settings", app.title());
        // The fields stay empty until the sensor answers, so the checks below wait for both to
        // fill.
        MainLooper.until("the values", 10000, () -> text(settings, R.id.opticsTransEditText).length() > 0 && text(settings, R.id.distanceEditText).length() > 0);
        // The phone's units (United States) until the regional settings are read
        assertEquals("68.0 ºF", text(settings, R.id.refAmbientEditText) + " " + text(settings, R.id.refAmbientTypeTextView));
        // The sensor holds 293.15 K and 10 m; shown in United States units these are 68.0 ºF and
        // 32.8 ft (10 / 0.3048 = 32.81).
        assertEquals("32.8 ft", text(settings, R.id.distanceEditText) + " " + text(settings, R.id.distanceTypeTextView));
        // Emissivity has no unit and is shown with three decimals.
        assertEquals("0.950", text(settings, R.id.emissivityEditText));

        send(settings, R.id.humidityEditText, "150");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        // A refused value leaves the field at its previous value, 0.500 here.
        assertEquals("0.500", text(settings, R.id.humidityEditText));
        send(settings, R.id.emissivityEditText, "0.9");
        send(settings, R.id.refAmbientEditText, "50");
        send(settings, R.id.distanceEditText, "16.4");
        // What the sensor gets is in its own units: 50 ºF is 10 ºC, or 283.15 K, and 16.4 ft ×
        // 0.3048 = 4.99872 m, hence the 1e-3 margin on the distance.
        MainLooper.until("the values on the sensor", 10000, () -> app.sensor("IRTHGObjectEmissivityGet").getDouble("Emissivity") == 0.9
                && Math.abs(app.sensor("IRTHGReflectedTemperatureGet").getDouble("ReflTemp") - 283.15) < 1e-6
                && Math.abs(app.sensor("IRTHGObjectDistanceGet").getDouble("Distance") - 4.999) < 1e-3);

        // Regional settings: the sensor's Celsius and meters, then Fahrenheit chosen
        settings.findViewById(R.id.regionalSettingsContainer).performClick();
        final View regional = app.shown(RadiometryCamRegionalSettingsFragment.class);
        assertEquals("Regional settings", app.title());
        MainLooper.until("the units read", 10000, () -> regional.findViewById(R.id.navigationCelsiusImage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, regional.findViewById(R.id.navigationMetersImage).getVisibility());
        regional.findViewById(R.id.farenheitContainer).performClick();
        MainLooper.until("Fahrenheit", 10000, () -> app.standIn.getRegionalSetting("TempUnit") == 2
                && regional.findViewById(R.id.navigationFarenheitImage).getVisibility() == View.VISIBLE);
        // Choosing Fahrenheit leaves the distance unit as it was read.
        assertEquals(1, app.standIn.getRegionalSetting("DistanceUnit"));

        // Back on the camera settings: Fahrenheit and meters
        app.activity.onBackPressed();
        assertEquals("Camera settings", app.title());
        // The screen shows the new units only after it refreshes, so this waits; 4.999 m shows as
        // 5.0 with one decimal.
        MainLooper.until("meters", 10000, () -> text(settings, R.id.distanceEditText).equals("5.0"));
        assertEquals("m", text(settings, R.id.distanceTypeTextView));
        // The 283.15 K written earlier is shown as 50.0 ºF again.
        assertEquals("50.0 ºF", text(settings, R.id.refAmbientEditText) + " " + text(settings, R.id.refAmbientTypeTextView));

        // Back to the video: the action bar shows the sensor again, and the units apply there too
        app.activity.onBackPressed();
        assertEquals("Stand-in sensor", app.title());
        app.panel().findViewById(R.id.spotButton).performClick();
        // The spot button opens a popup, not a screen, so its view is taken from the latest popup
        // window.
        final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        MainLooper.until("meters in the create popup", 10000, () -> text(popup, R.id.distanceInput).equals("5.0"));
        assertEquals("m", text(popup, R.id.distanceUnitText));
    }
}
