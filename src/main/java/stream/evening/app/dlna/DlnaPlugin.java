/*
 * Exposes DLNA casting to the web layer as a Capacitor plugin. discover finds renderers and caches
 * them by id, playMedia loads and starts a URL on one of them, and control and status act on the
 * resulting session. Discovery runs on its own single-thread executor, and a flag allows only one
 * search at a time. Every SOAP command runs on a second single-thread executor, so all reads and
 * writes of current, mediaUrl and sessionId happen on that one thread. Callers must pass back the
 * sessionId that playMedia returned, and control and status first check that the TV still plays
 * the URL that was loaded.
 */
package stream.evening.app.dlna;

import android.net.Network;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

@CapacitorPlugin(
    name = "EveningDlna",
    permissions = {@Permission(alias = "localNetwork", strings = {"android.permission.ACCESS_LOCAL_NETWORK"})}
)
public class DlnaPlugin extends Plugin {
    // Runs playMedia, control and status tasks one after another, so the session fields never
    // change under a running command.
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    // Kept apart from commands so a running search does not delay control of the TV.
    private final ExecutorService searches = Executors.newSingleThreadExecutor();
    // Holds renderers from the last successful search, keyed by id. It is written on the search
    // thread and read on the command thread, which is why it is concurrent.
    private final Map<String, Renderer> devices = new ConcurrentHashMap<>();
    // Set while a search is in flight; search uses compareAndSet to reject a second discover
    // instead of queuing it.
    private final AtomicBoolean discovering = new AtomicBoolean();
    private SsdpDiscovery discovery;
    // Renderer of the active session, or null when none; a session exists only while this and
    // sessionId are both set.
    private Renderer current;
    // URL last loaded by playMedia; position compares the TV's TrackURI against it to detect that
    // other content has replaced ours.
    private String mediaUrl;
    // Random token returned by playMedia; requireSession rejects any control or status call whose
    // token does not match.
    private String sessionId;

    @Override
    public void load() {
        discovery = new SsdpDiscovery(getContext());
    }

    /* ---------------- Discovery ---------------- */

    @PluginMethod
    public void discover(PluginCall call) {
        // On SDK level 37 and above, the local network permission is requested first, and
        // networkPermission continues the same call once the prompt is answered.
        if (Build.VERSION.SDK_INT >= 37 && getPermissionState("localNetwork") != PermissionState.GRANTED) {
            requestPermissionForAlias("localNetwork", call, "networkPermission");
            return;
        }
        search(call);
    }

    @PermissionCallback
    private void networkPermission(PluginCall call) {
        if (getPermissionState("localNetwork") == PermissionState.GRANTED) search(call);
        else call.reject("需要局域网权限才能发现电视", "PERMISSION_DENIED");
    }

    private void search(PluginCall call) {
        // A discover that arrives while another search runs is rejected at once rather than
        // waiting.
        if (!discovering.compareAndSet(false, true)) {
            call.reject("正在搜索设备");
            return;
        }
        searches.execute(() -> {
            try {
                List<Renderer> found = discovery.discover();
                // The map is cleared only after discover returns. A failed search keeps the old
                // list, while a successful one drops devices that were not found again, so their
                // ids stop working in playMedia.
                devices.clear();
                JSArray array = new JSArray();
                for (Renderer renderer : found) {
                    devices.put(renderer.id, renderer);
                    JSObject device = new JSObject();
                    device.put("id", renderer.id);
                    device.put("name", renderer.name);
                    array.put(device);
                }
                JSObject result = new JSObject();
                result.put("devices", array);
                call.resolve(result);
            } catch (Exception e) {
                call.reject(message(e), "DISCOVERY_FAILED", e);
            } finally {
                // Reset on both success and failure, so a failed search never blocks later ones.
                discovering.set(false);
            }
        });
    }

    /* ---------------- SOAP ---------------- */

    private LanHttp http() {
        // The Network is looked up again for each command, and every connection LanHttp opens goes
        // through it.
        Network network = SsdpDiscovery.network(getContext());
        return new LanHttp(url -> (HttpURLConnection) network.openConnection(url));
    }

    // Arguments are given as name, value pairs and kept in insertion order after InstanceID 0, so
    // the count must be even. For example, args("Speed", "1") yields InstanceID=0, Speed=1.
    private Map<String, String> args(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("InstanceID", "0");
        for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    @PluginMethod
    public void playMedia(PluginCall call) {
        commands.execute(() -> {
            try {
                // A missing deviceId becomes the empty string. That matches no cached renderer, so
                // it is rejected like a stale id.
                Renderer renderer = devices.get(call.getString("deviceId", ""));
                if (renderer == null) throw new IllegalArgumentException("设备已失效，请重新搜索");
                String url = call.getString("url", "");
                URI parsed = new URI(url);
                // The TV fetches this URL itself. The URL must be at most 8192 characters, use
                // http or https, have a host and no user info, and not be localhost, 127.x or
                // [::1], which would point at the TV rather than this device. A malformed URL
                // already fails in the URI constructor.
                if (
                    url.length() > 8192 ||
                    (!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) ||
                    parsed.getHost() == null ||
                    parsed.getUserInfo() != null ||
                    parsed.getHost().equals("localhost") ||
                    parsed.getHost().startsWith("127.") ||
                    parsed.getHost().equals("[::1]")
                ) throw new IllegalArgumentException("投屏需要电视可访问的 HTTP 视频地址");
                String mime = call.getString("mime", "video/mp4");
                // Only MP4, WebM, HLS playlists and octet-stream are accepted; with no mime given,
                // video/mp4 is used.
                if (!mime.matches("video/(mp4|webm)|application/(vnd.apple.mpegurl|octet-stream)")) {
                    throw new IllegalArgumentException("不支持的媒体类型");
                }
                LanHttp http = http();
                // The previous renderer is stopped only if it still plays our URL. Any failure,
                // including a takeover, is ignored so the new load goes ahead.
                if (current != null) {
                    try {
                        requireOwnership(http);
                        http.soap(current, "Stop", args());
                    } catch (Exception ignored) {}
                }
                // The session is cleared before loading, so any failure below leaves no session
                // behind.
                current = null;
                sessionId = null;
                // Stopping the target first is best effort; if it fails, the load still continues.
                try { http.soap(renderer, "Stop", args()); } catch (Exception ignored) {}
                String title = call.getString("title", "晚映");
                if (title.length() > 512) title = title.substring(0, 512);
                http.soap(renderer, "SetAVTransportURI", args(
                    "CurrentURI", url,
                    "CurrentURIMetaData", UpnpXml.metadata(url, title, mime)
                ));
                // The session is set before Play. If Play fails, the catch stops the renderer and
                // clears the session again, so a rejected Play never leaves a session pointing at
                // the TV.
                current = renderer;
                mediaUrl = url;
                // A fresh token on each load invalidates any sessionId the caller kept from an
                // earlier playMedia.
                sessionId = UUID.randomUUID().toString();
                try {
                    http.soap(renderer, "Play", args("Speed", "1"));
                } catch (Exception e) {
                    try { http.soap(renderer, "Stop", args()); } catch (Exception ignored) {}
                    current = null;
                    sessionId = null;
                    throw e;
                }
                // The resume position is in seconds and is seeked to only when positive, for
                // example 95.5. A failed Seek does not fail the call; playback continues from the
                // start and the result carries a warning.
                double position = call.getDouble("position", 0d);
                String warning = "";
                if (position > 0) {
                    try {
                        http.soap(renderer, "Seek", args("Unit", "REL_TIME", "Target", UpnpXml.timestamp(position)));
                    } catch (Exception e) {
                        warning = "电视未接受续播进度，已从头播放";
                    }
                }
                JSObject result = new JSObject();
                result.put("sessionId", sessionId);
                result.put("warning", warning);
                call.resolve(result);
            } catch (Exception e) {
                // Every failure, including the validation above, rejects with LOAD_FAILED and the
                // text from message.
                call.reject(message(e), "LOAD_FAILED", e);
            }
        });
    }

    // Returns the GetPositionInfo root for current. It throws when TrackURI is non-empty and
    // differs from mediaUrl; an empty TrackURI passes.
    private Element position(LanHttp http) throws Exception {
        Element position = UpnpXml.parse(http.soap(current, "GetPositionInfo", args())).getDocumentElement();
        String uri = UpnpXml.text(position, "TrackURI");
        if (!uri.isEmpty() && !uri.equals(mediaUrl)) {
            throw new IllegalStateException("电视已由其他内容接管");
        }
        return position;
    }

    // Only the TrackURI check of position is needed here, so its result is discarded.
    private void requireOwnership(LanHttp http) throws Exception {
        position(http);
    }

    @PluginMethod
    public void control(PluginCall call) {
        commands.execute(() -> {
            try {
                // The session and ownership checks run before any action, so a stale token or a
                // taken-over TV is rejected before a command is sent.
                requireSession(call);
                LanHttp http = http();
                requireOwnership(http);
                switch (call.getString("action", "")) {
                    case "play" -> http.soap(current, "Play", args("Speed", "1"));
                    case "pause" -> http.soap(current, "Pause", args());
                    case "seek" -> http.soap(current, "Seek", args(
                        "Unit", "REL_TIME",
                        "Target", UpnpXml.timestamp(call.getDouble("position", -1d))
                    ));
                    case "stop" -> {
                        http.soap(current, "Stop", args());
                        // Only stop ends the session; pause leaves it open so play can resume it.
                        current = null;
                        sessionId = null;
                    }
                    default -> throw new IllegalArgumentException("不支持的投屏操作");
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(message(e), "CONTROL_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        commands.execute(() -> {
            try {
                requireSession(call);
                LanHttp http = http();
                // position also performs the ownership check before the transport state is read.
                Element position = position(http);
                Element transport = UpnpXml.parse(http.soap(current, "GetTransportInfo", args())).getDocumentElement();
                // A transport status of ERROR_OCCURRED is turned into a rejection instead of being
                // reported as a state.
                if (UpnpXml.text(transport, "CurrentTransportStatus").equals("ERROR_OCCURRED")) {
                    throw new IllegalStateException("电视无法播放此片源，请尝试其他线路");
                }
                String state = UpnpXml.text(transport, "CurrentTransportState");
                if (state.isEmpty()) throw new IllegalStateException("电视没有返回播放状态");
                JSObject result = new JSObject();
                result.put("state", state);
                result.put("position", UpnpXml.seconds(UpnpXml.text(position, "RelTime")));
                result.put("duration", UpnpXml.seconds(UpnpXml.text(position, "TrackDuration")));
                call.resolve(result);
            } catch (Exception e) {
                call.reject(message(e), "STATUS_FAILED", e);
            }
        });
    }

    private void requireSession(PluginCall call) {
        // A call without a sessionId never matches, and neither does any call after stop or a
        // failed load.
        if (current == null || sessionId == null || !sessionId.equals(call.getString("sessionId"))) {
            throw new IllegalStateException("投屏会话已结束");
        }
    }

    private static String message(Exception error) {
        // Falls back to a general connection hint when the exception carries no message.
        return error.getMessage() == null ? "无法连接电视，请检查 Wi-Fi 和电视投屏设置" : error.getMessage();
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones.
        discovery.cancel();
        searches.shutdownNow();
        commands.shutdownNow();
    }
}
