/*
 * Starts a JDK HttpServer on a free loopback port, registers fixed answers per path with answer,
 * and runs CGIPortDiscoveryTask for a sensor whose host carries that port. The delegate appends
 * each finished NexusSensorInfo to found. discover waits for the expected count and then runs the
 * looper another 300 ms, so an extra sensor would still show in the count. The first test serves
 * the JSON ports path. The second registers no ports path and serves a status page and a
 * configuration download instead.
 */
package com.zentetor.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * How a discovered sensor's CGI ports are read from its web server: each port found makes a
 * complete sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class CGIPortDiscoveryTaskTest {

    private HttpServer webServer;
    private final List<NexusSensorInfo> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        webServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webServer.start();
    }

    @After
    public void tearDown() {
        webServer.stop(0);
    }

    private void answer(String path, final String text) {
        webServer.createContext(path, exchange -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            // close ends the exchange, so the client sees the whole body.
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private void discover(int expected) throws Exception {
        NexusSensorInfo nexusSensorInfo = new NexusSensorInfo();
        // Starts from the instance's own values, so fields other than host and name keep what a
        // new NexusSensorInfo has.
        HashMap<String, Object> values = nexusSensorInfo.infoFromInstance();
        // The web server's port rides in the host, as the task builds "http://" + host + path.
        values.put("Host", "127.0.0.1:" + webServer.getAddress().getPort());
        values.put("FriendlyName", "Roof");
        nexusSensorInfo.init(values);

        CGIPortDiscoveryTask task = new CGIPortDiscoveryTask();
        task.setCgiPortDiscoveryTaskDelegate(found::add);
        task.safeExecute(nexusSensorInfo);
        MainLooper.until("the ports", 15000, () -> found.size() >= expected);
        MainLooper.run(300);
        assertEquals(expected, found.size());
    }

    @Test
    public void eachPortListedByTheWebServiceMakesACompleteSensor() throws Exception {
        // returnCode "1" with two ports must give two sensors, in the listed order.
        answer("/api/server/nexuscgi/ports", "{\"returnCode\":\"1\",\"port\":[8090,8091]}");

        discover(2);

        assertEquals(8090, found.get(0).getNexusCGIPort());
        assertEquals(8091, found.get(1).getNexusCGIPort());
        for (NexusSensorInfo nexusSensorInfo : found) {
            // Each sensor keeps the discovered sensor's name and gets a valid CGI port.
            assertTrue(nexusSensorInfo.isValidNexusCGIPort());
            assertEquals("Roof", nexusSensorInfo.getFriendlyName());
        }
    }

    @Test
    public void withoutTheWebServicesOnlyTheCgiInterfacesOfTheConfigurationCount() throws Exception {
        answer("/general_status.php", "OK");
        // Section 2 has another Type and is skipped; section 3 gives Port before Type, so key
        // order within a section must not matter.
        answer("/download.php", "[SERVER Configuration]\nName=Roof\n"
                + "[INTERFACE Configuration 1]\nType=Nexus CGI Interface\nPort=8090\n"
                + "[INTERFACE Configuration 2]\nType=Other Interface\nPort=9000\n"
                + "[INTERFACE Configuration 3]\nPort=8092\nType=Nexus CGI Interface\n");

        discover(2);

        assertEquals(8090, found.get(0).getNexusCGIPort());
        // The order found follows the configuration's sections, 1 before 3.
        assertEquals(8092, found.get(1).getNexusCGIPort());
    }
}
