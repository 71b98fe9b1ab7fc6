/*
 * Builds the search page's views in one of two modes: recent-query chips, or result groups made of
 * provider cards. Every chip and card is registered with the host's focus grid at a row, a column
 * and a string key, so the remote can move between them. Each show method begins with clear, which
 * unregisters every target this adapter registered and empties both containers, so targets never
 * pile up across redraws. Posters in the first three groups bind at once. Later non-empty posters
 * are queued until loadPosters binds them in timed batches. Clicks reach the Listener with the
 * query, or with the film and its focus key.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stream.evening.app.R;

/** Renders history chips and grouped search results. */
final class TvSearchAdapter {
    interface Host {
        void registerTarget(TvFocus.Target target, int row, int col, String key);

        void unregisterTarget(TvFocus.Target target);
    }

    interface Listener {
        void onRecent(String query);

        void onFilm(TvModels.TvFilm film, String focusKey);
    }

    /**
     * Upper bound on rendered groups; any groups past it are dropped and replaced by a single
     * footer message.
     */
    static final int MAX_GROUPS = 20;
    /**
     * Focus row shared by all recent chips; each chip's column is its list index.
     */
    static final int RECENT_ROW = 1;
    /**
     * First result row; group N sits on focus row RESULT_ROW + N, so group 0 is row 10 and group 3
     * is row 13.
     */
    static final int RESULT_ROW = 10;

    private static final int POSTER_GROUPS = 3;
    private static final int POSTER_BATCH = 8;

    private final Context context;
    private final TvSources sources;
    private final View recentSection;
    private final LinearLayout recentContainer;
    private final LinearLayout resultContainer;
    private final Host host;
    private final Listener listener;
    /**
     * Every target registered since the last clear, kept so clear can unregister exactly these and
     * no others.
     */
    private final List<TvFocus.Target> targets = new ArrayList<>();
    /**
     * Poster views waiting for loadPosters; clear empties it so views from an earlier render are
     * not queued again.
     */
    private final List<Poster> deferred = new ArrayList<>();

    TvSearchAdapter(Context context, TvSources sources, View recentSection,
            LinearLayout recentContainer, LinearLayout resultContainer,
            Host host, Listener listener) {
        this.context = context;
        this.sources = sources;
        this.recentSection = recentSection;
        this.recentContainer = recentContainer;
        this.resultContainer = resultContainer;
        this.host = host;
        this.listener = listener;
    }

    /**
     * Shows at most eight chips, keyed "recent:0" through "recent:7". A null or empty list shows a
     * message instead and registers no focus targets.
     */
    void showRecents(List<String> recents) {
        clear();
        recentSection.setVisibility(View.VISIBLE);
        if (recents == null || recents.isEmpty()) {
            TextView empty = message(context.getString(R.string.tv_search_recent_empty));
            recentContainer.addView(empty);
            return;
        }
        int count = Math.min(recents.size(), 8);
        for (int index = 0; index < count; index++) {
            String query = recents.get(index);
            TextView chip = chip(recentContainer);
            chip.setText(query);
            // query is a fresh local on each pass, so every chip reports its own text.
            chip.setOnClickListener(view -> listener.onRecent(query));
            recentContainer.addView(chip);
            register(chip, RECENT_ROW, index, "recent:" + index);
        }
    }

    /**
     * Hides the recents section and renders up to MAX_GROUPS groups in order. For example, 25
     * groups give 20 sections plus a footer formatted with 20. A null or empty list shows the
     * empty-result message.
     */
    void showGroups(List<TvSearchMerge.Group> groups) {
        clear();
        recentSection.setVisibility(View.GONE);
        if (groups == null || groups.isEmpty()) {
            resultContainer.addView(message(context.getString(R.string.tv_search_empty)));
            return;
        }
        int count = Math.min(groups.size(), MAX_GROUPS);
        for (int index = 0; index < count; index++) addGroup(groups.get(index), index);
        if (groups.size() > MAX_GROUPS) {
            TextView footer = message(
                    context.getString(R.string.tv_search_truncated, MAX_GROUPS));
            resultContainer.addView(footer);
        }
    }

    void showEmpty() {
        clear();
        recentSection.setVisibility(View.GONE);
        resultContainer.addView(message(context.getString(R.string.tv_search_empty)));
    }

    /**
     * Unregisters before clearing the list, because the list is the only record of what was
     * registered.
     */
    void clear() {
        for (TvFocus.Target target : targets) {
            host.unregisterTarget(target);
        }
        targets.clear();
        deferred.clear();
        recentContainer.removeAllViews();
        resultContainer.removeAllViews();
    }

    /**
     * Works on a snapshot and empties the queue first, so a second call does nothing until a new
     * render queues more posters.
     */
    void loadPosters() {
        if (deferred.isEmpty()) return;
        List<Poster> posters = new ArrayList<>(deferred);
        deferred.clear();
        loadPosterBatch(posters, 0);
    }

    /**
     * Binds posters[start, end) and schedules the next slice 40 ms later on the result container.
     * For example, 20 posters bind as 0–7 now, 8–15 after 40 ms and 16–19 after 80 ms.
     */
    private void loadPosterBatch(List<Poster> posters, int start) {
        int end = Math.min(start + POSTER_BATCH, posters.size());
        for (int index = start; index < end; index++) {
            Poster poster = posters.get(index);
            TvRowAdapter.bindPoster(poster.view, poster.url);
        }
        if (end < posters.size()) {
            resultContainer.postDelayed(() -> loadPosterBatch(posters, end), 40L);
        }
    }

    /**
     * Inflates one section whose header shows "title · year", or only the title when the year is
     * empty, and a line built from the provider count. Each version becomes a card in that group's
     * row, with column equal to its version index and focus key "offer:<provider>:<id>".
     */
    private void addGroup(TvSearchMerge.Group group, int groupIndex) {
        View section = LayoutInflater.from(context).inflate(
                R.layout.tv_search_group, resultContainer, false);
        TextView title = section.findViewById(R.id.tv_group_title);
        TextView meta = section.findViewById(R.id.tv_group_meta);
        LinearLayout cards = section.findViewById(R.id.tv_group_cards);
        title.setText(group.year.isEmpty() ? group.title : group.title + " · " + group.year);
        meta.setText(context.getString(R.string.tv_search_sources, group.providers.size()));
        resultContainer.addView(section);

        int row = RESULT_ROW + groupIndex;
        for (int index = 0; index < group.versions.size(); index++) {
            TvModels.TvFilm version = group.versions.get(index);
            View card = LayoutInflater.from(context).inflate(R.layout.tv_card, cards, false);
            ImageView poster = card.findViewById(R.id.tv_card_poster);
            // Groups 0–2 pass every poster, even an empty one, to bindPoster. Later groups queue
            // only non-empty URLs.
            if (groupIndex < POSTER_GROUPS) {
                TvRowAdapter.bindPoster(poster, version.poster);
            } else if (!version.poster.isEmpty()) {
                deferred.add(new Poster(poster, version.poster));
            }
            TextView versionTitle = card.findViewById(R.id.tv_card_title);
            TextView versionMeta = card.findViewById(R.id.tv_card_meta);
            versionTitle.setText(providerName(version.provider));
            versionMeta.setText(TvHomeView.join(" · ", version.remarks, version.category));
            String focusKey = "offer:" + version.provider + ":" + version.id;
            card.setOnClickListener(view -> listener.onFilm(version, focusKey));
            cards.addView(card);
            register(card, row, index, focusKey);
        }
    }

    private TextView chip(LinearLayout parent) {
        return (TextView) LayoutInflater.from(context).inflate(
                R.layout.tv_chip, parent, false);
    }

    /**
     * Plain muted 14sp text with 1.25 line spacing and 8dp vertical padding, used for the empty
     * and truncation messages.
     */
    private TextView message(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(context.getColor(R.color.tv_muted));
        view.setTextSize(14f);
        view.setLineSpacing(0f, 1.25f);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private void register(View view, int row, int column, String focusKey) {
        TvFocus.Target target = TvHomeView.target(view);
        host.registerTarget(target, row, column, focusKey);
        targets.add(target);
    }

    /**
     * Without a TvSources, the raw provider id is shown as the name.
     */
    private String providerName(String site) {
        return sources == null ? site : sources.providerName(site);
    }

    /**
     * Converts dp to pixels and rounds; at density 1.5, 8dp becomes 12px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class Poster {
        final ImageView view;
        final String url;

        Poster(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }
    }
}
