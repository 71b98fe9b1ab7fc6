/*
 * Merges search hits from several providers into groups of the same film. Each title becomes a
 * key: it is NFKC-normalized and lower-cased, trailing tag words and bracketed tag or year labels
 * are stripped repeatedly, and listed punctuation and whitespace are removed. Films with a year
 * group under "key|year". A yearless film joins the dated group of the same key that has the most
 * providers, or else a "key|" group. Groups are sorted by provider count and then by earliest
 * source index, then stably re-ranked against the query: exact key match first, prefix match next,
 * the rest last.
 */
package stream.evening.app.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Groups search hits by title and year across providers. */
public final class TvSearchMerge {
    /**
     * Immutable result group. film is the earliest version that has a non-empty poster, or the
     * earliest version if none has one. start is the source index of the earliest version.
     */
    public static final class Group {
        public final String key;
        public final String title;
        public final String year;
        public final TvModels.TvFilm film;
        public final List<TvModels.TvFilm> versions;
        public final List<String> providers;
        final int start;

        Group(String key, String title, String year, TvModels.TvFilm film,
                List<TvModels.TvFilm> versions, List<String> providers, int start) {
            this.key = key;
            this.title = title;
            this.year = year;
            this.film = film;
            this.versions = Collections.unmodifiableList(new ArrayList<>(versions));
            this.providers = Collections.unmodifiableList(new ArrayList<>(providers));
            this.start = start;
        }
    }

    /**
     * Mutable accumulator for one key while films are being collected.
     */
    private static final class Draft {
        final String key;
        final String title;
        final String year;
        final int start;
        final List<TvModels.TvFilm> versions = new ArrayList<>();

        Draft(String key, String title, String year, int start) {
            this.key = key;
            this.title = title;
            this.year = year;
            this.start = start;
        }
    }

    /**
     * Pairs a group with its match band (0 exact, 1 prefix, 2 other) and its prior position, which
     * breaks ties.
     */
    private static final class Ranked {
        final Group group;
        final int band;
        final int index;

        Ranked(Group group, int band, int index) {
            this.group = group;
            this.band = band;
            this.index = index;
        }
    }

    private static final Set<String> TAGS = new HashSet<>(Arrays.asList(
            "hd", "bd", "tc", "ts", "4k", "8k", "1080p", "720p", "2160p",
            "高清", "超清", "蓝光", "国语", "粤语", "国粤", "国粤双语", "双语",
            "中字", "中英字幕", "国语版", "粤语版", "完结", "已完结", "全集",
            "未删减", "无删减", "未删减版", "无删减版", "抢先版", "正片"));
    /**
     * A token made only of lowercase ASCII letters and digits.
     */
    private static final Pattern ASCII_TAG = Pattern.compile("^[a-z0-9]+$");
    /**
     * YEAR must match a whole token, while YEAR_IN_TEXT finds the first 19xx or 20xx run anywhere
     * in the text.
     */
    private static final Pattern YEAR = Pattern.compile("^(?:19|20)\\d{2}$");
    private static final Pattern YEAR_IN_TEXT = Pattern.compile("(?:19|20)\\d{2}");
    /**
     * Separators used to split a bracket's contents into label tokens.
     */
    private static final Pattern LABEL_SPLIT = Pattern.compile("[\\s,、/+|·]+");
    /**
     * SPACED splits off the last whitespace-separated word. GLUED splits off an ASCII
     * letter-and-digit run attached directly to a non-ASCII character.
     */
    private static final Pattern SPACED = Pattern.compile("^(.*\\S)\\s+(\\S+)$");
    private static final Pattern GLUED = Pattern.compile("^(.*[^\\x00-\\x7f])([a-z0-9]+)$");
    private static final Pattern KEY_PUNCT = Pattern.compile(
            "[\\s·・:：\\-–—,，.。!！?？'\"“”‘’《》]");

    private TvSearchMerge() {}

    /**
     * Strips one suffix per pass until nothing more matches. For example, "Movie (2019) HD"
     * becomes "movie (2019) hd", then "movie (2019)" when the trailing tag is removed, then
     * "movie" when the year bracket is removed. Null gives "".
     */
    public static String normalizeTitle(String raw) {
        if (raw == null) return "";
        String title = Normalizer.normalize(raw, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
        while (true) {
            String removed = stripTrailingBracket(title);
            if (removed == null) removed = stripTrailingWord(title);
            if (removed == null) return title;
            removed = removed.trim();
            // If stripping would leave nothing, the last non-empty title is returned instead.
            if (removed.isEmpty()) return title;
            title = removed;
        }
    }

    /**
     * Removes punctuation from the normalized title, so "Movie: Part 2" gives "moviepart2".
     */
    public static String titleKey(String title) {
        return KEY_PUNCT.matcher(normalizeTitle(title)).replaceAll("");
    }

    /**
     * Returns the first 19xx or 20xx run in the NFKC form, or "" if none is found. For example,
     * "2019-05" gives "2019".
     */
    public static String normalizeYear(String raw) {
        if (raw == null) return "";
        Matcher matcher = YEAR_IN_TEXT.matcher(
                Normalizer.normalize(raw, Normalizer.Form.NFKC));
        return matcher.find() ? matcher.group() : "";
    }

    public static List<Group> merge(List<TvModels.TvFilm> films, String query) {
        List<TvModels.TvFilm> source =
                films == null ? Collections.<TvModels.TvFilm>emptyList() : films;
        // Identity keys keep each film object's own source index, even when two films compare
        // equal.
        IdentityHashMap<TvModels.TvFilm, Integer> order = new IdentityHashMap<>();
        LinkedHashMap<String, Draft> strict = new LinkedHashMap<>();
        List<TvModels.TvFilm> weak = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            TvModels.TvFilm film = source.get(index);
            if (film == null) continue;
            order.put(film, index);
            String title = titleKey(film.title);
            // Null films and films whose key is empty are dropped from every group.
            if (title.isEmpty()) continue;

            // Films without a year are placed after all dated groups are known.
            String year = normalizeYear(film.year);
            if (year.isEmpty()) {
                weak.add(film);
                continue;
            }

            String key = title + "|" + year;
            Draft draft = strict.get(key);
            if (draft == null) {
                draft = new Draft(key, title, year, index);
                strict.put(key, draft);
            }
            draft.versions.add(film);
        }

        // For each title key, keeps the dated draft with the most distinct providers. The strict >
        // means ties keep the earliest-inserted draft.
        Map<String, Draft> weakTargets = new LinkedHashMap<>();
        for (Draft draft : strict.values()) {
            Draft current = weakTargets.get(draft.title);
            if (current == null
                    || providerCount(draft.versions) > providerCount(current.versions)) {
                weakTargets.put(draft.title, draft);
            }
        }
        for (TvModels.TvFilm film : weak) {
            String title = titleKey(film.title);
            Draft target = weakTargets.get(title);
            if (target != null) {
                target.versions.add(film);
                continue;
            }
            // "title|" cannot collide with a dated key, because dated keys end in four digits.
            String key = title + "|";
            Draft draft = strict.get(key);
            if (draft == null) {
                draft = new Draft(key, title, "", order.getOrDefault(film, 0));
                strict.put(key, draft);
            }
            draft.versions.add(film);
        }

        List<Group> groups = new ArrayList<>();
        for (Draft draft : strict.values()) {
            if (draft.versions.isEmpty()) continue;
            List<TvModels.TvFilm> versions = new ArrayList<>(draft.versions);
                // Yearless films were appended after the dated ones, so versions are re-sorted by
                // source index.
                Collections.sort(versions, (first, second) -> Integer.compare(
                    order.getOrDefault(first, 0), order.getOrDefault(second, 0)));
            TvModels.TvFilm representative = versions.get(0);
            for (TvModels.TvFilm version : versions) {
                if (!version.poster.isEmpty()) {
                    representative = version;
                    break;
                }
            }
            // start is the index of the earliest version, which can be smaller than the draft's
            // own start once yearless films join.
            groups.add(new Group(draft.key, representative.title, draft.year,
                    representative, versions, distinctProviders(versions),
                    order.getOrDefault(versions.get(0), draft.start)));
        }
        // Groups with more providers come first; ties keep arrival order.
        Collections.sort(groups, (first, second) -> {
            int providers = Integer.compare(second.providers.size(), first.providers.size());
            return providers != 0 ? providers : Integer.compare(first.start, second.start);
        });
        return rank(groups, query);
    }

    /**
     * An empty query key leaves the order untouched. Otherwise, for query "Movie", a group keyed
     * "movie" falls in band 0, "movie2" in band 1 and "amovie" in band 2, each band keeping the
     * provider-based order.
     */
    private static List<Group> rank(List<Group> groups, String query) {
        String exact = titleKey(query == null ? "" : query);
        if (exact.isEmpty()) return groups;
        List<Ranked> ranked = new ArrayList<>();
        for (int index = 0; index < groups.size(); index++) {
            Group group = groups.get(index);
            String title = titleKey(group.title);
            int band = title.equals(exact) ? 0 : title.startsWith(exact) ? 1 : 2;
            ranked.add(new Ranked(group, band, index));
        }
        Collections.sort(ranked, (first, second) -> {
            int band = Integer.compare(first.band, second.band);
            return band != 0 ? band : Integer.compare(first.index, second.index);
        });
        List<Group> result = new ArrayList<>();
        for (Ranked item : ranked) result.add(item.group);
        return result;
    }

    private static int providerCount(List<TvModels.TvFilm> versions) {
        return distinctProviders(versions).size();
    }

    private static List<String> distinctProviders(List<TvModels.TvFilm> versions) {
        Set<String> seen = new HashSet<>();
        List<String> providers = new ArrayList<>();
        for (TvModels.TvFilm version : versions) {
            if (seen.add(version.provider)) providers.add(version.provider);
        }
        return providers;
    }

    private static String stripTrailingBracket(String title) {
        if (title.isEmpty()) return null;
        char last = title.charAt(title.length() - 1);
        char open;
        switch (last) {
            case ')': open = '('; break;
            case ']': open = '['; break;
            case '】': open = '【'; break;
            case '〕': open = '〔'; break;
            case '」': open = '「'; break;
            default: return null;
        }
        int start = title.lastIndexOf(open);
        // A bracket that is missing or starts at index 0 is left in place, so a title that is
        // entirely one bracket is never stripped.
        if (start <= 0) return null;
        String inside = title.substring(start + 1, title.length() - 1);
        return isLabel(inside) ? title.substring(0, start) : null;
    }

    /**
     * Every token must be a tag or a year, and at least one token must exist. For example, "1080p,
     * 2020" is a label, while "director's cut" is not.
     */
    private static boolean isLabel(String inside) {
        int count = 0;
        for (String token : LABEL_SPLIT.split(inside)) {
            if (token.isEmpty()) continue;
            count++;
            if (!TAGS.contains(token) && !YEAR.matcher(token).matches()) return false;
        }
        return count > 0;
    }

    /**
     * Returns the title without a trailing tag word, either space-separated or glued to non-ASCII
     * text, or null when the last word is not a tag.
     */
    private static String stripTrailingWord(String title) {
        Matcher spaced = SPACED.matcher(title);
        if (spaced.matches() && TAGS.contains(spaced.group(2))) return spaced.group(1);
        Matcher glued = GLUED.matcher(title);
        if (glued.matches()
                && ASCII_TAG.matcher(glued.group(2)).matches()
                && TAGS.contains(glued.group(2))) return glued.group(1);
        return null;
    }
}
