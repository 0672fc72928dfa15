/*
 * Runs a JDK HttpServer on loopback that answers /Nexus.cgi with the body the test set last, and
 * points a PTDevice's sensor at it. send sets that body, calls PTModeGet and steps the main looper
 * until the delegate has been called. It returns the response and the error message. body and
 * query are volatile because the server's handler thread reads or writes them while the test
 * thread waits. The final call stops the server first, so that request fails at the transport
 * level.
 */
package com.zentetor.sdk.cgi.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.testing.MainLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a device turns the sensor's answer into what its caller gets: the success object without
 * its status keys, or an Error carrying the return code (or "ErrorParsingCommand", or the
 * transport error).
 */
@RunWith(RobolectricTestRunner.class)
public class NexusDeviceTest {

    private HttpServer server;
    private volatile String body;
    private volatile String query;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void answersBecomeResponsesOrErrors() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/Nexus.cgi", exchange -> {
            // The query is kept so the first case can check the action, DeviceID and session
            // parameters the device sent.
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", server.getAddress().getPort());
        // Device id 7 is what the query must carry as DeviceID=7.
        PTDevice device = new PTDevice(7, 1, new NexusSensor(new NexusSensorInfo().init(info)));

        Object[] answer = send(device, "{\"PTModeGet\":{\"Return Code\":0,\"Return String\":\"OK\",\"Mode\":2}}");
        // With Return Code 0 the status keys are dropped, leaving only Mode.
        assertEquals("{\"Mode\":2}", answer[0].toString());
        assertNull(answer[1]);
        // The sensor was never connected, and the query carries session=-1.
        assertTrue(query, query.contains("action=PTModeGet") && query.contains("DeviceID=7") && query.contains("session=-1"));

        // A non-zero code becomes the error message even though Mode is present, so no response is
        // given.
        assertEquals("14", send(device, "{\"PTModeGet\":{\"Return Code\":14,\"Mode\":2}}")[1]);
        // With no Return Code the message falls back to "-1".
        assertEquals("-1", send(device, "{\"PTModeGet\":{\"Mode\":2}}")[1]);
        // An answer keyed "error" instead of the action name still yields its code.
        assertEquals("15", send(device, "{\"error\":{\"Return Code\":15}}")[1]);
        assertEquals("-1", send(device, "{\"error\":{}}")[1]);
        // An answer keyed by a different action (PTStop) gives ErrorParsingCommand even with code
        // 0.
        assertEquals("ErrorParsingCommand", send(device, "{\"PTStop\":{\"Return Code\":0}}")[1]);
        // A body that is not JSON gives "-1".
        assertEquals("-1", send(device, "Not found")[1]);
        server.stop(0);
        server = null;
        // With the server stopped, the transport error also surfaces as "-1".
        assertEquals("-1", send(device, "{}")[1]);
    }

    /** Sends PTModeGet answered by the given body; gives {response, error message}. */
    private Object[] send(PTDevice device, String answerBody) throws Exception {
        body = answerBody;
        // The third slot marks that the delegate ran, since response and error message can both be
        // null.
        final Object[] answer = new Object[3];
        device.PTModeGet(new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error error) {
                answer[0] = response;
                answer[1] = error != null ? error.getMessage() : null;
                answer[2] = true;
            }
        });
        MainLooper.until("answer to " + answerBody, 20000, () -> answer[2] != null);
        assertTrue("response and error together", answer[0] == null || answer[1] == null);
        return answer;
    }
}
