/*
 * Turns provider JSON responses into immutable film, route and episode models, and holds the other
 * value types the app passes around. parseDetail and parseList share parseObject and parseFilm.
 * parseFilm descends through parseRoutes and parseEpisodes, trimming and length-capping every text
 * field with text. It rejects poster or direct episode URLs that TvPlayableUrl does not accept as
 * http(s). Any rejection surfaces as a TvParseException with a fixed message, and TvPlaybackPlan
 * later picks a direct-play episode from a parsed film.
 */
package stream.evening.app.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Evening.TV data models and their JSON parsing. */
public final class TvModels {
    /**
     * These caps limit how many array entries are examined, not how many models are kept, so
     * entries skipped as null or empty still count toward the cap.
     */
    private static final int MAX_ROUTES = 12;
    private static final int MAX_EPISODES = 2000;

    private TvModels() { }

    /**
     * Only the first list element is parsed; an absent or empty list, or a first element that is
     * not an object, fails instead of yielding an empty film.
     */
    public static TvFilm parseDetail(String body) throws TvParseException {
        JSONObject root = parseObject(body);
        JSONArray list = root.optJSONArray("list");
        if (list == null || list.length() == 0) {
            throw new TvParseException("响应缺少片目列表");
        }
        JSONObject item = list.optJSONObject(0);
        if (item == null) {
            throw new TvParseException("响应缺少片目");
        }
        return parseFilm(item);
    }

    /**
     * Unlike parseDetail, an empty list is accepted and gives a page with no films; non-object
     * elements are skipped, but one invalid film fails the whole page.
     */
    public static TvList parseList(String body) throws TvParseException {
        JSONObject root = parseObject(body);
        JSONArray list = root.optJSONArray("list");
        if (list == null) {
            throw new TvParseException("响应缺少片目列表");
        }
        List<TvFilm> films = new ArrayList<>();
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null) {
                films.add(parseFilm(item));
            }
        }
        // Page numbers are clamped to at least 1, so a missing, zero or negative value such as -3
        // becomes 1; page is not checked against pages.
        int page = Math.max(1, root.optInt("page", 1));
        int pages = Math.max(1, root.optInt("pages", 1));
        return new TvList(films, page, pages);
    }

    private static TvFilm parseFilm(JSONObject item) throws TvParseException {
        // Title is the only mandatory field; a title of only whitespace trims to empty and is
        // rejected.
        String title = text(item, "title", 160);
        if (title.isEmpty()) throw new TvParseException("片目缺少标题");
        String poster = text(item, "poster", 2000);
        // An empty poster is allowed, but any other value must pass the http(s) check, so a
        // relative path fails the whole film.
        if (!poster.isEmpty() && !TvPlayableUrl.isHttpUrl(poster)) {
            throw new TvParseException("海报不是 http(s) 地址");
        }
        return new TvFilm(
                text(item, "id", 30),
                text(item, "provider", 40),
                title,
                poster,
                text(item, "year", 30),
                text(item, "area", 60),
                text(item, "category", 60),
                text(item, "remarks", 60),
                text(item, "description", 2000),
                text(item, "actors", 300),
                text(item, "director", 120),
                parseRoutes(item.optJSONArray("routes"))
        );
    }

    private static List<TvRoute> parseRoutes(JSONArray list) throws TvParseException {
        List<TvRoute> routes = new ArrayList<>();
        if (list == null) return routes;
        int count = Math.min(list.length(), MAX_ROUTES);
        for (int index = 0; index < count; index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) continue;
            String name = text(item, "name", 80);
            // Unnamed routes get a numbered default built from the 1-based array position, so an
            // unnamed third entry gets 3 even if an earlier entry was skipped.
            routes.add(new TvRoute(name.isEmpty() ? "线路 " + (index + 1) : name,
                    parseEpisodes(item.optJSONArray("episodes"))));
        }
        return routes;
    }

    private static List<TvEpisode> parseEpisodes(JSONArray list) throws TvParseException {
        List<TvEpisode> episodes = new ArrayList<>();
        if (list == null) return episodes;
        int count = Math.min(list.length(), MAX_EPISODES);
        for (int index = 0; index < count; index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) continue;
            String url = text(item, "url", 8192);
            // Episodes with no URL are dropped silently, whereas a non-empty URL that is neither
            // resolver-backed nor http(s) fails the entire response.
            if (url.isEmpty()) continue;
            // The flag defaults to false, so a URL is held to the http(s) check unless the source
            // marks it; resolver-backed URLs are kept unchecked.
            boolean resolve = item.optBoolean("resolve", false);
            if (!resolve && !TvPlayableUrl.isHttpUrl(url)) {
                throw new TvParseException("剧集地址不是 http(s)");
            }
            String name = text(item, "name", 100);
            episodes.add(new TvEpisode(name.isEmpty() ? "正片" : name, url,
                    text(item, "format", 20), resolve));
        }
        return episodes;
    }

    /**
     * A top-level JSON array and malformed text both raise JSONException here; the message is
     * fixed, so the body never reaches the exception.
     */
    private static JSONObject parseObject(String body) throws TvParseException {
        if (body == null || body.isEmpty()) {
            throw new TvParseException("响应为空");
        }
        try {
            return new JSONObject(body);
        } catch (JSONException error) {
            throw new TvParseException("响应不是 JSON");
        }
    }

    /**
     * Missing keys read as empty, and org.json turns non-string values such as a numeric year into
     * text. The value is trimmed before measuring, then cut to max UTF-16 chars, so a 200-char
     * title keeps its first 160.
     */
    private static String text(JSONObject object, String name, int max) {
        String value = object.optString(name, "").trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    /** Parser failure safe enough to show; it never includes source bodies. */
    public static final class TvParseException extends Exception {
        public TvParseException(String message) { super(message); }
    }

    /** Film details with its routes. */
    public static final class TvFilm {
        public final String id;
        public final String provider;
        public final String title;
        public final String poster;
        public final String year;
        public final String area;
        public final String category;
        public final String remarks;
        public final String description;
        public final String actors;
        public final String director;
        public final List<TvRoute> routes;

        /**
         * Null strings become empty so readers need no null checks; routes is copied and made
         * read-only, and a null routes list throws NullPointerException.
         */
        public TvFilm(String id, String provider, String title, String poster, String year,
                      String area, String category, String remarks, String description,
                      String actors, String director, List<TvRoute> routes) {
            this.id = id == null ? "" : id;
            this.provider = provider == null ? "" : provider;
            this.title = title == null ? "" : title;
            this.poster = poster == null ? "" : poster;
            this.year = year == null ? "" : year;
            this.area = area == null ? "" : area;
            this.category = category == null ? "" : category;
            this.remarks = remarks == null ? "" : remarks;
            this.description = description == null ? "" : description;
            this.actors = actors == null ? "" : actors;
            this.director = director == null ? "" : director;
            this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
        }
    }

    /** A provider list page. */
    public static final class TvList {
        public final List<TvFilm> films;
        public final int page;
        public final int pages;

        /**
         * films is copied into a read-only list; page and pages are stored as given, without the
         * clamping parseList applies.
         */
        public TvList(List<TvFilm> films, int page, int pages) {
            this.films = Collections.unmodifiableList(new ArrayList<>(films));
            this.page = page;
            this.pages = pages;
        }
    }

    /** A named episode group returned by the source. */
    public static final class TvRoute {
        public final String name;
        public final List<TvEpisode> episodes;

        public TvRoute(String name, List<TvEpisode> episodes) {
            this.name = name == null ? "" : name;
            this.episodes = Collections.unmodifiableList(new ArrayList<>(episodes));
        }
    }

    /** One direct or resolver-backed episode. */
    public static final class TvEpisode {
        public final String name;
        public final String url;
        public final String format;
        public final boolean resolve;

        /**
         * resolve marks a URL that needs a resolver before playback; TvPlaybackPlan refuses such
         * episodes.
         */
        public TvEpisode(String name, String url, String format, boolean resolve) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.format = format == null ? "" : format;
            this.resolve = resolve;
        }
    }

    /** Watch progress keyed by provider/id and current route/episode indices. */
    public static final class TvWatch {
        public final String provider;
        public final String id;
        public final String title;
        public final String poster;
        /**
         * route and episode are indices into a film's routes and that route's episodes; nothing
         * here checks them against a film.
         */
        public final int route;
        public final int episode;
        public final String routeName;
        public final String episodeName;
        public final long time;
        public final long duration;
        public final long at;

        /**
         * Strings are normalised to empty; the numeric fields are stored unchanged.
         */
        public TvWatch(String provider, String id, String title, String poster,
                       int route, int episode, String routeName, String episodeName,
                       long time, long duration, long at) {
            this.provider = provider == null ? "" : provider;
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.poster = poster == null ? "" : poster;
            this.route = route;
            this.episode = episode;
            this.routeName = routeName == null ? "" : routeName;
            this.episodeName = episodeName == null ? "" : episodeName;
            this.time = time;
            this.duration = duration;
            this.at = at;
        }
    }

    /** Account state: history, progress, lists, recent searches and enabled sources. */
    public static final class TvStoreData {
        public final List<TvWatch> history;
        public final List<TvWatch> progress;
        public final List<TvFilm> want;
        public final List<TvFilm> done;
        public final List<String> recentSearches;
        public final List<String> enabledSources;

        /**
         * Each list is copied and wrapped read-only, so later changes to the caller's lists do not
         * show here; any null argument throws NullPointerException.
         */
        public TvStoreData(List<TvWatch> history, List<TvWatch> progress,
                           List<TvFilm> want, List<TvFilm> done,
                           List<String> recentSearches, List<String> enabledSources) {
            this.history = Collections.unmodifiableList(new ArrayList<>(history));
            this.progress = Collections.unmodifiableList(new ArrayList<>(progress));
            this.want = Collections.unmodifiableList(new ArrayList<>(want));
            this.done = Collections.unmodifiableList(new ArrayList<>(done));
            this.recentSearches = Collections.unmodifiableList(new ArrayList<>(recentSearches));
            this.enabledSources = Collections.unmodifiableList(new ArrayList<>(enabledSources));
        }
    }

    /** Provider metadata. */
    public static final class TvSource {
        public final String id;
        public final String name;
        public final String status;
        public final boolean defaultEnabled;
        public final boolean browse;
        public final String sampleId;
        public final Map<String, String> categories;

        /**
         * categories is copied into a LinkedHashMap, keeping the caller's iteration order, then
         * wrapped read-only; a null map throws NullPointerException.
         */
        public TvSource(String id, String name, String status, boolean defaultEnabled,
                        boolean browse, String sampleId, Map<String, String> categories) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.status = status == null ? "" : status;
            this.defaultEnabled = defaultEnabled;
            this.browse = browse;
            this.sampleId = sampleId == null ? "" : sampleId;
            this.categories = Collections.unmodifiableMap(new LinkedHashMap<>(categories));
        }
    }
    /** Result of resolving a route/episode to a direct playback target, or the reason it failed. */
    public static final class TvPlaybackPlan {
        public final String uri;
        public final String format;
        public final String reason;
        public final String routeName;
        public final String episodeName;
        public final int routeIndex;
        public final int episodeIndex;

        /**
         * A plan is either a success with uri and format set and reason null, or a failure from
         * fail with null uri and format, a reason, empty names and indices of -1.
         */
        private TvPlaybackPlan(String uri, String format, String reason, String routeName,
                               String episodeName, int routeIndex, int episodeIndex) {
            this.uri = uri;
            this.format = format;
            this.reason = reason;
            this.routeName = routeName == null ? "" : routeName;
            this.episodeName = episodeName == null ? "" : episodeName;
            this.routeIndex = routeIndex;
            this.episodeIndex = episodeIndex;
        }

        /**
         * True only for success plans, since failures always carry null uri and format.
         */
        public boolean playable() {
            return uri != null && !uri.isEmpty() && format != null && !format.isEmpty();
        }

        /**
         * Checks run in order: film, route index, episode index, resolver flag, then format. The
         * resolve check comes first so such episodes get their own reason, although formatOf would
         * also return null for them. For example, routeIndex 2 on a film with two routes fails at
         * the route check.
         */
        public static TvPlaybackPlan forEpisode(TvFilm film, int routeIndex, int episodeIndex) {
            if (film == null) return fail("缺少影片");
            if (routeIndex < 0 || routeIndex >= film.routes.size()) {
                return fail("线路不存在");
            }
            TvRoute route = film.routes.get(routeIndex);
            if (episodeIndex < 0 || episodeIndex >= route.episodes.size()) {
                return fail("剧集不存在");
            }
            TvEpisode episode = route.episodes.get(episodeIndex);
            if (episode.resolve) return fail("该线路需要解析，暂不支持");
            String format = TvPlayableUrl.formatOf(episode);
            if (format == null) return fail("该线路没有直接播放地址");
            return new TvPlaybackPlan(episode.url, format, null, route.name, episode.name,
                    routeIndex, episodeIndex);
        }

        /**
         * Scans route by route, then episode by episode, returning the first success; if route 0
         * holds only resolver episodes and route 1's first episode ends in .mp4, the plan points
         * at route 1, episode 0. A film with no routes fails.
         */
        public static TvPlaybackPlan firstPlayable(TvFilm film) {
            if (film == null) return fail("缺少影片");
            for (int route = 0; route < film.routes.size(); route++) {
                TvRoute item = film.routes.get(route);
                for (int episode = 0; episode < item.episodes.size(); episode++) {
                    TvPlaybackPlan plan = forEpisode(film, route, episode);
                    if (plan.playable()) return plan;
                }
            }
            return fail("没有可直连播放的线路");
        }

        private static TvPlaybackPlan fail(String reason) {
            return new TvPlaybackPlan(null, null, reason, "", "", -1, -1);
        }
    }

}
