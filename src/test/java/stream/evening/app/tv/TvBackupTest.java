package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

/** TvBackup: which files are backups, and which entries in them are kept. */
public class TvBackupTest {
    private static final String FILM = "{\"provider\":\"a\",\"id\":7,\"title\":\"T\",\"poster\":\"\",\"year\":\"\",\"area\":\"\","
            + "\"category\":\"\",\"remarks\":\"\",\"description\":\"\",\"actors\":\"\",\"director\":\"\","
            + "\"routes\":[{\"name\":\"R\",\"episodes\":[{\"name\":\"E\",\"url\":\"http://h/e.mp4\"}]}]";

    private static TvBackup.Result parse(String data) throws Exception {
        return TvBackup.parse("{\"app\":\"evening\",\"version\":1,\"data\":{" + data + "}}", Collections.singleton("a"));
    }

    @Test
    public void onlyThisAppsBackupOfThisVersionIsRead() throws Exception {
        for (String raw : new String[]{"", "[]", "{\"app\":\"other\",\"version\":1,\"data\":{}}",
                "{\"app\":\"evening\",\"version\":2,\"data\":{}}", "{\"app\":\"evening\",\"version\":1}"}) {
            try {
                TvBackup.parse(raw, Collections.emptySet());
                fail("accepted " + raw);
            } catch (TvModels.TvParseException expected) {
                assertNotEquals("", expected.getMessage());
            }
        }
        TvBackup.Result empty = parse("\"evening-history\":[]");
        assertTrue(empty.hasHistory);
        assertFalse(empty.hasWant);
    }

    @Test
    public void entriesAreCheckedOneByOne() throws Exception {
        TvBackup.Result result = parse("\"evening-history\":["
                + "{\"film\":" + FILM + "},\"route\":0,\"episode\":0,\"time\":12.9,\"duration\":60,\"at\":5},"
                + "{\"film\":" + FILM + "},\"route\":0,\"episode\":1.5,\"time\":1,\"duration\":60,\"at\":5},"
                + "{\"film\":" + FILM + "},\"route\":0,\"episode\":0,\"time\":1,\"duration\":60,\"at\":0}],"
                + "\"evening-favorites\":[" + FILM + ",\"titleId\":\"ev_12\"}," + FILM + ",\"titleId\":\"ev_004217\"}],"
                + "\"evening-enabled-sources\":[\" a \",\"a\",\"b\",\"\",3]");
        assertEquals(1, result.history.size());
        assertEquals(12, result.history.get(0).time);
        assertEquals("R", result.history.get(0).routeName);
        assertEquals("7", result.history.get(0).id);
        assertEquals(1, result.want.size());
        assertEquals(Collections.singletonList("a"), result.sources);
        assertEquals(2, result.imported);
        assertEquals(4, result.skipped);
    }
}
