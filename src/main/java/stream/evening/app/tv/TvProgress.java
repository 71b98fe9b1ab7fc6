/*
 * Decides where playback should start from a saved watch record: which route, which episode and
 * what millisecond offset, and which neighbouring playable episode to step to. resume maps the
 * saved record onto the film's current routes and episodes, by name first and otherwise by clamped
 * ordinal. start compares that mapping with the route and episode the caller asked for and reuses
 * the saved offset only when they agree. Every method is static and keeps no state, and the
 * millisecond thresholds feed ended and resumePosition.
 */
package stream.evening.app.tv;

/** Pure player-resume decisions. */
public final class TvProgress {
    /**
     * Saved times at or below 5 s restart from zero instead of resuming.
     */
    public static final long RESUME_FROM_START_MS = 5_000L;
    /**
     * A saved time within 30 s of a known end also restarts from zero.
     */
    public static final long RESUME_BEFORE_END_MS = 30_000L;
    /**
     * Anything within 15 s of the end counts as finished, so position 590000 of 600000 is ended.
     */
    public static final long ENDED_WITHIN_MS = 15_000L;
    public static final long SEEK_STEP_MS = 10_000L;
    public static final long SAVE_INTERVAL_MS = 5_000L;

    private TvProgress() {
    }

    /**
     * Needs a positive duration and a non-negative position, so with duration 0 nothing ever
     * counts as ended.
     */
    public static boolean ended(long position, long duration) {
        return duration > 0L && position >= 0L && duration - position <= ENDED_WITHIN_MS;
    }

    /**
     * Time 3000 gives 0. Time 580000 of 600000 leaves 20000 ms, inside 30 s, so it also gives 0.
     * Time 120000 is kept. A duration of 0 skips the end check.
     */
    public static long resumePosition(long time, long duration) {
        if (time <= RESUME_FROM_START_MS) return 0L;
        return duration > 0L && duration - time <= RESUME_BEFORE_END_MS ? 0L : time;
    }

    public static Resume resume(TvModels.TvFilm film, TvModels.TvWatch saved) {
        // A fallback result points at route 0, episode 0 from the start, with no advance.
        if (film == null || saved == null || film.routes.isEmpty()) {
            return new Resume(0, 0, 0L, false);
        }
        int route = routeIndex(film, saved.routeName, saved.route);
        // routeIndex returns -1 only for an empty route list, which is excluded above, so this
        // guard only keeps the index in range.
        if (route < 0) route = 0;
        TvModels.TvRoute routeValue = film.routes.get(route);
        if (routeValue.episodes.isEmpty()) {
            return new Resume(route, 0, 0L, false);
        }
        // The episode list is not empty here, so this index always comes from a name match or a
        // clamped ordinal.
        int episode = episodeIndex(routeValue, saved.episodeName, saved.episode);
        // Position and advancing count only when both saved names are present and equal the names
        // at the chosen indices. A match reached through ordinals alone starts from zero.
        boolean sameNames = nameMatches(routeValue.name, saved.routeName)
                && nameMatches(routeValue.episodes.get(episode).name, saved.episodeName);
        boolean endedSaved = sameNames && ended(saved.time, saved.duration);
        // A finished episode moves on only if a later one exists. The last episode stays put and
        // restarts at zero.
        boolean advanced = endedSaved && episode + 1 < routeValue.episodes.size();
        int targetEpisode = advanced ? episode + 1 : episode;
        long position = sameNames && !endedSaved ? resumePosition(saved.time, saved.duration) : 0L;
        // Caps the offset at the saved duration whenever that duration is known.
        if (saved.duration > 0L && position > saved.duration) position = saved.duration;
        return new Resume(route, targetEpisode, position, advanced);
    }

    public static Start start(TvModels.TvFilm film, TvModels.TvWatch saved,
            int requestedRoute, int requestedEpisode, boolean nextAllowed) {
        // Requested indices are clamped into range, so an out-of-range request still yields a
        // playable route and episode.
        if (film == null || film.routes.isEmpty()) return new Start(0, 0, 0L);
        int route = clamp(requestedRoute, film.routes.size());
        TvModels.TvRoute routeValue = film.routes.get(route);
        if (routeValue.episodes.isEmpty()) return new Start(route, 0, 0L);
        int episode = clamp(requestedEpisode, routeValue.episodes.size());
        // Without a usable saved record the requested episode starts from zero.
        if (!valid(saved)) return new Start(route, episode, 0L);
        Resume possible = resume(film, saved);
        boolean matches = possible.route == route
                && (possible.advanced ? possible.episode == episode + 1 : possible.episode == episode);
        if (!matches) return new Start(route, episode, 0L);
        // Not finished, so start at resume's offset, which may itself be 0.
        if (!ended(saved.time, saved.duration)) {
            return new Start(route, episode, possible.position);
        }
        // Finished, so step forward when the caller allows it and a later episode exists, and
        // otherwise replay the requested episode from zero.
        int next = episode + 1;
        if (nextAllowed && next < routeValue.episodes.size()) {
            return new Start(route, next, 0L);
        }
        return new Start(route, episode, 0L);
    }

    /**
     * The first exact name match wins. A null or empty name falls back to the clamped ordinal, so
     * ordinal 7 with 3 routes gives 2.
     */
    public static int routeIndex(TvModels.TvFilm film, String name, int ordinal) {
        if (film == null || film.routes.isEmpty()) return -1;
        if (name != null && !name.isEmpty()) {
            for (int index = 0; index < film.routes.size(); index++) {
                if (film.routes.get(index).name.equals(name)) return index;
            }
        }
        return clamp(ordinal, film.routes.size());
    }

    /**
     * Same lookup as routeIndex, applied to one route's episodes.
     */
    public static int episodeIndex(TvModels.TvRoute route, String name, int ordinal) {
        if (route == null || route.episodes.isEmpty()) return -1;
        if (name != null && !name.isEmpty()) {
            for (int index = 0; index < route.episodes.size(); index++) {
                if (route.episodes.get(index).name.equals(name)) return index;
            }
        }
        return clamp(ordinal, route.episodes.size());
    }

    /**
     * Scans forward past current for the first episode TvPlayableUrl accepts, and returns -1 if
     * there is none.
     */
    public static int nextEpisode(TvModels.TvRoute route, int current) {
        if (route == null) return -1;
        for (int index = current + 1; index < route.episodes.size(); index++) {
            if (TvPlayableUrl.playable(route.episodes.get(index))) return index;
        }
        return -1;
    }

    public static int previousEpisode(TvModels.TvRoute route, int current) {
        if (route == null) return -1;
        // Starting at the smaller of current - 1 and the last index lets a current beyond the list
        // still scan from the end.
        for (int index = Math.min(current - 1, route.episodes.size() - 1);
                index >= 0; index--) {
            if (TvPlayableUrl.playable(route.episodes.get(index))) return index;
        }
        return -1;
    }

    private static boolean valid(TvModels.TvWatch watch) {
        // start ignores a record without a positive save time or with negative time or duration.
        return watch != null && watch.at > 0L && watch.time >= 0L && watch.duration >= 0L;
    }

    private static boolean nameMatches(String expected, String actual) {
        // Null or empty saved names never match.
        return actual != null && !actual.isEmpty() && expected.equals(actual);
    }

    /**
     * Maps any index into [0, size-1]. Size 0 returns 0, and callers check for emptiness before
     * indexing.
     */
    private static int clamp(int index, int size) {
        if (size <= 0) return 0;
        if (index < 0) return 0;
        return index >= size ? size - 1 : index;
    }

    /**
     * Result of resume, where advanced marks that the episode is one past the saved, finished one.
     */
    public static final class Resume {
        public final int route;
        public final int episode;
        public final long position;
        public final boolean advanced;

        Resume(int route, int episode, long position, boolean advanced) {
            this.route = route;
            this.episode = episode;
            this.position = position;
            this.advanced = advanced;
        }
    }

    /**
     * Route, episode and millisecond offset that start hands back to begin playback.
     */
    public static final class Start {
        public final int route;
        public final int episode;
        public final long position;

        Start(int route, int episode, long position) {
            this.route = route;
            this.episode = episode;
            this.position = position;
        }
    }
}
