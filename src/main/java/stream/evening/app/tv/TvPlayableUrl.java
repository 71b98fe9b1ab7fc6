/*
 * Decides whether an episode can be played directly and normalises its format to hls or mp4. A
 * declared format is tried first, then the lowercased URL path extension, after an http(s) check.
 */
package stream.evening.app.tv;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/** Decides which episode URLs and formats can be played directly. */
public final class TvPlayableUrl {
    private TvPlayableUrl() { }

    /** Returns the normalised player format, or null when playback is unsupported. */
    public static String formatOf(TvModels.TvEpisode episode) {
        // Resolver-backed episodes never get a format, whatever their URL.
        if (episode == null || episode.resolve) return null;
        return formatOf(episode.url, episode.format);
    }

    /** Returns the normalised player format from a direct URL and declared episode format. */
    public static String formatOf(String url, String declaredFormat) {
        if (!isHttpUrl(url)) return null;
        // The declared format wins over the path: a declared "M3U8 " becomes hls even for a .mp4
        // path, while an unknown one such as flv falls through to the path.
        String format = declaredFormat == null
                ? "" : declaredFormat.trim().toLowerCase(Locale.ROOT);
        if (format.equals("hls") || format.equals("m3u8")
                || format.equals("application/x-mpegurl")
                || format.equals("application/vnd.apple.mpegurl")) return "hls";
        if (format.equals("mp4") || format.equals("video/mp4")) return "mp4";
        // The path excludes the query, so a.MP4?t=1 gives /a.mp4 and maps to mp4.
        String path = pathOf(url);
        if (path.endsWith(".m3u8")) return "hls";
        if (path.endsWith(".mp4")) return "mp4";
        return null;
    }

    public static boolean playable(TvModels.TvEpisode episode) {
        return formatOf(episode) != null;
    }

    public static int firstPlayableEpisode(TvModels.TvRoute route) {
        if (route == null) return -1;
        for (int index = 0; index < route.episodes.size(); index++) {
            if (playable(route.episodes.get(index))) return index;
        }
        return -1;
    }

    public static boolean isHttpUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            URL url = new URL(value);
            String scheme = url.getProtocol();
            String host = url.getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && !host.isEmpty();
        } catch (MalformedURLException error) {
            return false;
        }
    }

    private static String pathOf(String value) {
        try {
            String path = new URL(value).getPath();
            return path == null ? "" : path.toLowerCase(Locale.ROOT);
        } catch (MalformedURLException error) {
            return "";
        }
    }
}
