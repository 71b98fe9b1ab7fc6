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
import org.robolectric.shadows.ShadowLog;

import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;

/** The detail page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvDetailActivityTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    private TvDetailActivity open(String id, String title) {
        return Robolectric.buildActivity(TvDetailActivity.class,
                TvDetailActivity.intent(Host.app(), "lumen", id, title, "", "2023", "全3集")).setup()
                .windowFocusChanged(true).get();
    }

    @Test
    public void summaryAtOnceThenEpisodesPlayAndListToggles() {
        TvDetailActivity detail = open("l-river", "River Song");
        assertTrue(Host.runUntil(10_000, () -> Host.screen(detail).contains("剧集（共 3 集）")));
        String screen = Host.screen(detail);
        assertTrue(screen, screen.contains("来自 流明影视"));
        assertTrue(screen, screen.contains("> 播放"));
        assertTrue(screen, screen.contains("剧集（共 3 集）\n  第1集\n  第2集\n  第3集"));

        Host.press(detail, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra(TvPlayerActivity.EXTRA_EPISODE, -1));

        Host.press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(detail, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.screen(detail).contains("> 已想看"));
        Host.press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(detail, KeyEvent.KEYCODE_DPAD_CENTER);
        TvStore store = TvStore.open(Host.app());
        assertTrue(store.containsDone("lumen", "l-river"));
        assertTrue(!store.containsWant("lumen", "l-river"));
        store.close();

        // An episode chip plays that episode.
        Host.press(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(detail, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra(TvPlayerActivity.EXTRA_EPISODE, -1));
    }

    @Test
    public void aMissingDetailIsRefreshedOnceThenOffersRetry() {
        TvDetailActivity detail = open("l-ghost", "Ghost Town");
        assertTrue(Host.runUntil(10_000, () -> Host.screen(detail).contains("详情加载失败")));
        assertEquals(1, ShadowLog.getLogsForTag("EveningTvDetail").stream()
                .filter(log -> log.msg.startsWith("detail HTTP 404 refreshing")).count());
        String screen = Host.screen(detail);
        assertTrue(screen, screen.contains("> 重试"));
        assertTrue(screen, screen.contains("详情加载失败"));
        // The summary came from the extras alone.
        assertTrue(screen, screen.contains("Ghost Town\n  2023 · 全3集"));
    }
}
