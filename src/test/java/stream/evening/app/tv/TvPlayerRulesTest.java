/*
 * Unit tests for two player rules. TvChromePolicy is fed a series of ticks, each with a timestamp
 * in milliseconds, and answers whether the chrome should show, schedule its hiding, both, or do
 * nothing. TvFocus holds targets registered at grid positions and picks the nearest enabled target
 * in a D-pad direction. Fake targets let focus be checked without views.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** TvChromePolicy and TvFocus: when the player's chrome shows and hides, and where the D-pad goes. */
public class TvPlayerRulesTest {
    @Test
    public void chromeShowsOnStartStallsAndErrorsAndHidesAgainAfterARecoveredStall() {
        TvChromePolicy policy = new TvChromePolicy();
        // The first tick shows the chrome and schedules it to hide. Ticks that follow with nothing
        // new change nothing.
        assertEquals(TvChromePolicy.Change.SHOW_AND_SCHEDULE, policy.onTick(true, 3, false, 0));
        assertEquals(TvChromePolicy.Change.NONE, policy.onTick(true, 3, false, 500));
        // State 2 seen at 1_000 ms is not yet a stall. Still in state 2 at 2_500 ms, 1_500 ms
        // later, it counts as stalled and the chrome shows.
        assertEquals(TvChromePolicy.Change.NONE, policy.onTick(true, 2, false, 1_000));
        assertFalse(policy.stalled());
        assertEquals(TvChromePolicy.Change.SHOW, policy.onTick(true, 2, false, 2_500));
        assertTrue(policy.stalled());
        // Returning to state 3 after the stall only re-schedules the hiding. The error flag at
        // 3_500 ms and state 4 at 4_000 ms both show the chrome, and after state 4 auto-hide is
        // off.
        assertEquals(TvChromePolicy.Change.SCHEDULE, policy.onTick(true, 3, false, 3_000));
        assertEquals(TvChromePolicy.Change.SHOW, policy.onTick(true, 3, true, 3_500));
        assertEquals(TvChromePolicy.Change.SHOW, policy.onTick(true, 4, false, 4_000));
        assertFalse(policy.canAutoHide());
    }

    private static final class Fake implements TvFocus.Target {
        boolean enabled = true;
        boolean focused;
        final List<Fake> all;
        Fake(List<Fake> all) { this.all = all; all.add(this); }
        @Override public boolean isEnabled() { return enabled; }
        @Override public boolean isFocused() { return focused; }
        /**
         * Focusing one fake clears all the others, so at most one is focused at a time, as with
         * views.
         */
        @Override public boolean requestFocus() { all.forEach(other -> other.focused = false); focused = true; return true; }
        @Override public void reveal() { }
        @Override public void activate() { }
    }

    @Test
    public void movesGoToTheNearestEnabledTargetInThatDirection() {
        List<Fake> all = new ArrayList<>();
        TvFocus focus = new TvFocus();
        Fake start = new Fake(all), right = new Fake(all), below = new Fake(all), diagonal = new Fake(all), far = new Fake(all);
        // Positions are given as row then column, so start is at row 2, column 3.
        focus.register(start, 2, 3);
        focus.register(right, 2, 5);
        focus.register(below, 3, 0);
        focus.register(diagonal, 3, 4);
        focus.register(far, 4, 3);
        // With nothing focused yet, a move focuses a target (here start) and reports success.
        assertTrue(focus.move(TvFocus.DOWN));
        assertTrue(start.focused);
        // Going down from (2,3), diagonal at (3,4) is nearer than below at (3,0) and far at (4,3).
        // With diagonal disabled, the answer is below, because it is on the next row even though
        // its column is further off.
        assertEquals(diagonal, focus.next(start, TvFocus.DOWN));
        diagonal.enabled = false;
        assertEquals(below, focus.next(start, TvFocus.DOWN));
        assertEquals(right, focus.next(start, TvFocus.RIGHT));
        assertNull(focus.next(start, TvFocus.LEFT));
        // Nothing is registered above row 2, so moving up fails and focus stays where it is.
        assertFalse(focus.move(TvFocus.UP));
        right.enabled = false;
        assertNull(focus.next(start, TvFocus.RIGHT));
    }
}
