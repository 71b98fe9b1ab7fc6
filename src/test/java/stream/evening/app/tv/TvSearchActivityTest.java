/*
 * Runs TvSearchActivity under Robolectric, with MetadataRule in place, typing queries with key
 * events. The first test checks that matching titles from two sources merge into one group, that a
 * failing source is reported, and that a result opens TvDetailActivity. It also checks that the
 * query is saved as a recent search, that spaces can be typed, and that a search still waiting to
 * run when the screen stops runs when it comes back. The second test uses native graphics to check
 * that long recent-search chips can each be reached and show their whole text.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stream.evening.app.MetadataRule;
import stream.evening.app.host.Host;

/** Search with the on-screen keyboard across the enabled sources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvSearchActivityTest {
    @Rule
    public final MetadataRule metadata = new MetadataRule();

    @Test
    public void typedQueryMergesSourcesReportsFailuresAndOpensAResult() {
        // The controller is kept so that later steps can stop and restart the activity.
        ActivityController<TvSearchActivity> controller = Robolectric.buildActivity(TvSearchActivity.class).setup()
                .windowFocusChanged(true);
        TvSearchActivity search = controller.get();
        assertTrue(Host.screen(search).contains("暂无搜索记录"));
        // The centre key on the initial focus opens text entry, so the letter keys that follow
        // type into the query.
        Host.press(search, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int key : new int[]{KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_N}) {
            Host.press(search, key);
        }
        // The test waits for both the merged-results header and the failing source's message,
        // since sources answer separately.
        assertTrue(Host.runUntil(10_000, () -> Host.screen(search).contains("个片源\n")
                && Host.screen(search).contains("旧港影视 搜索失败")));
        String screen = Host.screen(search);
        assertTrue(screen, screen.contains("dawn"));
        // One group for the title both sources offer, in the order their answers came.
        assertTrue(screen, screen.contains("1 部影片，来自 2 个片源\n  Dawn · 2021\n  2 个片源\n"));
        assertTrue(screen, screen.contains("  流明影视\n  高清 · movie\n") && screen.contains("  灯塔影视\n  蓝光 · movie\n"));
        assertTrue(screen, screen.contains("旧港影视 搜索失败"));

        // Back leaves text entry, then down and the centre key open the first result; either
        // source's id for Dawn ends with -dawn.
        Host.press(search, KeyEvent.KEYCODE_BACK);
        Host.press(search, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(search, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(TvDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(TvDetailActivity.EXTRA_ID).endsWith("-dawn"));
        TvStore store = TvStore.open(Host.app());
        // The query is saved as typed, in lower case, and is the most recent entry.
        assertEquals("dawn", store.snapshot().recentSearches.get(0));
        store.close();

        // A keyboard's space key types a space: "storm eye" finds Storm Eye.
        Host.press(search, KeyEvent.KEYCODE_DPAD_UP);
        Host.press(search, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int key : new int[]{KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_M,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_E}) {
            Host.press(search, key);
        }
        assertTrue(Host.runUntil(10_000, () -> Host.screen(search).contains("storm eye\n")
                && Host.screen(search).contains("  Storm Eye · 2019\n")));

        // Left while "storm" waits for its debounce, the screen runs that search on return.
        for (int key = 0; key < 4; key++) Host.press(search, KeyEvent.KEYCODE_DEL);
        // Four deletions leave "storm", and the stop happens before its debounce fires. After
        // 1_000 ms and a restart, that query still searches and finds Storm Eye.
        controller.pause().stop();
        Host.run(1_000);
        controller.restart().resume();
        assertTrue(Host.screen(search), Host.runUntil(10_000, () -> Host.screen(search).contains("storm\n")
                && Host.screen(search).contains("  Storm Eye · 2019\n")));
    }

    /** Native graphics measures text, so the chips take the widths they have on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eightLongRecentSearchesAreEachReachedAndShownWhole() {
        TvStore store = TvStore.open(Host.app());
        // Adding in the order 7 down to 0 makes "query 7" the eighth chip, so seven presses of
        // right reach it.
        for (int index = 7; index >= 0; index--) store.addRecentSearch("a rather long evening query " + index);
        store.close();
        TvSearchActivity search = Robolectric.buildActivity(TvSearchActivity.class).setup().windowFocusChanged(true).get();
        for (int index = 0; index < 7; index++) Host.press(search, KeyEvent.KEYCODE_DPAD_RIGHT);
        TextView chip = (TextView) search.getWindow().getDecorView().findFocus();
        assertEquals("a rather long evening query 7", chip.getText().toString());
        Rect shown = new Rect();
        // The visible part must be the chip's full width, so it has scrolled fully into view. Its
        // width must also be at least the measured text width, so the text is not cut short.
        assertTrue(chip.getLocalVisibleRect(shown));
        assertEquals(chip.getWidth(), shown.width());
        assertTrue(chip.getWidth() >= chip.getPaint().measureText(chip.getText().toString()));
    }
}
