/*
 * Describes one renderer's AVTransport control endpoint and is immutable once built. parse reads a
 * device description along with the URL it came from and the address that sent it. It scans every
 * device element and returns the first MediaRenderer that has an AVTransport service of version 1
 * to 3 with a control URL. That control URL is resolved against URLBase or the location and then
 * validated against the source address. parse returns null when no device qualifies.
 */
package stream.evening.app.dlna;

import java.net.InetAddress;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Renderer {
    /**
     * The UDN, or the description's location when no UDN is given; DlnaPlugin uses it as the
     * device key.
     */
    public final String id;
    public final String name;
    /**
     * The exact serviceType found, reused in the SOAP envelope and the SOAPAction.
     */
    public final String service;
    public final URL control;
    public final InetAddress address;

    Renderer(String id, String name, String service, URL control, InetAddress address) {
        this.id = id;
        this.name = name;
        this.service = service;
        this.control = control;
        this.address = address;
    }

    public static Renderer parse(String xml, URL location, InetAddress source) throws Exception {
        Element root = UpnpXml.parse(xml).getDocumentElement();
        String base = UpnpXml.child(root, "URLBase");
        URL baseUrl = base.isEmpty() ? location : new URL(location, base);
        // Matches device elements at any depth, embedded devices included, in document order.
        NodeList devices = root.getElementsByTagNameNS("*", "device");
        for (int d = 0; d < devices.getLength(); d++) {
            Element device = (Element) devices.item(d);
            if (!UpnpXml.child(device, "deviceType").startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) continue;
            // Only the device's direct children are walked here, so an embedded device's
            // serviceList is never credited to its parent.
            for (Node node = device.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element) || !"serviceList".equals(node.getLocalName())) continue;
                NodeList services = ((Element) node).getElementsByTagNameNS("*", "service");
                for (int s = 0; s < services.getLength(); s++) {
                    Element service = (Element) services.item(s);
                    String type = UpnpXml.child(service, "serviceType");
                    if (type.matches("urn:schemas-upnp-org:service:AVTransport:[1-3]")) {
                        String path = UpnpXml.child(service, "controlURL");
                        if (path.isEmpty()) continue;
                        URL control = new URL(baseUrl, path);
                        // A control URL that fails validation throws and aborts the whole parse
                        // rather than skipping to the next service.
                        LanHttp.validate(control, source);
                        String id = UpnpXml.child(device, "UDN");
                        String name = UpnpXml.child(device, "friendlyName");
                        // When friendlyName is empty, the source IP address is used as the name.
                        return new Renderer(id.isEmpty() ? location.toString() : id,
                            name.isEmpty() ? source.getHostAddress() : name,
                            type,
                            control,
                            source);
                    }
                }
            }
        }
        return null;
    }
}
