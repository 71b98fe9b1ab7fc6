/*
 * Runs one search across a list of providers, starting at most `concurrency` requests at a time
 * and starting the next queued provider whenever one settles. Each provider moves QUEUED → ACTIVE
 * → SETTLED through `states`. It settles once, by whichever comes first: its completion, its own
 * deadline, or the end of the whole search. A single total deadline, armed in `start()`, abandons
 * whatever is still open. `cancel()` does the same, and both report those providers to the
 * listener as failures. All shared state is changed under the scheduler's monitor, and `closed`
 * makes every later callback, timeout and completion a no-op.
 */
package stream.evening.app.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Search across all providers: bounded concurrency, per-source and total
 *  deadlines, backfill, and call cancellation, driven by an injected starter,
 *  listener and clock. */
public final class TvSearchScheduler {
  /**
   * Defaults used by the public constructor; the package-private constructor accepts any positive
   * values.
   */
  public static final int CONCURRENCY = 4;
  public static final long SOURCE_TIMEOUT_MS = 6_000;
  public static final long TOTAL_TIMEOUT_MS = 12_000;
  /**
   * Failure message given to every unsettled provider when `cancel()` abandons the search.
   */
  public static final String CANCELLED_MESSAGE = "搜索已取消";

  /**
   * Result for one provider passed to `Listener.onSettled`; a failed outcome always carries a
   * fresh empty film list, and `started` is false only for providers abandoned before they were
   * launched.
   */
  public static final class Outcome {
    public final String provider;
    public final boolean ok;
    public final List<TvModels.TvFilm> films;
    public final String message;
    public final long ms;
    public final boolean started;
    private Outcome(String provider, boolean ok, List<TvModels.TvFilm> films, String message,
            long ms, boolean started) {
      this.provider = provider;
      this.ok = ok;
      this.films = films;
      this.message = message;
      this.ms = ms;
      this.started = started;
    }
    static Outcome ok(String provider, List<TvModels.TvFilm> films, long ms) {
      // A null film list from a starter becomes an empty list, so listeners never see null
      // `films`.
      return new Outcome(provider, true, films == null ? new ArrayList<>() : films, "", ms, true);
    }
    static Outcome failed(String provider, String message, long ms, boolean started) {
      return new Outcome(provider, false, new ArrayList<>(),
          message == null ? "" : message, ms, started);
    }
  }

  public interface Listener {
    void onStart(String provider);
    void onSettled(Outcome outcome);
    void onFinished(boolean cancelled);
  }

  /** Completion handed to the starter for a single source. */
  public interface Completion {
    void succeed(List<TvModels.TvFilm> films);
    void fail(String message);
  }

  public interface Call {
    void cancel();
  }

  public interface Starter {
    /** Start the request; may return null when there is no call to cancel. */
    Call start(String provider, Completion completion);
  }

  public interface Clock {
    long now();
    Object postDelayed(Runnable task, long delayMs);
    void cancel(Object token);
  }

  /**
   * A provider only moves forward through these states; SETTLED is final and is what makes late
   * completions and timeouts ignorable.
   */
  private enum State {QUEUED, ACTIVE, SETTLED}

  private final List<String> providers;
  private final int concurrency;
  private final long sourceTimeoutMs;
  private final long totalTimeoutMs;
  private final Starter starter;
  private final Listener listener;
  private final Clock clock;

  private final Map<String, State> states = new LinkedHashMap<>();
  private final Map<String, Long> startedAt = new HashMap<>();
  private final Map<String, Call> calls = new HashMap<>();
  private final Map<String, Object> deadlines = new HashMap<>();
  private Object totalDeadline;
  /**
   * `cursor` indexes the next queued provider in `providers`, while `active` counts
   * launched-but-unsettled providers and `settled` counts finished ones.
   */
  private int cursor;
  private int active;
  private int settled;
  private boolean started;
  private boolean closed;

  TvSearchScheduler(List<String> providers, int concurrency, long sourceTimeoutMs,
      long totalTimeoutMs, Starter starter, Listener listener, Clock clock) {
    if (providers == null) throw new IllegalArgumentException("providers");
    if (concurrency < 1) throw new IllegalArgumentException("concurrency");
    if (sourceTimeoutMs <= 0 || totalTimeoutMs <= 0) throw new IllegalArgumentException("timeouts");
    if (starter == null || listener == null || clock == null) {
      throw new IllegalArgumentException("collaborators");
    }
    // Provider names key every map, so they must be non-empty and unique; the list is copied so
    // later changes by the caller cannot shift `cursor`.
    this.providers = new ArrayList<>(providers);
    this.concurrency = concurrency;
    this.sourceTimeoutMs = sourceTimeoutMs;
    this.totalTimeoutMs = totalTimeoutMs;
    this.starter = starter;
    this.listener = listener;
    this.clock = clock;
    for (String provider : this.providers) {
      if (provider == null || provider.isEmpty()) throw new IllegalArgumentException("provider");
      if (states.put(provider, State.QUEUED) != null) {
        throw new IllegalArgumentException("duplicate provider " + provider);
      }
    }
  }

  public TvSearchScheduler(List<String> providers, Starter starter, Listener listener, Clock clock) {
    this(providers, CONCURRENCY, SOURCE_TIMEOUT_MS, TOTAL_TIMEOUT_MS, starter, listener, clock);
  }

  public synchronized void start() {
    if (started || closed) return;
    started = true;
    // With no providers the search finishes at once and no total deadline is ever posted.
    if (providers.isEmpty()) {
      finish(false);
      return;
    }
    totalDeadline = clock.postDelayed(this::onTotalTimeout, totalTimeoutMs);
    pump();
  }

  public synchronized void cancel() {
    if (closed) return;
    abandon(CANCELLED_MESSAGE, true);
  }

  public synchronized boolean isCancelled() {
    return closed;
  }

  /** Backfill: launch queued providers until active == concurrency or none
   *  remain. */
  private void pump() {
    // With 6 providers and concurrency 4, the first pump launches indices 0–3 and leaves cursor at
    // 4; each later settle calls pump again to launch one more.
    while (!closed && active < concurrency && cursor < providers.size()) {
      start(providers.get(cursor++));
    }
  }

  /**
   * Marks the provider active before notifying the listener, so a listener that calls `cancel()`
   * here sees it as started and abandons it with `started` true.
   */
  private void start(String provider) {
    states.put(provider, State.ACTIVE);
    startedAt.put(provider, clock.now());
    active++;
    listener.onStart(provider);
    if (closed) return; // listener cancelled the whole search: never start a request
    // The deadline is posted before the request, so a completion delivered synchronously inside
    // `starter.start` still finds a token for `settle` to cancel.
    deadlines.put(provider, clock.postDelayed(() -> onSourceTimeout(provider), sourceTimeoutMs));
    Call call;
    try {
      call = starter.start(provider, new Completion() {
        @Override
        public void succeed(List<TvModels.TvFilm> films) {
          complete(provider, Outcome.ok(provider, films, elapsed(provider)));
        }

        @Override
        public void fail(String message) {
          complete(provider, Outcome.failed(provider, message, elapsed(provider), true));
        }
      });
    } catch (RuntimeException error) {
      // Synchronous starter failure settles the source as a failure.
      complete(provider, Outcome.failed(provider, messageOf(error), elapsed(provider), true));
      return;
    }
    if (call == null) return; // nothing to keep for cancellation
    // The starter may complete synchronously, or the search may close while it runs; in either
    // case the returned call is no longer needed and is cancelled instead of stored.
    if (closed || states.get(provider) == State.SETTLED) {
      call.cancel();
    } else {
      calls.put(provider, call);
    }
  }

  /**
   * Completions may arrive on any thread; the ACTIVE check makes the first of completion, source
   * timeout or abandon the only one reported.
   */
  private synchronized void complete(String provider, Outcome outcome) {
    if (closed) return;
    if (states.get(provider) != State.ACTIVE) return; // duplicate / timeout already won
    settle(provider, outcome);
  }

  /**
   * Counters are updated before the listener runs, so re-entrant calls see consistent numbers; the
   * search finishes once `settled` reaches the provider count, otherwise freed slots are refilled.
   */
  private void settle(String provider, Outcome outcome) {
    states.put(provider, State.SETTLED);
    settled++;
    active--;
    cancelDeadline(provider);
    calls.remove(provider);
    listener.onSettled(outcome);
    if (closed) return; // listener cancelled the search from within the callback
    if (settled >= providers.size()) {
      finish(false);
    } else {
      pump();
    }
  }

  /**
   * Cancels the in-flight call, then settles the provider as a failure carrying a message based on
   * the configured source timeout.
   */
  private synchronized void onSourceTimeout(String provider) {
    if (closed) return;
    if (states.get(provider) != State.ACTIVE) return; // a real completion already won
    deadlines.remove(provider);
    cancelCall(provider);
    settle(provider, Outcome.failed(provider, sourceTimeoutMessage(sourceTimeoutMs),
        elapsed(provider), true));
  }

  private synchronized void onTotalTimeout() {
    if (closed) return;
    totalDeadline = null;
    abandon(batchTimeoutMessage(totalTimeoutMs), false);
  }

  /**
   * `closed` is set first so completions and timeouts triggered by the cancellations below return
   * early; providers never launched are reported with elapsed 0 and `started` false.
   */
  private void abandon(String message, boolean cancelled) {
    closed = true;
    cancelTotalDeadline();
    for (String provider : providers) {
      if (states.get(provider) == State.SETTLED) continue;
      cancelDeadline(provider);
      cancelCall(provider);
      states.put(provider, State.SETTLED);
      settled++;
      listener.onSettled(Outcome.failed(provider, message, elapsed(provider),
          startedAt.containsKey(provider)));
    }
    listener.onFinished(cancelled);
  }

  private void finish(boolean cancelled) {
    // Returning here matters because abandon has already reported `onFinished`, so the listener is
    // notified only once.
    if (closed) return; // a listener callback already abandoned the search
    closed = true;
    cancelTotalDeadline();
    listener.onFinished(cancelled);
  }

  private synchronized long elapsed(String provider) {
    Long start = startedAt.get(provider);
    // Elapsed time is clamped at zero, so a clock that steps backwards never yields a negative
    // duration.
    return start == null ? 0 : Math.max(0, clock.now() - start);
  }

  private void cancelDeadline(String provider) {
    Object token = deadlines.remove(provider);
    if (token != null) clock.cancel(token);
  }

  private void cancelCall(String provider) {
    Call call = calls.remove(provider);
    if (call != null) call.cancel();
  }

  private void cancelTotalDeadline() {
    Object token = totalDeadline;
    totalDeadline = null;
    if (token != null) clock.cancel(token);
  }

  static String sourceTimeoutMessage(long ms) {
    return "搜索超时：片源超过 " + seconds(ms) + " 秒未响应";
  }

  static String batchTimeoutMessage(long ms) {
    return "搜索超时：整体超过 " + seconds(ms) + " 秒未完成";
  }

  /**
   * Whole seconds print without decimals and others with one: 6000 gives "6", and 1500 gives
   * "1.5".
   */
  private static String seconds(long ms) {
    double value = ms / 1000.0;
    if (value == Math.rint(value)) {
      return String.format(Locale.ROOT, "%d", (long) value);
    }
    return String.format(Locale.ROOT, "%.1f", value);
  }

  private static String messageOf(Throwable error) {
    String message = error.getMessage();
    // Exceptions with no message fall back to a fixed generic failure text, so outcomes never
    // carry an empty message from a thrown error.
    return message == null || message.isEmpty() ? "请求失败，请稍后重试" : message;
  }
}
