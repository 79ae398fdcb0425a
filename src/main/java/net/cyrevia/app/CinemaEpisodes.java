/*
 * Parses episode identity and navigation for series titles. fromMediaId splits a media id into a
 * title id and the current episode, and mediaId builds ids for other episodes of the same title.
 * Navigation reads a server JSON body and checks that its reported current episode matches. It
 * then reads an optional next episode, collects sorted unique season numbers and loads the current
 * season's episodes through readSeason, which picks a title for the locale and flags episodes not
 * yet aired.
 */
package net.cyrevia.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CinemaEpisodes {
    /**
     * Group 1 keeps the prefix together with its digits as the title id. Seasons are 0 to 99 and
     * may have a leading zero, while episode numbers are 1 to 999 without one. So "s01" parses as
     * season 1, and mediaId then writes "s1", which can differ from the id it came from.
     */
    private static final Pattern SERIES = Pattern.compile(
        "^cinema-(poiskkino-\\d{1,12})-s(\\d{1,2})-e([1-9]\\d{0,2})$");

    final String titleId;
    final Episode current;

    private CinemaEpisodes(String titleId, Episode current) {
        this.titleId = titleId;
        this.current = current;
    }

    static CinemaEpisodes fromMediaId(String mediaId) {
        Matcher match = SERIES.matcher(mediaId);
        if (!match.matches()) return null;
        return new CinemaEpisodes(match.group(1),
            new Episode(Integer.parseInt(match.group(2)), Integer.parseInt(match.group(3))));
    }

    String mediaId(Episode episode) {
        return "cinema-" + titleId + "-s" + episode.season + "-e" + episode.number;
    }

    /**
     * Throws if "episodes" is missing or any entry, even one from another season, lacks a valid
     * season or episode. Entries from other seasons are then skipped, and the rest are sorted by
     * episode number.
     */
    static List<Entry> readSeason(JSONObject body, int season, Locale locale) throws JSONException {
        JSONArray values = body.getJSONArray("episodes");
        ArrayList<Entry> episodes = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            Episode episode = Episode.read(value);
            if (episode.season != season) continue;
            // isNull is checked first because optString turns a JSON null into the text "null".
            String localized = value.isNull("name") ? "" : value.optString("name");
            String english = value.isNull("englishName") ? "" : value.optString("englishName");
            // English locales, or an empty localized name, take the English name, and if that is
            // empty the localized one is used. For example, language "ru" with name "" and
            // englishName "Pilot" gives "Pilot".
            String title = "en".equals(locale.getLanguage()) || localized.isEmpty()
                ? english
                : localized;
            if (title.isEmpty()) title = localized;
            episodes.add(new Entry(episode, title, future(value.optString("airDate", ""))));
        }
        Collections.sort(episodes, (left, right) -> Integer.compare(left.episode.number, right.episode.number));
        return episodes;
    }

    /**
     * Strictly parses the first ten characters as a UTC date and compares that date's midnight
     * with now, so a date of today counts as aired. Short or invalid values return false.
     */
    private static boolean future(String value) {
        if (value.length() < 10) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.substring(0, 10)).getTime() > System.currentTimeMillis();
        } catch (ParseException ignored) {
            return false;
        }
    }

    static final class Episode {
        final int season;
        final int number;

        Episode(int season, int number) {
            this.season = season;
            this.number = number;
        }

        static Episode read(JSONObject body) throws JSONException {
            // A null body gives null, which is how a missing "next" becomes no next episode.
            if (body == null) return null;
            int season = body.getInt("season");
            int number = body.getInt("episode");
            // Out-of-range values throw rather than being clamped, so one bad entry fails the
            // whole read.
            if (season < 0 || season > 99 || number < 1 || number > 999)
                throw new JSONException("Invalid episode");
            return new Episode(season, number);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("season", season).put("episode", number);
        }

        boolean matches(Episode other) {
            return other != null && season == other.season && number == other.number;
        }
    }

    static final class Entry {
        final Episode episode;
        final String name;
        final boolean future;

        Entry(Episode episode, String name, boolean future) {
            this.episode = episode;
            this.name = name;
            this.future = future;
        }
    }

    static final class Navigation {
        final Episode next;
        final List<Integer> seasons;
        final List<Entry> episodes;

        /**
         * Throws when "current" is missing or differs from the episode in the media id, so a reply
         * for another episode is refused. Seasons always include the current one and drop invalid
         * entries, and the TreeSet sorts and de-duplicates them. For example, a listed 2, 1, 2
         * with current season 3 gives [1, 2, 3].
         */
        Navigation(JSONObject body, Episode current, Locale locale) throws JSONException {
            Episode source = Episode.read(body.getJSONObject("current"));
            if (!current.matches(source)) throw new JSONException("Episode navigation mismatch");
            next = Episode.read(body.optJSONObject("next"));
            TreeSet<Integer> values = new TreeSet<>();
            values.add(current.season);
            JSONArray listed = body.optJSONArray("seasons");
            if (listed != null) {
                for (int index = 0; index < listed.length(); index++) {
                    JSONObject value = listed.optJSONObject(index);
                    int season = value == null ? -1 : value.optInt("number", -1);
                    if (season >= 0 && season <= 99) values.add(season);
                }
            }
            seasons = new ArrayList<>(values);
            // A "season" object is required, and only its episodes from the current season are
            // kept.
            episodes = CinemaEpisodes.readSeason(body.getJSONObject("season"), current.season, locale);
        }
    }
}
