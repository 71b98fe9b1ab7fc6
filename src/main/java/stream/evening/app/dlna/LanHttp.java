/*
 * Sends HTTP and SOAP requests to renderers and only talks to LAN addresses. validate pins a URL
 * to the IP address the device was discovered from, and request reapplies it before every
 * connection. request also refuses redirects, limits time and response size, and turns HTTP
 * errors, UPnP errorCode values and SOAP Faults into exceptions. soap derives the envelope and
 * SOAPAction from a Renderer and hands them to request, with connections coming from an injected
 * factory.
 */
package stream.evening.app.dlna;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.w3c.dom.Element;

public final class LanHttp {
    /**
     * Lets the caller decide how connections are opened; DlnaPlugin opens them through a specific
     * Network.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    private final ConnectionFactory connections;

    public LanHttp(ConnectionFactory connections) {
        this.connections = connections;
    }

    /**
     * True for site-local, link-local, and IPv6 unique local fc00::/7, while loopback, wildcard
     * and multicast addresses are excluded. Masking with 0xfe keeps both fc and fd: for fd12::1,
     * 0xfd & 0xfe gives 0xfc, so the address passes.
     */
    public static boolean isLan(InetAddress address) {
        byte[] bytes = address.getAddress();
        return !address.isLoopbackAddress() &&
            !address.isAnyLocalAddress() &&
            !address.isMulticastAddress() &&
            (address.isSiteLocalAddress() ||
                address.isLinkLocalAddress() ||
                (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc));
    }

    public static void validate(URL url, InetAddress advertiser) throws Exception {
        if (
            (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) ||
            url.getUserInfo() != null ||
            url.getRef() != null ||
            !isLan(advertiser)
        ) {
            throw new IllegalArgumentException("设备地址不在局域网内");
        }
        // Brackets are stripped so an IPv6 literal such as [fe80::1] passes the literal check and
        // parses in getByName.
        String host = url.getHost().replace("[", "").replace("]", "");
        if (!host.matches("[0-9.]+") && !host.contains(":")) {
            throw new IllegalArgumentException("设备须公布局域网 IP 地址");
        }
        // Since host is a literal, getByName parses it without a name lookup.
        if (!InetAddress.getByName(host).equals(advertiser)) {
            throw new IllegalArgumentException("设备控制地址与发现地址不一致");
        }
    }

    public String request(URL url, InetAddress address, String action, String body) throws Exception {
        validate(url, address);
        HttpURLConnection connection = connections.open(url);
        // A 3xx status is rejected below instead of being followed, so a request never leaves the
        // validated host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(4_000);
        try {
            // A null body sends a plain GET without SOAP headers. Otherwise the request is a POST
            // with a quoted SOAPAction such as "urn:schemas-upnp-org:service:AVTransport:1#Play".
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IllegalStateException("不支持设备地址重定向");
            // A declared length over 256 KiB is rejected before reading. An unknown length (-1)
            // passes, and the read loop enforces the same cap.
            if (connection.getContentLengthLong() > 262_144) {
                throw new IllegalStateException("设备响应过大");
            }
            // Error statuses read the error stream, which may be null; the text is then empty.
            try (InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The total read time is capped at five seconds on top of the per-read timeout,
                // but it is checked only after each read returns.
                long deadline = System.nanoTime() + 5_000_000_000L;
                if (raw != null) {
                    int read;
                    while ((read = raw.read(buffer)) != -1) {
                        if (bytes.size() + read > 262_144 || System.nanoTime() > deadline) {
                            throw new IllegalStateException("设备响应过大或超时");
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                String text = bytes.toString(StandardCharsets.UTF_8.name());
                String code = "";
                // On error statuses the errorCode is parsed only if possible. A body that fails to
                // parse leaves the code empty, so the message reports the HTTP status.
                if (status >= 400) {
                    try {
                        code = UpnpXml.text(UpnpXml.parse(text).getDocumentElement(), "errorCode");
                    } catch (Exception ignored) {}
                } else if (body != null && !text.trim().isEmpty()) {
                    Element root = UpnpXml.parse(text).getDocumentElement();
                    code = UpnpXml.text(root, "errorCode");
                    if (code.isEmpty() && root.getElementsByTagNameNS("*", "Fault").getLength() > 0) {
                        throw new IllegalStateException("电视返回了不支持此操作的 SOAP 错误");
                    }
                }
                if (status >= 400 || !code.isEmpty()) {
                    // The message shows the UPnP code when known, otherwise the HTTP status; for
                    // example 500 with errorCode 701 gives UPnP 701, and a bare 404 gives HTTP
                    // 404.
                    throw new IllegalStateException("电视拒绝操作（" + (code.isEmpty() ? "HTTP " + status : "UPnP " + code) + "）");
                }
                return text;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The SOAPAction is the exact service type, then #, then the action name.
     */
    public String soap(Renderer renderer, String action, Map<String, String> values) throws Exception {
        return request(
            renderer.control,
            renderer.address,
            renderer.service + "#" + action,
            UpnpXml.envelope(renderer.service, action, values)
        );
    }
}
