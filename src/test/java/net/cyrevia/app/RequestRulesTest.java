/*
 * Unit checks of the rules applied to requests from the page. AudioRequest.parse and parseItem
 * accept a play request only with an allowed kind; a path of the matching shape on the https site
 * origin with the default port and no query; a token without spaces; a non-empty requestId; and an
 * expiry close ahead. playbackRate and volume return the given fallback when a value is out of
 * bounds. authorize releases the token only to the stream's own URL. CinemaActivity.Request.parse
 * and CinemaEpisodes cover the cinema request, the episode media-id format and the reading of
 * season lists.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
  /**
   * A valid baseline request. Each assertion changes one field, so a null result points at that
   * field alone. The audiobook id carries the account reader.
   */
  private static JSONObject spoken() throws Exception {
    return new JSONObject().put("requestId", "r").put("id", "audiobook:reader:7").put("kind", "audiobook")
        .put("url", "https://audio.example/api/media/7/native-audio").put("token", "abc.DEF-1")
        .put("expiresAt", System.currentTimeMillis() + 5000);
  }

  @Test
  public void aPlayRequestNeedsItsKindPathOriginTokenAndExpiry() throws Exception {
    AudioRequest request = AudioRequest.parse(spoken());
    assertEquals("reader", request.account);
    // music is not an accepted kind.
    assertNull(AudioRequest.parse(spoken().put("kind", "music")));
    // A query string, a non-default port and plain http are each refused.
    assertNull(AudioRequest.parse(spoken().put("url", "https://audio.example/api/media/7/native-audio?x=1")));
    assertNull(AudioRequest.parse(spoken().put("url", "https://audio.example:8443/api/media/7/native-audio")));
    assertNull(AudioRequest.parse(spoken().put("url", "http://audio.example/api/media/7/native-audio")));
    assertNull(AudioRequest.parse(spoken().put("token", "with space")));
    // Twenty seconds ahead is beyond the expiry window, whereas the baseline's five seconds
    // passes.
    assertNull(AudioRequest.parse(spoken().put("expiresAt", System.currentTimeMillis() + 20_000)));
    assertNull(AudioRequest.parse(spoken().put("requestId", "")));
    // With its last argument true, parseItem lets an empty token through.
    assertNotNull(AudioRequest.parseItem(spoken().put("token", ""), "r", true));
    // The fm kind needs the radio path: it fails with the media path and passes with
    // /api/radio/fm.
    assertNull(AudioRequest.parseItem(spoken().put("kind", "fm"), "r", false));
    assertNotNull(AudioRequest.parseItem(spoken().put("kind", "fm").put("url", "https://audio.example/api/radio/fm"), "r", false));
    // A podcast id of the same shape yields an empty account, unlike the audiobook id above.
    assertEquals("", AudioRequest.parse(spoken().put("id", "podcast:reader:7")).account);
  }

  @Test
  public void rateAndVolumeOutsideTheirBoundsFallBack() throws Exception {
    // A rate of 2.5 is kept; 3.5 and 0.4 are out of range, so the fallback argument 1 comes back.
    assertEquals(2.5f, AudioRequest.playbackRate(new JSONObject().put("playbackRate", 2.5), 1), 0);
    assertEquals(1f, AudioRequest.playbackRate(new JSONObject().put("playbackRate", 3.5), 1), 0);
    assertEquals(1f, AudioRequest.playbackRate(new JSONObject().put("playbackRate", 0.4), 1), 0);
    // A volume of 0.25 is kept; 1.5 is out of range and falls back to 1.
    assertEquals(0.25f, AudioRequest.volume(new JSONObject().put("volume", 0.25), 1), 0);
    assertEquals(1f, AudioRequest.volume(new JSONObject().put("volume", 1.5), 1), 0);
    // An fm request plays at rate 1 even when it asks for 2.
    assertEquals(1f, AudioRequest.parse(spoken().put("kind", "fm").put("id", "fm")
        .put("url", "https://audio.example/api/radio/fm").put("playbackRate", 2)).playbackRate, 0);
  }

  @Test
  public void theTokenGoesOnlyToTheStreamsOwnPath() throws Exception {
    AudioRequest request = AudioRequest.parse(spoken());
    // The token is sent in the X-Cyrevia-Audio header only for the exact URL it was parsed with;
    // another media id, host or port throws IOException instead.
    Request own = request.authorize(new Request.Builder().url("https://audio.example/api/media/7/native-audio").build());
    assertEquals("abc.DEF-1", own.header("X-Cyrevia-Audio"));
    assertThrows(IOException.class, () -> request.authorize(
        new Request.Builder().url("https://audio.example/api/media/8/native-audio").build()));
    assertThrows(IOException.class, () -> request.authorize(
        new Request.Builder().url("https://other.example/api/media/7/native-audio").build()));
    assertThrows(IOException.class, () -> request.authorize(
        new Request.Builder().url("https://audio.example:444/api/media/7/native-audio").build()));
  }

  private static JSONObject cinema() throws Exception {
    return new JSONObject().put("id", "12345678-1234-1234-1234-123456789abc").put("mediaId", "cinema-poiskkino-5-s2-e10")
        .put("title", "T").put("position", 12.3456).put("audioLanguage", "en");
  }

  @Test
  public void aCinemaRequestIsCheckedWholeBeforeItOpens() throws Exception {
    // A position of 12.3456 seconds becomes 12346 milliseconds, rounded.
    assertEquals(12346, CinemaActivity.Request.parse(cinema().toString()).position);
    // The id must be a UUID and the mediaId must start with cinema-poiskkino. A negative position,
    // an audio language of eng instead of en, an extra ticket field, a 4100-character title and
    // null input all give null.
    assertNull(CinemaActivity.Request.parse(cinema().put("id", "not-a-uuid").toString()));
    assertNull(CinemaActivity.Request.parse(cinema().put("mediaId", "cinema-other-5").toString()));
    assertNull(CinemaActivity.Request.parse(cinema().put("position", -1).toString()));
    assertNull(CinemaActivity.Request.parse(cinema().put("audioLanguage", "eng").toString()));
    assertNull(CinemaActivity.Request.parse(cinema().put("ticket", "abc").toString()));
    assertNull(CinemaActivity.Request.parse(cinema().put("title", "x".repeat(4100)).toString()));
    assertNull(CinemaActivity.Request.parse(null));
  }

  @Test
  public void episodesAreReadFromTheMediaIdAndTheSeasonList() throws Exception {
    // cinema-poiskkino-5-s2-e10 splits into titleId poiskkino-5, season 2 and episode 10. mediaId
    // rebuilds the id for episode 11. A zero-padded episode number, or an id without season and
    // episode parts, gives null.
    CinemaEpisodes series = CinemaEpisodes.fromMediaId("cinema-poiskkino-5-s2-e10");
    assertEquals("poiskkino-5", series.titleId);
    assertEquals("cinema-poiskkino-5-s2-e11", series.mediaId(new CinemaEpisodes.Episode(2, 11)));
    assertNull(CinemaEpisodes.fromMediaId("cinema-poiskkino-5-s2-e01"));
    assertNull(CinemaEpisodes.fromMediaId("cinema-poiskkino-5"));
    JSONObject season = new JSONObject("{\"episodes\":["
        + "{\"season\":2,\"episode\":2,\"name\":\"Zwei\",\"englishName\":\"Two\",\"airDate\":\"2999-01-01\"},"
        + "{\"season\":1,\"episode\":9,\"name\":\"X\"},"
        + "{\"season\":2,\"episode\":1,\"name\":\"\",\"englishName\":\"One\",\"airDate\":\"2001-01-01\"}]}");
    // Only the two season-2 entries are kept, sorted by episode number. Under German, the name
    // field is used, and englishName is the fallback when name is empty. The far-off air date
    // marks episode 2 as future.
    List<CinemaEpisodes.Entry> german = CinemaEpisodes.readSeason(season, 2, Locale.GERMAN);
    assertEquals(2, german.size());
    assertEquals("One", german.get(0).name);
    assertEquals("Zwei", german.get(1).name);
    assertTrue(german.get(1).future);
    // Under English, englishName is used, so episode 2 reads Two.
    assertEquals("Two", CinemaEpisodes.readSeason(season, 2, Locale.ENGLISH).get(1).name);
    JSONObject navigation = new JSONObject().put("current", new JSONObject("{\"season\":2,\"episode\":1}"))
        .put("seasons", new org.json.JSONArray("[{\"number\":3},{\"number\":100}]")).put("season", season);
    // The current season 2 together with the listed seasons 3 and 100 yields [2, 3]; 100 does not
    // appear.
    assertEquals(List.of(2, 3), new CinemaEpisodes.Navigation(navigation, new CinemaEpisodes.Episode(2, 1), Locale.ENGLISH).seasons);
    // Passing episode 2 while the data names episode 1 as current makes construction throw
    // JSONException.
    assertThrows(JSONException.class, () -> new CinemaEpisodes.Navigation(navigation, new CinemaEpisodes.Episode(2, 2), Locale.ENGLISH));
  }
}
