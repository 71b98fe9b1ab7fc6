/*
 * Builds the clickable chips for a film's routes and episodes and reports each to a Host, which
 * places it in a focus grid under the key "route:i" or "episode:i". Routes form one row at
 * ROUTE_ROW; episodes are laid out in horizontal sub-rows of COLUMNS chips starting at EPISODE_ROW
 * and capped at MAX_EPISODES. Every rebuild first unregisters the previous chips so the Host holds
 * no targets for removed views, and clicks go to the Listener by index. Selection is shown only
 * through the background drawable; no selected index is stored.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stream.evening.app.R;

/**
 * Builds a bounded set of real focusable chips for routes and episodes.
 */
final class TvEpisodeAdapter {

    /**
     * Receives the index of the clicked chip within the list last passed to showRoutes or
     * showEpisodes.
     */
    interface Listener {
        void onRoute(int index);
        void onEpisode(int index);
    }

    /**
     * row and column are focus-grid coordinates, and key names the chip for lookups by the Host.
     */
    interface Host {
        void registerTarget(TvFocus.Target target, int row, int column, String key);
        void unregisterTarget(TvFocus.Target target);
    }

    /**
     * With 240 episodes at 6 per row there are at most 40 episode rows, grid rows 10 to 49, so
     * they never overlap ROUTE_ROW or row 0.
     */
    static final int MAX_EPISODES = 240;
    static final int COLUMNS = 6;
    static final int ROUTE_ROW = 1;
    static final int EPISODE_ROW = 10;

    private final Context context;
    private final Host host;
    private final Listener listener;
    private final LinearLayout routesContainer;
    private final LinearLayout episodesContainer;
    private final List<TvFocus.Target> routeTargets = new ArrayList<>();
    private final List<TvFocus.Target> episodeTargets = new ArrayList<>();
    private final List<TextView> routeViews = new ArrayList<>();
    private final List<TextView> episodeViews = new ArrayList<>();

    TvEpisodeAdapter(Context context,
                      LinearLayout routesContainer,
                      LinearLayout episodesContainer,
                      Host host,
                      Listener listener) {
        this.context = context;
        this.routesContainer = routesContainer;
        this.episodesContainer = episodesContainer;
        this.host = host;
        this.listener = listener;
    }

    /**
     * Routes with no playable episode still get a chip, labelled with the unsupported string and a
     * muted colour, so they can be selected and inspected.
     */
    void showRoutes(List<TvModels.TvRoute> routes, int selected) {
        clearRoutes();
        routesContainer.removeAllViews();
        for (int i = 0; i < routes.size(); i++) {
            TvModels.TvRoute route = routes.get(i);
            boolean playable = TvPlayableUrl.firstPlayableEpisode(route) >= 0;
            TextView chip = chip(routesContainer);
            chip.setText(playable
                ? route.name
                : context.getString(R.string.tv_detail_route_unsupported,
                    route.name));
            chip.setTextColor(context.getColor(playable
                ? R.color.tv_text : R.color.tv_muted));
            final int index = i;
            chip.setOnClickListener(view -> listener.onRoute(index));
            routesContainer.addView(chip);
            TvFocus.Target target = TvHomeView.target(chip);
            host.registerTarget(target, ROUTE_ROW, i, "route:" + i);
            routeTargets.add(target);
            routeViews.add(chip);
        }
        paint(routeViews, selected);
    }

    /**
     * A new horizontal row starts at each multiple of COLUMNS. For example, episode 13 goes in
     * sub-row 2 (13 / 6), column 1, and is registered at grid row 12.
     */
    void showEpisodes(List<TvModels.TvEpisode> episodes, int selected) {
        clearEpisodes();
        episodesContainer.removeAllViews();
        LinearLayout current = null;
        int count = Math.min(episodes.size(), MAX_EPISODES);
        for (int i = 0; i < count; i++) {
            TvModels.TvEpisode episode = episodes.get(i);
            boolean playable = TvPlayableUrl.playable(episode);
            if (i % COLUMNS == 0) {
                current = new LinearLayout(context);
                current.setOrientation(LinearLayout.HORIZONTAL);
                episodesContainer.addView(current);
            }
            TextView chip = chip(current);
            chip.setText(playable
                ? episode.name
                : context.getString(R.string.tv_detail_episode_unsupported,
                    episode.name));
            chip.setTextColor(context.getColor(playable
                ? R.color.tv_text : R.color.tv_muted));
            final int index = i;
            chip.setOnClickListener(view -> listener.onEpisode(index));
            current.addView(chip);
            TvFocus.Target target = TvHomeView.target(chip);
            host.registerTarget(target, EPISODE_ROW + i / COLUMNS, i % COLUMNS, "episode:" + i);
            episodeTargets.add(target);
            episodeViews.add(chip);
        }
        paint(episodeViews, selected);
    }

    void selectRoute(int selected) {
        paint(routeViews, selected);
    }

    void selectEpisode(int selected) {
        paint(episodeViews, selected);
    }

    /**
     * Removes every chip and unregisters every target for both routes and episodes.
     */
    void clear() {
        clearRoutes();
        clearEpisodes();
        routesContainer.removeAllViews();
        episodesContainer.removeAllViews();
    }

    private void clearRoutes() {
        for (TvFocus.Target target : routeTargets) host.unregisterTarget(target);
        routeTargets.clear();
        routeViews.clear();
    }

    private void clearEpisodes() {
        for (TvFocus.Target target : episodeTargets) host.unregisterTarget(target);
        episodeTargets.clear();
        episodeViews.clear();
    }

    /**
     * A selected index of -1 or out of range paints every chip with the plain focus ring.
     */
    private void paint(List<TextView> views, int selected) {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setBackgroundResource(i == selected
                ? R.drawable.tv_chip_selected : R.drawable.tv_focus_ring);
        }
    }

    /**
     * Inflated with attachToRoot false, so the caller adds the chip to its row itself.
     */
    private TextView chip(LinearLayout parent) {
        return (TextView) LayoutInflater.from(context)
            .inflate(R.layout.tv_chip, parent, false);
    }
}
