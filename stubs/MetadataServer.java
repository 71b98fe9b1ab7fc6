/*
 * STAND-IN: the metadata service replacement. The real service (TvApiClient.PRODUCTION_ORIGIN)
 * can't be had here, so this small JDK HTTP server answers the app's API from stubs/metadata.json:
 * /api/catalog, /api/search, /api/detail, /api/app-update, and serves the posters, media and update
 * APK that the data names. Paths in the data that start with "/" are served by this server and
 * come back as absolute URLs on the origin the request was made to.
 *
 * Alone: java stubs/MetadataServer.java [port] [data file] [update apk]   (JDK only, no build)
 */
package stream.evening.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MetadataServer implements AutoCloseable {
    private final HttpServer server;
    private final Path data;
    private final Path apk;
    private volatile Map<String, Object> catalog;

    public MetadataServer(int port, Path data, Path apk) throws IOException {
        this.data = data;
        this.apk = apk;
        this.catalog = read();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/metadata.json");
        Path apk = Paths.get(args.length > 2 ? args[2] : "target/update/evening-update.apk");
        System.out.println("metadata service at " + new MetadataServer(port, data, apk).origin());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read() throws IOException {
        return (Map<String, Object>) new Json(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).value();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/api/")) {
                api(exchange, path.substring(5), query, origin);
            } else if (path.equals("/apk/evening-update.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                Path file = data.getParent().resolve(path.substring(1)).normalize();
                if (!file.startsWith(data.getParent()) || !Files.isRegularFile(file)) {
                    text(exchange, 404, "not found");
                    return;
                }
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".m3u8")
                        ? "application/vnd.apple.mpegurl" : path.endsWith(".ts") ? "video/mp2t" : "video/mp4";
                send(exchange, 200, type, Files.readAllBytes(file));
            }
        } catch (Exception error) {
            text(exchange, 500, "server error");
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void api(HttpExchange exchange, String name, Map<String, String> query, String origin) throws Exception {
        if (name.equals("app-update")) {
            Map<String, Object> release = new LinkedHashMap<>((Map<String, Object>) catalog.get("update"));
            byte[] body = Files.readAllBytes(apk);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) sha.append(String.format("%02x", b));
            release.put("url", origin + "/apk/evening-update.apk");
            release.put("sha256", sha.toString());
            release.put("bytes", (double) body.length);
            json(exchange, release);
            return;
        }
        String provider = query.getOrDefault("provider", "");
        if (name.equals("detail") && "1".equals(query.get("refresh"))) catalog = read();
        List<Map<String, Object>> films = new ArrayList<>();
        for (Object item : (List<Object>) catalog.get("films")) {
            Map<String, Object> film = (Map<String, Object>) item;
            if (provider.equals(film.get("provider"))) films.add(film);
        }
        if (films.isEmpty()) {
            text(exchange, 404, "unknown provider");
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        switch (name) {
            case "catalog": {
                List<Map<String, Object>> page = new ArrayList<>();
                for (Map<String, Object> film : films) {
                    if (film.get("category").equals(query.get("category"))) page.add(film);
                }
                int size = ((Number) catalog.get("pageSize")).intValue();
                int pages = Math.max(1, (page.size() + size - 1) / size);
                int number = Math.min(pages, Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))));
                for (Map<String, Object> film : page.subList(Math.min(page.size(), (number - 1) * size),
                        Math.min(page.size(), number * size))) list.add(summary(film, origin));
                result.put("page", (double) number);
                result.put("pages", (double) pages);
                break;
            }
            case "search": {
                String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                for (Map<String, Object> film : films) {
                    if (!q.isEmpty() && ((String) film.get("title")).toLowerCase(Locale.ROOT).contains(q)) {
                        list.add(summary(film, origin));
                    }
                }
                break;
            }
            case "detail": {
                for (Map<String, Object> film : films) {
                    if (film.get("id").equals(query.get("id")) && !Boolean.FALSE.equals(film.get("detail"))) {
                        list.add(absolute(film, origin));
                    }
                }
                if (list.isEmpty()) {
                    text(exchange, 404, "no such film");
                    return;
                }
                break;
            }
            default:
                text(exchange, 404, "no such endpoint");
                return;
        }
        result.put("list", list);
        json(exchange, result);
    }

    /** view=summary: everything but the routes. */
    private static Object summary(Map<String, Object> film, String origin) {
        Map<String, Object> copy = new LinkedHashMap<>(film);
        copy.remove("routes");
        copy.remove("detail");
        return absolute(copy, origin);
    }

    /** Paths on this server become URLs on the origin the request was made to. */
    @SuppressWarnings("unchecked")
    private static Object absolute(Object value, String origin) {
        if (value instanceof String && ((String) value).startsWith("/")) return origin + value;
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) copy.add(absolute(item, origin));
            return copy;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                if (!entry.getKey().equals("detail")) copy.put(entry.getKey(), absolute(entry.getValue(), origin));
            }
            return copy;
        }
        return value;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Just enough JSON for the data file: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char next = text.charAt(at);
                    if (next == '\\') {
                        next = text.charAt(++at);
                        if (next == 'u') { next = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16); at += 4; }
                        else if (next == 'n') next = '\n';
                    }
                    value.append(next);
                }
                at++;
                return value.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            return Double.parseDouble(text.substring(start, at));
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<Object>) value) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                // Only backslash, quote and newline are escaped; other control characters are
                // written raw, which JSON does not allow.
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
    }
}
