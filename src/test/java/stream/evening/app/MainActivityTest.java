package stream.evening.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stream.evening.app.dlna.DlnaPlugin;
import stream.evening.app.host.Host;
import stream.evening.app.tv.TvHomeActivity;
import stream.evening.app.update.UpdatePlugin;

/** The start, as a phone and as a television. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void phoneBringsUpTheBridgeWithBothPlugins() {
        Host.device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge bridge = controller.get().getBridge();
        assertTrue(bridge.getPlugin("EveningDlna").getInstance() instanceof DlnaPlugin);
        assertTrue(bridge.getPlugin("EveningUpdate").getInstance() instanceof UpdatePlugin);
        assertFalse(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void televisionHandsOverToTheTvHomeAndFinishes() {
        Host.device();
        Host.television();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TvHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
