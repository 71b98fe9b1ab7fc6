/*
 * Drives the TV settings activity under Robolectric with D-pad key presses and reads what it shows
 * through Host.screen, in one long scenario. The page first shows a newer release, and pressing
 * download ends at the unknown-sources permission screen. It then refuses to switch off the last
 * enabled source, stores auto-next in TvPreferences, and imports a backup file returned from the
 * document picker. Each step starts from the focus the previous step left, so the key sequences
 * only hold in this order.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;

/** The settings page: update, sources, auto-next and backup import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvSettingsActivityTest {
    /**
     * As a rule field, JUnit sets it up before each test and tears it down after it.
     */
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    @Before
    public void systemScreens() {
        Host.systemScreens();
    }

    /**
     * Presses each key in turn, so DOWN then CENTER first moves the focus and then activates the
     * newly focused row.
     */
    private static void press(Activity activity, int... keys) {
        for (int key : keys) Host.press(activity, key);
    }

    @Test
    public void updateSourcesAutoNextAndBackup() {
        // The controller is kept so the activity can later be paused, stopped and restarted while
        // the picker is open.
        ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class).setup()
                .windowFocusChanged(true);
        TvSettingsActivity settings = controller.get();
        // The update check finishes asynchronously, so this polls for up to 10 seconds and fails
        // the test rather than hanging.
        assertTrue(Host.runUntil(10_000, () -> Host.screen(settings).contains("发现新版本")));
        String screen = Host.screen(settings);
        // Expects the installed version 1.0.0 (1), the offered 1.1.0 (2) and both release notes; a
        // leading '>' marks the focused row, here the check-update button.
        assertTrue(screen, screen.contains("当前版本 1.0.0 (1)\n  发现新版本 1.1.0（2）\n  · 播放器续播更稳定\n· 设置页可开关片源"));
        assertTrue(screen, screen.contains("> 检查更新\n  下载更新"));

        // RIGHT moves to the download button and CENTER starts it; the wait is longer because the
        // package is fetched before the install prompt appears. Without install permission the
        // page asks for it and opens ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        press(settings, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.runUntil(20_000, () -> Host.screen(settings).contains("请允许本应用安装未知应用")));
        assertTrue(Host.screen(settings), Host.screen(settings).contains("请允许本应用安装未知应用，然后再按安装"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).getNextStartedActivity().getAction());

        // DOWN reaches the first source row and CENTER switches it off.
        press(settings, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.screen(settings).contains("> 流明影视  ·  可播放  ·  已关闭"));
        // Switches the second source off, then skips the metadata-only third row and tries the
        // fourth, now the only one on; the page refuses with its keep-one-source message and the
        // row stays on.
        press(settings, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        screen = Host.screen(settings);
        assertTrue(screen, screen.contains("至少保留一个片源\n  流明影视  ·  可播放  ·  已关闭\n  灯塔影视  ·  可播放  ·  已关闭\n"
                + "  港湾资料  ·  仅资料  ·  已关闭\n> 旧港影视  ·  暂不可用  ·  已开启"));

        // One press turns auto-next on, and TvPreferences reading true shows it was stored, not
        // just drawn.
        press(settings, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.screen(settings).contains("> 自动播放下一集  ·  已开启"));
        assertTrue(TvPreferences.autoNext(settings));

        // The next row opens ACTION_OPEN_DOCUMENT; the answer is faked with a file: URI to the
        // example backup.
        press(settings, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("examples/backup.json").getAbsoluteFile())));
        assertTrue(Host.runUntil(10_000, () -> Host.screen(settings).contains("已导入")));
        screen = Host.screen(settings);
        assertTrue(screen, screen.contains("流明影视  ·  可播放  ·  已开启\n  灯塔影视  ·  可播放  ·  已开启\n"
                + "  港湾资料  ·  仅资料  ·  已关闭\n  旧港影视  ·  暂不可用  ·  已关闭"));
        // The example backup turns the first two sources on and the fourth off, importing 2 items
        // and skipping 1.
        assertTrue(screen, screen.contains("已导入 2 项，跳过 1 项"));

        // The picker stays open past the watchdog and is cancelled: no false "unavailable".
        press(settings, KeyEvent.KEYCODE_DPAD_CENTER);
        picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The cancel result arrives while the activity is stopped and 1.5 s have passed; after
        // restart the earlier import message must still be shown instead of an error.
        controller.pause().stop();
        Host.run(1_500);
        shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        assertTrue(Host.screen(settings), Host.screen(settings).contains("已导入 2 项，跳过 1 项"));
    }
}
