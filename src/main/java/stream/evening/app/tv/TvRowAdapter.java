/*
 * Builds and refills the card strip of one home-screen row and keeps the host's directional-focus
 * grid in step with it. Each show call first clears the row, unregistering every focus target it
 * added and then removing the views. It then adds at most 14 cards, or a single retry card, and
 * registers each with the row index, a 1-based column and a card id. Clicks go to the Listener
 * with the film, the watch or the row's spec index, and posters load through Glide at a fixed
 * pixel size.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import stream.evening.app.R;

/** Owns one home row's cards and their directional-focus registrations. */
final class TvRowAdapter {
    /**
     * Longer lists are cut, so items past the 14th get no card.
     */
    private static final int MAX_CARDS = 14;

    /**
     * Receives each card's focus target with its row, 1-based column and id. unregisterCard is
     * called for every target before its view is removed.
     */
    interface Host {
        void registerCard(TvFocus.Target target, int row, int column, String id);

        void unregisterCard(TvFocus.Target target);
    }

    /**
     * Click callbacks, where onRetry receives the row's spec index, not its display position.
     */
    interface Listener {
        void onFilm(TvModels.TvFilm film, String cardId);

        void onContinue(TvModels.TvWatch watch, String cardId);

        void onRetry(int specIndex);
    }

    static final class Row {
        final View root;
        final TextView label;
        final TextView status;
        final LinearLayout cards;
        /**
         * rowIndex places the row in the focus grid and in card ids, and specIndex is what onRetry
         * reports back.
         */
        final int rowIndex;
        final int specIndex;
        /**
         * Holds the focus targets registered for the current cards, so clear can unregister
         * exactly those.
         */
        final List<TvFocus.Target> targets = new ArrayList<>();

        Row(View root, TextView label, TextView status,
                LinearLayout cards, int rowIndex, int specIndex) {
            this.root = root;
            this.label = label;
            this.status = status;
            this.cards = cards;
            this.rowIndex = rowIndex;
            this.specIndex = specIndex;
        }
    }

    private final Context context;
    private final Host host;
    private final Listener listener;

    TvRowAdapter(Context context, Host host, Listener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    /**
     * Inflated against parent for layout params but not attached to it.
     */
    Row create(ViewGroup parent, int rowIndex, int specIndex, String label) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_home_row, parent, false);
        Row row = new Row(view, view.findViewById(R.id.tv_row_label),
                view.findViewById(R.id.tv_row_status),
                view.findViewById(R.id.tv_row_cards), rowIndex, specIndex);
        row.label.setText(label);
        return row;
    }

    /**
     * Drops any cards and shows the loading text in the status line.
     */
    void showLoading(Row row) {
        clear(row);
        row.status.setText(R.string.tv_home_row_loading);
        row.status.setVisibility(View.VISIBLE);
    }

    void showFilms(Row row, List<TvModels.TvFilm> films) {
        clear(row);
        row.status.setVisibility(View.GONE);
        // With 20 films this yields 14 cards in columns 1 to 14.
        int count = Math.min(films.size(), MAX_CARDS);
        for (int column = 0; column < count; column++) {
            TvModels.TvFilm film = films.get(column);
            View card = card(row.cards);
            bindPoster(card, film.poster);
            title(card).setText(film.title);
            // The meta line joins year and remarks with a middle dot.
            meta(card).setText(TvHomeView.join(" \u00b7 ", film.year, film.remarks));
            // Card ids and focus columns are both 1-based, matching the column passed to register.
            String id = TvHomeView.cardId(row.rowIndex, column + 1);
            // Each lambda captures its own film and id, so every card reports its own item.
            card.setOnClickListener(view -> listener.onFilm(film, id));
            addCard(row, card, column, id);
        }
    }

    void showContinue(Row row, List<TvModels.TvWatch> watches) {
        clear(row);
        row.status.setVisibility(View.GONE);
        int count = Math.min(watches.size(), MAX_CARDS);
        for (int column = 0; column < count; column++) {
            TvModels.TvWatch watch = watches.get(column);
            View card = card(row.cards);
            bindPoster(card, watch.poster);
            title(card).setText(watch.title);
            meta(card).setText(continueMeta(watch));
            String id = TvHomeView.cardId(row.rowIndex, column + 1);
            card.setOnClickListener(view -> listener.onContinue(watch, id));
            addCard(row, card, column, id);
        }
    }

    /**
     * Error and empty states both end as one clickable card that calls onRetry and differ only in
     * text.
     */
    void showError(Row row) {
        retryCard(row, context.getString(R.string.tv_home_row_retry));
    }

    void showEmpty(Row row) {
        retryCard(row, context.getString(R.string.tv_home_row_empty));
    }

    void clear(Row row) {
        // Unregister runs before the list is cleared and the views removed, so the host keeps no
        // targets for detached cards.
        for (TvFocus.Target target : row.targets) host.unregisterCard(target);
        row.targets.clear();
        row.cards.removeAllViews();
    }

    private void retryCard(Row row, String text) {
        clear(row);
        row.status.setVisibility(View.GONE);
        // Built in code at 230 by 132 dp with a 14 dp end margin, using the same focus ring
        // background and made focusable so the focus grid can reach it.
        TextView card = new TextView(context);
        card.setText(text);
        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackgroundResource(R.drawable.tv_focus_ring);
        card.setTextColor(context.getColor(R.color.tv_text));
        card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(230), dp(132));
        params.setMarginEnd(dp(14));
        card.setLayoutParams(params);
        card.setOnClickListener(view -> listener.onRetry(row.specIndex));
        row.cards.addView(card);
        // Registered as column 1 with id "retry:" plus the row index, so each row's retry card
        // gets a distinct id.
        register(row, card, 1, "retry:" + row.rowIndex);
    }

    private void addCard(Row row, View card, int column, String id) {
        row.cards.addView(card);
        register(row, card, column + 1, id);
    }

    /**
     * The target is stored after registering so clear can undo exactly this registration.
     */
    private void register(Row row, View card, int column, String id) {
        TvFocus.Target target = TvHomeView.target(card);
        host.registerCard(target, row.rowIndex, column, id);
        row.targets.add(target);
    }

    private View card(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.tv_card, parent, false);
    }

    private static TextView title(View card) {
        return card.findViewById(R.id.tv_card_title);
    }

    private static TextView meta(View card) {
        return card.findViewById(R.id.tv_card_meta);
    }

    private void bindPoster(View card, String poster) {
        bindPoster((ImageView) card.findViewById(R.id.tv_card_poster), poster);
    }

    /**
     * The default request size is 320 by 480 pixels.
     */
    static void bindPoster(ImageView view, String poster) {
        bindPoster(view, poster, 320, 480);
    }

    static void bindPoster(ImageView view, String poster, int width, int height) {
        // Without a poster, any Glide request for this view is cleared and the image blanked, so
        // an earlier load cannot show up.
        if (poster == null || poster.isEmpty()) {
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            return;
        }
        // Caches both the source and the transformed image on disk, then scales to the requested
        // size with a centre crop.
        Glide.with(view).load(poster).diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(width, height).centerCrop().into(view);
    }

    private String continueMeta(TvModels.TvWatch watch) {
        // Records that TvStore.isStale judges stale against the current clock show a fixed text
        // instead of progress.
        if (TvStore.isStale(watch.at, System.currentTimeMillis())) {
            return context.getString(R.string.tv_home_continue_stale);
        }
        String progress = TvHomeView.formatTime(watch.time);
        // A duration of 0 shows only the elapsed time, and a known duration gives "elapsed /
        // total".
        if (watch.duration > 0L) {
            progress = progress + " / " + TvHomeView.formatTime(watch.duration);
        }
        return TvHomeView.join(" \u00b7 ", watch.routeName, progress);
    }

    /**
     * Converts dp to pixels with the screen density and rounds, so at density 2.0 a value of 230
     * becomes 460.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
