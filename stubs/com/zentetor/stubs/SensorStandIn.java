/*
 * A single instance, made only through start, holds all device, token and radiometry state and
 * guards it with its own monitor: the CGI threads call the synchronized answer, the web handler
 * reads inside a block synchronized on the instance, and the test accessors are synchronized too.
 * A CGI request's query and, for POST, its form body merge into one field map. answer then records
 * the action and hands a waiting token request over once its deadline has passed. It checks the
 * session, the device-kind prefix, any DeviceID and the enabled flag, in that order, before its
 * per-action switch, which passes names it does not know to answerThg. A Refusal becomes
 * error-keyed or action-keyed JSON, and any other RuntimeException becomes return code 14. When
 * the web port equals a non-zero CGI port, one server carries both contexts.
 */
package com.zentetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the camera sensor, the networked device the app finds and controls. It is not a
 * rebuilt device: it holds one sensor with one device of each kind the app drives (SERVER 0,
 * PT 1, DLTV 2, IR 3 with radiometry, VIDEO 4), keeps their state and computes every answer
 * from it, listening on 127.0.0.1 only.
 *
 * - CGI port: /Nexus.cgi takes the fields (action, DeviceID, session, ...) as a GET query or a
 *   POST form and answers {"<action>": {"Return Code": 0, ...fields}}; what it refuses gets
 *   {"error": {"Return Code": n}} (7 unknown action, 15 unknown session, 6 a device it does not
 *   have) or {"<action>": {"Return Code": n}} (bad parameter, item not found).
 * - Web port (80 for the app, which builds "http://" + host + path): CGI port discovery, the
 *   UPnP description /description.xml, /api/help/*, /api/server/version, the UI definition file
 *   and its icons.
 * - sendAlive: the UPnP "NOTIFY * HTTP/1.1" alive message whose LOCATION is its description.
 *
 * Start on its own (keeps sending the alive message every 2 s to 127.0.0.1:1900):
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=com.zentetor.stubs.SensorStandIn -Dexec.classpathScope=test
 * with -Dsensor.cgiPort, -Dsensor.webPort, -Dsensor.discoveryPort (defaults 8090, 80, 1900), or
 * with the ports as arguments: java -cp <test class path> com.zentetor.stubs.SensorStandIn [cgi [web [discovery]]].
 * The UI definition file is read at start from stubs/ui/Android.xml (-Dsensor.ui) and the
 * icons from stubs/ui/icons/ (served as /ui/icons/NAME), when they exist.
 *
 * For tests: start(cgiPort, webPort) (0 picks a free port, see getCgiPort/getWebPort), stop(),
 * sendAlive(port, host); getTokenHolder, requestTokenAsOtherClient (another client asks for the
 * token), getActiveCameraType, getPtSpeeds, setPtMode, getPtMoveTimeouts/setPtMoveTimeouts,
 * getZoom(deviceType), setIrCrop(left, top, right, bottom) (what IRCropConfigGet answers),
 * getThgItemList, getThgItem(type, index), getRegionalSetting(name), getActionsReceived,
 * setUiDefinition(xml), putWebFile(path, bytes), setUiDefinitionAnswer(model, version, url).
 */
public class SensorStandIn {

    public static final int SERVER_ID = 0;
    public static final int PT_ID = 1;
    public static final int DLTV_ID = 2;
    public static final int IR_ID = 3;
    public static final int VIDEO_ID = 4;

    private static final int TOKEN_COUNTDOWN_SECONDS = 10;
    private static final int MAX_ITEMS_PER_TYPE = 10;

    private static final String[][] THG_SETTINGS = {
            // action name part, field name
            {"ReflectedTemperature", "ReflTemp"},
            {"AtmosphericTemperature", "AtmTemp"},
            {"ObjectEmissivity", "Emissivity"},
            {"RelativeHumidity", "RelHum"},
            {"ObjectDistance", "Distance"},
            {"EstimatedAtmosphericTransimission", "EstAtmTrans"},
            {"ExternalOpticsTemperature", "ExtOptTemp"},
            {"ExternalOpticsTransmission", "ExtOptTrans"}};

    private static final String[][] REGIONAL = {
            // name, highest value (lowest is 1)
            {"DistanceUnit", "2"}, {"TempUnit", "2"}, {"DateFormat", "6"}, {"TimeFormat", "2"}};

    private HttpServer cgiServer;
    private HttpServer webServer;
    private ExecutorService executor;

    // sessions and control token
    private int nextSession = 1;
    private final Set<Integer> sessions = new HashSet<>();
    private int tokenHolder = -1;
    private int tokenRequester = -1;
    private long tokenRequestDeadline = 0;
    private int health = 0;

    // devices
    private final Map<String, Integer> enabled = new LinkedHashMap<>();
    private int activeCameraType = 4;
    private int ptMode = 0;
    private double azimuthSpeed = 0;
    private double elevationSpeed = 0;
    private int azimuthTimeToStop = 6;
    private int elevationTimeToStop = 6;
    private long dltvZoom = 0;
    private long irZoom = 0;
    private double[] irCrop = {0, 0, 0, 0};
    private final String destinationNet = "udp://127.0.0.1:5004";
    private final long analyticsChanged = System.currentTimeMillis() / 1000;

    // radiometry
    private final Map<String, Double> thgSettings = new HashMap<>();
    private final Map<String, Integer> regional = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private int nextAlarmId = 1;
    private double itemsChanged = System.currentTimeMillis() / 1000.0;

    // web
    private String friendlyName = "Stand-in sensor";
    private String model = "ZT-100";
    private String version = "2.4.1";
    private String uiUrl = "/ui/Android.xml";
    private String uiDefinition = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Controls/>\n";
    private final Map<String, byte[]> webFiles = new HashMap<>();
    private final Map<String, String> help = new HashMap<>();

    private final List<String> actionsReceived = new ArrayList<>();

    private static class Item {
        int type;
        int refMode;
        int index;
        int alarmId;
        int enable;
        double x, y, width, height;
        String name;
        double emissivity = 0.95, distance = 10.0, temperature = 293.15;
        int useParameters = 0;
        int alarmEnable = 0, condition = 3, result = 1;
        double threshold = 373.15, hysteresis = 1.0, duration = 0;
    }

    private SensorStandIn() {
        for (String type : new String[]{"SERVER", "PT", "DLTV", "IR", "VIDEO"}) enabled.put(type, 1);
        double[] values = {293.15, 293.15, 0.95, 0.5, 10.0, 0.98, 293.15, 1.0};
        for (int i = 0; i < THG_SETTINGS.length; i++) thgSettings.put(THG_SETTINGS[i][0], values[i]);
        for (String[] setting : REGIONAL) regional.put(setting[0], 1);
        help.put("/api/help/support/url", "https://support.example.com/zentetor");
        help.put("/api/help/support/phone", "+1 555 0100");
        help.put("/api/server/version", version);
        help.put("/api/help/webversion", "1.8.0");
        help.put("/api/help/recommendedserverversion", "2.4.1");
        help.put("/api/help/index", "Model: " + model + "\nSerial number: ZT100-000123\n"
                + "Pan/tilt: 360 deg continuous, 0.1-60 deg/s\nIR camera: 640x480, radiometric, 7.5-13.5 um\n"
                + "Day/low-light TV camera: 1920x1080, 30x optical zoom\nVideo: H.264 over UDP\nServer: " + version);
    }

    /*
    ** Start, stop, discovery
    */

    public static SensorStandIn start(int cgiPort, int webPort) throws IOException {
        SensorStandIn standIn = new SensorStandIn();
        standIn.loadUiFiles();
        standIn.executor = Executors.newCachedThreadPool();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        standIn.cgiServer = HttpServer.create(new InetSocketAddress(loopback, cgiPort), 64);
        standIn.cgiServer.createContext("/Nexus.cgi", standIn.new CgiHandler());
        if (webPort == cgiPort && cgiPort != 0) {
            standIn.webServer = standIn.cgiServer;
        } else {
            try {
                standIn.webServer = HttpServer.create(new InetSocketAddress(loopback, webPort), 64);
            } catch (IOException e) {
                standIn.cgiServer.stop(0);
                standIn.executor.shutdownNow();
                throw e;
            }
        }
        standIn.webServer.createContext("/", standIn.new WebHandler());
        standIn.cgiServer.setExecutor(standIn.executor);
        standIn.cgiServer.start();
        if (standIn.webServer != standIn.cgiServer) {
            standIn.webServer.setExecutor(standIn.executor);
            standIn.webServer.start();
        }
        return standIn;
    }

    public void stop() {
        cgiServer.stop(0);
        if (webServer != cgiServer) webServer.stop(0);
        executor.shutdownNow();
    }

    public int getCgiPort() {
        return cgiServer.getAddress().getPort();
    }

    public int getWebPort() {
        return webServer.getAddress().getPort();
    }

    /** Sends the UPnP alive message, LOCATION pointing at this stand-in's description. */
    public void sendAlive(int discoveryPort, String discoveryHost) {
        String message = "NOTIFY * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: http://127.0.0.1:" + getWebPort() + "/description.xml\r\n"
                + "NT: upnp:rootdevice\r\n"
                + "NTS: ssdp:alive\r\n"
                + "USN: uuid:" + uuid() + "::upnp:rootdevice\r\n\r\n";
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(discoveryHost), discoveryPort));
        } catch (IOException e) {
            System.err.println("SensorStandIn: alive message not sent: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int cgiPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sensor.cgiPort", 8090);
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("sensor.webPort", 80);
        int discoveryPort = args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("sensor.discoveryPort", 1900);
        SensorStandIn standIn = start(cgiPort, webPort);
        System.out.println("Sensor stand-in: CGI http://127.0.0.1:" + standIn.getCgiPort() + "/Nexus.cgi, web port "
                + standIn.getWebPort() + ", alive messages to 127.0.0.1:" + discoveryPort);
        while (true) {
            standIn.sendAlive(discoveryPort, "127.0.0.1");
            Thread.sleep(2000);
        }
    }

    /*
    ** State for tests
    */

    public synchronized int getTokenHolder() {
        settleToken();
        return tokenHolder;
    }

    /** Another client opens a session and asks for the token (Forced=0); returns its session. */
    public synchronized int requestTokenAsOtherClient() {
        int session = nextSession++;
        sessions.add(session);
        remoteControlRequest(session, false);
        return session;
    }

    /** 4 (DLTV) or 5 (IR). */
    public synchronized int getActiveCameraType() {
        return activeCameraType;
    }

    /** Azimuth and elevation speeds of the PT. */
    public synchronized double[] getPtSpeeds() {
        return new double[]{azimuthSpeed, elevationSpeed};
    }

    /** PT mode: 0 manual ... 4 parked, -1 not initialised (PTInitialize makes it 0). */
    public synchronized void setPtMode(int mode) {
        ptMode = mode;
    }

    /** Azimuth and elevation move timeouts (TimeToStop) of the PT. */
    public synchronized int[] getPtMoveTimeouts() {
        return new int[]{azimuthTimeToStop, elevationTimeToStop};
    }

    public synchronized void setPtMoveTimeouts(int azimuth, int elevation) {
        azimuthTimeToStop = azimuth;
        elevationTimeToStop = elevation;
    }

    /** Zoom percentage of the DLTV (4) or IR (5) camera. */
    public synchronized long getZoom(int deviceType) {
        return deviceType == 5 ? irZoom : dltvZoom;
    }

    /** The IR camera's crop configuration, fractions of the frame; all zero means no crop. */
    public synchronized void setIrCrop(double left, double top, double right, double bottom) {
        irCrop = new double[]{left, top, right, bottom};
    }

    /** The THG items as IRTHGItemsListGet lists them: "Type,RefMode,Index,AlarmId|...". */
    public synchronized String getThgItemList() {
        return itemList();
    }

    /** DistanceUnit, TempUnit, DateFormat or TimeFormat. */
    public synchronized int getRegionalSetting(String name) {
        return regional.get(name);
    }

    /** Every action received, in order of arrival. */
    public synchronized List<String> getActionsReceived() {
        return new ArrayList<>(actionsReceived);
    }

    /** A THG item (type 1 spot, 2 box; reference mode 1) under the names the sensor answers with. */
    public synchronized JSONObject getThgItem(int type, int index) throws JSONException {
        Item item = findOrNull(type, 1, index);
        JSONObject r = new JSONObject();
        putFrame(r, item);
        r.put("Emissivity", item.emissivity).put("Distance", item.distance).put("UseParameters", item.useParameters);
        r.put("AlarmEnable", item.alarmEnable).put("Condition", item.condition).put("Result", item.result);
        return r.put("Value", item.threshold).put("Hysteresis", item.hysteresis).put("Duration", item.duration);
    }

    public synchronized void setUiDefinition(String xml) {
        uiDefinition = xml;
    }

    public synchronized void putWebFile(String path, byte[] bytes) {
        webFiles.put(path, bytes);
    }

    public synchronized void setUiDefinitionAnswer(String model, String version, String url) {
        this.model = model;
        this.version = version;
        this.uiUrl = url;
    }

    /*
    ** CGI
    */

    private static class Refusal extends Exception {
        final int code;
        final boolean asError;

        Refusal(int code, boolean asError, String message) {
            super(message);
            this.code = code;
            this.asError = asError;
        }
    }

    private class CgiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> fields = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
            }
            String action = fields.containsKey("action") ? fields.get("action") : "";
            JSONObject answer = new JSONObject();
            try {
                JSONObject content;
                try {
                    content = answer(action, fields);
                    content.put("Return Code", 0);
                    content.put("Return String", "OK");
                    answer.put(action, content);
                } catch (Refusal refusal) {
                    content = new JSONObject();
                    content.put("Return Code", refusal.code);
                    content.put("Return String", refusal.getMessage());
                    answer.put(refusal.asError ? "error" : action, content);
                } catch (RuntimeException e) {
                    // a parameter that is missing or not a number
                    content = new JSONObject();
                    content.put("Return Code", 14);
                    content.put("Return String", "Parameter out of range");
                    answer.put(action, content);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String action, Map<String, String> p) throws Refusal, JSONException {
        actionsReceived.add(action);
        settleToken();
        int session = p.containsKey("session") ? parseInt(p.get("session"), -1) : -1;
        if (!action.equals("SERVERWhoAmI") && !sessions.contains(session)) {
            throw new Refusal(15, true, "Invalid session");
        }
        String type = action.startsWith("SERVER") ? "SERVER" : action.startsWith("PT") ? "PT"
                : action.startsWith("DLTV") ? "DLTV" : action.startsWith("IR") ? "IR"
                : action.startsWith("VIDEO") ? "VIDEO" : null;
        if (type == null) throw new Refusal(7, true, "Invalid function");
        if (p.containsKey("DeviceID")) {
            int deviceId = parseInt(p.get("DeviceID"), -1);
            boolean known = type.equals("SERVER") ? deviceId >= SERVER_ID && deviceId <= VIDEO_ID : deviceId == idOf(type);
            if (!known) throw new Refusal(6, true, "Invalid device id");
        }
        if (enabled.get(type) == 0) throw new Refusal(22, false, "Function not available");

        JSONObject r = new JSONObject();
        switch (action) {
            /* SERVER */
            case "SERVERWhoAmI":
                int id = nextSession++;
                sessions.add(id);
                r.put("Id", id);
                break;
            case "SERVERNetworkConfigGet":
                r.put("Config", "STATIC,lo,127.0.0.1,255.0.0.0,127.0.0.1");
                break;
            case "SERVERDeviceConfigGet":
                JSONArray config = new JSONArray();
                int[] driverIds = {0, 3, 7, 9, 2};
                int i = 0;
                for (Map.Entry<String, Integer> device : enabled.entrySet()) {
                    JSONObject entry = new JSONObject();
                    entry.put("DeviceType", device.getKey());
                    entry.put("DeviceId", idOf(device.getKey()));
                    entry.put("DriverId", driverIds[i++]);
                    entry.put("Enabled", device.getValue());
                    config.put(entry);
                }
                r.put("Config", config);
                break;
            case "SERVERLastNMEAGet":
                r.put("Token_ID", tokenHolder);
                r.put("Health", health);
                r.put("Remote_Request", tokenRequester != -1 ? 1 : 0);
                r.put("Countdown", tokenRequester != -1 ? (int) Math.max(1, (tokenRequestDeadline - System.currentTimeMillis() + 999) / 1000) : 0);
                break;
            case "SERVERRemoteControlRequest":
                remoteControlRequest(session, parseInt(p.get("Forced"), 0) == 1);
                r.put("Token", tokenHolder);
                break;
            case "SERVERRemoteControlRelease":
                if (tokenHolder != session) throw new Refusal(15, false, "Permission denied");
                tokenHolder = tokenRequester;
                tokenRequester = -1;
                r.put("Token", tokenHolder);
                break;
            case "SERVERActiveCameraToggle":
                activeCameraType = activeCameraType == 4 ? 5 : 4;
                r.put("Type", activeCameraType);
                r.put("Id", activeCameraType == 4 ? DLTV_ID : IR_ID);
                break;
            case "SERVERActiveCameraSet":
                int cameraType = Integer.parseInt(p.get("Type"));
                int cameraId = Integer.parseInt(p.get("Id"));
                if (!((cameraType == 4 && cameraId == DLTV_ID) || (cameraType == 5 && cameraId == IR_ID))) {
                    throw new Refusal(6, false, "Invalid device id");
                }
                activeCameraType = cameraType;
                break;
            case "SERVERUIDefinitionGet":
                r.put("Model", model);
                r.put("Version", version);
                r.put("URL", uiUrl);
                break;
            case "SERVERDriverNameGet":
                int driverType = Integer.parseInt(p.get("Type"));
                int driverDevice = Integer.parseInt(p.get("Id"));
                String driverDeviceType = NAMES.get(driverType);
                if (driverDeviceType == null || idOf(driverDeviceType) != driverDevice) throw new Refusal(6, false, "Invalid device id");
                r.put("Name", "Stand-in " + driverDeviceType + " driver");
                break;

            /* PT */
            case "PTStop":
                azimuthSpeed = 0;
                elevationSpeed = 0;
                break;
            case "PTLastNMEAGet":
                r.put("Mode", ptMode);
                r.put("Azimuth_Speed", azimuthSpeed);
                r.put("Elevation_Speed", elevationSpeed);
                break;
            case "PTModeGet":
                r.put("Mode", ptMode);
                break;
            case "PTInitialize":
                ptMode = 0;
                break;
            case "PTSpeedModeSet":
                azimuthSpeed = Double.parseDouble(p.get("Azimuth_Speed"));
                elevationSpeed = Double.parseDouble(p.get("Elevation_Speed"));
                break;
            case "PTElevationMoveTimeoutGet":
                r.put("TimeToStop", elevationTimeToStop);
                break;
            case "PTAzimuthMoveTimeoutGet":
                r.put("TimeToStop", azimuthTimeToStop);
                break;
            case "PTElevationMoveTimeoutSet":
                elevationTimeToStop = Integer.parseInt(p.get("TimeToStop"));
                break;
            case "PTAzimuthMoveTimeoutSet":
                azimuthTimeToStop = Integer.parseInt(p.get("TimeToStop"));
                break;

            /* DLTV */
            case "DLTVLastNMEAGet":
                r.put("ActiveSource", activeCameraType == 4 ? 1 : 0);
                r.put("Zoom", dltvFieldOfView());
                r.put("Zoom_pctg", dltvZoom);
                break;
            case "DLTVZoomPercentageSet":
                dltvZoom = percentage(p.get("Zoom"));
                break;
            case "DLTVZoomStop":
            case "IRZoomStop":
                break;
            case "DLTVZoomPercentageGet":
                r.put("Zoom", dltvZoom);
                break;
            case "DLTVCropConfigGet":
                putCrop(r, new double[]{0, 0, 0, 0});
                break;

            /* IR */
            case "IRLastNMEAGet":
                r.put("ActiveSource", activeCameraType == 5 ? 1 : 0);
                r.put("FOV", irFieldOfView());
                r.put("Zoom_Pctg", irZoom);
                r.put("THG_ItemsChangedTimestamp", itemsChanged);
                break;
            case "IRZoomPercentageSet":
                irZoom = percentage(p.get("Zoom"));
                break;
            case "IRZoomPercentageGet":
                r.put("Zoom", irZoom);
                break;
            case "IRCropConfigGet":
                putCrop(r, irCrop);
                break;
            case "IRElectronicZoomMagnificationGet":
                r.put("Electronic_Zoom", 1.0 + irZoom * 0.03);
                break;
            case "IRTHGDataAvailableGet":
                r.put("Data", 1);
                break;
            case "IRTHGDataAvailable":
                r.put("Data", true);
                break;
            case "IRTHGRegionalSettingsGet":
                for (String[] setting : REGIONAL) r.put(setting[0], regional.get(setting[0]));
                break;
            case "IRTHGRegionalSettingsSet":
                Map<String, Integer> values = new HashMap<>();
                for (String[] setting : REGIONAL) {
                    int value = Integer.parseInt(p.get(setting[0]));
                    if (value < 1 || value > Integer.parseInt(setting[1])) throw new Refusal(14, false, "Parameter out of range");
                    values.put(setting[0], value);
                }
                regional.putAll(values);
                break;
            case "IRTHGItemsListGet":
                r.put("Number", items.size());
                r.put("List", itemList());
                break;
            case "IRTHGItemStatusDataGet":
                r.put("Data", statusData(findByAlarmId(parseInt(p.get("AlarmId"), -1))));
                break;

            /* VIDEO */
            case "VIDEOLastNMEAGet":
                r.put("Source_Type", activeCameraType);
                r.put("Source_Id", activeCameraType == 4 ? DLTV_ID : IR_ID);
                r.put("Destination_net", destinationNet);
                r.put("CODEC_Format", 4);
                r.put("Width", 640);
                r.put("Height", 480);
                r.put("Bitrate", 2000000);
                r.put("AnalyticsChangedTimestamp", analyticsChanged);
                break;

            default:
                if (!answerThg(action, p, r)) throw new Refusal(7, true, "Invalid function");
        }
        return r;
    }

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(0, "SERVER");
        NAMES.put(1, "PT");
        NAMES.put(4, "DLTV");
        NAMES.put(5, "IR");
        NAMES.put(12, "VIDEO");
    }

    private static int idOf(String type) {
        switch (type) {
            case "PT":
                return PT_ID;
            case "DLTV":
                return DLTV_ID;
            case "IR":
                return IR_ID;
            case "VIDEO":
                return VIDEO_ID;
            default:
                return SERVER_ID;
        }
    }

    /** The token goes to the asker when free, forced or already its own; else the asker waits. */
    private void remoteControlRequest(int session, boolean forced) {
        if (tokenHolder == -1 || tokenHolder == session || forced) {
            tokenHolder = session;
            if (tokenRequester == session) tokenRequester = -1;
        } else if (tokenRequester == -1) {
            tokenRequester = session;
            tokenRequestDeadline = System.currentTimeMillis() + TOKEN_COUNTDOWN_SECONDS * 1000L;
        }
    }

    /** A waiting asker gets the token when the holder lets the countdown run out. */
    private void settleToken() {
        if (tokenRequester != -1 && System.currentTimeMillis() >= tokenRequestDeadline) {
            tokenHolder = tokenRequester;
            tokenRequester = -1;
        }
    }

    private long percentage(String text) throws Refusal {
        long value = Long.parseLong(text);
        if (value < 0 || value > 100) throw new Refusal(14, false, "Parameter out of range");
        return value;
    }

    /** Horizontal field of view in degrees, 58 wide to 2 at full zoom. */
    private double dltvFieldOfView() {
        return 58.0 - dltvZoom * 0.56;
    }

    private double irFieldOfView() {
        return 24.0 - irZoom * 0.18;
    }

    private static void putCrop(JSONObject r, double[] crop) throws JSONException {
        r.put("Left", crop[0]);
        r.put("Top", crop[1]);
        r.put("Right", crop[2]);
        r.put("Bottom", crop[3]);
    }

    /*
    ** Radiometry (THG)
    */

    private boolean answerThg(String action, Map<String, String> p, JSONObject r) throws Refusal, JSONException {
        for (String[] setting : THG_SETTINGS) {
            if (action.equals("IRTHG" + setting[0] + "Get")) {
                r.put(setting[1], thgSettings.get(setting[0]));
                return true;
            }
            if (action.equals("IRTHG" + setting[0] + "Set")) {
                thgSettings.put(setting[0], Double.parseDouble(p.get(setting[1])));
                return true;
            }
        }
        int type = action.startsWith("IRTHGSpot") ? 1 : action.startsWith("IRTHGBox") ? 2 : 0;
        String what = type == 1 ? action.replace("IRTHGSpot", "") : type == 2 ? action.replace("IRTHGBox", "") : null;
        if (what != null) {
            switch (what) {
                case "Add":
                    int refMode = Integer.parseInt(p.get("RefMode"));
                    int count = 0;
                    for (Item item : items) if (item.type == type) count++;
                    if (count >= MAX_ITEMS_PER_TYPE || (refMode != 1 && refMode != 2)) throw new Refusal(14, false, "Parameter out of range");
                    Item item = new Item();
                    item.type = type;
                    item.refMode = refMode;
                    item.index = 1;
                    while (findOrNull(type, refMode, item.index) != null) item.index++;
                    item.alarmId = nextAlarmId++;
                    item.name = (type == 1 ? "Spot" : "Box") + item.index;
                    setFrame(item, p);
                    item.result = type == 1 ? 1 : 2;
                    items.add(item);
                    changed();
                    r.put("Index", item.index);
                    return true;
                case "Remove":
                    items.remove(find(type, p));
                    changed();
                    return true;
                case "Set":
                    setFrame(find(type, p), p);
                    changed();
                    return true;
                case "NameSet":
                    find(type, p).name = p.get("Name");
                    changed();
                    return true;
                case "EnableSet":
                    find(type, p).enable = Integer.parseInt(p.get("Enable"));
                    changed();
                    return true;
                default:
                    return false;
            }
        }
        if (!action.startsWith("IRTHG") || !(action.endsWith("Get") || action.endsWith("Set"))) return false;
        String name = action.substring(5, action.length() - 3);
        boolean set = action.endsWith("Set");
        Item item = null;
        if (name.equals("LocalObjectParameters") || name.equals("UseLocalObjectParameters") || name.startsWith("Alarm")) {
            item = find(Integer.parseInt(p.get("ItemType")), p);
        }
        switch (name) {
            case "LocalObjectParameters":
                if (!set) return false;
                double emissivity = Double.parseDouble(p.get("Emissivity"));
                double distance = Double.parseDouble(p.get("Distance"));
                double temperature = Double.parseDouble(p.get("Temperature"));
                if (emissivity <= 0 || emissivity > 1) throw new Refusal(14, false, "Parameter out of range");
                item.emissivity = emissivity;
                // The app sends -1 for a distance or temperature it has not read yet: kept as is
                if (distance >= 0) item.distance = distance;
                if (temperature >= 0) item.temperature = temperature;
                break;
            case "UseLocalObjectParameters":
                if (set) item.useParameters = Integer.parseInt(p.get("UseParameters"));
                else r.put("UseParameters", item.useParameters);
                break;
            case "AlarmId":
                if (set) return false;
                r.put("AlarmId", item.alarmId);
                break;
            case "AlarmEnable":
                if (!set) return false;
                item.alarmEnable = Integer.parseInt(p.get("Enable"));
                break;
            case "AlarmConditionType":
                if (!set) return false;
                item.condition = Integer.parseInt(p.get("Condition"));
                break;
            case "AlarmResultType":
                if (!set) return false;
                item.result = Integer.parseInt(p.get("Result"));
                break;
            case "AlarmThresholdValue":
                if (!set) return false;
                item.threshold = Double.parseDouble(p.get("Value"));
                break;
            case "AlarmHysteresis":
                if (set) item.hysteresis = Double.parseDouble(p.get("Hysteresis"));
                else r.put("Hysteresis", item.hysteresis);
                break;
            case "AlarmDuration":
                if (set) {
                    double duration = Double.parseDouble(p.get("Duration"));
                    if (duration < 0 || duration > 32762) throw new Refusal(14, false, "Parameter out of range");
                    item.duration = duration;
                } else {
                    r.put("Duration", item.duration);
                }
                break;
            default:
                return false;
        }
        if (set) changed();
        return true;
    }

    private void changed() {
        itemsChanged = Math.max(System.currentTimeMillis() / 1000.0, itemsChanged + 0.001);
    }

    private Item find(int type, Map<String, String> p) throws Refusal {
        return find(type, parseInt(p.get("RefMode"), -1), p.get("Index"));
    }

    private Item find(int type, int refMode, String index) throws Refusal {
        Item item = findOrNull(type, refMode, parseInt(index, -1));
        if (item == null) throw new Refusal(14, false, "No such item");
        return item;
    }

    private Item findOrNull(int type, int refMode, int index) {
        for (Item item : items) {
            if (item.type == type && item.refMode == refMode && item.index == index) return item;
        }
        return null;
    }

    private Item findByAlarmId(int alarmId) throws Refusal {
        for (Item item : items) {
            if (item.alarmId == alarmId) return item;
        }
        throw new Refusal(14, false, "No such item");
    }

    private static void setFrame(Item item, Map<String, String> p) {
        if (p.containsKey("Enable")) item.enable = Integer.parseInt(p.get("Enable"));
        item.x = Double.parseDouble(p.get("XCoord"));
        item.y = Double.parseDouble(p.get("YCoord"));
        if (item.type == 2) {
            item.width = Double.parseDouble(p.get("Width"));
            item.height = Double.parseDouble(p.get("Height"));
        }
    }

    /** Spots by their point, boxes by their centre and size (as the app sends them and reads the status). */
    private static void putFrame(JSONObject r, Item item) throws JSONException {
        r.put("XCoord", item.x);
        r.put("YCoord", item.y);
        if (item.type == 2) {
            r.put("Width", item.width);
            r.put("Height", item.height);
        }
    }

    private String itemList() {
        StringBuilder list = new StringBuilder();
        for (Item item : items) {
            if (list.length() > 0) list.append('|');
            list.append(item.type).append(',').append(item.refMode).append(',').append(item.index).append(',').append(item.alarmId);
        }
        return list.toString();
    }

    /** The scene: 20 C at the top left corner, warmer to the right and downwards (Kelvin). */
    private static double sceneTemperature(double x, double y) {
        return 293.15 + 0.2 * x + 0.1 * y;
    }

    /** Status sentence: 28 fields for a spot, 35 for a box (see the app's status field lists). */
    private String statusData(Item item) {
        String now = number(System.currentTimeMillis() / 1000.0);
        boolean own = item.useParameters == 1;
        double emissivity = own ? item.emissivity : thgSettings.get("ObjectEmissivity");
        double distance = own ? item.distance : thgSettings.get("ObjectDistance");
        double ambient = own ? item.temperature : thgSettings.get("ReflectedTemperature");
        boolean geo = item.refMode == 2;
        List<String> f = new ArrayList<>();
        f.add(item.type == 1 ? "$THGSPOT" : "$THGAREA");
        f.add(String.valueOf(IR_ID));
        f.add(now);
        f.add(now);
        f.add(String.valueOf(item.enable != 0 ? 1 : 0));
        f.add(String.valueOf(item.alarmId));
        f.add(String.valueOf(item.type));
        f.add(String.valueOf(item.index));
        f.add(String.valueOf(item.refMode));
        f.add(String.valueOf(item.enable));
        f.add(item.name.replace(',', ' '));
        double value;
        if (item.type == 1) {
            value = sceneTemperature(item.x, item.y);
            f.add(String.valueOf(alarmState(item, value)));
            f.add(String.valueOf(item.index));
            f.add(number(value));
            f.add(number(emissivity));
            f.add(number(distance));
            f.add(number(item.x));
            f.add(number(item.y));
            f.add(number(geo ? item.x : 0));
            f.add(number(geo ? item.y : 0));
        } else {
            double min = sceneTemperature(item.x - item.width / 2, item.y - item.height / 2);
            double max = sceneTemperature(item.x + item.width / 2, item.y + item.height / 2);
            double average = sceneTemperature(item.x, item.y);
            value = item.result == 2 ? max : item.result == 3 ? min : average;
            f.add(String.valueOf(alarmState(item, value)));
            f.add(String.valueOf(item.index));
            f.add(number(min));
            f.add(number(max));
            f.add(number(average));
            f.add(number(average));
            f.add(number(emissivity));
            f.add(number(distance));
            f.add(number(item.x));
            f.add(number(item.y));
            f.add(number(item.width));
            f.add(number(item.height));
            f.add(number(geo ? item.x : 0));
            f.add(number(geo ? item.y : 0));
            f.add(number(geo ? item.width : 0));
            f.add(number(geo ? item.height : 0));
        }
        f.add(number(ambient));
        f.add("0.000000");
        f.add("0.000000");
        f.add("0.0");
        f.add(number(item.threshold));
        f.add(String.valueOf(item.condition));
        f.add(String.valueOf(item.result));
        f.add(String.valueOf(item.alarmEnable));
        return String.join(",", f);
    }

    private static int alarmState(Item item, double value) {
        if (item.alarmEnable != 1) return 0;
        boolean on = item.condition == 1 ? value < item.threshold
                : item.condition == 2 ? Math.abs(value - item.threshold) <= item.hysteresis
                : value > item.threshold;
        return on ? 1 : 0;
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /*
    ** Web paths (port 80 for the app)
    */

    private class WebHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String text = null;
            String contentType = "text/plain; charset=utf-8";
            byte[] bytes = null;
            int port = getCgiPort();
            synchronized (SensorStandIn.this) {
                if (path.equals("/api/server/nexuscgi/ports")) {
                    text = "{\"returnCode\":\"1\",\"port\":[" + port + "]}";
                    contentType = "application/json";
                } else if (path.equals("/api/server/nexuscgi/port") || path.equals("/getCgiPort.php")) {
                    text = "{\"returnCode\":\"1\",\"port\":\"" + port + "\"}";
                    contentType = "application/json";
                } else if (path.equals("/general_status.php")) {
                    text = "OK";
                } else if (path.equals("/download.php") && "file=ini".equals(query)) {
                    text = "[SERVER Configuration]\nName=" + friendlyName + "\n"
                            + "[INTERFACE Configuration 1]\nType=Nexus CGI Interface\nPort=" + port + "\n";
                } else if (path.equals("/description.xml")) {
                    contentType = "text/xml; charset=utf-8";
                    text = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                            + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                            + "<deviceType>urn:schemas-upnp-org:device:basic:1</deviceType>\n"
                            + "<friendlyName>" + friendlyName + "</friendlyName>\n"
                            + "<manufacturer>Zentetor</manufacturer>\n<modelName>" + model + "</modelName>\n"
                            + "<UDN>uuid:" + uuid() + "</UDN>\n</device>\n</root>\n";
                } else if (help.containsKey(path)) {
                    text = path.equals("/api/server/version") ? version : help.get(path);
                } else if (path.equals(uiUrl)) {
                    contentType = "text/xml; charset=utf-8";
                    text = uiDefinition;
                } else if (webFiles.containsKey(path)) {
                    contentType = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    bytes = webFiles.get(path);
                }
            }
            if (text != null) bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, contentType, bytes);
        }
    }

    private String uuid() {
        return "5a3e0000-0000-4000-8000-" + String.format(Locale.ROOT, "%012d", getCgiPort());
    }

    private void loadUiFiles() throws IOException {
        File ui = new File(System.getProperty("sensor.ui", "stubs/ui/Android.xml"));
        if (ui.isFile()) uiDefinition = new String(Files.readAllBytes(ui.toPath()), StandardCharsets.UTF_8);
        File[] icons = new File(ui.getParentFile(), "icons").listFiles();
        if (icons != null) {
            for (File icon : icons) webFiles.put("/ui/icons/" + icon.getName(), Files.readAllBytes(icon.toPath()));
        }
    }

    /*
    ** Helpers
    */

    private static void parseForm(String form, Map<String, String> fields) throws IOException {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
