package stream.evening.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import stream.evening.stubs.RendererStandIn;

/** LanHttp and Renderer: which devices and addresses the plugin trusts, on the LAN namespace. */
public class LanHttpTest {
    private static void refused(String url, String address, String message) throws Exception {
        try {
            LanHttp.validate(new URL(url), InetAddress.getByName(address));
            fail("accepted " + url + " from " + address);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void onlyLanPeersThatNameThemselvesPass() throws Exception {
        for (String lan : new String[]{"192.168.1.2", "10.0.0.1", "172.16.5.4", "169.254.1.1", "fe80::1", "fd12::1"}) {
            assertTrue(lan, LanHttp.isLan(InetAddress.getByName(lan)));
        }
        for (String other : new String[]{"127.0.0.1", "8.8.8.8", "239.255.255.250", "0.0.0.0", "::1"}) {
            assertFalse(other, LanHttp.isLan(InetAddress.getByName(other)));
        }
        LanHttp.validate(new URL("http://192.168.77.1:9/d.xml"), InetAddress.getByName("192.168.77.1"));
        refused("http://127.0.0.1:9/d.xml", "127.0.0.1", "设备地址不在局域网内");
        refused("http://u@192.168.77.1:9/d.xml", "192.168.77.1", "设备地址不在局域网内");
        refused("http://tv.local:9/d.xml", "192.168.77.1", "设备须公布局域网 IP 地址");
        refused("http://192.168.77.2:9/d.xml", "192.168.77.1", "设备控制地址与发现地址不一致");
    }

    @Test
    public void theFirstRendererIsFoundInsideAnEmbeddingDeviceWithItsOwnName() throws Exception {
        String xml = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>http://192.168.77.1:80/base/</URLBase>"
                + "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Hub</friendlyName>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>TV</friendlyName><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:AVTransport:2</serviceType><controlURL>ctl</controlURL>"
                + "</service></serviceList></device></deviceList></device></root>";
        URL location = new URL("http://192.168.77.1:80/d.xml");
        Renderer renderer = Renderer.parse(xml, location, InetAddress.getByName("192.168.77.1"));
        assertEquals("TV", renderer.name);
        assertEquals("http://192.168.77.1:80/d.xml", renderer.id);
        assertEquals("http://192.168.77.1:80/base/ctl", renderer.control.toString());
        assertNull(Renderer.parse(xml.replace("AVTransport:2", "AVTransport:4"), location, InetAddress.getByName("192.168.77.1")));
    }

    @Test
    public void soapFaultsCarryTheUpnpErrorCode() throws Exception {
        try (RendererStandIn renderers = new RendererStandIn("192.168.77.1", "TV")) {
            LanHttp http = new LanHttp(url -> (HttpURLConnection) url.openConnection());
            URL location = new URL(renderers.location(0));
            String description = http.request(location, InetAddress.getByName("192.168.77.1"), null, null);
            Renderer renderer = Renderer.parse(description, location, InetAddress.getByName("192.168.77.1"));
            Map<String, String> args = new LinkedHashMap<>();
            args.put("InstanceID", "0");
            try {
                http.soap(renderer, "Pause", args);
                fail("paused with nothing loaded");
            } catch (IllegalStateException expected) {
                assertEquals("电视拒绝操作（UPnP 701）", expected.getMessage());
            }
        }
    }
}
