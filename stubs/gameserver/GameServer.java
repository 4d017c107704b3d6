/*
 * Stand-in for the game's server, which cannot be had here: a plain HTTP server on 127.0.0.1 that
 * answers what RESTClient and HuntReceiver post, from the state of the hunters it is given (each a
 * login token with some bait). A hunt's outcome and mouse follow from the bait left, and the horn is
 * ready again 15 minutes on. Point the app at it with the system property mousehunt.api.url set
 * to baseUrl().
 *   POST api/get/user/me/<fields>       the hunter's user object
 *   POST api/action/turn/me[/<fields>]  a hunt when the horn is ready and bait is left
 *   GET  thumb/<mouse>.png              the thumbnail a hunt result names
 * The form body carries login_token; an unknown one gets HTTP 400 with {"error": {"code": 1}}.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private static final int HORN_INTERVAL_SECS = 900;
    private static final int ERROR_UNKNOWN_LOGIN = 1;
    private static final String[] OUTCOMES = {"catchsuccess", "catchsuccessloot", "attractionfailure",
            "catchfailure", "catchsuccessprize", "attractionfailurestale", "catchfailuredamage"};
    private static final String[] MICE = {"Brown", "Eel", "White", "Grey", "Dwarf"};

    private static class Hunter {
        int bait;
        long nextHornSecs;
        long lastHornSecs;
        JSONObject lastActivity;
    }

    private final HttpServer server;
    private final Map<String, Hunter> hunters = new HashMap<String, Hunter>();

    /** Listens on the given port of 127.0.0.1, or on a free one for port 0. */
    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A hunter with some bait who sounded the horn lastHornSecsAgo (-1: has not hunted yet). */
    public synchronized void addHunter(String loginToken, int bait, int lastHornSecsAgo) throws JSONException {
        Hunter hunter = new Hunter();
        hunter.bait = bait;
        if (lastHornSecsAgo >= 0) {
            hunt(hunter, nowSecs() - lastHornSecsAgo);
        }
        hunters.put(loginToken, hunter);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private static long nowSecs() {
        return System.currentTimeMillis() / 1000L;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/thumb/")) {
                send(exchange, 200, "image/png", thumbnail(path));
                return;
            }
            String token = formValue(exchange.getRequestBody(), "login_token");
            synchronized (this) {
                Hunter hunter = hunters.get(token);
                if (hunter == null) {
                    JSONObject error = new JSONObject().put("error", new JSONObject().put("code", ERROR_UNKNOWN_LOGIN));
                    sendJson(exchange, 400, error);
                } else if (path.startsWith("/api/get/user/me")) {
                    sendJson(exchange, 200, userObject(hunter));
                } else if (path.startsWith("/api/action/turn/me")) {
                    long now = nowSecs();
                    boolean success = hunter.bait > 0 && now >= hunter.nextHornSecs;
                    if (success) {
                        hunt(hunter, now);
                    }
                    sendJson(exchange, 200, new JSONObject().put("success", success).put("user", userObject(hunter)));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The outcome and the mouse follow from the bait the hunter has before the hunt. */
    private void hunt(Hunter hunter, long atSecs) throws JSONException {
        String outcome = OUTCOMES[hunter.bait % OUTCOMES.length];
        int mouseIndex = hunter.bait % MICE.length;
        String mouse = outcome.startsWith("attraction") ? "" : MICE[mouseIndex];
        boolean caught = outcome.startsWith("catchsuccess");
        boolean damage = outcome.equals("catchfailuredamage");
        hunter.bait--;
        JSONObject loot = new JSONObject();
        if (outcome.equals("catchsuccessloot")) {
            loot.put("1", new JSONObject().put("name", "Cheese Curd").put("quantity", mouseIndex + 1));
        }
        hunter.lastActivity = new JSONObject()
                .put("class_name", "entry " + outcome)
                .put("mouse", mouse)
                .put("points", caught ? 100 * (mouseIndex + 1) : 0)
                .put("gold", caught ? 25 * (mouseIndex + 1) : 0)
                .put("thumbnail", baseUrl().replace("/api/", "/thumb/") + (mouse.isEmpty() ? "none" : mouse) + ".png")
                .put("damage_value", damage ? "1" : "0")
                .put("damage_type", damage ? "Cheddar" : "")
                .put("loot_items", loot);
        hunter.lastHornSecs = atSecs;
        hunter.nextHornSecs = atSecs + HORN_INTERVAL_SECS;
    }

    private JSONObject userObject(Hunter hunter) throws JSONException {
        boolean hunted = hunter.lastActivity != null;
        JSONObject trap = new JSONObject()
                .put("bait_id", hunter.bait > 0 ? 1 : JSONObject.NULL)
                .put("last_activity", hunted ? hunter.lastActivity : new JSONArray());
        return new JSONObject()
                .put("next_activeturn_seconds", Math.max(0L, hunter.nextHornSecs - nowSecs()))
                // the trap hunts on its own for a day after the last horn, friends for an hour
                .put("passiveturn_timeout_timestamp", hunted ? hunter.lastHornSecs + 86400 : 0)
                .put("linkedturn_timeout_timestamp", hunted ? hunter.lastHornSecs + 3600 : 0)
                .put("is_linked_turn_allowed", hunted ? 1 : 0)
                .put("environment_id", 1)
                .put("location_stats", new JSONObject())
                .put("trap", trap);
    }

    private static byte[] thumbnail(String path) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, path.hashCode() | 0xFF000000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String formValue(InputStream body, String name) throws IOException {
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
