/*
 * Drives NexusCommandQueue with Request, a subclass with no network I/O: execute and cancel only
 * append to the shared log, and finish or cancel call back every registered delegate. After each
 * step the tests compare the log, so its order is the queue's order of execute and cancel calls.
 * The first test also reports a finish for a request that is not running and a repeated finish for
 * the same request, and neither may advance the queue. The second test checks that cancelAll
 * cancels the waiting request without ever running it.
 */
package com.zentetor.sdk.cgi.commandrequest;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The serial queue: one request at a time, in the order queued; cancelAll cancels every request,
 * started or not, and leaves the queue ready for new work.
 */
@RunWith(RobolectricTestRunner.class)
public class NexusCommandQueueTest {

    private final List<String> log = new ArrayList<>();

    /** A request that only records what the queue does with it and finishes when told. */
    private class Request extends NexusCommandRequest {
        private final String name;
        /**
         * The queue must register itself here, because finish and cancel report back to it only
         * through these delegates.
         */
        private final List<INexusCommandRequestedDelegate> delegates = new ArrayList<>();

        Request(String name) {
            // This address is never contacted, since execute is overridden to only log.
            super("http://127.0.0.1:1/Nexus.cgi", null);
            this.name = name;
        }

        @Override
        public void addNexusCommandRequestDelegate(INexusCommandRequestedDelegate delegate) {
            delegates.add(delegate);
        }

        @Override
        public void execute() {
            log.add("execute " + name);
        }

        @Override
        public void cancel() {
            log.add("cancel " + name);
            // Iterates over a copy, so a delegate that removes itself during the callback cannot
            // disturb the loop.
            for (INexusCommandRequestedDelegate delegate : new ArrayList<>(delegates)) delegate.nexusCommandRequestWasCanceled(this);
        }

        void finish() {
            for (INexusCommandRequestedDelegate delegate : new ArrayList<>(delegates)) delegate.nexusCommandRequestedDidFinish(this, new JSONObject(), null);
        }
    }

    @Test
    public void runsOneRequestAtATimeInQueuedOrder() {
        NexusCommandQueue queue = new NexusCommandQueue();
        Request a = new Request("a");
        Request b = new Request("b");
        Request c = new Request("c");
        queue.queueCommandRequest(a);
        queue.queueCommandRequest(b);
        queue.queueCommandRequest(c);
        // Queueing three requests executes only the head.
        assertEquals(Arrays.asList("execute a"), log);

        queue.nexusCommandRequestedDidFinish(b, new JSONObject(), null);
        assertEquals("a finish from a request that is not running moves nothing", Arrays.asList("execute a"), log);
        a.finish();
        // The repeated finish of a is a duplicate; the log must show b started once, and c not yet
        // started.
        a.finish();
        assertEquals(Arrays.asList("execute a", "execute b"), log);
        b.finish();
        c.finish();
        assertEquals(Arrays.asList("execute a", "execute b", "execute c"), log);

        Request d = new Request("d");
        queue.queueCommandRequest(d);
        // After a, b and c the log has three entries, so index 3 is the first thing logged for d.
        assertEquals("an emptied queue starts the next request at once", "execute d", log.get(3));
    }

    @Test
    public void cancelAllCancelsEveryRequestAndLeavesTheQueueUsable() {
        NexusCommandQueue queue = new NexusCommandQueue();
        Request a = new Request("a");
        Request b = new Request("b");
        queue.queueCommandRequest(a);
        queue.queueCommandRequest(b);

        queue.cancelAll();
        assertEquals(Arrays.asList("execute a", "cancel a", "cancel b"), log.subList(0, 3));
        assertEquals("b never ran", -1, log.indexOf("execute b"));

        log.clear();
        // A late finish from the cancelled a must start nothing, so the log afterwards holds only
        // c's execute.
        a.finish();
        Request c = new Request("c");
        queue.queueCommandRequest(c);
        assertEquals(Arrays.asList("execute c"), log);
    }
}
