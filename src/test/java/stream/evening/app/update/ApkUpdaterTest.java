/*
 * Calls ApkUpdater.download with one bad argument at a time, against the release that the
 * MetadataRule server publishes. Each call must fail with its own message and leave the update
 * folder empty. install is then checked for a missing file, a wrong version code and, once
 * permission is granted, the lack of any activity in Robolectric that can take the installer
 * intent.
 */
package stream.evening.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;

/** ApkUpdater's refusals: nothing unverified is ever left where install takes it. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();
    private Context context;
    private JSONObject release;

    @Before
    public void serve() throws Exception {
        context = Host.app();
        // The served release carries the url, sha256 and bytes that the server computes from the
        // update APK it serves.
        release = new JSONObject(new String(new java.net.URL(metadata.origin() + "/api/app-update").openStream()
                .readAllBytes(), "UTF-8"));
    }

    private void refused(String message, String url, String sha256, int versionCode, long bytes) {
        try {
            // The progress callback is ignored here.
            ApkUpdater.download(context, url, sha256, versionCode, bytes, percent -> { });
            fail("downloaded");
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
        // A missing folder counts as empty; either way no partial or unverified package may remain
        // after a refusal.
        File folder = ApkUpdater.apkFile(context).getParentFile();
        assertEquals(0, folder.exists() ? folder.list().length : 0);
    }

    @Test
    public void downloadsThatFailACheckLeaveNoFile() throws Exception {
        String url = release.getString("url");
        String sha = release.getString("sha256");
        int bytes = release.getInt("bytes");
        // Expected order of checks: bad URL (empty, then ftp), malformed digest, HTTP 404, size
        // off by one either way, digest mismatch, and finally version. A versionCode of 3 is
        // refused even with the right file, while the install test accepts 2 for the same package.
        refused("更新地址无效", "", sha, 0, 0);
        refused("更新地址无效", "ftp://127.0.0.1/a.apk", sha, 0, 0);
        refused("更新包校验值无效", url, "abc", 0, 0);
        refused("下载更新失败（HTTP 404）", metadata.origin() + "/apk/missing.apk", sha, 0, 0);
        refused("更新包大小不符", url, sha, 0, bytes - 1);
        refused("更新包大小不符", url, sha, 0, bytes + 1);
        // Replacing every occurrence of the first hex character keeps the length and format valid
        // but changes the digest.
        refused("更新包校验失败", url, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), 0, bytes);
        refused("更新包版本不符", url, sha, 3, bytes);
    }

    @Test
    public void installRefusesAMissingFileOrAWrongVersionAndFailsWithoutAnInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = ApkUpdater.apkFile(activity);
        try {
            ApkUpdater.install(activity, apk, 0);
            fail("installed a missing file");
        } catch (IOException expected) {
            assertEquals("更新包不存在，请重新下载", expected.getMessage());
        }
        apk.getParentFile().mkdirs();
        // Puts the built update APK in place so install gets past the existence check.
        Files.copy(Paths.get("target/update/evening-update.apk"), apk.toPath());
        try {
            ApkUpdater.install(activity, apk, 3);
            fail("installed the wrong version");
        } catch (IOException expected) {
            assertEquals("更新包版本不符", expected.getMessage());
        }
        // With permission granted, version 2 passes, but nothing in Robolectric resolves the
        // installer intent, so install fails with the manual-install message.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            ApkUpdater.install(activity, apk, 2);
            fail("no installer here");
        } catch (IOException expected) {
            assertEquals("无法打开系统安装界面，请从下载页手动安装", expected.getMessage());
        }
    }
}
