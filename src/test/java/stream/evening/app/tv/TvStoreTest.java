/*
 * Exercises TvStore over an in-memory Storage that holds one string document. Runnable::run makes
 * every task the store hands off run at once on the test thread, so each write is done when the
 * call returns. A fresh TvStore over the same Memory reads back exactly what was stored. The tests
 * cover want/done exclusivity, the capped recent-search list, source switches, progress against
 * history, and importing a backup.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** TvStore with TvStoreCodec: lists, sources, history and backups, as stored and read back. */
public class TvStoreTest {
    /**
     * With nothing stored, enabledProviders gives only a, so b starts off.
     */
    private static final List<TvModels.TvSource> SOURCES = Arrays.asList(
            new TvModels.TvSource("a", "A", "playing", true, true, "", new java.util.HashMap<>()),
            new TvModels.TvSource("b", "B", "playing", false, true, "", new java.util.HashMap<>()));

    /** One document, as SharedPreferences keeps it. */
    private static final class Memory implements TvStore.Storage {
        /**
         * Starts empty, like a preference that was never written; writes always succeed.
         */
        String document = "";
        @Override public String read() { return document; }
        @Override public boolean write(String value) { document = value; return true; }
    }

    private static TvModels.TvFilm film(String id) {
        return new TvModels.TvFilm(id, "a", "Film " + id, "", "2020", "", "", "", "", "", "", new ArrayList<>());
    }

    private static TvModels.TvWatch watch(String id, long at) {
        return new TvModels.TvWatch("a", id, "Film " + id, "", 0, 1, "R", "E", 1_000, 9_000, at);
    }

    @Test
    public void everyChangeIsStoredAndReadBack() {
        Memory memory = new Memory();
        TvStore store = new TvStore(memory, Runnable::run);
        store.addWant(film("1"));
        store.addDone(film("2"));
        store.recordHistory(watch("3", 5));
        // Reads back as "Dawn of": the ends are trimmed and inner runs of spaces and tabs collapse
        // to one space.
        store.addRecentSearch("  Dawn \t of  ");
        // Turning b on stores both ids, since a was already on by default.
        store.setSourceEnabled("b", true, SOURCES);
        TvModels.TvStoreData back = new TvStore(memory, Runnable::run).snapshot();
        assertEquals("Film 1", back.want.get(0).title);
        assertEquals("2", back.done.get(0).id);
        assertEquals("E", back.history.get(0).episodeName);
        assertEquals(Arrays.asList("Dawn of"), back.recentSearches);
        // The enabled list holds ids in registry order, a then b.
        assertEquals(Arrays.asList("a", "b"), back.enabledSources);

        // A corrupt document reads as empty data instead of throwing.
        memory.document = "{not json";
        assertTrue(new TvStore(memory, Runnable::run).snapshot().want.isEmpty());
    }

    @Test
    public void listsExcludeEachOtherAndRecentSearchesFoldCase() {
        TvStore store = new TvStore(new Memory(), Runnable::run);
        store.addWant(film("1"));
        // Adding a film to done takes it out of want.
        store.addDone(film("1"));
        assertFalse(store.containsWant("a", "1"));
        assertTrue(store.containsDone("a", "1"));
        // Nine searches q0 to q8 go in, then Q3 again; the list stays at 8, Q3 moves to the front
        // in its new case, and the older q3 is dropped as a case-insensitive duplicate.
        for (int i = 0; i < 9; i++) store.addRecentSearch("q" + i);
        store.addRecentSearch("Q3");
        List<String> recent = store.snapshot().recentSearches;
        assertEquals(8, recent.size());
        assertEquals("Q3", recent.get(0));
        assertEquals(1, recent.stream().filter(value -> value.equalsIgnoreCase("q3")).count());
    }

    @Test
    public void sourcesNeverAllOffAndUnknownOnesAreRefused() {
        TvStore store = new TvStore(new Memory(), Runnable::run);
        assertEquals(Arrays.asList("a"), store.enabledProviders(SOURCES));
        // Turning off a, the only source that is on, is refused, and so is an unknown id; once b
        // is on, a may go off.
        assertFalse(store.setSourceEnabled("a", false, SOURCES));
        assertFalse(store.setSourceEnabled("zzz", true, SOURCES));
        assertTrue(store.setSourceEnabled("b", true, SOURCES));
        assertTrue(store.setSourceEnabled("a", false, SOURCES));
        assertEquals(Arrays.asList("b"), store.enabledProviders(SOURCES));
    }

    @Test
    public void progressFlushesIntoHistoryAndRemovedTitlesStayOutUntilAllowed() {
        TvStore store = new TvStore(new Memory(), Runnable::run);
        store.recordHistory(watch("1", 10));
        // saveProgress keeps positions apart from history, yet mergedHistory and findWatch see
        // them: film 1 at 20 supersedes its history entry at 10 and comes before film 2 at 5.
        store.saveProgress(watch("1", 20));
        store.saveProgress(watch("2", 5));
        assertEquals("1", store.mergedHistory().get(0).id);
        assertEquals(20, store.findWatch("a", "1").at);
        // Flushing moves the pending progress into history, leaving progress empty and two history
        // entries.
        store.flushProgress();
        assertTrue(store.snapshot().progress.isEmpty());
        assertEquals(2, store.snapshot().history.size());

        // Once a title is removed, its progress saves are ignored until allowHistory lifts the
        // block.
        store.removeHistory("a", "1");
        store.saveProgress(watch("1", 30));
        assertNull(store.findWatch("a", "1"));
        store.allowHistory("a", "1");
        store.saveProgress(watch("1", 40));
        assertEquals(40, store.findWatch("a", "1").at);
    }

    @Test
    public void aBackupReplacesTheSectionsItHasAndKeepsTheRest() throws Exception {
        TvStore store = new TvStore(new Memory(), Runnable::run);
        store.addWant(film("old"));
        store.addDone(film("kept"));
        String film = "{\"provider\":\"a\",\"id\":\"9\",\"title\":\"Nine\",\"poster\":\"\",\"year\":\"\",\"area\":\"\","
                + "\"category\":\"\",\"remarks\":\"\",\"description\":\"\",\"actors\":\"\",\"director\":\"\",\"routes\":[]}";
        // The favorites section replaces want as a whole, so old goes while done keeps kept; the
        // broken film and the unknown source x are skipped, giving 1 imported and 2 skipped, and
        // the enabled sources become just b.
        TvBackup.Result result = store.importBackup("{\"app\":\"evening\",\"version\":1,\"data\":{"
                + "\"evening-favorites\":[" + film + ",{\"title\":\"broken\"}],\"evening-enabled-sources\":[\"b\",\"x\"]}}", SOURCES);
        assertEquals(1, result.imported);
        assertEquals(2, result.skipped);
        assertTrue(store.containsWant("a", "9"));
        assertFalse(store.containsWant("a", "old"));
        assertTrue(store.containsDone("a", "kept"));
        assertEquals(Arrays.asList("b"), store.enabledProviders(SOURCES));
    }
}
