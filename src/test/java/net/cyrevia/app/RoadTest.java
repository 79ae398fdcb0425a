/*
 * Runs offline downloads end to end. The page signs an account in and asks for an item, and the
 * download job runs against the site with its first transfer cut short. The tests then drive the
 * road screen opened from the dynamic shortcut, check that the cut transfer resumes with a byte
 * range, and upload played progress once the page hands over a ticket. The other tests in the
 * package reuse last, and controls on screen are found by walking the decor view tree and matching
 * their visible text.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoadTest {
  private final Host host = new Host();

  @After
  public void close() {
    host.close();
  }

  private final SiteServer site = Host.site();

  /**
   * Scans from the newest message so it returns the latest one of the given type, or null when
   * there is none. Every posted string must be JSON with a type field, or this throws.
   */
  static JSONObject last(StandInBrowser browser, String type) throws Exception {
    List<String> posted = browser.posted();
    for (int index = posted.size() - 1; index >= 0; index--) {
      JSONObject message = new JSONObject(posted.get(index));
      if (type.equals(message.getString("type"))) return message;
    }
    return null;
  }

  /**
   * A 4000 ms podcast item owned by listener, signed with the site's token for that media id and
   * expiring in five seconds. The type argument selects play or road-download.
   */
  static JSONObject item(SiteServer site, String type, String mediaId) throws Exception {
    return new JSONObject().put("type", type).put("requestId", "d-" + mediaId)
        .put("id", "podcast:listener:" + mediaId).put("kind", "podcast").put("title", "Episode " + mediaId)
        .put("url", "https://audio.example/api/media/" + mediaId + "/native-audio")
        .put("token", site.audioToken(mediaId)).put("durationMs", 4000)
        .put("expiresAt", System.currentTimeMillis() + 5000);
  }

  StandInBrowser download(String mediaId) throws Exception {
    return new Downloader(host, site).download(mediaId);
  }

  /**
   * Carries the host and site so the download setup can run outside a test instance.
   */
  static final class Downloader {
    private final Host host;
    private final SiteServer site;

    Downloader(Host host, SiteServer site) {
      this.host = host;
      this.site = site;
    }

    /** Signs the page's account in and downloads one item, its first transfer cut short. */
    StandInBrowser download(String mediaId) throws Exception {
      site.addAudio(mediaId, 4000);
      host.wifi(true);
      StandInBrowser browser = host.phone();
      browser.pageSends("{\"type\":\"cyrevia-audio:road-account\",\"account\":\"listener\"}");
      // The next audio transfer stops at byte 10000. The first job run therefore ends early and
      // returns true to be run again, and the second run completes and returns false.
      site.cutNextAudioAt(10_000);
      browser.pageSends(item(site, "cyrevia-audio:road-download", mediaId).toString());
      host.pass(50);
      // Before any job runs, the page is told that the item is queued.
      assertEquals("queued", last(browser, "cyrevia-audio:road-status").getJSONArray("items").getJSONObject(0).getString("status"));
      assertTrue(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
      assertFalse(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
      return browser;
    }
  }

  /**
   * Collects the view and all its descendants depth-first, each parent before its children.
   */
  private static List<View> views(View view, List<View> into) {
    into.add(view);
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), into);
    }
    return into;
  }

  /**
   * Skips CheckBox because it is itself a Button. A null result tells the tests that the control
   * is not shown.
   */
  private static Button button(Activity activity, String text) {
    for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
      if (view instanceof Button button && !(view instanceof CheckBox) && view.isShown() && button.getText().toString().startsWith(text)) return button;
    }
    return null;
  }

  /**
   * Unlike button(), this needs an exact text match on any shown TextView.
   */
  private static boolean shows(RoadActivity road, String text) {
    return views(road.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(view ->
        view.isShown() && view instanceof TextView label && label.getText().toString().equals(text));
  }

  @Test
  public void theRoadScreenPlaysPausesResumesAndRemovesADownload() throws Exception {
    StandInBrowser browser = download("ep6");
    Intent shortcut = host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
    RoadActivity first = Robolectric.buildActivity(RoadActivity.class, shortcut).setup().get();
    host.pass(50);
    // The total for the one ready 4000 ms download reads 0:04.
    assertTrue(shows(first, first.getString(R.string.road_total, "0:04")));
    button(first, "Episode ep6 · Ready").performClick();
    // Tapping the item starts playback, which shows up as positions in the page's state messages.
    host.await(() -> SpokenAudioTest.position(browser) >= 1000, 5000);
    browser.pageSends("{\"type\":\"cyrevia-audio:pause\",\"id\":\"podcast:listener:ep6\"}");
    host.pass(50);
    // A fresh screen shows the saved position after Ready. The pause came after at least 1000 ms
    // of a 4000 ms item, so the position reads between 0:01 and 0:04.
    RoadActivity road = Robolectric.buildActivity(RoadActivity.class, shortcut).setup().get();
    host.pass(50);
    assertTrue(button(road, "Episode ep6 · Ready · 0:0").getText().toString().matches(".* · 0:0[1-4]"));
    // Continue brings up Pause along with the Timer control.
    button(road, road.getString(R.string.road_continue)).performClick();
    String pause = road.getString(R.string.road_pause);
    host.await(() -> button(road, pause) != null, 5000);
    assertNotNull(button(road, road.getString(R.string.road_timer)));
    button(road, pause).performClick();
    host.pass(100);
    assertNotNull(button(road, road.getString(R.string.road_continue)));
    // A stop from the page hides the Timer control while Continue remains.
    browser.pageSends("{\"type\":\"cyrevia-audio:stop\",\"id\":\"podcast:listener:ep6\"}");
    host.pass(50);
    assertNull(button(road, road.getString(R.string.road_timer)));
    button(road, road.getString(R.string.road_continue)).performClick();
    host.await(() -> button(road, pause) != null, 5000);
    browser.pageSends("{\"type\":\"cyrevia-audio:stop\",\"id\":\"podcast:listener:ep6\"}");
    host.pass(50);
    // Remove asks for confirmation; the positive button deletes the download, and the empty text
    // then shows.
    button(road, road.getString(R.string.road_remove)).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.pass(50);
    assertTrue(shows(road, road.getString(R.string.road_empty)));
  }

  @Test
  public void aQueuedDownloadResumesWithARangeAndBecomesReady() throws Exception {
    StandInBrowser browser = download("ep2");
    // The first transfer was cut at 10000 bytes, so the resumed request asks for bytes from 10000
    // on.
    assertTrue(site.requests().contains("GET /api/media/ep2/native-audio bytes=10000-"));
    browser.pageSends("{\"type\":\"cyrevia-audio:road-status\"}");
    host.pass(50);
    JSONObject entry = last(browser, "cyrevia-audio:road-status").getJSONArray("items").getJSONObject(0);
    assertEquals("ready", entry.getString("status"));
    // The ready entry reports the 4000 ms duration given in the request.
    assertEquals(4000, entry.getLong("durationMs"));
  }

  @Test
  public void progressOfADownloadedItemIsUploadedWithTheTicket() throws Exception {
    StandInBrowser browser = download("ep3");
    // local true asks for the downloaded copy. The requestId p3 keeps this play apart from the
    // download's d-ep3.
    JSONObject play = item(site, "cyrevia-audio:play", "ep3").put("local", true).put("requestId", "p3");
    browser.pageSends(play.toString());
    host.await(() -> SpokenAudioTest.position(browser) >= 1000, 10_000);
    browser.pageSends("{\"type\":\"cyrevia-audio:pause\",\"requestId\":\"p3\"}");
    host.pass(50);
    long expires = System.currentTimeMillis() + 3_600_000;
    browser.pageSends(new JSONObject().put("type", "cyrevia-audio:road-progress-ticket").put("account", "listener")
        .put("ticket", site.progressTicket("listener", expires)).put("expiresAt", expires).toString());
    host.pass(50);
    // The ticket leaves the progress job pending. One run uploads and returns false because
    // nothing is left to send.
    assertTrue(host.pending(5282));
    assertFalse(host.runJob(RoadProgressJob.class, 5282));
    JSONObject uploaded = site.progress("listener", "ep3");
    assertNotNull(uploaded);
    // The position is uploaded in seconds, so at least 1000 ms played gives at least 1.
    assertTrue(uploaded.getDouble("position") >= 1);
    browser.pageSends("{\"type\":\"cyrevia-audio:road-status\"}");
    host.pass(50);
    // progressRevision counts acknowledged uploads and is now 1.
    assertEquals(1, last(browser, "cyrevia-audio:road-status").getLong("progressRevision"));
  }
}
