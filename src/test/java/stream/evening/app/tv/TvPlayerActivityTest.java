/*
 * Runs TvPlayerActivity under Robolectric, with MetadataRule in place and ExoPlayer playing the
 * media. It checks behaviour through the on-screen text and through log lines under the tag
 * EveningTvPlayer, read with ShadowLog. The tests cover resuming from saved history, automatic and
 * key-driven episode changes, saving progress on back, the end-of-episode prompt, and recovering
 * from a failing route by switching to another.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The player, playing the replacement's media with ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvPlayerActivityTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    /**
     * Only the id, provider and title are set, and the route list is empty.
     */
    private static TvModels.TvFilm film(String id, String title) {
        return new TvModels.TvFilm(id, "lumen", title, "", "", "", "", "", "", "", "",
                new java.util.ArrayList<>());
    }

    /**
     * Matches on a substring of any message logged under the player's tag, so checks can ignore
     * the rest of a log line.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("EveningTvPlayer").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Builds the player for route 0 and the given episode, and setup takes it through create,
     * start and resume.
     */
    private static TvPlayerActivity play(String id, String title, int episode) {
        return Robolectric.buildActivity(TvPlayerActivity.class,
                TvPlayerActivity.intent(Host.app(), film(id, title), 0, episode)).setup().get();
    }

    @Test
    public void resumesPlaysOnToTheNextEpisodeAndSavesProgressOnBack() {
        // Auto-next must be on before the activity starts, or the first episode's end would stop
        // instead of moving on.
        TvPreferences.setAutoNext(Host.app(), true);
        TvStore store = TvStore.open(Host.app());
        // A saved position of 6_000 ms is above the 5_000 ms that TvProgressTest shows
        // resumePosition discards, so playback resumes there; the log checked below confirms
        // resumed=true.
        store.recordHistory(new TvModels.TvWatch("lumen", "l-river", "River Song", "", 0, 0, "高清", "第1集",
                6_000, 600_000, System.currentTimeMillis()));
        store.close();
        TvPlayerActivity player = play("l-river", "River Song", 0);
        assertTrue(Host.runUntil(20_000, () -> logged("auto_next episode=1")
                && Host.screen(player).contains("剧集：第2集") && Host.screen(player).contains("播放中")));
        assertTrue(logged("route=0 episode=0 positionMs=6000 resumed=true"));
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        store = TvStore.open(Host.app());
        // The saved episode is at least 1 rather than exactly 1, because playback may have moved
        // on again before back was pressed.
        assertTrue(store.findWatch("lumen", "l-river").episode >= 1);
        store.close();
    }

    @Test
    public void mediaKeysPauseAndStepThroughEpisodesAndTheEndOffersTheNext() {
        TvPlayerActivity player = play("l-river", "River Song", 0);
        assertTrue(Host.runUntil(10_000, () -> Host.screen(player).contains("播放中")));
        Host.press(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Host.screen(player), Host.screen(player).contains("已暂停"));
        Host.press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Host.screen(player).contains("剧集：第2集"));
        // The first press of previous returns to episode 1, and the second finds no earlier
        // episode and shows the already-first message.
        Host.press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Host.press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(Host.screen(player), Host.screen(player).contains("已经是第一集"));
        // The test then lets episode 1 play out; the end prompt focuses the next-episode button,
        // so the centre key moves to episode 2.
        assertTrue(Host.runUntil(20_000, () -> Host.screen(player).contains("本集已播完")));
        assertTrue(Host.screen(player).contains("> 下一集"));
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.screen(player).contains("剧集：第2集"));
    }

    @Test
    public void aFailingRouteOffersRetryAndTheOtherRoute() {
        // Route 0 of l-storm answers HTTP 404. The error offers retry (focused) and a route switch
        // to its right; choosing the switch plays the route named 线路二.
        TvPlayerActivity player = play("l-storm", "Storm Eye", 0);
        assertTrue(Host.runUntil(10_000, () -> Host.screen(player).contains("（HTTP 404）")));
        String screen = Host.screen(player);
        assertTrue(screen, screen.contains("> 重试\n  换线路"));
        Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Host.runUntil(10_000, () -> Host.screen(player).contains("播放中")));
        assertTrue(Host.screen(player).contains("线路：线路二"));
    }
}
