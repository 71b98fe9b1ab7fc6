package stream.evening.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

/** UpnpXml: what the plugin sends a renderer and reads back from it. */
public class UpnpXmlTest {
    @Test
    public void envelopeAndMetadataEscapeValuesThatReadBackIntact() throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("InstanceID", "0");
        args.put("CurrentURI", "http://h/a.mp4?x=1&y=<2>");
        args.put("CurrentURIMetaData", UpnpXml.metadata("http://h/a.mp4?x=1&y=2", "Tom & \"Jerry\"", "video/mp4"));
        Element body = UpnpXml.parse(UpnpXml.envelope("urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI", args)).getDocumentElement();
        Element action = (Element) body.getElementsByTagNameNS("urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI").item(0);
        assertEquals("InstanceID", ((Element) action.getFirstChild()).getLocalName());
        assertEquals("http://h/a.mp4?x=1&y=<2>", UpnpXml.text(body, "CurrentURI"));
        Element didl = UpnpXml.parse(UpnpXml.text(body, "CurrentURIMetaData")).getDocumentElement();
        assertEquals("Tom & \"Jerry\"", UpnpXml.text(didl, "title"));
        assertEquals("http://h/a.mp4?x=1&y=2", UpnpXml.text(didl, "res"));
        assertEquals("http-get:*:video/mp4:*", ((Element) didl.getElementsByTagNameNS("*", "res").item(0))
                .getAttribute("protocolInfo"));
    }

    @Test
    public void childReadsOneDeviceOnlyWhereTextSearchesEmbeddedOnesToo() throws Exception {
        Element device = (Element) UpnpXml.parse("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType> urn:x:Hub:1 </deviceType><deviceList><device><friendlyName> TV </friendlyName>"
                + "</device></deviceList></device></root>").getDocumentElement().getFirstChild();
        assertEquals("urn:x:Hub:1", UpnpXml.child(device, "deviceType"));
        assertEquals("", UpnpXml.child(device, "friendlyName"));
        assertEquals("TV", UpnpXml.text(device, "friendlyName"));
        assertEquals("", UpnpXml.text(device, "UDN"));
    }

    @Test
    public void timesRoundTripAndNegativeOrNonFiniteSeeksAreRefused() {
        assertEquals("1:02:05", UpnpXml.timestamp(3725.9));
        assertEquals("0:00:00", UpnpXml.timestamp(0));
        assertEquals(3725.5, UpnpXml.seconds("1:02:05.500"), 1e-9);
        assertEquals(0, UpnpXml.seconds("NOT_IMPLEMENTED"), 0);
        assertEquals(0, UpnpXml.seconds(""), 0);
        for (double bad : new double[]{-1, Double.NaN, Double.POSITIVE_INFINITY}) {
            try {
                UpnpXml.timestamp(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("投屏进度无效", expected.getMessage());
            }
        }
    }
}
