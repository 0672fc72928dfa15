package com.zentetor.sdk.cgi;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Handles the Nexus sensor ({@link NexusSensor}) information.
 * This includes UUID, host and CGI port addresses, and a few boolean flags.
 */
public class NexusSensorInfo implements Serializable {
    /**
     * Changing this value makes saved instances unreadable on deserialization.
     */
    private static final long serialVersionUID = 27L;
    private String uuid;
    private String host;
    private int nexusCGIPort;
    private String friendlyName;
    private int transportType;
    private boolean keyFramesOnly;
    private boolean showVideoInfo;
    private HashMap capabilities;
    private boolean validNexusCGIPort;

    public NexusSensorInfo() {
        init();
    }

    /**
     * Obtains the UUID associated with Nexus sensor instance.
     *
     * @return the Nexus UUID.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Obtains the host name or address associated with the Nexus sensor instance.
     *
     * @return the Nexus host name or address.
     */
    public String getHost() {
        return host;
    }

        /**
   * Obtains the CGI port associated with the Nexus sensor instance.
   *
   * @return the Nexus CGI port.
   */
  public int  getNexusCGIPort() {
    return nexusCGIPort;
  }

    /**
     * Obtains the friendly name given by the Nexus sensor instance.
     *
     * @return the friendly name.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Obtains the transport type associated with the Nexus sensor instance.
     *
     * @return the transport type.
     */
    public int getTransportType() {
        return transportType;
    }

    /**
     * Obtains a flag indicating if only key frames should be sent in the video stream.
     *
     * @return true if only keyframes should be sent. False otherwise.
     */
    public boolean isKeyFramesOnly() {
        return keyFramesOnly;
    }

    /**
     * Obtains a flag indicating if video stream information should be shown.
     *
     * @return true if video stream information should be shown. False otherwise.
     */
    public boolean isShowVideoInfo() {
        return showVideoInfo;
    }

    /**
     * Obtains the capabilities data ({@code HashMap}) given by this Nexus sensor instance.
     *
     * @return the capabilities associated with the Nexus sensor.
     */
    public HashMap getCapabilities() {
        return capabilities;
    }

    public boolean isValidNexusCGIPort() {
        return validNexusCGIPort;
    }

    /**
     * Obtains the Nexus sensor instance properties as an {@code HashMap}.
     *
     * @return the {@code HashMap} with the properties of the Nexus sensor.
     */
    public HashMap<String, Object> infoFromInstance() {
        HashMap<String, Object> returnValue = new HashMap<String, Object>();
        if (uuid != null)
            returnValue.put("UUID", uuid);
        if (host != null)
          returnValue.put("Host", host);
        // -1 marks an unset port and is left out of the map, so init(map) then keeps
        // validNexusCGIPort false.
        if (nexusCGIPort != -1)
          returnValue.put("CGIPort", nexusCGIPort);
        if (friendlyName != null)
          returnValue.put("FriendlyName", friendlyName);
        // Primitive fields are always written, so they survive a round trip through init(map).
        returnValue.put("TransportType", transportType);
        returnValue.put("KeyFramesOnly", keyFramesOnly);
        returnValue.put("ShowVideoInfo", showVideoInfo);
        returnValue.put("ValidNexusCGIPort", validNexusCGIPort);
        if (capabilities != null)
            returnValue.put("Capabilities", capabilities);

        return returnValue;
    }

    /**
     * Update this instance to change the Nexus sensor properties.
     *
     * @param info an {@code HashMap} with the properties of the Nexus sensor.
     * @return this {@link NexusSensorInfo} object.
     */
    public NexusSensorInfo init(HashMap<String, Object> info) {
        // Resets every field to its default first; keys missing from info keep the default, not
        // the earlier value.
        init();
        if (info.get("UUID") != null)
            uuid = (String) info.get("UUID");
        if (info.get("Host") != null)
          host = (String) info.get("Host");
        // Assumes an Integer value. The port is marked valid only when a value other than -1 is
        // present.
        if ((info.get("CGIPort") != null) && ((Integer) info.get("CGIPort") != -1)) {
          nexusCGIPort = (int) info.get("CGIPort");
          validNexusCGIPort = true;
        }
        if (info.get("FriendlyName") != null)
          friendlyName = (String) info.get("FriendlyName");
        if (info.get("TransportType") != null)
          transportType = (int)info.get("TransportType");
        if (info.get("KeyFramesOnly") != null)
          keyFramesOnly = (boolean)info.get("KeyFramesOnly");
        if (info.get("ShowVideoInfo") != null)
            showVideoInfo = (boolean)info.get("ShowVideoInfo");
        if (info.get("Capabilities") != null)
            capabilities = (HashMap)info.get("Capabilities");
        return this;
    }

    /**
     * Obtains the URL (host:port) associated with this Nexus sensor instance.
     *
     * @return string with the URL.
     */
    public String getNexusCGIUrl() {
        // Builds the URL with whatever port is set, so an unset port gives a URL with ":-1".
        return "http://" + getHost() + ":" + getNexusCGIPort() + "/Nexus.cgi";
    }

    /**
     * Compare this Nexus sensor instance to a a specified item for equality.
     *
     * @param obj the object that will be used for a comparison.
     * @return returns true if both objects are Nexus sensor type and have the
     * same host. If both objects have CGI valid port, then both should have the
     * same port as well. False for any other situation.
     */
    @Override
    public boolean equals(Object obj) {
        boolean returnValue = false;
        if (obj instanceof NexusSensorInfo) {
            NexusSensorInfo nsi = (NexusSensorInfo) obj;
            // The port is compared only when both sides have a valid one; otherwise the host alone
            // decides.
            if (this.validNexusCGIPort && nsi.validNexusCGIPort) {
                // hashCode is not overridden, so equal instances can still hash differently in
                // hash-based collections.
                returnValue = this.host.equals(nsi.host) && this.nexusCGIPort == nsi.nexusCGIPort;
            } else {
                returnValue = this.host.equals(nsi.host);
            }

        }
        return returnValue;
    }

    /**
     * Defaults: empty strings, port -1 marked invalid, transport type 2, both flags false, an
     * empty capabilities map.
     */
    private void init() {
        uuid = "";
        host = "";
        friendlyName = "";
        nexusCGIPort = -1;
        transportType = 2;
        keyFramesOnly = false;
        showVideoInfo = false;
        capabilities = new HashMap();
        validNexusCGIPort = false;
    }
}
