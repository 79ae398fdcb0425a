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
    List<String> posted = browser.posted();
    for (int index = posted.size() - 1; index >= 0; index--) {
      JSONObject message = new JSONObject(posted.get(index));
      if ("cyrevia-audio:state".equals(message.getString("type"))) return message;
    }
    return null;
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
    host.await(() -> state(browser, "playing", true) && position(browser) >= 500, 10_000);
    browser.pageSends("{\"type\":\"cyrevia-audio:pause\",\"requestId\":\"r1\"}");
    host.pass(100);
    long saved = host.app.getSharedPreferences("native-audio-progress", Context.MODE_PRIVATE)
        .getLong("podcast:podcast:listener:ep1", -1);
    assertTrue(saved >= 500);
    browser.pageSends("{\"type\":\"cyrevia-audio:resume\",\"requestId\":\"r1\"}");
    host.await(() -> state(browser, "state", "ended"), 10_000);
  }

  static long position(StandInBrowser browser) {
    try {
      return lastState(browser).optLong("positionMs");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static boolean state(StandInBrowser browser, String key, Object value) {
    try {
      JSONObject state = lastState(browser);
      return state != null && value.equals(state.opt(key));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
