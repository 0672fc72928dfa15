package com.zentetor.utils;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the radiometry screens rest on, where their tests do not reach: Celsius, and number
 * validation's text, lower and inclusive limits, converted limits and unchanged values.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiometryUnitsAndNumbersTest {

    private static final double EPSILON = 1e-9;

    @Test
    public void celsiusConvertsBothWays() {
        // Fahrenheit, feet and the differences are what the radiometry screens' tests go through
        assertEquals(293.15, Utils.UnitConverter.celsiusToKelvin(20), EPSILON);
        assertEquals(20, Utils.UnitConverter.kelvinToCelsius(293.15), EPSILON);
    }

    @Test
    public void numbersAreCheckedInTheDeviceUnitWithinInclusiveLimits() {
        Utils.StringValidator.IConvertValue celsiusToKelvin = new Utils.StringValidator.IConvertValue() {
            @Override
            public double convertValue(double value) {
                return Utils.UnitConverter.celsiusToKelvin(value);
            }
        };

        // Text that does not parse as a number, including empty text, goes to the invalid
        // callback.
        assertEquals("invalid", validate("abc", null, 0.5, 1.0, 0.0));
        assertEquals("invalid", validate("", null, 0.5, 1.0, 0.0));
        // The lower limit is 0.0, so -0.01 fails; the next two lines show that both limits are
        // inclusive.
        assertEquals("invalid", validate("-0.01", null, 0.5, 1.0, 0.0));
        assertEquals(1.0, validate("1", null, 0.5, 1.0, 0.0));
        assertEquals(0.0, validate("0", null, 0.5, 1.0, 0.0));
        // The limits apply to the converted value: -300 C is below 0 K, 20 C is 293.15 K
        assertEquals("invalid", validate("-300", celsiusToKelvin, 293.15, Double.MAX_VALUE, 0.0));
        // What is handed on is the converted 303.15 K (30 + 273.15), not the 30 that was typed.
        assertEquals(303.15, (Double) validate("30", celsiusToKelvin, 293.15, Double.MAX_VALUE, 0.0), EPSILON);
        // The current value gives a valid answer carrying no value: nothing to send
        assertEquals("unchanged", validate("0.95", null, 0.95, 1.0, 0.0));
    }

    /** The value the validator hands on, "unchanged" for a valid answer without value, or "invalid". */
    private static Object validate(String text, Utils.StringValidator.IConvertValue converter, double current, double max, double min) {
        // validate returns right after validateNumber, so the callbacks must run within that call;
        // if neither runs, the result stays null.
        final Object[] result = {null};
        Utils.StringValidator.validateNumber(text, converter, current, max, min, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                result[0] = "invalid";
                return true;
            }
        }, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A valid answer whose message carries no value is reported as "unchanged".
                result[0] = message.obj != null ? message.obj : "unchanged";
                return true;
            }
        });
        return result[0];
    }
}
