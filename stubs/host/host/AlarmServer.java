/*
 * Stand-in for the app's alarm-unit server, which can't be had here: a small HTTP server on
 * localhost (the JDK's own), at the port of the setting server.port (default 18080, as base_url
 * says). It keeps accounts, units, alarm logs and devices in memory, seeded from data.json beside
 * it, and answers the paths that the app's services call.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmServer {

    private static final Pattern UNIT = Pattern.compile("/api/units/([^/]+)(/alarmLog)?");
    private static final Pattern DEVICE = Pattern.compile("/api/devices/([^/]+)");

    private static AlarmServer running;

    /** Accounts with their units, and alarm logs by unit uuid, as data.json gives them. */
    public final JSONObject data;
    /** Registered devices by uuid; each names the uuid of its account. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private AlarmServer() throws IOException, JSONException {
        try (InputStream in = AlarmServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("server.port", 18080)), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process and returns it. */
    public static synchronized AlarmServer start() throws IOException, JSONException {
        if (running == null) {
            running = new AlarmServer();
        }
        return running;
    }

    /** A new session token for a matching email and password, else null. */
    public String login(String email, String password) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equals(email)
                    && account.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return token;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (post && path.equals("/api/login")) {
                JSONObject credentials = new JSONObject(body);
                String token = login(credentials.optString("username"), credentials.optString("password"));
                send(exchange, token == null ? 401 : 200, token == null ? "Unauthorized" : token);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject account = authorization == null || !authorization.startsWith("Bearer ")
                    ? null : sessions.get(authorization.substring(7));
            if (account == null) {
                send(exchange, 401, "Unauthorized");
                return;
            }

            Matcher unit = UNIT.matcher(path);
            Matcher device = DEVICE.matcher(path);
            if (!post && path.equals("/api/accounts/my")) {
                send(exchange, 200, new JSONObject().put("uuid", account.getString("uuid"))
                        .put("email", account.getString("email")).toString());
            } else if (!post && path.equals("/api/units")) {
                send(exchange, 200, account.getJSONArray("units").toString());
            } else if (!post && unit.matches()) {
                JSONObject found = findUnit(account, unit.group(1));
                if (found == null) {
                    send(exchange, 404, "Not found");
                } else if (unit.group(2) == null) {
                    send(exchange, 200, found.toString());
                } else {
                    JSONArray log = data.getJSONObject("alarmLogs").optJSONArray(unit.group(1));
                    send(exchange, 200, (log == null ? new JSONArray() : log).toString());
                }
            } else if (post && device.matches()) {
                JSONObject sent = new JSONObject(body);
                String uuid = device.group(1);
                JSONObject stored;
                if (uuid.equals("register")) {
                    uuid = UUID.randomUUID().toString();
                    stored = sent.put("uuid", uuid).put("account", account.getString("uuid"));
                    devices.put(uuid, stored);
                } else {
                    stored = devices.get(uuid);
                    if (stored == null || !stored.getString("account").equals(account.getString("uuid"))) {
                        send(exchange, 404, "Not found");
                        return;
                    }
                    for (String key : new String[] {"name", "token", "model", "os"}) {
                        stored.put(key, sent.opt(key));
                    }
                }
                send(exchange, 200, new JSONObject().put("uuid", uuid)
                        .put("name", stored.opt("name")).toString());
            } else {
                send(exchange, 404, "Not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    private static JSONObject findUnit(JSONObject account, String uuid) throws JSONException {
        JSONArray units = account.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getString("uuid").equals(uuid)) {
                return units.getJSONObject(i);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain")
                        + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
