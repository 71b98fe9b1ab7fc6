/*
 * Drives the EveningUpdate plugin through Host.call, which sends a bridge message to MainActivity
 * and waits up to 20 seconds for the reply with the given callback id. Downloads come from the
 * MetadataRule server. Progress events are read back from the scripts that the recording WebView
 * shadow captured. The install test shows a two-step flow: the first call sends the user to the
 * unknown-sources settings for this package, and a second call made after permission is granted
 * opens the installer on a FileProvider content URI.
 */
package stream.evening.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stream.evening.app.MainActivity;
import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;
import stream.evening.app.host.HostShadows;

/** EveningUpdate through the bridge, against the metadata service replacement. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePluginTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();
    private MainActivity activity;

    @Before
    public void phone() throws Exception {
        Host.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.systemScreens();
    }

    private JSONObject call(String id, String method, JSONObject options) throws Exception {
        // id becomes the callbackId that the reply and any later events carry.
        return Host.call(activity, id, "EveningUpdate", method, options, 20_000);
    }

    @Test
    public void infoGivesTheSdk() throws Exception {
        assertEquals(Build.VERSION.SDK_INT, call("1", "info", new JSONObject()).getJSONObject("data").getInt("sdk"));
    }

    @Test
    public void downloadReportsProgressAndKeepsTheVerifiedPackage() throws Exception {
        JSONObject release;
        try (InputStream input = new URL(metadata.origin() + "/api/app-update").openStream()) {
            release = new JSONObject(new String(input.readAllBytes(), "UTF-8"));
        }
        // The listener must be registered before downloading, because the loop below picks
        // progress events by the callback id events.
        call("events", "addListener", new JSONObject().put("eventName", "progress"));
        // Passes the served release's fields unchanged, so every check passes.
        JSONObject done = call("2", "download", new JSONObject().put("url", release.getString("url"))
                .put("sha256", release.getString("sha256")).put("versionCode", release.getInt("versionCode"))
                .put("bytes", release.getInt("bytes")));
        assertTrue(done.toString(), done.getBoolean("success"));
        int last = -1;
        // Walks every script sent to the WebView in order; percent must never go down and must end
        // at 100.
        for (String script : HostShadows.RecordingWebView.SCRIPTS) {
            JSONObject event = Host.payload(script);
            if (event != null && event.getString("callbackId").equals("events") && event.has("data")) {
                int percent = event.getJSONObject("data").getInt("percent");
                assertTrue(percent >= last);
                last = percent;
            }
        }
        assertEquals(100, last);
        // The kept package must be byte-identical to the built APK.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/update/evening-update.apk")),
                Files.readAllBytes(ApkUpdater.apkFile(activity).toPath()));
    }

    @Test
    public void installAsksForPermissionFirstThenOpensTheInstaller() throws Exception {
        ApkUpdater.apkFile(activity).getParentFile().mkdirs();
        // REPLACE_EXISTING lets the copy succeed when a file is already there.
        Files.copy(Paths.get("target/update/evening-update.apk"), ApkUpdater.apkFile(activity).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        JSONObject first = call("3", "install", new JSONObject());
        assertTrue(first.getJSONObject("data").getBoolean("needsPermission"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:stream.evening.app", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject second = call("4", "install", new JSONObject());
        assertFalse(second.getJSONObject("data").getBoolean("needsPermission"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider, with read permission
        // granted, rather than a file path.
        assertEquals("content://stream.evening.app.fileprovider/updates/update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
