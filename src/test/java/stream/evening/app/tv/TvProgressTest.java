/*
 * Unit tests for TvProgress: when an episode counts as ended, which saved positions are worth
 * resuming, where playback starts from a saved watch, and how routes and episodes are found and
 * stepped through. SERIES has route A with an unplayable mkv episode between two mp4 episodes, and
 * route B with a single episode named "2".
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** TvProgress: where the player starts, and which episode is next. */
public class TvProgressTest {
    private static final TvModels.TvFilm SERIES = new TvModels.TvFilm("s", "p", "S", "", "", "", "", "", "", "", "",
            Arrays.asList(new TvModels.TvRoute("A", Arrays.asList(
                    new TvModels.TvEpisode("1", "http://h/1.mp4", "", false),
                    new TvModels.TvEpisode("2", "http://h/2.mkv", "", false),
                    new TvModels.TvEpisode("3", "http://h/3.mp4", "", false))),
                    new TvModels.TvRoute("B", Arrays.asList(new TvModels.TvEpisode("2", "http://h/b2.mp4", "", false)))));

    /**
     * The watch uses provider p and film s, matching SERIES, with route and episode given by name
     * and index and a timestamp of 1.
     */
    private static TvModels.TvWatch saved(String route, int episode, String name, long time, long duration) {
        return new TvModels.TvWatch("p", "s", "S", "", 0, episode, route, name, time, duration, 1L);
    }

    @Test
    public void endedAndResumeWindows() {
        // With 600_000 ms total, 585_000 ms (15 s left) counts as ended and 584_999 ms does not; a
        // duration of 0 never counts as ended.
        assertTrue(TvProgress.ended(585_000, 600_000));
        assertFalse(TvProgress.ended(584_999, 600_000));
        assertFalse(TvProgress.ended(10, 0));
        // Positions of 5_000 ms or less restart from 0, and 5_001 ms is kept. 570_000 ms of
        // 600_000 ms, only 30 s before the end, also restarts from 0.
        assertEquals(0, TvProgress.resumePosition(5_000, 600_000));
        assertEquals(5_001, TvProgress.resumePosition(5_001, 600_000));
        assertEquals(0, TvProgress.resumePosition(570_000, 600_000));
    }

    @Test
    public void startResumesTheRequestedEpisodeOnlyAndMovesPastAnEndedOne() {
        // The saved 60_000 ms position applies only because the saved episode is the one
        // requested. A save for episode 2 leaves a request for episode 0 starting at 0.
        TvProgress.Start resume = TvProgress.start(SERIES, saved("A", 0, "1", 60_000, 600_000), 0, 0, false);
        assertEquals(60_000, resume.position);
        TvProgress.Start other = TvProgress.start(SERIES, saved("A", 2, "3", 60_000, 600_000), 0, 0, false);
        assertEquals(0, other.episode);
        assertEquals(0, other.position);
        // An ended save moves to episode 1 at position 0 only when the last flag is true; with
        // false it stays on episode 0.
        TvProgress.Start next = TvProgress.start(SERIES, saved("A", 0, "1", 599_000, 600_000), 0, 0, true);
        assertEquals(1, next.episode);
        assertEquals(0, next.position);
        assertEquals(0, TvProgress.start(SERIES, saved("A", 0, "1", 599_000, 600_000), 0, 0, false).episode);
        // With no save, a requested episode 9 is clamped to 2, the last index of route A.
        assertEquals(2, TvProgress.start(SERIES, null, 0, 9, false).episode);
    }

    @Test
    public void routesAndEpisodesAreFoundByNameBeforeIndexAndNextSkipsUnplayable() {
        // The name "B" wins over the fallback index 0, and episode name "2" in route B wins over
        // the fallback index 1.
        assertEquals(1, TvProgress.routeIndex(SERIES, "B", 0));
        assertEquals(0, TvProgress.episodeIndex(SERIES.routes.get(1), "2", 1));
        // From episode 0, the next episode skips the mkv at 1 and returns 2. From the last episode
        // there is none, so the result is -1; previousEpisode skips the mkv and stops at -1 the
        // same way.
        assertEquals(2, TvProgress.nextEpisode(SERIES.routes.get(0), 0));
        assertEquals(-1, TvProgress.nextEpisode(SERIES.routes.get(0), 2));
        assertEquals(0, TvProgress.previousEpisode(SERIES.routes.get(0), 2));
        assertEquals(-1, TvProgress.previousEpisode(SERIES.routes.get(0), 0));
    }
}
