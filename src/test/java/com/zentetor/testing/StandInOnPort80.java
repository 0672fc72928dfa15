package com.zentetor.testing;

import com.zentetor.stubs.SensorStandIn;

import java.net.BindException;

/**
 * The sensor stand-in with its web port on 80, where the app reads a sensor's web paths (CGI
 * port lookup, help, UI definition); waits while another run on this machine holds the port.
 */
public final class StandInOnPort80 {

    private StandInOnPort80() {
    }

    public static SensorStandIn start() throws Exception {
        // Retries every 200 ms for up to 60 s; only a BindException is retried, and any other
        // failure is thrown at once.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return SensorStandIn.start(0, 80);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }
}
