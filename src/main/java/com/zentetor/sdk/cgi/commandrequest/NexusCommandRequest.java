/*
 * Sends one command to a sensor with an HTTP GET on a shared thread pool, and hands the JSON
 * answer or an error back on the main thread. Two flags guard the life of a request. The executed
 * flag lets execute start the exchange only once. The done flag makes finish and cancel exclusive:
 * whichever sets it first wins, and the other returns. The in-flight HttpGet is published under
 * the object lock, so cancel can abort a request already on the wire.
 */
package com.zentetor.sdk.cgi.commandrequest;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.utils.Definitions;
import com.zentetor.utils.HttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * One CGI command sent to a sensor. The fields travel as the query string of a GET on the
 * sensor's Nexus.cgi url; the answer is the JSON object of the body. The exchange runs off the
 * main thread and the delegates are called back on the main thread, in the order they were
 * added: finish exactly once (with an Error on failure), or cancel once.
 */
public class NexusCommandRequest {

    public interface INexusCommandRequestResponseDelegate {
        void handleResponse(JSONObject response, Error error);
    }

    public interface INexusCommandRequestedDelegate {
        void nexusCommandRequestedDidFinish(NexusCommandRequest sender, JSONObject response, Error error);
        void nexusCommandRequestWasCanceled(NexusCommandRequest sender);
    }

    /**
     * Message of the Error given when the sensor could not be reached or did not answer JSON
     */
    public static final String TRANSPORT_ERROR = "-1";

    /**
     * One cached pool serves all requests. Idle threads are reused and a new thread is made when
     * none is free, so concurrent requests don't queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final String url;
    private final HashMap<String, String> data;
    /**
     * Both finish and cancel iterate over a copy of this list, so a delegate that adds another
     * delegate during its callback doesn't break the loop.
     */
    private final ArrayList<INexusCommandRequestedDelegate> delegates = new ArrayList<>();
    private HttpGet httpGet = null;
    private boolean executed = false;
    /**
     * This flag is set by whichever of finish or cancel runs first. It is read both on the worker
     * thread and on the main thread.
     */
    private boolean done = false;

    public NexusCommandRequest(String url, HashMap<String, String> data) {
        this.url = url;
        this.data = data;
    }

    public void addNexusCommandRequestDelegate(INexusCommandRequestedDelegate delegate) {
        if (delegate != null) delegates.add(delegate);
    }

    public void execute() {
        // Calling execute after cancel, or a second time, does nothing.
        if (executed || done) return;
        executed = true;

        // The url is built on the calling thread, before the task is queued.
        final String requestUrl = buildUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                Error error = null;
                try {
                    HttpGet get = new HttpGet(requestUrl);
                    // The done check and the store share cancel's lock. Either cancel sees this
                    // request and aborts it, or this task sees the cancellation and returns
                    // without posting anything.
                    synchronized (NexusCommandRequest.this) {
                        if (done) return;
                        httpGet = get;
                    }
                    HttpResponse httpResponse = HttpClientFactory.getThreadSafeClient(Definitions.DEFAULT_SEND_COMMAND_TIMEOUT).execute(get);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (httpResponse.getEntity() != null) httpResponse.getEntity().writeTo(out);
                    // An empty body gives "", which JSONObject rejects, so it ends up as a
                    // transport error like any other failure.
                    response = new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    // Every failure becomes the same error message, whether it is a timeout, an
                    // abort, a bad status body or invalid JSON.
                    error = new Error(TRANSPORT_ERROR);
                }
                final JSONObject finalResponse = response;
                final Error finalError = error;
                // Posting to the main looper puts the delegate callbacks on the UI thread. Once
                // there, finish drops the result if cancel has already run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finish(finalResponse, finalError);
                    }
                });
            }
        });
    }

    public void cancel() {
        HttpGet get;
        synchronized (this) {
            if (done) return;
            done = true;
            get = httpGet;
        }
        if (get != null) get.abort();
        for (INexusCommandRequestedDelegate delegate : new ArrayList<>(delegates)) {
            delegate.nexusCommandRequestWasCanceled(this);
        }
    }

    /**
     * Setting done under the lock ensures that a late result after cancel, or a second call,
     * reaches no delegate.
     */
    private void finish(JSONObject response, Error error) {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        for (INexusCommandRequestedDelegate delegate : new ArrayList<>(delegates)) {
            delegate.nexusCommandRequestedDidFinish(this, response, error);
        }
    }

    private String buildUrl() {
        if (data == null) return url;
        StringBuilder query = new StringBuilder(url);
        // The fields are appended to a query the url may already have. For example, "x/Nexus.cgi"
        // with {action=get} becomes "x/Nexus.cgi?action=get", while "x/Nexus.cgi?a=1" gets
        // "&action=get". Field order follows HashMap iteration, not insertion.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> field : data.entrySet()) {
            // Uri.encode escapes each key and value, so a value holding '&' or '=' cannot split
            // into extra fields. For example, "a b&c" is sent as "a%20b%26c".
            query.append(separator).append(Uri.encode(field.getKey())).append('=').append(Uri.encode(field.getValue()));
            separator = '&';
        }
        return query.toString();
    }
}
