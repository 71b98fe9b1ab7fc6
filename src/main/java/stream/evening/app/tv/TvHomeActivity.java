/*
 * Builds the TV home screen: shows continue-watching history from the local store, loads the
 * source registry into catalog rows, fetches those rows at most two at a time and picks a hero
 * film from the first row with films. Row callbacks update row state, the offline status and the
 * hero choice; the hero tries up to three candidates until one has a playable plan. View callbacks
 * launch other screens and record a rail or card to refocus on return. onDestroy cancels every
 * outstanding call before closing the clients and the store.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stream.evening.app.R;

public class TvHomeActivity extends Activity implements TvHomeView.Listener {
    private static final String TAG = "EveningTvHome";
    private static final int MAX_HERO_CANDIDATES = 3;
    /**
     * Number of counted row loads that pumpRows keeps in flight at once.
     */
    private static final int ROW_CONCURRENCY = 2;

    private TvHomeView view;
    private TvStore store;
    private TvApiClient api;
    private TvApiClient detailApi;

    private TvSources sources;
    private final List<TvSources.TvRowSpec> specs = new ArrayList<>();
    private final List<TvApiClient.Call> rowCalls = new ArrayList<>();
    private final List<TvApiClient.Call> heroCalls = new ArrayList<>();
    /**
     * One flag per spec index, set on error and cleared on success, so the offline status clears
     * once every failed row has loaded successfully.
     */
    private boolean[] rowFailed;

    /**
     * Incremented by every row callback; settle compares it with specs.size() to decide when no
     * hero is coming.
     */
    private int settledRows;
    private int nextRowToStart;
    private int activeRows;
    private boolean rowZeroSettled;
    private boolean rowZeroHasFilms;
    private boolean heroRequested;
    private List<TvModels.TvFilm> fallbackFilms;
    private String fallbackCategory;

    private TvModels.TvFilm heroFilm;
    private TvModels.TvPlaybackPlan heroPlan;

    private String restoreRail;
    private String restoreCard;
    private boolean restoreFocusOnResume;
    /**
     * Row index whose next result should take focus, set by onRetry; -1 means none.
     */
    private int pendingFocusRow = -1;

    private long startedAt;

    private OnBackInvokedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Baseline for the millisecond timings in the row and hero log lines.
        startedAt = SystemClock.elapsedRealtime();
        view = new TvHomeView(this, this);
        setContentView(view);

        api = new TvApiClient();
        detailApi = new TvApiClient();
        // A store that fails to open is tolerated; with store null there is no history row and no
        // provider filter.
        try {
            store = TvStore.open(this);
        } catch (RuntimeException error) {
            Log.w(TAG, "store unavailable", error);
            store = null;
        }

        if (store != null) {
            List<TvModels.TvWatch> history = store.mergedHistory();
            if (!history.isEmpty()) {
                view.showContinue(history);
            }
        }
        view.setStatus(getString(R.string.tv_home_loading));
        // The back callback is registered only on API 33 and later; onBackPressed covers earlier
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerBackCallback();
        }
        loadSources();
    }

    private void registerBackCallback() {
        backCallback = this::handleBack;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }

    private void unregisterBackCallback() {
        if (backCallback == null) return;
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        backCallback = null;
    }

    private void loadSources() {
        try {
            sources = TvSources.load(this);
        } catch (TvModels.TvParseException error) {
            Log.w(TAG, "source registry unavailable", error);
            view.setHeroUnavailable(null);
            view.setStatus(getString(R.string.tv_home_sources_failed));
            return;
        }
        // Without a store, null is passed as the enabled set.
        Set<String> enabled = store == null ? null : new HashSet<>(store.enabledProviders(sources.all()));
        specs.addAll(sources.homeRows(enabled));
        // Sized before any row starts so every callback index is in range.
        rowFailed = new boolean[specs.size()];

        for (TvSources.TvRowSpec spec : specs) {
            view.addCatalogRow(spec);
        }
        // With no rows to load, the hero is marked unavailable at once and no request is started.
        if (specs.isEmpty()) {
            view.setHeroUnavailable(null);
            view.setStatus(getString(R.string.tv_home_sources_failed));
            return;
        }
        pumpRows();
    }

    /**
     * Starts rows in index order. With five specs, rows 0 and 1 start here; each finishRow then
     * frees a slot and starts the next index until all five have run.
     */
    private void pumpRows() {
        while (activeRows < ROW_CONCURRENCY && nextRowToStart < specs.size()) {
            int index = nextRowToStart++;
            activeRows++;
            loadRow(index, true);
        }
    }

    /**
     * Used for retries: it does not take a concurrency slot, so it starts immediately regardless
     * of activeRows.
     */
    private void loadRow(int index) {
        loadRow(index, false);
    }

    private void loadRow(int index, boolean counted) {
        // An out-of-range index still releases its counted slot so the pump keeps going.
        if (index < 0 || index >= specs.size() || api == null) {
            if (counted) finishRow();
            return;
        }
        // Any earlier call for this row is cancelled, and the list is padded with nulls so
        // set(index) below has a slot to fill.
        if (index < rowCalls.size() && rowCalls.get(index) != null) {
            rowCalls.get(index).cancel();
        }
        while (rowCalls.size() <= index) rowCalls.add(null);
        view.setRowLoading(index);
        TvSources.TvRowSpec spec = specs.get(index);
        TvApiClient.Call call = api.catalog(spec.provider, spec.category, 1, new TvApiClient.Callback<TvModels.TvList>() {
            @Override
            public void onResult(TvModels.TvList list) {
                // Results arriving while the activity is finishing or destroyed are dropped.
                if (isFinishing() || isDestroyed()) return;
                Log.i(TAG, "row ready " + spec.provider + ":" + spec.category
                        + " films=" + list.films.size()
                        + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
                if (list.films.isEmpty()) {
                    view.setRowEmpty(index);
                } else {
                    view.setRowFilms(index, list.films);
                }
                rowFailed[index] = false;
                syncStatus();
                if (pendingFocusRow == index) {
                    pendingFocusRow = -1;
                    view.focusRow(index);
                }
                // Hero choice rules: row 0 is preferred. While row 0 is pending, the first
                // non-empty later row is kept as a fallback, and row 0 settling without films uses
                // it. Otherwise the next non-empty row to arrive supplies the hero.
                if (index == 0) {
                    rowZeroSettled = true;
                    rowZeroHasFilms = !list.films.isEmpty();
                    if (rowZeroHasFilms) {
                        loadHero(list.films, spec.categoryName);
                    } else if (fallbackFilms != null) {
                        loadHero(fallbackFilms, fallbackCategory);
                    }
                } else if (!rowZeroSettled && !list.films.isEmpty() && fallbackFilms == null) {
                    fallbackFilms = list.films;
                    fallbackCategory = spec.categoryName;
                } else if (rowZeroSettled && !rowZeroHasFilms && !heroRequested && !list.films.isEmpty()) {
                    loadHero(list.films, spec.categoryName);
                }
                settle();
                // The slot is released only after hero and settle handling, so the next row starts
                // after this result is processed.
                if (counted) finishRow();
            }

            @Override
            public void onError(Exception error) {
                if (isFinishing() || isDestroyed()) return;
                Log.w(TAG, "row failed: " + spec.provider + ":" + spec.category, error);
                view.setRowError(index);
                rowFailed[index] = true;
                syncStatus();
                if (pendingFocusRow == index) {
                    pendingFocusRow = -1;
                    view.focusRow(index);
                }
                if (index == 0) {
                    rowZeroSettled = true;
                    rowZeroHasFilms = false;
                    // The stored fallback is used here, when row 0 fails, as it is for an empty
                    // row 0 result.
                    if (fallbackFilms != null && !heroRequested) {
                        // heroRequested is checked so a hero chosen earlier is not requested
                        // twice.
                        loadHero(fallbackFilms, fallbackCategory);
                    }
                }
                settle();
                if (counted) finishRow();
            }
        });
        rowCalls.set(index, call);
    }

    private void finishRow() {
        // The guard keeps activeRows from going negative.
        if (activeRows > 0) activeRows--;
        pumpRows();
    }

    private void syncStatus() {
        boolean anyFailed = false;
        for (boolean value : rowFailed) {
            if (value) {
                anyFailed = true;
                break;
            }
        }
        if (anyFailed) {
            view.setStatus(getString(R.string.tv_home_offline));
        } else {
            view.clearStatus();
        }
    }

    /**
     * Example: with three rows that all return empty, the third call sees 3 >= 3 with no hero
     * requested and marks the hero unavailable.
     */
    private void settle() {
        settledRows++;
        if (!heroRequested && settledRows >= specs.size()) {
            view.setHeroUnavailable(null);
        }
    }

    /**
     * Latched by heroRequested, so only the first caller picks the hero list; the first film's
     * summary is shown before any detail request completes.
     */
    private void loadHero(List<TvModels.TvFilm> films, String categoryName) {
        if (heroRequested) return;
        heroRequested = true;
        if (!films.isEmpty()) {
            TvModels.TvFilm first = films.get(0);
            view.setHeroSummary(first, providerName(first.provider), categoryName);
        }
        tryHero(films, 0, categoryName);
    }

    /**
     * Walks the candidates one at a time, moving on after a missing key, a request error or an
     * unplayable plan. Example: with five films, a blank id at 0, an error at 1 and no playable
     * plan at 2 leads to index 3, which reaches min(3, 5) and marks the hero unavailable.
     */
    private void tryHero(List<TvModels.TvFilm> films, int index, String categoryName) {
        if (isFinishing() || isDestroyed()) return;
        if (index >= Math.min(MAX_HERO_CANDIDATES, films.size())) {
            view.setHeroUnavailable(null);
            return;
        }
        TvModels.TvFilm candidate = films.get(index);
        // Candidates lacking a provider or id are skipped without a request.
        if (candidate.provider.isEmpty() || candidate.id.isEmpty()) {
            tryHero(films, index + 1, categoryName);
            return;
        }
        TvApiClient.Call call = detailApi.detail(candidate.provider, candidate.id, new TvApiClient.Callback<TvModels.TvFilm>() {
            @Override
            public void onResult(TvModels.TvFilm film) {
                if (isFinishing() || isDestroyed()) return;
                TvModels.TvPlaybackPlan plan = TvModels.TvPlaybackPlan.firstPlayable(film);
                if (!plan.playable()) {
                    tryHero(films, index + 1, categoryName);
                    return;
                }
                // Stored for onHeroPlay, which does nothing until both are set.
                heroFilm = film;
                heroPlan = plan;
                Log.i(TAG, "hero ready " + film.provider + ":" + film.id
                        + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
                view.setHero(film, plan, providerName(film.provider), categoryName);
            }

            @Override
            public void onError(Exception error) {
                if (isFinishing() || isDestroyed()) return;
                Log.w(TAG, "hero failed: " + candidate.provider + ":" + candidate.id, error);
                tryHero(films, index + 1, categoryName);
            }
        });
        // Kept so onDestroy can cancel it.
        heroCalls.add(call);
    }

    @Override
    public void onRail(String key) {
        // "home" only moves focus to the hero; the other known keys open a screen and record the
        // rail to refocus on return, and unknown keys are ignored.
        if ("home".equals(key)) {
            view.focusHero();
        } else if ("search".equals(key)) {
            restoreRail = "search";
            restoreCard = null;
            restoreFocusOnResume = true;
            startActivity(new Intent(this, TvSearchActivity.class));
        } else if ("lists".equals(key)) {
            restoreRail = "lists";
            restoreCard = null;
            restoreFocusOnResume = true;
            startActivity(new Intent(this, TvListsActivity.class));
        } else if ("me".equals(key)) {
            restoreRail = "me";
            restoreCard = null;
            restoreFocusOnResume = true;
            startActivity(new Intent(this, TvSettingsActivity.class));
        }
    }

    @Override
    public void onHeroPlay() {
        if (heroFilm == null || heroPlan == null || !heroPlan.playable()) {
            return;
        }
        startPlayer(heroFilm, heroPlan);
    }

    @Override
    public void onFilm(TvModels.TvFilm film, String cardId) {
        restoreRail = null;
        // The card id lets onResume put focus back on the card that opened the detail screen.
        restoreCard = cardId;
        restoreFocusOnResume = true;
        startActivity(TvDetailActivity.intent(this, film.provider, film.id, film.title, film.poster, film.year, film.remarks));
    }

    @Override
    public void onContinue(TvModels.TvWatch watch, String cardId) {
        restoreRail = null;
        restoreCard = cardId;
        restoreFocusOnResume = true;
        startActivity(TvDetailActivity.intent(this, watch.provider, watch.id, watch.title, watch.poster, "", ""));
    }

    @Override
    public void onRetry(int rowIndex) {
        // Set before loading so the retried row takes focus whether it succeeds or fails.
        pendingFocusRow = rowIndex;
        loadRow(rowIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded only when returning from a screen this activity opened, since
        // watching may have changed it.
        if (restoreFocusOnResume && store != null && view != null) {
            view.showContinue(store.mergedHistory());
        }
        if (!restoreFocusOnResume) return;
        // Flags are cleared before posting so a later resume does not refocus again; the lambda
        // works from local copies.
        restoreFocusOnResume = false;
        String rail = restoreRail;
        String card = restoreCard;
        restoreRail = null;
        restoreCard = null;
        // Posting defers the focus change until the view has handled its queued work; a rail takes
        // priority over a card, and with both null only the history refresh happens.
        view.post(() -> {
            if (rail != null) {
                view.focusRail(rail);
            } else if (card != null) {
                view.focusCard(card);
            }
        });
    }

    private String providerName(String provider) {
        // Before the sources load, the raw provider key is shown.
        return sources == null ? provider : sources.providerName(provider);
    }

    private void startPlayer(TvModels.TvFilm film, TvModels.TvPlaybackPlan plan) {
        // Clears any rail or card target, so returning from the player refreshes history without
        // moving focus.
        restoreRail = null;
        restoreCard = null;
        restoreFocusOnResume = true;
        startActivity(TvPlayerActivity.intent(this, film, plan.routeIndex, plan.episodeIndex));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && view != null) {
            // Runs on every gain of window focus, including when returning from another screen.
            view.focusInitial();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handling time is logged in microseconds, only for handled key-down presses of the four
        // directions.
        long started = System.nanoTime();
        boolean handled = view != null && view.handleKey(event);
        if (handled && event.getAction() == KeyEvent.ACTION_DOWN && isDirection(event.getKeyCode())) {
            Log.i(TAG, "focus key=" + event.getKeyCode()
                    + " us=" + ((System.nanoTime() - started) / 1000L));
        }
        // Keys the view does not handle fall through to the default dispatch.
        return handled || super.dispatchKeyEvent(event);
    }

    private static boolean isDirection(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    private void handleBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterBackCallback();
        }
        // Calls are cancelled before their clients are closed, and the store is closed last.
        for (TvApiClient.Call call : rowCalls) {
            if (call != null) call.cancel();
        }
        for (TvApiClient.Call call : heroCalls) call.cancel();
        rowCalls.clear();
        heroCalls.clear();
        if (api != null) api.close();
        if (detailApi != null) detailApi.close();
        if (store != null) store.close();
        super.onDestroy();
    }
}
