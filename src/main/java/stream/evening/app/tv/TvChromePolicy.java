package stream.evening.app.tv;

/**
 * Pure decision model for the fullscreen player chrome, with no Android dependencies.
 * Player states: 1 idle, 2 buffering, 3 ready, 4 ended.
 *
 * Rules:
 * - show whenever there is an error, playback has ended, or play is not intended;
 * - idle or buffering lasting >= 1500ms counts as a stall: show and remember it;
 * - a new play intent shows and schedules the hide;
 * - reaching ready after a stall schedules the hide once.
 */
final class TvChromePolicy {
    enum Change { NONE, SHOW, SHOW_AND_SCHEDULE, SCHEDULE }

    private static final long BUFFER_GRACE_MS = 1500;

    private boolean lastIntendsToPlay;
    /**
     * Starting as idle lets the first tick that reaches ready count as a change of state.
     */
    private int lastState = 1;
    private boolean stalled;      // idle/buffering for at least BUFFER_GRACE_MS as of the last tick
    private boolean hideAfterStall;
    private long bufferingSince;

    Change onTick(boolean intendsToPlay, int state, boolean error, long now) {
        // Idle counts as buffering, so a player stuck in idle also stalls.
        boolean buffering = state == 2 || state == 1;
        if (buffering) {
            // A value of 0 means not buffering. The start time is kept across consecutive
            // buffering ticks.
            if (bufferingSince == 0L) bufferingSince = now;
        } else {
            bufferingSince = 0L;
        }
        // For example, buffering from 10000 is not a stall at 11499 but is one at 11500.
        stalled = buffering && now - bufferingSince >= BUFFER_GRACE_MS;

        boolean started = intendsToPlay && !lastIntendsToPlay;
        boolean recovered = intendsToPlay && state == 3
                && lastState != 3;

        Change change = Change.NONE;
        // This branch takes priority and clears any pending post-stall hide, so a later ready tick
        // does not schedule one.
        if (error || state == 4 || !intendsToPlay) {
            hideAfterStall = false;
            change = Change.SHOW;
        } else if (stalled) {
            hideAfterStall = true;
            change = Change.SHOW;
        } else if (started) {
            hideAfterStall = false;
            change = Change.SHOW_AND_SCHEDULE;
        } else if (recovered && hideAfterStall) {
            hideAfterStall = false;
            change = Change.SCHEDULE;
        }

        // These are updated on every tick, whichever branch ran.
        lastIntendsToPlay = intendsToPlay;
        lastState = state;
        return change;
    }

    /** Whether the last tick saw a stall. */
    boolean stalled() { return stalled; }

    /** Auto-hide is valid only for a live, non-ended play intent. */
    boolean canAutoHide() { return lastIntendsToPlay && lastState != 4; }

    void reset() {
        lastIntendsToPlay = false;
        hideAfterStall = false;
        stalled = false;
        lastState = 1;
        bufferingSince = 0;
    }
}
