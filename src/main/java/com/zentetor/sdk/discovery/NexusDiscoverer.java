/*
 * Coordinates sensor discovery: one UPnP task finds sensors by name and host, and a CGI port task
 * is started for each sensor to fill in its port. Sensors reported by the UPnP task are stored in
 * discoveredNexusSensorsInfo and passed on as incomplete. When a port task reports a sensor, the
 * first stored entry equal to the last match is removed, and the sensor is passed on as complete.
 * Every started task is tracked in safeAsyncTasksList so that stopDiscovering can cancel the ones
 * still running.
 */
package com.zentetor.sdk.discovery;

import android.os.AsyncTask;

import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.SafeAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * INTERNET, CHANGE_WIFI_MULTICAST_STATE permissions required
 */

public class NexusDiscoverer implements DiscoveryUPnPTask.IDiscoveryUPnPTaskDelegate, CGIPortDiscoveryTask.ICGIPortDiscoveryTaskDelegate {
    public interface INexusDiscovererDelegate
    {
        public void nexusDiscovererDidStartDiscovering();
        public void nexusDiscovererDidStopDiscovering();
        public void nexusDiscovererDidDiscoverCompleteNexusSensor(NexusSensorInfo nexusSensorInfo);
        public void nexusDiscovererDidDiscoverIncompleteNexusSensor(NexusSensorInfo nexusSensorInfo);
    }

    /**
     * While this is null, every discovery event is dropped.
     */
    private INexusDiscovererDelegate nexusDiscovererDelegate = null;

    private DiscoveryUPnPTask discoveryUPnPTask = null;

    private List<SafeAsyncTask> safeAsyncTasksList = new ArrayList<>();
    /**
     * Holds sensors seen by UPnP whose port has not been reported yet. It survives
     * stopDiscovering, so the next startDiscovering retries them.
     */
    private ArrayList<NexusSensorInfo> discoveredNexusSensorsInfo;

    public NexusDiscoverer()
    {
        discoveredNexusSensorsInfo = new ArrayList<>();
    }

    public void setNexusDiscovererDelegate(INexusDiscovererDelegate nexusDiscovererDelegate)
    {
        this.nexusDiscovererDelegate = nexusDiscovererDelegate;
    }


    /**
     * Each call first relaunches port lookups for the stored sensors without a valid port. It then
     * cancels any previous UPnP task and starts a new one, so that at most one UPnP task is
     * tracked at a time.
     */
    public void startDiscovering()
    {
        for (NexusSensorInfo nexusSensorInfo: discoveredNexusSensorsInfo) {

            /*
             * Si se ha encontrado un sensor incompleto, es decir, un sensor que no tiene CGIPort, se intenta descubrir su CGIPort
             */
            if (! nexusSensorInfo.isValidNexusCGIPort())
            {
                CGIPortDiscoveryTask cgiPortDiscoveryTask = new CGIPortDiscoveryTask();
                cgiPortDiscoveryTask.setCgiPortDiscoveryTaskDelegate(this);
                safeAsyncTasksList.add(cgiPortDiscoveryTask);
                cgiPortDiscoveryTask.safeExecute(nexusSensorInfo);
            }
        }

        if (discoveryUPnPTask != null)
        {
            // The old task is removed from the list before it is cancelled, so stopDiscovering
            // will not revisit it.
            safeAsyncTasksList.remove(discoveryUPnPTask);
            discoveryUPnPTask.cancel(true);
            discoveryUPnPTask = null;
        }

        discoveryUPnPTask = new DiscoveryUPnPTask();
        discoveryUPnPTask.setDiscoveryUPnPTaskDelegate(this);
        safeAsyncTasksList.add(discoveryUPnPTask);
        discoveryUPnPTask.safeExecute(null);
    }

    /**
     * Cancels every tracked task that has not finished and forgets all of them. The list of
     * discovered sensors is left untouched.
     */
    public void stopDiscovering()
    {
        for(SafeAsyncTask asyncTask : safeAsyncTasksList)
        {
            if ((asyncTask != null) && (asyncTask.getStatus() != AsyncTask.Status.FINISHED))
            {
                asyncTask.cancel(true);
            }
        }

        safeAsyncTasksList.clear();
    }

    /**
     * The loop keeps the last equal entry, and remove then drops the first element equal to it
     * from the list. A sensor with several ports is forwarded once per port, even after its stored
     * entry is gone.
     */
    @Override
    public void cgiPortDiscoveryTaskDidDiscoverNexusSensor(NexusSensorInfo nexusSensorInfo) {
        NexusSensorInfo nexusSensorInfoFound = null;

        for (NexusSensorInfo nexusSensorInfoAux: discoveredNexusSensorsInfo)
        {
            if (nexusSensorInfoAux.equals(nexusSensorInfo))
            {
                nexusSensorInfoFound = nexusSensorInfoAux;
            }
        }

        if (nexusSensorInfoFound != null)
        {
            discoveredNexusSensorsInfo.remove(nexusSensorInfoFound);
        }

        if (nexusDiscovererDelegate != null)
        {
            nexusDiscovererDelegate.nexusDiscovererDidDiscoverCompleteNexusSensor(nexusSensorInfo);
        }
    }

    @Override
    public void discoveryUPnPTaskDidStartDiscovering() {
        if (nexusDiscovererDelegate != null)
        {
            nexusDiscovererDelegate.nexusDiscovererDidStartDiscovering();
        }
    }

    @Override
    public void discoveryUPnPTaskDidStopDiscovering() {
        if (nexusDiscovererDelegate != null)
        {
            nexusDiscovererDelegate.nexusDiscovererDidStopDiscovering();
        }
    }

    /**
     * A repeated report is not stored twice, but a new port task is still started and an
     * incomplete event is still sent for every report, including repeated alive notifications.
     */
    @Override
    public void discoveryUPnPTaskDidDiscoverSensor(NexusSensorInfo nexusSensorInfo) {
        boolean found = false;

        for (NexusSensorInfo nexusSensorInfoAux: discoveredNexusSensorsInfo)
        {
            if (nexusSensorInfoAux.equals(nexusSensorInfo))
            {
                found = true;
            }
        }

        if (! found)
        {
            discoveredNexusSensorsInfo.add(nexusSensorInfo);
        }

        CGIPortDiscoveryTask cgiPortDiscoveryTask = new CGIPortDiscoveryTask();
        cgiPortDiscoveryTask.setCgiPortDiscoveryTaskDelegate(this);
        safeAsyncTasksList.add(cgiPortDiscoveryTask);
        cgiPortDiscoveryTask.safeExecute(nexusSensorInfo);

        if (nexusDiscovererDelegate != null)
        {
            nexusDiscovererDelegate.nexusDiscovererDidDiscoverIncompleteNexusSensor(nexusSensorInfo);
        }
    }
}
