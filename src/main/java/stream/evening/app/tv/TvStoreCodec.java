/*
 * Converts TvStoreData to and from the org.json document that TvStore keeps in storage. encode
 * writes the version and all six lists in full. decode checks the version, then rebuilds each
 * list: it trims and truncates text, drops entries failing TvStore's own checks, removes duplicate
 * source ids and searches, and stops each list at TvStore's limits. A blank, malformed or
 * other-version document gives empty data.
 */
package stream.evening.app.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stream.evening.app.tv.TvModels.TvEpisode;
import stream.evening.app.tv.TvModels.TvFilm;
import stream.evening.app.tv.TvModels.TvRoute;
import stream.evening.app.tv.TvModels.TvStoreData;
import stream.evening.app.tv.TvModels.TvWatch;

final class TvStoreCodec {
    private TvStoreCodec() { }

    /**
     * A document without a version reads as -1 and is rejected. A missing array becomes an empty
     * list through the helpers below.
     */
    static TvStoreData decode(String raw) {
        if (raw == null || raw.trim().isEmpty()) return empty();
        try {
            JSONObject object = new JSONObject(raw);
            if (object.optInt("version", -1) != TvStore.VERSION) return empty();
            return new TvStoreData(
                    watches(object.optJSONArray("history"), TvStore.HISTORY_LIMIT),
                    watches(object.optJSONArray("progress"), TvStore.PROGRESS_LIMIT),
                    films(object.optJSONArray("want"), TvStore.WANT_LIMIT),
                    films(object.optJSONArray("done"), TvStore.DONE_LIMIT),
                    recent(object.optJSONArray("recentSearches")),
                    strings(object.optJSONArray("enabledSources")));
        } catch (JSONException ignored) {
            return empty();
        }
    }

    /**
     * The checked JSONException is turned into an unchecked exception, so callers of persist need
     * no handler.
     */
    static String encode(TvStoreData value) {
        try {
            JSONObject object = new JSONObject();
            object.put("version", TvStore.VERSION);
            object.put("history", watches(value.history));
            object.put("progress", watches(value.progress));
            object.put("want", films(value.want));
            object.put("done", films(value.done));
            JSONArray recent = new JSONArray();
            for (String query : value.recentSearches) recent.put(query);
            object.put("recentSearches", recent);
            JSONArray sources = new JSONArray();
            for (String id : value.enabledSources) sources.put(id);
            object.put("enabledSources", sources);
            return object.toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONArray watches(List<TvWatch> values) throws JSONException {
        JSONArray array = new JSONArray();
        for (TvWatch value : values) array.put(watch(value));
        return array;
    }

    private static JSONObject watch(TvWatch value) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("provider", value.provider);
        object.put("id", value.id);
        object.put("title", value.title);
        object.put("poster", value.poster);
        object.put("route", value.route);
        object.put("episode", value.episode);
        object.put("routeName", value.routeName);
        object.put("episodeName", value.episodeName);
        object.put("time", value.time);
        object.put("duration", value.duration);
        object.put("at", value.at);
        return object;
    }

    /**
     * Entries that are not objects or fail validation are skipped. The loop stops once limit
     * entries are kept, so the limit counts kept entries, not positions. For example, with limit 4
     * and six entries where the second is invalid, entries 1, 3, 4 and 5 are kept.
     */
    private static List<TvWatch> watches(JSONArray array, int limit) {
        List<TvWatch> result = new ArrayList<>();
        if (array == null) return result;
        for (int index = 0; index < array.length() && result.size() < limit; index++) {
            JSONObject object = array.optJSONObject(index);
            TvWatch value = object == null ? null : watch(object);
            if (value != null) result.add(value);
        }
        return result;
    }

    /**
     * Missing numbers default to -1 and a missing at defaults to 0, so each one fails the check
     * below. Provider and id are truncated before the emptiness test.
     */
    private static TvWatch watch(JSONObject object) {
        String provider = text(object, "provider", 40);
        String id = text(object, "id", 30);
        int route = object.optInt("route", -1);
        int episode = object.optInt("episode", -1);
        long time = object.optLong("time", -1);
        long duration = object.optLong("duration", -1);
        long at = object.optLong("at", 0);
        if (provider.isEmpty() || id.isEmpty() || route < 0 || episode < 0 || time < 0
                || duration < 0 || at <= 0) return null;
        return new TvWatch(provider, id, text(object, "title", 160), text(object, "poster", 2000),
                route, episode, text(object, "routeName", 80), text(object, "episodeName", 100),
                time, duration, at);
    }

    private static JSONArray films(List<TvFilm> values) throws JSONException {
        JSONArray array = new JSONArray();
        for (TvFilm value : values) array.put(film(value));
        return array;
    }

    private static JSONObject film(TvFilm value) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("provider", value.provider);
        object.put("id", value.id);
        object.put("title", value.title);
        object.put("poster", value.poster);
        object.put("year", value.year);
        object.put("area", value.area);
        object.put("category", value.category);
        object.put("remarks", value.remarks);
        object.put("description", value.description);
        object.put("actors", value.actors);
        object.put("director", value.director);
        JSONArray routes = new JSONArray();
        for (TvRoute route : value.routes) {
            JSONObject routeObject = new JSONObject();
            routeObject.put("name", route.name);
            JSONArray episodes = new JSONArray();
            for (TvEpisode episode : route.episodes) {
                JSONObject episodeObject = new JSONObject();
                episodeObject.put("name", episode.name);
                episodeObject.put("url", episode.url);
                episodeObject.put("format", episode.format);
                episodeObject.put("resolve", episode.resolve);
                episodes.put(episodeObject);
            }
            routeObject.put("episodes", episodes);
            routes.put(routeObject);
        }
        object.put("routes", routes);
        return object;
    }

    private static List<TvFilm> films(JSONArray array, int limit) {
        List<TvFilm> result = new ArrayList<>();
        if (array == null) return result;
        for (int index = 0; index < array.length() && result.size() < limit; index++) {
            JSONObject object = array.optJSONObject(index);
            TvFilm value = object == null ? null : film(object);
            if (value != null) result.add(value);
        }
        return result;
    }

    /**
     * Route entries that are not objects are skipped, and episodes without a URL are dropped. A
     * route with no episodes left is still kept.
     */
    private static TvFilm film(JSONObject object) {
        String provider = text(object, "provider", 40);
        String id = text(object, "id", 30);
        String title = text(object, "title", 160);
        if (provider.isEmpty() || id.isEmpty() || title.isEmpty()) return null;
        List<TvRoute> routes = new ArrayList<>();
        JSONArray routeArray = object.optJSONArray("routes");
        if (routeArray != null) for (int routeIndex = 0; routeIndex < routeArray.length(); routeIndex++) {
            JSONObject routeObject = routeArray.optJSONObject(routeIndex);
            if (routeObject == null) continue;
            List<TvEpisode> episodes = new ArrayList<>();
            JSONArray episodeArray = routeObject.optJSONArray("episodes");
            if (episodeArray != null) for (int episodeIndex = 0; episodeIndex < episodeArray.length(); episodeIndex++) {
                JSONObject episodeObject = episodeArray.optJSONObject(episodeIndex);
                if (episodeObject == null) continue;
                String url = text(episodeObject, "url", 8192);
                if (url.isEmpty()) continue;
                episodes.add(new TvEpisode(text(episodeObject, "name", 100), url,
                        text(episodeObject, "format", 20),
                        episodeObject.optBoolean("resolve", false)));
            }
            routes.add(new TvRoute(text(routeObject, "name", 80), episodes));
        }
        return new TvFilm(id, provider, title, text(object, "poster", 2000),
                text(object, "year", 30), text(object, "area", 60),
                text(object, "category", 60), text(object, "remarks", 60),
                text(object, "description", 2000), text(object, "actors", 300),
                text(object, "director", 120), routes);
    }

    /**
     * Source ids are trimmed and kept only when non-empty and at most 40 chars; longer ones are
     * dropped, not cut. Exact duplicates are removed, and there is no count limit.
     */
    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int index = 0; index < array.length(); index++) {
            String value = array.optString(index, "").trim();
            if (!value.isEmpty() && value.length() <= 40 && !result.contains(value)) result.add(value);
        }
        return result;
    }

    /**
     * Each entry goes through cleanQuery. Later case-insensitive duplicates are skipped, and
     * reading stops at RECENT_LIMIT kept queries.
     */
    private static List<String> recent(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int index = 0; index < array.length() && result.size() < TvStore.RECENT_LIMIT; index++) {
            String value = TvStore.cleanQuery(array.optString(index, ""));
            boolean duplicate = false;
            for (String old : result) duplicate |= old.equalsIgnoreCase(value);
            if (!value.isEmpty() && !duplicate) result.add(value);
        }
        return result;
    }

    /**
     * The value is trimmed before being cut to the limit in chars, so a cut value is not trimmed
     * again.
     */
    private static String text(JSONObject object, String name, int limit) {
        String value = object.optString(name, "").trim();
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    /**
     * All six lists are empty. This is the fallback for both decode and TvStore.read.
     */
    static TvStoreData empty() {
        return new TvStoreData(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList());
    }
}
