/*
 * Runs asynchronous GET requests against a metadata service and hands parsed results to callbacks.
 * Each public query method builds an ordered parameter map and passes it to request. request
 * submits fetch to a four-thread daemon pool, parses the body and posts the outcome through
 * deliver to the callback executor, which is the main looper by default. Every in-flight request
 * is tracked as a Call holding its future and open connection, so Call.cancel can interrupt it and
 * suppress its callback. close cancels every tracked Call and shuts the pool down.
 */
package stream.evening.app.tv;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/** TV 元数据客户端：所有请求都使用固定超时。 */
public final class TvApiClient implements AutoCloseable {
    /**
     * Applied separately as the connect timeout and the per-read timeout, so a slow response can
     * exceed 12 s overall.
     */
    public static final int TIMEOUT_MS = 12_000;
    public static final String PRODUCTION_ORIGIN = "https://metadata.example";

    /**
     * The limit is 4,194,304 bytes; a body of exactly that size is accepted, and one more byte
     * fails.
     */
    static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    static final String USER_AGENT = "EveningTV/1.0 (Android TV; metadata client)";

    /** 打开连接的注入点；默认构造使用 URL.openConnection。 */
    public interface Opener { HttpURLConnection open(URL url) throws IOException; }
    public interface Callback<T> { void onResult(T result); void onError(Exception error); }

    private final String origin;
    private final Opener opener;
    private final Executor callbackExecutor;
    private final ExecutorService io;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();

    TvApiClient(String origin, Opener opener, Executor callbackExecutor) {
        String normalized = origin == null ? "" : origin.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        this.origin = normalized;
        this.opener = opener;
        this.callbackExecutor = callbackExecutor;
        this.io = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "evening-tv-api");
            // Daemon threads do not keep the process alive after the client is abandoned.
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The default setup reads the origin from a system property, opens connections with
     * URL.openConnection and posts callbacks to the main thread.
     */
    public TvApiClient() {
        // The evening.api.origin setting points the app at another metadata service.
        this(System.getProperty("evening.api.origin", PRODUCTION_ORIGIN),
                url -> (HttpURLConnection) url.openConnection(), mainExecutor());
    }

    public Call catalog(String providerId, String category, int page,
                        Callback<TvModels.TvList> callback) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("provider", providerId);
        query.put("category", category);
        // Page travels as text; page 2 is sent as page=2 after provider and category, in map
        // insertion order.
        query.put("page", String.valueOf(page));
        query.put("view", "summary");
        return request("/api/catalog", query, TvModels::parseList, callback);
    }

    public Call search(String providerId, String query,
                       Callback<TvModels.TvList> callback) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("provider", providerId);
        // URLEncoder uses form encoding, so a query of "red sun" is sent as q=red+sun.
        parameters.put("q", query);
        parameters.put("view", "summary");
        return request("/api/search", parameters, TvModels::parseList, callback);
    }

    /** 查询应用更新信息。 */
    public Call appUpdate(Callback<TvUpdate.Release> callback) {
        // With an empty map, buildQuery returns "" and the URL has no question mark.
        return request("/api/app-update", new LinkedHashMap<>(), TvUpdate::parse, callback);
    }

    public Call detail(String providerId, String mediaId,
                       Callback<TvModels.TvFilm> callback) {
        return detail(providerId, mediaId, false, callback);
    }

    public Call detail(String providerId, String mediaId, boolean refresh,
                       Callback<TvModels.TvFilm> callback) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("provider", providerId);
        query.put("id", mediaId);
        // The refresh parameter is added only when true; false sends the same URL as the
        // four-argument overload.
        if (refresh) query.put("refresh", "1");
        return request("/api/detail", query, TvModels::parseDetail, callback);
    }

    private <T> Call request(String path, Map<String, String> query, Parser<T> parser,
                             Callback<T> callback) {
        Call call = new Call();
        // After close, a Call is still returned and onError is posted through deliver, but the
        // Call never joins the tracked set.
        if (closed.get()) {
            deliver(call, () -> callback.onError(new IllegalStateException("客户端已关闭")));
            return call;
        }
        calls.add(call);
        try {
            Future<?> future = io.submit(() -> {
                try {
                    String body = fetch(path, query, call);
                    T result = parser.parse(body);
                    deliver(call, () -> callback.onResult(result));
                } catch (Exception error) {
                    deliver(call, () -> callback.onError(error));
                } finally {
                    calls.remove(call);
                }
            });
            // future is stored after submit, so a cancel that ran before this line found no
            // future. Rechecking here cancels the task in that case.
            call.future = future;
            if (call.isCancelled()) future.cancel(true);
            return call;
        } catch (RejectedExecutionException error) {
            calls.remove(call);
            deliver(call, () -> callback.onError(error));
            return call;
        }
    }

    /**
     * Cancellation is checked both before posting and again on the callback thread. A cancel that
     * lands while the action waits in the queue still suppresses the callback.
     */
    private void deliver(Call call, Runnable action) {
        if (call.isCancelled()) return;
        callbackExecutor.execute(() -> {
            if (!call.isCancelled()) action.run();
        });
    }

    private String fetch(String path, Map<String, String> query, Call call) throws IOException {
        URL url = new URL(origin + path + buildQuery(query));
        HttpURLConnection connection = opener.open(url);
        // The connection is published before the cancel check, so a cancel either sees it and
        // disconnects it, or has already run and is caught on the next line.
        call.connection = connection;
        try {
            if (call.isCancelled()) throw new IOException("已取消");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            // Error responses use the error stream, which may be null; the body is then empty and
            // the message is just "HTTP 404", for example.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = stream == null ? "" : read(stream, call);
            if (status >= 400) {
                String suffix = body.isEmpty() ? "" : ": " + shorten(body);
                throw new HttpException(status, "HTTP " + status + suffix);
            }
            return body;
        } finally {
            // Disconnecting in finally frees the connection on success, on HTTP errors and on
            // cancellation alike.
            connection.disconnect();
            call.connection = null;
        }
    }

    private static String read(InputStream input, Call call) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checking on every chunk lets Call.cancel and the interrupt from shutdownNow stop
                // a long download between reads.
                if (call.isCancelled() || Thread.currentThread().isInterrupted()) {
                    throw new IOException("已取消");
                }
                total += count;
                if (total > MAX_BODY_BYTES) throw new IOException("响应过大");
                output.write(buffer, 0, count);
            }
            // Bytes are decoded only once complete, so a multibyte UTF-8 character split across
            // two chunks stays intact.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String buildQuery(Map<String, String> query) throws IOException {
        if (query.isEmpty()) return "";
        StringBuilder builder = new StringBuilder("?");
        boolean first = true;
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!first) builder.append('&');
            first = false;
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
        }
        return builder.toString();
    }

    private static String shorten(String value) {
        // Cuts at 120 UTF-16 units to keep long error bodies out of exception messages.
        return value.length() > 120 ? value.substring(0, 120) : value;
    }

    private static Executor mainExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The boolean returned by Handler.post is discarded; a post to an exiting looper drops the
        // callback.
        return handler::post;
    }

    @Override public void close() {
        // compareAndSet makes close idempotent; only the first call cancels and shuts down.
        if (!closed.compareAndSet(false, true)) return;
        // Iterates a copy because each Call.cancel removes itself from the set.
        for (Call call : new ArrayList<>(calls)) call.cancel();
        io.shutdownNow();
    }

    private interface Parser<T> { T parse(String json) throws TvModels.TvParseException; }

    /**
     * Carries the HTTP status code so callers can react to specific codes without parsing the
     * message.
     */
    public static final class HttpException extends IOException {
        public final int status;
        HttpException(int status, String message) { super(message); this.status = status; }
    }

    /**
     * A request handle, inner to the client because cancel removes it from the client's tracked
     * set. Its fields are volatile because worker threads write them while other threads cancel.
     */
    public final class Call {
        private volatile HttpURLConnection connection;
        private volatile Future<?> future;
        private final AtomicBoolean cancelled = new AtomicBoolean();

        public boolean isCancelled() { return cancelled.get(); }

        public void cancel() {
            // Only the first cancel acts. Interrupting the future stops queued or reading tasks,
            // and disconnecting unblocks a worker stuck in connect or getResponseCode.
            if (!cancelled.compareAndSet(false, true)) return;
            Future<?> activeFuture = future;
            if (activeFuture != null) activeFuture.cancel(true);
            HttpURLConnection activeConnection = connection;
            if (activeConnection != null) activeConnection.disconnect();
            calls.remove(this);
        }
    }
}
