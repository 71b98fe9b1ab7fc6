/*
 * Shows three lists read from TvStore (films to watch, films done and the watch history) and lets
 * a D-pad user move between them on a TvFocus grid. Tabs sit on row zero, each rendered entry
 * takes its own row with an open target and a remove target, and the undo button sits on a far
 * row. render rebuilds the item views and item targets from the store, and focus is restored
 * through string keys built from tab, provider and id. Removal writes to the store at once and
 * shows an undo bar for a limited time. Undo re-adds the entry, while expiry only hides the bar
 * and refocuses near the removed position.
 */
package stream.evening.app.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stream.evening.app.R;

public class TvListsActivity extends Activity {

    private static final String TAG = "EveningTvLists";
    /**
     * Time in milliseconds the undo bar stays up after a removal before expireUndo hides it, so
     * 5000 means five seconds.
     */
    private static final long UNDO_MS = 5000L;
    // The undo button has a focus row of its own.
    private static final int UNDO_ROW = 9999;
    // Tabs are row zero; the items start at row one.
    private static final int TAB_ROW = 0;
    private static final int FIRST_ITEM_ROW = 1;

    /**
     * Each tab carries three string resources: the tab label, the remove-button text and the
     * empty-list status. Its ordinal is its column on the tab row, so WANT is column 0, DONE 1 and
     * WATCHING 2, and reordering the constants reorders tab navigation.
     */
    private enum Tab {
        WANT(R.string.tv_lists_tab_want, R.string.tv_lists_remove_want,
                R.string.tv_lists_empty_want),
        DONE(R.string.tv_lists_tab_done, R.string.tv_lists_remove_done,
                R.string.tv_lists_empty_done),
        WATCHING(R.string.tv_lists_tab_watching, R.string.tv_lists_remove_watching,
                R.string.tv_lists_empty_watching);

        final int label;
        final int removeLabel;
        final int empty;

        Tab(int label, int removeLabel, int empty) {
            this.label = label;
            this.removeLabel = removeLabel;
            this.empty = empty;
        }
    }

    // One list row: a film from the store or a watch entry.
    private static final class Entry {
        /**
         * Each constructor sets exactly one of film and watch, and every accessor branches on film
         * being non-null.
         */
        final TvModels.TvFilm film;
        final TvModels.TvWatch watch;

        Entry(TvModels.TvFilm film) {
            this.film = film;
            this.watch = null;
        }

        Entry(TvModels.TvWatch watch) {
            this.film = null;
            this.watch = watch;
        }

        String provider() {
            return film != null ? film.provider : watch.provider;
        }

        String id() {
            return film != null ? film.id : watch.id;
        }

        String title() {
            return film != null ? film.title : watch.title;
        }

        String poster() {
            return film != null ? film.poster : watch.poster;
        }

        // A stable row key, so focus can be restored across re-renders.
        String key(Tab tab) {
            // For example, a film with provider "p" and id "7" on the DONE tab gives "done:p:7",
            // and its remove target is stored under "done:p:7:remove". Locale.ROOT keeps the key
            // the same whatever the device locale.
            return tab.name().toLowerCase(Locale.ROOT)
                    + ":" + provider() + ":" + id();
        }
    }

    /**
     * Bound to the main looper so the undo expiry runs on the UI thread, where it may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TvFocus focus = new TvFocus();
    /**
     * itemTargets lets focusKey find a row's target by key, and itemTargetList lets render
     * unregister every item target before rebuilding. Tab and undo targets are not in either
     * collection, so they stay registered.
     */
    private final Map<String, TvFocus.Target> itemTargets = new HashMap<>();
    private final List<TvFocus.Target> itemTargetList = new ArrayList<>();
    private final Map<Tab, TextView> tabs = new HashMap<>();
    private final Map<Tab, TvFocus.Target> tabTargets = new HashMap<>();

    private LinearLayout items;
    private TextView status;
    private View undoBar;
    private TextView undoMessage;
    private TextView undoButton;
    private TvFocus.Target undoTarget;
    private TvStore store;

    private Tab tab = Tab.WANT;
    /**
     * Indexes match the rendered rows: the entry at index i sits on focus row i + FIRST_ITEM_ROW.
     */
    private List<Entry> entries = new ArrayList<>();
    private boolean initialFocusApplied;
    private boolean returningFromDetail;
    private String openingKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_lists);
        items = findViewById(R.id.tv_lists_items);
        status = findViewById(R.id.tv_lists_status);
        undoBar = findViewById(R.id.tv_lists_undo_bar);
        undoMessage = findViewById(R.id.tv_lists_undo_message);
        undoButton = findViewById(R.id.tv_lists_undo);
        // A failed open is logged rather than thrown, and store stays null. entriesFor then
        // returns an empty list, paintStatus reports the store as unavailable and remove returns
        // early.
        try {
            store = TvStore.open(this);
        } catch (RuntimeException error) {
            Log.w(TAG, "store unavailable", error);
        }

        bindTab(R.id.tv_lists_tab_want, Tab.WANT);
        bindTab(R.id.tv_lists_tab_done, Tab.DONE);
        bindTab(R.id.tv_lists_tab_watching, Tab.WATCHING);

        // Registered once, on its own row, and hidden and disabled straight away by hideUndo until
        // a removal shows it.
        undoTarget = TvHomeView.target(undoButton);
        focus.register(undoTarget, UNDO_ROW, 0);
        undoButton.setOnClickListener(v -> undo());
        hideUndo();
        // Window focus may not exist yet at this point, so onWindowFocusChanged applies the same
        // initial focus once more.
        render(true);
    }

    private void bindTab(int viewId, Tab value) {
        TextView view = findViewById(viewId);
        tabs.put(value, view);
        TvFocus.Target target = TvHomeView.target(view);
        focus.register(target, TAB_ROW, value.ordinal());
        tabTargets.put(value, target);
        view.setOnClickListener(v -> switchTab(value));
    }

    private void switchTab(Tab next) {
        // Reselecting the current tab does nothing, so the undo bar and focus are left as they
        // are.
        if (next == tab) return;
        // The pending undo is dropped before the tab changes, because undo restores into the list
        // of the current tab.
        dropUndo();
        tab = next;
        render(true);
    }

    private void render(boolean focusFirst) {
        // Old targets are unregistered first, otherwise the focus grid would keep targets for
        // views that are no longer shown.
        for (TvFocus.Target target : itemTargetList) focus.unregister(target);
        itemTargetList.clear();
        itemTargets.clear();
        items.removeAllViews();

        entries = entriesFor(tab);
        for (int index = 0; index < entries.size(); index++) {
            bindItem(entries.get(index), index);
        }
        paintTabs();
        paintStatus();
        // With false, the caller chooses focus itself after rendering.
        if (focusFirst) focusAfterRender(0);
    }

    private List<Entry> entriesFor(Tab value) {
        List<Entry> next = new ArrayList<>();
        if (store == null) return next;
        if (value == Tab.WATCHING) {
            for (TvModels.TvWatch watch : store.mergedHistory()) next.add(new Entry(watch));
            return next;
        }
        List<TvModels.TvFilm> films = value == Tab.WANT
                ? store.snapshot().want : store.snapshot().done;
        for (TvModels.TvFilm film : films) next.add(new Entry(film));
        return next;
    }

    private void bindItem(Entry entry, int index) {
        View root = LayoutInflater.from(this).inflate(R.layout.tv_list_item, items, false);
        View open = root.findViewById(R.id.tv_list_item_open);
        ImageView poster = root.findViewById(R.id.tv_list_item_poster);
        TextView title = root.findViewById(R.id.tv_list_item_title);
        TextView meta = root.findViewById(R.id.tv_list_item_meta);
        TextView progress = root.findViewById(R.id.tv_list_item_progress);
        TextView remove = root.findViewById(R.id.tv_list_item_remove);

        title.setText(entry.title());
        // The poster is bound at 160 by 240.
        TvRowAdapter.bindPoster(poster, entry.poster(), 160, 240);

        if (entry.watch != null) {
            TvModels.TvWatch watch = entry.watch;
            meta.setText(TvHomeView.join(" · ", watch.routeName, watch.episodeName));
            progress.setVisibility(View.VISIBLE);
            // The stale check comes first and overrides progress. A positive duration shows "time
            // of duration", and a zero or negative duration shows the elapsed time alone.
            if (TvStore.isStale(watch.at, System.currentTimeMillis())) {
                progress.setText(R.string.tv_lists_stale);
            } else if (watch.duration > 0) {
                progress.setText(getString(R.string.tv_lists_progress,
                        TvHomeView.formatTime(watch.time),
                        TvHomeView.formatTime(watch.duration)));
            } else {
                progress.setText(TvHomeView.formatTime(watch.time));
            }
        } else {
            meta.setText(TvHomeView.join(" · ", entry.film.year, entry.film.remarks));
            progress.setVisibility(View.GONE);
        }
        remove.setText(tab.removeLabel);

        open.setOnClickListener(v -> openDetail(entry));
        // index is captured at bind time and equals this entry's position in entries for this
        // render. remove stores it as undoIndex.
        remove.setOnClickListener(v -> remove(entry, index));

        String key = entry.key(tab);
        // Row is index plus one, so the third entry (index 2) is on row 3, with open in column 0
        // and remove in column 1.
        registerItem(TvHomeView.target(open), index + FIRST_ITEM_ROW, 0, key);
        registerItem(TvHomeView.target(remove), index + FIRST_ITEM_ROW, 1, key + ":remove");
        items.addView(root);
    }

    private void registerItem(TvFocus.Target target, int row, int column, String key) {
        focus.register(target, row, column);
        itemTargets.put(key, target);
        itemTargetList.add(target);
    }

    private void paintTabs() {
        for (Map.Entry<Tab, TextView> entry : tabs.entrySet()) {
            boolean selected = entry.getKey() == tab;
            TextView view = entry.getValue();
            view.setBackgroundResource(selected ? R.drawable.tv_chip_selected
                    : R.drawable.tv_focus_ring);
            view.setTextColor(getColor(selected ? R.color.tv_brand : R.color.tv_text));
        }
    }

    private void paintStatus() {
        if (store == null) {
            status.setText(R.string.tv_settings_store_unavailable);
            return;
        }
        if (entries.isEmpty()) {
            status.setText(tab.empty);
            return;
        }
        // For example, three entries give the count string for 3, then " · ", then the hint.
        status.setText(getString(R.string.tv_lists_count, entries.size())
                + " · " + getString(R.string.tv_lists_hint));
    }

    private void openDetail(Entry entry) {
        dropUndo();
        // onResume uses these two fields to re-render and refocus this same row. Watch entries
        // have no film, so they pass empty year and remarks.
        returningFromDetail = true;
        openingKey = entry.key(tab);
        String year = entry.film != null ? entry.film.year : "";
        String remarks = entry.film != null ? entry.film.remarks : "";
        startActivity(TvDetailActivity.intent(this, entry.provider(), entry.id(), entry.title(),
                entry.poster(), year, remarks));
    }

    /**
     * The store is changed at once, and the bar only offers to reverse it. For example, removing
     * the entry at index 1 keeps undoIndex 1. After the re-render, focus sits on the undo button,
     * and expiry later focuses index 1, which is now the entry that followed, or the last one if
     * the removed entry was last.
     */
    private void remove(Entry entry, int index) {
        if (store == null) return;
        dropUndo();
        if (entry.film != null) {
            if (tab == Tab.WANT) {
                store.removeWant(entry.provider(), entry.id());
            } else {
                store.removeDone(entry.provider(), entry.id());
            }
        } else {
            store.removeHistory(entry.provider(), entry.id());
        }
        undoEntry = entry;
        undoIndex = index;
        undoMessage.setText(getString(R.string.tv_lists_removed, entry.title()));
        undoBar.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.VISIBLE);
        undoButton.setEnabled(true);
        render(false);
        focus.focus(undoTarget);
        // Removing before posting keeps only one expiry pending, so each removal restarts the full
        // five-second timer.
        handler.removeCallbacks(expireUndo);
        handler.postDelayed(expireUndo, UNDO_MS);
    }

    private void undo() {
        if (undoEntry == null) return;
        Entry entry = undoEntry;
        // The key is built before dropUndo clears undoEntry. The tab cannot have changed since
        // removal, because switchTab drops the undo. If the restored row cannot be found, focusKey
        // falls back to the first row or the tab.
        String key = entry.key(tab);
        if (entry.film != null) {
            if (tab == Tab.WANT) {
                store.addWant(entry.film);
            } else {
                store.addDone(entry.film);
            }
        } else {
            // Lifts the history suppression, then puts the entry back.
            store.allowHistory(entry.provider(), entry.id());
            store.recordHistory(entry.watch);
        }
        dropUndo();
        render(false);
        focusKey(key);
    }

    private Entry undoEntry;
    private int undoIndex;
    /**
     * A single Runnable instance, so that removeCallbacks matches the one that was posted.
     */
    private final Runnable expireUndo = this::expireUndo;

    /**
     * No re-render is needed, since the list already lacks the removed entry. Expiry only hides
     * the bar and moves focus off the now hidden undo button.
     */
    private void expireUndo() {
        if (undoEntry == null) return;
        int index = undoIndex;
        dropUndo();
        focusAfterRender(index);
    }

    private void focusKey(String key) {
        TvFocus.Target target = itemTargets.get(key);
        if (target != null) {
            focus.focus(target);
            return;
        }
        focusAfterRender(0);
    }

    /**
     * The index is clamped to the list. With four entries, 7 becomes 3 and -1 becomes 0. An empty
     * list, or a missing target, sends focus to the current tab instead.
     */
    private void focusAfterRender(int index) {
        if (!entries.isEmpty()) {
            int clamped = Math.max(0, Math.min(index, entries.size() - 1));
            TvFocus.Target target = itemTargets.get(entries.get(clamped).key(tab));
            if (target != null) {
                focus.focus(target);
                return;
            }
        }
        // Otherwise focus goes to the current tab.
        focus.focus(tabTargets.get(tab));
    }

    /**
     * Clearing the timer and undoEntry makes any later undo click or expiry return without acting.
     */
    private void dropUndo() {
        handler.removeCallbacks(expireUndo);
        undoEntry = null;
        hideUndo();
    }

    private void hideUndo() {
        undoBar.setVisibility(View.GONE);
        undoButton.setEnabled(false);
        undoButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a return from the detail screen re-reads the store. Other resumes, including the
        // first one after onCreate, keep the rendered list.
        if (!returningFromDetail) return;
        returningFromDetail = false;
        String key = openingKey;
        openingKey = null;
        render(false);
        if (key == null) {
            focusAfterRender(0);
        } else {
            focusKey(key);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied only on the first gain of window focus. Later focus changes leave the current
        // target alone.
        if (hasFocus && !initialFocusApplied) {
            initialFocusApplied = true;
            focusAfterRender(0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Arrow presses move focus on key down and are consumed. Center keys are swallowed on
        // down, so activation happens once, on key up. Any other key falls through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = directionFor(keyCode);
            if (direction != 0) {
                focus.move(direction);
                return true;
            }
            if (isCenter(keyCode)) return true;
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (isCenter(keyCode)) {
                TvFocus.Target focused = focus.currentFocused();
                // With nothing focused, the press is still consumed but does nothing.
                if (focused != null) focused.activate();
                return true;
            }
            // The arrow's key-up is also consumed, so default handling never sees half of a press
            // that TvFocus handled.
            if (directionFor(keyCode) != 0) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isCenter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    // Directions for TvFocus.move.
    private static int directionFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return TvFocus.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TvFocus.RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return TvFocus.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TvFocus.DOWN;
            // dispatchKeyEvent treats 0 as "not a direction" and passes such keys on.
            default: return 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null drops every pending callback on this handler, including expireUndo, so
        // nothing touches the views after destroy.
        handler.removeCallbacksAndMessages(null);
        if (store != null) store.close();
        super.onDestroy();
    }
}
