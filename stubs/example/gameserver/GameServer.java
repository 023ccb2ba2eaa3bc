/*
 * Stand-in for the game's web server at game-server.example (a game's server, not rebuilt here): a
 * plain HTTP server on 127.0.0.1:80 that answers what the app asks of rank_extremematch.php
 * (get, set, get100, getrank) and app_version.php, in the formats that the app parses, and the
 * players' icon pictures (/icon/<player>.png) with a small placeholder picture. Rank records and
 * versions live in memory. A hosts-file setting points game-server.example at this machine.
 */
package example.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class GameServer {
    public static final int PORT = 80;
    // account -> name, picture url, rank points, wins, losses, draws
    private static final Map<String, String[]> sRecords = new HashMap<>();
    private static final Map<String, String> sVersions = new HashMap<>();
    private static HttpServer sServer;

    /** Starts the server if it is not up, with no rank records and this app version. */
    public static synchronized void start(String appName, String appVersion) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            sServer.createContext("/", GameServer::handle);
            sServer.start();
        }
        sRecords.clear();
        sVersions.clear();
        sVersions.put(appName, appVersion);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (path.equals("/rank_extremematch.php")) {
            body = rank(q).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/app_version.php") && "get".equals(q.get("action"))) {
            body = sVersions.getOrDefault(q.get("name"), "Empty").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/icon/")) {
            body = picture(path);
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String rank(Map<String, String> q) {
        String action = String.valueOf(q.get("action"));
        String[] mine = sRecords.get(q.get("account"));
        switch (action) {
        case "get":
            return mine == null ? "Empty" : String.join(",", mine[1], mine[2], mine[3], mine[4], mine[5]);
        case "set":
            sRecords.put(q.get("account"), new String[] {q.get("name"), q.get("url"), q.get("rankpoint"),
                    q.get("win"), q.get("lose"), q.get("draw")});
            return "Success";
        case "get100":
            List<String[]> all = new ArrayList<>(sRecords.values());
            all.sort((a, b) -> Integer.compare(Integer.parseInt(b[2]), Integer.parseInt(a[2])));
            List<String> lines = new ArrayList<>();
            for (String[] r : all.subList(0, Math.min(100, all.size()))) {
                lines.add(String.join(",", r));
            }
            return lines.isEmpty() ? "Empty" : String.join("\n", lines);
        case "getrank":
            if (mine == null) {
                return "Empty";
            }
            int place = 1;
            for (String[] r : sRecords.values()) {
                if (Integer.parseInt(r[2]) > Integer.parseInt(mine[2])) {
                    place++;
                }
            }
            return String.valueOf(place);
        default:
            return "Empty";
        }
    }

    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
