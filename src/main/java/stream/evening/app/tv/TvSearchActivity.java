/*
 * Runs the TV search screen: each query edit is debounced, then sent to every enabled provider
 * through a TvSearchScheduler, and films are merged by TvSearchMerge and drawn by the adapter as
 * they arrive. Settled films, failed providers and counters are shared fields that are reset per
 * query, and a generation counter makes callbacks from a cancelled search drop out. Renders are
 * throttled, and a signature of the leading groups skips rebuilds that would change nothing on
 * screen. Focus moves through a TvFocus grid whose targets are also indexed by string key, so
 * focus can be restored after a rebuild or on return from a detail screen. Remote-control keys are
 * routed between the on-screen keyboard, the input row and the result grid in dispatchKeyEvent.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stream.evening.app.R;

/**
 * The adapter calls back through Listener when a recent query or a film tile is picked.
 */
public class TvSearchActivity extends Activity implements TvSearchAdapter.Listener {
    private static final String TAG = "EveningTvSearch";
    /**
     * Each edit restarts this timer, so three letters typed 100 ms apart start one search 350 ms
     * after the last letter.
     */
    static final long DEBOUNCE_MS = 350L;

    // Direction codes passed to TvFocus.move and TvSearchKeyboard.moveFocus.
    private static final int MOVE_NONE = 0;
    private static final int MOVE_LEFT = TvFocus.LEFT;
    private static final int MOVE_RIGHT = TvFocus.RIGHT;
    private static final int MOVE_UP = TvFocus.UP;
    private static final int MOVE_DOWN = TvFocus.DOWN;

    /**
     * Debounce, render ticks and the submit focus fallback are all posted here, on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TvFocus focus = new TvFocus();
    /**
     * Filled by the adapter host with keys such as "offer:<provider>:<id>" or "recent:0", which
     * are used to find the same tile again after the list is rebuilt.
     */
    private final Map<String, TvFocus.Target> targets = new HashMap<>();
    /**
     * Films from every successful provider of the current search, in arrival order; cleared on
     * each query change and each new run.
     */
    private final List<TvModels.TvFilm> settled = new ArrayList<>();
    /**
     * Insertion order keeps failed providers in the order they failed when their names are joined
     * for the status line.
     */
    private final Set<String> failed = new LinkedHashSet<>();
    /**
     * Chosen once in onCreate; its size is the denominator for progress and for the "all finished"
     * checks.
     */
    private final List<String> providers = new ArrayList<>();
    /**
     * Both runnables are held in fields so that removeCallbacks can cancel the exact instance that
     * was posted.
     */
    private final Runnable debounce = this::runSearch;
    private final Runnable renderTick = this::renderResults;
    /**
     * The posted runnable itself is returned as the handle, so cancel can remove it from the same
     * handler.
     */
    private final TvSearchScheduler.Clock clock = new TvSearchScheduler.Clock() {
        @Override public long now() { return SystemClock.elapsedRealtime(); }
        @Override public Object postDelayed(Runnable task, long delayMs) {
            handler.postDelayed(task, delayMs); return task;
        }
        @Override public void cancel(Object handle) {
            if (handle instanceof Runnable) handler.removeCallbacks((Runnable) handle);
        }
    };

    private EditText input;
    private TextView status, count;
    private View recentSection;
    private LinearLayout recentContainer, resultsContainer;
    private TvSearchAdapter adapter;
    private TvSearchKeyboard searchKeyboard;
    private TvApiClient api;
    private TvStore store;
    private TvSources sources;
    private TvSearchScheduler scheduler;
    private TvFocus.Target inputTarget;
    /**
     * runningQuery is the query of the live scheduler, or "" after cancelSearch; openingKey is the
     * key of the film tile that was opened.
     */
    private String query = "", runningQuery = "", openingKey, renderedSignature = "";
    private boolean focusResultsAfterRender, initialFocusApplied, renderPending, consumeCenterUp, firstResultLogged;
    /**
     * searchGeneration goes up on every cancel and run, and the listener closures compare it with
     * the value they captured.
     */
    private int searchGeneration, finishedCount;
    private long searchStartedAt;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_tv_search);
        input = findViewById(R.id.tv_search_input); status = findViewById(R.id.tv_search_status); count = findViewById(R.id.tv_search_count);
        recentSection = findViewById(R.id.tv_search_recent_section); recentContainer = findViewById(R.id.tv_search_recent); resultsContainer = findViewById(R.id.tv_search_results);
        searchKeyboard = new TvSearchKeyboard(input, findViewById(R.id.tv_search_keyboard), findViewById(R.id.tv_search_title), findViewById(R.id.tv_search_hint), this::submitSearch);
        // The system IME is suppressed; text comes from TvSearchKeyboard or a hardware key.
        input.setShowSoftInputOnFocus(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // Called for every edit, including setText from onRecent.
            @Override public void afterTextChanged(Editable text) { onQueryChanged(text == null ? "" : text.toString()); }
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            // A hardware Enter key-down counts as a submit, as do the search and done editor
            // actions.
            boolean ime = event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && !ime) return false;
            submitSearch(); return true;
        });
        // A failed registry load leaves sources null, so providers stays empty and the "no
        // sources" status is shown.
        try { sources = TvSources.load(this); } catch (TvModels.TvParseException error) { Log.w(TAG, "source registry unavailable", error); }
        try { store = TvStore.open(this); } catch (RuntimeException error) { Log.w(TAG, "store unavailable", error); }
        if (sources != null) {
            if (store == null) {
                // Without a store, the registry's default-enabled sources are used; with one, the
                // store picks from all sources.
                for (TvModels.TvSource source : sources.defaultEnabled()) providers.add(source.id);
            } else {
                providers.addAll(store.enabledProviders(sources.all()));
            }
        }
        api = new TvApiClient();
        adapter = new TvSearchAdapter(this, sources, recentSection, recentContainer, resultsContainer, new TvSearchAdapter.Host() {
            // Each target goes both into the focus grid and into the key map, so keyOf and
            // targets.get can find it later.
            @Override public void registerTarget(TvFocus.Target target, int row, int column, String key) {
                focus.register(target, row, column); targets.put(key, target);
            }
            @Override public void unregisterTarget(TvFocus.Target target) {
                focus.unregister(target); targets.values().remove(target);
            }
        }, this);
        // Activating the input opens the on-screen keyboard; the input sits at row 0, column 0 of
        // the focus grid.
        inputTarget = new TvFocus.Target() {
            @Override public boolean isEnabled() { return input.isEnabled() && input.getVisibility() == View.VISIBLE; }
            @Override public boolean isFocused() { return input.isFocused(); }
            @Override public boolean requestFocus() { return input.requestFocus(); }
            @Override public void reveal() { input.requestRectangleOnScreen(new Rect(0, 0, input.getWidth(), input.getHeight()), true); }
            @Override public void activate() { searchKeyboard.open(); }
        }; focus.register(inputTarget, 0, 0);
        showRecents();
        if (providers.isEmpty()) setStatus(getString(R.string.tv_search_no_sources));
    }

    /**
     * setText triggers onQueryChanged, which clears focusResultsAfterRender, so the flag is set
     * again afterwards to make the first render after the debounced search focus the first offer.
     */
    @Override public void onRecent(String value) {
        input.setText(value); input.setSelection(input.getText().length());
        focusResultsAfterRender = true; searchKeyboard.close(false);
    }

    /**
     * The key is kept so onWindowFocusChanged can put focus back on this tile when the detail
     * screen closes.
     */
    @Override public void onFilm(TvModels.TvFilm film, String key) {
        openingKey = key;
        startActivity(TvDetailActivity.intent(this, film.provider, film.id, film.title, film.poster, film.year, film.remarks));
    }

    private void onQueryChanged(String raw) {
        String next = TvStore.cleanQuery(raw);
        // The old search is cancelled before the state is reset, so late callbacks from it fail
        // the generation check.
        focusResultsAfterRender = false; handler.removeCallbacks(debounce); handler.removeCallbacks(renderTick); renderPending = false; cancelSearch();
        query = next; settled.clear(); failed.clear(); finishedCount = 0; firstResultLogged = false; renderedSignature = "";
        // An empty query shows the recent searches again, and no search is scheduled.
        if (next.isEmpty()) {
            openingKey = null; showRecents(); count.setText(""); setStatus(providers.isEmpty() ? getString(R.string.tv_search_no_sources) : ""); return;
        }
        recentSection.setVisibility(View.GONE); adapter.clear(); count.setText("");
        setStatus(getString(R.string.tv_search_loading, providers.size())); handler.postDelayed(debounce, DEBOUNCE_MS);
    }

    /**
     * Reached from the debounce, from submitSearch and from onStart. The scheduler is not nulled
     * when a search finishes, so the same query is not run again until the text changes or
     * cancelSearch runs, as in onStop.
     */
    private void runSearch() {
        handler.removeCallbacks(debounce); handler.removeCallbacks(renderTick); renderPending = false;
        if (query.isEmpty()) return; if (query.equals(runningQuery) && scheduler != null) return;
        cancelSearch(); if (providers.isEmpty()) {
            setStatus(getString(R.string.tv_search_no_sources)); return;
        }
        // A query is recorded as a recent search only when it actually runs, not on every
        // keystroke.
        if (store != null) store.addRecentSearch(query);
        settled.clear(); failed.clear(); finishedCount = 0; firstResultLogged = false; renderedSignature = ""; searchStartedAt = SystemClock.elapsedRealtime();
        // activeQuery and generation are captured so the closures work with this run's values even
        // after the fields change.
        runningQuery = query; int generation = ++searchGeneration; String activeQuery = query;
        // Each provider call is started through the API client, and the call's cancel is returned
        // as the handle the scheduler uses to abort it.
        scheduler = new TvSearchScheduler(new ArrayList<>(providers), (provider, completion) -> {
            TvApiClient.Call call = api.search(provider, activeQuery, new TvApiClient.Callback<TvModels.TvList>() {
                @Override public void onResult(TvModels.TvList value) { completion.succeed(value.films); }
                @Override public void onError(Exception error) { completion.fail(error.getMessage()); }
            });
            return call::cancel;
        }, new TvSearchScheduler.Listener() {
            @Override public void onStart(String provider) {}
            @Override public void onSettled(TvSearchScheduler.Outcome outcome) {
                // Results from a superseded search are ignored.
                if (generation != searchGeneration) return; finishedCount++;
                // Only the first non-empty success is drawn at once; later outcomes within 150 ms
                // share one throttled render.
                boolean firstVisible = outcome.ok && !outcome.films.isEmpty() && !firstResultLogged;
                if (outcome.ok) {
                    settled.addAll(outcome.films);
                    if (firstVisible) {
                        firstResultLogged = true; Log.i(TAG, "search first result provider=" + outcome.provider + " ms=" + (SystemClock.elapsedRealtime() - searchStartedAt));
                    }
                } else { failed.add(outcome.provider); Log.w(TAG, "search source failed provider=" + outcome.provider + " ms=" + outcome.ms + " message=" + outcome.message); }
                if (firstVisible) renderNow(); else scheduleRender(); updateProgress();
            }
            // cancelSearch bumps the generation before it cancels, so any callback triggered by
            // that cancel is ignored here.
            @Override public void onFinished(boolean cancelled) {
                if (generation != searchGeneration) return;
                Log.i(TAG, "search finished queryLength=" + activeQuery.length() + " sources=" + finishedCount + "/" + providers.size() + " ms=" + (SystemClock.elapsedRealtime() - searchStartedAt) + " failed=" + failed.size());
                updateProgress();
                // With no films, all-failed leaves the list cleared for the failure status, while
                // a partial failure or plain misses show the empty state.
                if (settled.isEmpty()) {
                    if (failed.size() == providers.size()) adapter.clear(); else adapter.showEmpty();
                } else { renderNow(); adapter.loadPosters(); }
            }
        }, clock);
        scheduler.start();
    }

    /**
     * The generation is bumped first and the scheduler detached before cancel, so nothing the old
     * scheduler reports can touch the new state.
     */
    private void cancelSearch() {
        searchGeneration++; handler.removeCallbacks(renderTick); renderPending = false;
        TvSearchScheduler old = scheduler; scheduler = null; runningQuery = "";
        if (old != null) old.cancel();
    }

    /**
     * At most one tick is pending; outcomes arriving within 150 ms are merged into one render.
     */
    private void scheduleRender() {
        if (renderPending) return; renderPending = true; handler.postDelayed(renderTick, 150L);
    }

    private void renderNow() {
        handler.removeCallbacks(renderTick); renderPending = false; renderResults();
    }

    private void renderResults() {
        renderPending = false;
        // The whole accumulated list is merged again on every render, using the current query.
        List<TvSearchMerge.Group> groups = TvSearchMerge.merge(settled, query);
        if (groups.isEmpty()) {
            // Only adapter.clear depends on unfinished sources; the count is cleared either way,
            // and with all sources finished onFinished decides what to show.
            if (finishedCount < providers.size()) adapter.clear(); count.setText(""); return;
        }
        Set<String> sourceIds = new LinkedHashSet<>();
        for (TvSearchMerge.Group group : groups) sourceIds.addAll(group.providers);
        // Only the first groups decide whether the list needs to be rebuilt.
        StringBuilder signature = new StringBuilder();
        for (int i = 0, limit = Math.min(groups.size(), 20); i < limit; i++) {
            TvSearchMerge.Group group = groups.get(i); signature.append(group.key).append(':').append(group.versions.size()).append('|');
        }
        count.setText(getString(R.string.tv_search_count, groups.size(), sourceIds.size()));
        if (signature.toString().equals(renderedSignature)) return;
        renderedSignature = signature.toString();
        // The focused key is read before showGroups so focus can be given to whichever target
        // holds that key after the rebuild.
        TvFocus.Target focused = focus.currentFocused(); String focusedKey = keyOf(focused);
        adapter.showGroups(groups);
        // A pending focus request takes priority, then the previously focused key, then the first
        // offer if nothing holds focus and the keyboard has no key focused.
        if (focusResultsAfterRender) {
            focusResultsAfterRender = false; focusFirstOffer(groups); return;
        }
        if (focusedKey != null) {
            TvFocus.Target target = targets.get(focusedKey);
            if (target != null) { focus.focus(target); return; }
        }
        if (focus.currentFocused() == null && !searchKeyboard.hasKeyFocus()) focusFirstOffer(groups);
    }

    /**
     * Groups are walked in merged order and versions in order, and the first offer target that
     * accepts focus wins.
     */
    private void focusFirstOffer(List<TvSearchMerge.Group> groups) {
        for (TvSearchMerge.Group group : groups) for (TvModels.TvFilm film : group.versions) {
            TvFocus.Target target = targets.get("offer:" + film.provider + ":" + film.id);
            if (target != null && focus.focus(target)) return;
        }
    }

    /**
     * With 3 providers, 2 finished and 1 failed, the status shows the failed names and then "2/3"
     * progress on a second line.
     */
    private void updateProgress() {
        if (failed.isEmpty()) {
            setStatus(finishedCount >= providers.size() ? "" : getString(R.string.tv_search_progress, finishedCount, providers.size())); return;
        }
        String names = providerNames(failed);
        if (finishedCount >= providers.size()) {
            setStatus(failed.size() == providers.size() ? getString(R.string.tv_search_all_failed, names) : getString(R.string.tv_search_failed_sources, names));
        } else {
            setStatus(getString(R.string.tv_search_failed_sources, names) + "\n" + getString(R.string.tv_search_progress, finishedCount, providers.size()));
        }
    }

    private void showRecents() {
        adapter.showRecents(store == null ? new ArrayList<>() : store.snapshot().recentSearches);
    }

    private String providerNames(Set<String> providerIds) {
        StringBuilder builder = new StringBuilder();
        for (String provider : providerIds) {
            // Names are joined with the ideographic comma, and raw ids are used when the registry
            // is missing.
            if (builder.length() > 0) builder.append("、");
            builder.append(sources == null ? provider : sources.providerName(provider));
        }
        return builder.toString();
    }

    /**
     * Reverse lookup by identity over the whole key map.
     */
    private String keyOf(TvFocus.Target target) {
        if (target == null) return null;
        for (Map.Entry<String, TvFocus.Target> entry : targets.entrySet()) if (entry.getValue() == target) return entry.getKey();
        return null;
    }
    private void setStatus(String value) { status.setText(value == null ? "" : value); }

    /**
     * runSearch may skip when this query is already running. Focus then goes to the input and
     * tries to move down; if a target below accepted it, the pending render request is dropped.
     */
    private void submitSearch() {
        focusResultsAfterRender = true; searchKeyboard.close(false); runSearch();
        focus.focus(inputTarget);
        if (focus.move(MOVE_DOWN)) focusResultsAfterRender = false;
        // If no result took focus in time, return focus to the input.
        handler.postDelayed(() -> {
            if (!focusResultsAfterRender) return;
            focusResultsAfterRender = false; focus.focus(inputTarget);
        }, 1500L);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (!focused) return;
        // On return from a detail screen, focus goes back to the opened tile, or to the input if
        // that tile no longer exists.
        if (openingKey != null) {
            String key = openingKey; openingKey = null; searchKeyboard.close(false);
            input.post(() -> {
                TvFocus.Target target = targets.get(key); focus.focus(target == null ? inputTarget : target);
            }); return;
        }
        // Only on the first window focus does focus go to the first recent search, or to the input
        // when there are none.
        if (initialFocusApplied) return; initialFocusApplied = true;
        TvFocus.Target recent = targets.get("recent:0"); focus.focus(recent != null ? recent : inputTarget);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Here query means the input field has focus, not the search text.
        int code = event.getKeyCode(); boolean center = isCenter(code); boolean keyboard = searchKeyboard.isVisible(); boolean query = input.isFocused();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A center press handled on key down also swallows its key up.
            consumeCenterUp = false;
            // While the keyboard is shown, back closes it, delete keys erase, and printable keys
            // are typed into it.
            if (keyboard) {
                if (center) consumeCenterUp = true;
                if (code == KeyEvent.KEYCODE_BACK) { searchKeyboard.close(true); return true; }
                if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_FORWARD_DEL) { searchKeyboard.backspace(); return true; }
                if (event.isPrintingKey() || code == KeyEvent.KEYCODE_SPACE) {
                    int codePoint = event.getUnicodeChar();
                    // Control characters and DEL are skipped; toChars also covers code points
                    // outside the basic plane.
                    if (codePoint >= 32 && codePoint != 127) {
                        searchKeyboard.append(new String(Character.toChars(codePoint)).toLowerCase(Locale.ROOT)); return true;
                    }
                }
                // When a keyboard key has focus, every key is consumed: arrows move inside the
                // keyboard, leaving it at the top closes it, and leaving it at the bottom closes
                // it and moves from the input down into the results.
                if (searchKeyboard.hasKeyFocus()) {
                    if (center) { searchKeyboard.activateFocused(); return true; }
                    int direction = directionFor(code);
                    if (direction != MOVE_NONE) {
                        boolean moved = searchKeyboard.moveFocus(direction);
                        if (!moved && direction == MOVE_UP) searchKeyboard.close(true);
                        else if (!moved && direction == MOVE_DOWN) { searchKeyboard.close(false); focus.focus(inputTarget); focus.move(MOVE_DOWN); }
                        return true;
                    }
                    return true;
                }
                // On the input, center or down moves into the keyboard keys and up is swallowed.
                if (query) {
                    if (center || code == KeyEvent.KEYCODE_DPAD_DOWN) { searchKeyboard.focusFirst(); return true; }
                    if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
                    return super.dispatchKeyEvent(event);
                }
                if (center) {
                    TvFocus.Target target = focus.currentFocused();
                    if (target != null) target.activate();
                    return true;
                }
                int direction = directionFor(code);
                if (direction != MOVE_NONE) { focus.move(direction); return true; }
                return super.dispatchKeyEvent(event);
            }
            // With the keyboard hidden, center on the input opens it; center elsewhere is held
            // back so its key-up activates the target.
            if (center) { if (query) { consumeCenterUp = true; searchKeyboard.open(); } return true; }
            if (query) {
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) { focus.move(MOVE_DOWN); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
                return super.dispatchKeyEvent(event);
            }
            int direction = directionFor(code);
            if (direction != MOVE_NONE) { focus.move(direction); return true; }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Swallows the release of a center press already acted on at key-down, so one press
            // never activates twice.
            if (center && consumeCenterUp) { consumeCenterUp = false; return true; }
            if (keyboard && (center || code == KeyEvent.KEYCODE_BACK || directionFor(code) != MOVE_NONE)) return true;
            if (center) {
                // With the keyboard hidden, grid targets are activated on release of center.
                if (!query) { TvFocus.Target target = focus.currentFocused(); if (target != null) target.activate(); }
                return true;
            }
            if (query && code == KeyEvent.KEYCODE_DPAD_DOWN) return true;
            if (query && code == KeyEvent.KEYCODE_DPAD_UP) return true;
            if (!query && directionFor(code) != MOVE_NONE) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes the keyboard first and leaves the screen only when the keyboard is hidden.
     */
    @Override public void onBackPressed() {
        if (searchKeyboard.isVisible()) { searchKeyboard.close(true); return; } super.onBackPressed();
    }

    /**
     * Enter and numpad Enter act the same as the D-pad center.
     */
    private static boolean isCenter(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
    /**
     * Keys other than the four D-pad arrows map to MOVE_NONE.
     */
    private static int directionFor(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return MOVE_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return MOVE_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return MOVE_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return MOVE_RIGHT;
            default: return MOVE_NONE;
        }
    }

    /**
     * onStop nulls the scheduler and runningQuery, so the runSearch guard lets this run through
     * and every provider starts over; a stop during the debounce also reruns, since finishedCount
     * is then 0.
     */
    @Override protected void onStart() {
        super.onStart();
        // A search that onStop cancelled before every source settled runs again on return.
        if (!query.isEmpty() && finishedCount < providers.size()) runSearch();
    }

    /**
     * The query and finishedCount are kept, so onStart can tell whether the search was cut short.
     */
    @Override protected void onStop() {
        handler.removeCallbacks(debounce); cancelSearch(); super.onStop();
    }

    @Override protected void onDestroy() {
        // Clearing all callbacks also drops the pending submit focus fallback before the client
        // and store are closed.
        handler.removeCallbacksAndMessages(null); cancelSearch();
        if (api != null) api.close(); if (store != null) store.close();
        super.onDestroy();
    }
}
