/*
 * Keeps watch history, in-progress positions, want and done film lists, recent searches and
 * enabled source ids in memory as one TvStoreData value, and mirrors each change to a Storage as
 * an encoded document. Mutating methods build a new TvStoreData from the current one, swap it in
 * under the instance lock through persist, and queue the encoded write on the writer executor, so
 * readers see a change before storage holds it. open hands out one shared instance backed by
 * SharedPreferences and a single daemon thread, counting callers; each open should be paired with
 * a close, and the last close waits for queued writes. Progress entries are merged into history
 * for display and moved into it by flushProgress.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import stream.evening.app.tv.TvModels.TvFilm;
import stream.evening.app.tv.TvModels.TvParseException;
import stream.evening.app.tv.TvModels.TvSource;
import stream.evening.app.tv.TvModels.TvStoreData;
import stream.evening.app.tv.TvModels.TvWatch;

public final class TvStore implements AutoCloseable {
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. This exceeds the int
     * maximum, so the long suffix on the first factor keeps the product from overflowing.
     */
    public static final long STALE_AFTER_MS = 30L * 24L * 60L * 60L * 1_000L;
    /**
     * TvStoreCodec writes this number into every document and decodes any document with a
     * different number as empty data.
     */
    public static final int VERSION = 1;
    /**
     * These limits are applied both when the store changes a list and when TvStoreCodec decodes
     * one. The mutators put the newest entry first, so capping drops the oldest entries.
     */
    public static final int HISTORY_LIMIT = 40;
    public static final int PROGRESS_LIMIT = 4;
    public static final int WANT_LIMIT = 100;
    public static final int DONE_LIMIT = 200;
    public static final int QUERY_LIMIT = 80;
    public static final int RECENT_LIMIT = 8;
    /**
     * PreferencesStorage uses this SharedPreferences file and this key for the open() instance.
     */
    static final String PREFERENCES = "evening-tv-store";
    static final String KEY = "document";
    /**
     * Both fields are guarded by the class lock, which is held by open() and by close().
     */
    private static TvStore shared;
    private static int sharedUsers;

    /**
     * read returns the stored document text, where null or blank decodes to empty data. persist
     * ignores the boolean returned by write.
     */
    public interface Storage {
        String read();
        boolean write(String document);
    }

    private final Storage storage;
    private final Executor writer;
    /**
     * For an instance not created by open(), this flag decides whether close() shuts the writer
     * down.
     */
    private final boolean ownsWriter;
    /**
     * These are provider:id keys the user removed. They live only in memory and are not encoded,
     * so they reset on restart and are cleared by importBackup. They block recordHistory and
     * saveProgress and hide matching progress entries.
     */
    private final Set<String> suppressed = new HashSet<>();
    /**
     * This value is replaced on every change rather than altered, and it is only read or assigned
     * under the instance lock.
     */
    private TvStoreData data;
    private boolean sharedInstance;

    /**
     * The document is read and decoded synchronously on the calling thread. An unreadable document
     * gives empty data.
     */
    TvStore(Storage storage, Executor writer, boolean ownsWriter) {
        this.storage = storage;
        this.writer = writer;
        this.ownsWriter = ownsWriter;
        this.data = read(storage);
    }

    /**
     * The caller keeps ownership of the writer, so close() never shuts it down.
     */
    public TvStore(Storage storage, Executor writer) {
        this(storage, writer, false);
    }

    /**
     * Only the first call uses the context. Later calls return the same instance until the last
     * close() clears it. The daemon thread cannot keep the process alive.
     */
    public static synchronized TvStore open(Context context) {
        if (shared == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            ExecutorService single = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "evening-tv-store");
                thread.setDaemon(true);
                return thread;
            });
            shared = new TvStore(new PreferencesStorage(preferences), single, true);
            shared.sharedInstance = true;
        }
        // Each call is counted so that only the close() matching the final open() shuts the writer
        // down.
        sharedUsers = sharedUsers + 1;
        return shared;
    }

    /**
     * Later changes swap in a new value instead of editing this one, so the returned value keeps
     * showing the state at the time of the call.
     */
    public synchronized TvStoreData snapshot() {
        return data;
    }

    /**
     * The result is history combined with the unsuppressed progress entries, sorted newest first
     * and capped at HISTORY_LIMIT. The history list itself is not filtered here.
     */
    public synchronized List<TvWatch> mergedHistory() {
        return merge(data.history, withoutSuppressed(data.progress));
    }

    /**
     * This scans the merged view, so a newer progress entry is found before an older history one.
     * It returns null when no entry has the key.
     */
    public synchronized TvWatch findWatch(String provider, String id) {
        for (TvWatch watch : mergedHistory()) {
            if (watch.provider.equals(provider) && watch.id.equals(id)) return watch;
        }
        return null;
    }

    /**
     * The candidate moves to the front and any older entry with the same provider and id is
     * dropped. For example, history [A, B, C] with B' recorded becomes [B', A, C]. Invalid or
     * suppressed candidates are ignored without a write.
     */
    public synchronized void recordHistory(TvWatch candidate) {
        if (!valid(candidate) || isSuppressed(candidate)) return;
        List<TvWatch> history = new ArrayList<>();
        history.add(candidate);
        for (TvWatch watch : data.history) if (!sameKey(watch, candidate)) history.add(watch);
        persist(new TvStoreData(cap(history, HISTORY_LIMIT), data.progress, data.want, data.done,
                data.recentSearches, data.enabledSources));
    }

    /**
     * This uses the same move-to-front rule as recordHistory, but keeps at most PROGRESS_LIMIT
     * entries apart from history until flushProgress.
     */
    public synchronized void saveProgress(TvWatch candidate) {
        if (!valid(candidate) || isSuppressed(candidate)) return;
        List<TvWatch> progress = new ArrayList<>();
        progress.add(candidate);
        for (TvWatch watch : data.progress) if (!sameKey(watch, candidate)) progress.add(watch);
        persist(new TvStoreData(data.history, cap(progress, PROGRESS_LIMIT), data.want, data.done,
                data.recentSearches, data.enabledSources));
    }

    /**
     * Progress is discarded without merging into history. When it is already empty, no write is
     * queued.
     */
    public synchronized void clearProgress() {
        if (data.progress.isEmpty()) return;
        persist(new TvStoreData(data.history, Collections.emptyList(), data.want, data.done,
                data.recentSearches, data.enabledSources));
    }

    /**
     * Unsuppressed progress is merged into history and the progress list is emptied. If every
     * entry is suppressed, the list is only cleared. If it was already empty, nothing is written.
     */
    public synchronized void flushProgress() {
        List<TvWatch> progress = withoutSuppressed(data.progress);
        if (progress.isEmpty()) {
            if (!data.progress.isEmpty()) {
                persist(new TvStoreData(data.history, Collections.emptyList(), data.want, data.done,
                        data.recentSearches, data.enabledSources));
            }
            return;
        }
        persist(new TvStoreData(merge(data.history, progress), Collections.emptyList(), data.want,
                data.done, data.recentSearches, data.enabledSources));
    }

    public synchronized void removeHistory(String provider, String id) {
        String key = key(provider, id);
        // The key is suppressed before the size check, so a later recordHistory or saveProgress
        // for it is blocked even when nothing was stored under it.
        suppressed.add(key);
        List<TvWatch> history = withoutKey(data.history, key);
        List<TvWatch> progress = withoutKey(data.progress, key);
        // Equal sizes mean neither list held the key, so the write is skipped.
        if (history.size() == data.history.size() && progress.size() == data.progress.size()) return;
        persist(new TvStoreData(history, progress, data.want, data.done,
                data.recentSearches, data.enabledSources));
    }

    /**
     * This lifts the block only. It does not restore entries that removeHistory deleted.
     */
    public synchronized void allowHistory(String provider, String id) {
        suppressed.remove(key(provider, id));
    }

    /**
     * Searches are compared case-insensitively and the newest spelling goes first. For example,
     * ["Dune", "alien"] plus " DUNE " becomes ["DUNE", "alien"]. A query that cleans to empty is
     * ignored.
     */
    public synchronized void addRecentSearch(String raw) {
        String query = cleanQuery(raw);
        if (query.isEmpty()) return;
        String folded = query.toLowerCase(Locale.ROOT);
        List<String> recent = new ArrayList<>();
        recent.add(query);
        for (String item : data.recentSearches) {
            if (!item.toLowerCase(Locale.ROOT).equals(folded)) recent.add(item);
        }
        persist(new TvStoreData(data.history, data.progress, data.want, data.done,
                cap(recent, RECENT_LIMIT), data.enabledSources));
    }

    /**
     * The film moves to the front of want and is taken out of done, so one key sits in at most one
     * of the two lists. addDone below is the mirror image.
     */
    public synchronized void addWant(TvFilm film) {
        if (!valid(film)) return;
        persist(new TvStoreData(data.history, data.progress,
                cap(putFirst(data.want, film), WANT_LIMIT), remove(data.done, film),
                data.recentSearches, data.enabledSources));
    }

    public synchronized void addDone(TvFilm film) {
        if (!valid(film)) return;
        persist(new TvStoreData(data.history, data.progress,
                remove(data.want, film), cap(putFirst(data.done, film), DONE_LIMIT),
                data.recentSearches, data.enabledSources));
    }

    public synchronized void removeWant(String provider, String id) {
        persist(new TvStoreData(data.history, data.progress,
                remove(data.want, provider, id), data.done, data.recentSearches, data.enabledSources));
    }

    public synchronized void removeDone(String provider, String id) {
        persist(new TvStoreData(data.history, data.progress,
                data.want, remove(data.done, provider, id), data.recentSearches, data.enabledSources));
    }

    /**
     * Matching is by the provider:id key, so other film fields do not matter.
     */
    public synchronized boolean containsWant(String provider, String id) {
        return contains(data.want, provider, id);
    }

    public synchronized boolean containsDone(String provider, String id) {
        return contains(data.done, provider, id);
    }

    public synchronized List<String> enabledProviders(List<TvSource> sources) {
        return resolveProviders(sources);
    }

    /**
     * This returns false and writes nothing when arguments are missing, the provider is not in
     * sources, or the change would leave no source enabled. Stored ids missing from sources are
     * dropped.
     */
    public synchronized boolean setSourceEnabled(String provider, boolean enabled, List<TvSource> sources) {
        if (provider == null || sources == null || sources.isEmpty()) return false;
        boolean known = false;
        for (TvSource source : sources) if (source.id.equals(provider)) known = true;
        if (!known) return false;
        Set<String> enabledSet = new HashSet<>(resolveProviders(sources));
        if (enabled) enabledSet.add(provider);
        else enabledSet.remove(provider);
        if (enabledSet.isEmpty()) return false; // never leave zero
        List<String> next = new ArrayList<>();
        // The new list follows catalog order. For example, sources [a, b, c] with [c] enabled and
        // a enabled gives [a, c].
        for (TvSource source : sources) if (enabledSet.contains(source.id)) next.add(source.id);
        persist(new TvStoreData(data.history, data.progress, data.want, data.done,
                data.recentSearches, next));
        return true;
    }

    /**
     * Applies a backup: sections present in the backup replace the current ones, absent
     * sections keep the current data. Suppressed history keys are cleared.
     */
    public synchronized TvBackup.Result importBackup(String input, List<TvSource> knownSources)
            throws TvParseException {
        // A null catalog gives an empty set of known ids for TvBackup.parse.
        Set<String> known = new HashSet<>();
        if (knownSources != null) for (TvSource source : knownSources) known.add(source.id);
        TvBackup.Result result = TvBackup.parse(input, known);
        // A backup with no sections changes nothing, including the suppressed keys.
        if (!result.hasHistory && !result.hasWant && !result.hasDone && !result.hasSources) {
            return result;
        }
        suppressed.clear();
        // Replacing history also empties progress, so older positions cannot be merged over the
        // imported history. Recent searches always stay.
        persist(new TvStoreData(
                result.hasHistory ? result.history : data.history,
                result.hasHistory ? Collections.emptyList() : data.progress,
                result.hasWant ? result.want : data.want,
                result.hasDone ? result.done : data.done,
                data.recentSearches,
                result.hasSources ? result.sources : data.enabledSources));
        return result;
    }

    /**
     * Stored ids that the catalog knows are kept in stored order without duplicates. If none
     * remain, the default-enabled sources are used, then the first source. For example, stored [x]
     * with catalog [a, b], where b is the default, gives [b]. An empty catalog gives an empty
     * list.
     */
    private List<String> resolveProviders(List<TvSource> sources) {
        if (sources == null || sources.isEmpty()) return Collections.emptyList();
        Set<String> known = new HashSet<>();
        for (TvSource source : sources) known.add(source.id);
        List<String> enabled = new ArrayList<>();
        for (String id : data.enabledSources) {
            if (known.contains(id) && !enabled.contains(id)) enabled.add(id);
        }
        if (!enabled.isEmpty()) return enabled;
        for (TvSource source : sources) if (source.defaultEnabled) enabled.add(source.id);
        if (enabled.isEmpty()) enabled.add(sources.get(0).id);
        return enabled;
    }

    private static boolean contains(List<TvFilm> values, String provider, String id) {
        String key = key(provider, id);
        for (TvFilm film : values) if (key(film).equals(key)) return true;
        return false;
    }

    /**
     * A time of zero or less counts as never stale. Exactly thirty days old is not stale, and one
     * millisecond more is.
     */
    public static boolean isStale(long at, long now) {
        return at > 0 && now - at > STALE_AFTER_MS;
    }

    /**
     * Each whitespace run becomes one space, then the result is cut at QUERY_LIMIT chars and
     * trimmed again, so the cut cannot leave a trailing space. Null gives an empty string.
     */
    public static String cleanQuery(String raw) {
        if (raw == null) return "";
        String value = raw.trim().replaceAll("\\s+", " ");
        return value.length() <= QUERY_LIMIT ? value : value.substring(0, QUERY_LIMIT).trim();
    }

    /**
     * Callers hold the instance lock, so encoding happens in change order and a single-thread
     * writer stores documents in that order. After the writer is shut down, a rejected write
     * leaves the change in memory only.
     */
    private void persist(TvStoreData next) {
        data = next;
        String encoded = TvStoreCodec.encode(next);
        try { writer.execute(() -> storage.write(encoded)); }
        catch (RejectedExecutionException ignored) { }
    }

    private static TvStoreData read(Storage storage) {
        // JSON errors are handled inside decode. This catch covers runtime failures from storage
        // or decoding, which also fall back to empty data.
        try { return TvStoreCodec.decode(storage.read()); }
        catch (RuntimeException unreadable) { return TvStoreCodec.empty(); }
    }

    /**
     * This applies the same emptiness and numeric checks that TvStoreCodec uses when decoding a
     * watch.
     */
    private static boolean valid(TvWatch item) {
        return item != null && !item.provider.isEmpty() && !item.id.isEmpty() && item.route >= 0
                && item.episode >= 0 && item.time >= 0 && item.duration >= 0 && item.at > 0;
    }

    /**
     * These are the same three fields that TvStoreCodec requires for a film to decode.
     */
    private static boolean valid(TvFilm film) {
        return film != null && !film.provider.isEmpty() && !film.id.isEmpty() && !film.title.isEmpty();
    }

    private static String key(String provider, String id) { return provider + ":" + id; }
    private static String key(TvWatch watch) { return key(watch.provider, watch.id); }
    private static String key(TvFilm film) { return key(film.provider, film.id); }
    private static boolean sameKey(TvWatch left, TvWatch right) {
        return left.provider.equals(right.provider) && left.id.equals(right.id);
    }

    /**
     * A list within the limit is returned as is. A longer one is copied into an unmodifiable list
     * of its first limit entries, so no view into the longer list survives.
     */
    private static <T> List<T> cap(List<T> source, int limit) {
        if (source.size() <= limit) return source;
        return Collections.unmodifiableList(new ArrayList<>(source.subList(0, limit)));
    }

    /**
     * The result is not capped here; callers apply cap afterwards.
     */
    private static List<TvFilm> putFirst(List<TvFilm> values, TvFilm item) {
        List<TvFilm> result = new ArrayList<>();
        result.add(item);
        for (TvFilm old : values) if (!key(old).equals(key(item))) result.add(old);
        return result;
    }

    private static List<TvFilm> remove(List<TvFilm> values, TvFilm item) {
        return remove(values, item.provider, item.id);
    }

    /**
     * This keeps the order of the remaining films and always returns a new list, even when nothing
     * matched.
     */
    private static List<TvFilm> remove(List<TvFilm> values, String provider, String id) {
        List<TvFilm> result = new ArrayList<>();
        for (TvFilm film : values) if (!key(film).equals(key(provider, id))) result.add(film);
        return result;
    }

    /**
     * Entries are keyed by provider:id. History goes in first, and a progress entry replaces one
     * only when its at value is strictly newer. For example, history A at 100 and progress A at
     * 150 keep the progress entry, while a tie keeps history.
     */
    private static List<TvWatch> merge(List<TvWatch> history, List<TvWatch> progress) {
        Map<String, TvWatch> values = new LinkedHashMap<>();
        for (TvWatch watch : history) values.put(key(watch), watch);
        for (TvWatch watch : progress) {
            TvWatch old = values.get(key(watch));
            if (old == null || watch.at > old.at) values.put(key(watch), watch);
        }
        List<TvWatch> result = new ArrayList<>(values.values());
        // Collections.sort is stable, so entries with equal at values keep their insertion order.
        Collections.sort(result, new Comparator<TvWatch>() {
            @Override public int compare(TvWatch left, TvWatch right) {
                return Long.compare(right.at, left.at);
            }
        });
        return cap(result, HISTORY_LIMIT);
    }

    private boolean isSuppressed(TvWatch watch) {
        return watch != null && suppressed.contains(key(watch));
    }

    private List<TvWatch> withoutSuppressed(List<TvWatch> values) {
        List<TvWatch> kept = new ArrayList<>();
        for (TvWatch watch : values) if (!isSuppressed(watch)) kept.add(watch);
        return kept;
    }

    private static List<TvWatch> withoutKey(List<TvWatch> values, String key) {
        List<TvWatch> kept = new ArrayList<>();
        for (TvWatch watch : values) if (!key(watch).equals(key)) kept.add(watch);
        return kept;
    }

    /**
     * A shared instance decrements its count and shuts down only when the count hits zero and it
     * is still the shared one. The next open() then builds a fresh instance that rereads storage.
     * An instance not created by open() shuts down only when it owns its writer. A writer that is
     * not an ExecutorService is never shut down.
     */
    @Override public void close() {
        ExecutorService service = null;
        synchronized (TvStore.class) {
            if (sharedInstance) {
                sharedUsers = Math.max(0, sharedUsers - 1);
                if (sharedUsers == 0 && shared == this) {
                    shared = null;
                    service = writer instanceof ExecutorService ? (ExecutorService) writer : null;
                }
            } else if (ownsWriter) {
                service = writer instanceof ExecutorService ? (ExecutorService) writer : null;
            }
            // Shutdown runs under the class lock and waits for the queued writes, so open() cannot
            // read the document or start a second writer before they are stored.
            if (service != null) {
                service.shutdown();
                // The wait has no practical limit. If the thread is interrupted, the flag is
                // restored and close returns without waiting further.
                try { service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            }
        }
    }

    private static final class PreferencesStorage implements Storage {
        private final SharedPreferences preferences;

        PreferencesStorage(SharedPreferences preferences) { this.preferences = preferences; }
        /**
         * A missing key reads as an empty string, which decodes to empty data.
         */
        @Override public String read() { return preferences.getString(KEY, ""); }
        /**
         * commit writes synchronously and reports success. It runs on the writer thread, not the
         * caller's.
         */
        @Override public boolean write(String document) {
            return preferences.edit().putString(KEY, document).commit();
        }
    }
}
