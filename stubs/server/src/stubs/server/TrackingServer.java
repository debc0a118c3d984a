/*
 * Stand-in for the tracking server (it commands GPS devices, which no machine here has). It serves
 * the REST and WebSocket API that the app calls, on okhttp3 mockwebserver at 127.0.0.1, from a JSON
 * data file given at its start. Run: TrackingServer PORT DATA_FILE
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the app's API from the JSON data held in memory, with every time field moved by whole
 * seconds so that the data's recordedAt becomes the moment of start. Unlike the tracking server,
 * which reaches real devices, a sent command is only stored, printed and echoed back. Live
 * positions are the data's "live" list, replayed to each newly opened socket one per second and
 * stamped with the current time. Every login gets the same session cookie, and any request that
 * carries it is served as the first user in the data, whichever user logged in.
 */
public final class TrackingServer extends Dispatcher {
    /** Fields that hold a moment; they are moved so that the data's "recordedAt" becomes now. */
    private static final List<String> TIMES = Arrays.asList(
            "fixTime", "deviceTime", "serverTime", "lastUpdate", "startTime", "endTime", "eventTime");

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode data;
    private final String session = UUID.randomUUID().toString();
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService live = Executors.newSingleThreadScheduledExecutor();
    private final List<JsonNode> commands = new ArrayList<>();

    public TrackingServer(File dataFile) throws IOException {
        data = (ObjectNode) mapper.readTree(dataFile);
        // Whole seconds, as the app asks for periods in whole seconds.
        long shift = (System.currentTimeMillis() - Instant.parse(data.path("recordedAt").asText()).toEpochMilli()) / 1000 * 1000;
        moveTimes(data, shift);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(new File(args[1]));
        server.start(Integer.parseInt(args[0]));
        System.out.println("Tracking server stand-in on " + server.url());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
        live.shutdownNow();
    }

    /** The address the app saves as "url": no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public synchronized List<JsonNode> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized JsonNode user(long id) {
        return find(data.path("users"), "id", id);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        try {
            if (method.equals("POST") && path.equals("/api/session")) {
                Map<String, String> form = form(request.getBody().readUtf8());
                JsonNode user = login(form.get("email"), form.get("password"));
                if (user == null) {
                    return new MockResponse().setResponseCode(401);
                }
                return json(((ObjectNode) user.deepCopy()).without("password"))
                        .addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            }
            JsonNode user = authorised(request);
            if (user == null) {
                return new MockResponse().setResponseCode(401);
            }
            if (path.equals("/api/socket")) {
                return new MockResponse().withWebSocketUpgrade(new Socket());
            } else if (path.equals("/api/devices")) {
                return json(data.path("devices"));
            } else if (path.equals("/api/positions")) {
                if (url.queryParameter("id") != null) {
                    return json(rows("positions", "id", ids(url, "id"), null, null, null));
                }
                return json(latestPositions());
            } else if (path.equals("/api/commands/types")) {
                return json(data.path("commandTypes"));
            } else if (method.equals("POST") && path.equals("/api/commands/send")) {
                JsonNode command = mapper.readTree(request.getBody().readUtf8());
                commands.add(command);
                System.out.println("Command: " + command);
                return json(command);
            } else if (path.startsWith("/api/reports/")) {
                return json(report(path.substring("/api/reports/".length()), url));
            } else if (path.equals("/api/users/notifications") && method.equals("GET")) {
                return json(data.path("notifications"));
            } else if (path.equals("/api/users/notifications")) {
                long id = Long.parseLong(url.queryParameter("id"));
                ObjectNode setting = (ObjectNode) find(data.path("notifications"), "id", id);
                if (setting == null) {
                    setting = ((ArrayNode) data.path("notifications")).addObject().put("id", id);
                }
                setting.put("type", url.queryParameter("type"))
                        .put("userId", Long.parseLong(url.queryParameter("userId")))
                        .put("web", Boolean.parseBoolean(url.queryParameter("web")));
                return json(setting);
            } else if (method.equals("PUT") && path.equals("/api/users/" + user.path("id").asLong())) {
                ObjectNode changed = (ObjectNode) mapper.readTree(request.getBody().readUtf8());
                if (changed.path("password").isNull() || changed.path("password").isMissingNode()) {
                    changed.set("password", user.path("password"));
                }
                ArrayNode users = (ArrayNode) data.path("users");
                users.set(indexOf(users, user), changed);
                return json(changed.deepCopy().without("password"));
            }
            return new MockResponse().setResponseCode(404);
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private JsonNode login(String email, String password) {
        for (JsonNode user : data.path("users")) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The user of a request: by the session cookie, or by Basic credentials. */
    private JsonNode authorised(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie != null && cookie.contains("JSESSIONID=" + session)) {
            return data.path("users").path(0);
        }
        for (JsonNode user : data.path("users")) {
            String basic = Credentials.basic(user.path("email").asText(), user.path("password").asText());
            if (basic.equals(request.getHeader("Authorization"))) {
                return user;
            }
        }
        return null;
    }

    private ArrayNode report(String kind, HttpUrl url) {
        List<Long> devices = ids(url, "deviceId");
        Instant from = Instant.parse(url.queryParameter("from"));
        Instant to = Instant.parse(url.queryParameter("to"));
        switch (kind) {
            case "route":
                return rows("positions", "deviceId", devices, "fixTime", from, to);
            case "trips":
                return rows("trips", "deviceId", devices, "startTime", from, to);
            case "stops":
                return rows("stops", "deviceId", devices, "startTime", from, to);
            case "events":
                return rows("events", "deviceId", devices, "eventTime", from, to);
            case "summary":
                return rows("summary", "deviceId", devices, null, null, null);
            default:
                throw new IllegalArgumentException("no report " + kind);
        }
    }

    /** The rows of a data list whose key is one of the values and whose time lies in from..to. */
    private ArrayNode rows(String list, String key, List<Long> values, String time, Instant from, Instant to) {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode row : data.path(list)) {
            if (values.contains(row.path(key).asLong()) && (time == null
                    || !Instant.parse(row.path(time).asText()).isBefore(from)
                    && !Instant.parse(row.path(time).asText()).isAfter(to))) {
                result.add(row);
            }
        }
        return result;
    }

    private ArrayNode latestPositions() {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode device : data.path("devices")) {
            JsonNode position = find(data.path("positions"), "id", device.path("positionId").asLong());
            if (position != null) {
                result.add(position);
            }
        }
        return result;
    }

    /** Takes a live position as the device's latest: it gets the current time and joins the data. */
    private synchronized JsonNode arrive(ObjectNode position) {
        String now = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
        position.put("fixTime", now).put("deviceTime", now).put("serverTime", now);
        ((ArrayNode) data.path("positions")).add(position);
        ObjectNode device = (ObjectNode) find(data.path("devices"), "id", position.path("deviceId").asLong());
        device.put("positionId", position.path("id").asLong()).put("lastUpdate", now);
        return position;
    }

    private final class Socket extends WebSocketListener {
        @Override
        public void onOpen(final WebSocket socket, Response response) {
            synchronized (TrackingServer.this) {
                socket.send(message("devices", data.path("devices")));
                socket.send(message("positions", latestPositions()));
            }
            int second = 1;
            for (final JsonNode position : data.path("live")) {
                live.schedule(new Runnable() {
                    @Override
                    public void run() {
                        ArrayNode one = mapper.createArrayNode().add(arrive((ObjectNode) position.deepCopy()));
                        socket.send(message("positions", one));
                    }
                }, second++, TimeUnit.SECONDS);
            }
        }
    }

    private String message(String key, JsonNode rows) {
        return mapper.createObjectNode().set(key, rows).toString();
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JsonNode find(JsonNode list, String key, long value) {
        for (JsonNode row : list) {
            if (row.path(key).asLong() == value) {
                return row;
            }
        }
        return null;
    }

    private static int indexOf(ArrayNode list, JsonNode row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static List<Long> ids(HttpUrl url, String name) {
        List<Long> ids = new ArrayList<>();
        for (String value : url.queryParameterValues(name)) {
            ids.add(Long.parseLong(value));
        }
        return ids;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return fields;
    }

    private static void moveTimes(JsonNode node, long shift) {
        if (node.isArray()) {
            for (JsonNode child : node) {
                moveTimes(child, shift);
            }
        } else if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (TIMES.contains(field.getKey()) && field.getValue().isTextual()) {
                    long moved = Instant.parse(field.getValue().asText()).toEpochMilli() + shift;
                    field.setValue(JsonNodeFactory.instance.textNode(Instant.ofEpochMilli(moved).toString()));
                } else {
                    moveTimes(field.getValue(), shift);
                }
            }
        }
    }
}
