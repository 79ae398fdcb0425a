package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadTest {
  private final Host host = new Host();

  @After
  public void close() {
    host.close();
  }
  private final SiteServer site = Host.site();

  static JSONObject last(StandInBrowser browser, String type) throws Exception {
    List<String> posted = browser.posted();
    for (int index = posted.size() - 1; index >= 0; index--) {
      JSONObject message = new JSONObject(posted.get(index));
      if (type.equals(message.getString("type"))) return message;
    }
    return null;
  }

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
      site.cutNextAudioAt(10_000);
      browser.pageSends(item(site, "cyrevia-audio:road-download", mediaId).toString());
      host.pass(50);
      assertEquals("queued", last(browser, "cyrevia-audio:road-status").getJSONArray("items").getJSONObject(0).getString("status"));
      assertTrue(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
      assertFalse(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
      return browser;
    }
  }

  private static java.util.List<android.view.View> views(android.view.View view, java.util.List<android.view.View> into) {
    into.add(view);
    if (view instanceof android.view.ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), into);
    }
    return into;
  }

  private static android.widget.Button button(android.app.Activity activity, String text) {
    for (android.view.View view : views(activity.getWindow().getDecorView(), new java.util.ArrayList<>())) {
      if (view instanceof android.widget.Button button && !(view instanceof android.widget.CheckBox) && button.getText().toString().startsWith(text)) return button;
    }
    return null;
  }

  @Test
  public void theRoadScreenPlaysADownloadAndRemovesItOnConfirmation() throws Exception {
    StandInBrowser browser = download("ep6");
    android.content.Intent shortcut = host.app.getSystemService(android.content.pm.ShortcutManager.class)
        .getDynamicShortcuts().get(0).getIntent();
    RoadActivity road = org.robolectric.Robolectric.buildActivity(RoadActivity.class, shortcut).setup().get();
    host.pass(50);
    android.widget.Button item = button(road, "Episode ep6 · Ready");
    item.performClick();
    host.await(() -> button(road, road.getString(R.string.road_pause)) != null
        && button(road, road.getString(R.string.road_pause)).isShown(), 5000);
    assertEquals(android.view.View.VISIBLE, button(road, road.getString(R.string.road_timer)).getVisibility());
    browser.pageSends("{\"type\":\"cyrevia-audio:stop\",\"id\":\"podcast:listener:ep6\"}");
    host.pass(50);
    assertEquals(android.view.View.GONE, button(road, road.getString(R.string.road_timer)).getVisibility());
    button(road, road.getString(R.string.road_remove)).performClick();
    android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    host.pass(50);
    assertEquals(null, button(road, "Episode ep6"));
    assertTrue(views(road.getWindow().getDecorView(), new java.util.ArrayList<>()).stream().anyMatch(view ->
        view instanceof android.widget.TextView text && text.getText().toString().equals(road.getString(R.string.road_empty))));
  }

  @Test
  public void aQueuedDownloadResumesWithARangeAndBecomesReady() throws Exception {
    StandInBrowser browser = download("ep2");
    assertTrue(site.requests().contains("GET /api/media/ep2/native-audio bytes=10000-"));
    browser.pageSends("{\"type\":\"cyrevia-audio:road-status\"}");
    host.pass(50);
    JSONObject entry = last(browser, "cyrevia-audio:road-status").getJSONArray("items").getJSONObject(0);
    assertEquals("ready", entry.getString("status"));
    assertEquals(4000, entry.getLong("durationMs"));
  }

  @Test
  public void progressOfADownloadedItemIsUploadedWithTheTicket() throws Exception {
    StandInBrowser browser = download("ep3");
    JSONObject play = item(site, "cyrevia-audio:play", "ep3").put("local", true).put("requestId", "p3");
    browser.pageSends(play.toString());
    host.await(() -> SpokenAudioTest.position(browser) >= 1000, 10_000);
    browser.pageSends("{\"type\":\"cyrevia-audio:pause\",\"requestId\":\"p3\"}");
    host.pass(50);
    long expires = System.currentTimeMillis() + 3_600_000;
    browser.pageSends(new JSONObject().put("type", "cyrevia-audio:road-progress-ticket").put("account", "listener")
        .put("ticket", site.progressTicket("listener", expires)).put("expiresAt", expires).toString());
    host.pass(50);
    assertTrue(host.pending(5282));
    assertFalse(host.runJob(RoadProgressJob.class, 5282));
    JSONObject uploaded = site.progress("listener", "ep3");
    assertNotNull(uploaded);
    assertTrue(uploaded.getDouble("position") >= 1);
    browser.pageSends("{\"type\":\"cyrevia-audio:road-status\"}");
    host.pass(50);
    assertEquals(1, last(browser, "cyrevia-audio:road-status").getLong("progressRevision"));
  }
}
