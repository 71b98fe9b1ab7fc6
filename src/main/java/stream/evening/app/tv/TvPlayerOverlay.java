/*
 * Drives the on-screen chrome around a PlayerView: title and metadata, a time label and seek bar,
 * play/pause and state text, a short-lived status line, and a row of retry, route-switch and next
 * actions. The owner pushes state in by calling update with the controller on each tick and the
 * show and set methods on events. Clicks and activateFocused go back out through the Listener. One
 * main-looper Handler does all the timing: clearFlash empties the status after a flash, and
 * hideChrome hides the chrome after four seconds unless the chrome policy reports a stall. destroy
 * cancels both runnables and detaches the player.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import stream.evening.app.R;

final class TvPlayerOverlay {
    interface Listener {
        void onToggle();
        void onRetry();
        void onSwitchRoute();
        void onNext();
    }

    private static final long CHROME_HIDE_MS = 4_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerView playerView;
    private final View topScrim;
    private final LinearLayout infoPanel;
    private final LinearLayout controlsPanel;
    private final TextView titleView;
    private final TextView metaView;
    private final TextView routeView;
    private final TextView episodeView;
    private final TextView timeView;
    private final TextView toggleView;
    private final TextView stateView;
    private final TextView statusView;
    private final LinearLayout actionsRow;
    private final TextView retryView;
    private final TextView routeSwitchView;
    private final TextView nextView;
    private final ProgressBar seekBar;
    /**
     * Focus grid for the action row; all three actions are registered in row 0.
     */
    private final TvFocus focus = new TvFocus();
    private final TvFocus.Target retryTarget;
    private final TvFocus.Target routeSwitchTarget;
    private final TvFocus.Target nextTarget;
    /**
     * Mirrors the last value passed to setChromeVisible; starts true.
     */
    private boolean chromeVisible = true;
    private final TvChromePolicy chromePolicy = new TvChromePolicy();
    /**
     * Set by the error paths and by update. While true, a flash does not clear the status and no
     * auto-hide is scheduled.
     */
    private boolean hasError;

    /**
     * Posted 900 ms after a flash. It leaves an error message in place.
     */
    private final Runnable clearFlash = new Runnable() {
        @Override public void run() { if (!hasError) statusView.setText(""); }
    };
    private final Runnable hideChrome = () -> {
        // While the policy reports a stall, the chrome stays up instead of hiding.
        if (chromePolicy.stalled()) return;
        setChromeVisible(false);
    };

    TvPlayerOverlay(Activity activity, Listener listener) {
        playerView = activity.findViewById(R.id.tv_player_view);
        topScrim = activity.findViewById(R.id.tv_player_scrim);
        infoPanel = activity.findViewById(R.id.tv_player_info);
        controlsPanel = activity.findViewById(R.id.tv_player_controls);
        titleView = activity.findViewById(R.id.tv_player_title);
        metaView = activity.findViewById(R.id.tv_player_meta);
        routeView = activity.findViewById(R.id.tv_player_route);
        episodeView = activity.findViewById(R.id.tv_player_episode);
        timeView = activity.findViewById(R.id.tv_player_time);
        toggleView = activity.findViewById(R.id.tv_player_toggle);
        stateView = activity.findViewById(R.id.tv_player_state);
        statusView = activity.findViewById(R.id.tv_player_status);
        actionsRow = activity.findViewById(R.id.tv_player_actions);
        retryView = activity.findViewById(R.id.tv_player_retry);
        routeSwitchView = activity.findViewById(R.id.tv_player_route_switch);
        nextView = activity.findViewById(R.id.tv_player_next);
        seekBar = activity.findViewById(R.id.tv_player_seek);
        // A max of 1 keeps the bar valid before any duration is known.
        seekBar.setMax(1);
        toggleView.setOnClickListener(v -> listener.onToggle());
        retryView.setOnClickListener(v -> listener.onRetry());
        routeSwitchView.setOnClickListener(v -> listener.onSwitchRoute());
        nextView.setOnClickListener(v -> listener.onNext());
        // Registered at row 0, columns 0, 1 and 2.
        retryTarget = TvHomeView.target(retryView);
        focus.register(retryTarget, 0, 0);
        routeSwitchTarget = TvHomeView.target(routeSwitchView);
        focus.register(routeSwitchTarget, 0, 1);
        nextTarget = TvHomeView.target(nextView);
        focus.register(nextTarget, 0, 2);
        // The actions start hidden and disabled until an error or the end of playback needs them.
        hideActions();
    }

    void setTitle(String title) {
        // A null or empty title falls back to the brand string resource.
        titleView.setText(title == null || title.isEmpty()
                ? titleView.getContext().getString(R.string.tv_brand) : title);
    }

    void setProvider(String provider) {
        metaView.setText(provider == null ? "" : provider);
    }

    void setPlan(String route, String episode) {
        routeView.setText(routeView.getContext().getString(R.string.tv_player_route_label, route));
        episodeView.setText(episodeView.getContext().getString(R.string.tv_player_episode_label, episode));
    }

    void setPlayer(Player player) { playerView.setPlayer(player); }

    void showDetailLoading() {
        hasError = false;
        hideActions();
        statusView.setText("");
        stateView.setText(R.string.tv_player_detail_loading);
        resetTime();
        showChrome();
    }

    void showError(String status, boolean retry, boolean other, boolean next) {
        // The error flag also stops scheduleChromeHide from posting a hide.
        hasError = true;
        stateView.setText(R.string.tv_player_failed_state);
        statusView.setText(status == null ? "" : status);
        showActions(retry, other, next);
        showChrome();
        // Focus goes to the first offered action in the order retry, route switch, next. If
        // neither retry nor other is set, next gets focus.
        focus.focus(retry ? retryTarget : other ? routeSwitchTarget : nextTarget);
    }

    void showEnded(boolean hasNext) {
        hasError = false;
        showChrome();
        // With a following item, only the next action is offered and focused. Otherwise the
        // actions are hidden and the state text offers a replay.
        if (hasNext) {
            showActions(false, false, true);
            stateView.setText(R.string.tv_player_ended);
            statusView.setText(R.string.tv_player_next_hint);
            focus.focus(nextTarget);
        } else {
            hideActions();
            statusView.setText("");
            stateView.setText(R.string.tv_player_ended_replay);
        }
    }

    void clearError() {
        hasError = false;
        hideActions();
        statusView.setText("");
    }

    void setStatus(String status) {
        statusView.setText(status == null ? "" : status);
        // A null or empty status clears the text and leaves chrome visibility alone.
        if (status != null && !status.isEmpty()) {
            showChrome();
            if (canAutoHide()) scheduleChromeHide();
        }
    }

    void clearStatus() { statusView.setText(""); }

    void flash(String text) {
        showChrome();
        // Removing the pending clear first restarts the 900 ms window, so each of several quick
        // flashes stays up the full time.
        handler.removeCallbacks(clearFlash);
        statusView.setText(text);
        handler.postDelayed(clearFlash, 900);
        if (canAutoHide()) scheduleChromeHide();
    }

    boolean actionsVisible() { return actionsRow.getVisibility() == View.VISIBLE; }
    boolean chromeVisible() { return chromeVisible; }

    void onInteraction() {
        showChrome();
        if (canAutoHide()) scheduleChromeHide();
    }

    void moveFocus(int direction) { focus.move(direction); }

    void activateFocused() {
        TvFocus.Target target = focus.currentFocused();
        if (target != null) target.activate();
    }

    void update(TvPlayerController player, boolean hasError) {
        // The caller's flag overrides the value set by showError or clearError.
        this.hasError = hasError;
        // With no controller, the view resets to a loading or failed screen and the chrome policy
        // starts over.
        if (player == null) {
            resetTime();
            toggleView.setText(R.string.tv_player_play);
            stateView.setText(hasError
                    ? R.string.tv_player_failed_state : R.string.tv_player_detail_loading);
            chromePolicy.reset();
            showChrome();
            return;
        }
        long position = player.position();
        long duration = player.duration();
        timeView.setText(TvHomeView.formatTime(position) + " / "
                + (duration > 0 ? TvHomeView.formatTime(duration) : "--:--"));
        // The seek bar counts whole seconds to stay within int range. For example, a duration of
        // 5,400,000 ms gives max 5,400, and a position of 61,500 ms gives progress 61. An unknown
        // duration of 0 gives max 1, so any position of one second or more fills the bar.
        int max = (int) Math.max(1, Math.min(Integer.MAX_VALUE, duration / 1000));
        seekBar.setMax(max);
        seekBar.setProgress((int) Math.min(max, position / 1000));
        boolean playing = player.isPlaying();
        boolean intent = player.playWhenReady();
        int state = player.state();
        // The toggle label follows play-when-ready, not isPlaying, so it reads pause while
        // buffering with play requested.
        toggleView.setText(intent ? R.string.tv_player_pause : R.string.tv_player_play);
        if (hasError) stateView.setText(R.string.tv_player_failed_state);
        else if (state == Player.STATE_ENDED) stateView.setText(
                nextView.getVisibility() == View.VISIBLE
                        ? R.string.tv_player_ended : R.string.tv_player_ended_replay);
        else if (state == Player.STATE_BUFFERING || state == Player.STATE_IDLE)
            stateView.setText(R.string.tv_player_buffering);
        else stateView.setText(playing ? R.string.tv_playing : R.string.tv_paused);
        // The policy turns play intent, state, error and the current time into a Change. SHOW and
        // SHOW_AND_SCHEDULE reveal the chrome; SHOW_AND_SCHEDULE and SCHEDULE restart the hide
        // timer.
        TvChromePolicy.Change change = chromePolicy.onTick(intent, state, hasError,
                SystemClock.elapsedRealtime());
        if (change == TvChromePolicy.Change.SHOW ||
                change == TvChromePolicy.Change.SHOW_AND_SCHEDULE) showChrome();
        if (change == TvChromePolicy.Change.SHOW_AND_SCHEDULE ||
                change == TvChromePolicy.Change.SCHEDULE) scheduleChromeHide();
    }

    void stopFlash() { handler.removeCallbacks(clearFlash); }

    void destroy() {
        stopFlash();
        // Both pending runnables are removed so nothing touches the views afterwards. Detaching
        // the player stops the view from rendering it.
        handler.removeCallbacks(hideChrome);
        playerView.setPlayer(null);
    }

    private boolean canAutoHide() { return chromePolicy.canAutoHide(); }

    private void showChrome() {
        // Any pending hide is cancelled, so a show always wins over an earlier schedule.
        handler.removeCallbacks(hideChrome);
        setChromeVisible(true);
    }

    private void scheduleChromeHide() {
        handler.removeCallbacks(hideChrome);
        // No hide is posted while an error or the action row is showing, so those screens stay
        // visible.
        if (!hasError && actionsRow.getVisibility() != View.VISIBLE) {
            handler.postDelayed(hideChrome, CHROME_HIDE_MS);
        }
    }

    private void setChromeVisible(boolean visible) {
        chromeVisible = visible;
        // GONE rather than INVISIBLE frees the layout space the panels took.
        int value = visible ? View.VISIBLE : View.GONE;
        topScrim.setVisibility(value);
        infoPanel.setVisibility(value);
        controlsPanel.setVisibility(value);
    }

    private void resetTime() {
        timeView.setText("00:00 / --:--");
        seekBar.setMax(1);
        seekBar.setProgress(0);
    }

    private void showActions(boolean retry, boolean other, boolean next) {
        retryView.setVisibility(retry ? View.VISIBLE : View.GONE);
        routeSwitchView.setVisibility(other ? View.VISIBLE : View.GONE);
        nextView.setVisibility(next ? View.VISIBLE : View.GONE);
        // Each action's enabled state follows its visibility.
        retryView.setEnabled(retry);
        routeSwitchView.setEnabled(other);
        nextView.setEnabled(next);
        // The row is visible when at least one action is offered. actionsVisible and
        // scheduleChromeHide both read this visibility.
        actionsRow.setVisibility(retry || other || next ? View.VISIBLE : View.GONE);
    }

    private void hideActions() { showActions(false, false, false); }
}
