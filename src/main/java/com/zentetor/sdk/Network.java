/*
 * Keeps the process-wide list of sensors, the index of the active one and the discovery state, and
 * persists the list to shared preferences as a Base64 string of serialized sensor-info objects.
 * Discovery events arrive from the discoverer through the delegate callbacks. When auto-adding is
 * on they become additions, and they are then passed on to the registered network-discovery
 * delegates. Adding, removing, moving and reloading all lock the sensor list, rewrite the
 * preferences and keep the active index on the same sensor where they can. They announce changes
 * with local broadcasts that carry no extras. The constructor reads nothing from preferences, so
 * reloadNexusSensorsFromSharedPreferences must be called to restore a saved list.
 */
package com.zentetor.sdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.discovery.NexusDiscoverer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Singleton class, manages the adding and removing of Nexus Sensors,
 * as well as discovery of new sensors
 *
 */
@SuppressWarnings("deprecation")
public class Network implements NexusDiscoverer.INexusDiscovererDelegate {

    /**
     * Sentinel for no active sensor. It is the initial value and setActiveNexusSensorIndex refuses
     * it, so afterwards only removing the last sensor brings it back.
     */
    public static final int NO_ACTIVE_NEXUS_SENSOR_INDEX = -1;
    /**
     * Index made active when the first sensor is added or after a reload that found sensors.
     */
    private static final int DEFAULT_ACTIVE_NEXUS_SENSOR_INDEX = 0;

    /**
     * Ordered sensor list. It is also the lock taken by every mutating method and by
     * isNexusSensorAdded; callers only get an unmodifiable view of it.
     */
    private final List<NexusSensor> nexusSensorList = new ArrayList<>();
    private static Network singleton = null;
    private NexusDiscoverer nexusDiscoverer = new NexusDiscoverer();
    /**
     * Set only from the discoverer's start and stop callbacks, not from startDiscovering or
     * stopDiscovering themselves.
     */
    private boolean discoveringSensors = false;
    /**
     * Chosen by which start method was called; when true, each complete discovery is added to the
     * list.
     */
    private boolean automaticallyAddDiscoveredSensors = false;
    /**
     * Created on the first registration and null until then, which every callback checks before
     * iterating.
     */
    private Vector<INetworkDiscoveryDelegate> networkDiscoveryDelegates = null;

    private int activeNexusSensorIndex = NO_ACTIVE_NEXUS_SENSOR_INDEX;

    /**
     * Double-checked locking on the class object, so only one instance is constructed even when
     * two threads race on first access.
     */
    private static void createInstance() {
        if (singleton == null) {
            synchronized(Network.class) {
                if (singleton == null) {
                    singleton = new Network();
                }
            }
        }
    }

    public static Network getInstance() {
        createInstance();
        return singleton;
    }

    /**
     * Refuses cloning so the singleton cannot be duplicated.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Registers this instance as the discoverer's delegate, which routes all discovery callbacks
     * below into it.
     */
    private Network(){
        nexusDiscoverer.setNexusDiscovererDelegate(this);
    }

    /**
     * Read-only view backed by the live list, so it reflects later additions and removals made
     * through this class.
     */
    public List<NexusSensor> getNexusSensorList() {
        return Collections.unmodifiableList(nexusSensorList);
    }

    public boolean isDiscoveringSensors() {
        return discoveringSensors;
    }

    public int getActiveNexusSensorIndex() {
        return activeNexusSensorIndex;
    }

    /**
     * Ignores the call when the index is unchanged, out of range or points at a null slot. When
     * switching from one valid active sensor to another, it first sends a pan/tilt stop command to
     * the old sensor and stops its view-camera zoom if that camera has video streams. It then
     * stores the new index and broadcasts. Example: with 3 sensors and active 0, setting 2 stops
     * sensor 0 and broadcasts; setting 3 or -1 does nothing.
     */
    public void setActiveNexusSensorIndex(int activeNexusSensorIndex) {

        if (this.activeNexusSensorIndex != activeNexusSensorIndex){

            if (nexusSensorList.size() <= activeNexusSensorIndex || activeNexusSensorIndex < 0){ //invalid value
                return;
            }

            if (nexusSensorList.get(activeNexusSensorIndex) == null) { //the object within this index is null
                return;
            }

            // Skipped on first activation, when nothing was active before, so no stop command is
            // sent.
            if (this.activeNexusSensorIndex != Network.NO_ACTIVE_NEXUS_SENSOR_INDEX && activeNexusSensorIndex != Network.NO_ACTIVE_NEXUS_SENSOR_INDEX) { //change active camera

                // stop the currently active sensor only if its saved index still points to a valid object
                if (getInstance().getNexusSensorList() != null
                        && getInstance().getActiveNexusSensorIndex() >= 0 && getInstance().getActiveNexusSensorIndex() < getInstance().getNexusSensorList().size()
                        && getInstance().getNexusSensorList().get( getInstance().getActiveNexusSensorIndex()) != null){

                    NexusSensor nexusSensor = getInstance().getNexusSensorList().get(getInstance().getActiveNexusSensorIndex());

                    // Command URL built from the sensor URL plus the action and the server
                    // device's session id.
                    String url = nexusSensor.getUrl() + "?action=PTStop&session=" + nexusSensor.getServerDevice().getSessionId();

                    NexusCommandRequest requestPTStop = new NexusCommandRequest(url, null);
                    requestPTStop.execute();

                    if (nexusSensor.getViewCamera() != null && nexusSensor.getViewCamera().getVideoStreams() != null){
                        nexusSensor.getViewCamera().zoomStop(null);
                    }
                }
            }

            // The index is stored and broadcast only after the old sensor has been sent its stop
            // commands.
            this.activeNexusSensorIndex = activeNexusSensorIndex;
            sendDidChangeActiveNexusSensorIndexNotification();
        }
    }

    /**
     * Plain discovery: found sensors are reported to delegates but not added.
     */
    public void startDiscovering() {
        automaticallyAddDiscoveredSensors = false;
        nexusDiscoverer.startDiscovering();
    }

    public void stopDiscovering() {
        nexusDiscoverer.stopDiscovering();
    }

    /**
     * Same as startDiscovering, but each complete discovery is also passed to addNexusSensor.
     */
    public void startDiscoveringAndAddSensors() {
        automaticallyAddDiscoveredSensors = true;
        nexusDiscoverer.startDiscovering();
    }

    /**
     * Adds a sensor built from the info unless an equal info is already present, saves the list,
     * makes it active if none was, and broadcasts the count change. The lock is reentrant, so the
     * nested isNexusSensorAdded and save calls, which lock the same list, do not block.
     */
    public void addNexusSensor(NexusSensorInfo nexusSensorInfo) {
        // synchronized the block for making the code thread-safe
        synchronized (nexusSensorList){
            if (!isNexusSensorAdded(nexusSensorInfo)) {
                nexusSensorList.add(new NexusSensor(nexusSensorInfo));
                saveNexusSensorsToSharedPreference();
                // The first sensor added to an empty list lands at index 0 and becomes active.
                if (activeNexusSensorIndex == NO_ACTIVE_NEXUS_SENSOR_INDEX) {
                    setActiveNexusSensorIndex(DEFAULT_ACTIVE_NEXUS_SENSOR_INDEX);
                }

                Intent intent = new Intent("NetworkDidChangeNumberOfNexusSensors");
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Removes the sensor and keeps the active index on the same sensor where it can. Example with
     * [A,B,C,D] and active 2: removing B shifts the active index to 1, still C. Removing C keeps
     * 2, now D, and only rebroadcasts. With active 3, removing D drops the index to 2.
     */
    public void removeNexusSensor(NexusSensor nexusSensor) {
        // synchronized the block for making the code thread-safe
        synchronized (nexusSensorList){
            if (nexusSensorList.contains(nexusSensor)) {
                int nexusSensorIndexRemoved = nexusSensorList.indexOf(nexusSensor);

                nexusSensorList.remove(nexusSensor);
                saveNexusSensorsToSharedPreference();

                // A sensor before the active one was removed, so the active sensor moved down by
                // one and the index follows it.
                if (nexusSensorIndexRemoved < activeNexusSensorIndex) {
                    setActiveNexusSensorIndex(activeNexusSensorIndex - 1);
                }
                else if (nexusSensorIndexRemoved == activeNexusSensorIndex) {
                    if (Network.getInstance().nexusSensorList.size() > 0) {
                        // The active sensor was the last element, so the one before it becomes
                        // active.
                        if (activeNexusSensorIndex >= Network.getInstance().nexusSensorList.size()) {
                            setActiveNexusSensorIndex(activeNexusSensorIndex - 1);
                        }
                        else {
                            // The same index now names the next sensor; the value is unchanged,
                            // but listeners are told the active sensor changed.
                            sendDidChangeActiveNexusSensorIndexNotification();
                        }
                    }
                    else {
                        // When the list becomes empty, the setter would reject -1, so the index
                        // is cleared here directly and the change is broadcast.
                        activeNexusSensorIndex = NO_ACTIVE_NEXUS_SENSOR_INDEX;
                        sendDidChangeActiveNexusSensorIndexNotification();
                    }
                }

                Intent intent = new Intent("NetworkDidChangeNumberOfNexusSensors");
                LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Finds the first sensor whose info copy equals the given info and hands it to the sensor
     * overload. The removal happens after the loop, so the list is not modified while it is being
     * iterated.
     */
    public void removeNexusSensor(NexusSensorInfo nexusSensorInfo) {

        synchronized (nexusSensorList){
            int indexToRemove = -1;
            for (NexusSensor nexusSensor : nexusSensorList) {
                if (nexusSensorInfo.equals(nexusSensor.getCopyOfAssociatedNexusSensorInfo())) {
                    indexToRemove = nexusSensorList.indexOf(nexusSensor);
                    break;
                }
            }

            if (indexToRemove != -1) {
                removeNexusSensor(nexusSensorList.get(indexToRemove));
            }
        }

    }

    /**
     * Moves a sensor to newPosition and re-points the active index at whichever sensor was active
     * before. Example: [A,B,C] with A active, moving A to 2 gives [B,C,A] and active becomes 2.
     * Needs a valid active index, since the active sensor is read first, and newPosition must lie
     * within the list size after removal, as List.add requires.
     */
    public void moveNexusSensor(NexusSensor nexusSensor, int newPosition) {
        synchronized (nexusSensorList){
            if (nexusSensorList.contains(nexusSensor)) {
                NexusSensor activeNexusSensor = nexusSensorList.get(activeNexusSensorIndex);

                nexusSensorList.remove(nexusSensor);
                nexusSensorList.add(newPosition, nexusSensor);
                saveNexusSensorsToSharedPreference();

                setActiveNexusSensorIndex(nexusSensorList.indexOf(activeNexusSensor));
            }
        }
    }

    /**
     * Disconnects and drops the current sensors, then rebuilds the list by Base64-decoding the
     * saved string and reading serialized infos one by one until the stream ends. Nulls and
     * duplicates are skipped. A read error ends the loop silently and keeps the sensors read so
     * far. Index 0 becomes active only if something was loaded; if it already was active, nothing
     * is broadcast.
     */
    public void reloadNexusSensorsFromSharedPreferences() {
        synchronized (nexusSensorList){
            // disconnect all sensors before removing them
            // when they are going to go out of scope now.
            for (NexusSensor nexusSensor : nexusSensorList) {
                if (nexusSensor.isConnected()) {
                    nexusSensor.disconnect();
                }
            }
            nexusSensorList.clear();
            String nexusSensorsInfoFormattedData = FLIRMobileApplication.getInstance().getSharedPreferences("com.zentetor.app", 0).getString("com.zentetor.app_NEXUS_SENSORS_INFO", null);
            ByteArrayInputStream byteArrayInputStream = null;
            Base64InputStream base64InputStream = null;
            ObjectInputStream objectInputStream = null;

            if (nexusSensorsInfoFormattedData != null) {
                // The stored string is Base64 text, so its bytes are plain ASCII whatever the
                // default charset.
                byteArrayInputStream = new ByteArrayInputStream(nexusSensorsInfoFormattedData.getBytes());
                base64InputStream = new Base64InputStream(byteArrayInputStream, android.util.Base64.DEFAULT);

                try {
                    objectInputStream = new ObjectInputStream(base64InputStream);

                    // read until the end of the stream is reached
                    while (true) {
                        // An empty saved list was written as a single null, which the null check
                        // below skips.
                        NexusSensorInfo nexusSensorInfo = (NexusSensorInfo) objectInputStream.readObject();
                        if (nexusSensorInfo != null && !isNexusSensorAdded(nexusSensorInfo)) {
                            nexusSensorList.add(new NexusSensor(nexusSensorInfo));
                        }
                    }
                }
                catch (EOFException ignored) {
                }
                catch (Exception ignored) {
                }
            }

            if (nexusSensorList.size() > 0) {
                setActiveNexusSensorIndex(DEFAULT_ACTIVE_NEXUS_SENSOR_INDEX);
            }
        }
    }

    /**
     * Compares each sensor's info copy with equals, so duplicates are judged by NexusSensorInfo
     * equality, not identity.
     */
    public boolean isNexusSensorAdded(NexusSensorInfo nexusSensorInfo) {

        boolean nexusSensorFound = false;

        synchronized (nexusSensorList){
            for (NexusSensor nexusSensor : nexusSensorList) {
                if (nexusSensorInfo.equals(nexusSensor.getCopyOfAssociatedNexusSensorInfo())) {
                    nexusSensorFound =  true;
                    break;
                }
            }
        }

        return nexusSensorFound;
    }

    /**
     * Serializes each sensor's info into one object stream, Base64-encodes the bytes and stores
     * the text under the preferences key. reset after each write clears the stream's table of
     * already-written objects, so every info is written in full. An empty list is stored as one
     * null object, which reload reads and skips. I/O errors are ignored and leave the stored value
     * unchanged.
     */
    public void saveNexusSensorsToSharedPreference() {

        synchronized (nexusSensorList){
            SharedPreferences.Editor sharedPreferencesEditor = FLIRMobileApplication.getInstance().getSharedPreferences("com.zentetor.app", 0).edit();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = null;
            byte[] data = null;
            try {
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                if (nexusSensorList.size() > 0) {
                    for (NexusSensor nexusSensor : nexusSensorList){
                        objectOutputStream.writeObject(nexusSensor.getCopyOfAssociatedNexusSensorInfo());
                        objectOutputStream.reset();
                    }
                }
                else {
                    objectOutputStream.writeObject(null);
                }
                data = byteArrayOutputStream.toByteArray();
                objectOutputStream.close();
                byteArrayOutputStream.close();

                ByteArrayOutputStream byteArrayOutputStreamL64 = new ByteArrayOutputStream();
                Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStreamL64, android.util.Base64.DEFAULT);

                base64OutputStream.write(data);
                // Closing the Base64 stream flushes its final encoded block, so the buffer is read
                // only after this close.
                base64OutputStream.close();
                byteArrayOutputStreamL64.close();

                sharedPreferencesEditor.putString("com.zentetor.app_NEXUS_SENSORS_INFO", new String(byteArrayOutputStreamL64.toByteArray()));
                // apply persists in the background but updates the in-memory preferences at once,
                // so an immediate reload sees the new value.
                sharedPreferencesEditor.apply();
            }
            catch (IOException ignored) {

            }
        }
    }

    /**
     * Calls disconnect on every sensor whether or not it reports being connected; the list itself
     * is kept.
     */
    public void disconnectAllNexusSensors() {
        for (NexusSensor nexusSensor : nexusSensorList) {
            nexusSensor.disconnect();
        }
    }

    /**
     * The broadcast carries no extras; receivers read the new value through
     * getActiveNexusSensorIndex.
     */
    private void sendDidChangeActiveNexusSensorIndexNotification() {
        Intent intent = new Intent("NetworkDidChangeActiveNexusSensorIndex");
        LocalBroadcastManager.getInstance(FLIRMobileApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Duplicates are allowed. A delegate registered twice gets each event twice, and each removal
     * drops one entry.
     */
    public void addNetworkDiscoveryDelegate(INetworkDiscoveryDelegate networkDiscoveryDelegate){
        if (networkDiscoveryDelegates == null){
            networkDiscoveryDelegates = new Vector<>();
        }
        networkDiscoveryDelegates.addElement(networkDiscoveryDelegate);
    }

    public void removeNetworkDiscoveryDelegate(INetworkDiscoveryDelegate networkDiscoveryDelegate){
        if (networkDiscoveryDelegates != null && networkDiscoveryDelegates.contains(networkDiscoveryDelegate)){
            networkDiscoveryDelegates.remove(networkDiscoveryDelegate);
        }
    }

    /**
     * Forwarded unchanged; incomplete discoveries are never added to the list.
     */
    @Override
    public void nexusDiscovererDidDiscoverIncompleteNexusSensor(NexusSensorInfo nexusSensorInfo) {
        if (networkDiscoveryDelegates != null && !networkDiscoveryDelegates.isEmpty()) {
            Enumeration<INetworkDiscoveryDelegate> enumeration = networkDiscoveryDelegates.elements();
            for(; enumeration.hasMoreElements(); ) {
                INetworkDiscoveryDelegate networkDiscoveryDelegate = enumeration.nextElement();
                networkDiscoveryDelegate.nexusDiscovererDidDiscoverIncompleteNexusSensor(nexusSensorInfo);
            }
        }
    }

    /**
     * Adds first when auto-adding and only then checks membership, so delegates get true both for
     * a sensor just added and for one already present.
     */
    @Override
    public void nexusDiscovererDidDiscoverCompleteNexusSensor(NexusSensorInfo nexusSensorInfo) {
        if (automaticallyAddDiscoveredSensors){
            addNexusSensor(nexusSensorInfo);
        }

        boolean isNexusSensorAdded = isNexusSensorAdded(nexusSensorInfo);

        if (networkDiscoveryDelegates != null && !networkDiscoveryDelegates.isEmpty()) {
            Enumeration<INetworkDiscoveryDelegate> enumeration = networkDiscoveryDelegates.elements();
            for(; enumeration.hasMoreElements(); ) {
                INetworkDiscoveryDelegate networkDiscoveryDelegate = enumeration.nextElement();
                networkDiscoveryDelegate.nexusDiscovererDidDiscoverCompleteNexusSensor(nexusSensorInfo, isNexusSensorAdded);
            }
        }
    }

    @Override
    public void nexusDiscovererDidStartDiscovering() {
        // Set before the delegates run, so they see isDiscoveringSensors as true.
        discoveringSensors = true;

        if (networkDiscoveryDelegates != null && !networkDiscoveryDelegates.isEmpty()) {
            Enumeration<INetworkDiscoveryDelegate> enumeration = networkDiscoveryDelegates.elements();
            for(; enumeration.hasMoreElements(); ) {
                INetworkDiscoveryDelegate networkDiscoveryDelegate = enumeration.nextElement();
                networkDiscoveryDelegate.networkDidStartDiscovering();
            }
        }
    }

    @Override
    public void nexusDiscovererDidStopDiscovering() {
        discoveringSensors = false;

        if (networkDiscoveryDelegates != null && !networkDiscoveryDelegates.isEmpty()) {
            Enumeration<INetworkDiscoveryDelegate> enumeration = networkDiscoveryDelegates.elements();
            for(; enumeration.hasMoreElements(); ) {
                INetworkDiscoveryDelegate networkDiscoveryDelegate = enumeration.nextElement();
                networkDiscoveryDelegate.networkDidStopDiscovering();
            }
        }
    }

    /**
     * Listener for discovery events. The complete-discovery callback also says whether the info
     * was in the list at the time of the call.
     */
    public interface INetworkDiscoveryDelegate{
        void nexusDiscovererDidDiscoverIncompleteNexusSensor(NexusSensorInfo nexusSensorInfo);
        void nexusDiscovererDidDiscoverCompleteNexusSensor(NexusSensorInfo nexusSensorInfo, boolean isAlreadyAdded);
        void networkDidStartDiscovering();
        void networkDidStopDiscovering();
    }
}
