/*
 * Checks which release documents TvUpdate.parse accepts and refuses, and the isNewer and supported
 * comparisons at their exact boundaries. Refusal messages must not leak the update URL.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** TvUpdate: what a release must carry, and when the settings page offers it. */
public class TvUpdateTest {
    /**
     * 2 + 48 + 14 = 64 hex characters starting in upper case, so parse must lowercase it;
     * substring(1) leaves 63 and is refused.
     */
    private static final String SHA = "AB" + "0123456789abcdef".repeat(3) + "0123456789abcd";

    @Test
    public void aReleaseNeedsAVersionAnHttpUrlAndADigest() throws Exception {
        // Refused in turn: empty text, an array, a missing versionCode, an ftp URL, and a
        // 63-character digest.
        for (String json : new String[]{"", "[{}]", "{\"url\":\"http://h/a.apk\",\"sha256\":\"" + SHA + "\"}",
                "{\"versionCode\":2,\"url\":\"ftp://h/a.apk\",\"sha256\":\"" + SHA + "\"}",
                "{\"versionCode\":2,\"url\":\"http://h/a.apk\",\"sha256\":\"" + SHA.substring(1) + "\"}"}) {
            try {
                TvUpdate.parse(json);
                fail("accepted " + json);
            } catch (TvModels.TvParseException expected) {
                assertFalse(expected.getMessage().contains("h/a.apk"));
            }
        }
        TvUpdate.Release release = TvUpdate.parse("{\"versionCode\":2,\"url\":\"https://h/a.apk\",\"sha256\":\"" + SHA
                + "\",\"bytes\":5000000000}");
        assertEquals(SHA.toLowerCase(), release.sha256);
        assertEquals(5_000_000_000L, release.bytes);
        assertTrue(release.notes.isEmpty());
        assertEquals(0, release.minSdk);
    }

    @Test
    public void newerAndSupportedAtTheirBoundaries() throws Exception {
        TvUpdate.Release release = TvUpdate.parse("{\"versionCode\":5,\"minSdk\":26,\"url\":\"http://h/a.apk\",\"sha256\":\""
                + SHA + "\",\"notes\":[\"a\",\"b\"]}");
        // Newer only when versionCode is strictly greater; supported when the device SDK is at
        // least minSdk.
        assertTrue(TvUpdate.isNewer(release, 4));
        assertFalse(TvUpdate.isNewer(release, 5));
        assertTrue(TvUpdate.supported(release, 26));
        assertFalse(TvUpdate.supported(release, 25));
        assertEquals(2, release.notes.size());
    }
}
