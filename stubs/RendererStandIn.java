/*
 * STAND-IN: DLNA renderers (a TV is a device, so it is not rebuilt). One process plays any number of
 * MediaRenderer:1 devices on one LAN address: it answers SSDP M-SEARCH for MediaRenderer:1 and
 * AVTransport:1 with a LOCATION each, serves their device descriptions, and takes the AVTransport
 * SOAP actions the app sends (SetAVTransportURI, Play, Pause, Stop, Seek REL_TIME,
 * GetPositionInfo, GetTransportInfo), keeping each device's transport state, URI and position. An
 * action it can't take gets a SOAP fault with a UPnP errorCode. It plays nothing.
 *
 * Alone, inside the LAN namespace (build/lan.sh):
 *   ip netns exec evening-lan java stubs/RendererStandIn.java 192.168.77.1 客厅电视 卧室电视 '!走廊电视'
 * A name starting with "!" is a device whose control URL names another host (192.168.77.2).
 */
package stream.evening.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs any number of fake renderers on one address. A daemon thread answers SSDP M-SEARCH on port
 * 1900 with one reply per device. An HTTP server on a free port serves /device/n.xml descriptions
 * and takes /control/n SOAP actions. Each Device keeps its own state, URI and position, and each
 * control request locks that Device while it acts and replies. The position is worked out from
 * nanoTime since the last Play or Seek, capped at a fixed 600-second track.
 */
public final class RendererStandIn implements AutoCloseable {
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final double DURATION = 600;

    private final String address;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final List<Device> devices = new ArrayList<>();

    /** Each name is one device; "!name" names another host in its control URL. */
    public RendererStandIn(String address, String... names) throws IOException {
        this.address = address;
        for (String name : names) {
            devices.add(new Device(devices.size(), name.replaceFirst("^!", ""), name.startsWith("!")));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1900));
        Thread listener = new Thread(this::listen, "renderer-ssdp");
        listener.setDaemon(true);
        listener.start();
    }

    public static void main(String[] args) throws Exception {
        String[] names = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[]{"客厅电视"};
        new RendererStandIn(args.length > 0 ? args[0] : "192.168.77.1", names);
        System.out.println("renderers on " + (args.length > 0 ? args[0] : "192.168.77.1") + ":1900");
        Thread.currentThread().join();
    }

    /** Where device n's description is. */
    public String location(int n) {
        return "http://" + address + ":" + http.getAddress().getPort() + "/device/" + n + ".xml";
    }

    /** The transport state of device n, as the app left it. */
    public String state(int n) {
        return devices.get(n).state;
    }

    @Override public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void listen() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !st.find()) continue;
                String target = st.group(1);
                // Only these three search targets get an answer, and it goes out at once. A real
                // UPnP device also answers upnp:rootdevice and its own uuid, waits a random time
                // up to MX before replying, and sends NOTIFY announcements, which this stub never
                // does.
                if (!target.equals(RENDERER) && !target.equals(TRANSPORT) && !target.equals("ssdp:all")) continue;
                for (Device device : devices) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: " + location(device.index) + "\r\n"
                            + "SERVER: Linux/6 UPnP/1.0 EveningStandIn/1.0\r\nST: " + target + "\r\n"
                            + "USN: " + device.udn() + "::" + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException error) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = Pattern.compile("/(device|control)/(\\d+)(\\.xml)?").matcher(exchange.getRequestURI().getPath());
            // The description advertises /scpd/n.xml and /event/n, but both get 404 here. A real
            // renderer serves its service description at the first and takes GENA event
            // subscriptions at the second.
            if (!path.matches() || Integer.parseInt(path.group(2)) >= devices.size()) {
                send(exchange, 404, "not found");
                return;
            }
            Device device = devices.get(Integer.parseInt(path.group(2)));
            if (path.group(1).equals("device")) {
                send(exchange, 200, device.description(address, http.getAddress().getPort()));
                return;
            }
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replaceAll(".*#|\"", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (device) {
                String result = device.act(action, body);
                if (result.startsWith("fault:")) {
                    send(exchange, 500, fault(result.substring(6)));
                } else {
                    send(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                            + "<u:" + action + "Response xmlns:u=\"" + TRANSPORT + "\">" + result + "</u:" + action + "Response>"
                            + "</s:Body></s:Envelope>");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String fault(String code) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>Action failed</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static final class Device {
        final int index;
        final String name;
        final boolean foreignControl;
        String state = "NO_MEDIA_PRESENT";
        String uri = "";
        double position;
        long playingSince;

        Device(int index, String name, boolean foreignControl) {
            this.index = index;
            this.name = name;
            this.foreignControl = foreignControl;
        }

        String udn() {
            return "uuid:evening-stand-in-" + index;
        }

        String description(String address, int port) {
            String control = (foreignControl ? "http://192.168.77.2:" + port : "") + "/control/" + index;
            return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + name + "</friendlyName>"
                    + "<UDN>" + udn() + "</UDN><serviceList><service><serviceType>" + TRANSPORT + "</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>" + control + "</controlURL>"
                    + "<SCPDURL>/scpd/" + index + ".xml</SCPDURL><eventSubURL>/event/" + index + "</eventSubURL>"
                    + "</service></serviceList></device></root>";
        }

        /** The answer's arguments, or "fault:" and a UPnP error code. */
        String act(String action, String body) {
            // InstanceID is never read, so any value is taken as the one instance. A real
            // AVTransport answers an unknown InstanceID with fault 718.
            double now = position();
            switch (action) {
                case "SetAVTransportURI":
                    uri = argument(body, "CurrentURI");
                    state = "STOPPED";
                    position = 0;
                    return "";
                case "Play":
                    if (uri.isEmpty()) return "fault:701";
                    position = now;
                    playingSince = System.nanoTime();
                    state = "PLAYING";
                    return "";
                case "Pause":
                    if (!state.equals("PLAYING")) return "fault:701";
                    position = now;
                    state = "PAUSED_PLAYBACK";
                    return "";
                case "Stop":
                    if (!uri.isEmpty()) state = "STOPPED";
                    position = 0;
                    return "";
                case "Seek":
                    if (!argument(body, "Unit").equals("REL_TIME")) return "fault:710";
                    if (uri.isEmpty()) return "fault:701";
                    double target = seconds(argument(body, "Target"));
                    if (target < 0 || target > DURATION) return "fault:711";
                    position = target;
                    playingSince = System.nanoTime();
                    return "";
                case "GetPositionInfo":
                    return "<Track>1</Track><TrackDuration>" + time(DURATION) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                            + "<TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + time(now) + "</RelTime>"
                            + "<AbsTime>NOT_IMPLEMENTED</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
                case "GetTransportInfo":
                    return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                default:
                    return "fault:401";
            }
        }

        private double position() {
            if (!state.equals("PLAYING")) return position;
            return Math.min(DURATION, position + (System.nanoTime() - playingSince) / 1e9);
        }
    }

    private static String argument(String body, String name) {
        Matcher value = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(body);
        return value.find() ? value.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    private static double seconds(String value) {
        try {
            double total = 0;
            for (String part : value.split(":")) total = total * 60 + Double.parseDouble(part);
            return total;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    private static String time(double seconds) {
        long whole = (long) seconds;
        return String.format(Locale.ROOT, "%d:%02d:%02d", whole / 3600, (whole % 3600) / 60, whole % 60);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
