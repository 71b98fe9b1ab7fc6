/*
 * Reads and writes TV settings in one private SharedPreferences file: the auto-next toggle, which
 * defaults to off, and the time and version of the last update check.
 */
package stream.evening.app.tv;

import android.content.Context;
import android.content.SharedPreferences;

final class TvPreferences {
    static final String FILE = "evening-tv-settings";
    static final String AUTO_NEXT = "autoNext";
    static final String LAST_CHECK_AT = "updateCheckedAt";
    static final String LAST_VERSION_NAME = "updateVersionName";
    static final String LAST_VERSION_CODE = "updateVersionCode";
    private TvPreferences() {}

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean autoNext(Context c) { return preferences(c).getBoolean(AUTO_NEXT, false); }
    static void setAutoNext(Context c, boolean enabled) { preferences(c).edit().putBoolean(AUTO_NEXT, enabled).apply(); }
    /**
     * All three values go through one editor and apply, so they are stored together,
     * asynchronously.
     */
    static void saveUpdateCheck(Context c, long at, int code, String name) {
        preferences(c).edit().putLong(LAST_CHECK_AT, at).putInt(LAST_VERSION_CODE, code)
                .putString(LAST_VERSION_NAME, name).apply();
    }
    static long lastCheckAt(Context c) { return preferences(c).getLong(LAST_CHECK_AT, 0L); }
    static String lastVersion(Context c) {
        String name = preferences(c).getString(LAST_VERSION_NAME, "");
        int code = preferences(c).getInt(LAST_VERSION_CODE, 0);
        // Returns an empty string unless both a name and a code of at least 1 were saved. For
        // example, name 2.1 and code 14 give "2.1 (14)".
        return name == null || name.isEmpty() || code < 1 ? "" : name + " (" + code + ")";
    }
}
