package com.zentetor.mobile.xmlmenu.runtime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zentetor.mobile.xmlmenu.parser.Command;
import com.zentetor.mobile.xmlmenu.parser.Parameter;
import com.zentetor.mobile.xmlmenu.parser.Request;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Schedules the requests of one section on main-looper handlers and reports each successful
 * response to the delegate.
 */
public class XmlRequestManager {
    /**
     * A delegate implementation can used to respond to certain action of this
     * request manager.
     */
    public interface IXmlRequestManagerDelegate {
        /**
         * Fires when the request finishes and the response has been processed.
         *
         * @param request the finished request.
         */
        void requestDidFinish(Request request);
    }

    /**
     * Conversion factor from seconds to milliseconds.
     */
    private static final int SECONDS_TO_MILLISECONDS = 1000;

    /**
     * Code of the message used for the requests.
     */
    private static final int MESSAGE_CODE = 1;

    /**
     * The xml request manager delegate.
     */
    private IXmlRequestManagerDelegate xmlRequestManagerDelegate = null;

    /**
     * The reference to the NexusSensor to be used.
     */
    private NexusSensor nexusSensor = null;

    /**
     * All the requests that are being handled.
     */
    private List<Request> requests = null;

    /**
     * All the handlers of the periodic timers.
     */
    private ArrayList<Handler> requestsTimers = new ArrayList<Handler>();

    /**
     * Setter. Assign a new delegate object to this instance.
     *
     * @param proxy
     */
    public void setXmlRequestManagerDelegate(
            IXmlRequestManagerDelegate proxy) {
        this.xmlRequestManagerDelegate = proxy;
    }

    /**
     * Setter. Assign a new NexusSensor to this instance. Must be set before
     * calling performRequests.
     *
     * @param nexusSensor
     */
    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    /**
     * Store the requests and schedule all of them.
     *
     * @param requests The requests to perform.
     */
    public void performRequests(List<Request> requests) {
        this.requests = requests;

        if (requests != null) {
            // One handler per request; each carries the request's list index in arg1 so the
            // callback reads the stored list rather than a captured reference.
            for (final Request request : requests) {
                boolean performRequestImmediately = false;

                // A non-zero period means the request also runs right away; with period 0 the
                // single delayed message (delay 0) is its only run.
                if (request.getPeriod() != 0) {
                    performRequestImmediately = true;
                }

                // create the timer to perform the periodic
                Handler requestTimer = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // perform the request
                        performRequest(
                                XmlRequestManager.this.requests.get(msg.arg1));

                        // Period is re-read on every tick, so changing it on the Request takes
                        // effect at the next reschedule; setting it to 0 stops the cycle.
                        if (XmlRequestManager.this.requests.get(msg.arg1)
                                .getPeriod() != 0) {
                            // Reschedule timer, if period is not 0, to perform
                            // the request again
                            Message msgToSend = obtainMessage(MESSAGE_CODE);
                            msgToSend.arg1 = msg.arg1;
                            // Period is in seconds, e.g. period 5 gives 5 * 1000 = 5000 ms between
                            // runs.
                            sendMessageDelayed(msgToSend,
                                    SECONDS_TO_MILLISECONDS * XmlRequestManager.this.requests
                                            .get(msgToSend.arg1).getPeriod());
                        }
                    }
                };

                // perform timer
                Message msg = requestTimer.obtainMessage(MESSAGE_CODE);
                // indexOf returns the first equal element, so duplicate requests in the list all
                // map to the first one's index.
                msg.arg1 = this.requests.indexOf(request);
                // With period 0 this still posts a message with no delay, so the request runs once
                // on the next loop pass.
                requestTimer.sendMessageDelayed(msg, SECONDS_TO_MILLISECONDS
                        * request.getPeriod());

                // add the timer to the list
                requestsTimers.add(requestTimer);

                // The immediate run happens after the delayed message is posted, so the first
                // periodic repeat comes one full period later.
                if (performRequestImmediately) {
                    this.performRequest(request);
                }
            }
        }
    }

    /**
     * Stop all timers that request commands.
     */
    public void stopRequests() {
        // Removing MESSAGE_CODE cancels pending and rescheduled ticks; a callback already
        // executing may still post one more before clear drops the handler.
        for (Handler h : this.requestsTimers) {
            h.removeMessages(MESSAGE_CODE);
        }
        this.requestsTimers.clear();
    }

    /**
     * Perform a request.
     *
     * @param request The request to perform.
     */
    private void performRequest(final Request request) {
        final Command command = request.getCommand();

        if (command != null) {
            String commandId = command.getAction();
            String args = command.getNexusCgiArgumentsString();

            HashMap<String, String> params = null;
            // Empty or null argument strings send the command with a null parameter map.
            if (args != null && !args.equals("")) {
                params = new HashMap<String, String>();

                Utils.getCommandInformationFromString(args, null, params);
            }

            // Requires setNexusSensor before any request fires, otherwise this throws.
            nexusSensor
                    .getServerDevice()
                    .requestQueued(
                            commandId,
                            params,
                            new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

                                @Override
                                public void handleResponse(JSONObject json,
                                                           Error error) {
                                    // Errors and empty responses are ignored silently; the
                                    // delegate hears only about responses that changed at least
                                    // one output value.
                                    if (error == null && json != null) {
                                        boolean updated = updateCommand(command,
                                                json);

                                        if (updated && xmlRequestManagerDelegate != null) {
                                            xmlRequestManagerDelegate
                                                    .requestDidFinish(request);
                                        }
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Fill all the output's parameters of a command object with the values
     * retrieved in a JSON response.
     *
     * @param command  The command.
     * @param jsonResp The JSON with the command output values.
     * @return If there was a value updated.
     */
    private boolean updateCommand(Command command, JSONObject jsonResp) {
        boolean valueUpdated = false;

        if (command != null) {
            // Assumes the command's output parameter list is never null.
            List<Parameter> outputParameters = command.getOutputParameters();

            for (Parameter outputParameter : outputParameters) {
                // Output parameters missing from the response keep their previous last value.
                String value = jsonResp.optString(outputParameter.getName(),
                        null);

                if (value != null) {
                    outputParameter.setLastValue(value);
                    // Any value found counts as updated, even if it equals the previous value.
                    valueUpdated = true;
                }
            }
        }

        return valueUpdated;
    }
}
