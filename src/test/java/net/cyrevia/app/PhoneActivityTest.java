/*
 * Checks the phone launcher activity. It starts the browser on the site root. The bridge then
 * greets the page with a hello and answers a connect with the idle state, after which a
 * road-downloads shortcut appears. Messages sent before connect, and any sent after the browser
 * navigates to another origin, get no state reply. A cinema-open request with an expiry that is
 * too far ahead is answered as not opened, and nothing is launched.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;

import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {
  private final Host host = new Host();

  @After
  public void close() {
    host.close();
  }

  @Test
  public void launchesTheSiteAndBridgesTheAudioServiceAfterConnect() throws Exception {
    StandInBrowser browser = host.installBrowser();
    host.audio();
    Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    // setup() takes the activity through create, start and resume; the browser launch it makes is
    // read back from the shadow application's started activities.
    Robolectric.buildActivity(PhoneActivity.class, launch).setup();
    host.pass(50);
    Intent twa = shadowOf(host.app).getNextStartedActivity();
    assertEquals("https://audio.example/", twa.getData().toString());
    browser.open(twa);
    host.pass(50);
    // The hello is the first posted message and is sent before the page says anything.
    assertEquals("{\"type\":\"cyrevia-audio:hello\",\"version\":1}", browser.posted().get(0));
    browser.pageSends("{\"type\":\"cyrevia-audio:connect\",\"version\":1}");
    host.pass(50);
    JSONObject state = new JSONObject(browser.posted().get(1));
    assertEquals("cyrevia-audio:state", state.getString("type"));
    assertEquals("idle", state.getString("state"));
    // The dynamic shortcuts are not in place right after connect, so the test polls for up to two
    // seconds before checking the first shortcut's id.
    host.await(() -> !host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty(), 2000);
    assertEquals("road-downloads",
        host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
  }

  @Test
  public void messagesBeforeConnectOrFromAnotherOriginAreDropped() throws Exception {
    StandInBrowser browser = host.installBrowser();
    host.audio();
    Robolectric.buildActivity(PhoneActivity.class,
        host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
    host.pass(50);
    browser.open(shadowOf(host.app).getNextStartedActivity());
    host.pass(50);
    // A road-status request before connect gets no answer, so the hello stays the only posted
    // message.
    browser.pageSends("{\"type\":\"cyrevia-audio:road-status\"}");
    host.pass(50);
    assertEquals(1, browser.posted().size());
    // After the page moves to another origin, even a well-formed connect must not produce any
    // state message.
    browser.navigate(android.net.Uri.parse("https://elsewhere.example/"));
    host.pass(50);
    browser.pageSends("{\"type\":\"cyrevia-audio:connect\",\"version\":1}");
    host.pass(50);
    assertTrue(browser.posted().stream().noneMatch(message -> message.contains("cyrevia-audio:state")));
  }

  @Test
  public void aCinemaRequestOutsideTheExpiryWindowIsNotOpened() throws Exception {
    StandInBrowser browser = host.phone();
    // An expiry ten seconds ahead is outside the accepted window.
    browser.pageSends(new JSONObject().put("type", "cyrevia-audio:cinema-open")
        .put("playback", Host.site().cinemaRequest("cinema-poiskkino-7", true, false))
        .put("expiresAt", System.currentTimeMillis() + 10_000).toString());
    host.pass(50);
    // The page hears opened false, and no activity is started.
    assertEquals(false, RoadTest.last(browser, "cyrevia-audio:cinema").getBoolean("opened"));
    assertEquals(null, shadowOf(host.app).getNextStartedActivity());
  }
}
