/*
 * Stand-in for the LBS tracking server (test side), on http://127.0.0.1:18081/. REST: POST api/devices
 * registers a device (one id per EquipmentIdentity). SignalR hub "Device" over ASP.NET SignalR 2 long
 * polling under signalr/ (negotiate, connect, poll, send, abort): Connected is answered with PutDeviceInfo
 * and PutStatusInfo (from standin/tracking/tracking.json), PostTrack stores the tracks, SentCenterPush
 * marks a centre push acknowledged; pushCenterMessage (a message, command 1) and pushLocationRequest (command 2,
 * answered by the device with a track carrying the push's id) queue a PostCenterPush for a device (sent once it
 * has said Connected). State is what the app sent plus that data file.
 */
package standin.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Answers the ASP.NET SignalR 2 long-polling calls in a reduced form. Negotiate hands out one
 * random UUID as both ConnectionToken and ConnectionId, whereas the library issues a protected
 * token that differs from the id. A poll with nothing queued comes back empty after
 * POLL_HOLD_MILLIS, two seconds, whereas the library holds a poll open for up to its connection
 * timeout, 110 seconds by default.
 */
public class TrackingServer {
    public static final int PORT = 18081;
    /** How long a poll is held open when nothing is queued. */
    static final long POLL_HOLD_MILLIS = 2000;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> deviceIdByEquipment = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> tracks = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> pendingPushes = new HashMap<>();
    private final Set<String> acknowledged = ConcurrentHashMap.newKeySet();
    private int pushCount;

    /** One long-polling connection: its token, the device that said Connected on it, its queued messages. */
    private static class Connection {
        final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        volatile String deviceId;
        int messageId;
        volatile boolean aborted;
    }

    private TrackingServer() throws IOException {
        try (InputStream in = TrackingServer.class.getResourceAsStream("/standin/tracking/tracking.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TrackingServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/devices", this::devices);
        server.createContext("/signalr/", this::signalr);
    }

    public static TrackingServer start() throws IOException {
        TrackingServer s = new TrackingServer();
        s.server.start();
        return s;
    }

    public void stop() {
        for (Connection c : connections.values()) {
            c.aborted = true;
            c.queue.offer(new JSONObject());
        }
        server.stop(0);
    }

    /** Queues a message centre push (command 1) for the device; returns its CenterPushId. */
    public String pushCenterMessage(String deviceId, String authKey, String contents) {
        return push(deviceId, 1, authKey, contents);
    }

    /** Queues a location request (command 2) for the device; returns its CenterPushId, which the answering track carries. */
    public String pushLocationRequest(String deviceId, String authKey) {
        return push(deviceId, 2, authKey, "");
    }

    private synchronized String push(String deviceId, int command, String authKey, String contents) {
        String id = "cp" + (++pushCount);
        try {
            JSONObject push = new JSONObject().put("CenterPushId", id).put("Command", command)
                    .put("AuthKey", authKey).put("Contents", contents);
            pendingPushes.computeIfAbsent(deviceId, k -> new ArrayList<>())
                    .add(hubMessage("PostCenterPush", new JSONObject().put("CenterPush", push)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        flushPushes(deviceId);
        return id;
    }

    public List<JSONObject> tracks(String deviceId) {
        return new ArrayList<>(tracks.getOrDefault(deviceId, List.of()));
    }

    public boolean isAcknowledged(String centerPushId) {
        return acknowledged.contains(centerPushId);
    }

    public JSONObject device(String deviceId) {
        return devices.get(deviceId);
    }

    /** True while a connection of the device is open. */
    public boolean isConnected(String deviceId) {
        return connections.values().stream().anyMatch(c -> deviceId.equals(c.deviceId));
    }

    private synchronized void flushPushes(String deviceId) {
        List<JSONObject> pending = pendingPushes.get(deviceId);
        if (pending == null) {
            return;
        }
        for (Connection c : connections.values()) {
            if (deviceId.equals(c.deviceId)) {
                c.queue.addAll(pending);
                pending.clear();
                return;
            }
        }
    }

    private void devices(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(body(ex));
            String equipment = req.getString("EquipmentIdentity");
            String id = deviceIdByEquipment.computeIfAbsent(equipment, k -> "dev-" + (deviceIdByEquipment.size() + 1));
            devices.put(id, req);
            reply(ex, 200, new JSONObject().put("Success", true).put("Message", "").put("DeviceId", id));
        } catch (JSONException e) {
            reply(ex, 400, e.getMessage());
        }
    }

    private void signalr(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/signalr/".length());
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("negotiate")) {
                String token = UUID.randomUUID().toString();
                connections.put(token, new Connection());
                reply(ex, 200, new JSONObject().put("Url", "/signalr").put("ConnectionToken", token)
                        .put("ConnectionId", token).put("ProtocolVersion", "1.3").put("TryWebSockets", false)
                        .put("DisconnectTimeout", 30.0).put("LongPollDelay", 0.0));
                return;
            }
            Connection c = connections.get(query.getOrDefault("connectionToken", ""));
            if (c == null) {
                reply(ex, 403, "unknown connection");
                return;
            }
            switch (path) {
                case "connect" -> reply(ex, 200, new JSONObject().put("C", String.valueOf(c.messageId)).put("S", 1).put("M", new JSONArray()));
                case "poll" -> poll(ex, c);
                case "send" -> send(ex, c, new JSONObject(form(body(ex)).get("data")));
                case "abort" -> {
                    connections.values().remove(c);
                    c.aborted = true;
                    c.queue.offer(new JSONObject());
                    reply(ex, 200, "");
                }
                default -> reply(ex, 404, path);
            }
        } catch (JSONException e) {
            reply(ex, 400, e.getMessage());
        }
    }

    private void poll(HttpExchange ex, Connection c) throws IOException, JSONException {
        JSONArray messages = new JSONArray();
        try {
            JSONObject first = c.queue.poll(POLL_HOLD_MILLIS, TimeUnit.MILLISECONDS);
            if (first != null && !c.aborted) {
                messages.put(first);
                for (JSONObject m; (m = c.queue.poll()) != null; ) {
                    messages.put(m);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JSONObject result = new JSONObject().put("C", String.valueOf(c.messageId += messages.length())).put("M", messages);
        if (c.aborted) {
            result.put("D", 1);
        }
        reply(ex, 200, result);
    }

    private void send(HttpExchange ex, Connection c, JSONObject invocation) throws IOException, JSONException {
        String id = invocation.getString("I");
        JSONObject arg = invocation.getJSONArray("A").getJSONObject(0);
        switch (invocation.getString("M")) {
            case "Connected" -> {
                c.deviceId = arg.getString("DeviceId");
                c.queue.add(hubMessage("PutDeviceInfo", new JSONObject().put("Device", data.getJSONObject("Device"))));
                c.queue.add(hubMessage("PutStatusInfo", new JSONObject().put("Status", data.getJSONArray("Status"))));
                flushPushes(c.deviceId);
            }
            case "PostTrack" -> {
                List<JSONObject> list = tracks.computeIfAbsent(arg.getString("DeviceId"), k -> new ArrayList<>());
                JSONArray posted = arg.getJSONArray("Tracks");
                synchronized (list) {
                    for (int i = 0; i < posted.length(); i++) {
                        list.add(posted.getJSONObject(i));
                    }
                }
            }
            case "SentCenterPush" -> acknowledged.add(arg.getString("CenterPushId"));
            default -> {
                reply(ex, 200, new JSONObject().put("I", id).put("E", "'" + invocation.getString("M") + "' method could not be resolved."));
                return;
            }
        }
        reply(ex, 200, new JSONObject().put("I", id).put("R", true));
    }

    private static JSONObject hubMessage(String method, JSONObject arg) throws JSONException {
        return new JSONObject().put("H", "Device").put("M", method).put("A", new JSONArray().put(arg));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
