package stream.evening.app.dlna;

import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The XML that renderers speak: device descriptions, SOAP envelopes, DIDL-Lite and UPnP times. */
public final class UpnpXml {
    private UpnpXml() { }

    /** Namespace-aware, so callers match elements by local name whatever prefix a device uses. */
    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /** Text of the first direct child with that local name; embedded devices are not searched. */
    public static String child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getLocalName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    /** Text of the first descendant with that local name. */
    public static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** SOAP 1.1 body for one action; arguments keep the map's order. */
    public static String envelope(String serviceType, String action, Map<String, String> args) {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
            .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            .append("<u:").append(action).append(" xmlns:u=\"").append(escape(serviceType)).append("\">");
        for (Map.Entry<String, String> arg : args.entrySet()) {
            body.append('<').append(arg.getKey()).append('>')
                .append(escape(arg.getValue()))
                .append("</").append(arg.getKey()).append('>');
        }
        return body.append("</u:").append(action).append("></s:Body></s:Envelope>").toString();
    }

    /** DIDL-Lite for CurrentURIMetaData: one video item. */
    public static String metadata(String url, String title, String mime) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
            + "<dc:title>" + escape(title) + "</dc:title>"
            + "<upnp:class>object.item.videoItem</upnp:class>"
            + "<res protocolInfo=\"http-get:*:" + escape(mime) + ":*\">" + escape(url) + "</res>"
            + "</item></DIDL-Lite>";
    }

    /** H:MM:SS for REL_TIME seeks, e.g. 3725.9 gives 1:02:05. */
    public static String timestamp(double seconds) {
        if (!(seconds >= 0) || Double.isInfinite(seconds)) {
            throw new IllegalArgumentException("投屏进度无效");
        }
        long whole = (long) seconds;
        return String.format(Locale.ROOT, "%d:%02d:%02d", whole / 3600, (whole % 3600) / 60, whole % 60);
    }

    /** Seconds from H:MM:SS[.fff]; empty or NOT_IMPLEMENTED gives 0. */
    public static double seconds(String value) {
        if (value == null || value.isEmpty() || value.equals("NOT_IMPLEMENTED")) return 0;
        String[] parts = value.trim().split(":");
        double total = 0;
        for (String part : parts) total = total * 60 + Double.parseDouble(part);
        return total;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
