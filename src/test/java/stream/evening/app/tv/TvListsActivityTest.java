/*
 * Seeds the want list with two films and the done list with one, then works the lists screen with
 * D-pad keys. It checks that removal takes effect in the store at once and that undo puts the
 * entry back. It also checks that the undo bar goes away after about 5 s, and that an entry on
 * another list opens TvDetailActivity. The store stays open for the whole test, so each
 * containsWant call sees the activity's latest write.
 */
package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stream.evening.app.host.Host;

/** The want / done / watching lists, removal with a 5 s undo, and opening a title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvListsActivityTest {
    /**
     * Only the id, provider, title, year, type and quality are filled in; the route list is empty
     * because the lists screen never plays anything.
     */
    private static TvModels.TvFilm film(String id, String title) {
        return new TvModels.TvFilm(id, "lumen", title, "", "2021", "", "movie", "高清", "", "", "", new ArrayList<>());
    }

    @Test
    public void removeUndoExpireAndOpen() {
        TvStore store = TvStore.open(Host.app());
        store.addWant(film("l-tide", "Tide"));
        store.addWant(film("l-dawn", "Dawn"));
        store.addDone(film("l-salt", "Salt Road"));
        TvListsActivity lists = Robolectric.buildActivity(TvListsActivity.class).setup().windowFocusChanged(true).get();
        String screen = Host.screen(lists);
        // Dawn was added after Tide but is listed first.
        assertTrue(screen, screen.contains("共 2 部 · 按确认键打开\n> Dawn\n> 2021 · 高清\n  移出想看\n  Tide"));

        // Right moves from the Dawn entry to its remove button, and the centre key removes it.
        Host.press(lists, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(store.containsWant("lumen", "l-dawn"));
        // The undo bar sits below the entries, where its focus row is.
        screen = Host.screen(lists);
        assertTrue(screen, screen.contains("  Tide\n  2021 · 高清\n  移出想看\n  已删除《Dawn》\n> 撤销"));
        Host.press(lists, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(store.containsWant("lumen", "l-dawn"));
        assertTrue(Host.screen(lists).contains("> Dawn"));

        Host.press(lists, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_CENTER);
        // 5_100 ms is just past the 5 s undo window, so the removal becomes final.
        Host.run(5_100);
        screen = Host.screen(lists);
        assertFalse(screen, screen.contains("撤销"));
        assertTrue(screen, screen.contains("共 1 部 · 按确认键打开\n> Tide"));

        // Up to the list tabs, right to the next list, centre to open it, then down to its Salt
        // Road entry and centre to open that film.
        Host.press(lists, KeyEvent.KEYCODE_DPAD_UP);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_CENTER);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(lists, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(lists).getNextStartedActivity();
        assertEquals(TvDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("l-salt", detail.getStringExtra(TvDetailActivity.EXTRA_ID));
        store.close();
    }
}
