/*
 * Shows the detail screen for one title and lets the user pick a route and episode to play.
 * onCreate reads the provider and id from the launching intent, paints a provisional summary from
 * the other extras, places the four action buttons on row 0 of a TvFocus grid, and starts an
 * asynchronous detail request through TvApiClient. When the film arrives, renderFilm fills the
 * text and hands routes and episodes to TvEpisodeAdapter, which registers its chips in the same
 * grid through the Host callbacks. Route and episode clicks come back through the Listener
 * methods, which update selectedRoute and selectedEpisode and recompute the play button from a
 * TvPlaybackPlan. Key events are intercepted so that D-pad moves and center presses go through
 * TvFocus, and the want and done buttons toggle entries in TvStore.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stream.evening.app.R;

/**
 * Detail page. Summary paints immediately from explicit extras,
 * then the detail loads. Episode rendering is bounded to avoid
 * hundreds of eager views.
 */
public class TvDetailActivity extends Activity implements TvEpisodeAdapter.Listener {

    private static final String TAG = "EveningTvDetail";
    /**
     * Intent extra keys: intent() writes all six, and onCreate and paintSummary read them back, so
     * renaming one changes both sides.
     */
    static final String EXTRA_PROVIDER = "stream.evening.app.tv.provider";
    static final String EXTRA_ID = "stream.evening.app.tv.id";
    static final String EXTRA_TITLE = "stream.evening.app.tv.title";
    static final String EXTRA_POSTER = "stream.evening.app.tv.poster";
    static final String EXTRA_YEAR = "stream.evening.app.tv.year";
    static final String EXTRA_REMARKS = "stream.evening.app.tv.remarks";

    /**
     * Only provider and id are required, because onCreate finishes the activity when either is
     * null or empty; title, poster, year and remarks only seed the provisional summary and may be
     * null.
     */
    public static Intent intent(Context context, String provider, String id,
                         String title, String poster, String year, String remarks) {
        Intent intent = new Intent(context, TvDetailActivity.class);
        intent.putExtra(EXTRA_PROVIDER, provider);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_POSTER, poster);
        intent.putExtra(EXTRA_YEAR, year);
        intent.putExtra(EXTRA_REMARKS, remarks);
        return intent;
    }

    /**
     * Grid of every navigable control: row 0 holds the action buttons, and the adapter uses
     * ROUTE_ROW and the rows from EPISODE_ROW on.
     */
    private final TvFocus focus = new TvFocus();
    /**
     * Registered targets by key ("play", "retry", "want", "done", "route:i", "episode:i");
     * focusAfterRender and focusFallback use it to find the first route chip, and the Host removes
     * entries when chips are discarded.
     */
    private final Map<String, TvFocus.Target> targets = new HashMap<>();
    private TvFocus.Target playTarget;
    private TvFocus.Target retryTarget;
    private TvFocus.Target wantTarget;
    private TvFocus.Target doneTarget;

    private TextView kicker;
    private TextView title;
    private TextView meta;
    private TextView description;
    private TextView play;
    private TextView retry;
    private TextView want;
    private TextView done;
    private TextView status;
    private TextView episodesLabel;
    private ImageView poster;
    private LinearLayout routesContainer;
    private LinearLayout episodesContainer;
    private TvEpisodeAdapter adapter;

    private TvApiClient api;
    /**
     * Pending detail request, or null once it has delivered; loadDetail cancels it before starting
     * another, and onDestroy cancels it as well.
     */
    private TvApiClient.Call call;
    private TvSources sources;
    /**
     * Stays null when TvStore.open throws, so every list action checks it before use.
     */
    private TvStore store;

    private String provider;
    private String filmId;
    /**
     * Null until the first successful detail load; most handlers return early while it is null.
     */
    private TvModels.TvFilm film;
    /**
     * Both selections use -1 to mean none, for example when the film has no routes or when
     * TvPlayableUrl finds no playable episode in the chosen route.
     */
    private int selectedRoute = -1;
    private int selectedEpisode = -1;
    /**
     * Whether the film currently shown came from a forced-refresh request.
     */
    private boolean refreshed;
    /**
     * Lets onWindowFocusChanged place focus only the first time the window gains focus.
     */
    private boolean initialFocusApplied;
    /**
     * Start time of the latest detail request, used by the timing in the "ready" and "painted" log
     * lines.
     */
    private long startedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_detail);
        kicker = findViewById(R.id.tv_detail_kicker);
        title = findViewById(R.id.tv_detail_title);
        meta = findViewById(R.id.tv_detail_meta);
        description = findViewById(R.id.tv_detail_description);
        play = findViewById(R.id.tv_detail_play);
        retry = findViewById(R.id.tv_detail_retry);
        want = findViewById(R.id.tv_detail_want);
        done = findViewById(R.id.tv_detail_done);
        status = findViewById(R.id.tv_detail_status);
        episodesLabel = findViewById(R.id.tv_detail_episodes_label);
        poster = findViewById(R.id.tv_detail_poster);
        routesContainer = findViewById(R.id.tv_detail_routes);
        episodesContainer = findViewById(R.id.tv_detail_episodes);

        provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        filmId = getIntent().getStringExtra(EXTRA_ID);
        // Without a provider and id there is nothing to load, so the activity closes before any
        // listeners, requests or store are set up.
        if (provider == null || provider.isEmpty() || filmId == null || filmId.isEmpty()) {
            finish();
            return;
        }
        // Painted before the registry, store and request are set up, so the caller's title and
        // poster show at once.
        paintSummary();

        try {
            // On failure sources stays null and providerName falls back to the raw provider
            // string.
            sources = TvSources.load(this);
        } catch (TvModels.TvParseException error) {
            // Provider name only; the detail still loads.
            Log.w(TAG, "source registry unavailable", error);
        }
        kicker.setText(getString(R.string.tv_detail_kicker, providerName(provider)));

        // The Host keeps the focus grid and the targets map in step: every chip the adapter
        // creates goes into both, and unregistering removes it from both, so chips from a previous
        // route can no longer take focus or be found by key.
        adapter = new TvEpisodeAdapter(this, routesContainer, episodesContainer,
            new TvEpisodeAdapter.Host() {
                @Override
                public void registerTarget(TvFocus.Target target, int row, int column, String key) {
                    focus.register(target, row, column);
                    targets.put(key, target);
                }

                @Override
                public void unregisterTarget(TvFocus.Target target) {
                    focus.unregister(target);
                    targets.values().remove(target);
                }
            }, this);

        // The action buttons occupy row 0, columns 0 to 3, a row the adapter never uses, which
        // keeps them separate from the route and episode chips.
        playTarget = TvHomeView.target(play);
        focus.register(playTarget, 0, 0);
        targets.put("play", playTarget);
        retryTarget = TvHomeView.target(retry);
        focus.register(retryTarget, 0, 1);
        targets.put("retry", retryTarget);
        wantTarget = TvHomeView.target(want);
        focus.register(wantTarget, 0, 2);
        targets.put("want", wantTarget);
        doneTarget = TvHomeView.target(done);
        focus.register(doneTarget, 0, 3);
        targets.put("done", doneTarget);

        try {
            store = TvStore.open(this);
        } catch (RuntimeException error) {
            Log.w(TAG, "store unavailable", error);
        }
        // Want and done start disabled and dimmed until renderFilm enables them; their labels are
        // not refreshed yet, because film is still null.
        setListActions(false);

        play.setOnClickListener(view -> playSelected());
        retry.setOnClickListener(view -> loadDetail(false));
        want.setOnClickListener(view -> toggleWant());
        done.setOnClickListener(view -> toggleDone());

        api = new TvApiClient();
        // The first load is a normal one; a refresh is only forced after a 403 or 404.
        loadDetail(false);
    }

    /**
     * Falls back to the loading string when no title extra was passed; the play button stays
     * disabled with a loading status until the real detail arrives.
     */
    private void paintSummary() {
        String summaryTitle = getIntent().getStringExtra(EXTRA_TITLE);
        String summaryPoster = getIntent().getStringExtra(EXTRA_POSTER);
        String year = getIntent().getStringExtra(EXTRA_YEAR);
        String remarks = getIntent().getStringExtra(EXTRA_REMARKS);
        title.setText(summaryTitle == null || summaryTitle.isEmpty()
            ? getString(R.string.tv_home_hero_loading) : summaryTitle);
        meta.setText(TvHomeView.join(" · ", year, remarks));
        description.setText("");
        TvRowAdapter.bindPoster(poster, summaryPoster, 420, 600);
        setPlayable(false, getString(R.string.tv_detail_loading));
    }

    /**
     * Enables or dims both list buttons together (alpha 0.45 when disabled), then refreshes their
     * labels from the store.
     */
    private void setListActions(boolean enabled) {
        for (TextView view : new TextView[]{want, done}) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.45f);
        }
        paintListActions();
    }

    /**
     * Labels show current membership in the store; the method does nothing while either the film
     * or the store is missing, so the buttons keep their layout labels.
     */
    private void paintListActions() {
        if (film == null || store == null) return;
        boolean hasWant = store.containsWant(film.provider, film.id);
        boolean hasDone = store.containsDone(film.provider, film.id);
        want.setText(hasWant ? R.string.tv_detail_want_added : R.string.tv_detail_want);
        done.setText(hasDone ? R.string.tv_detail_done_added : R.string.tv_detail_done);
    }

    /**
     * Reads current membership and flips it: a present entry is removed by provider and id,
     * otherwise the whole film is added; the status line reports the outcome and the labels are
     * repainted.
     */
    private void toggleWant() {
        if (film == null || store == null) {
            status.setText(R.string.tv_detail_lists_unavailable);
            return;
        }
        boolean has = store.containsWant(film.provider, film.id);
        if (has) {
            store.removeWant(film.provider, film.id);
            status.setText(R.string.tv_detail_want_removed_status);
        } else {
            store.addWant(film);
            status.setText(R.string.tv_detail_want_added_status);
        }
        paintListActions();
    }

    /**
     * Same check-and-flip as toggleWant, applied to the done list.
     */
    private void toggleDone() {
        if (film == null || store == null) {
            status.setText(R.string.tv_detail_lists_unavailable);
            return;
        }
        boolean has = store.containsDone(film.provider, film.id);
        if (has) {
            store.removeDone(film.provider, film.id);
            status.setText(R.string.tv_detail_done_removed_status);
        } else {
            store.addDone(film);
            status.setText(R.string.tv_detail_done_added_status);
        }
        paintListActions();
    }

    /**
     * Cancelling the previous call first means only the newest request can deliver. Each callback
     * clears call and returns early once the activity is finishing or destroyed, so a late result
     * never touches views that are going away.
     */
    private void loadDetail(boolean refresh) {
        if (call != null) {
            call.cancel();
            call = null;
        }
        retry.setVisibility(View.GONE);
        status.setText(getString(R.string.tv_detail_loading));
        setPlayable(false, getString(R.string.tv_detail_loading));
        startedAt = SystemClock.elapsedRealtime();
        call = api.detail(provider, filmId, refresh, new TvApiClient.Callback<TvModels.TvFilm>() {
            @Override
            public void onResult(TvModels.TvFilm value) {
                if (isFinishing() || isDestroyed()) return;
                call = null;
                film = value;
                refreshed = refresh;
                Log.i(TAG, "detail ready provider=" + provider + " id=" + filmId
                    + " routes=" + value.routes.size()
                    + " ms=" + (SystemClock.elapsedRealtime() - startedAt)
                    + (refresh ? " refresh=1" : ""));
                renderFilm(value);
            }

            @Override
            public void onError(Exception error) {
                if (isFinishing() || isDestroyed()) return;
                call = null;
                // A 403 or 404 on a normal load triggers one retry with refresh set to true.
                // Because the retry itself has refresh true, a second 403 or 404 takes the failure
                // path instead of looping: for example 404, then loadDetail(true), then 404 again
                // shows and focuses retry.
                if (error instanceof TvApiClient.HttpException) {
                    int code = ((TvApiClient.HttpException) error).status;
                    // One forced refresh on 403/404.
                    if ((code == 403 || code == 404) && !refresh) {
                        Log.w(TAG, "detail HTTP " + code + " refreshing provider="
                            + provider + " id=" + filmId);
                        loadDetail(true);
                        return;
                    }
                }
                Log.w(TAG, "detail failed provider=" + provider + " id=" + filmId, error);
                // Any other failure, or a failed refresh, leaves play disabled and moves focus to
                // the now visible retry button.
                status.setText(getString(R.string.tv_detail_failed));
                retry.setVisibility(View.VISIBLE);
                setPlayable(false, getString(R.string.tv_detail_failed));
                focus.focus(retryTarget);
            }
        });
    }

    /**
     * Replaces the summary with the loaded film and enables the list actions only when the store
     * opened.
     */
    private void renderFilm(TvModels.TvFilm value) {
        title.setText(value.title);
        kicker.setText(getString(R.string.tv_detail_kicker, providerName(value.provider)));
        meta.setText(TvHomeView.join(" · ",
            value.year, value.area, value.category, value.remarks));
        description.setText(value.description);
        TvRowAdapter.bindPoster(poster, value.poster, 420, 600);
        retry.setVisibility(View.GONE);
        setListActions(store != null);

        // With no routes, both chip lists are rebuilt from empty lists so any earlier chips and
        // their focus targets are unregistered. focusFallback then finds no "route:0", and retry
        // was just hidden, so focus ends on the disabled play button.
        if (value.routes.isEmpty()) {
            selectedRoute = -1;
            selectedEpisode = -1;
            adapter.showRoutes(new ArrayList<>(), -1);
            adapter.showEpisodes(new ArrayList<>(), -1);
            episodesLabel.setText(R.string.tv_detail_episodes);
            setPlayable(false, getString(R.string.tv_detail_no_routes));
            focus.focus(focusFallback());
            logPainted(value);
            return;
        }
        // Prefers the first route that has a playable episode and falls back to route 0 so that
        // its chips still show. For example, with route A having nothing playable and route B
        // having a playable second episode, startRoute is 1.
        int startRoute = firstRouteWithDirectEpisode(value);
        if (startRoute < 0) startRoute = 0;
        adapter.showRoutes(value.routes, startRoute);
        selectRoute(startRoute);
        // Runs after selectRoute because updatePlay has just decided whether play is enabled,
        // which is what focusAfterRender checks.
        focusAfterRender();
        logPainted(value);
    }

    /**
     * Logs on the next animation frame after the views were updated, so the elapsed time includes
     * more than the arrival of the data.
     */
    private void logPainted(TvModels.TvFilm value) {
        routesContainer.postOnAnimation(() -> {
            if (isFinishing() || isDestroyed()) return;
            Log.i(TAG, "detail painted provider=" + value.provider
                + " id=" + value.id
                + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
        });
    }

    @Override
    public void onRoute(int index) {
        selectRoute(index);
    }

    /**
     * Choosing an episode selects it and starts playback at once; indexes outside the current
     * route's episode list are ignored.
     */
    @Override
    public void onEpisode(int index) {
        if (film == null || selectedRoute < 0) return;
        TvModels.TvRoute route = film.routes.get(selectedRoute);
        if (index < 0 || index >= route.episodes.size()) return;
        selectedEpisode = index;
        adapter.selectEpisode(index);
        updatePlay();
        playSelected();
    }

    /**
     * Resets the episode to the route's first playable one (-1 if none) and rebuilds the episode
     * chips, so an episode selection never carries over from another route.
     */
    private void selectRoute(int index) {
        if (film == null || index < 0 || index >= film.routes.size()) return;
        selectedRoute = index;
        adapter.selectRoute(index);
        TvModels.TvRoute route = film.routes.get(index);
        selectedEpisode = TvPlayableUrl.firstPlayableEpisode(route);
        adapter.showEpisodes(route.episodes, selectedEpisode);
        updateEpisodesLabel(route);
        updatePlay();
    }

    /**
     * Above MAX_EPISODES the label gives both the real count and the cap, because the adapter
     * builds only the first 240 chips; 300 episodes produce the truncated label with 300 and 240.
     */
    private void updateEpisodesLabel(TvModels.TvRoute route) {
        if (route.episodes.isEmpty()) {
            episodesLabel.setText(R.string.tv_detail_no_episodes);
        } else if (route.episodes.size() > TvEpisodeAdapter.MAX_EPISODES) {
            episodesLabel.setText(getString(R.string.tv_detail_episode_truncated,
                route.episodes.size(), TvEpisodeAdapter.MAX_EPISODES));
        } else {
            episodesLabel.setText(getString(R.string.tv_detail_episode_count,
                route.episodes.size()));
        }
    }

    /**
     * Checks run from coarse to fine so that the status gives the most specific reason: no film or
     * route, an empty route, no playable episode, then the plan's own reason. Only a playable plan
     * enables play, with the route and episode names as status.
     */
    private void updatePlay() {
        if (film == null || selectedRoute < 0) {
            setPlayable(false, getString(R.string.tv_detail_unsupported));
            return;
        }
        TvModels.TvRoute route = film.routes.get(selectedRoute);
        if (route.episodes.isEmpty()) {
            setPlayable(false, getString(R.string.tv_detail_no_episodes));
            return;
        }
        if (selectedEpisode < 0) {
            setPlayable(false, getString(R.string.tv_detail_unsupported));
            return;
        }
        TvModels.TvPlaybackPlan plan = TvModels.TvPlaybackPlan.forEpisode(
            film, selectedRoute, selectedEpisode);
        if (!plan.playable()) {
            setPlayable(false, plan.reason);
            return;
        }
        setPlayable(true, TvHomeView.join(" · ", plan.routeName, plan.episodeName));
    }

    /**
     * Rebuilds the plan instead of relying on the button state, because onEpisode calls this
     * directly; an unplayable plan only updates the status line.
     */
    private void playSelected() {
        if (film == null || selectedRoute < 0 || selectedEpisode < 0) return;
        TvModels.TvPlaybackPlan plan = TvModels.TvPlaybackPlan.forEpisode(
            film, selectedRoute, selectedEpisode);
        if (!plan.playable()) {
            status.setText(plan.reason);
            return;
        }
        Log.i(TAG, "play provider=" + film.provider + " id=" + film.id
            + " route=" + selectedRoute + " episode=" + selectedEpisode
            + " format=" + plan.format);
        Intent intent = TvPlayerActivity.intent(this, film, selectedRoute, selectedEpisode);
        startActivity(intent);
    }

    /**
     * The button's enabled state, alpha, label and the status line are always set together; a null
     * message clears the status.
     */
    private void setPlayable(boolean playable, String message) {
        play.setEnabled(playable);
        play.setAlpha(playable ? 1f : 0.45f);
        play.setText(playable
            ? R.string.tv_detail_play : R.string.tv_detail_unplayable);
        status.setText(message == null ? "" : message);
    }

    /**
     * Returns the index of the first route in which firstPlayableEpisode finds an episode, or -1
     * when none does.
     */
    private int firstRouteWithDirectEpisode(TvModels.TvFilm value) {
        for (int i = 0; i < value.routes.size(); i++) {
            if (TvPlayableUrl.firstPlayableEpisode(value.routes.get(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * If play is disabled, focus goes to the first route chip; when there is no route chip either,
     * focus is left unchanged.
     */
    private void focusAfterRender() {
        if (play.isEnabled()) {
            focus.focus(playTarget);
            return;
        }
        TvFocus.Target firstRoute = targets.get("route:0");
        if (firstRoute != null) {
            focus.focus(firstRoute);
        }
    }

    /**
     * Order of preference: the first route chip, then retry when it is visible, then play even if
     * it is disabled.
     */
    private TvFocus.Target focusFallback() {
        TvFocus.Target firstRoute = targets.get("route:0");
        if (firstRoute != null) return firstRoute;
        if (retry.getVisibility() == View.VISIBLE) return retryTarget;
        return playTarget;
    }

    /**
     * Shows the raw provider string when the source registry failed to load.
     */
    private String providerName(String canonical) {
        return sources == null ? canonical : sources.providerName(canonical);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first time the window gains focus sets focus; later gains, such as returning
        // from another activity, leave focus where the user put it.
        if (!hasFocus || initialFocusApplied) return;
        initialFocusApplied = true;
        if (play.isEnabled()) focus.focus(playTarget);
        else focus.focus(focusFallback());
    }

    /**
     * Center and enter keys are consumed on key down and act on key up, so one press activates the
     * focused target once. Directions move on every key down, including repeats while held, and
     * their key-up events are swallowed so the platform's own focus search never runs; other keys
     * get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean center = isCenter(code);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (center) return true;
            int direction = directionFor(code);
            if (direction != 0) {
                focus.move(direction);
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (center) {
                TvFocus.Target focused = focus.currentFocused();
                if (focused != null) focused.activate();
                return true;
            }
            if (directionFor(code) != 0) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isCenter(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    // Maps D-pad keys to TvFocus directions, 0 for any other key.
    private static int directionFor(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return TvFocus.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return TvFocus.RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return TvFocus.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return TvFocus.DOWN;
            default:
                return 0;
        }
    }

    @Override
    protected void onDestroy() {
        // api and store can be null when onCreate finished early or the store failed to open, so
        // each is checked before release.
        if (call != null) call.cancel();
        if (api != null) api.close();
        if (store != null) store.close();
        super.onDestroy();
    }
}
