/*
 * setUp starts SensorStandIn, takes the server device of a fresh NexusSensor aimed at its CGI
 * port, and records token broadcasts. The first test feeds NMEA results by hand: Token_ID -1
 * before connecting, then this session's id twice and another id twice. It checks the token flag
 * and that the repeats give exactly one receive broadcast and one lose broadcast. The second test
 * asks for the token before connecting and then twice in a row after connecting. It counts
 * SERVERRemoteControlRequest actions at SensorStandIn to show that refused requests are not sent.
 * connect waits on the main looper for the callback and requires a null message.
 */
package com.zentetor.sdk.cgi.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest.INexusCommandRequestResponseDelegate;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The control token as the server device keeps it: held only while the NMEA names this session,
 * and asked for only with a valid session and one request at a time (giving it up when another
 * client asks is SensorViewTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDeviceTest {

    private SensorStandIn standIn;
    private ServerDevice server;
    private final List<String> notifications = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn = SensorStandIn.start(0, 0);
        HashMap<String, Object> info = new HashMap<>();
        info.put("Host", "127.0.0.1");
        info.put("CGIPort", standIn.getCgiPort());
        server = new NexusSensor(new NexusSensorInfo().init(info)).getServerDevice();
        IntentFilter filter = new IntentFilter("ServerDeviceDidReceiveTokenNotification");
        filter.addAction("ServerDeviceDidLoseTokenNotification");
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Disconnects before stopping the server it talks to.
        server.disconnect();
        standIn.stop();
    }

    @Test
    public void tokenIsHeldOnlyWhileTheNmeaNamesThisSession() throws Exception {
        // Fed before any connect, while the device has no session yet.
        server.handleNMEAResult(new JSONObject("{\"Token_ID\":-1}"), null);
        assertFalse("no session matches nobody's token", server.hasToken());

        connect();
        int session = server.getSessionId();
        server.handleNMEAResult(new JSONObject().put("Token_ID", session), null);
        // The same id twice must give a single receive broadcast, which the final list checks.
        server.handleNMEAResult(new JSONObject().put("Token_ID", session), null);
        assertTrue(server.hasToken());
        // One above this session's id stands for another client holding the token.
        server.handleNMEAResult(new JSONObject().put("Token_ID", session + 1), null);
        server.handleNMEAResult(new JSONObject().put("Token_ID", session + 1), null);
        assertFalse(server.hasToken());
        // Broadcasts are only delivered on idle, so the list is checked after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ServerDeviceDidReceiveTokenNotification", "ServerDeviceDidLoseTokenNotification"), notifications);
    }

    @Test
    public void tokenIsAskedForOnlyWithASessionAndOneRequestAtATime() throws Exception {
        final List<Object> answers = new ArrayList<>();
        INexusCommandRequestResponseDelegate record = new INexusCommandRequestResponseDelegate() {
            @Override
            public void handleResponse(JSONObject response, Error error) {
                // Records the Error or the Token field; optInt gives 0 when Token is missing,
                // which cannot equal a real session id compared below.
                answers.add(error != null ? error : response.optInt("Token"));
            }
        };
        // Refused synchronously, so answers.get(0) is already set when the call returns.
        server.requestToken(record);
        assertTrue("refused at once without a session", answers.get(0) instanceof Error);

        connect();
        server.requestToken(record);
        // The second call comes while the first is pending and is refused at once, landing at
        // index 1 before the first call's answer reaches index 2.
        server.requestToken(record);
        assertTrue("refused at once while one is pending", answers.get(1) instanceof Error);
        MainLooper.until("token answer", 10000, () -> answers.size() == 3);
        assertEquals(server.getSessionId(), answers.get(2));
        // Once the first answer is in, a new request is accepted again.
        server.requestToken(record);
        MainLooper.until("second token answer", 10000, () -> answers.size() == 4);
        assertEquals(server.getSessionId(), answers.get(3));
        // Exactly two requests reached the server: the one refused while pending and the one
        // refused without a session were never sent.
        assertEquals(2, Collections.frequency(standIn.getActionsReceived(), "SERVERRemoteControlRequest"));
    }

    private void connect() throws Exception {
        final Message[] result = new Message[1];
        final boolean[] done = {false};
        server.connect(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                result[0] = message;
                done[0] = true;
                return true;
            }
        });
        MainLooper.until("connect", 10000, () -> done[0]);
        assertNull(result[0]);
        assertNotNull(server.getServerIT());
    }
}
