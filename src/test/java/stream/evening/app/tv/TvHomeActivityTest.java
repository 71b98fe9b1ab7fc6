package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;

/** T1: the home screen against the metadata service replacement, driven by D-pad keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvHomeActivityTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    @Test
    public void homeShowsRowsHeroAndHistoryAndTheRailLeadsOn() {
        TvStore store = TvStore.open(Host.app());
        store.recordHistory(new TvModels.TvWatch("lumen", "l-river", "River Song", "", 0, 1, "高清", "第2集",
                30_000, 120_000, System.currentTimeMillis()));
        store.close();
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().windowFocusChanged(true).get();
        assertTrue(Host.runUntil(10_000, () -> Host.screen(home).contains("立即播放\n")
                && Host.screen(home).contains("加载失败，按确认键重试")));
        String screen = Host.screen(home);
        assertTrue(screen, screen.contains("> 首页"));
        assertTrue(screen, screen.contains("流明影视 · 电影\n"));
        assertTrue(screen, screen.contains("灯塔影视 · 动漫\n"));
        assertTrue(screen, screen.contains("继续观看\n  River Song\n  高清 · 00:30 / 02:00"));
        // The registry's unknown source fails visibly, with a retry card.
        assertTrue(screen, screen.contains("旧港影视 · 电影\n  加载失败，按确认键重试"));
        assertTrue(screen, screen.contains("部分内容加载失败"));
        // The hero is the first playable film of the first row.
        assertTrue(screen, screen.contains("流明影视 · 电影\n  Dawn\n  2021 · movie · 高清\n  立即播放"));

        Host.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("l-dawn", player.getStringExtra(TvPlayerActivity.EXTRA_ID));

        Host.press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvSearchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
