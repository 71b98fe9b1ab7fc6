/*
 * Unit tests for TvSearchMerge and TvSearchScheduler. merge groups films from different sources by
 * normalised title and year, and ranks the groups against the query. The scheduler runs at most
 * four source searches at once, times out each one 6 s after it starts, ignores answers that come
 * after a source has settled, and on cancel ends whatever is still running. A hand-driven Clock
 * makes those timings exact.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** TvSearchMerge and TvSearchScheduler: how answers from many sources become one result list. */
public class TvSearchTest {
    /**
     * The provider is prefixed to the id, so the same title from two sources gets distinct ids.
     */
    private static TvModels.TvFilm film(String provider, String title, String year) {
        return new TvModels.TvFilm(provider + title, provider, title, "", year, "", "", "", "", "", "", new ArrayList<>());
    }

    @Test
    public void sameTitleAndYearMergeAcrossSourcesAndUndatedCopiesJoinThem() {
        // "DAWN 1080p" with year "2021年" joins dawn|2021, as does c's undated Dawn. The 1999 copy
        // gets its own group, and Dawn Patrol, which is not an exact title match, ranks last even
        // though it came first in the input.
        List<TvSearchMerge.Group> groups = TvSearchMerge.merge(Arrays.asList(
                film("a", "Dawn Patrol", "2020"), film("a", "Dawn", "2021"), film("b", "DAWN 1080p", "2021年"),
                film("c", "Dawn", ""), film("b", "Dawn", "1999")), "dawn");
        assertEquals("dawn|2021", groups.get(0).key);
        assertEquals(Arrays.asList("a", "b", "c"), groups.get(0).providers);
        assertEquals("dawn|1999", groups.get(1).key);
        assertEquals("Dawn Patrol", groups.get(2).title);
    }

    /** A clock whose tasks run when the test says. */
    private static final class Clock implements TvSearchScheduler.Clock {
        long now;
        final Map<Long, List<Runnable>> tasks = new TreeMap<>();
        @Override public long now() { return now; }
        /**
         * Tasks are kept under their due time in a TreeMap, and the task itself is the token that
         * cancel later looks for.
         */
        @Override public Object postDelayed(Runnable task, long delay) {
            tasks.computeIfAbsent(now + delay, at -> new ArrayList<>()).add(task);
            return task;
        }
        @Override public void cancel(Object token) { tasks.values().forEach(list -> list.remove(token)); }
        /**
         * Runs due tasks one at a time in due-time order. It sets now to each task's due time
         * first, so a task that posts again schedules from the right moment. It searches again
         * after every run, because a task may add or cancel others, then finally sets now to the
         * target time.
         */
        void advance(long to) {
            while (true) {
                Long next = tasks.keySet().stream().filter(at -> at <= to && !tasks.get(at).isEmpty()).findFirst().orElse(null);
                if (next == null) break;
                now = next;
                tasks.get(next).remove(0).run();
            }
            now = to;
        }
    }

    @Test
    public void fourAtOnceSlowSourcesTimeOutAndCancelEndsTheRest() {
        Clock clock = new Clock();
        List<String> started = new ArrayList<>();
        List<String> settled = new ArrayList<>();
        List<Boolean> finished = new ArrayList<>();
        Map<String, TvSearchScheduler.Completion> pending = new TreeMap<>();
        List<String> cancelled = new ArrayList<>();
        TvSearchScheduler scheduler = new TvSearchScheduler(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6"),
                (provider, completion) -> {
                    started.add(provider);
                    pending.put(provider, completion);
                    return () -> cancelled.add(provider);
                }, new TvSearchScheduler.Listener() {
                    @Override public void onStart(String provider) { }
                    @Override public void onSettled(TvSearchScheduler.Outcome outcome) {
                        settled.add(outcome.provider + (outcome.ok ? ":" + outcome.films.size() : ":" + outcome.message));
                    }
                    @Override public void onFinished(boolean wasCancelled) { finished.add(wasCancelled); }
                }, clock);
        scheduler.start();
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), started);
        pending.get("p2").succeed(Collections.singletonList(film("p2", "X", "")));
        pending.get("p2").fail("late");
        assertEquals("p5", started.get(4));
        // At 6_000 ms, p1, p3, p4 and p5 (all started at time 0) time out in that order and their
        // cancel handles run. The freed slot then starts p6.
        clock.advance(6_000);
        assertEquals("[p2:1, p1:搜索超时：片源超过 6 秒未响应, p3:搜索超时：片源超过 6 秒未响应, "
                + "p4:搜索超时：片源超过 6 秒未响应, p5:搜索超时：片源超过 6 秒未响应]", settled.toString());
        assertEquals(Arrays.asList("p1", "p3", "p4", "p5"), cancelled);
        assertEquals("p6", started.get(5));
        assertFalse(scheduler.isCancelled());
        // Cancel settles the still-running p6 with CANCELLED_MESSAGE and reports the end once, as
        // cancelled. A success from p5 after its timeout adds nothing.
        scheduler.cancel();
        assertEquals(6, settled.size());
        assertEquals("p6:" + TvSearchScheduler.CANCELLED_MESSAGE, settled.get(5));
        assertEquals(Collections.singletonList(true), finished);
        pending.get("p5").succeed(new ArrayList<>());
        assertEquals(6, settled.size());
    }
}
