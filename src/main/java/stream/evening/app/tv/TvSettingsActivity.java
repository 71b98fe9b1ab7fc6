package stream.evening.app.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stream.evening.app.R;
import stream.evening.app.update.ApkUpdater;

/** \u6211\u7684\u9875\uff1a\u7248\u672c\u66f4\u65b0\u3001\u7ebf\u8def\u5f53\u524d\u72b6\u6001\u3001\u81ea\u52a8\u4e0b\u4e00\u96c6\u548c\u672c\u5730\u5907\u4efd\u3002 */
public class TvSettingsActivity extends Activity {
    private static final String TAG = "EveningTvSettings";
    private static final int REQUEST_BACKUP = 41;

    /**
     * Update flow: CHECKING ends in CURRENT, UNSUPPORTED, AVAILABLE or ERROR; AVAILABLE goes to
     * DOWNLOADING, which ends in READY or ERROR.
     */
    private enum Phase { CHECKING, CURRENT, AVAILABLE, UNSUPPORTED, DOWNLOADING, READY, ERROR }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TvFocus focus = new TvFocus();
    private final Map<String, TextView> sourceViews = new LinkedHashMap<>();
    /**
     * One daemon worker runs downloads and backup imports one at a time, in submission order, so
     * an import queued behind a download waits for it. Being a daemon, it never keeps the process
     * alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "evening-tv-settings");
        thread.setDaemon(true);
        return thread;
    });

    private TextView versionView;
    private TextView updateStatus;
    private TextView updateNotes;
    private TextView updateLast;
    private TextView checkButton;
    private TextView installButton;
    private TextView sourcesStatus;
    private TextView autoNextView;
    private TextView backupButton;
    private TextView backupStatus;
    private LinearLayout sourcesContainer;
    private TvApiClient api;
    private TvSources sources;
    private TvStore store;
    private TvApiClient.Call updateCall;
    private File downloaded;
    private TvUpdate.Release release;
    private int installedCode;
    private Phase phase = Phase.CHECKING;
    private int progress;
    private String message = "";
    private String installedName = "";
    private Set<String> enabledSources = new HashSet<>();
    private boolean importingBackup;
    private boolean initialFocusApplied;
    private boolean pickerStarted;
    private long pickerStartedAt;
    private TvFocus.Target checkTarget;
    /**
     * Does nothing once onActivityResult or onResume has cleared the flag.
     */
    private final Runnable pickerWatchdog = () -> {
        if (!pickerStarted) return;
        pickerStarted = false;
        backupStatus.setText(R.string.tv_settings_backup_unavailable);
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_settings);
        versionView = findViewById(R.id.tv_settings_version);
        updateStatus = findViewById(R.id.tv_settings_update_status);
        updateNotes = findViewById(R.id.tv_settings_update_notes);
        updateLast = findViewById(R.id.tv_settings_update_last);
        checkButton = findViewById(R.id.tv_settings_update_check);
        installButton = findViewById(R.id.tv_settings_update_install);
        sourcesStatus = findViewById(R.id.tv_settings_sources_status);
        sourcesContainer = findViewById(R.id.tv_settings_sources);
        autoNextView = findViewById(R.id.tv_settings_auto_next);
        backupButton = findViewById(R.id.tv_settings_backup_button);
        backupStatus = findViewById(R.id.tv_settings_backup_status);
        readInstalledVersion();

        // A failed load leaves sources or store null, and every later use checks for that. A store
        // failure replaces the sources message.
        try { sources = TvSources.load(this); } catch (TvModels.TvParseException error) {
            Log.w(TAG, "source registry unavailable", error);
            sourcesStatus.setText(R.string.tv_settings_sources_unavailable);
        }
        try { store = TvStore.open(this); } catch (RuntimeException error) {
            Log.w(TAG, "store unavailable", error);
            sourcesStatus.setText(R.string.tv_settings_store_unavailable);
        }
        // Must run before buildSourceRows, because the row labels read enabledSources.
        refreshEnabledSources();
        buildSourceRows();
        paintAutoNext();
        paintLastCheck();

        // Focus grid rows: 0 holds the update buttons, 10 + index holds the source rows, 100 is
        // auto-next and 200 is backup. Source rows stay between the update buttons and auto-next
        // only while there are fewer than 90 sources.
        checkTarget = register(checkButton, 0, 0);
        register(installButton, 0, 1);
        register(autoNextView, 100, 0);
        register(backupButton, 200, 0);
        checkButton.setOnClickListener(v -> checkUpdate());
        installButton.setOnClickListener(v -> downloadOrInstall());
        autoNextView.setOnClickListener(v -> toggleAutoNext());
        backupButton.setOnClickListener(v -> chooseBackup());

        api = new TvApiClient();
        paintUpdate();
        checkUpdate();
    }

    private TvFocus.Target register(View view, int row, int column) {
        TvFocus.Target target = TvHomeView.target(view);
        focus.register(target, row, column);
        return target;
    }

    private void readInstalledVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            installedCode = info.versionCode;
            // versionName can be null, and an empty name keeps the label text from reading "null".
            installedName = info.versionName == null ? "" : info.versionName;
            versionView.setText(getString(R.string.tv_settings_version,
                    installedName + " (" + installedCode + ")"));
        } catch (Exception error) {
            versionView.setText(R.string.tv_settings_version_unknown);
        }
    }

    private void refreshEnabledSources() {
        // Starts from a fresh set, so with no store or no registry every source reads as off.
        enabledSources = new HashSet<>();
        if (store == null || sources == null) return;
        enabledSources.addAll(store.enabledProviders(sources.all()));
    }

    private void buildSourceRows() {
        sourcesContainer.removeAllViews();
        sourceViews.clear();
        if (sources == null) return;
        List<TvModels.TvSource> all = sources.all();
        for (int index = 0; index < all.size(); index++) {
            TvModels.TvSource source = all.get(index);
            TextView row = new TextView(this);
            row.setBackgroundResource(R.drawable.tv_focus_ring);
            row.setClickable(true);
            row.setFocusable(true);
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setTextSize(14);
            row.setTextColor(getColor(R.color.tv_text));
            row.setText(sourceLabel(source));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(4);
            row.setLayoutParams(params);
            row.setOnClickListener(v -> toggleSource(source));
            sourcesContainer.addView(row);
            sourceViews.put(source.id, row);
            register(row, 10 + index, 0);
        }
    }

    private String sourceLabel(TvModels.TvSource source) {
        String status;
        switch (source.status) {
            case "playing": status = getString(R.string.tv_settings_source_playing); break;
            case "failing": status = getString(R.string.tv_settings_source_failing); break;
            case "media": status = getString(R.string.tv_settings_source_media); break;
            default: status = source.status; break;
        }
        String toggle = getString(enabledSources.contains(source.id)
                ? R.string.tv_settings_sources_on
                : R.string.tv_settings_sources_off);
        // Example: "name  ·  <status>  ·  <on/off>". A status outside the three known ones is
        // shown as the raw value.
        return source.name + "  \u00b7  " + status + "  \u00b7  " + toggle;
    }

    private void toggleSource(TvModels.TvSource source) {
        if (store == null || sources == null) return;
        boolean next = !enabledSources.contains(source.id);
        // If the store refuses the change, enabledSources and the labels keep their old state.
        if (!store.setSourceEnabled(source.id, next, sources.all())) {
            sourcesStatus.setText(R.string.tv_settings_sources_keep);
            return;
        }
        sourcesStatus.setText("");
        // Reloads the set from the store instead of flipping it locally, then relabels every row,
        // not just the toggled one.
        refreshEnabledSources();
        for (TvModels.TvSource item : sources.all()) {
            TextView row = sourceViews.get(item.id);
            if (row != null) row.setText(sourceLabel(item));
        }
    }

    private void paintAutoNext() {
        boolean enabled = TvPreferences.autoNext(this);
        autoNextView.setText(getString(R.string.tv_settings_auto_next) + "  \u00b7  "
                + getString(enabled ? R.string.tv_settings_sources_on : R.string.tv_settings_sources_off));
    }

    private void toggleAutoNext() {
        TvPreferences.setAutoNext(this, !TvPreferences.autoNext(this));
        paintAutoNext();
    }

    private void checkUpdate() {
        // A download in progress blocks a new check. Any earlier check is cancelled so only one
        // callback updates the state.
        if (phase == Phase.DOWNLOADING) return;
        if (updateCall != null) updateCall.cancel();
        // Drops the previous release and file so the install button cannot act on stale results.
        release = null;
        downloaded = null;
        phase = Phase.CHECKING;
        message = "";
        paintUpdate();
        long startedAt = System.currentTimeMillis();
        updateCall = api.appUpdate(new TvApiClient.Callback<TvUpdate.Release>() {
            @Override public void onResult(TvUpdate.Release value) {
                // A result that arrives after the activity is finishing is dropped without
                // touching views.
                if (isFinishing() || isDestroyed()) return;
                updateCall = null;
                release = value;
                TvPreferences.saveUpdateCheck(TvSettingsActivity.this,
                        System.currentTimeMillis(), value.versionCode, value.versionName);
                paintLastCheck();
                // Newness is tested first, so a release that is not newer never shows as
                // unsupported.
                if (!TvUpdate.isNewer(value, installedCode)) phase = Phase.CURRENT;
                else if (!TvUpdate.supported(value, Build.VERSION.SDK_INT)) phase = Phase.UNSUPPORTED;
                else phase = Phase.AVAILABLE;
                Log.i(TAG, "update checked code=" + value.versionCode
                        + " installed=" + installedCode
                        + " ms=" + (System.currentTimeMillis() - startedAt));
                paintUpdate();
            }

            @Override public void onError(Exception error) {
                if (isFinishing() || isDestroyed()) return;
                updateCall = null;
                phase = Phase.ERROR;
                message = getString(R.string.tv_settings_update_failed,
                        shorten(error == null ? "" : error.getMessage()));
                Log.w(TAG, "update check failed", error);
                paintUpdate();
            }
        });
    }

    private void downloadOrInstall() {
        if (release == null) return;
        // A repeat press after a finished download installs the same file again. The isFile check
        // guards against the file having been removed.
        if (downloaded != null && downloaded.isFile() && phase == Phase.READY) {
            installDownloaded();
            return;
        }
        if (phase == Phase.DOWNLOADING) return;
        // The worker uses this snapshot instead of reading the field from another thread.
        TvUpdate.Release target = release;
        phase = Phase.DOWNLOADING;
        progress = 0;
        message = "";
        paintUpdate();
        io.execute(() -> {
            try {
                File apk = ApkUpdater.download(this, target.url, target.sha256,
                        target.versionCode, target.bytes, percent -> handler.post(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            progress = percent;
                            if (phase == Phase.DOWNLOADING) paintUpdate();
                        }));
                // Set on the worker before READY is posted, so installDownloaded sees the file.
                downloaded = apk;
                handler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    phase = Phase.READY;
                    paintUpdate();
                    // The installer opens automatically as soon as the download finishes.
                    installDownloaded();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    phase = Phase.ERROR;
                    message = getString(R.string.tv_settings_update_download_failed,
                            shorten(error.getMessage()));
                    paintUpdate();
                });
            }
        });
    }

    private void installDownloaded() {
        if (downloaded == null || release == null) return;
        try {
            ApkUpdater.InstallResult result = ApkUpdater.install(this, downloaded, release.versionCode);
            // Stays READY after the installer opens, so the Install button remains for another
            // try, for example after granting permission. The message replaces the ready text.
            phase = Phase.READY;
            message = getString(result.needsPermission
                    ? R.string.tv_settings_update_permission
                    : R.string.tv_settings_update_installer_opened);
        } catch (Exception error) {
            phase = Phase.ERROR;
            message = shorten(error.getMessage());
        }
        paintUpdate();
    }

    private void paintUpdate() {
        // Everything optional is hidden first, and each phase shows only what it needs. AVAILABLE
        // reads release, which onResult has always set before that phase.
        updateNotes.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        switch (phase) {
            case CHECKING:
                updateStatus.setText(R.string.tv_settings_update_checking);
                break;
            case CURRENT:
                updateStatus.setText(R.string.tv_settings_update_current);
                break;
            case AVAILABLE:
                updateStatus.setText(getString(R.string.tv_settings_update_available,
                        release.versionName, release.versionCode));
                updateNotes.setVisibility(View.VISIBLE);
                updateNotes.setText(notes(release));
                installButton.setText(R.string.tv_settings_update_download);
                installButton.setVisibility(View.VISIBLE);
                break;
            case UNSUPPORTED:
                updateStatus.setText(getString(R.string.tv_settings_update_unsupported,
                        release == null ? 0 : release.minSdk));
                break;
            case DOWNLOADING:
                updateStatus.setText(getString(R.string.tv_settings_update_downloading, progress));
                installButton.setText(R.string.tv_settings_update_download);
                installButton.setVisibility(View.VISIBLE);
                break;
            case READY:
                updateStatus.setText(message.isEmpty() ? getString(R.string.tv_settings_update_ready) : message);
                installButton.setText(R.string.tv_settings_update_install);
                installButton.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                updateStatus.setText(message);
                break;
        }
    }

    private String notes(TvUpdate.Release value) {
        StringBuilder text = new StringBuilder();
        // Example: notes ["a", "b"] become "· a\n· b". An empty list gives "".
        for (String note : value.notes) {
            if (text.length() > 0) text.append('\n');
            text.append("\u00b7 ").append(note);
        }
        return text.toString();
    }

    private void paintLastCheck() {
        long at = TvPreferences.lastCheckAt(this);
        // A time of zero or less means no check has ever been recorded.
        if (at <= 0) {
            updateLast.setText(R.string.tv_settings_update_never);
            return;
        }
        String version = TvPreferences.lastVersion(this);
        updateLast.setText(getString(R.string.tv_settings_update_last,
                version.isEmpty() ? installedName : version,
                new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new Date(at))));
    }

    private void chooseBackup() {
        // Ignores presses while an import is still running.
        if (importingBackup) return;
        if (store == null) {
            backupStatus.setText(R.string.tv_settings_store_unavailable);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/json", "text/plain", "application/octet-stream"});
        // No activity can handle OPEN_DOCUMENT, so no picker is launched.
        if (intent.resolveActivity(getPackageManager()) == null) {
            backupStatus.setText(R.string.tv_settings_backup_unavailable);
            return;
        }
        // Set before launching, so the watchdog and onResume can tell that a picker is pending.
        pickerStarted = true;
        pickerStartedAt = SystemClock.elapsedRealtime();
        try {
            startActivityForResult(intent, REQUEST_BACKUP);
            // Reports the picker as unavailable if nothing has cleared the flag by then.
            handler.postDelayed(pickerWatchdog, 800);
        } catch (Exception error) {
            pickerStarted = false;
            Log.w(TAG, "no document picker", error);
            backupStatus.setText(R.string.tv_settings_backup_unavailable);
        }
    }

    @Override protected void onPause() {
        // The picker covering this screen has opened, so the watchdog has nothing to report; a
        // return with no result is caught in onResume.
        handler.removeCallbacks(pickerWatchdog);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume when a result comes back. Reaching here with the
        // flag still set means the activity resumed with no result for the picker.
        if (!pickerStarted) return;
        pickerStarted = false;
        handler.removeCallbacks(pickerWatchdog);
        backupStatus.setText(R.string.tv_settings_backup_unavailable);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BACKUP) return;
        pickerStarted = false;
        handler.removeCallbacks(pickerWatchdog);
        if (resultCode != RESULT_OK || data == null) {
            // A cancel or empty result within 1.2 s of launch is reported as "picker unavailable".
            // Later cancels count as the user backing out and show nothing.
            if (SystemClock.elapsedRealtime() - pickerStartedAt < 1_200) {
                backupStatus.setText(R.string.tv_settings_backup_unavailable);
            }
            return;
        }
        Uri uri = data.getData();
        // A result with no URI ends silently, leaving no import running.
        if (uri == null) return;
        importingBackup = true;
        backupStatus.setText(R.string.tv_settings_backup_importing);
        // The registry is taken on the main thread before the work is handed off. Without a
        // registry, an empty list is passed.
        List<TvModels.TvSource> registry = sources == null ? new ArrayList<>() : sources.all();
        io.execute(() -> {
            boolean ok = true;
            String result;
            try {
                String json = read(uri);
                // store is non-null here because chooseBackup refuses to launch without it, and
                // store is only assigned in onCreate.
                TvBackup.Result parsed = store.importBackup(json, registry);
                // Nothing imported and nothing skipped counts as an empty backup, not a failure.
                if (parsed.imported == 0 && parsed.skipped == 0) {
                    result = getString(R.string.tv_settings_backup_empty);
                } else {
                    result = getString(R.string.tv_settings_backup_done,
                            parsed.imported, parsed.skipped);
                }
            } catch (Exception error) {
                ok = false;
                result = getString(R.string.tv_settings_backup_failed, shorten(error.getMessage()));
            }
            String text = result;
            boolean success = ok;
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                importingBackup = false;
                backupStatus.setText(text);
                // Labels are refreshed only after a successful import, since an import can change
                // which providers are enabled.
                if (success) {
                    refreshEnabledSources();
                    if (sources != null) {
                        for (TvModels.TvSource source : sources.all()) {
                            TextView row = sourceViews.get(source.id);
                            if (row != null) row.setText(sourceLabel(source));
                        }
                    }
                }
            });
        });
    }

    private String read(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u5907\u4efd\u6587\u4ef6");
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // Caps reading at 1 MiB (1,048,576 bytes). A chunk that would pass the limit throws
            // before it is written, so a file of exactly 1 MiB is still accepted.
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > TvBackup.MAX_BYTES) throw new IllegalStateException("\u5907\u4efd\u6587\u4ef6\u8fc7\u5927");
                output.write(buffer, 0, read);
            }
            // Decodes as UTF-8. Malformed bytes are replaced rather than throwing.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String shorten(String value) {
        if (value == null || value.isEmpty()) return "";
        // Messages are cut to their first 140 characters; null or empty gives "".
        return value.length() > 140 ? value.substring(0, 140) : value;
    }

    /**
     * Example: at density 2.0, dp(14) is 28 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies only on the first window focus, so returning from the picker or the installer
        // does not reset focus.
        if (hasFocus && !initialFocusApplied) {
            initialFocusApplied = true;
            focus.focus(checkTarget);
        }
    }

    /**
     * Arrow keys are consumed on both down and up, so only TvFocus moves focus. Center and Enter
     * are swallowed on down and activate once on up. Other keys, such as Back, pass through.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = directionFor(keyCode);
            if (direction != 0) {
                focus.move(direction);
                return true;
            }
            if (isCenter(keyCode)) return true;
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (isCenter(keyCode)) {
                TvFocus.Target focused = focus.currentFocused();
                if (focused != null) focused.activate();
                return true;
            }
            if (directionFor(keyCode) != 0) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isCenter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Maps D-pad keys to TvFocus directions; 0 means the key is not a direction.
     */
    private static int directionFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return TvFocus.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TvFocus.RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return TvFocus.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TvFocus.DOWN;
            default: return 0;
        }
    }

    @Override protected void onDestroy() {
        // Pending posts are removed first so no callback touches views after destroy. shutdownNow
        // interrupts a running task but does not wait for it to end.
        handler.removeCallbacksAndMessages(null);
        if (updateCall != null) updateCall.cancel();
        if (api != null) api.close();
        io.shutdownNow();
        if (store != null) store.close();
        super.onDestroy();
    }
}
