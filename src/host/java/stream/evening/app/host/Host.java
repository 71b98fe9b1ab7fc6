package stream.evening.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import stream.evening.stubs.MetadataServer;

/** HOST PART: sets up Robolectric as the device the app runs on, for the start and the tests. */
public final class Host {
    /** A 1080p television's screen, for @Config(qualifiers = ...): zero-sized views take no focus. */
    public static final String TV_SCREEN = "w960dp-h540dp-land-xhdpi";

    private Host() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A television reports the TV UI mode and the leanback feature. */
    public static void television() {
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    /** What any device here has: a WebView, so Capacitor's bridge comes up, and Wi-Fi. */
    public static void device() {
        HostShadows.RecordingWebView.SCRIPTS.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(
                    connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI
                            ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
    }

    /** The system's installer, its "install unknown apps" screen and its document picker, which a device has. */
    public static void systemScreens() {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings$ManageAppExternalSourcesActivity");
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("content");
        try {
            install.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException error) {
            throw new IllegalStateException(error);
        }
        IntentFilter unknownSources = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        unknownSources.addCategory(Intent.CATEGORY_DEFAULT);
        unknownSources.addDataScheme("package");
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        IntentFilter open = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_DEFAULT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            open.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException error) {
            throw new IllegalStateException(error);
        }
        packages.addActivityIfNotPresent(documents);
        packages.addIntentFilterForActivity(documents, open);
        // As on a device, the app may not install packages until the user allows it.
        packages.setCanRequestPackageInstalls(false);
        packages.addActivityIfNotPresent(installer);
        packages.addIntentFilterForActivity(installer, install);
        packages.addActivityIfNotPresent(settings);
        packages.addIntentFilterForActivity(settings, unknownSources);
    }

    /** The metadata service replacement on a free loopback port, and the setting that points the app at it. */
    public static MetadataServer metadata() throws Exception {
        MetadataServer server = new MetadataServer(0, Paths.get("stubs/metadata.json"),
                Paths.get("target/update/evening-update.apk"));
        System.setProperty("evening.api.origin", server.origin());
        return server;
    }

    /** One press of a remote's key: down, then up. */
    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the activity's visible views, one a line, the focused one marked with "> ". */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text, false);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text, boolean focused) {
        if (view.getVisibility() != View.VISIBLE) return;
        focused |= view.isFocused();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(focused ? "> " : "  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), text, focused);
            }
        }
    }

    /** Moves the clock while background threads (HTTP, the player's loader) get real time to answer. */
    public static void run(long millis) {
        long step = 50;
        for (long spent = 0; spent < millis; spent += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - spent)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock until the condition holds, for at most maxMillis of it; tells whether it held. */
    public static boolean runUntil(long maxMillis, BooleanSupplier condition) {
        for (long spent = 0; spent < maxMillis; spent += 100) {
            if (condition.getAsBoolean()) return true;
            run(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Posts one call through the bridge's message handler as the web page does, and returns the
     * fromNative payload that answers it (or null after the wait).
     */
    public static JSONObject call(BridgeActivity activity, String callbackId, String plugin, String method,
                                  JSONObject options, long waitMillis) throws Exception {
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        // window.androidBridge.postMessage(...), as the web page calls it.
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        long deadline = System.nanoTime() + waitMillis * 1_000_000L;
        while (System.nanoTime() < deadline) {
            JSONObject answer = answer(callbackId);
            if (answer != null) return answer;
            run(20);
        }
        return answer(callbackId);
    }

    /** The first fromNative payload for a callback id. */
    private static JSONObject answer(String callbackId) throws Exception {
        for (String script : HostShadows.RecordingWebView.SCRIPTS) {
            JSONObject payload = payload(script);
            if (payload != null && callbackId.equals(payload.optString("callbackId"))) return payload;
        }
        return null;
    }

    /** What a script the bridge ran hands the page: the fromNative payload, or null for other scripts. */
    public static JSONObject payload(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }
}
