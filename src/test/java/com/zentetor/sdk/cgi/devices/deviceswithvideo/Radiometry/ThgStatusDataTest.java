/*
 * setUp gives an IRDevice an items-changed timestamp of 100 through its NMEA handler, and item
 * status whose own timestamp is not above that is dropped. spot builds a 28-field $THGSPOT line
 * with the chosen values at their positions and fixed values elsewhere. The tests hand such lines
 * to THGSpotItem and THGBoxItem under "Data" via handleNMEAResult and read the parsed fields back.
 * In the second test each rejected line follows an accepted one stamped 101, so the getters must
 * still show that line's values.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Status data as the items poll it (IRTHGItemStatusDataGet "Data"): 28 fields for a spot, 35 for
 * a box, applied only when newer than the camera's items timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class ThgStatusDataTest {

    private IRDevice irDevice;

    @Before
    public void setUp() throws Exception {
        // No sensor is needed, since only parsing and the timestamp are exercised.
        irDevice = new IRDevice(3, 5, null);
        irDevice.handleNMEAResult(new JSONObject().put("THG_ItemsChangedTimestamp", 100.0), null);
    }

    /** Timestamp, enabled, label, alarm state, temperature, X, Y, alarm enabled. */
    private static String spot(String timestamp, String enabled, String label, String alarmState, String temperature, String x, String y, String alarmEnabled) {
        // The timestamp fills both fields after the device number. Among the fixed values, 293.150
        // is read back as the reflected ambient temperature, 373.150 as the alarm threshold and 3
        // as the alarm condition type.
        return "$THGSPOT,3," + timestamp + "," + timestamp + ",1,7,1,2,1," + enabled + "," + label + "," + alarmState + ",2,"
                + temperature + ",0.950,10.000," + x + "," + y + ",0,0,293.150,0,0,0.0,373.150,3,1," + alarmEnabled;
    }

    @Test
    public void spotStatusIsReadField() throws Exception {
        THGSpotItem spot = new THGSpotItem(irDevice, 1, 7, "", 1);
        spot.handleNMEAResult(new JSONObject().put("Data", spot("101.5", "2", "Spot2", "1", "300.150", "25.000", "75.500", "1")), null);

        // Temperature comes from the temperature field, 300.150 here.
        assertEquals(300.15f, spot.getTemperature(), 1e-3);
        assertEquals(25f, spot.getPercentagePosition().x, 1e-4);
        assertEquals(75.5f, spot.getPercentagePosition().y, 1e-4);
        assertEquals("Spot2", spot.getName());
        assertTrue(spot.isEnabled());
        assertEquals(1, spot.getAlarmState());
        assertTrue(spot.isAlarmEnabled());
        // Threshold and condition type are not parameters of spot; they come from its fixed
        // 373.150 and 3.
        assertEquals(373.15, spot.getAlarmThreshold(), 1e-6);
        assertEquals(3, spot.getAlarmConditionType());
        assertEquals(293.15, spot.getReflectedAmbientTemperature(), 1e-6);
    }

    @Test
    public void staleOrMalformedStatusIsIgnored() throws Exception {
        THGSpotItem spot = new THGSpotItem(irDevice, 1, 7, "", 1);
        // The accepted baseline, stamped 101, just above the items timestamp of 100.
        spot.handleNMEAResult(new JSONObject().put("Data", spot("101", "1", "Spot1", "0", "300.000", "10", "10", "0")), null);

        // Not newer than the previous status
        spot.handleNMEAResult(new JSONObject().put("Data", spot("100.5", "1", "Older", "0", "311.000", "30", "30", "0")), null);
        // Not newer than the items timestamp
        spot.handleNMEAResult(new JSONObject().put("Data", spot("100", "1", "Old", "0", "310.000", "20", "20", "0")), null);
        // One field short
        spot.handleNMEAResult(new JSONObject().put("Data", spot("102", "1", "Short", "0", "312.000", "40", "40", "0").replace(",0.950,", ",")), null);

        // All three rejected lines left the values from the line stamped 101.
        assertEquals("Spot1", spot.getName());
        assertEquals(300f, spot.getTemperature(), 1e-3);
        assertEquals(10f, spot.getPercentagePosition().x, 1e-4);

        // A disabled item with an alarm value other than 1
        spot.handleNMEAResult(new JSONObject().put("Data", spot("103", "0", "Spot1", "0", "300.000", "10", "10", "2")), null);
        assertFalse(spot.isEnabled());
        assertFalse(spot.isAlarmEnabled());
    }

    @Test
    public void boxStatusGivesItsEdgesFromCentreAndSize() throws Exception {
        THGBoxItem box = new THGBoxItem(irDevice, 1, 9, "", 1);
        // The 35 fields put centre 50, 40 and size 20 × 10 after the four temperatures, of which
        // the third, 303.150, is the average.
        String data = "$THGAREA,3,101,101,1,9,2,1,1,1,Box1,0,1,"
                + "293.150,313.150,303.150,303.000,0.950,10.000,"
                + "50.000,40.000,20.000,10.000,0,0,0,0,293.150,0,0,0.0,373.150,3,4,0";
        box.handleNMEAResult(new JSONObject().put("Data", data), null);

        // Edges are centre minus or plus half the size: left 50 - 10 = 40, top 40 - 5 = 35, right
        // 60, bottom 45.
        assertEquals(new RectF(40, 35, 60, 45), box.getPercentageFrame());
        assertEquals(303.15f, box.getAverageTemperature(), 1e-3);
        assertEquals("Box1", box.getName());
        assertEquals(4, box.getAlarmResultType());
    }
}
