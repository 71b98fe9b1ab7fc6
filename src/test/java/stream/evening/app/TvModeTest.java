package stream.evening.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;

/** TvMode: any one of the three signals makes a television. */
public class TvModeTest {
    @Test
    public void anyOneSignalIsEnough() {
        assertFalse(TvMode.isTelevision(null));
        assertFalse(TvMode.isTelevision(Configuration.UI_MODE_TYPE_NORMAL, false, false));
        assertTrue(TvMode.isTelevision(Configuration.UI_MODE_TYPE_TELEVISION, false, false));
        assertTrue(TvMode.isTelevision(Configuration.UI_MODE_TYPE_UNDEFINED, true, false));
        assertTrue(TvMode.isTelevision(Configuration.UI_MODE_TYPE_NORMAL, false, true));
    }
}
