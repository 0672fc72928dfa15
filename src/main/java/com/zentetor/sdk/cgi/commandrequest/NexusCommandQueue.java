/*
 * Runs command requests one at a time, in the order they are queued. The first element of the list
 * is always the running request. The queue registers itself as that request's delegate, so
 * finishing or being canceled removes the head and starts the next request. cancelAll empties the
 * list before canceling anything, so a cancel callback that arrives during the loop finds an empty
 * list and launches nothing.
 */
package com.zentetor.sdk.cgi.commandrequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class NexusCommandQueue implements NexusCommandRequest.INexusCommandRequestedDelegate {

    private ArrayList<NexusCommandRequest> nexusCommandRequests;
    private NexusCommandRequest currentNexusCommandRequest;

    public NexusCommandQueue(){
        nexusCommandRequests = new ArrayList<>();
        currentNexusCommandRequest = null;
    }

    public void queueCommandRequest(NexusCommandRequest nexusCommandRequest) {
        if(nexusCommandRequest != null){
            nexusCommandRequests.add(nexusCommandRequest);
            // A size of 1 means the list was empty and nothing was running, so this request starts
            // at once. With two or more entries, the head is still running and this request waits.
            // For example, queuing A launches A, and queuing B next leaves B waiting until A
            // reports back.
            if(nexusCommandRequests.size() == 1) launchNextCommandRequest();
        }
    }

    public void cancelAll() {

        ArrayList<NexusCommandRequest> commandsToCancel = new ArrayList<>(nexusCommandRequests);
        nexusCommandRequests.clear();
        for (NexusCommandRequest command : commandsToCancel) {
            if (command != null) {
                command.cancel();
            }
        }

        if (currentNexusCommandRequest != null) {
            currentNexusCommandRequest.cancel();
        }

        currentNexusCommandRequest = null;
    }

    /*
    ** Private methods
    */
    private void launchNextCommandRequest(){
        if(nexusCommandRequests.size() > 0){
            currentNexusCommandRequest = nexusCommandRequests.get(0);
            // The queue becomes a delegate only when a request is launched, so requests that are
            // still waiting never call back into the queue.
            currentNexusCommandRequest.addNexusCommandRequestDelegate(this);
            currentNexusCommandRequest.execute();
        }
    }

    /*
    ** NexusCommandRequestedDelegate methods
    */
    @Override
    public void nexusCommandRequestedDidFinish(NexusCommandRequest sender, JSONObject response, Error error)
    {
        // Comparing the sender with the current request ignores reports from requests that are no
        // longer the head. After cancelAll, for example, current is null and the list is empty.
        if (sender == currentNexusCommandRequest && nexusCommandRequests.size() > 0) {
            nexusCommandRequests.remove(0);
            currentNexusCommandRequest = null;
            launchNextCommandRequest();
        }
    }

    @Override
    public void nexusCommandRequestWasCanceled(NexusCommandRequest sender)
    {
        // A cancel pops the head and launches the next waiting request.
        if (sender == currentNexusCommandRequest && nexusCommandRequests.size() > 0) {
            nexusCommandRequests.remove(0);
            currentNexusCommandRequest = null;
            launchNextCommandRequest();
        }
    }

}
