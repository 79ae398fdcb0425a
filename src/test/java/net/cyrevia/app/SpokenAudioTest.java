/*
 * Tests streamed spoken-word playback through the page bridge. The cases cover a podcast play
 * request, pause and resume, the position kept in the native-audio-progress preferences, rejection
 * of bad requests, a repeated request id, a queued next item and a sleep boundary. lastState,
 * position and state read the newest state message the page received, and the FM and road tests
 * reuse them.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpokenAudioTest {
  private final Host host = new Host();

  @After
  public void close() {
    host.close();
  }

  private final SiteServer site = Host.site();

  static JSONObject lastState(StandInBrowser browser) throws Exception {
    return RoadTest.last(browser, "cyrevia-audio:state");
  }

  JSONObject play(String requestId, String mediaId) throws Exception {
    return new JSONObject().put("type", "cyrevia-audio:play").put("requestId", requestId)
        .put("id", "podcast:listener:" + mediaId).put("kind", "podcast").put("title", "Episode " + mediaId)
        .put("url", "https://audio.example/api/media/" + mediaId + "/native-audio")
        .put("token", site.audioToken(mediaId)).put("expiresAt", System.currentTimeMillis() + 5000);
  }

  @Test
  public void playsPausesAndEndsWithThePositionSaved() throws Exception {
    site.addAudio("ep1", 3000);
    StandInBrowser browser = host.phone();
    browser.pageSends(play("r1", "ep1").toString());
    // Waits until playback has passed 500 ms of the 3000 ms item, which leaves time to pause
    // before the end.
    host.await(() -> state(browser, "playing", true) && position(browser) >= 500, 10_000);
    browser.pageSends("{\"type\":\"cyrevia-audio:pause\",\"requestId\":\"r1\"}");
    host.pass(100);
    // The key is the kind podcast, a colon and the item id, so podcast appears twice.
    long saved = host.app.getSharedPreferences("native-audio-progress", Context.MODE_PRIVATE)
        .getLong("podcast:podcast:listener:ep1", -1);
    assertTrue(saved >= 500);
    browser.pageSends("{\"type\":\"cyrevia-audio:resume\",\"requestId\":\"r1\"}");
    host.await(() -> state(browser, "state", "ended"), 10_000);
    // The service's last foreground notification id is expected to be 1001.
    assertEquals(1001, org.robolectric.Shadows.shadowOf(host.audio()).getLastForegroundNotificationId());
  }

  @Test
  public void rejectsBadRequestsAndAnswersARepeatedRequestIdWithItsState() throws Exception {
    site.addAudio("ep7", 3000);
    StandInBrowser browser = host.phone();
    // The three requests carry a token with spaces, an expiry already past and a URL off the
    // native-audio path, in that order.
    browser.pageSends(play("r7", "ep7").put("token", "not a token").toString());
    browser.pageSends(play("r8", "ep7").put("expiresAt", System.currentTimeMillis() - 1).toString());
    browser.pageSends(play("r9", "ep7").put("url", "https://audio.example/api/media/ep7/other").toString());
    host.pass(50);
    List<String> posted = browser.posted();
    // The last three posted messages must be rejections for r7, r8 and r9, in order.
    for (int index = 0; index < 3; index++) {
      JSONObject rejected = new JSONObject(posted.get(posted.size() - 3 + index));
      assertEquals("cyrevia-audio:rejected", rejected.getString("type"));
      assertEquals("r" + (7 + index), rejected.getString("requestId"));
    }
    browser.pageSends(play("r10", "ep7").toString());
    host.await(() -> position(browser) >= 300, 5000);
    // Repeating r10 is answered with the current state, not a restart, so the position stays at or
    // above 300 ms.
    browser.pageSends(play("r10", "ep7").toString());
    host.pass(50);
    assertTrue(position(browser) >= 300);
  }

  @Test
  public void playsTheQueuedItemNextAndSleepsAtAPosition() throws Exception {
    site.addAudio("ep8", 1500);
    site.addAudio("ep9", 3000);
    StandInBrowser browser = host.phone();
    browser.pageSends(play("r11", "ep8").toString());
    // The queue reuses request id r11 from the play request. After ep8's 1500 ms ends, ep9 plays.
    JSONObject next = play("r11", "ep9");
    browser.pageSends(new JSONObject().put("type", "cyrevia-audio:queue").put("requestId", "r11")
        .put("items", new org.json.JSONArray().put(next)).toString());
    host.await(() -> state(browser, "id", "podcast:listener:ep9") && position(browser) > 0, 8000);
    // A sleep boundary at 1500 ms into ep9. When it fires, playWhenReady turns false with the
    // position between 1500 and the 3000 ms end.
    browser.pageSends("{\"type\":\"cyrevia-audio:sleep\",\"id\":\"podcast:listener:ep9\",\"sleepBoundary\":true,\"sleepPositionMs\":1500}");
    host.await(() -> state(browser, "sleepFired", true), 5000);
    JSONObject slept = lastState(browser);
    assertEquals(false, slept.getBoolean("playWhenReady"));
    assertTrue(slept.getLong("positionMs") >= 1500 && slept.getLong("positionMs") < 3000);
  }

  /**
   * optLong reads a missing field as 0. With no state message, the null result throws inside the
   * try and surfaces as an AssertionError.
   */
  static long position(StandInBrowser browser) {
    try {
      return lastState(browser).optLong("positionMs");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The value is compared with equals against opt, so its type must match what JSON parsing
   * yields, such as Boolean true or a String. No state message gives false.
   */
  static boolean state(StandInBrowser browser, String key, Object value) {
    try {
      JSONObject state = lastState(browser);
      return state != null && value.equals(state.opt(key));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
