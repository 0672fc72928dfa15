/*
 * Polls a device for NMEA data on a Handler timer and keeps the last two results. startNMEARequest
 * schedules a task that calls requestNMEA and then reposts itself, and stopNMEARequest removes
 * that task. Subclasses implement requestNMEA and feed each reply to handleNMEAResult. That method
 * moves lastNMEA into previousNMEA, lets parseNMEA read the new object, and passes the changed
 * keys to handleNMEAChanges.
 */
package com.zentetor.sdk.cgi.devices;

import android.os.Handler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NMEANode
{
    private long lastNMEARequestInterval;
    private JSONObject lastNMEA;
    private JSONObject previousNMEA;
    private Handler lastNMEAGetHandler;
    private Runnable lastNMEAGetTask;

    public NMEANode() {
        // This is the default polling period, which can be replaced through
        // setLastNMEARequestInterval.
        lastNMEARequestInterval = 500; // ms
        lastNMEA = null;
        previousNMEA = null;
        // The no-argument Handler binds to the Looper of the constructing thread, so the object
        // must be created on a thread that has one. Polling callbacks then run on that thread.
        lastNMEAGetHandler = new Handler();
        lastNMEAGetTask = new Runnable() {
            @Override
            public void run() {
                requestNMEA();
                // The interval is read on every run, so a new value set through
                // setLastNMEARequestInterval applies from the next repost.
                lastNMEAGetHandler.postDelayed(lastNMEAGetTask, lastNMEARequestInterval);
            }
        };

    }

    /*
    ** Accessors and Mutators
    */
    public void setLastNMEARequestInterval(long lastNMEARequestInterval) {
        this.lastNMEARequestInterval = lastNMEARequestInterval;
    }

    public JSONObject getLastNMEA() {
        return lastNMEA;
    }

    public JSONObject getPreviousNMEA() {
        return previousNMEA;
    }

    /*
    ** NMEA polling
    */
    public void startNMEARequest() {
        // Clearing lastNMEA makes the first result after a restart have no previous value. delta
        // then reports that whole result as changed.
        lastNMEA = null;
        // Removing the pending task first stops repeated starts from running two polling loops at
        // once.
        lastNMEAGetHandler.removeCallbacks(lastNMEAGetTask);
        lastNMEAGetHandler.postDelayed(lastNMEAGetTask, lastNMEARequestInterval);
    }

    public void stopNMEARequest() {
        lastNMEAGetHandler.removeCallbacks(lastNMEAGetTask);
    }

    public boolean handleNMEAResult(JSONObject nmeaResult, Error error) {
        // A result that comes together with an error is still processed
        boolean noError = true;
        // Only an error with no result counts as a failure. An error with a result returns true
        // and is processed. Null for both also returns true, and processDelta ignores the null
        // result.
        if (error != null && nmeaResult == null) {
            noError = false;
        } else {
            processDelta(nmeaResult);
        }

        return noError;
    }

    /*
    ** Private methods
    */

    private JSONObject delta(JSONObject prev, JSONObject current) {
        // Compares only keys present in both objects and keeps current's value wherever equals
        // reports a difference. Keys added or dropped between the two results are not reported,
        // and the result is null when nothing differs. With no previous object, the whole current
        // object is returned. For example, prev {a:1,b:2} and current {a:1,b:3,c:4} give {b:3}.
        JSONObject deltaNMEA = null;

        if (prev == null){
            deltaNMEA = current;
        } else {
            // try to find the delta by exploring the JSON 2 by 2 (brute force aproach)
            Iterator<String> prevJSONIter = prev.keys();
            while (prevJSONIter.hasNext()) {
                String prevJSONTag = prevJSONIter.next();
                Iterator<String> currJSONIter = current.keys();
                while (currJSONIter.hasNext()) {
                    String currJSONTag = currJSONIter.next();
                    if (prevJSONTag.equals(currJSONTag)){
                        Object value1 = prev.opt(prevJSONTag);
                        Object value2 = current.opt(currJSONTag);
                        if ( value1!= null && value2 != null && !value1.equals(value2)) {
                            if (deltaNMEA == null) {
                                deltaNMEA = new JSONObject();
                            }
                            try {
                                deltaNMEA.putOpt(currJSONTag, value2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }
        }

        return deltaNMEA;
    }

    private void processDelta(JSONObject nmeaResult) {
        if (nmeaResult != null) {
            // The shift happens before parsing, so previousNMEA and lastNMEA are both current
            // while parseNMEA and handleNMEAChanges run. handleNMEAChanges can receive null when
            // nothing changed.
            previousNMEA = lastNMEA;
            lastNMEA = nmeaResult;
            parseNMEA(nmeaResult);

            JSONObject deltaNMEA = delta(previousNMEA, lastNMEA);
            handleNMEAChanges(deltaNMEA);
        }
    }

    public abstract String nmeaRequestName();

    /**
     * Called from the polling task on every tick. The implementation should eventually pass its
     * reply to handleNMEAResult.
     */
    public abstract void requestNMEA();

    public abstract void parseNMEA (JSONObject input);

    public abstract void handleNMEAChanges(JSONObject delta);

}
