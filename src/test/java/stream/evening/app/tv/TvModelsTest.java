/*
 * Unit tests for TvModels parsing and for the playback and URL rules built on it. Each malformed
 * body must fail with its own message. Routes are capped, named and filtered, and TvPlaybackPlan
 * reports the first reason a route or episode cannot be played. TvPlayableUrl decides a format
 * from the declared value first and the path second, and accepts only http(s) URLs.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** TvModels parsing, TvPlaybackPlan and TvPlayableUrl: what the detail page and the player rest on. */
public class TvModelsTest {
    /**
     * fail sits inside the try, but its AssertionError is not a TvParseException, so an accepted
     * body still fails the test instead of being swallowed by the catch.
     */
    private static void rejected(String body, String message) {
        try {
            TvModels.parseDetail(body);
            fail("accepted " + body);
        } catch (TvModels.TvParseException error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * The title is padded with spaces so that a test can check the parser trims it to "T".
     */
    private static String film(String routes) {
        return "{\"list\":[{\"id\":\"a\",\"provider\":\"p\",\"title\":\" T \",\"routes\":" + routes + "}]}";
    }

    @Test
    public void detailAndListRejectWhatTheyCannotShow() throws Exception {
        // Each body gets past the checks before it and fails at the next one: empty input, JSON
        // that is not an object, an empty list, a non-object entry, a blank title, an ftp poster,
        // and a file: episode URL.
        rejected("", "响应为空");
        rejected("[1]", "响应不是 JSON");
        rejected("{\"list\":[]}", "响应缺少片目列表");
        rejected("{\"list\":[3]}", "响应缺少片目");
        rejected("{\"list\":[{\"title\":\"\"}]}", "片目缺少标题");
        rejected("{\"list\":[{\"title\":\"T\",\"poster\":\"ftp://x/p.png\"}]}", "海报不是 http(s) 地址");
        rejected(film("[{\"episodes\":[{\"url\":\"file:///a.mp4\"}]}]"), "剧集地址不是 http(s)");

        // parseList skips the non-object entry 7, so one film remains, and a page of -3 comes back
        // as 1.
        TvModels.TvList list = TvModels.parseList("{\"list\":[7,{\"title\":\"A\"}],\"page\":-3}");
        assertEquals(1, list.films.size());
        assertEquals(1, list.page);
        try {
            // Even with a valid page, a body that has no list is rejected with the same message as
            // an empty list.
            TvModels.parseList("{\"page\":1}");
            fail("a page without a list");
        } catch (TvModels.TvParseException expected) {
            assertEquals("响应缺少片目列表", expected.getMessage());
        }
    }

    @Test
    public void routesAndEpisodesAreNamedCappedAndKeepResolverEpisodes() throws Exception {
        StringBuilder routes = new StringBuilder("[1");
        // Each route holds a resolver episode with a non-http URL and an episode with an empty
        // URL; only the first survives parsing.
        for (int i = 0; i < 13; i++) routes.append(",{\"episodes\":[{\"url\":\"resolver://x\",\"resolve\":true},{\"url\":\"\"}]}");
        TvModels.TvFilm value = TvModels.parseDetail(film(routes.append("]").toString()));
        assertEquals("T", value.title);
        // Twelve slots are read, the first being a number; the names count raw slots.
        assertEquals(11, value.routes.size());
        // The number takes raw slot 1, so the first route object is slot 2 and is named "线路 2".
        assertEquals("线路 2", value.routes.get(0).name);
        assertEquals(1, value.routes.get(0).episodes.size());
        // An episode with no name gets the default name, and its resolve flag is kept even though
        // its URL is not http(s).
        assertEquals("正片", value.routes.get(0).episodes.get(0).name);
        assertTrue(value.routes.get(0).episodes.get(0).resolve);
    }

    /**
     * Route 0 can only be resolved, not played directly. Route 1 has an mkv episode, which is not
     * playable, and then an upper-case M3U8 path with a query string.
     */
    private static TvModels.TvFilm sample() {
        return new TvModels.TvFilm("a", "p", "T", "", "", "", "", "", "", "", "", Arrays.asList(
                new TvModels.TvRoute("解析", Arrays.asList(new TvModels.TvEpisode("1", "http://h/a.mp4", "", true))),
                new TvModels.TvRoute("原画", Arrays.asList(
                        new TvModels.TvEpisode("1", "http://h/a.mkv", "mkv", false),
                        new TvModels.TvEpisode("2", "http://h/list.M3U8?t=1", "", false)))));
    }

    @Test
    public void playbackPlansGiveTheFirstFailingReasonAndTheFirstPlayableEpisode() {
        TvModels.TvFilm value = sample();
        assertEquals("缺少影片", TvModels.TvPlaybackPlan.forEpisode(null, 0, 0).reason);
        // There are only two routes, so route index 2 is missing; route 0 has only one episode, so
        // episode index 1 is missing.
        assertEquals("线路不存在", TvModels.TvPlaybackPlan.forEpisode(value, 2, 0).reason);
        assertEquals("剧集不存在", TvModels.TvPlaybackPlan.forEpisode(value, 0, 1).reason);
        assertEquals("该线路需要解析，暂不支持", TvModels.TvPlaybackPlan.forEpisode(value, 0, 0).reason);
        TvModels.TvPlaybackPlan unsupported = TvModels.TvPlaybackPlan.forEpisode(value, 1, 0);
        assertEquals("该线路没有直接播放地址", unsupported.reason);
        assertFalse(unsupported.playable());
        // A plan that cannot be played carries routeIndex -1 rather than the index it was asked
        // for.
        assertEquals(-1, unsupported.routeIndex);

        // firstPlayable skips route 0 (resolve only) and route 1's mkv episode, and lands on route
        // 1, episode 1, with format hls.
        TvModels.TvPlaybackPlan first = TvModels.TvPlaybackPlan.firstPlayable(value);
        assertEquals("hls", first.format);
        assertEquals(1, first.routeIndex);
        assertEquals(1, first.episodeIndex);
        assertEquals("原画", first.routeName);
        assertEquals(1, TvPlayableUrl.firstPlayableEpisode(value.routes.get(1)));
        assertEquals(-1, TvPlayableUrl.firstPlayableEpisode(value.routes.get(0)));
    }

    @Test
    public void formatsComeFromTheDeclaredFormatFirstThenThePath() {
        // A recognised declared type wins over the path in either direction. An unrecognised one
        // such as "flv" falls back to the path, and the path's extension matches regardless of
        // case.
        assertEquals("mp4", TvPlayableUrl.formatOf("http://h/a.m3u8", "video/mp4"));
        assertEquals("hls", TvPlayableUrl.formatOf("https://h/a.mp4", "application/x-mpegURL"));
        assertEquals("mp4", TvPlayableUrl.formatOf("http://h/A.MP4", "flv"));
        // An empty declared format with an flv path yields null. An rtmp URL yields null even when
        // it declares mp4, because only http(s) is accepted.
        assertNull(TvPlayableUrl.formatOf("http://h/a.flv", ""));
        assertNull(TvPlayableUrl.formatOf("rtmp://h/a.mp4", "mp4"));
        assertFalse(TvPlayableUrl.isHttpUrl("http://"));
    }
}
