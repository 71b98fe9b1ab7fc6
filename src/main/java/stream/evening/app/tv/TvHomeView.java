/*
 * Builds the TV home screen and drives all D-pad navigation on it through one TvFocus grid. The
 * screen has a four-entry side rail, a hero banner with a play button, an optional
 * continue-watching row and any number of catalog rows. Rail entries use focus rows 0–3 in column
 * 0, the hero uses row 10 in column 1, the continue row uses row 11, and catalog rows start at row
 * 12 in creation order. TvRowAdapter reports each card through Host callbacks, which keep the
 * focus grid, placements and cardsByKey in step. handleKey sends arrow keys to move and select
 * keys to the focused target, and picks and clicks go out through the Listener.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stream.evening.app.R;

public class TvHomeView extends FrameLayout {

    public interface Listener {
        void onFilm(TvModels.TvFilm film, String cardId);
        void onContinue(TvModels.TvWatch watch, String cardId);
        void onRail(String destination);
        void onHeroPlay();
        void onRetry(int row);
    }

    /**
     * These focus rows put the hero and continue row below the rail's rows 0–3 and above every
     * catalog row; catalog rows count upward from FIRST_CATALOG_ROW.
     */
    private static final int HERO_ROW = 10;
    private static final int CONTINUE_ROW = 11;
    private static final int FIRST_CATALOG_ROW = 12;

    private final Listener listener;
    private final TvFocus focus = new TvFocus();
    /**
     * Holds the position and kind of every registered target; move and rememberFocus read the
     * content flag here to tell rail entries from content.
     */
    private final Map<TvFocus.Target, Placement> placements = new HashMap<>();
    /**
     * Maps a card id to its current target, so focusCard can find a card again by id after rows
     * are rebuilt.
     */
    private final Map<String, TvFocus.Target> cardsByKey = new HashMap<>();
    private final Map<String, TvFocus.Target> railByKey = new HashMap<>();
    private final List<TvRowAdapter.Row> catalogRows = new ArrayList<>();
    private final ImageView heroPoster;
    private final TextView heroTitle;
    private final TextView heroMeta;
    private final TextView heroBadge;
    private final TextView heroPlay;
    private final TextView status;
    private final LinearLayout rowContainer;
    private final TvRowAdapter rows;
    private final TvFocus.Target heroTarget;
    private TvRowAdapter.Row continueRow;
    /**
     * Holds the last content target, hero or card, that held focus; RIGHT from the rail and focus
     * recovery return here, and it is cleared when its card is unregistered.
     */
    private TvFocus.Target lastContent;
    /**
     * Only ever increases, so each catalog row gets its own focus row, while its slot is a
     * separate index into catalogRows.
     */
    private int nextCatalogRow = FIRST_CATALOG_ROW;
    private boolean initialFocusApplied;
    private boolean heroPlayable;
    private boolean heroSummaryShown;

    public TvHomeView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.tv_home, this, true);

        heroTitle = findViewById(R.id.tv_hero_title);
        heroMeta = findViewById(R.id.tv_hero_meta);
        heroBadge = findViewById(R.id.tv_hero_badge);
        heroPlay = findViewById(R.id.tv_hero_play);
        heroPoster = findViewById(R.id.tv_hero_poster);
        status = findViewById(R.id.tv_home_status);
        rowContainer = findViewById(R.id.tv_home_rows);

        rows = new TvRowAdapter(context, new TvRowAdapter.Host() {
            @Override public void registerCard(TvFocus.Target target, int row, int column, String cardId) {
                focus.register(target, row, column);
                // A card id that is registered again overwrites the older mapping, so cardsByKey
                // points at the newest card with that id.
                placements.put(target, new Placement(true, row, column, cardId));
                cardsByKey.put(cardId, target);
            }
            @Override public void unregisterCard(TvFocus.Target target) {
                focus.unregister(target);
                Placement placement = placements.remove(target);
                // The id mapping is removed only if it still points at this target, because a
                // newer card may already hold the same id and focusCard must still reach it.
                if (placement != null && cardsByKey.get(placement.key) == target) {
                    cardsByKey.remove(placement.key);
                }
                // The remembered target is dropped so that RIGHT from the rail never tries to
                // refocus a card that is gone.
                if (lastContent == target) {
                    lastContent = null;
                }
            }
        }, new TvRowAdapter.Listener() {
            @Override public void onFilm(TvModels.TvFilm film, String cardId) {
                listener.onFilm(film, cardId);
            }
            @Override public void onContinue(TvModels.TvWatch watch, String cardId) {
                listener.onContinue(watch, cardId);
            }
            @Override public void onRetry(int row) {
                listener.onRetry(row);
            }
        });

        bindRail(R.id.tv_rail_home, 0, "home");
        bindRail(R.id.tv_rail_search, 1, "search");
        bindRail(R.id.tv_rail_lists, 2, "lists");
        bindRail(R.id.tv_rail_me, 3, "me");
        // The hero play button is a content target in column 1, and it starts disabled until
        // setHero gets a playable plan.
        heroTarget = target(heroPlay);
        focus.register(heroTarget, HERO_ROW, 1);
        placements.put(heroTarget, new Placement(true, HERO_ROW, 1, "hero"));
        heroPlay.setEnabled(false);
        heroPlay.setOnClickListener(v -> listener.onHeroPlay());
    }

    public void focusInitial() {
        // Only the first call has an effect, so later calls cannot pull focus back to the rail.
        if (initialFocusApplied) return;
        initialFocusApplied = true;
        focusRail("home");
    }

    public void setStatus(String text) {
        status.setText(text == null ? "" : text);
    }

    public void clearStatus() {
        status.setText("");
    }

    /**
     * A null or empty list hides and clears the row but keeps the object, so the next non-empty
     * list reuses it. The row is created lazily and put first in the container, so it sits above
     * the catalog rows, as its focus row does.
     */
    public void showContinue(List<TvModels.TvWatch> watches) {
        if (watches == null || watches.isEmpty()) {
            if (continueRow != null) {
                rows.clear(continueRow);
                continueRow.root.setVisibility(GONE);
            }
            return;
        }
        if (continueRow == null) {
            // The continue row gets slot -1 instead of an index into catalogRows, so the row(slot)
            // setters never reach it.
            continueRow = rows.create(rowContainer, CONTINUE_ROW, -1,
                    getContext().getString(R.string.tv_home_continue));
            rowContainer.addView(continueRow.root, 0);
        }
        continueRow.root.setVisibility(VISIBLE);
        rows.showContinue(continueRow, watches);
    }

    /**
     * Appends a row at the end of the container in its loading state and returns its slot. For
     * example, the first call gets slot 0 and focus row 12, and the second gets slot 1 and focus
     * row 13.
     */
    public int addCatalogRow(TvSources.TvRowSpec spec) {
        int slot = catalogRows.size();
        TvRowAdapter.Row row = rows.create(rowContainer, nextCatalogRow++, slot, spec.title);
        catalogRows.add(row);
        rowContainer.addView(row.root);
        rows.showLoading(row);
        return slot;
    }

    public void setRowLoading(int slot) {
        rows.showLoading(row(slot));
    }

    public void setRowFilms(int slot, List<TvModels.TvFilm> films) {
        rows.showFilms(row(slot), films);
    }

    public void setRowEmpty(int slot) {
        rows.showEmpty(row(slot));
    }

    public void setRowError(int slot) {
        rows.showError(row(slot));
    }

    public void setHeroSummary(TvModels.TvFilm film, String sourceName, String categoryName) {
        // A summary never replaces a hero that setHero has already made playable, so a late
        // summary cannot disable the play button.
        if (heroPlayable) return;
        applyHeroVisual(film, sourceName, categoryName);
        heroSummaryShown = true;
        heroPlay.setText(R.string.tv_home_play);
        heroPlay.setEnabled(false);
    }

    public void setHero(TvModels.TvFilm film, TvModels.TvPlaybackPlan plan,
                        String sourceName, String categoryName) {
        applyHeroVisual(film, sourceName, categoryName);
        // A null plan counts as unplayable, and its status then shows the generic failure text
        // instead of plan.reason.
        boolean playable = plan != null && plan.playable();
        heroSummaryShown = true;
        heroPlayable = playable;
        heroPlay.setText(playable ? R.string.tv_home_play : R.string.tv_home_unplayable);
        heroPlay.setEnabled(playable);
        if (!playable) {
            setStatus(plan == null ? getContext().getString(R.string.tv_home_hero_failed)
                    : plan.reason);
            // Focus moves from the now-disabled hero to the home rail, so it is not left on a
            // target that cannot be activated.
            if (focus.currentFocused() == heroTarget) focusRail("home");
        }
    }

    public void setHeroUnavailable(String title) {
        heroPlayable = false;
        heroPlay.setText(R.string.tv_home_unplayable);
        heroPlay.setEnabled(false);
        // If a summary is already shown, the film visuals stay and only the status reports the
        // failure. Otherwise the hero title carries the message, and a null or empty title falls
        // back to the failure text.
        if (heroSummaryShown) {
            setStatus(getContext().getString(R.string.tv_home_hero_failed));
            if (focus.currentFocused() == heroTarget) focusRail("home");
        } else {
            heroTitle.setText(title == null || title.isEmpty()
                    ? getContext().getString(R.string.tv_home_hero_failed) : title);
            heroMeta.setText("");
            heroBadge.setText("");
        }
    }

    private void applyHeroVisual(TvModels.TvFilm film, String sourceName, String categoryName) {
        heroTitle.setText(film.title);
        // join skips blank parts. For example, year "2019", no category and remarks "HD" give
        // "2019 · HD".
        heroMeta.setText(join(" · ", film.year, film.category, film.remarks));
        heroBadge.setText(join(" · ", sourceName, categoryName));
        // poster must be non-null. An empty poster clears any pending Glide load and the old
        // image, so the previous film's poster does not stay. Otherwise the poster loads at
        // 1280×720, center-cropped, and DiskCacheStrategy.ALL caches both the raw and the
        // transformed image.
        if (film.poster.isEmpty()) {
            Glide.with(heroPoster).clear(heroPoster);
            heroPoster.setImageDrawable(null);
        } else {
            Glide.with(heroPoster).load(film.poster)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(1280, 720).centerCrop().into(heroPoster);
        }
    }

    public void focusCard(String key) {
        TvFocus.Target target = cardsByKey.get(key);
        if (target != null) focus(target);
    }

    public void focusRow(int slot) {
        // Out-of-range slots and rows with no cards are ignored; otherwise the row's first card
        // takes focus.
        if (slot < 0 || slot >= catalogRows.size()) return;
        TvRowAdapter.Row row = catalogRows.get(slot);
        if (!row.targets.isEmpty()) focus(row.targets.get(0));
    }

    public void focusRail(String key) {
        TvFocus.Target target = railByKey.get(key);
        if (target != null) focus(target);
    }

    public void focusHero() {
        // If the hero is disabled or hidden, focus goes to the last content target if that is
        // still enabled; otherwise focus does not change.
        if (heroTarget.isEnabled()) focus(heroTarget);
        else if (lastContent != null && lastContent.isEnabled()) focus(lastContent);
    }

    public boolean handleKey(KeyEvent event) {
        int direction = directionFor(event.getKeyCode());
        // Arrow keys are consumed on both down and up, but they move focus only on ACTION_DOWN, so
        // each repeated down event held on a key steps once.
        if (direction != 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) move(direction);
            return true;
        }
        if (isCenter(event)) {
            // Select acts on release, and its ACTION_DOWN is consumed as well.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                TvFocus.Target current = focus.currentFocused();
                if (current != null) current.activate();
            }
            return true;
        }
        return false;
    }

    private void move(int direction) {
        TvFocus.Target current = focus.currentFocused();
        // When nothing is focused, an arrow key only restores focus, to the last content target or
        // else the home rail, without moving.
        if (current == null) {
            focus(lastContent != null ? lastContent : railByKey.get("home"));
            return;
        }
        Placement placement = placements.get(current);
        // LEFT from a content target in column 0 or 1 jumps straight to the home rail, whatever
        // row it is on, instead of moving in the grid.
        if (direction == TvFocus.LEFT && placement != null && placement.content
                && placement.column <= 1) {
            focusRail("home");
            return;
        }
        // RIGHT from a rail entry returns to the last content target, or to the hero if that
        // target is gone or disabled, instead of moving in the grid.
        if (direction == TvFocus.RIGHT && placement != null && !placement.content) {
            if (lastContent != null && lastContent.isEnabled()) focus(lastContent);
            else if (heroTarget.isEnabled()) focus(heroTarget);
            return;
        }
        // All other moves go to the grid, and the new target is then recorded if it is content.
        focus.move(direction);
        rememberFocus();
    }

    private void focus(TvFocus.Target target) {
        if (target == null) return;
        focus.focus(target);
        rememberFocus();
    }

    private void rememberFocus() {
        TvFocus.Target current = focus.currentFocused();
        if (current == null) return;
        Placement placement = placements.get(current);
        if (placement == null) return;
        // Rail targets are never stored, so lastContent keeps pointing at content while the user
        // is on the rail.
        if (placement.content) lastContent = current;
    }

    /**
     * Rail entries sit in column 0 with content set to false. The destination string is both the
     * placement key and the railByKey key, and it is what onRail receives.
     */
    private void bindRail(int id, int row, String destination) {
        TextView view = findViewById(id);
        TvFocus.Target target = target(view);
        focus.register(target, row, 0);
        placements.put(target, new Placement(false, row, 0, destination));
        railByKey.put(destination, target);
        view.setOnClickListener(v -> listener.onRail(destination));
    }

    /**
     * The slot must be one returned by addCatalogRow; any other value throws from the ArrayList
     * lookup.
     */
    private TvRowAdapter.Row row(int slot) {
        return catalogRows.get(slot);
    }

    /**
     * Wraps a view as a focus target. It counts as enabled only while the view is enabled and is
     * itself VISIBLE, so a disabled hero play button is skipped.
     */
    static TvFocus.Target target(View view) {
        return new TvFocus.Target() {
            @Override public boolean isEnabled() {
                return view.isEnabled() && view.getVisibility() == VISIBLE;
            }
            @Override public boolean isFocused() { return view.isFocused(); }
            @Override public boolean requestFocus() { return view.requestFocus(); }
            @Override public void reveal() {
                view.requestRectangleOnScreen(
                        new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            }
            @Override public void activate() { view.performClick(); }
        };
    }

    /**
     * For example, cardId(12, 3) gives "12:3".
     */
    static String cardId(int row, int column) {
        return row + ":" + column;
    }

    /**
     * Joins the trimmed non-blank values with the separator, so nulls and blanks add no extra
     * separator; if every value is blank the result is "".
     */
    static String join(String separator, String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (text.length() > 0) text.append(separator);
            text.append(value.trim());
        }
        return text.toString();
    }

    /**
     * Negative times clamp to zero. For example, 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s
     * and gives "1:02:05"; 65,000 ms gives "01:05".
     */
    static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainder = seconds % 60L;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, remainder);
    }

    private static boolean isCenter(KeyEvent event) {
        int key = event.getKeyCode();
        // Enter and numpad Enter act the same as the D-pad center key.
        return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    // Maps D-pad keys to TvFocus directions.
    private static int directionFor(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return TvFocus.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TvFocus.RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return TvFocus.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TvFocus.DOWN;
            // 0 is the result for keys that are not arrows, and handleKey tests for it to fall
            // through.
            default: return 0;
        }
    }

    /**
     * Records where a focus target sits and whether it is content (hero or card) or a rail entry.
     * key is the card id, "hero" or the rail destination.
     */
    private static final class Placement {
        final boolean content;
        final int row;
        final int column;
        final String key;

        Placement(boolean content, int row, int column, String key) {
            this.content = content;
            this.row = row;
            this.column = column;
            this.key = key;
        }
    }
}
