package stream.evening.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stream.evening.app.MainActivity;
import stream.evening.app.host.Host;
import stream.evening.stubs.RendererStandIn;

/** EveningDlna through the bridge, against renderer stand-ins on the LAN namespace. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPluginTest {
    private static RendererStandIn renderers;
    private MainActivity activity;
    private int calls;

    @BeforeClass
    public static void renderers() throws Exception {
        renderers = new RendererStandIn("192.168.77.1", "客厅电视", "卧室电视", "!走廊电视");
    }

    @AfterClass
    public static void stop() {
        renderers.close();
    }

    @Before
    public void phone() {
        Host.device();
        System.setProperty("evening.ssdp.target", "192.168.77.1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject answer = Host.call(activity, String.valueOf(++calls), "EveningDlna", method, options, 30_000);
        JSONObject data = answer.optJSONObject(answer.getBoolean("success") ? "data" : "error");
        return data == null ? new JSONObject() : data;
    }

    private String discover() throws Exception {
        JSONArray devices = call("discover", new JSONObject()).getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals("客厅电视", devices.getJSONObject(0).getString("name"));
        assertEquals("卧室电视", devices.getJSONObject(1).getString("name"));
        return devices.getJSONObject(0).getString("id");
    }

    private JSONObject play(String device, String url) throws Exception {
        return call("playMedia", new JSONObject().put("deviceId", device).put("url", url)
                .put("mime", "video/mp4").put("title", "Dawn & <Friends>").put("position", 30));
    }

    @Test
    public void discoverFindsTheRenderersAndDropsOneWhoseControlUrlNamesAnotherHost() throws Exception {
        discover();
    }

    @Test
    public void playMediaThenControlAndStatusDriveTheRenderer() throws Exception {
        String session = play(discover(), "http://192.168.77.1:8080/dawn.mp4").getString("sessionId");
        assertFalse(session.isEmpty());
        assertEquals("PLAYING", renderers.state(0));
        JSONObject status = call("status", new JSONObject().put("sessionId", session));
        assertEquals("PLAYING", status.getString("state"));
        assertTrue(status.getDouble("position") >= 30);
        assertEquals(600, status.getDouble("duration"), 0);

        call("control", new JSONObject().put("sessionId", session).put("action", "pause"));
        call("control", new JSONObject().put("sessionId", session).put("action", "seek").put("position", 95));
        status = call("status", new JSONObject().put("sessionId", session));
        assertEquals("PAUSED_PLAYBACK", status.getString("state"));
        assertEquals(95, status.getDouble("position"), 0);

        call("control", new JSONObject().put("sessionId", session).put("action", "stop"));
        assertEquals("STOPPED", renderers.state(0));
        assertEquals("投屏会话已结束", call("status", new JSONObject().put("sessionId", session)).getString("message"));
    }

    @Test
    public void unknownDevicesUnreachableUrlsAndStaleSessionsAreRejected() throws Exception {
        String device = discover();
        assertEquals("设备已失效，请重新搜索", play("uuid:gone", "http://192.168.77.1:8080/a.mp4").getString("message"));
        assertEquals("投屏需要电视可访问的 HTTP 视频地址", play(device, "http://127.0.0.1:8080/a.mp4").getString("message"));
        assertEquals("投屏需要电视可访问的 HTTP 视频地址", play(device, "file:///sdcard/a.mp4").getString("message"));
        assertEquals("投屏会话已结束", call("control", new JSONObject().put("sessionId", "stale").put("action", "play"))
                .getString("message"));
        JSONObject first = play(device, "http://192.168.77.1:8080/a.mp4");
        play(device, "http://192.168.77.1:8080/b.mp4");
        assertEquals("投屏会话已结束", call("control", new JSONObject()
                .put("sessionId", first.getString("sessionId")).put("action", "pause")).getString("message"));
    }
}
