/*
 * Runs SSDP discovery until cancelled, turning each search reply or alive notification into a
 * sensor record that holds a host and a friendly name. doInBackground opens a multicast socket on
 * the discovery port and joins the target group when it is a multicast address. It then loops:
 * wait up to DEFAULT_SOCKET_TIMEOUT milliseconds for a datagram, parse it, and send the M-SEARCH
 * once. parsePacket takes the host and the description URL from the LOCATION line, deviceNameGet
 * fetches that description to read its friendly name, and each complete pair is published to the
 * delegate. The lifecycle hooks report start and stop.
 */
package com.zentetor.sdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.HttpClientFactory;
import com.zentetor.utils.SafeAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * INTERNET, CHANGE_WIFI_MULTICAST_STATE permissions required
 */

/*
 * INFO
 *
 * To discover sensors the multicast message DISCOVER_MESSAGE_ROOTDEVICE is sent to 239.255.255.250 using port 1900.
 * The sensors answer with a "HTTP/1.1 200 OK" response and also send "NOTIFY * HTTP/1.1" alive notifications to port 1900.
 * The LOCATION line of both messages points to the device description, whose friendlyName gives the sensor name.
 */

public class DiscoveryUPnPTask extends SafeAsyncTask<Void, NexusSensorInfo, Void> {

    /**
     * Start is reported from onPreExecute. Stop is reported from both onPostExecute and
     * onCancelled, and one sensor is reported per accepted packet.
     */
    public interface IDiscoveryUPnPTaskDelegate{
        public void discoveryUPnPTaskDidStartDiscovering();
        public void discoveryUPnPTaskDidStopDiscovering();
        public void discoveryUPnPTaskDidDiscoverSensor(NexusSensorInfo nexusSensorInfo);
    }

    private static final String HEADER_ALIVE_NOTIFICATION = "NOTIFY * HTTP/1.1";
    private static final String HEADER_RESPONSE_MSEARCH = "HTTP/1.1 200 OK";
    private static final String DISCOVER_MESSAGE_ROOTDEVICE = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN:\"ssdp:discover\"\r\n" +
            "MX: 3\r\n" +
            "ST: urn:schemas-upnp-org:device:basic:1\r\n\r\n";
    private static final String UPNP_MESSAGE_LOCATION = "LOCATION";
    private static final String LINE_SEPARATOR_DEVICEDESC = "\r\n";
    private static final int UPNP_DISCOVERY_PORT = 1900;
    /**
     * These are fixed character offsets into a LOCATION line. The text from 10 to the end is used
     * as the description URL, and the text from 17 up to the last colon is used as the host.
     */
    private static final int IP_WITH_HTTP_LOCATION_INITIAL_POSITION = 10 ;
    private static final int IP_LOCATION_INITIAL_POSITION = 17;
    /**
     * The receive timeout in milliseconds. It bounds how long the loop can go without rechecking
     * isCancelled.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 1000;

    private IDiscoveryUPnPTaskDelegate discoveryUPnPTaskDelegate;

    @Override
    protected Void doInBackground(Void... params) {

        MulticastSocket socket = null;
        boolean bMSearchSent = false;

        WifiManager.MulticastLock multicastLock = null;
        // The lock is created once but held only for the span of each loop iteration.
        WifiManager wifiManager = (WifiManager) FLIRMobileApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("multicastLock");

        // If binding fails, socket stays null and the loop just spins checking for cancellation
        // without any network I/O.
        try {
            socket = new MulticastSocket(UPNP_DISCOVERY_PORT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        InetAddress group = null;
        try {
            // The system property "zentetor.discovery.address" points discovery elsewhere (tests
            // and local runs use 127.0.0.1); the default is the UPnP group.
            group = InetAddress.getByName(System.getProperty("zentetor.discovery.address", "239.255.255.250"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (socket != null)
        {
            try {
                socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
                // Group membership is requested only for a multicast address; a unicast override
                // skips the join.
                if (group.isMulticastAddress()) {
                    socket.joinGroup(group);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The buffer is sized to the largest UDP datagram, and the same packet object is reused
        // for every receive.
        byte[] buf = new byte[65535];
        Arrays.fill(buf, (byte)'x');

        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (! isCancelled()) {
            // Acquired at the top of each iteration and released at its end, so the lock is never
            // held between passes.
            multicastLock.acquire();

            boolean bReceived = false;
            if (socket != null)
            {
                try {
                    // A timeout leaves bReceived false, so that pass parses nothing and moves
                    // straight on to the send step.
                    socket.receive(packet);
                    bReceived = true;
                }
                catch (SocketTimeoutException err)
                {
                    err.printStackTrace();
                }

                catch (IOException err) {
                    err.printStackTrace();
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Any parse or HTTP failure is printed, so one bad packet or unreachable description
            // does not end the loop.
            try {
                if (bReceived) {
                    parsePacket(packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The M-SEARCH goes out after the first receive attempt, so it leaves up to one
            // timeout after start. If the send fails, bMSearchSent stays false and the send is
            // retried on the next pass.
            if (! bMSearchSent)
            {

                try {
                    byte[] txbuf = DISCOVER_MESSAGE_ROOTDEVICE.getBytes("UTF-8");

                    DatagramPacket hi = new DatagramPacket(txbuf, txbuf.length, group, UPNP_DISCOVERY_PORT);

                    if (socket != null)
                    {
                        socket.send(hi);
                        bMSearchSent = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            multicastLock.release();

        }

        // Reached only once cancellation ends the loop.
        if (socket != null)
        {
            socket.close();
        }

        return null;
    }

    /**
     * Accepts only datagrams whose first line is a search reply or an alive notification. Every
     * LOCATION line that yields a .xml URL, a resolvable name and a non-blank host produces one
     * published sensor.
     */
    private void parsePacket(DatagramPacket dPacket) throws IOException {
        String sName;

        // Only the bytes actually received are decoded, using the platform default charset, and
        // the text is split into CRLF-separated lines.
        String[] aPacket = new String(dPacket.getData(), dPacket.getOffset(), dPacket.getLength()).split(LINE_SEPARATOR_DEVICEDESC);
        if (
                (aPacket.length > 0) &&
                (
                        (aPacket[0].contains(HEADER_ALIVE_NOTIFICATION)) ||
                        (aPacket[0].contains(HEADER_RESPONSE_MSEARCH))
                )
           )
        {
            for (int i = 1; i < aPacket.length; i++)
            {
                if (aPacket[i].contains(UPNP_MESSAGE_LOCATION))
                {

                    if ((aPacket[i].lastIndexOf(":")) > IP_LOCATION_INITIAL_POSITION)
                    {
                        String sIP = aPacket[i].substring(IP_LOCATION_INITIAL_POSITION, aPacket[i].lastIndexOf(":"));
                        String sDeviceDesc = aPacket[i].substring(IP_WITH_HTTP_LOCATION_INITIAL_POSITION, aPacket[i].length());

                        // Only description URLs containing .xml are fetched.
                        if (sDeviceDesc.contains(".xml"))
                        {
                            sName = deviceNameGet(sDeviceDesc);

                            // Both the name and the host must be non-blank; otherwise the packet
                            // publishes nothing.
                            if (! (sName.trim().equals("")) && ! (sIP.trim().equals("")))
                            {
                                NexusSensorInfo nexusSensorInfo = new NexusSensorInfo();
                                HashMap<String, Object> nexusSensorInfoValues = nexusSensorInfo.infoFromInstance();

                                nexusSensorInfoValues.put("FriendlyName", sName.trim());
                                nexusSensorInfoValues.put("Host", sIP.trim());

                                nexusSensorInfo.init(nexusSensorInfoValues);

                                publishProgress(nexusSensorInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the description document and returns the text of the last line containing
     * friendlyName, with the opening and closing tags removed. For example, "  <friendlyName>Cam
     * A</friendlyName>" yields "  Cam A", which the caller trims. A non-200 status returns "", and
     * request errors propagate to parsePacket's caller.
     */
    private String deviceNameGet(String sDeviceDesc) throws IOException {
        String sName = "";

        HttpClient httpclient = HttpClientFactory.getThreadSafeClient(5000);
        HttpGet httpget = new HttpGet(sDeviceDesc);
        HttpResponse response = httpclient.execute(httpget);

        StatusLine statusLine = response.getStatusLine();
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            String[] aResponseString = responseString.split("\n");

            for (String anAResponseString : aResponseString) {
                if (anAResponseString.contains("friendlyName")) {
                    sName = anAResponseString.replace("<friendlyName>", "").replace("</friendlyName>", "");
                }
            }
        }

        return sName;
    }

    /**
     * Each publishProgress call passes one sensor, so only the first element is forwarded.
     */
    @Override
    protected void onProgressUpdate(NexusSensorInfo... nexusSensorInfos) {
        if (discoveryUPnPTaskDelegate != null)
        {
            discoveryUPnPTaskDelegate.discoveryUPnPTaskDidDiscoverSensor(nexusSensorInfos[0]);
        }

        super.onProgressUpdate(nexusSensorInfos);
    }

    @Override
    protected void onPreExecute() {
        if (discoveryUPnPTaskDelegate != null)
        {
            discoveryUPnPTaskDelegate.discoveryUPnPTaskDidStartDiscovering();
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (discoveryUPnPTaskDelegate != null)
        {
            discoveryUPnPTaskDelegate.discoveryUPnPTaskDidStopDiscovering();
        }

        super.onPostExecute(aVoid);
    }

    /**
     * The loop ends only through cancellation, so this hook, not onPostExecute, is the usual place
     * where stop gets reported.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        if (discoveryUPnPTaskDelegate != null)
        {
            discoveryUPnPTaskDelegate.discoveryUPnPTaskDidStopDiscovering();
        }

        super.onCancelled(aVoid);
    }

    public void setDiscoveryUPnPTaskDelegate(IDiscoveryUPnPTaskDelegate discoveryUPnPTaskDelegate)
    {
        this.discoveryUPnPTaskDelegate = discoveryUPnPTaskDelegate;
    }

}
