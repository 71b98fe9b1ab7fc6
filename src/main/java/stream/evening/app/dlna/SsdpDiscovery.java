/*
 * Finds DLNA media renderers on the local Wi-Fi or Ethernet network in two phases. discover first
 * multicasts SSDP M-SEARCH requests from a UDP socket bound to the network chosen by network, and
 * collects LOCATION URLs from LAN replies. It then fetches and parses each device description in
 * parallel over that same network. The socket sits in a volatile field only while listening, so
 * cancel, called from another thread, can close it and end that phase early.
 */
package stream.evening.app.dlna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class SsdpDiscovery {
    private final Context context;
    private volatile DatagramSocket socket;

    public SsdpDiscovery(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Returns the first network, in the order ConnectivityManager reports them, that has Wi-Fi or
     * Ethernet transport. VPNs and networks without capabilities are skipped, and a device on
     * cellular alone gets the IllegalStateException.
     */
    public static Network network(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return n;
        }
        throw new IllegalStateException("请先连接与电视相同的 Wi-Fi");
    }

    public List<Renderer> discover() throws Exception {
        Network network = network(context);
        WifiManager.MulticastLock lock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createMulticastLock("evening-dlna-discovery");
        // Without reference counting, the single release in the finally block frees the lock.
        lock.setReferenceCounted(false);
        lock.acquire();
        Map<String, InetAddress> locations = new LinkedHashMap<>();
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            // Binding keeps the search and its replies on the LAN interface even when another
            // network is the default.
            network.bindSocket(udp);
            // Each receive blocks at most 400 ms, so the loop below rechecks its deadline, cap and
            // interrupt flag at that interval. If cancel closes the socket, receive throws a
            // SocketException that leaves discover.
            udp.setSoTimeout(400);
            // 对每个搜索目标发送两轮 SSDP M-SEARCH 多播
            String[] targets = {"urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:service:AVTransport:1"};
            // Two rounds over two search targets send four datagrams to port 1900, so one dropped
            // UDP packet does not hide a device.
            for (int i = 0; i < 2; i++) {
                for (String st : targets) {
                    byte[] payload = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    // The evening.ssdp.target setting sends the search elsewhere than the SSDP group.
                    udp.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(System.getProperty("evening.ssdp.target", "239.255.255.250")), 1900));
                }
            }
            // Listening lasts 4.5 s, past the two-second MX reply window. With the 400 ms timeout,
            // a silent network gives about eleven empty polls.
            long deadline = System.nanoTime() + 4_500_000_000L;
            byte[] buffer = new byte[8192];
            // 只收集来自局域网且 LOCATION 通过校验的响应
            while (System.nanoTime() < deadline && locations.size() < 32 && !Thread.currentThread().isInterrupted()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { udp.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
                if (!LanHttp.isLan(packet.getAddress())) continue;
                // The String must be built before the next receive, because every packet reuses
                // the same buffer.
                String response = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                if (!response.startsWith("HTTP/1.1 200")) continue;
                for (String line : response.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    // Header names match case-insensitively, so LOCATION: and Location: are both
                    // taken. A URL that fails LanHttp.validate against the sender is dropped
                    // silently.
                    if (colon < 0 || !line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("location")) continue;
                    String value = line.substring(colon + 1).trim();
                    // Keying by the URL string collapses duplicate replies from the repeated
                    // searches. A repeat keeps its first position but takes the latest sender
                    // address.
                    try { LanHttp.validate(new URL(value), packet.getAddress()); locations.put(value, packet.getAddress()); } catch (Exception ignored) {}
                }
            }
        } finally {
            // Clearing the field first turns a later cancel into a no-op instead of a second
            // close.
            socket = null;
            if (lock.isHeld()) lock.release();
        }
        // Up to four descriptions are fetched at once, each through the bound network's
        // openConnection so requests stay on the LAN.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Callable<Renderer>> tasks = new ArrayList<>();
            locations.forEach((location, address) -> tasks.add(() -> {
                URL url = new URL(location);
                LanHttp http = new LanHttp(u -> (HttpURLConnection) network.openConnection(u));
                return Renderer.parse(http.request(url, address, null, null), url, address);
            }));
            Map<String, Renderer> found = new LinkedHashMap<>();
            // invokeAll waits at most 8 s for all tasks together and cancels those still running.
            // Their get then throws and is skipped, like any fetch or parse failure.
            for (Future<Renderer> future : pool.invokeAll(tasks, 8, TimeUnit.SECONDS)) {
                // Keying by renderer id merges one device reached through several locations; null
                // parse results are ignored.
                try { Renderer renderer = future.get(); if (renderer != null) found.put(renderer.id, renderer); }
                catch (Exception ignored) {}
            }
            return new ArrayList<>(found.values());
        } finally { pool.shutdownNow(); }
    }

    /**
     * Only the listening phase reacts. Once discover has cleared the field, description fetches
     * run until they finish or hit the 8 s limit.
     */
    public void cancel() {
        DatagramSocket active = socket;
        if (active != null) active.close();
    }
}
