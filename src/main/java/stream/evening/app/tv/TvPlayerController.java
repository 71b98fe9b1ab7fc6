/*
 * Wraps a single ExoPlayer set up for TV playback: HTTP loads with fixed five-second timeouts and
 * no load retries, video capped at 1920x1080, and a buffer of ten to thirty seconds. Callers open
 * a URI and then drive playback through the play, pause and seek methods. Each of those methods
 * does nothing once release has cleared the player. Player events are logged and passed on to the
 * Listener. Timing fields set in open and seekTo let the player's listener log the time to the
 * first frame and how fast a seek landed.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

final class TvPlayerController {
    /**
     * Callbacks passed on from the player's own listener. onStateChanged fires for both
     * playback-state and is-playing changes, and onEnded follows it when the state becomes ended.
     */
    interface Listener {
        void onStateChanged();
        void onFirstFrame();
        void onEnded();
        void onError(PlaybackException error);
    }

    private static final String TAG = "EveningTvPlayer";
    /**
     * Serves as both the HTTP connect and read timeout, and as the cutoff above which a seek's
     * latency is not logged.
     */
    static final int LOAD_TIMEOUT_MS = 5000;
    static final int MAX_VIDEO_WIDTH = 1920;
    static final int MAX_VIDEO_HEIGHT = 1080;
    /**
     * Used as the minimum buffer and as the amount needed to start or resume after a rebuffer; see
     * createPlayer.
     */
    static final int START_BUFFER_MS = 10_000;
    static final int MAX_BUFFER_MS = 30_000;
    /**
     * Sent as the User-Agent header on every HTTP request the data source makes.
     */
    static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private final Context context;
    private final Listener listener;
    private ExoPlayer player;
    /**
     * Elapsed-realtime stamp in milliseconds taken in open; the base for the first-frame timing
     * log.
     */
    private long openedAt;
    private boolean firstFrame;
    /**
     * Elapsed-realtime stamp in nanoseconds, unlike openedAt. Zero means no seek is being timed.
     */
    private long seekStartedAt;
    private long seekTargetMs;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            Log.i(TAG, "state=" + stateName(state) + " positionMs=" + position());
            listener.onStateChanged();
            if (state == Player.STATE_ENDED) listener.onEnded();
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            Log.i(TAG, "playing=" + playing + " positionMs=" + position());
            listener.onStateChanged();
        }

        @Override
        public void onRenderedFirstFrame() {
            // Only the first rendered frame after each open is timed and logged, but the listener
            // is told on every call.
            if (!firstFrame) {
                firstFrame = true;
                Log.i(TAG, "first_frame ms=" + (SystemClock.elapsedRealtime() - openedAt));
            }
            listener.onFirstFrame();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "error=" + error.getErrorCodeName() + " http=" + httpStatus(error)
                    + " positionMs=" + position(), error);
            listener.onError(error);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
            // Discontinuities with no timed seek before them are ignored.
            if (seekStartedAt == 0) return;
            long elapsed = (SystemClock.elapsedRealtimeNanos() - seekStartedAt) / 1_000_000L;
            // Cleared before the timeout check, so each seek is measured at most once. For
            // example, a seek started 7,000 ms earlier is dropped without a log line.
            seekStartedAt = 0;
            if (elapsed > LOAD_TIMEOUT_MS) return;
            Log.i(TAG, "seek_applied targetMs=" + seekTargetMs + " positionMs=" + now.positionMs
                    + " inMs=" + elapsed);
        }
    };

    TvPlayerController(Context context, Listener listener) {
        // Keeps the application context, so the controller does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        createPlayer();
    }

    ExoPlayer player() { return player; }

    private void createPlayer() {
        // Cross-protocol redirects let an http URL redirect to https and the other way round.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setConnectTimeoutMs(LOAD_TIMEOUT_MS)
                .setReadTimeoutMs(LOAD_TIMEOUT_MS)
                .setAllowCrossProtocolRedirects(true);
        DefaultMediaSourceFactory media = new DefaultMediaSourceFactory(dataSource)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0));
        DefaultTrackSelector tracks = new DefaultTrackSelector(context);
        tracks.setParameters(new DefaultTrackSelector.Parameters.Builder(context)
                .setMaxVideoSize(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT)
                .build());
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(START_BUFFER_MS, MAX_BUFFER_MS, START_BUFFER_MS, START_BUFFER_MS)
                .setBackBuffer(MAX_BUFFER_MS, true)
                .build();
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(media)
                .setTrackSelector(tracks)
                .setLoadControl(load)
                .build();
        player.addListener(playerListener);
    }

    void open(String uri, String format, long positionMs, boolean playWhenReady) {
        if (player == null) return;
        // Timing state is reset before the new item is set, so a seek stamp from the previous item
        // is never logged against this one.
        firstFrame = false;
        seekStartedAt = 0;
        openedAt = SystemClock.elapsedRealtime();
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        // Any other format, null included, leaves the MIME type unset, so the media source factory
        // infers it from the URI.
        if ("hls".equals(format)) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if ("mp4".equals(format)) item.setMimeType(MimeTypes.VIDEO_MP4);
        player.setMediaItem(item.build());
        // A positive start position is seeked before prepare, so loading begins there. It is timed
        // like a user seek.
        if (positionMs > 0) {
            seekStartedAt = SystemClock.elapsedRealtimeNanos();
            seekTargetMs = positionMs;
            player.seekTo(positionMs);
        }
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
        Log.i(TAG, "open format=" + format + " startMs=" + positionMs + " play=" + playWhenReady + " uri=" + uri);
    }

    void toggle() {
        if (player == null) return;
        if (player.getPlayWhenReady()) player.pause();
        else {
            // In the ended state, play alone would not restart playback, so the position goes back
            // to zero first.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
    }

    void play() {
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        player.play();
    }

    void pause() { if (player != null) player.pause(); }

    void seekBy(long deltaMs) {
        if (player == null) return;
        // The sum is floored at zero here and clamped to the duration in seekTo. For example, at
        // 5,000 ms a delta of -10,000 ms seeks to 0.
        seekTo(Math.max(0, player.getCurrentPosition() + deltaMs));
    }

    void seekTo(long positionMs) {
        if (player == null) return;
        long duration = duration();
        long target = Math.max(0, positionMs);
        // The target is clamped only when the duration is known. With a duration of 0 the target
        // passes through unchanged.
        if (duration > 0 && target > duration) target = duration;
        seekStartedAt = SystemClock.elapsedRealtimeNanos();
        seekTargetMs = target;
        Log.i(TAG, "seek_request fromMs=" + player.getCurrentPosition() + " targetMs=" + target);
        player.seekTo(target);
    }

    /**
     * Floored at zero, and 0 after release.
     */
    long position() { return player != null ? Math.max(0, player.getCurrentPosition()) : 0; }

    long duration() {
        if (player == null) return 0;
        long duration = player.getDuration();
        // TIME_UNSET and any other negative value map to 0, which callers treat as unknown.
        return duration == C.TIME_UNSET || duration < 0 ? 0 : duration;
    }

    boolean isPlaying() { return player != null && player.isPlaying(); }
    boolean playWhenReady() { return player != null && player.getPlayWhenReady(); }
    int state() { return player == null ? Player.STATE_IDLE : player.getPlaybackState(); }

    void release() {
        if (player == null) return;
        // The listener is removed before release, so no further callbacks reach the Listener.
        // Nulling player then turns every other method into a no-op.
        player.removeListener(playerListener);
        player.release();
        player = null;
        Log.i(TAG, "release");
    }

    /**
     * Walks the cause chain for an HTTP response-code exception and returns its status, such as
     * 404. Returns 0 when error is null or no such cause exists.
     */
    static int httpStatus(PlaybackException error) {
        if (error == null) return 0;
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            }
            cause = cause.getCause();
        }
        return 0;
    }

    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "idle";
            case Player.STATE_BUFFERING: return "buffering";
            case Player.STATE_READY: return "ready";
            case Player.STATE_ENDED: return "ended";
            default: return "unknown";
        }
    }
}
