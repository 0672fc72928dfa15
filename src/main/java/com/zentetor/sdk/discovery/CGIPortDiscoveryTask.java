/*
 * Looks up the CGI port or ports served by a sensor's host, and republishes the sensor once for
 * each port found. doInBackground hands its first argument to getCgiPort. getCgiPort tries four
 * HTTP lookups in a fixed order and stops at the first one that yields a non-empty port string; a
 * lookup that throws counts the same as one that found nothing. The resulting comma-separated list
 * is split, each entry is parsed as an integer and stored under CGIPort, and each resulting sensor
 * goes to publishProgress so that onProgressUpdate can hand it to the delegate.
 */
package com.zentetor.sdk.discovery;

import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.utils.HttpClientFactory;
import com.zentetor.utils.SafeAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * INTERNET permission required
 */

public class CGIPortDiscoveryTask extends SafeAsyncTask<NexusSensorInfo, NexusSensorInfo, Void>{
    /**
     * Callback that receives one sensor record per CGI port found, each with its CGIPort value
     * filled in.
     */
    public interface ICGIPortDiscoveryTaskDelegate
    {
        public void cgiPortDiscoveryTaskDidDiscoverNexusSensor(NexusSensorInfo nexusSensorInfo);
    }

    /**
     * May stay null, in which case every published sensor is dropped in onProgressUpdate.
     */
    private ICGIPortDiscoveryTaskDelegate cgiPortDiscoveryTaskDelegate;

    /**
     * Only nexusSensorInfos[0] is used. The task's result is always null, so results reach the
     * caller only through progress updates.
     */
    @Override
    protected Void doInBackground(NexusSensorInfo... nexusSensorInfos) {
        try {
            getCgiPort(nexusSensorInfos[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The fallback order is: the multi-port JSON endpoint, then the single-port JSON endpoint,
     * then the PHP JSON page, then the INI download. Each of the four lookups is wrapped in its
     * own try, so an HTTP error or an unreachable endpoint only moves on to the next one.
     */
    private void getCgiPort(NexusSensorInfo nexusSensorInfo) throws IOException {
        String sCGIPort = "";
        try {
            sCGIPort = getCgiPortsForWebWithWebServices(nexusSensorInfo);
        } catch (IOException e) {

        }

        // An empty string is the "nothing found" signal that every lookup returns, so the next
        // lookup runs only while sCGIPort is still empty.
        if (sCGIPort.equals("")) {
            try {
                sCGIPort = getCgiPortForWebWithWebServicesWithoutWebVersion(nexusSensorInfo);
            } catch (IOException e) {

            }
        }

        if (sCGIPort.equals("")) {
            try {
                sCGIPort = getCgiPortForWebWithWebServicesInPHPPage(nexusSensorInfo);
            } catch (IOException e) {

            }
        }

        if (sCGIPort.equals("")) {
            try {
                sCGIPort  = getCgiPortForWebWithoutWebServices(nexusSensorInfo);
            } catch (IOException e) {

            }
        }

        // Cancellation is checked only here, after all the lookups. A task cancelled during the
        // network calls therefore publishes nothing.
        if ((!sCGIPort.equals("")) && (!isCancelled()))
        {
            // For example, "8080,8081" splits into two entries, giving two published sensors.
            String[] aCGIPorts = sCGIPort.split(",");

            for (int i = 0; i < aCGIPorts.length; i++)
            {
                NexusSensorInfo nexusSensorInfoDiscovered;
                // The values are taken from the incoming sensor on every pass, so every record
                // shares its other fields and differs only in CGIPort.
                HashMap<String, Object> nexusSensorInfoDiscoveredValues = nexusSensorInfo.infoFromInstance();

                // The first port goes into the incoming object itself; each later port goes into a
                // new instance built from the same values.
                if (i == 0)
                {
                    nexusSensorInfoDiscovered = nexusSensorInfo;
                }
                else
                {
                    nexusSensorInfoDiscovered = new NexusSensorInfo();
                }

                try
                {
                    // A non-numeric entry throws here and is skipped without being published,
                    // while the remaining entries are still processed.
                    nexusSensorInfoDiscoveredValues.put("CGIPort", Integer.parseInt(aCGIPorts[i]));
                    nexusSensorInfoDiscovered.init(nexusSensorInfoDiscoveredValues);


                    publishProgress(nexusSensorInfoDiscovered);
                }
                catch (NumberFormatException e1)
                {

                }
            }
        }
    }

    /**
     * Issues a GET to the multi-port endpoint on the sensor's host. A non-200 status closes the
     * body and throws. On 200, a JSON body whose returnCode is "1" and whose port is an array has
     * each element joined with a trailing comma, and the final comma is then removed. For example,
     * port [8080,8081] builds "8080,8081," and returns "8080,8081". A missing or unparsable body,
     * another returnCode, or a port given as an object all return "".
     */
    private String getCgiPortsForWebWithWebServices(NexusSensorInfo nexusSensorInfo) throws IOException {
        String sPortsCGI = "";

        String sPathWebService = "/api/server/nexuscgi/ports";
        String sURL = "http://" + nexusSensorInfo.getHost() + sPathWebService ;
        HttpClient httpclient = HttpClientFactory.getThreadSafeClient(5000);
        HttpGet httpgetGetImage = new HttpGet(sURL);
        HttpResponse response = httpclient.execute(httpgetGetImage);

        StatusLine statusLine = response.getStatusLine();
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            if (! responseString.equals(""))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // getString throws JSONException when returnCode is absent; the catch below
                    // turns that into an empty result.
                    if (jsonObject.getString("returnCode").equals("1"))
                    {
                        // The object form of port contributes nothing; only the array branch adds
                        // ports.
                        JSONObject port = jsonObject.optJSONObject("port");
                        if (port == null)
                        {
                            JSONArray ports = jsonObject.optJSONArray("port");
                            if ((ports != null) && (ports.length()>0))
                            {
                                for (int i = 0; i < ports.length(); i++)
                                {
                                    sPortsCGI += ports.get(i).toString() + ",";
                                }
                            }
                        }
                    }
                }
                catch(JSONException err)
                {
                    err.printStackTrace();
                }

            }
        } else{
            //Closes the connection.
            response.getEntity().getContent().close();
            // Throwing here makes getCgiPort fall through to its next lookup.
            throw new IOException(statusLine.getReasonPhrase());
        }

        String sCGIPort = "";

        if (sPortsCGI.length() > 0)
        {
            // Drops the trailing comma left by the loop above.
            sCGIPort = sPortsCGI.substring(0, sPortsCGI.length() - 1);
        }

        return sCGIPort;

    }

    /**
     * Issues a GET to the single-port endpoint. On 200 with returnCode "1", the port string is
     * returned exactly as sent, and it may itself contain commas that getCgiPort will split. A
     * non-200 status closes the body and throws; a JSON error or a blank port returns "".
     */
    private String getCgiPortForWebWithWebServicesWithoutWebVersion(NexusSensorInfo nexusSensorInfo) throws IOException {
        String sCGIPort = "";

        String sPathWebService = "/api/server/nexuscgi/port";
        String sURL = "http://" + nexusSensorInfo.getHost() + sPathWebService ;
        HttpClient httpclient = HttpClientFactory.getThreadSafeClient(5000);
        HttpGet httpgetGetImage = new HttpGet(sURL);
        HttpResponse response = httpclient.execute(httpgetGetImage);

        StatusLine statusLine = response.getStatusLine();
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            if (! responseString.equals(""))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);

                    if (jsonObject.getString("returnCode").equals("1"))
                    {
                        if (! jsonObject.getString("port").equals(""))
                        {
                            sCGIPort = jsonObject.getString("port");
                        }
                    }
                }
                catch(JSONException err)
                {
                    err.printStackTrace();
                }

            }
        } else{
            //Closes the connection.
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }

        return sCGIPort;
    }

    /**
     * Runs the same request and parsing as the single-port lookup, but against a PHP page on the
     * host.
     */
    private String getCgiPortForWebWithWebServicesInPHPPage(NexusSensorInfo nexusSensorInfo) throws IOException {
        String sCGIPort = "";

        String sPathWebService = "/getCgiPort.php";
        String sURL = "http://" + nexusSensorInfo.getHost() + sPathWebService ;
        HttpClient httpclient = HttpClientFactory.getThreadSafeClient(5000);
        HttpGet httpgetGetImage = new HttpGet(sURL);
        HttpResponse response = httpclient.execute(httpgetGetImage);

        StatusLine statusLine = response.getStatusLine();
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            if (! responseString.equals(""))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);


                    if (jsonObject.getString("returnCode").equals("1"))
                    {
                        JSONObject port = jsonObject.optJSONObject("port");
                        if (! jsonObject.getString("port").equals(""))
                        {
                            sCGIPort = jsonObject.getString("port");
                        }
                    }
                }
                catch(JSONException err)
                {
                    err.printStackTrace();
                }

            }
        } else{
            //Closes the connection.
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }

        return sCGIPort;
    }

    /**
     * Last fallback. It first POSTs a login form to the status page, then downloads the INI file
     * and scans it for interfaces of the CGI type. Errors from the POST are printed and ignored,
     * while an exception from the GET propagates to getCgiPort. The matching ports are joined with
     * commas, and the trailing comma is dropped at the end.
     */
    private String getCgiPortForWebWithoutWebServices(NexusSensorInfo nexusSensorInfo) throws IOException {
        String sPortsCGI = "";

        HttpClient httpclient = HttpClientFactory.getThreadSafeClient(5000);

        HttpPost httppost = new HttpPost("http://" + nexusSensorInfo.getHost() + "/general_status.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("vb", "1"));
            nameValuePairs.add(new BasicNameValuePair("action", "login"));
            nameValuePairs.add(new BasicNameValuePair("user", "basic"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // The POST response is never read; only the request's side effect is wanted before the
            // GET.
            HttpResponse response = httpclient.execute(httppost);


        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Create a new HttpGet
        HttpGet httpget = new HttpGet("http://" + nexusSensorInfo.getHost() + "/download.php?file=ini");
        // Execute the GET call and obtain the response

        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();

        if(entity != null){

            long contentLength = entity.getContentLength();
            InputStream instream = entity.getContent();
            // The body is read line by line as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
            String line;
            String sPortTemp = "";
            String sTypeTemp = "";
            // After a header line, the Port= and Type= values are gathered in either order. For
            // example, with Port=5000 seen before the matching Type=, the port is held until the
            // Type line appends "5000,". With Type= first, the Port line appends it directly.
            // Either way the state then resets to wait for the next header.
            boolean bInterfaceConfigurationFound = false;

            while ((line = reader.readLine()) != null) {

                if (line.contains("[INTERFACE Configuration"))
                {
                    bInterfaceConfigurationFound = true;
                }

                if (bInterfaceConfigurationFound)
                {
                    if (line.contains("Port="))
                    {
                        // The offset of 5 skips the "Port=" text itself, keeping the rest of the
                        // line.
                        sPortTemp = line.substring(line.indexOf("Port=")+5);
                        // A port is appended here only if the matching type was already seen;
                        // otherwise it stays held for the Type branch below.
                        if (! (sPortTemp.equals("")) && (sTypeTemp.equals("Nexus CGI Interface")))
                        {
                            if (! (sPortTemp.equals("")))
                            {
                                sPortsCGI += sPortTemp + ",";
                            }

                            sPortTemp = "";
                            bInterfaceConfigurationFound = false;
                            sTypeTemp = "";
                        }
                    }

                    if (line.contains("Type="))
                    {
                        // The offset of 5 skips the "Type=" text itself.
                        sTypeTemp = line.substring(line.indexOf("Type=")+5);
                        if (sTypeTemp.equals("Nexus CGI Interface"))
                        {
                            if (! (sPortTemp.equals("")))
                            {
                                sPortsCGI += sPortTemp + ",";
                                bInterfaceConfigurationFound = false;
                                sPortTemp = "";
                                sTypeTemp = "";
                            }
                        }
                        else
                        {
                            // Any other interface type clears the held port and type, so that
                            // interface's port is never recorded, and scanning waits for the next
                            // header.
                            sPortTemp = "";
                            sTypeTemp = "";
                            bInterfaceConfigurationFound = false;
                        }
                    }

                }
            }

            // The reader is closed only when an entity was returned; closing it also closes the
            // response stream.
            reader.close();

        }

        String sCGIPort = "";

        if (sPortsCGI.length() > 0)
        {
            // Removes the final comma, so "5000,5001," becomes "5000,5001".
            sCGIPort = sPortsCGI.substring(0, sPortsCGI.length() - 1);
        }

        return sCGIPort;
    }




    /**
     * Each publishProgress call in getCgiPort passes one sensor, so only the first element is
     * forwarded.
     */
    @Override
    protected void onProgressUpdate(NexusSensorInfo... nexusSensorInfo) {
        if (cgiPortDiscoveryTaskDelegate != null)
        {
            cgiPortDiscoveryTaskDelegate.cgiPortDiscoveryTaskDidDiscoverNexusSensor(nexusSensorInfo[0]);
        }
    }

    /**
     * The delegate is read at each progress update, so setting it after the task has started
     * affects only later updates.
     */
    public void setCgiPortDiscoveryTaskDelegate(ICGIPortDiscoveryTaskDelegate cgiPortDiscoveryTaskDelegate)
    {
        this.cgiPortDiscoveryTaskDelegate = cgiPortDiscoveryTaskDelegate;
    }

}
