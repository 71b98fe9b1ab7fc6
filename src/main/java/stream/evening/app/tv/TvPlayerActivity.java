/*
 * Plays one episode of a film on TV. It reads the provider, id, route and episode from the
 * launching intent and fetches the film detail through TvApiClient. It picks the start point from
 * saved history via TvProgress, then hands the chosen TvPlaybackPlan's uri and format to a
 * TvPlayerController while a TvPlayerOverlay shows state and actions. The fields routeIndex,
 * episodeIndex, lastPositionMs and lastDurationMs carry the current place across controller
 * releases, errors and stop/start, so a new player can pick up where the old one left off. A
 * half-second tick refreshes the overlay and saves progress while playing; pause, end, back and
 * stop also flush it.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import stream.evening.app.R;

/** TV player surface built on Media3 and the film's route playback plan. */
public class TvPlayerActivity extends Activity implements TvPlayerController.Listener {
    /**
     * Extra keys written by intent() and read in onCreate; provider and id are required, the other
     * extras fall back to an empty string or index 0.
     */
    static final String EXTRA_PROVIDER = "stream.evening.app.tv.provider";
    static final String EXTRA_ID = "stream.evening.app.tv.id";
    static final String EXTRA_TITLE = "stream.evening.app.tv.title";
    static final String EXTRA_POSTER = "stream.evening.app.tv.poster";
    static final String EXTRA_ROUTE = "stream.evening.app.tv.route";
    static final String EXTRA_EPISODE = "stream.evening.app.tv.episode";

    private static final String TAG = "EveningTvPlayer";
    /**
     * Main-looper handler, so the tick runs on the UI thread alongside the overlay and controller
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms between onStart and onStop; progress is saved without a flush,
     * and only once lastProgressSaveAt is at least SAVE_INTERVAL_MS old, which openAt and
     * saveAndFlush reset.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateOverlay();
            if (controller != null && controller.isPlaying()) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgressSaveAt >= TvProgress.SAVE_INTERVAL_MS) {
                    lastProgressSaveAt = now;
                    saveProgress();
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    private String provider;
    private String id;
    private String title;
    private String poster;
    /**
     * Starts as the requested index, then is replaced by the TvProgress start choice, refresh
     * resolution, a route switch or episode navigation.
     */
    private int routeIndex;
    private int episodeIndex;
    /**
     * Last known position, used whenever no controller exists (before the first open, after an
     * error or stop) and as the reopen point for onStart and retry.
     */
    private long lastPositionMs;
    private long lastDurationMs;
    private long lastProgressSaveAt;
    /**
     * Read once in onCreate; it feeds the start choice and decides whether onEnded moves on by
     * itself.
     */
    private boolean autoNext;

    private TvApiClient api;
    private TvApiClient.Call detailCall;
    private TvModels.TvFilm film;
    private TvSources sources;
    private TvStore store;
    private TvPlayerOverlay overlay;
    private TvPlayerController controller;
    private OnBackInvokedCallback backCallback;
    /**
     * True only between onStart and onStop; openAt builds a player only while this holds,
     * otherwise it just records the position.
     */
    private boolean active;
    /**
     * Tells onDestroy whether onStop already saved and flushed progress.
     */
    private boolean stopped;
    /**
     * Set by showError and cleared when a plan opens or a detail load starts; while set, the
     * center key and toggle act as retry and seeking is ignored.
     */
    private boolean hasError;
    /**
     * HTTP status of the last error, 0 when there was none; 403 or 404 makes retry refetch the
     * detail with refresh.
     */
    private int errorStatus;
    /**
     * Whether onStart reopens with playback running; captured from the player in onStop and forced
     * false after the stream ended.
     */
    private boolean resumePlay = true;

    /**
     * Route and episode are passed as given; onCreate clamps negative values to 0.
     */
    static Intent intent(Context context, TvModels.TvFilm film, int route, int episode) {
        Intent intent = new Intent(context, TvPlayerActivity.class);
        intent.putExtra(EXTRA_PROVIDER, film.provider);
        intent.putExtra(EXTRA_ID, film.id);
        intent.putExtra(EXTRA_TITLE, film.title);
        intent.putExtra(EXTRA_POSTER, film.poster);
        intent.putExtra(EXTRA_ROUTE, route);
        intent.putExtra(EXTRA_EPISODE, episode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Overlay buttons lead to the same actions as the remote keys handled in dispatchKeyEvent.
        overlay = new TvPlayerOverlay(this, new TvPlayerOverlay.Listener() {
            @Override public void onToggle() { togglePlayback(); }
            @Override public void onRetry() { retry(); }
            @Override public void onSwitchRoute() { switchRoute(); }
            @Override public void onNext() { nextEpisode(); }
        });
        provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        id = getIntent().getStringExtra(EXTRA_ID);
        // Without a provider and id the activity ends at once; onDestroy then sees api and store
        // still null and skips them.
        if (provider == null || provider.isEmpty() || id == null || id.isEmpty()) {
            finish();
            return;
        }
        title = text(getIntent().getStringExtra(EXTRA_TITLE));
        poster = text(getIntent().getStringExtra(EXTRA_POSTER));
        // Negative requests are clamped, e.g. a route of -1 becomes 0.
        routeIndex = Math.max(0, getIntent().getIntExtra(EXTRA_ROUTE, 0));
        episodeIndex = Math.max(0, getIntent().getIntExtra(EXTRA_EPISODE, 0));
        autoNext = TvPreferences.autoNext(this);
        overlay.setTitle(title);
        overlay.setProvider(provider);
        // The source registry is optional: on a parse failure the raw provider string stays on
        // screen and providerName() falls back to it.
        try { sources = TvSources.load(this); overlay.setProvider(sources.providerName(provider)); }
        catch (TvModels.TvParseException error) { Log.w(TAG, "source registry unavailable", error); }
        // If opening the store throws, store stays null and every history lookup and save below is
        // skipped.
        try { store = TvStore.open(this); store.allowHistory(provider, id); }
        catch (RuntimeException error) { Log.w(TAG, "store unavailable", error); }
        api = new TvApiClient();
        // On Android 13 and later back arrives through OnBackInvokedCallback, on older versions
        // through onBackPressed; both end in handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerBackCallback();
        }
        // The result may arrive before onStart; openAt then only records the position, and onStart
        // opens the plan once film is set.
        loadDetail(false, false);
    }

    /**
     * refresh asks the API for a refreshed detail; retryCurrent keeps the current route and
     * episode by name instead of choosing a new start. Any call in flight is cancelled first, so
     * only one callback can replace film.
     */
    private void loadDetail(boolean refresh, boolean retryCurrent) {
        if (api == null) {
            return;
        }
        if (detailCall != null) {
            detailCall.cancel();
            detailCall = null;
        }
        hasError = false;
        errorStatus = 0;
        overlay.showDetailLoading();
        detailCall = api.detail(provider, id, refresh, new TvApiClient.Callback<TvModels.TvFilm>() {
            @Override public void onResult(TvModels.TvFilm value) {
                // Results that land after the activity is finishing are dropped so nothing touches
                // the torn-down overlay or store.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                detailCall = null;
                TvModels.TvFilm previous = film;
                film = value;
                // A retry with an earlier film resolves the same route and episode in the new
                // detail; a first load, or one with no earlier film, picks the start from history.
                if (retryCurrent && previous != null) {
                    resolveAfterRefresh(previous);
                } else {
                    applyStart(value);
                }
            }
            @Override public void onError(Exception error) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                detailCall = null;
                int status = error instanceof TvApiClient.HttpException
                        ? ((TvApiClient.HttpException) error).status : 0;
                // A 403 or 404 on a plain request is retried once with refresh=true; a failure of
                // the refreshed request shows the error, so this cannot loop.
                if ((status == 403 || status == 404) && !refresh) {
                    Log.w(TAG, "detail http=" + status + " refresh=1");
                    loadDetail(true, retryCurrent);
                    return;
                }
                Log.w(TAG, "detail failed provider=" + provider + " id=" + id, error);
                showError(getString(R.string.tv_player_detail_failed, message(error)),
                        status, true, false, false);
            }
        });
    }

    /**
     * TvProgress.start combines the film, the saved watch (null without a store or record) and the
     * requested indices into route, episode and position, and openAt plays from there.
     */
    private void applyStart(TvModels.TvFilm value) {
        TvModels.TvWatch saved = store == null ? null : store.findWatch(provider, id);
        TvProgress.Start start = TvProgress.start(value, saved, routeIndex, episodeIndex, autoNext);
        routeIndex = start.route;
        episodeIndex = start.episode;
        Log.i(TAG, "start provider=" + provider + " id=" + id
                + " route=" + routeIndex + " episode=" + episodeIndex
                + " positionMs=" + start.position + " resumed=" + (saved != null));
        openAt(start.position);
    }

    /**
     * Names taken from the earlier film are matched in the refreshed one, with the old indices
     * also passed to TvProgress, so shifted lists can still land on the same route and episode;
     * playback resumes at the position kept from before the error.
     */
    private void resolveAfterRefresh(TvModels.TvFilm previous) {
        String routeName = routeName(previous, routeIndex);
        String episodeName = episodeName(previous, routeIndex, episodeIndex);
        int route = TvProgress.routeIndex(film, routeName, routeIndex);
        // No usable route in the refreshed film leaves only a retry option.
        if (route < 0) {
            showError(getString(R.string.tv_player_no_routes), 0, true, false, false);
            return;
        }
        int episode = TvProgress.episodeIndex(film.routes.get(route), episodeName, episodeIndex);
        routeIndex = route;
        // A negative episode result is clamped to the first episode.
        episodeIndex = Math.max(0, episode);
        Log.i(TAG, "refresh resolved route=" + routeIndex + " episode=" + episodeIndex
                + " request=" + routeName + "/" + episodeName);
        openAt(lastPositionMs);
    }

    private void openAt(long positionMs) {
        openAt(positionMs, true);
    }

    /**
     * The position is always recorded, clamped at 0 (e.g. -500 becomes 0), even when inactive or
     * without a film, so a later onStart or load opens there.
     */
    private void openAt(long positionMs, boolean playWhenReady) {
        lastPositionMs = Math.max(0, positionMs);
        if (!active || film == null) {
            return;
        }
        TvModels.TvPlaybackPlan plan = TvModels.TvPlaybackPlan.forEpisode(film, routeIndex, episodeIndex);
        if (!plan.playable()) {
            // An unplayable plan shows its reason and offers a route switch or next episode only
            // where hasAlternativeRoute and hasNextEpisode allow.
            showError(plan.reason, 0, true, hasAlternativeRoute(), hasNextEpisode());
            return;
        }
        hasError = false;
        errorStatus = 0;
        overlay.clearError();
        // Cleared for the new item; onStateChanged refills it once the player reports ready.
        lastDurationMs = 0;
        ensureController();
        controller.open(plan.uri, plan.format, lastPositionMs, playWhenReady);
        renderPlan(plan);
        // Restarting the save timer keeps the tick from saving right after an open.
        lastProgressSaveAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "play_plan route=" + routeIndex + " episode=" + episodeIndex
                + " startMs=" + lastPositionMs + " format=" + plan.format);
    }

    /**
     * One controller is reused across opens and created lazily, since releaseController drops it
     * on errors and on stop.
     */
    private void ensureController() {
        if (controller != null) {
            return;
        }
        controller = new TvPlayerController(this, this);
        overlay.setPlayer(controller.player());
    }

    private void renderPlan(TvModels.TvPlaybackPlan plan) {
        // Prefers the detail title, falling back to the intent title when the detail's is empty.
        overlay.setTitle(film.title.isEmpty() ? title : film.title);
        overlay.setProvider(providerName());
        overlay.setPlan(plan.routeName, plan.episodeName);
        updateOverlay();
    }

    /**
     * Duration is copied once the player is ready so it survives a later release.
     */
    @Override public void onStateChanged() {
        updateOverlay();
        if (controller != null && controller.state() == Player.STATE_READY) {
            lastDurationMs = controller.duration();
        }
    }

    @Override public void onFirstFrame() {
        overlay.clearStatus();
        updateOverlay();
    }

    /**
     * Position and duration are read before saving so the flushed record reflects the finished
     * episode; with autoNext and a next episode it opens that one at 0, otherwise the end screen
     * offers next only when one exists.
     */
    @Override public void onEnded() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        lastDurationMs = controller == null ? lastDurationMs : controller.duration();
        lastPositionMs = controller == null ? lastPositionMs : controller.position();
        saveAndFlush();
        int next = nextIndex();
        if (autoNext && next >= 0) {
            episodeIndex = next;
            Log.i(TAG, "auto_next episode=" + episodeIndex);
            openAt(0);
            return;
        }
        hasError = false;
        overlay.showEnded(next >= 0);
        updateOverlay();
    }

    /**
     * The position is saved before the controller is released, because afterwards only the last*
     * fields remain; retry reopens from lastPositionMs.
     */
    @Override public void onError(PlaybackException error) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int status = TvPlayerController.httpStatus(error);
        if (controller != null) {
            lastPositionMs = controller.position();
            lastDurationMs = controller.duration();
        }
        saveProgress();
        releaseController();
        String detail = error.getErrorCodeName();
        // The status is appended to the error code name, e.g. a 403 adds "（HTTP 403）".
        if (status > 0) {
            detail += "（HTTP " + status + "）";
        }
        Log.w(TAG, "playback error " + detail + " positionMs=" + lastPositionMs);
        showError(getString(R.string.tv_player_failed, detail), status, true,
                hasAlternativeRoute(), hasNextEpisode());
    }

    /**
     * During an error this acts as retry. Without a player it does nothing if a film is loaded and
     * otherwise reloads the detail. Progress is flushed only when the toggle pauses, i.e. playback
     * was running.
     */
    private void togglePlayback() {
        if (hasError) {
            retry();
            return;
        }
        if (controller == null) {
            if (film != null) {
                return;
            }
            loadDetail(false, false);
            return;
        }
        boolean wasPlaying = controller.playWhenReady();
        // In the ended state play is requested instead of a toggle.
        if (controller.state() == Player.STATE_ENDED) {
            controller.play();
            updateOverlay();
            return;
        }
        controller.toggle();
        if (wasPlaying) {
            saveAndFlush();
        }
        updateOverlay();
    }

    private void pausePlayback() {
        if (controller == null) {
            return;
        }
        controller.pause();
        saveAndFlush();
        updateOverlay();
    }

    /**
     * Ignored without a player or during an error; the overlay flashes a back or forward hint by
     * the sign of the delta.
     */
    private void seekBy(long deltaMs) {
        if (controller == null || hasError) {
            return;
        }
        controller.seekBy(deltaMs);
        overlay.flash(getString(deltaMs < 0 ? R.string.tv_player_seek_back
                : R.string.tv_player_seek_forward));
        updateOverlay();
    }

    /**
     * Ignored while a detail request is in flight. Without a film it refetches, refreshing if the
     * last failure was 403 or 404. With a film, 403 or 404 refreshes and keeps route and episode,
     * and any other error reopens the same plan at the last position.
     */
    private void retry() {
        if (detailCall != null) {
            return;
        }
        if (film == null) {
            loadDetail(errorStatus == 403 || errorStatus == 404, false);
            return;
        }
        if (errorStatus == 403 || errorStatus == 404) {
            Log.i(TAG, "retry http=" + errorStatus + " refresh=1");
            loadDetail(true, true);
        } else {
            openAt(lastPositionMs);
        }
    }

    /**
     * Tries the other routes in circular order after the current one, e.g. with 3 routes and route
     * 1 it tries 2, then 0; the last offset wraps back to the current route, which is skipped.
     */
    private void switchRoute() {
        if (film == null || film.routes.isEmpty()) {
            return;
        }
        long position = controller == null ? lastPositionMs : controller.position();
        String episodeName = episodeName(film, routeIndex, episodeIndex);
        for (int offset = 1; offset <= film.routes.size(); offset++) {
            int candidate = (routeIndex + offset) % film.routes.size();
            if (candidate == routeIndex) {
                continue;
            }
            TvModels.TvRoute route = film.routes.get(candidate);
            // The same episode is looked up by name and index first, then the route's first
            // playable episode; the first playable candidate wins and keeps the current position.
            int episode = TvProgress.episodeIndex(route, episodeName, episodeIndex);
            TvModels.TvPlaybackPlan plan = TvModels.TvPlaybackPlan.forEpisode(film, candidate, episode);
            if (!plan.playable()) {
                episode = TvPlayableUrl.firstPlayableEpisode(route);
                plan = TvModels.TvPlaybackPlan.forEpisode(film, candidate, episode);
            }
            if (plan.playable()) {
                routeIndex = candidate;
                episodeIndex = episode;
                lastPositionMs = position;
                Log.i(TAG, "switch_route route=" + routeIndex + " episode=" + episodeIndex
                        + " positionMs=" + position);
                openAt(position);
                return;
            }
        }
        overlay.setStatus(getString(R.string.tv_player_no_other_route));
    }

    /**
     * TvProgress picks the next index and returns a negative value past the last episode; the next
     * episode always starts at 0.
     */
    private void nextEpisode() {
        int next = nextIndex();
        if (next < 0) {
            overlay.setStatus(getString(R.string.tv_player_last_episode));
            return;
        }
        episodeIndex = next;
        Log.i(TAG, "next_episode episode=" + episodeIndex);
        openAt(0);
    }

    /**
     * Mirrors nextEpisode using TvProgress.previousEpisode and shows a first-episode status when
     * there is none.
     */
    private void previousEpisode() {
        if (film == null || routeIndex < 0 || routeIndex >= film.routes.size()) {
            return;
        }
        int previous = TvProgress.previousEpisode(film.routes.get(routeIndex), episodeIndex);
        if (previous < 0) {
            overlay.setStatus(getString(R.string.tv_player_first_episode));
            return;
        }
        episodeIndex = previous;
        Log.i(TAG, "previous_episode episode=" + episodeIndex);
        openAt(0);
    }

    /**
     * Returns -1 without a film or when routeIndex is out of range.
     */
    private int nextIndex() {
        return film == null || routeIndex < 0 || routeIndex >= film.routes.size() ? -1
                : TvProgress.nextEpisode(film.routes.get(routeIndex), episodeIndex);
    }

    private boolean hasNextEpisode() {
        return nextIndex() >= 0;
    }

    /**
     * True when any route other than the current one has a playable episode; this decides whether
     * errors offer a route switch.
     */
    private boolean hasAlternativeRoute() {
        if (film == null) {
            return false;
        }
        for (int index = 0; index < film.routes.size(); index++) {
            if (index != routeIndex
                    && TvPlayableUrl.firstPlayableEpisode(film.routes.get(index)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the status so retry can decide whether to refresh the detail.
     */
    private void showError(String message, int status, boolean retry, boolean route, boolean next) {
        hasError = true;
        errorStatus = status;
        overlay.showError(message, retry, route, next);
        updateOverlay();
    }

    private void updateOverlay() {
        overlay.update(controller, hasError);
    }

    /**
     * Save without a flush, used by the periodic tick and by playback errors.
     */
    private void saveProgress() {
        TvModels.TvWatch watch = snapshotWatch();
        if (watch != null && store != null) {
            store.saveProgress(watch);
        }
    }

    /**
     * Also restarts the save timer, so the tick does not save again right away.
     */
    private void saveAndFlush() {
        TvModels.TvWatch watch = snapshotWatch();
        if (watch == null || store == null) {
            return;
        }
        store.saveProgress(watch);
        store.flushProgress();
        lastProgressSaveAt = SystemClock.elapsedRealtime();
    }

    /**
     * Reads the live player when present, otherwise the last* fields. It returns null when neither
     * position nor duration is positive, so opening and leaving at once writes nothing. Negative
     * durations are stored as 0, and route and episode names are stored alongside their indices.
     */
    private TvModels.TvWatch snapshotWatch() {
        if (film == null || store == null) {
            return null;
        }
        long position = controller == null ? lastPositionMs : controller.position();
        long duration = controller == null ? lastDurationMs : controller.duration();
        if (position <= 0 && duration <= 0) {
            return null;
        }
        String routeName = routeName(film, routeIndex);
        String episodeName = episodeName(film, routeIndex, episodeIndex);
        return new TvModels.TvWatch(provider, id, title, poster, routeIndex, episodeIndex,
                routeName, episodeName, position, Math.max(0, duration), System.currentTimeMillis());
    }

    /**
     * Detaches the overlay so it holds no reference to the released player.
     */
    private void releaseController() {
        if (controller == null) {
            return;
        }
        controller.release();
        controller = null;
        overlay.setPlayer(null);
    }

    private String providerName() {
        return sources == null ? provider : sources.providerName(provider);
    }

    /**
     * Returns an empty string for a missing film or an out-of-range route.
     */
    private static String routeName(TvModels.TvFilm film, int route) {
        return film == null || route < 0 || route >= film.routes.size()
                ? "" : film.routes.get(route).name;
    }

    /**
     * Returns an empty string when either index is out of range.
     */
    private static String episodeName(TvModels.TvFilm film, int route, int episode) {
        if (film == null || route < 0 || route >= film.routes.size()) {
            return "";
        }
        TvModels.TvRoute item = film.routes.get(route);
        return episode < 0 || episode >= item.episodes.size() ? "" : item.episodes.get(episode).name;
    }

    /**
     * Reopens only when a film is loaded and no error is shown, running playback only if
     * resumePlay is set; on the first start loadDetail opens it instead.
     */
    @Override protected void onStart() {
        super.onStart();
        active = true;
        stopped = false;
        handler.post(tick);
        if (film != null && !hasError) {
            openAt(lastPositionMs, resumePlay);
        }
    }

    /**
     * Captures position and play state before the release; an ended stream restarts next time at 0
     * and paused. Saving happens before the release so the snapshot can still read a player.
     */
    @Override protected void onStop() {
        handler.removeCallbacks(tick);
        overlay.stopFlash();
        if (controller != null) {
            lastPositionMs = controller.position();
            lastDurationMs = controller.duration();
            resumePlay = controller.playWhenReady();
            if (controller.state() == Player.STATE_ENDED) {
                lastPositionMs = 0;
                resumePlay = false;
            }
        }
        saveAndFlush();
        releaseController();
        active = false;
        stopped = true;
        super.onStop();
    }

    /**
     * Removes every handler message, saves only if onStop did not, then cancels the pending call
     * and closes api and store.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (!stopped) {
            saveAndFlush();
        }
        releaseController();
        if (overlay != null) {
            overlay.destroy();
        }
        if (detailCall != null) {
            detailCall.cancel();
        }
        if (api != null) {
            api.close();
        }
        if (store != null) {
            store.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterBackCallback();
        }
        super.onDestroy();
    }

    /**
     * Media keys are always consumed but act only on the first down, ignoring repeats. While the
     * chrome is hidden, any non-back key down only wakes the overlay.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean hidden = !overlay.chromeVisible();
            if (isMediaKey(keyCode)) {
                overlay.onInteraction();
                if (event.getRepeatCount() == 0) {
                    handleMediaKey(keyCode);
                }
                return true;
            }
            if (hidden && keyCode != KeyEvent.KEYCODE_BACK) {
                overlay.onInteraction();
                return true;
            }
            overlay.onInteraction();
            // With actions visible, center does nothing on down; the focused action is activated
            // on key up instead.
            if (isCenter(keyCode)) {
                if (!overlay.actionsVisible()) {
                    togglePlayback();
                }
                return true;
            }
            // Directions move focus when actions are visible; otherwise left and right seek by
            // SEEK_STEP_MS, and up and down are consumed without effect.
            if (isDirection(keyCode)) {
                if (overlay.actionsVisible()) {
                    overlay.moveFocus(directionFor(keyCode));
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    seekBy(-TvProgress.SEEK_STEP_MS);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    seekBy(TvProgress.SEEK_STEP_MS);
                }
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Up events for keys handled on down are consumed so they never reach the default
            // handling; back and other keys fall through to super.
            if (isMediaKey(keyCode)) {
                return true;
            }
            if (isCenter(keyCode)) {
                if (overlay.actionsVisible()) {
                    overlay.activateFocused();
                }
                return true;
            }
            if (isDirection(keyCode)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stop pauses and keeps the player; play acts only when a player exists.
     */
    private void handleMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                pausePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (controller != null) {
                    controller.play();
                    updateOverlay();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pausePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextEpisode();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previousEpisode();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(TvProgress.SEEK_STEP_MS);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-TvProgress.SEEK_STEP_MS);
                break;
        }
    }

    private static boolean isMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return true;
            default:
                return false;
        }
    }

    private static boolean isCenter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private static boolean isDirection(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** Maps a D-pad key to the overlay's TvFocus direction. */
    private static int directionFor(int keyCode) {
        // Callers pass only D-pad keys after isDirection, so the 0 default is not reached from
        // dispatchKeyEvent.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return TvFocus.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TvFocus.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return TvFocus.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TvFocus.RIGHT;
            default: return 0;
        }
    }

    /**
     * Registers at default priority; the callback is kept so onDestroy can unregister it.
     */
    private void registerBackCallback() {
        backCallback = this::handleBack;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }

    private void unregisterBackCallback() {
        if (backCallback == null) {
            return;
        }
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        backCallback = null;
    }

    /**
     * Pauses before saving so the flushed position matches where playback stopped; onStop saves
     * again after finish.
     */
    private void handleBack() {
        if (controller != null) {
            controller.pause();
        }
        saveAndFlush();
        finish();
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * Falls back to the exception's simple class name when there is no message and caps the text
     * at 120 characters, e.g. a 200-character message keeps its first 120.
     */
    private static String message(Exception error) {
        if (error == null) {
            return "";
        }
        String value = error.getMessage();
        if (value == null || value.isEmpty()) {
            value = error.getClass().getSimpleName();
        }
        return value.length() > 120 ? value.substring(0, 120) : value;
    }

    /**
     * Maps null to an empty string so titles and posters are never null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
