package stream.evening.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Detects whether the app is running on a television. Three signals: the
 * UI mode type the system reports, and two package manager feature probes.
 * Any one of them is sufficient.
 */
public final class TvMode {
    private TvMode() {
    }

    public static boolean isTelevision(Context context) {
        // A null context reports false, so the caller keeps the non-TV path.
        if (context == null) {
            return false;
        }
        UiModeManager manager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as an undefined mode, leaving the two feature probes to
        // decide.
        int uiMode = manager == null
                ? Configuration.UI_MODE_TYPE_UNDEFINED
                : manager.getCurrentModeType();
        PackageManager packageManager = context.getPackageManager();
        return isTelevision(uiMode,
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION));
    }

    /**
     * Takes the three signals as plain values and needs no Context.
     */
    static boolean isTelevision(int uiModeType, boolean leanback, boolean television) {
        return uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || leanback
                || television;
    }
}
