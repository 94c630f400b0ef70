/*
 * Stand-in for the servers the app calls and that can't be had here: the weather API
 * (api.openweathermap.org/data/2.5/weather), its icon host (openweathermap.org/img/w/<icon>.png)
 * and the OSM tile host (tile.openstreetmap.org/<z>/<x>/<y>.png). One HTTP server on 127.0.0.1
 * that the app reaches as its HTTP proxy (http.proxyHost/http.proxyPort), so the app's URLs stay
 * as written. The weather is computed from the request's place and day; icons and tiles are plain
 * generated pictures.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class HttpStandIn {
    private static HttpServer server;

    /** Starts the server once and points the JVM's HTTP proxy at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", HttpStandIn::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        String type = "image/png";
        // The query's appid key is never checked, unlike the real weather API, which answers 401
        // without a valid one.
        if (path.equals("/data/2.5/weather")) {
            type = "application/json";
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], kv[1]);
            }
            String json;
            try {
                json = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), System.currentTimeMillis());
            } catch (RuntimeException e) {
                code = 400;
                json = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
            }
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/img/w/\\w+\\.png")) {
            body = icon(path.substring(7, path.length() - 4));
        } else if (path.matches("/\\d+/\\d+/\\d+\\.png")) {
            String[] zxy = path.substring(1, path.length() - 4).split("/");
            // The zoom level is ignored and every tile is a plain checkerboard square, unlike the
            // OSM tile host, which serves rendered map imagery for each z/x/y.
            body = tile(Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]));
        } else {
            code = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The weather at a place on the day of the given time, as the weather API words it. */
    public static String weather(double lat, double lon, long now) {
        double day = Math.floor(now / 86400000.0);
        // sunrise equation: days since J2000 at local noon, mean anomaly, ecliptic longitude, declination
        double n = day + 2440587.5 - 2451545.0 + 0.0008 - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * n) % 360);
        double l = m + Math.toRadians(1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 102.9372 + 180);
        double transit = 2451545.0 + n + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
        double decl = Math.asin(Math.sin(l) * Math.sin(Math.toRadians(23.44)));
        double cosW = (Math.sin(Math.toRadians(-0.83)) - Math.sin(Math.toRadians(lat)) * Math.sin(decl))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(decl));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 360;
        long sunrise = (long) ((transit - halfDay - 2440587.5) * 86400);
        long sunset = (long) ((transit + halfDay - 2440587.5) * 86400);
        // warmer towards the equator and in the local summer (declination on the same side)
        double kelvin = 273.15 + 28 - 0.45 * Math.abs(lat) + 12 * Math.sin(decl) * Math.signum(lat);
        int seed = (int) Math.abs(Math.round(lat * 7 + lon * 13 + day));
        String[] sky = {"01", "02", "03", "04", "09", "10", "11", "13", "50"};
        String icon = sky[seed % sky.length] + (now / 1000 >= sunrise && now / 1000 < sunset ? "d" : "n");
        // The name field holds the coordinates here, where the real weather API gives the name of
        // the nearest place.
        return String.format(Locale.US, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
                + "\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f},"
                + "\"wind\":{\"speed\":%.1f,\"deg\":%d},\"sys\":{\"sunrise\":%d,\"sunset\":%d},"
                + "\"name\":\"%.2f %.2f\",\"cod\":200}",
                lon, lat, icon, kelvin, 1 + seed % 9 + (seed % 5) / 10.0, (seed * 37) % 360, sunrise, sunset, lat, lon);
    }

    private static byte[] icon(String name) throws IOException {
        BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int hue = Math.abs(name.hashCode()) % 360;
        g.setColor(Color.getHSBColor(hue / 360f, 0.7f, name.endsWith("n") ? 0.5f : 0.95f));
        g.fillOval(5, 5, 40, 40);
        g.dispose();
        return png(img);
    }

    private static byte[] tile(int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor((x + y) % 2 == 0 ? new Color(0xE8F5E9) : new Color(0xE3F2FD));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0x90A4AE));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
