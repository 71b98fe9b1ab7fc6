/*
 * Checks that TvSources.parse refuses malformed registries and how homeRows picks rows from an
 * enabled set. The test registry has three sources: a, which is on by default with two categories;
 * b, which is off by default; and c, which is on by default but has browse false. Rows are
 * flattened to "provider/category title" strings so whole lists can be compared.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** TvSources: the registry's rules and the home rows it gives. */
public class TvSourcesTest {
    private static final String REGISTRY = "{\"sources\":["
            + "{\"id\":\"a\",\"name\":\"甲\",\"defaultEnabled\":true,\"browse\":true,\"categories\":[{\"id\":\"m\",\"name\":\"电影\"},{\"id\":\"s\",\"name\":\"剧集\"}]},"
            + "{\"id\":\"b\",\"name\":\"乙\",\"defaultEnabled\":false,\"browse\":true,\"categories\":[{\"id\":\"m\",\"name\":\"电影\"}]},"
            + "{\"id\":\"c\",\"name\":\"丙\",\"defaultEnabled\":true,\"browse\":false,\"categories\":[{\"id\":\"m\",\"name\":\"电影\"}]}]}";

    private static List<String> rows(TvSources sources, java.util.Set<String> enabled) {
        List<String> rows = new java.util.ArrayList<>();
        for (TvSources.TvRowSpec row : sources.homeRows(enabled)) rows.add(row.provider + "/" + row.category + " " + row.title);
        return rows;
    }

    @Test
    public void malformedRegistriesAreRefusedWithoutTheirText() {
        // Each input lacks one thing: valid JSON, a sources key, any source, a name, a unique id,
        // or a category name.
        for (String json : new String[]{"secret", "{}", "{\"sources\":[]}", "{\"sources\":[{\"id\":\"a\"}]}",
                "{\"sources\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"a\",\"name\":\"B\"}]}",
                "{\"sources\":[{\"id\":\"a\",\"name\":\"A\",\"categories\":[{\"id\":\"m\"}]}]}"}) {
            try {
                TvSources.parse(json);
                fail("accepted " + json);
            } catch (TvModels.TvParseException expected) {
                // The error message must never echo the input, shown by "secret" never appearing
                // in it.
                assertEquals(-1, expected.getMessage().indexOf("secret"));
            }
        }
    }

    @Test
    public void homeRowsFollowTheEnabledSetOrTheDefaultsAndSkipSearchOnlySources() throws Exception {
        TvSources sources = TvSources.parse(REGISTRY);
        // A null set falls back to the defaults, a and c; c is skipped because browse is false,
        // leaving a's two categories titled "source · category".
        assertEquals(Arrays.asList("a/m 甲 · 电影", "a/s 甲 · 剧集"), rows(sources, null));
        // An explicit set replaces the defaults, so b gives a row although it is off by default,
        // and c still gives none.
        assertEquals(Arrays.asList("b/m 乙 · 电影"), rows(sources, new HashSet<>(Arrays.asList("b", "c"))));
        // An empty set gives no rows at all, not the defaults.
        assertEquals(Collections.emptyList(), rows(sources, Collections.emptySet()));
        assertEquals(2, sources.defaultEnabled().size());
        assertEquals("乙", sources.providerName("b"));
        // An unknown id comes back as the name itself.
        assertEquals("zzz", sources.providerName("zzz"));
    }
}
