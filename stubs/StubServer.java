// Stand-in for the IPTV provider's server (Xtream-Codes style player_api.php), for local runs
// and tests. It serves the data in stubs/catalog.json, a generated WAV for every stream and
// generated PNGs for every image URL. Not part of the app.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final ZoneId ZONE = ZoneId.of("Europe/Istanbul");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern STREAM_PATH = Pattern.compile("^/(movie|series|live)/([^/]+)/([^/]+)/([^/.]+)(\\.[^/]*)?$");
    private static final Pattern IMAGE_PATH = Pattern.compile("^/images/([^/]+)\\.png$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d*)-(\\d*)$");
    private static final byte[] WAV = makeWav(60, 8000);

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject catalog;
    /** Every request served, as path and query, for tests to look at. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StubServer(HttpServer http, ExecutorService pool, JsonObject catalog) {
        this.http = http;
        this.pool = pool;
        this.catalog = catalog;
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving the given catalog. */
    public static StubServer start(int port, Path catalog) throws IOException {
        System.setProperty("java.awt.headless", "true");
        JsonObject data = JsonParser.parseString(Files.readString(catalog, StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(16);
        StubServer server = new StubServer(http, pool, data);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path catalog = Path.of(args.length > 0 ? args[0] : "stubs/catalog.json");
        StubServer server = start(8080, catalog);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port() + " with " + catalog);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int status;
        try {
            Matcher m;
            if (path.equals("/player_api.php")) {
                status = playerApi(ex, parseQuery(query));
            } else if ((m = STREAM_PATH.matcher(path)).matches()) {
                status = stream(ex, m.group(1), m.group(2), m.group(3), m.group(4));
            } else if ((m = IMAGE_PATH.matcher(path)).matches()) {
                status = send(ex, 200, "image/png", png(m.group(1)));
            } else {
                status = send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // response already started or client gone
            }
        } finally {
            ex.close();
        }
        requests.add(path + (query == null ? "" : "?" + query));
        System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + status);
    }

    // ---------------------------------------------------------------- player_api.php

    private int playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject user = findUser(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (action == null) {
            return json(ex, 200, user == null ? notAuthed() : account(ex, user));
        }
        if (user == null) {
            return json(ex, 401, notAuthed());
        }
        String category = q.get("category_id");
        switch (action) {
            case "get_vod_categories": return json(ex, 200, catalog.get("vod_categories"));
            case "get_series_categories": return json(ex, 200, catalog.get("series_categories"));
            case "get_live_categories": return json(ex, 200, catalog.get("live_categories"));
            case "get_vod_streams": return json(ex, 200, byCategory(list("vod_streams"), category));
            case "get_series": return json(ex, 200, byCategory(list("series"), category));
            case "get_live_streams": return json(ex, 200, byCategory(list("live_streams"), category));
            case "get_vod_info": return jsonOr404(ex, vodInfo(q.get("vod_id")));
            case "get_series_info": return jsonOr404(ex, seriesInfo(q.get("series_id")));
            case "get_short_epg": return json(ex, 200, shortEpg(q.get("stream_id"), q.get("limit")));
            default: return json(ex, 400, new JsonObject());
        }
    }

    private JsonObject findUser(String username, String password) {
        if (username == null || password == null) return null;
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (username.equals(str(u, "username")) && password.equals(str(u, "password"))) return u;
        }
        return null;
    }

    private static JsonObject notAuthed() {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("auth", 0);
        JsonObject o = new JsonObject();
        o.add("user_info", userInfo);
        return o;
    }

    private JsonObject account(HttpExchange ex, JsonObject user) {
        JsonObject userInfo = user.deepCopy();
        userInfo.addProperty("auth", 1);
        // Fixed at "0" in this stub, whereas a real provider reports the connections currently
        // open for the account.
        userInfo.addProperty("active_cons", "0");

        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1";
        int colon = host.lastIndexOf(':');
        if (colon > 0 && !host.endsWith("]")) host = host.substring(0, colon);
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("url", host);
        // Always "8080", even when start was given port 0 or another port. A real provider reports
        // the port it actually serves on.
        serverInfo.addProperty("port", "8080");
        serverInfo.addProperty("server_protocol", "http");
        serverInfo.addProperty("timezone", ZONE.getId());
        serverInfo.addProperty("timestamp_now", now.toEpochSecond());
        serverInfo.addProperty("time_now", now.format(TIME));

        JsonObject o = new JsonObject();
        o.add("user_info", userInfo);
        o.add("server_info", serverInfo);
        return o;
    }

    private static JsonArray byCategory(JsonArray items, String categoryId) {
        if (categoryId == null || categoryId.isEmpty()) return items;
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            if (categoryId.equals(str(e.getAsJsonObject(), "category_id"))) out.add(e);
        }
        return out;
    }

    private static JsonObject findById(JsonArray items, String key, String id) {
        if (id == null) return null;
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(str(o, key))) return o;
        }
        return null;
    }

    /** info = catalog vod_info entry + name/image/rating from the stream; movie_data from the stream. */
    private JsonObject vodInfo(String vodId) {
        JsonObject movie = findById(list("vod_streams"), "stream_id", vodId);
        JsonElement extra = catalog.getAsJsonObject("vod_info").get(vodId == null ? "" : vodId);
        if (movie == null || extra == null) return null;

        JsonObject info = extra.getAsJsonObject().deepCopy();
        info.add("name", movie.get("name"));
        info.add("movie_image", movie.get("stream_icon"));
        info.add("rating", movie.get("rating"));
        if (!info.has("description")) info.add("description", info.get("plot"));

        JsonObject data = new JsonObject();
        for (String k : new String[] {"stream_id", "name", "stream_type", "container_extension", "category_id", "custom_sid", "direct_source"}) {
            data.add(k, movie.get(k));
        }
        JsonObject o = new JsonObject();
        o.add("info", info);
        o.add("movie_data", data);
        return o;
    }

    /** info = series list entry + extras; seasons are derived from the episode map. */
    private JsonObject seriesInfo(String seriesId) {
        JsonObject series = findById(list("series"), "series_id", seriesId);
        JsonElement extra = catalog.getAsJsonObject("series_info").get(seriesId == null ? "" : seriesId);
        if (series == null || extra == null) return null;
        JsonObject extraObj = extra.getAsJsonObject();

        JsonObject info = new JsonObject();
        for (String k : new String[] {"name", "cover", "plot", "cast", "genre", "releaseDate", "rating"}) {
            info.add(k, series.get(k));
        }
        for (String k : new String[] {"director", "backdrop_path", "youtube_trailer", "tmdb_id"}) {
            info.add(k, extraObj.get(k));
        }

        JsonObject episodes = extraObj.getAsJsonObject("episodes");
        JsonArray seasons = new JsonArray();
        for (Map.Entry<String, JsonElement> e : episodes.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("season_number", Integer.parseInt(e.getKey()));
            s.addProperty("name", "Sezon " + e.getKey());
            s.addProperty("episode_count", String.valueOf(e.getValue().getAsJsonArray().size()));
            s.addProperty("cover", imageUrl("s" + seriesId + "-" + e.getKey()));
            seasons.add(s);
        }

        JsonObject o = new JsonObject();
        o.add("seasons", seasons);
        o.add("info", info);
        o.add("episodes", episodes);
        return o;
    }

    private JsonObject shortEpg(String streamId, String limit) {
        JsonObject channel = findById(list("live_streams"), "stream_id", streamId);
        JsonElement programmes = catalog.getAsJsonObject("epg").get(streamId == null ? "" : streamId);
        int max = Integer.MAX_VALUE;
        try {
            if (limit != null) max = Math.max(0, Integer.parseInt(limit));
        } catch (NumberFormatException ignored) {
            // no limit
        }
        JsonArray listings = new JsonArray();
        if (channel != null && programmes != null) {
            Base64.Encoder b64 = Base64.getEncoder();
            JsonArray all = programmes.getAsJsonArray();
            for (int i = 0; i < all.size() && i < max; i++) {
                JsonObject p = all.get(i).getAsJsonObject();
                JsonObject l = new JsonObject();
                l.addProperty("id", String.valueOf(Integer.parseInt(streamId) * 100 + i + 1));
                l.addProperty("epg_id", streamId);
                l.addProperty("title", b64.encodeToString(str(p, "title").getBytes(StandardCharsets.UTF_8)));
                l.addProperty("lang", "tr");
                l.addProperty("start", str(p, "start"));
                l.addProperty("end", str(p, "end"));
                l.addProperty("description", b64.encodeToString(str(p, "description").getBytes(StandardCharsets.UTF_8)));
                l.addProperty("channel_id", str(channel, "epg_channel_id"));
                l.addProperty("start_timestamp", String.valueOf(epoch(str(p, "start"))));
                l.addProperty("stop_timestamp", String.valueOf(epoch(str(p, "end"))));
                listings.add(l);
            }
        }
        JsonObject o = new JsonObject();
        o.add("epg_listings", listings);
        return o;
    }

    // ---------------------------------------------------------------- streams

    private int stream(HttpExchange ex, String kind, String user, String pass, String id) throws IOException {
        boolean known = false;
        if (findUser(user, pass) != null) {
            switch (kind) {
                case "movie": known = findById(list("vod_streams"), "stream_id", id) != null; break;
                case "live": known = findById(list("live_streams"), "stream_id", id) != null; break;
                default: known = hasEpisode(id); break;
            }
        }
        if (!known) return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));

        // Live channels get this same finite 60-second file too, unlike a real live stream, which
        // keeps going.
        int total = WAV.length;
        int from = 0;
        int to = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (ok) {
                if (m.group(1).isEmpty()) { // suffix: last N bytes
                    from = (int) Math.max(0, total - Long.parseLong(m.group(2)));
                } else {
                    long a = Long.parseLong(m.group(1));
                    long b = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
                    ok = a < total && a <= b;
                    from = (int) Math.min(a, total);
                    to = (int) b;
                }
            }
            if (!ok) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                return send(ex, 416, "text/plain", new byte[0]);
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[to - from + 1];
        System.arraycopy(WAV, from, body, 0, body.length);
        return send(ex, status, "audio/wav", body);
    }

    private boolean hasEpisode(String id) {
        for (Map.Entry<String, JsonElement> s : catalog.getAsJsonObject("series_info").entrySet()) {
            for (Map.Entry<String, JsonElement> season : s.getValue().getAsJsonObject().getAsJsonObject("episodes").entrySet()) {
                if (findById(season.getValue().getAsJsonArray(), "id", id) != null) return true;
            }
        }
        return false;
    }

    /** A mono 16-bit PCM WAV: a quiet 440 Hz tone. */
    private static byte[] makeWav(int seconds, int rate) {
        int samples = seconds * rate;
        int dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1); // PCM, mono
        b.putInt(rate).putInt(rate * 2); // sample rate, byte rate
        b.putShort((short) 2).putShort((short) 16); // block align, bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) Math.round(1500 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    // ---------------------------------------------------------------- images

    private static byte[] png(String name) throws IOException {
        int mixed = name.hashCode() * 0x9E3779B9; // spread similar names (m101, m102) apart
        float hue = (mixed >>> 8) / (float) (1 << 24);
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.8f);
        BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String imageUrl(String name) {
        return "http://eu.streamhost.example:8080/images/" + name + ".png";
    }

    // ---------------------------------------------------------------- helpers

    private JsonArray list(String key) {
        return catalog.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long epoch(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZONE).toEpochSecond();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int json(HttpExchange ex, int status, JsonElement body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int jsonOr404(HttpExchange ex, JsonObject body) throws IOException {
        return body == null ? json(ex, 404, new JsonObject()) : json(ex, 200, body);
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        return status;
    }
}
