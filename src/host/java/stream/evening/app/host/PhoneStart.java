package stream.evening.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stream.evening.app.MainActivity;
import stream.evening.stubs.MetadataServer;
import stream.evening.stubs.RendererStandIn;

/**
 * THE START, phone face: inside the LAN namespace, with three renderer stand-ins on 192.168.77.1
 * (one names another host) and the metadata service replacement, runs MainActivity as a phone and
 * plays the web page: each line of the file that -Dstart.script names, "Plugin.method {options}",
 * is posted through the bridge as the page posts it, and every answer, rejection and event that
 * comes back is printed. "GET <path>" fetches from the metadata service, as the page would. A
 * "$name" in a line is the latest value of that field in an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void run() throws Exception {
        System.setProperty("evening.ssdp.target", "192.168.77.1");
        try (MetadataServer server = Host.metadata();
             RendererStandIn renderers = new RendererStandIn("192.168.77.1", "客厅电视", "卧室电视", "!走廊电视")) {
            Host.device();
            Host.systemScreens();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Map<String, String> values = new HashMap<>();
            int printed = 0;
            int calls = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                for (Map.Entry<String, String> value : values.entrySet()) {
                    line = line.replace("$" + value.getKey(), value.getValue());
                }
                System.out.println("\n$ " + line);
                String[] words = line.split(" ", 2);
                if (words[0].equals("GET")) {
                    String body = new String(new URL(server.origin() + words[1]).openStream().readAllBytes(),
                            StandardCharsets.UTF_8);
                    System.out.println(body);
                    remember(new JSONObject(body), values);
                    continue;
                }
                String[] method = words[0].split("\\.");
                JSONObject answer = Host.call(activity, "call" + (++calls), method[0], method[1],
                        new JSONObject(words.length > 1 ? words[1] : "{}"), method[1].equals("addListener") ? 0 : 30_000);
                for (String script : HostShadows.RecordingWebView.SCRIPTS.subList(printed,
                        HostShadows.RecordingWebView.SCRIPTS.size())) {
                    System.out.println(script);
                    printed++;
                }
                if (answer != null && answer.optJSONObject("data") != null) remember(answer.getJSONObject("data"), values);
                for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("-> system: " + next);
                }
            }
        }
    }

    private static void remember(JSONObject data, Map<String, String> values) throws Exception {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, String.valueOf(data.get(key)));
        }
    }
}
