/*
 * Exposes APK update steps to the web layer: info reports the device SDK level, download fetches a
 * package through ApkUpdater off the main thread and emits progress events, and install opens the
 * system installer. A shared busy flag allows one download at a time and makes install refuse
 * while one runs.
 */
package stream.evening.app.update;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "EveningUpdate")
public class UpdatePlugin extends Plugin {
    /**
     * One worker thread, so queued download and install tasks run strictly in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();

    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        result.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    @PluginMethod
    public void download(PluginCall call) {
        // compareAndSet claims the flag atomically, so of two overlapping calls only one starts
        // and the other is rejected at once.
        if (!busy.compareAndSet(false, true)) {
            call.reject("更新包正在下载");
            return;
        }
        executor.execute(() -> {
            try {
                ApkUpdater.download(
                    getContext(),
                    call.getString("url", ""),
                    call.getString("sha256", ""),
                    call.getInt("versionCode", 0),
                    call.getInt("bytes", 0),
                    percent -> {
                        JSObject event = new JSObject();
                        event.put("percent", percent);
                        notifyListeners("progress", event);
                    }
                );
                call.resolve();
            } catch (Exception error) {
                call.reject(message(error));
            } finally {
                // Cleared in finally so a failed download does not block later downloads or
                // installs.
                busy.set(false);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (busy.get()) {
            call.reject("请等待下载完成");
            return;
        }
        executor.execute(() -> {
            if (getActivity() == null) {
                call.reject("无法打开系统安装界面，请从下载页手动安装");
                return;
            }
            // The install call is moved from the executor thread onto the UI thread.
            getActivity().runOnUiThread(() -> {
                try {
                    ApkUpdater.InstallResult result = ApkUpdater.install(
                        getActivity(),
                        ApkUpdater.apkFile(getContext()),
                        0
                    );
                    JSObject payload = new JSObject();
                    payload.put("needsPermission", result.needsPermission);
                    call.resolve(payload);
                } catch (Exception error) {
                    call.reject(message(error));
                }
            });
        });
    }

    /**
     * A null error or an empty or null message falls back to the generic install-failure text, so
     * every rejection carries a message.
     */
    private static String message(Exception error) {
        String text = error == null ? "" : error.getMessage();
        return text == null || text.isEmpty() ? "无法打开系统安装界面，请从下载页手动安装" : text;
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker and interrupts any running download when the plugin is destroyed.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
