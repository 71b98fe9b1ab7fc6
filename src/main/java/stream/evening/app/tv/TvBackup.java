/*
 * Turns a backup JSON string into validated lists of watch history, two film lists and enabled
 * source keys, returned in an immutable Result with counts. parse first checks the envelope (size,
 * app tag, version, data object) and throws on any failure there. After that, each array entry is
 * checked on its own, so one bad entry is dropped and counted instead of failing the whole import.
 * film builds the nested routes and episodes, watch wraps a film with playback position fields,
 * and the small helpers do per-field type checks. No state is kept between calls.
 */
package stream.evening.app.tv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stream.evening.app.tv.TvModels.TvEpisode;
import stream.evening.app.tv.TvModels.TvFilm;
import stream.evening.app.tv.TvModels.TvRoute;
import stream.evening.app.tv.TvModels.TvWatch;

/** Parses an Evening JSON backup into history, library and source lists.
 *  Each history entry, film and source is validated on its own before it is kept. */
public final class TvBackup {
    public static final int VERSION = 1;
    /**
     * The limit is on UTF-8 encoded bytes, not chars.
     */
    public static final int MAX_BYTES = 1024 * 1024;
    /**
     * Valid entries past these caps are dropped and counted as neither imported nor skipped.
     */
    private static final int HISTORY_LIMIT = 40;
    private static final int WANT_LIMIT = 100;
    private static final int DONE_LIMIT = 200;
    private static final int REFERENCE_LIMIT = 2048;
    static final String HISTORY_KEY = "evening-history";
    static final String WANT_KEY = "evening-favorites";
    static final String DONE_KEY = "evening-done";
    static final String SOURCES_KEY = "evening-enabled-sources";

    private TvBackup() {}

    public static final class Result {
        public final List<TvWatch> history;
        public final List<TvFilm> want;
        public final List<TvFilm> done;
        public final List<String> sources;
        /**
         * For history, want and done the flag is true whenever the key holds an array, even an
         * empty one or one whose entries were all rejected; hasSources is true only when at least
         * one known source survived.
         */
        public final boolean hasHistory, hasWant, hasDone, hasSources;
        public final int imported, skipped; // imported: accepted entries; skipped: malformed entries and unknown sources

        Result(List<TvWatch> history, List<TvFilm> want, List<TvFilm> done, List<String> sources,
               boolean hasHistory, boolean hasWant, boolean hasDone, boolean hasSources, int imported, int skipped) {
            this.history = Collections.unmodifiableList(history); this.want = Collections.unmodifiableList(want);
            this.done = Collections.unmodifiableList(done); this.sources = Collections.unmodifiableList(sources);
            this.hasHistory = hasHistory; this.hasWant = hasWant; this.hasDone = hasDone; this.hasSources = hasSources;
            this.imported = imported; this.skipped = skipped;
        }
    }

    public static Result parse(String raw, Set<String> known) throws TvModels.TvParseException {
        if (raw == null || raw.isEmpty()) throw invalid();
        // Checked before parsing: 400,000 three-byte characters have length() 400,000 but encode
        // to 1,200,000 bytes, so they are rejected.
        if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new TvModels.TvParseException("\u5907\u4efd\u6587\u4ef6\u8fc7\u5927");
        }
        JSONObject root = object(raw);
        if (!"evening".equals(root.optString("app", ""))) throw invalid();
        // A missing or non-numeric version becomes -1, which never equals VERSION and is shown in
        // the message.
        int version = root.optInt("version", -1);
        if (version != VERSION) throw new TvModels.TvParseException("\u4e0d\u652f\u6301\u7684\u5907\u4efd\u7248\u672c " + version);
        JSONObject data = root.optJSONObject("data");
        if (data == null) throw invalid();

        int imported = 0, skipped = 0;
        List<TvWatch> history = new ArrayList<>();
        List<TvFilm> want = new ArrayList<>(), done = new ArrayList<>();
        JSONArray historyArray = data.optJSONArray(HISTORY_KEY); boolean hasHistory = historyArray != null;
        // optJSONObject returns null for elements that are not objects, so watch rejects them and
        // they count as skipped.
        if (historyArray != null) for (int i = 0; i < historyArray.length(); i++) {
            TvWatch v = watch(historyArray.optJSONObject(i));
            // The else-if fires only for rejected entries: with 45 valid history entries, 40 are
            // imported and 5 appear in neither count.
            if (v != null && history.size() < HISTORY_LIMIT) { history.add(v); imported++; } else if (v == null) skipped++;
        }
        JSONArray wantArray = data.optJSONArray(WANT_KEY); boolean hasWant = wantArray != null;
        if (wantArray != null) for (int i = 0; i < wantArray.length(); i++) {
            TvFilm v = film(wantArray.optJSONObject(i));
            if (v != null && want.size() < WANT_LIMIT) { want.add(v); imported++; } else if (v == null) skipped++;
        }
        JSONArray doneArray = data.optJSONArray(DONE_KEY); boolean hasDone = doneArray != null;
        if (doneArray != null) for (int i = 0; i < doneArray.length(); i++) {
            TvFilm v = film(doneArray.optJSONObject(i));
            if (v != null && done.size() < DONE_LIMIT) { done.add(v); imported++; } else if (v == null) skipped++;
        }
        List<String> sources = new ArrayList<>();
        JSONArray sourcesArray = data.optJSONArray(SOURCES_KEY); boolean hasSources = false;
        if (sourcesArray != null) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < sourcesArray.length(); i++) {
                Object value = sourcesArray.opt(i);
                // Non-string elements become "", and padded keys are trimmed before lookup, so " a
                // " matches a known "a".
                String key = value instanceof String ? ((String) value).trim() : "";
                if (known.contains(key)) {
                    // Duplicate keys are dropped by seen without touching either count, and
                    // accepted sources never raise imported.
                    if (seen.add(key)) sources.add(key);
                } else if (!key.isEmpty()) skipped++;
            }
            hasSources = !sources.isEmpty();
        }
        return new Result(history, want, done, sources, hasHistory, hasWant, hasDone, hasSources, imported, skipped);
    }

    private static JSONObject object(String raw) throws TvModels.TvParseException {
        // Malformed text and text whose top level is not an object both raise the same invalid
        // exception as a bad envelope.
        try { return new JSONObject(raw); } catch (JSONException e) { throw invalid(); }
    }
    /**
     * An entry needs a valid film, non-negative whole route and episode indexes, non-negative time
     * and duration, and a positive at. The decimals are cut by longValue, so time 12.9 becomes 12.
     */
    private static TvWatch watch(JSONObject value) {
        if (value == null) return null;
        TvFilm f = film(value.optJSONObject("film"));
        if (f == null) return null;
        Integer route = integer(value.opt("route")), ep = integer(value.opt("episode"));
        Double time = number(value.opt("time")), duration = number(value.opt("duration")), at = number(value.opt("at"));
        if (route == null || ep == null || time == null || time < 0 || duration == null || duration < 0
                || at == null || at <= 0) return null;
        // Indexes beyond the film's routes or episodes are not rejected; the names just become "".
        return new TvWatch(f.provider, f.id, f.title, f.poster, route, ep,
                routeName(f, route), episodeName(f, route, ep), time.longValue(), duration.longValue(), at.longValue());
    }
    /**
     * r is never negative, because integer() rejects negatives before this is called.
     */
    private static String routeName(TvFilm f, int r) { return r < f.routes.size() ? f.routes.get(r).name : ""; }
    private static String episodeName(TvFilm f, int r, int e) {
        if (r >= f.routes.size()) return "";
        List<TvEpisode> rows = f.routes.get(r).episodes;
        return e < rows.size() ? rows.get(e).name : "";
    }

    /**
     * Any malformed route or episode rejects the whole film. Title must be a non-empty string; the
     * other text fields must be strings but may be empty. Format defaults to "" and resolve to
     * false.
     */
    private static TvFilm film(JSONObject o) {
        if (o == null) return null;
        // titleId is optional, but if present it must be "ev_" followed by exactly six digits; it
        // is only checked, never stored.
        if (!validTitleId(o.opt("titleId"))) return null;
        String p = reference(o.opt("provider")), id = reference(o.opt("id"));
        if (p == null || id == null) return null;
        String title = text(o, "title"), poster = text(o, "poster"), year = text(o, "year"), area = text(o, "area"),
                category = text(o, "category"), remarks = text(o, "remarks"), description = text(o, "description"),
                actors = text(o, "actors"), director = text(o, "director");
        if (title == null || title.isEmpty() || poster == null || year == null || area == null || category == null
                || remarks == null || description == null || actors == null || director == null) return null;
        JSONArray routes = o.optJSONArray("routes");
        if (routes == null) return null;
        List<TvRoute> parsed = new ArrayList<>();
        for (int ri = 0; ri < routes.length(); ri++) {
            JSONObject rjson = routes.optJSONObject(ri);
            if (rjson == null) return null;
            String rn = text(rjson, "name");
            if (rn == null) return null;
            JSONArray eps = rjson.optJSONArray("episodes");
            if (eps == null) return null;
            List<TvEpisode> row = new ArrayList<>();
            for (int ei = 0; ei < eps.length(); ei++) {
                JSONObject e = eps.optJSONObject(ei);
                if (e == null) return null;
                String name = text(e, "name"), url = text(e, "url");
                if (name == null || url == null) return null;
                // Unlike name and url, a missing or non-string format does not reject the film.
                row.add(new TvEpisode(name, url, textOrEmpty(e, "format"), e.optBoolean("resolve", false)));
            }
            parsed.add(new TvRoute(rn, row));
        }
        return new TvFilm(id, p, title, poster, year, area, category,
                remarks, description, actors, director, parsed);
    }
    private static boolean validTitleId(Object value) {
        // The matches call tests the whole string, and \d matches only ASCII digits here.
        return value == null || value instanceof String && ((String) value).matches("^ev_\\d{6}$");
    }
    private static String text(JSONObject o, String key) { Object v = o.opt(key); return v instanceof String ? (String) v : null; }
    private static String textOrEmpty(JSONObject o, String key) { Object v = o.opt(key); return v instanceof String ? (String) v : ""; }
    /** Accepts a non-empty string of at most REFERENCE_LIMIT chars, or a finite number as its string form. */
    private static String reference(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            return text.isEmpty() || text.length() > REFERENCE_LIMIT ? null : text;
        }
        // The string comes from the Number's own toString, so an Integer 42 gives "42" while a
        // Double 42.0 gives "42.0".
        if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) return String.valueOf(value);
        return null;
    }
    private static Integer integer(Object value) {
        Double n = number(value);
        // Accepts only whole non-negative values that fit an int: 3.0 gives 3, while 3.5, -1 and
        // 3e9 give null.
        if (n == null || n < 0 || n > Integer.MAX_VALUE || n != Math.rint(n)) return null;
        return n.intValue();
    }
    private static Double number(Object value) {
        // Strings such as "5" are not converted, and a non-finite value, such as a huge BigInteger
        // whose doubleValue overflows, is rejected.
        if (!(value instanceof Number)) return null;
        double n = ((Number) value).doubleValue();
        return Double.isFinite(n) ? Double.valueOf(n) : null;
    }

    /**
     * All envelope failures share this one message, and each call makes a new exception.
     */
    private static TvModels.TvParseException invalid() {
        return new TvModels.TvParseException("\u4e0d\u662f\u53ef\u8bc6\u522b\u7684\u665a\u6620\u5907\u4efd\u6587\u4ef6");
    }
}
