package stream.evening.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stream.evening.app.MainActivity;
import stream.evening.stubs.MetadataServer;

/**
 * THE START, TV face: runs MainActivity on a television with the metadata service replacement,
 * then reads commands from the file that -Dstart.script names, one a line: a remote's key by name
 * (UP, DOWN, LEFT, RIGHT, CENTER, BACK, MEDIA_PLAY_PAUSE, MEDIA_NEXT, ...), "type <text>",
 * "wait <ms>" or "pick <file>". After each it prints the foreground activity and its visible text,
 * the focused view marked "> ". Robolectric plays the device: started activities come to the front,
 * a finished one returns to the one below, and an intent for the system is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.TV_SCREEN)
public class TvStart {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Intent picker;

    @Test
    public void run() throws Exception {
        try (MetadataServer server = Host.metadata()) {
            Host.device();
            Host.television();
            Host.systemScreens();
            stack.push(Robolectric.buildActivity(MainActivity.class).setup());
            settle();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n$ " + line);
                command(line);
                settle();
                if (top().isFinishing()) {
                    System.out.println("== the app has closed");
                    return;
                }
                System.out.println("== " + top().getClass().getSimpleName() + "\n" + Host.screen(top()));
            }
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void command(String line) {
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "wait":
                Host.run(Long.parseLong(words[1]));
                break;
            case "type":
                for (char c : words[1].toUpperCase().toCharArray()) {
                    Host.press(top(), c == ' ' ? KeyEvent.KEYCODE_SPACE : KeyEvent.keyCodeFromString("KEYCODE_" + c));
                }
                break;
            case "pick":
                shadowOf(top()).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                break;
            default:
                String name = words[0].matches("UP|DOWN|LEFT|RIGHT|CENTER") ? "DPAD_" + words[0] : words[0];
                int key = KeyEvent.keyCodeFromString("KEYCODE_" + name);
                if (key == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown command: " + line);
                Host.press(top(), key);
        }
        Host.run(300);
    }

    /** Started activities come to the front with window focus; finished ones leave, uncovering the one below. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null) {
                changed = true;
                String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
                if (name.startsWith("stream.evening.app.")) {
                    ActivityController<? extends Activity> below = stack.peek();
                    if (below.get().isFinishing()) stack.pop().pause().stop().destroy();
                    else below.windowFocusChanged(false).pause().stop();
                    stack.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), next).setup()
                            .windowFocusChanged(true));
                } else {
                    if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction())) picker = next;
                    System.out.println("-> system: " + next);
                }
            }
            if (top().isFinishing() && stack.size() > 1) {
                changed = true;
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume().windowFocusChanged(true);
            }
            Host.run(100);
        }
    }
}
