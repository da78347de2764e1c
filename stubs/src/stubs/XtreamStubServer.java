// A small stand-in for an Xtream Codes IPTV server, used by the tests and the start command.
// JDK only. It serves the sample catalogue in the data
// folder (system property "stubs.data", default "stubs/data"): player_api.php, xmltv.php (EPG laid
// out around the current time), live/movie/series streams (a short generated WAV, or an HLS
// playlist for .m3u8) and a sample update manifest. Account: demo / demo123.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XtreamStubServer {
    public static final String USERNAME = "demo";
    public static final String PASSWORD = "demo123";

    private static final String JSON = "application/json; charset=utf-8";
    private static final byte[] WAV = makeWav(8000, 10);
    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Map<String, Object> NO_INFO = Map.of("info", List.of());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xtream-stub");
        t.setDaemon(true);
        return t;
    });
    private final List<String> requests = new ArrayList<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    // The sample catalogue, loaded once from the data folder.
    private final Object liveCategories, liveStreams, vodCategories, vodStreams, seriesCategories, series;
    private final Map<String, Object> vodInfo, seriesInfo, epg;
    private final Map<String, Map<?, ?>> liveById = new LinkedHashMap<>();
    private final Set<String> movieIds = new HashSet<>(), episodeIds = new HashSet<>();

    private record Programme(String title, String description, long start, long stop) {}

    private XtreamStubServer(int port) throws IOException {
        Path dir = Path.of(System.getProperty("stubs.data", "stubs/data"));
        liveCategories = load(dir, "live_categories.json");
        liveStreams = load(dir, "live_streams.json");
        vodCategories = load(dir, "vod_categories.json");
        vodStreams = load(dir, "vod_streams.json");
        seriesCategories = load(dir, "series_categories.json");
        series = load(dir, "series.json");
        vodInfo = withoutNoteKeys(load(dir, "vod_info.json"));
        seriesInfo = withoutNoteKeys(load(dir, "series_info.json"));
        epg = withoutNoteKeys(load(dir, "epg.json"));
        for (Object row : (List<?>) liveStreams) liveById.put(str(((Map<?, ?>) row).get("stream_id")), (Map<?, ?>) row);
        for (Object row : (List<?>) vodStreams) movieIds.add(str(((Map<?, ?>) row).get("stream_id")));
        for (Object show : seriesInfo.values())
            for (Object season : ((Map<?, ?>) ((Map<?, ?>) show).get("episodes")).values())
                for (Object episode : (List<?>) season) episodeIds.add(str(((Map<?, ?>) episode).get("id")));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static XtreamStubServer start(int port) {
        try {
            return new XtreamStubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public void refuseExtensions(String... extensions) {
        refused.clear();
        for (String e : extensions) refused.add(e.replaceFirst("^\\.", "").toLowerCase());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        XtreamStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Xtream stub listening on " + stub.url() + " (user " + USERNAME + " / " + PASSWORD + ")");
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String rawQuery = uri.getRawQuery();
            synchronized (requests) {
                requests.add(uri.getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
            }
            String path = uri.getPath();
            Map<String, String> params = query(rawQuery);
            boolean authorized = USERNAME.equals(params.get("username")) && PASSWORD.equals(params.get("password"));
            String[] parts = path.split("/");
            if (path.equals("/player_api.php")) {
                send(ex, 200, JSON, json(authorized ? playerApi(params) : Map.of("user_info", Map.of("auth", 0))));
            } else if (path.equals("/xmltv.php")) {
                if (authorized) send(ex, 200, "application/xml; charset=utf-8", xmltv());
                else send(ex, 401, "text/plain", "Unauthorized");
            } else if (path.equals("/update/latest.json")) {
                send(ex, 200, JSON, json(obj("versionCode", 3, "versionName", "0.1.2",
                        "apkUrl", url() + "/update/aurora-iptv-0.1.2.apk", "releaseNotes", "Sample update served by the stub")));
            } else if (path.equals("/update/aurora-iptv-0.1.2.apk")) {
                byte[] apk = Arrays.copyOf("Aurora IPTV stub APK placeholder, not a real package.\n".getBytes(StandardCharsets.US_ASCII), 400);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (parts.length == 5 && Set.of("live", "movie", "series").contains(parts[1])) {
                stream(ex, parts);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Object playerApi(Map<String, String> params) {
        long now = Instant.now().getEpochSecond();
        switch (params.getOrDefault("action", "")) {
            case "":
                return obj("user_info", obj("username", USERNAME, "password", PASSWORD, "auth", 1, "status", "Active",
                                "exp_date", String.valueOf(now + 30L * 86400), "max_connections", "1"),
                        "server_info", obj("url", "127.0.0.1", "port", String.valueOf(server.getAddress().getPort()), "timestamp_now", now));
            case "get_live_categories": return liveCategories;
            case "get_live_streams": return liveStreams;
            case "get_vod_categories": return vodCategories;
            case "get_vod_streams": return vodStreams;
            case "get_vod_info": return vodInfo.getOrDefault(params.getOrDefault("vod_id", ""), NO_INFO);
            case "get_series_categories": return seriesCategories;
            case "get_series": return series;
            case "get_series_info": return seriesInfo.getOrDefault(params.getOrDefault("series_id", ""), NO_INFO);
            case "get_short_epg": {
                int limit = 4;
                try { limit = Integer.parseInt(params.getOrDefault("limit", "4")); } catch (NumberFormatException ignored) { }
                return Map.of("epg_listings", epgRows(params.get("stream_id"), now, limit));
            }
            case "get_simple_data_table": return Map.of("epg_listings", epgRows(params.get("stream_id"), 0, Integer.MAX_VALUE));
            default: return List.of();
        }
    }

    /** EPG rows for a live stream: programmes ending after {@code from}, at most {@code limit}. */
    private List<Object> epgRows(String streamId, long from, int limit) {
        Map<?, ?> channel = liveById.get(streamId == null ? "" : streamId);
        String epgId = channel == null ? "" : str(channel.get("epg_channel_id"));
        List<Object> rows = new ArrayList<>();
        for (Programme p : schedule(epgId)) {
            if (rows.size() >= limit) break;
            if (p.stop <= from) continue;
            rows.add(obj("id", streamId + "-" + p.start, "epg_id", epgId,
                    "title", base64(p.title), "description", base64(p.description),
                    "start", ROW_TIME.format(Instant.ofEpochSecond(p.start)), "end", ROW_TIME.format(Instant.ofEpochSecond(p.stop)),
                    "start_timestamp", String.valueOf(p.start), "stop_timestamp", String.valueOf(p.stop)));
        }
        return rows;
    }

    /** Lays the channel's templates out back-to-back from the half hour 3 h before now to 9 h after now. */
    private List<Programme> schedule(String epgId) {
        List<Programme> out = new ArrayList<>();
        Object templates = epg.get(epgId);
        if (epgId.isBlank() || !(templates instanceof List<?> list) || list.isEmpty()) return out;
        long now = Instant.now().getEpochSecond();
        // Listings here are built by repeating the channel's templates around the current time,
        // unlike a real Xtream Codes server, which serves its schedule from its EPG source.
        long slotStart = now - now % 1800 - 3 * 3600, end = now + 9 * 3600;
        for (int i = 0; slotStart < end; i++) {
            Map<?, ?> template = (Map<?, ?>) list.get(i % list.size());
            long minutes = template.get("duration") instanceof BigDecimal d ? Math.max(1, d.longValue()) : 30;
            out.add(new Programme(str(template.get("title")), str(template.get("description")), slotStart, slotStart + minutes * 60));
            slotStart += minutes * 60;
        }
        return out;
    }

    private String xmltv() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"Xtream stub\">\n");
        for (String epgId : epg.keySet()) {
            String name = liveById.values().stream().filter(c -> epgId.equals(str(c.get("epg_channel_id"))))
                    .map(c -> str(c.get("name"))).findFirst().orElse(epgId);
            sb.append("  <channel id=\"").append(xml(epgId)).append("\"><display-name>").append(xml(name)).append("</display-name></channel>\n");
        }
        for (String epgId : epg.keySet()) {
            for (Programme p : schedule(epgId)) {
                sb.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.start))).append(" +0000\" stop=\"")
                        .append(XMLTV_TIME.format(Instant.ofEpochSecond(p.stop))).append(" +0000\" channel=\"").append(xml(epgId))
                        .append("\"><title>").append(xml(p.title)).append("</title><desc>").append(xml(p.description)).append("</desc></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    /** parts = ["", kind, user, pass, "ID.EXT"]. */
    private void stream(HttpExchange ex, String[] parts) throws IOException {
        String file = parts[4];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1).toLowerCase();
        Set<String> ids = switch (parts[1]) {
            case "live" -> liveById.keySet();
            case "movie" -> movieIds;
            default -> episodeIds;
        };
        if (!USERNAME.equals(parts[2]) || !PASSWORD.equals(parts[3])) {
            send(ex, 403, "text/plain", "Forbidden");
        } else if (!ids.contains(id) || refused.contains(ext)) {
            send(ex, 404, "text/plain", "Not found");
        } else if (ext.equals("m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        } else {
            int from = 0, to = WAV.length - 1, code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                long start = Long.parseLong(m.group(1));
                long last = m.group(2).isEmpty() ? to : Math.min(Long.parseLong(m.group(2)), to);
                if (start > last) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + WAV.length);
                    send(ex, 416, "text/plain", "");
                    return;
                }
                from = (int) start;
                to = (int) last;
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + WAV.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // Every live, movie and episode request other than .m3u8 gets the same generated
            // 10-second tone here, unlike a real Xtream Codes server, which sends each item's own
            // media.
            send(ex, code, "audio/wav", Arrays.copyOfRange(WAV, from, to + 1));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
    }

    // ---- small helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A mono 16-bit PCM WAV: a quiet 440 Hz tone. */
    private static byte[] makeWav(int rate, int seconds) {
        int dataLength = rate * seconds * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        for (int i = 0; i < rate * seconds; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 1000));
        return b.array();
    }

    private static Object load(Path dir, String name) throws IOException {
        return new JsonReader(Files.readString(dir.resolve(name))).document();
    }

    /** A JSON object from a data file, without its "_about"-style note keys. */
    private static Map<String, Object> withoutNoteKeys(Object parsed) {
        Map<String, Object> m = new LinkedHashMap<>();
        ((Map<?, ?>) parsed).forEach((k, v) -> { if (!str(k).startsWith("_")) m.put(str(k), v); });
        return m;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof BigDecimal d ? d.toPlainString() : o.toString();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof BigDecimal d) {
            sb.append(d.toPlainString());
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                writeJson(sb, str(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, l.get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A minimal JSON reader for the data files: objects (ordered), arrays, strings, numbers (BigDecimal), true/false/null. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object document() {
            Object v = value();
            skipSpace();
            if (i != s.length()) throw error("trailing text");
            return v;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do {
                    skipSpace();
                    String key = string();
                    if (!eat(':')) throw error("expected ':'");
                    m.put(key, value());
                } while (eat(','));
                if (!eat('}')) throw error("expected '}'");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error("expected ']'");
                return l;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error("unexpected character");
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected string");
            StringBuilder sb = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
            i++;
            return sb.toString();
        }

        private boolean eat(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON data file: " + what + " at offset " + i);
        }
    }
}
