/*
 * Drives the TV home screen under Robolectric with D-pad presses and checks the text it renders
 * and the activities it starts. The first test seeds one watch record through TvStore and runs
 * with MetadataRule in place. It expects source rows, a hero, a continue-watching card, a retry
 * card for the failing source, and then navigation to the player and to search. The second test
 * serves its own answers from a loopback HttpServer and holds the first row's answer on a latch.
 * This lets it check which row supplies the hero when answers arrive out of order.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stream.evening.app.MetadataRule;
import stream.evening.app.R;
import stream.evening.app.host.Host;

/** The home screen against the metadata service replacement, driven by D-pad keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvHomeActivityTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    @Test
    public void homeShowsRowsHeroAndHistoryAndTheRailLeadsOn() {
        // The record is written and the store closed before the activity is built, so the
        // continue-watching row already has an entry when the screen first loads.
        TvStore store = TvStore.open(Host.app());
        store.recordHistory(new TvModels.TvWatch("lumen", "l-river", "River Song", "", 0, 1, "高清", "第2集",
                30_000, 120_000, System.currentTimeMillis()));
        store.close();
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().windowFocusChanged(true).get();
        // Rows load in the background, so the test waits until both the hero's play label and a
        // failed row's retry card are on screen before it reads anything.
        assertTrue(Host.runUntil(10_000, () -> Host.screen(home).contains("立即播放\n")
                && Host.screen(home).contains("加载失败，按确认键重试")));
        String screen = Host.screen(home);
        // The "> " prefix is the same marker the other screen tests expect on the focused item.
        assertTrue(screen, screen.contains("> 首页"));
        assertTrue(screen, screen.contains("流明影视 · 电影\n"));
        assertTrue(screen, screen.contains("灯塔影视 · 动漫\n"));
        // The saved position of 30_000 ms out of 120_000 ms is rendered as 00:30 / 02:00.
        assertTrue(screen, screen.contains("继续观看\n  River Song\n  高清 · 00:30 / 02:00"));
        // The registry's unknown source fails visibly, with a retry card.
        assertTrue(screen, screen.contains("旧港影视 · 电影\n  加载失败，按确认键重试"));
        assertTrue(screen, screen.contains("部分内容加载失败"));
        // The hero is the first playable film of the first row.
        assertTrue(screen, screen.contains("流明影视 · 电影\n  Dawn\n  2021 · movie · 高清\n  立即播放"));

        // From the starting focus, one step right and a press of the centre key launch the player
        // for l-dawn, the hero film named just above.
        Host.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("l-dawn", player.getStringExtra(TvPlayerActivity.EXTRA_ID));

        // Left returns to the rail, and down reaches the entry that starts TvSearchActivity.
        Host.press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvSearchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Row 1's films arrive while row 0 is pending, then row 0 answers empty: row 1 supplies the hero. */
    @Test
    public void anEmptyFirstRowLeavesTheHeroToTheRowThatCameFirst() throws IOException {
        // Released only after the series row has rendered, so the lumen movie row (row 0) is
        // guaranteed to answer last.
        CountDownLatch rowZero = new CountDownLatch(1);
        // Tide has one route with one plain mp4 episode, so it is a playable film that can become
        // the hero.
        String tide = "{\"provider\":\"lumen\",\"id\":\"l-tide\",\"title\":\"Tide\",\"routes\":[{\"name\":\"高清\","
                + "\"episodes\":[{\"name\":\"正片\",\"url\":\"http://127.0.0.1/tide.mp4\",\"format\":\"mp4\"}]}]}";
        // Port 0 lets the system pick a free port; the chosen one is read back when the origin
        // property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool is used so that the handler parked on the latch does not stop the other rows and
        // the detail request from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query.contains("provider=lumen&category=movie")) {
                try {
                    rowZero.await();
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                }
            }
            // Series rows and detail requests get Tide, and every other request gets an empty
            // list, so row 0 ends up empty once it is released.
            boolean films = query.contains("category=series") || exchange.getRequestURI().getPath().endsWith("/detail");
            byte[] body = ("{\"list\":[" + (films ? tide : "") + "]}").getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the UTF-8 body, which matters because the
            // routes contain non-ASCII route names.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Set before the activity is built, so its requests reach this server.
            System.setProperty("evening.api.origin", "http://127.0.0.1:" + server.getAddress().getPort());
            TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().windowFocusChanged(true).get();
            // At this point row 1 has its film while row 0 is still held by the latch.
            assertTrue(Host.runUntil(10_000, () -> Host.screen(home).contains("流明影视 · 剧集\n  Tide\n")));
            rowZero.countDown();
            TextView play = home.findViewById(R.id.tv_hero_play);
            // The play button becomes enabled only once a hero has been chosen, so this waits for
            // that choice rather than for a fixed time.
            assertTrue(Host.screen(home), Host.runUntil(10_000, play::isEnabled));
            assertEquals("Tide", ((TextView) home.findViewById(R.id.tv_hero_title)).getText().toString());
        } finally {
            // Counting down again in finally means a failed assertion cannot leave a handler
            // thread waiting forever; counting down twice has no further effect.
            rowZero.countDown();
            server.stop(0);
        }
    }
}
