package stream.evening.app.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app-update release that GET /api/app-update describes, and the rules the settings page applies. */
public final class TvUpdate {
    private TvUpdate() { }

    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final String url;
        public final String sha256;
        public final long bytes;
        public final int minSdk;
        public final List<String> notes;

        Release(int versionCode, String versionName, String url, String sha256, long bytes,
                int minSdk, List<String> notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.minSdk = minSdk;
            this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        }
    }

    /**
     * Only a top-level object. versionCode, an http(s) url and a 64-hex-digit sha256 are what the
     * download needs, so each must be there; messages never include the body.
     */
    public static Release parse(String json) throws TvModels.TvParseException {
        if (json == null || json.isEmpty()) throw new TvModels.TvParseException("响应为空");
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException error) {
            throw new TvModels.TvParseException("响应不是 JSON");
        }
        int versionCode = root.optInt("versionCode", 0);
        if (versionCode <= 0) throw new TvModels.TvParseException("更新缺少版本号");
        String url = root.optString("url", "").trim();
        if (!TvPlayableUrl.isHttpUrl(url)) throw new TvModels.TvParseException("更新地址不是 http(s) 地址");
        String sha256 = root.optString("sha256", "").trim();
        if (!sha256.matches("[0-9a-fA-F]{64}")) throw new TvModels.TvParseException("更新缺少有效的校验值");
        List<String> notes = new ArrayList<>();
        JSONArray list = root.optJSONArray("notes");
        if (list != null) {
            for (int index = 0; index < list.length(); index++) notes.add(list.optString(index, ""));
        }
        return new Release(versionCode, root.optString("versionName", "").trim(), url,
                sha256.toLowerCase(Locale.ROOT), root.optLong("bytes", 0L),
                root.optInt("minSdk", 0), notes);
    }

    public static boolean isNewer(Release release, int installedCode) {
        return release.versionCode > installedCode;
    }

    public static boolean supported(Release release, int sdk) {
        return release.minSdk <= sdk;
    }
}
